/*
 * Shows a date picker dialog that opens on the year, month and day passed to newInstance and
 * limits choices to the range from 1 January 1900 to the end of today. The chosen date is passed
 * on to the hosting activity when that activity implements DatePickerDialog.OnDateSetListener.
 */
package com.lorlavia.app.ui.dashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * The month is stored as given, and DatePickerDialog reads it as zero-based, so 0 means
     * January.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);

        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date passed in the arguments as the default date in the picker
        int year = getArguments().getInt("year");
        int month = getArguments().getInt("month");
        int day = getArguments().getInt("day");

        // Create a new instance of DatePickerDialog
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Calendar.set(year, month, day) changes only the date fields, so the minimum keeps the
        // current time of day.
        Calendar minimum = Calendar.getInstance();
        minimum.set(1900, 0, 1);
        dialog.getDatePicker().setMinDate(minimum.getTimeInMillis());

        // Moving today's time to 23:59:59 keeps today selectable while blocking every later day.
        Calendar maximum = Calendar.getInstance();
        maximum.set(Calendar.HOUR_OF_DAY, 23);
        maximum.set(Calendar.MINUTE, 59);
        maximum.set(Calendar.SECOND, 59);

        dialog.getDatePicker().setMaxDate(maximum.getTimeInMillis());

        return dialog;
    }

    /**
     * If the activity is gone or does not implement the listener, the chosen date is silently
     * dropped.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener) activity).onDateSet(view, year, month, day);
        }
    }
}
