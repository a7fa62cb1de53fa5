/*
 * Base screen for the app. It inflates the layout that a subclass names and keeps a static
 * foreground flag in step with pause and resume. It also listens on a local broadcast for
 * notification message ids and shows each one as a tagged notice dialog. Confirming a dialog is
 * routed by request code: location settings, a fine-location permission request, or the info
 * screen. Cancelling code 1004 closes the screen. The progress dialog is kept in the framework
 * fragment manager under its own tag, apart from the support manager that holds notice dialogs.
 */
package com.lorlavia.app.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ui.dialog.DialogResultListener;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.lorlavia.app.ui.dialog.NoticeDialog;
import com.lorlavia.app.utils.ContextUtils;

public abstract class BaseActivity extends AppCompatActivity implements DialogResultListener {
    /**
     * Static, so all screens share it: any screen's pause sets it false, and any resume other than
     * the start screen's sets it true.
     */
    public static boolean isForeground = false;
    /**
     * Reads two int extras, each -1 when absent. A general id opens a notice with dialog id 2010
     * and a humidity id opens one with 2011, so one broadcast can ask for both.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageId = intent.getIntExtra("notification_data", -1);
            int humidityMessageId = intent.getIntExtra("notification_data_hum", -1);
            if (messageId != -1) {
                showNotification(messageId, 2010);
            }
            if (humidityMessageId != -1) {
                showNotification(humidityMessageId, 2011);
            }
        }
    };

    @Override
    public void onConfirm(int requestCode, Object object) {
        if (requestCode == 1003) {
            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        } else if (requestCode == 1004) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 34);
        } else if (isNotificationCode(requestCode)) {
            // Maps notice codes to info subtabs: 2010 gives 0, 2011 gives 2, and the remaining
            // notification codes (2012, 2013, 2014 and 100) give 1.
            openInfo(requestCode == 2010 ? 0 : requestCode == 2011 ? 2 : 1);
        }
    }

    protected void dismissProgressDialog() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // Looks up the tag that showProgress uses; any exception from dismiss is swallowed.
            Fragment f = manager.findFragmentByTag("progress_dialog");
            if (f != null) {
                try {
                    ((DialogFragment) f).dismiss();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void openInfo(int subtab) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("extra.type", subtab);
        startActivity(intent);
    }

    protected boolean isNotificationCode(int requestCode) {
        return requestCode == 2010 || requestCode == 2011 || requestCode == 2012 || requestCode == 2013 || requestCode == 2014 || requestCode == 100;
    }

    @Override
    public void onCancel(int requestCode, Object object) {
        // Declining the prompt that would lead to the fine-location request (code 1004) ends this
        // screen.
        if (requestCode == 1004) {
            finish();
        }
    }

    public void setTitleText(String text) {
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    protected void setupCloseButton() {
        ImageView btnClose = findViewById(R.id.btn_left);
        btnClose.setImageResource(R.drawable.ic_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void showNotification(int messageId, int notificationId) {
        // At most one notice dialog is kept: a new one is dropped while a fragment tagged
        // "tag.notification" is found in the support manager. Exceptions from show are swallowed.
        if (getSupportFragmentManager().findFragmentByTag("tag.notification") == null) {
            androidx.fragment.app.DialogFragment dialog = NoticeDialog.newInstance(notificationId, messageId);
            dialog.setCancelable(true);
            try {
                dialog.show(getSupportFragmentManager(), "tag.notification");
            } catch (Exception ex) {
            }
        }
    }

    protected void showLoading(boolean cancelable) {
        showProgress(cancelable, R.string.label_loading);
    }

    protected void showProgress(boolean cancelable, int message) {
        if (getFragmentManager().findFragmentByTag("progress_dialog") == null) {
            // Built with request code 1001, and its text is resolved from the app context rather
            // than this activity.
            DialogFragment dialog = MessageDialogFragment.newInstance(1001, 1, null, TheApp.getAppContext().getString(message));
            dialog.setCancelable(cancelable);
            try {
                dialog.show(getFragmentManager(), "progress_dialog");
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        // At the task root with no support back-stack entries, API 21 and later finish through
        // finishAfterTransition so an exit transition can run; every other case uses the default
        // back handling.
        if (isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is called here, so subclasses must return a valid layout before any view
        // lookups.
        setContentView(getLayoutId());
        // Registered on the app-context local manager for action "BaseActivtiy" and removed in
        // onDestroy, so each instance listens only while it exists.
        LocalBroadcastManager.getInstance(TheApp.getAppContext()).registerReceiver(notificationReceiver, new IntentFilter("BaseActivtiy"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TheApp.getAppContext()).unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start screen's resume leaves the flag at whatever value was last set.
        if (this instanceof StartActivity) {
            return;
        }
        isForeground = true;
    }

    @Override
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.title)).setText(TheApp.getAppContext().getResources().getString(resId));
    }
}
