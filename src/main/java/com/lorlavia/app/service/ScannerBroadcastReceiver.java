package com.lorlavia.app.service;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlavia.app.TheApp;
import com.lorlavia.app.utils.AppLog;

import java.util.ArrayList;

public class ScannerBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The callback type extra is present only when the broadcast comes from a
		// PendingIntent-based BLE scan.
		int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
		if(callbackType != -1)
		{
			//Android O case
			AppLog.logDebug(8192, "Received from scanning Android O");
			ArrayList<ScanResult> list = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
			// Only the first result is forwarded; any others in the batch are dropped.
			if(list != null && list.size() > 0)
			{
				ScanResult result = list.get(0);
				Intent responseIntent = new Intent("com.lorlavia.app.SCAN_RESPONSE");
				responseIntent.putExtra("com.lorlavia.app.EXTRA_SCAN_RESPONSE", result);
				context.sendBroadcast(responseIntent);
			}
		}

		// The scan keeps delivering broadcasts until stopped, so it is cancelled whenever the sync
		// service is not running.
		if(!SyncService2.running)
		{
			// If sync service is not running now, we need to unsubscribe from pending intent
			PendingIntent scanIntent;
			BluetoothManager bluetoothManager = (BluetoothManager) TheApp.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null)
				return;

			BluetoothAdapter bluetoothAdapter;
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null)
				return;

			// With Bluetooth off, the scanner is not reachable here, so there is nothing to stop.
			if (!bluetoothAdapter.isEnabled())
				return;

			// Request code 0 with the received intent must match the PendingIntent the scan was
			// started with, or stopScan will not find it.
			scanIntent =
					PendingIntent
							.getBroadcast(TheApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scanIntent);
		}
	}
}
