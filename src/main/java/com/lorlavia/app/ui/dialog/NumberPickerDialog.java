package com.lorlavia.app.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.lorlavia.app.R;

/**
 * Dialog choosing one value from min to max in the given step with a single picker. The chosen
 * value goes back to the activity as a Float through DialogResultListener under the dialog id.
 */
public class NumberPickerDialog extends DialogFragment implements ConfirmCancelDialog.Owner {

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

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_number_picker, null);

        // The picker works on indices: index i stands for min + i * step.
        int count = (int) ((max - min) / step) + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            float v = min + i * step;
            labels[i] = v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
        }
        int index = Math.round((value - min) / step);
        picker = view.findViewById(R.id.number_picker);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(count - 1, index)));

        ConfirmCancelDialog.setOptionalText(view.findViewById(R.id.title), title);
        ConfirmCancelDialog.setOptionalText(view.findViewById(R.id.message), message);

        return ConfirmCancelDialog.create(this, view, dialogId, new ConfirmCancelDialog.ConfirmValue() {
            @Override
            public Object get() {
                picker.clearFocus();
                return min + picker.getValue() * step;
            }
        }, null);
    }
}
