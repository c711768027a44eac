/*
 * Runs a classic Bluetooth scan and collects the results. startDiscovery resets the device list,
 * registers the shared DiscoveryReceiver and starts the adapter. The receiver then appends each
 * found device and posts the list to resultHandler when the scan finishes. setPin and toJson are
 * static helpers that PosScannerModule uses for pairing and for turning device lists into JSON for
 * the script side.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDiscovery {

    /**
     * Created on the first scan and cleared, not replaced, on later ones; this same list object is
     * what the finished-scan message carries.
     */
    List<BluetoothDeviceInfo> discoveredDevices = null;
    /**
     * Set only while a scan is pending; the receiver nulls it after posting, so the result is sent
     * once.
     */
    Handler resultHandler = null;
    public String lastAddress = null;

    /**
     * One receiver per instance, so register and unregister calls must pair up.
     */
    BroadcastReceiver receiver = new DiscoveryReceiver(this);

    public final void startDiscovery(Context context, Handler handler) throws Exception {
        if (discoveredDevices == null) {
            discoveredDevices = new ArrayList<>();
        } else {
            discoveredDevices.clear();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Exception("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
        }
        // A scan already running is cancelled so the new one starts fresh.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver unregisters itself on the DISCOVERY_FINISHED that follows its own
        // DISCOVERY_STARTED. Registering the same receiver again while a scan is pending would be
        // an error.
        context.registerReceiver(receiver, filter);
        resultHandler = handler;
        // If the adapter refuses to start, registration and handler are undone so no stale
        // receiver stays registered.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            resultHandler = null;
            throw new Exception("无法开始搜索蓝牙设备");
        }
    }

    public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) {
        boolean result = false;
        try {
            // Calls BluetoothDevice.setPin(byte[]) through reflection; the PIN is encoded in the
            // platform default charset, and any failure returns false.
            Method setPinMethod = btClass.getMethod("setPin", byte[].class);
            result = (Boolean) setPinMethod.invoke(btDevice, str.getBytes());
        }
        catch (Exception ignored) {
        }
        return result;
    }

    public static String toJson(List<BluetoothDeviceInfo> discoveredDevices) {
        JSONArray arr = new JSONArray();
        // Each device becomes an object with name, address and isBonded, and an entry whose put
        // fails is left out; an empty list gives "[]".
        for (BluetoothDeviceInfo info : discoveredDevices) {
            JSONObject o = new JSONObject();
            try {
                o.put("name", info.deviceName);
                o.put("address", info.address);
                o.put("isBonded", info.bonded);
                arr.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr.toString();
    }
}
