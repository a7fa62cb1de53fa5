package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

/**
 * Dialog with one text field, an optional unit shown after it, and Save and Cancel buttons. Save
 * returns the typed text as a String to the host activity's onConfirm; Cancel calls onCancel with
 * no data. With the numeric option the field takes decimal numbers only, and with signed also a
 * minus sign.
 */
public class EditTextDialog extends DialogFragment {

    private int dialogId;

    public static EditTextDialog newInstance(int dialogId, String title, String message, String unit,
                                             String hint, String text, boolean multiline) {
        return newInstanceWithOptions(dialogId, title, message, unit, hint, text, multiline, false, false);
    }

    public static EditTextDialog newInstanceWithOptions(int dialogId, String title, String message, String unit,
                                                        String hint, String text, boolean multiline,
                                                        boolean numeric, boolean signed) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("unit", unit);
        args.putString("hint", hint);
        args.putString("text", text);
        args.putBoolean("multiline", multiline);
        args.putBoolean("numeric", numeric);
        args.putBoolean("signed", signed);
        dialog.setArguments(args);
        return dialog;
    }

    private static void setTextOrHide(TextView view, String text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt("dialog_id");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        setTextOrHide(view.findViewById(R.id.title), args.getString("title"));
        setTextOrHide(view.findViewById(R.id.message), args.getString("message"));
        setTextOrHide(view.findViewById(R.id.edit_text_unit), args.getString("unit"));

        final EditText editText = view.findViewById(R.id.edit_text_value);
        if (args.getBoolean("numeric")) {
            int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            if (args.getBoolean("signed")) {
                type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
            editText.setInputType(type);
        } else if (args.getBoolean("multiline")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
        }
        editText.setHint(args.getString("hint"));
        String text = args.getString("text");
        if (text != null) {
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }

        TextView confirm = view.findViewById(R.id.dialog_custom_confirm);
        TextView cancel = view.findViewById(R.id.dialog_custom_cancel);
        confirm.setText(TheApp.getAppContext().getString(R.string.label_save).toUpperCase());
        cancel.setText(TheApp.getAppContext().getString(R.string.cancel).toUpperCase());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof DialogResultListener) {
                    ((DialogResultListener) activity).onConfirm(dialogId, editText.getText().toString());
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

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        getDialog().getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
