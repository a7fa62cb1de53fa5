/*
 * Lists Bluetooth devices found by the scanning base class and turns the user's pick into a saved
 * device and a jump to the main screen. Scan callbacks feed each device into updateDeviceList. On
 * the UI thread, that method asks the DeviceListPresenter for new section headers and pushes them
 * into the wrapping DeviceSectionAdapter and into the divider decoration. The presenter reports
 * back through the DeviceListListener methods for selection, bonding or a required update. Views
 * are bound in onCreateView and adapters are built in onActivityCreated, so callbacks that touch
 * the adapter, recyclerView or dividerDecoration rely on both having run.
 */
package com.lorlavia.app.ui.dashboard;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.actions.CommandRunner;
import com.lorlavia.app.actions.IntentFactory;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.ScanDevicesActivity;
import com.lorlavia.app.ui.dialog.MessageDialogFragment;
import com.lorlavia.app.ui.lists.DeviceListPresenter;
import com.lorlavia.app.ui.lists.DeviceSectionAdapter;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AuthHelper;
import com.lorlavia.app.utils.WorkScheduler;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectionFragment extends DeviceConnectFragment implements DeviceListPresenter.DeviceListListener {
    private ExtendedUpdateDataHolder pendingDevice;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DeviceListPresenter adapter;
    private DeviceSectionAdapter sectionAdapter;
    private DividerItemDecoration dividerDecoration;
    private View emptyView;
    private TextView retryButton;
    private TextView emptyText;
    private Handler handler = new Handler();

    private TextView connectedName, connectedMac;

    /**
     * Device kind passed to newInstance under "param_type" and read back in onCreate; it picks UI
     * branches below and is also handed to DeviceListPresenter.
     */
    private int type;

    public static DeviceSelectionFragment newInstance(int type) {
        DeviceSelectionFragment fragment = new DeviceSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("param_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBluetoothDisabled() {
        // Posted through the view so the list and empty-state changes run on the UI thread, and
        // the retry button becomes an enable-Bluetooth button.
        emptyText.post(new Runnable() {
            @Override
            public void run() {
                adapter.clear();

                emptyView.setVisibility(View.VISIBLE);
                emptyText.setText(TheApp.getAppContext().getResources().getString(R.string.label_bluetooth_disabled));
                retryButton.setText(R.string.btn_enable);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enableBluetooth(true);
                    }
                });
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onScanStarted() {
        emptyText.post(new Runnable() {
            @Override
            public void run() {
                emptyText.setText(TheApp.getAppContext().getResources().getString(R.string.scanner_empty));
                retryButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected boolean onDeviceFound(final ExtendedUpdateDataHolder holder) {
        pendingDevice = holder;
        updateDeviceList(holder);
        return true;
    }

    @Override
    protected boolean onDeviceAdvertised(String mac, String name) {
        // An advertisement only gives MAC and name, so a bare holder is built and merged into the
        // list the same way a full one is.
        pendingDevice = new ExtendedUpdateDataHolder();
        pendingDevice.setMac(mac);
        pendingDevice.setName(name);
        updateDeviceList(pendingDevice);
        return true;
    }

    @Override
    protected void onLocationPermissionMissing() {
        // Unlike onBluetoothDisabled, this updates views directly, so it must be called on the UI
        // thread. The button opens this app's system settings page with request code 101, which
        // onActivityResult checks.
        emptyText.setText(TheApp.getAppContext().getResources().getString(R.string.label_location_permission_request));
        retryButton.setText(R.string.btn_enable);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent permissionsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                permissionsIntent.setData(Uri.fromParts("package", TheApp.getAppContext().getPackageName(), null));
                startActivityForResult(permissionsIntent, 101);
            }
        });
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanning restarts only when fine location is now granted on API 23 or later; otherwise
        // the permission prompt stays on screen. Any other request code goes to the base class.
        if(requestCode == 101) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(TheApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                emptyText.setText(TheApp.getAppContext().getResources().getString(R.string.scanner_empty));
                retryButton.setVisibility(View.GONE);
                startScan();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isAutoConnectEnabled() {
        return false;
    }

    @Override
    protected void showConnectionHelp() {
        // The troubleshooting link is offered only for type 0 or in demo mode; for other types the
        // button is left as it was.
        if(type == 0 || GeneralPreferences.isDemoMode()) {
            retryButton.setText(R.string.label_connection_problems);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentFactory.openUrlInTab(getActivity(),
                            TheApp.getAppContext().getString(R.string.label_settings_faq),
                            TheApp.getAppContext().getString(R.string.url_faq_troubles),
                            -1);
                }
            });
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onScanStopped() {
    }

    public void updateDeviceList(final UpdateDataHolder holder) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // A non-null result carries a new set of section headers. Both the decoration and
                // the section adapter get it so their positions match, and then the presenter
                // redraws. On null the sections stay as they are and only the empty-view check
                // runs.
                List<DeviceSectionAdapter.ListEntry> sections = adapter.updateDevice(holder);
                if(sections!=null) {
                    DeviceSectionAdapter.ListEntry[] tmp = new DeviceSectionAdapter.ListEntry[sections.size()];
                    dividerDecoration.updateItems(sections);
                    sectionAdapter.setSections(sections.toArray(tmp));
                    adapter.notifyDataSetChanged();
                }

                boolean showEmptyView = false;
                // The empty view shows only when no devices are listed and no MAC is saved; for
                // example, 0 items with a saved MAC keeps it hidden.
                if((adapter.getItemCount() == 0) && (GeneralPreferences.getDeviceMac() == null)) {
                    showEmptyView = true;
                }

                emptyView.setVisibility(showEmptyView == true ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; without them getArguments() is null and this
        // line throws.
        type = getArguments().getInt("param_type");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_device_selection, container, false);

        recyclerView = v.findViewById(R.id.recycler);
        emptyView = v.findViewById(R.id.empty);
        // With a saved device the empty view starts hidden, matching the rule in updateDeviceList.
        if(GeneralPreferences.getDeviceMac() != null) {
            emptyView.setVisibility(View.GONE);
        }
        recyclerView.setHasFixedSize(true);

        emptyText = v.findViewById(R.id.empty_text);
        emptyText.setText(TheApp.getAppContext().getResources().getString(R.string.scanner_empty));
        retryButton = v.findViewById(R.id.btn_retry);
        retryButton.setVisibility(View.GONE);

        connectedName = v.findViewById(R.id.atmo_connected_name);
        connectedMac = v.findViewById(R.id.atmo_connected_mac);

        return v;
    }

    @Override
    public void onDevicesLoaded() {
    }

    @Override
    public void onDeviceBonded(DeviceListPresenter.ConnectEvent connectEvent) {
        // show alert dialog
        DialogFragment dialogFragment = MessageDialogFragment.newInstanceFull(0,0, TheApp.getAppContext().getString(R.string.label_warning), TheApp.getAppContext().getString(R.string.bonded_message),
                TheApp.getAppContext().getString(R.string.button_ok), false ,
                null, 0, TheApp.getAppContext().getString(R.string.label_cancel), false);
        // The warning cannot be cancelled, so the user must dismiss it with a button; it is shown
        // under the tag "bunded_dialog".
        dialogFragment.setCancelable(false);
        showDialog(dialogFragment,"bunded_dialog");
    }

    @Override
    public void onDeviceSelected(DeviceListPresenter.ConnectEvent connectEvent) {
        // open main dash
        final UpdateDataHolder selectedDevice = connectEvent.data;
        // A null device does nothing. Otherwise the choice is persisted first: scheduled jobs
        // stop, the MAC, device record and hardware version are stored, and the cached firmware is
        // cleared. The firmware version is stored only when the holder came from a full packet.
        if(selectedDevice != null) {
            WorkScheduler.stopScheduledJobs();
            GeneralPreferences.setDeviceMac(connectEvent.data.getMac());
            GeneralPreferences.registerDevice(connectEvent.data);
            GeneralPreferences.setCurrentHwVer(selectedDevice.getHwVer());
            GeneralPreferences.clearCachedFirmware();
            if (selectedDevice.isFullPacket()) {
                GeneralPreferences.setCurrentFwVer(selectedDevice.getFwVer());
            }
            if (AuthHelper.isAuthenticated()) {
                CommandRunner.runCommandN(null);
            }
            startActivity(IntentFactory.createMainWithDataIntent(selectedDevice));

            // The host must be a ScanDevicesActivity or this cast throws. When the fragment is
            // detached, getActivity() is null and the cleanup block is skipped.
            final ScanDevicesActivity activity = (ScanDevicesActivity) getActivity();
            if (activity != null) {
                stopScan();
                activity.disconnectAll();
                IntentFactory.stopUartService();
                activity.finish();
            }
        }
    }

    @Override
    public void onUpdateRequired(DeviceListPresenter.ConnectEvent connectEvent) {

        // Opens the update screen for the device's MAC, with the model id derived from its
        // advertised name, then clears the list and shows the empty view.
        startActivity(IntentFactory.createUpdateIntent(
                connectEvent.data.getMac(),
                true,
                AirQualityUtils.getDeviceModelId(connectEvent.data.getName())
            ));

        adapter.clear();
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Merges new data into the presenter without refreshing sections or the empty view; does
     * nothing before onActivityCreated has built the presenter.
     */
    public void refreshDevice(UpdateDataHolder data) {
        if (adapter != null) {
           adapter.updateDevice(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The presenter is the inner adapter; DeviceSectionAdapter wraps it and is what the
        // RecyclerView shows.
        adapter = new DeviceListPresenter(getActivity(), type, this);
        dividerDecoration = new DividerItemDecoration(getActivity(), R.drawable.divider);
        recyclerView.addItemDecoration(dividerDecoration);
        // Change animations are turned off so rows rebound by notifyDataSetChanged are not
        // cross-faded.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Starts with one header at position 0. It reads "available devices" when no MAC is saved
        // or in demo mode, and "previously connected" otherwise. The same list goes to the
        // decoration so dividers line up with headers.
        List<DeviceSectionAdapter.ListEntry> sections = new ArrayList<>();
        sections.add(new DeviceSectionAdapter.ListEntry(0,
                TheApp.getAppContext().getString(GeneralPreferences.getDeviceMac() == null || GeneralPreferences.isDemoMode() ? R.string.label_available_devices : R.string.label_previously_connected)));
        DeviceSectionAdapter.ListEntry[] tmp = new DeviceSectionAdapter.ListEntry[sections.size()];
        sectionAdapter = new DeviceSectionAdapter(getActivity(), R.layout.section, R.id.section_text, adapter);
        sectionAdapter.setSections(sections.toArray(tmp));
        dividerDecoration.updateItems(sections);
        recyclerView.setAdapter(sectionAdapter);

        // Type 1 outside demo mode shows the saved device's name, built from the stored hardware
        // version, and its MAC.
        if(type == 1 && !GeneralPreferences.isDemoMode()) {
            connectedName.setText(TheApp.getAppContext().getString(
                    R.string.label_default_device_name_ver,
                    AirQualityUtils.getDeviceVersionName(GeneralPreferences.getHwVersion())));
            connectedName.setVisibility(View.VISIBLE);

            connectedMac.setText(GeneralPreferences.getDeviceMac());
            connectedMac.setVisibility(View.VISIBLE);
        }

        // Setup ends by showing the Bluetooth-off state if needed; the adapter that state clears
        // exists by now.
        if(!isBluetoothEnabled()) {
            onBluetoothDisabled();
        }
    }
}
