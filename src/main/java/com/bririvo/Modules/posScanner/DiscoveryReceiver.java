/*
 * Handles the broadcasts of one DeviceDiscovery scan. It marks when the scan starts, turns each
 * found device into a BluetoothDeviceInfo appended to the discovery's list, and on finish posts
 * that list to the result handler and unregisters itself. It reads and writes the discovery's
 * fields directly, so it relies on startDiscovery having created the list and set the handler.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

final class DiscoveryReceiver extends BroadcastReceiver {

    private DeviceDiscovery discovery;
    // Set by this scan's DISCOVERY_STARTED, so the finish of a scan cancelled before it is ignored.
    private boolean started;

    DiscoveryReceiver(DeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // Discovery has started
            started = true;
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Found devices are added as reported, so a device announced twice appears twice.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothDeviceInfo info = new BluetoothDeviceInfo(discovery);
            info.deviceName = device.getName();
            info.address = device.getAddress();
            info.bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
            discovery.discoveredDevices.add(info);
        } else if (started && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (discovery.resultHandler != null) {
                Message msg = Message.obtain();
                msg.obj = discovery.discoveredDevices;
                msg.what = 4;
                discovery.resultHandler.sendMessage(msg);
                // Cleared so a later finish broadcast cannot post a second result.
                discovery.resultHandler = null;
            }
            // Unregisters even when no handler was waiting, matching the single registration in
            // startDiscovery.
            context.unregisterReceiver(discovery.receiver);
        }
    }
}
