package com.lorlavia.app.ui.lists;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavia.app.R;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The device list of the picker. Devices connected before come first (not in demo mode; for type 1
 * the current device is left out, the screen shows it on its own), then the devices found by the
 * scan. Tapping a row reports it to the DeviceListListener: a device in DFU mode needs an update,
 * one bonded in the system settings is reported as bonded, any other is selected.
 */
public class DeviceListPresenter extends RecyclerView.Adapter<DeviceListPresenter.DeviceViewHolder> {

    public interface DeviceListListener {
        void onDevicesLoaded();

        void onDeviceBonded(ConnectEvent connectEvent);

        void onDeviceSelected(ConnectEvent connectEvent);

        void onUpdateRequired(ConnectEvent connectEvent);
    }

    /** The device a row action is about. */
    public static class ConnectEvent {
        public final UpdateDataHolder data;

        public ConnectEvent(UpdateDataHolder data) {
            this.data = data;
        }
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView mac;

        DeviceViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.device_name);
            mac = view.findViewById(R.id.device_mac);
        }
    }

    private final Context context;
    private final int type;
    private final DeviceListListener listener;
    private final List<UpdateDataHolder> knownDevices = new ArrayList<>();
    private final List<UpdateDataHolder> foundDevices = new ArrayList<>();

    public DeviceListPresenter(Context context, int type, DeviceListListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        loadKnownDevices();
    }

    private void loadKnownDevices() {
        String currentMac = GeneralPreferences.getDeviceMac();
        if (currentMac != null && !GeneralPreferences.isDemoMode()) {
            for (String mac : GeneralPreferences.loadConnectedDevices().keySet()) {
                if (type == 1 && TextUtils.equals(mac, currentMac)) {
                    continue;
                }
                knownDevices.add(GeneralPreferences.getExtendedDataHolder(mac));
            }
        }
        if (listener != null) {
            listener.onDevicesLoaded();
        }
    }

    private UpdateDataHolder getItem(int position) {
        if (position < knownDevices.size()) {
            return knownDevices.get(position);
        }
        return foundDevices.get(position - knownDevices.size());
    }

    private static int indexOf(List<UpdateDataHolder> list, String mac) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getMac(), mac)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Headers for the current list: "previously connected" over the known devices and "available
     * devices" over the found ones.
     */
    private List<DeviceSectionAdapter.ListEntry> buildSections() {
        List<DeviceSectionAdapter.ListEntry> sections = new ArrayList<>();
        if (!knownDevices.isEmpty()) {
            sections.add(new DeviceSectionAdapter.ListEntry(0, context.getString(R.string.label_previously_connected)));
        }
        if (!foundDevices.isEmpty() || knownDevices.isEmpty()) {
            sections.add(new DeviceSectionAdapter.ListEntry(knownDevices.size(), context.getString(R.string.label_available_devices)));
        }
        return sections;
    }

    /**
     * Puts the device into the list. A device already listed gets its data replaced and null is
     * returned; a new one is added and the new headers are returned.
     */
    public List<DeviceSectionAdapter.ListEntry> updateDevice(UpdateDataHolder holder) {
        if (holder == null || holder.getMac() == null) {
            return null;
        }
        if (type == 1 && !GeneralPreferences.isDemoMode()
                && TextUtils.equals(holder.getMac(), GeneralPreferences.getDeviceMac())) {
            return null;
        }
        int index = indexOf(knownDevices, holder.getMac());
        if (index >= 0) {
            knownDevices.set(index, holder);
            notifyItemChanged(index);
            return null;
        }
        index = indexOf(foundDevices, holder.getMac());
        if (index >= 0) {
            foundDevices.set(index, holder);
            notifyItemChanged(knownDevices.size() + index);
            return null;
        }
        foundDevices.add(holder);
        return buildSections();
    }

    public void clear() {
        foundDevices.clear();
        notifyDataSetChanged();
    }

    private void onItemClicked(UpdateDataHolder holder) {
        if (listener == null) {
            return;
        }
        ConnectEvent event = new ConnectEvent(holder);
        String name = holder.getName();
        if (name != null && name.toLowerCase().contains("dfu")) {
            listener.onUpdateRequired(event);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(holder.getMac())) {
            BluetoothDevice device = adapter.getRemoteDevice(holder.getMac());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                listener.onDeviceBonded(event);
                return;
            }
        }
        listener.onDeviceSelected(event);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder viewHolder, int position) {
        final UpdateDataHolder holder = getItem(position);
        String name = holder.getName();
        if (TextUtils.isEmpty(name)) {
            name = context.getString(R.string.label_default_device_name_ver,
                    AirQualityUtils.getDeviceVersionName(holder.getHwVer()));
        }
        viewHolder.name.setText(name);
        viewHolder.mac.setText(holder.getMac());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return knownDevices.size() + foundDevices.size();
    }
}
