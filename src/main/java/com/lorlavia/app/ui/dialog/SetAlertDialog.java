package com.lorlavia.app.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.lorlavia.app.R;

/**
 * Asks to confirm turning an alert on (the barometer alert has no level to pick). Confirm and
 * cancel go back to the activity through DialogResultListener under the dialog id.
 */
public class SetAlertDialog extends DialogFragment implements ConfirmCancelDialog.Owner {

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

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_alert, null);
        ConfirmCancelDialog.setOptionalText(view.findViewById(R.id.title), title);
        ConfirmCancelDialog.setOptionalText(view.findViewById(R.id.message), message);

        return ConfirmCancelDialog.create(this, view, dialogId, new ConfirmCancelDialog.ConfirmValue() {
            @Override
            public Object get() {
                return null;
            }
        }, null);
    }
}
