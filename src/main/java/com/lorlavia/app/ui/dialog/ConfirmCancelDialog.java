package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

/**
 * The setup NoticeDialog, SetAlertDialog and NumberPickerDialog share: a custom view with OK and
 * CANCEL buttons, each reporting to the activity through DialogResultListener under the dialog id
 * and then closing the dialog.
 */
final class ConfirmCancelDialog {

    /**
     * The dialog fragment (framework or AndroidX) that shows the view.
     */
    interface Owner {
        Activity getActivity();

        void dismiss();
    }

    /**
     * The value passed to onConfirm, read when the button is pressed.
     */
    interface ConfirmValue {
        Object get();
    }

    private ConfirmCancelDialog() {
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    static void setOptionalText(TextView view, String text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    static Dialog create(final Owner owner, View view, final int dialogId, final ConfirmValue confirmValue, final Object cancelValue) {
        TextView cancel = view.findViewById(R.id.dialog_custom_cancel);
        TextView confirm = view.findViewById(R.id.dialog_custom_confirm);

        confirm.setText(TheApp.getAppContext().getResources().getString(R.string.button_ok).toUpperCase());
        cancel.setText(TheApp.getAppContext().getResources().getString(R.string.cancel).toUpperCase());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = owner.getActivity();
                if (activity instanceof DialogResultListener) {
                    ((DialogResultListener) activity).onConfirm(dialogId, confirmValue.get());
                }
                owner.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = owner.getActivity();
                if (activity instanceof DialogResultListener) {
                    ((DialogResultListener) activity).onCancel(dialogId, cancelValue);
                }
                owner.dismiss();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(owner.getActivity());
        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }
}
