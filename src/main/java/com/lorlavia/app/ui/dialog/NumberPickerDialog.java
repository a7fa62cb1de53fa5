package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

/**
 * Dialog choosing one value from min to max in the given step with a single picker. The chosen
 * value goes back to the activity as a Float through DialogResultListener under the dialog id.
 */
public class NumberPickerDialog extends DialogFragment {

    private int dialogId;
    private NumberPicker picker;

    public static NumberPickerDialog newInstance(int dialogId, String title, String message, float value, float min, float max, float step) {
        NumberPickerDialog dialog = new NumberPickerDialog();

        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putFloat("value", value);
        args.putFloat("min", min);
        args.putFloat("max", max);
        args.putFloat("step", step);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final float value = getArguments().getFloat("value");
        final float min = getArguments().getFloat("min");
        final float max = getArguments().getFloat("max");
        final float step = getArguments().getFloat("step");
        dialogId = getArguments().getInt("dialog_id");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_number_picker, null);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        TextView cancel = (TextView) view.findViewById(R.id.dialog_custom_cancel);
        TextView confirm = (TextView) view.findViewById(R.id.dialog_custom_confirm);

        // The picker works on indices: index i stands for min + i * step.
        int count = (int) ((max - min) / step) + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            float v = min + i * step;
            labels[i] = v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
        }
        int index = Math.round((value - min) / step);
        picker = (NumberPicker) view.findViewById(R.id.number_picker);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(count - 1, index)));

        confirm.setText(TheApp.getAppContext().getResources().getString(R.string.button_ok).toUpperCase());
        cancel.setText(TheApp.getAppContext().getResources().getString(R.string.cancel).toUpperCase());

        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof DialogResultListener) {
                    picker.clearFocus();
                    float result = min + picker.getValue() * step;
                    ((DialogResultListener) activity).onConfirm(dialogId, result);
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof DialogResultListener) {
                    ((DialogResultListener) activity).onCancel(dialogId, null);
                }
                dismiss();
            }
        });

        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }
}
