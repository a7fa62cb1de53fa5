package com.lorlavia.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;

/**
 * Asks to confirm turning an alert on (the barometer alert has no level to pick). Confirm and
 * cancel go back to the activity through DialogResultListener under the dialog id.
 */
public class SetAlertDialog extends DialogFragment {

    private int dialogId;

    public static SetAlertDialog newInstance(int dialogId, String title, String message) {
        SetAlertDialog dialog = new SetAlertDialog();

        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        dialogId = getArguments().getInt("dialog_id");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_alert, null);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        TextView cancel = (TextView) view.findViewById(R.id.dialog_custom_cancel);
        TextView confirm = (TextView) view.findViewById(R.id.dialog_custom_confirm);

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
                    ((DialogResultListener) activity).onConfirm(dialogId, null);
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
