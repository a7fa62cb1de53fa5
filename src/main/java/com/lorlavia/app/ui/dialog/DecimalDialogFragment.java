/*
 * Shows an alert dialog with two number pickers for editing a value with one decimal place between
 * 0.0 and 5.9, plus an optional title and message. newInstance packs the id, texts and starting
 * value into the arguments, onCreateDialog splits the value into ones and tenths for the pickers,
 * and confirm recombines them. Results go to the host activity through DialogResultListener, and a
 * host that is not a listener is finished instead. onStart sets the window width and keeps the
 * soft keyboard hidden.
 */
package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.math.BigDecimal;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

/** A custom {@link DialogFragment} class that creates and shows an {@link AlertDialog}. */
public class DecimalDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateDialog and passed back with every result so the host can
     * tell dialogs apart.
     */
    private int dialogId;
    private NumberPicker onesPicker;
    private NumberPicker tenthsPicker;

    /** Creates a new {@link DialogFragment} object. */
    public static DecimalDialogFragment newInstance(int dialogId, String title, String message, float number) {
        DecimalDialogFragment fragment = new DecimalDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putFloat("value", number);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        // The value lives in the arguments, so it is read again whenever the dialog is re-created.
        final float originalValue = getArguments().getFloat("value");
        dialogId = getArguments().getInt("dialog_id");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_decimal, null);
        TextView titleView = view.findViewById(R.id.title);
        TextView messageView = view.findViewById(R.id.message);
        TextView cancel = view.findViewById(R.id.dialog_custom_cancel);
        TextView confirm = view.findViewById(R.id.dialog_custom_confirm);

        // Truncates rather than rounds: 2.37 gives ones 2 and tenths 3. The float's shortest decimal
        // form is used, so a float like 0.3 yields tenths 3 even though it is stored slightly low.
        int tenthsTotal = new BigDecimal(Float.toString(originalValue)).movePointRight(1).intValue();
        // Worked case for 4.8: tenthsTotal is 48, ones 4 and decimal 8.
        int ones = tenthsTotal / 10;
        int decimal = tenthsTotal % 10;
        onesPicker = view.findViewById(R.id.ones_picker);
        onesPicker.setMinValue(0);
        onesPicker.setMaxValue(5);
        onesPicker.setValue(ones);

        tenthsPicker = view.findViewById(R.id.tenth_picker);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setMaxValue(9);
        tenthsPicker.setValue(decimal);

        confirm.setText(TheApp.getAppContext().getResources().getString(R.string.button_ok).toUpperCase());
        cancel.setText(TheApp.getAppContext().getResources().getString(R.string.cancel).toUpperCase());

        // A null title or message hides its view instead of showing empty text.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        confirm.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if(activity != null) {
                    if(activity instanceof DialogResultListener) {
                        // Clearing focus makes each picker commit any number typed into its text
                        // field before getValue is read.
                        onesPicker.clearFocus();
                        tenthsPicker.clearFocus();
                        // Example: ones 2 and tenths 3 give 2 + 0.3 in double arithmetic, cast to
                        // the float 2.3 sent to onConfirm.
                        float result = (float) (onesPicker.getValue() + tenthsPicker.getValue() * 0.1);
                        ((DialogResultListener)activity).onConfirm(dialogId, result);
                    } else {
                        activity.finish();
                    }
                }

                // The dialog is dismissed whether or not a host activity received the value.
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if(activity != null) {
                    // Cancel reports null as the result.
                    if(activity instanceof DialogResultListener) {
                        ((DialogResultListener)activity).onCancel(dialogId, null);
                    } else {
                        activity.finish();
                    }
                }
                dismiss();
            }
        });

        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }

    @Override
    public void onStart(){
        super.onStart();
        // No dialog exists when the fragment is shown only as a view, so there is no window to
        // size.
        if (getDialog() == null)
            return;

        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        getDialog().getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        // Keeps the keyboard closed when the dialog opens, so the picker text fields do not raise
        // it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
