package com.lorlavia.app.ui.dashboard;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.SettingsActivity;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;

/**
 * Advanced options pushed over the settings list: resetting the average (dialog 12), the sensor
 * diagnostics (its result is dialog 8) and a support request with a comment (dialog 10). Their
 * results are handled by the SettingsFragment underneath, which keeps the request tracking for them.
 */
public class AdvancedSettingsFragment extends SettingsBaseFragment implements DialogResultListener {

    public static AdvancedSettingsFragment newInstance() {
        return new AdvancedSettingsFragment();
    }

    private View addRow(int labelId, View.OnClickListener listener) {
        View row = inflater.inflate(R.layout.settings_multiline, container, false);
        ((TextView) row.findViewById(R.id.line1)).setText(TheApp.getAppContext().getString(labelId));
        row.setOnClickListener(listener);
        container.addView(row);
        return row;
    }

    private void buildMenu() {
        container.removeAllViews();

        View header = inflater.inflate(R.layout.settings_header, container, false);
        ((TextView) header.findViewById(R.id.text)).setText(TheApp.getAppContext().getString(R.string.label_advanced_options));
        container.addView(header);

        addRow(R.string.label_reset_average, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(12,
                        0, TheApp.getAppContext().getString(R.string.label_reset_average),
                        TheApp.getAppContext().getString(R.string.label_reset_average_confirm),
                        TheApp.getAppContext().getString(R.string.label_yes), true,
                        null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
                dialogFragment.setCancelable(true);
                showDialog(dialogFragment, "dialog.reset_average");
            }
        });
        addDivider();

        addRow(R.string.label_settings_diagnostic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SettingsActivity) {
                    ((SettingsActivity) getActivity()).requestDiagnostics();
                }
            }
        });
        addDivider();

        // Type 4 is the e-mail form; its typed message comes back as the data of dialog 10.
        addRow(R.string.label_support_request, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(10,
                        4, TheApp.getAppContext().getString(R.string.label_support_request),
                        null, TheApp.getAppContext().getString(R.string.label_confirm), true,
                        null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
                dialogFragment.setCancelable(true);
                showDialog(dialogFragment, "dialog.support");
            }
        });
    }

    private DialogResultListener getSettingsFragment() {
        Fragment fragment = getFragmentManager() != null
                ? getFragmentManager().findFragmentByTag("SettingsFragment") : null;
        return fragment instanceof DialogResultListener ? (DialogResultListener) fragment : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buildMenu();
    }

    @Override
    public void onConfirm(int dialogId, Object data) {
        DialogResultListener settings = getSettingsFragment();
        if (settings != null) {
            settings.onConfirm(dialogId, data);
        }
    }

    @Override
    public void onCancel(int dialogId, Object data) {
        DialogResultListener settings = getSettingsFragment();
        if (settings != null) {
            settings.onCancel(dialogId, data);
        }
    }
}
