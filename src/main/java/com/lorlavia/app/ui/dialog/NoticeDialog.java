package com.lorlavia.app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;

/**
 * Notice opened from a warning (notification or live broadcast): shows the value that raised it.
 * Confirm reports the notification id to the activity, which opens the matching info page.
 */
public class NoticeDialog extends DialogFragment implements ConfirmCancelDialog.Owner {

    private int notificationId;

    public static NoticeDialog newInstance(int notificationId, int value) {
        NoticeDialog dialog = new NoticeDialog();

        Bundle args = new Bundle();
        args.putInt("notification_id", notificationId);
        args.putInt("value", value);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        notificationId = getArguments().getInt("notification_id");
        final int value = getArguments().getInt("value");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_notice, null);
        TextView valueView = view.findViewById(R.id.notifyValue);
        TextView messageView = view.findViewById(R.id.message);

        valueView.setText(String.valueOf(value));
        String message;
        if (notificationId == 2011) {
            // Humidity notice: same text as the humidity notification.
            message = TheApp.getAppContext().getString(R.string.label_notify_hum_title, value);
        } else {
            // AQS notice: same text as the AQS notification, coloured by the AQS value.
            valueView.setTextColor(AirQualityUtils.getAqiColorById(value));
            message = value <= 15 ? TheApp.getAppContext().getString(R.string.label_notify_hazard_title)
                    : TheApp.getAppContext().getString(R.string.label_notify_title, GeneralPreferences.getAqsNotificationValue());
        }
        messageView.setText(message);

        return ConfirmCancelDialog.create(this, view, notificationId, new ConfirmCancelDialog.ConfirmValue() {
            @Override
            public Object get() {
                return value;
            }
        }, value);
    }
}
