/*
 * Stand-in for the date-range calendar dialog of the SlyCalendarView library (not served by
 * Maven Central). Only what the app calls: a dialog that picks a start and an end date and calls
 * back through a_2. d(single) picks one date only, b(callback) sets the callback, c(date) and
 * e(date) preset the two ends of the range (either order; the earlier date is the start).
 */
package ru.fenviro.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class d_2 extends DialogFragment {

    /** Result callback: the chosen range, or cancellation. */
    public interface a_2 {
        void c0(Calendar firstDate, Calendar secondDate, int hours, int minutes);

        void x();
    }

    private boolean single;
    private a_2 callback;
    private Date firstDate;
    private Date secondDate;
    private DatePicker firstPicker;
    private DatePicker secondPicker;

    public d_2 d(boolean single) {
        this.single = single;
        return this;
    }

    public d_2 b(a_2 callback) {
        this.callback = callback;
        return this;
    }

    public d_2 c(Date date) {
        this.firstDate = date;
        return this;
    }

    public d_2 e(Date date) {
        this.secondDate = date;
        return this;
    }

    private a_2 getCallback() {
        if (callback != null) {
            return callback;
        }
        if (getParentFragment() instanceof a_2) {
            return (a_2) getParentFragment();
        }
        if (getActivity() instanceof a_2) {
            return (a_2) getActivity();
        }
        return null;
    }

    private static DatePicker createPicker(android.content.Context context, Date date) {
        DatePicker picker = new DatePicker(context);
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    private static Calendar toCalendar(DatePicker picker) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return cal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        Date start = firstDate;
        Date end = secondDate;
        if (start != null && end != null && end.before(start)) {
            start = secondDate;
            end = firstDate;
        }
        firstPicker = createPicker(getActivity(), start != null ? start : end);
        layout.addView(firstPicker);
        if (!single) {
            secondPicker = createPicker(getActivity(), end != null ? end : start);
            layout.addView(secondPicker);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a_2 cb = getCallback();
                        if (cb == null) {
                            return;
                        }
                        Calendar from = toCalendar(firstPicker);
                        Calendar to = secondPicker != null ? toCalendar(secondPicker) : null;
                        if (to != null && to.before(from)) {
                            Calendar tmp = from;
                            from = to;
                            to = tmp;
                        }
                        cb.c0(from, to, 0, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a_2 cb = getCallback();
                        if (cb != null) {
                            cb.x();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        a_2 cb = getCallback();
        if (cb != null) {
            cb.x();
        }
    }
}
