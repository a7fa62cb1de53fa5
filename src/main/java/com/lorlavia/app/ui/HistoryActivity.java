/*
 * Hosts the history chart for one dashboard widget type and drives a manual sync through the UART
 * service binder. onCreate picks the title from the widget type and adds or restores the chart
 * fragment under the tag "graph". Device and service callbacks forward updates to that fragment
 * and call refreshSyncState, which either hides the sync controls, shows the sync button, or
 * animates progress from the device level. The progress field carries the last animated fraction
 * between calls, so each animation resumes where the previous one stopped.
 */
package com.lorlavia.app.ui;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.ble.uart.UartSyncService;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.HistoryChartFragment;
import com.lorlavia.app.ui.view.DynamicTextView;
import com.lorlavia.app.ui.view.ProgressView;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.ble.UpdateDataHolder;

public class HistoryActivity extends UartActivity implements DatePickerDialog.OnDateSetListener {
	private HistoryChartFragment graphFragment;
	private TextView titleView;
	private ImageView syncButton;
    private ProgressView progressBar;
    private DynamicTextView progressValue;

	/**
	 * Last progress fraction animated, from 0 to 1; reset to 0 when a sync completes or the device
	 * disconnects.
	 */
	float progress = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupCloseButton();
		titleView = findViewById(R.id.title);
		int headerColorId = getIntent().getIntExtra("extra.headerId", 100);

		// Values 101, 102 and 104 pick specific titles, and any other value, including the default
		// 103, falls back to aqs_title.
		int widgetType= getIntent().getIntExtra("extra.widget.type",103);
		int aqiValue= getIntent().getIntExtra("extra.widget.aqi.value",0);
		int aqiLevelIndex= getIntent().getIntExtra("extra.widget.aqi.index",0);

		int title;
		switch (widgetType){
			case 102:
				title= R.string.temperature_title;
				break;
			case 101:
				title= R.string.barometer_title;
				break;
			case 104:
				title= R.string.label_aqi_title;
				break;
			default:
				title= R.string.aqs_title;
				break;
		}

		titleView.setText(TheApp.getAppContext().getResources().getString(title));

		syncButton = findViewById(R.id.btn_right);
		syncButton.setImageResource(R.drawable.ic_sync);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sync starts only when the service is connected and idle, but the toast is shown
				// on every click.
				if(uartBinder != null && uartBinder.isConnected() && !uartBinder.isSyncing()) {
					uartBinder.startSync();
					animateProgress();
				}
                Toast.makeText(HistoryActivity.this, R.string.label_sync_started, Toast.LENGTH_LONG).show();
            }
		});
        progressBar = findViewById(R.id.progress_view);
        progressValue = findViewById(R.id.progress_value);
        progressValue.setShowPercent(true);
        refreshSyncState();

		// On recreation the existing fragment is looked up by tag so that a second chart is not
		// added.
		if(savedInstanceState == null) {
            UpdateDataHolder data = getIntent().getParcelableExtra("extra.widget.data");
			graphFragment = HistoryChartFragment.newInstance(headerColorId,widgetType, data,aqiValue,aqiLevelIndex);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment, graphFragment, "graph");
			ft.commit();
		} else {
			graphFragment = (HistoryChartFragment) getFragmentManager().findFragmentByTag("graph");
		}
	}

	private void animateProgress(){

		int deviceLevel = getDeviceLevel();
		syncButton.setVisibility(View.GONE);
		syncButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        progressValue.setVisibility(View.VISIBLE);
		progressValue.setMaximum(100);

		// The level is treated as a percentage; level 40 gives step 0.4, and the bar animates from
		// the stored progress up to 0.4.
		float step = ((float) deviceLevel) / 100;

		if (step > 1) {
			step = 1;
		}

		if(deviceLevel >= 100) deviceLevel = 100;
		progressValue.setCount(deviceLevel);

		// A level of 0 sets the counter to 0 but starts no animation and leaves progress
		// unchanged.
		if(deviceLevel != 0) {
			ObjectAnimator barAnimation = ObjectAnimator.ofFloat(progressBar, "progress", progress, step);
			barAnimation.setInterpolator(new AccelerateInterpolator(2));
			barAnimation.setDuration(10000);
			barAnimation.start();
			ObjectAnimator txtAnimation = ObjectAnimator.ofFloat(progressValue, "percentage", progress, step);
			txtAnimation.setInterpolator(new AccelerateInterpolator(2));
			txtAnimation.setDuration(800);
			txtAnimation.start();
			progress= step;
		}

		// When the sync is done, the progress is reset and the sync button comes back in place of
		// the progress views.
		if(deviceLevel >= 100){
			progress = 0;
			syncButton.setVisibility(View.VISIBLE);
			syncButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            progressValue.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(TheApp.getAppContext().getResources().getString(titleId));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Ignores callbacks from a picker that is no longer on screen.
		if(!view.isShown()) return;

		if(graphFragment != null) {
			graphFragment.onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}

	@Override
	public void onDataReceived(BluetoothDevice device, byte[] data) {
		refreshSyncState();
	}

	@Override
	public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
		refreshFragment();
		refreshSyncState();
	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
		refreshSyncState();
	}

	@Override
	public void onDeviceReady(BluetoothDevice bluetoothDevice) {
		if(graphFragment != null) {
			graphFragment.onReturnToScreen();
		}
		refreshSyncState();
	}

	@Override
	public void onDataUpdated(ExtendedUpdateDataHolder data) {
		if(data != null && data.isValid()) {
			if(graphFragment != null) {
				graphFragment.onNewUpdate(data);
			}
			// While history is available, the service is started and bound once if there is no
			// binding yet; setLastData only reaches a binder that already exists.
			if (GeneralPreferences.isHistoryAvailable()) {
				if(!isServiceBound() && !isServiceBinding()) {
					IntentFactory.startUartService();
					bindUartService();
					if(uartBinder != null) uartBinder.setLastData(data);
				}
			} else if(serviceConnection != null) {
				// unbindService throws IllegalArgumentException when this connection is not
				// registered, so that case is logged instead of crashing.
				try {
					unbindService(serviceConnection);
					AppLog.logDebug(8192, "Activity unbound from the service");
					clearBinder();
				} catch(IllegalArgumentException e) {
					AppLog.logError(8192, "Can't unbind from the service");
				}
			}
		}
	}

	public void refreshFragment() {
		if(graphFragment != null) {
			if(isServiceBound() || isServiceBinding()) {
				graphFragment.setServiceConnected(true);
				if(uartBinder != null) {
					// Replays the binder's last data so the chart shows current values as soon as
					// the service is reachable.
					onDataUpdated(uartBinder.getLastData());
				}
			}
			graphFragment.refreshAll();
		}
	}

	@Override
	protected void onServiceBound(UartSyncService.SyncHelper binder) {
		super.onServiceBound(binder);
		refreshFragment();
	}

	@Override
	public void onProgress(int progress) {
		refreshSyncState();
		// A progress of 100 means the sync has finished, so the chart reloads its data.
		if (progress == 100) {
			if (graphFragment != null) {
				graphFragment.startLoadTask();
			}
		}
	}

	private void refreshSyncState() {
		// Posting to the button runs the visibility changes on the UI thread, after the views are
		// attached.
		syncButton.post(new Runnable() {
			@Override
			public void run() {
				if(!isServiceBound()) {
					syncButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					progressValue.setVisibility(View.GONE);
				} else {
					if (isDeviceConnected()) {
						animateProgress();
					} else {
						syncButton.setVisibility(View.VISIBLE);
						syncButton.setEnabled(true);
						progress= 0;
						progressBar.setVisibility(View.GONE);
						progressValue.setVisibility(View.GONE);
					}
				}
            }
        });
    }

	@Override
	protected int getLayoutId() {
		return R.layout.activity_history;
	}

	@Override
	protected boolean useDefaultTitle() {
		return false;
	}

	@Override
	protected boolean isNavDrawerEnabled() {
		return false;
	}

	@Override
	public void forwardConfirm(int requestCode, Object data) {
		// Request codes that are not notification codes go to the chart fragment when it exists,
		// and everything else goes to the parent class.
		if (!isNotificationCode(requestCode) && graphFragment != null) {
			graphFragment.onConfirm(requestCode, data);
		} else {
			super.forwardConfirm(requestCode, data);
		}
	}

	@Override
	public void forwardCancel(int requestCode, Object data) {
		if (!isNotificationCode(requestCode) && graphFragment != null) {
			graphFragment.onCancel(requestCode, data);
		} else {
			super.forwardCancel(requestCode, data);
		}
	}
}
