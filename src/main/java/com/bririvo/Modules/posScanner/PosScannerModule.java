/*
 * Script-facing module for barcode scanners: each jsmethod_ method takes a call context from the
 * script side and answers it with success or error JSON. It lists paired Bluetooth scanners at
 * once, or runs a DeviceDiscovery scan answered later by DiscoveryHandler. It also pairs and
 * unpairs devices by address through reflection, starts connect and listen tasks on new threads,
 * tracks open connections in a static map keyed by address, and lists USB devices. Keyboard-style
 * input is captured through a hidden KeyboardInputView, with keyboardContext and keyboardView
 * shared with FocusRestorer and ScanResultSender.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosScannerModule extends UZModule {

    /**
     * Static, so each new module instance replaces the context seen by getUsbScanners and by the
     * keyboard view it creates.
     */
    public static Context staticContext = null;
    public static Handler staticHandler = null;
    /**
     * Open connections keyed by device address, shared by all instances; disconnectScanner removes
     * entries after disconnecting.
     */
    static HashMap<String, ScannerConnection> connections = new HashMap<>();

    public PosScannerModule(UZWebView webView) {
        super(webView);

        // A Handler made with no arguments binds to the looper of the thread running this
        // constructor.
        PosScannerModule.staticHandler = new Handler();
        PosScannerModule.staticContext = webView.getContext();
    }

    /**
     * 获取蓝牙设备
     */
    public void jsmethod_getBluetoothScanners(final UZModuleContext moduleContext) {
        try {
            // Only "bonded" selects the paired-device list; any other value, or none, starts a
            // scan.
            String status = moduleContext.optString("status");
            DeviceDiscovery discovery = new DeviceDiscovery();
            if ("bonded".equals(status)) {
                // 获取已配对设备
                List<BluetoothDeviceInfo> list = new ArrayList<>();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    throw new Exception("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
                }
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded.size() > 0) {
                    for (BluetoothDevice device : bonded) {
                        BluetoothDeviceInfo info = new BluetoothDeviceInfo(discovery);
                        info.deviceName = device.getName();
                        info.address = device.getAddress();
                        info.bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                        list.add(info);
                    }
                }
                // With no paired devices the list is empty.
                moduleContext.success(DeviceDiscovery.toJson(list), true, true);
            } else {
                // The answer for a scan comes later, when DiscoveryHandler receives the finished
                // list; this call returns right away.
                DiscoveryHandler handler = new DiscoveryHandler(this, moduleContext);
                discovery.startDiscovery(mContext, handler);
            }
        } catch (Exception e) {
            // Covers a missing or disabled adapter and a scan that fails to start.
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException ee) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    /**
     * 配对蓝牙
     */
    public void jsmethod_createBondToScanner(final UZModuleContext moduleContext) {
        // The defaults apply when the script omits the fields; "null" is not a valid Bluetooth
        // address, so getRemoteDevice throws and an error is returned.
        String address = moduleContext.optString("address", "null");
        String pin = moduleContext.optString("pin", "0000");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e) {
            }
            moduleContext.error(null, ret, true);
            return;
        }

        // 停止搜索
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        BondStateReceiver receiver = null;
        try {
            BluetoothDevice btDev = adapter.getRemoteDevice(address);
            if (btDev == null) {
                throw new Exception("未找到指定的蓝牙设备");
            }
            // An already-paired device is reported as ok at once, without registering a receiver.
            if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                JSONObject ret = new JSONObject();
                ret.put("result", "ok");
                moduleContext.success(ret, true);
                return;
            }
            // Registered before createBond so no state-change broadcast is missed; on success this
            // method sends nothing more, and the answer is left to this receiver.
            receiver = new BondStateReceiver(this, address, moduleContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            moduleContext.getContext().registerReceiver(receiver, filter);
            // The PIN is set through reflection before createBond. A false or failed result of
            // setPin is ignored; createBond returning false is reported as an error.
            DeviceDiscovery.setPin(btDev.getClass(), btDev, pin);
            Method createBondMethod = btDev.getClass().getMethod("createBond");
            if (!(Boolean) createBondMethod.invoke(btDev)) {
                throw new Exception("绑定失败");
            }
        }
        catch (Exception e) {
            // Undoes the registration when pairing could not start, so the receiver does not
            // outlive the failed call.
            if (receiver != null) {
                moduleContext.getContext().unregisterReceiver(receiver);
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException ee) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    public void jsmethod_removeBondToScanner(final UZModuleContext moduleContext) {
        String address = moduleContext.optString("address", "null");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
            } catch (JSONException e) {
            }
            moduleContext.error(null, ret, true);
            return;
        }
        // 停止搜索
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        try {
            BluetoothDevice btDev = adapter.getRemoteDevice(address);
            // Only a bonded device is unpaired; ok is reported either way, and the value
            // removeBond returns is not checked.
            if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                Method removeBondMethod = btDev.getClass().getMethod("removeBond");
                removeBondMethod.invoke(btDev);
            }
            JSONObject ret = new JSONObject();
            ret.put("result", "ok");
            moduleContext.success(ret, true);
        }
        catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException ee) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    /**
     * 连接扫描枪
     */
    public void jsmethod_connectScanner(final UZModuleContext moduleContext) {
        // ConnectTask runs on its own thread with this call's context, so the script call is not
        // blocked.
        new Thread(new ConnectTask(this, moduleContext)).start();
    }

    /**
     * 断开扫描枪的连接
     */
    public void jsmethod_disconnectScanner(final UZModuleContext moduleContext) {
        String address = moduleContext.optString("address");
        ScannerConnection connection = connections.get(address);
        // Succeeds only when a connection is stored for the address, and removes it from the map
        // after disconnecting.
        if (connection != null) {
            connection.disconnect();
            connections.remove(address);
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", "ok");
            } catch (JSONException e) {
            }
            moduleContext.success(ret, true);
        } else {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "此蓝牙扫描枪未连接");
            } catch (JSONException e) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    /**
     * 监听扫描结果
     */
    public void jsmethod_listenScanner(final UZModuleContext moduleContext) {
        // AutoConnectTask likewise runs on its own thread with this call's context.
        new Thread(new AutoConnectTask(this, moduleContext)).start();
    }

    /**
     * 获取扫描枪的连接状态
     */
    public void jsmethod_getScannerStatus(final UZModuleContext moduleContext) {
        try {
            String address = moduleContext.optString("address");
            ScannerConnection conn = connections.get(address);
            String connected = "no";
            // An address with no stored connection reports "no" rather than an error.
            if (conn != null) {
                connected = conn.isConnected() ? "yes" : "no";
            }
            JSONObject ret = new JSONObject();
            ret.put("connected", connected);
            moduleContext.success(ret, true);
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException ee) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    public void jsmethod_getUsbScanners(final UZModuleContext moduleContext) {
        try {
            // The helper is built on the static context and supplies the USB manager used to
            // enumerate devices.
            UsbPermissionHelper helper = new UsbPermissionHelper(staticContext);
            JSONArray array = new JSONArray();
            for (UsbDevice device : helper.usbManager.getDeviceList().values()) {
                try {
                    JSONObject obj = new JSONObject();
                    // Only devices whose first interface starts with an interrupt endpoint are
                    // listed. Devices with no interfaces are skipped.
                    if (device.getInterfaceCount() == 0) {
                        continue;
                    }
                    UsbInterface face = device.getInterface(0);
                    if (face.getEndpointCount() == 0 || face.getEndpoint(0).getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                        continue;
                    }
                    String kind = "none";
                    // Only the printer class is named; every other interface class keeps "none".
                    switch (face.getInterfaceClass()) {
                        case UsbConstants.USB_CLASS_PRINTER:
                            kind = "Printer";
                    }

                    // For example, product id 4660 on a printer-class interface gives
                    // "u:4660:Printer".
                    String address = "u:" + device.getProductId() + ":" + kind;
                    Log.i("usb device", address);
                    obj.put("name", device.getDeviceName());
                    obj.put("address", address);
                    array.put(obj);
                } catch (JSONException ignored) {
                }
            }
            moduleContext.success(array.toString(), true, true);
        } catch (Exception e) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", e.getMessage());
            } catch (JSONException ee) {
            }
            moduleContext.error(null, ret, true);
        }
    }

    /**
     * The script context receiving keyboard scans and the view capturing them; both are null when
     * not listening.
     */
    UZModuleContext keyboardContext;
    KeyboardInputView keyboardView;

    /**
     * 监听键盘扫描结果
     */
    public void jsmethod_startListenKeyboardScan(final UZModuleContext moduleContext) {
        // A restart reuses the existing view. A different caller's context is first ended with an
        // error callback, and the view is detached so it can be inserted again. FocusRestorer
        // calls this method with the same context, so no error is sent in that case.
        if (keyboardView != null) {
            if (keyboardContext != moduleContext) {
                keyboardContext.error(null, null, true);
            }
            // The focus listener is cleared before removal so detaching the view does not trigger
            // a restart.
            keyboardView.setOnFocusChangeListener(null);
            removeViewFromCurWindow(keyboardView);
        } else {
            keyboardView = new KeyboardInputView(staticContext);
        }
        keyboardContext = moduleContext;
        // Fully transparent and only 1x1 pixel, so the view is invisible yet can still hold focus.
        keyboardView.setAlpha(0.0f);
        insertViewToCurWindow(keyboardView, new RelativeLayout.LayoutParams(1, 1));
        // Focus is requested both normally and from touch so the view takes focus in touch mode as
        // well.
        keyboardView.requestFocus();
        keyboardView.requestFocusFromTouch();
        // Attached after the focus requests; from then on, any loss of focus restarts listening.
        keyboardView.setOnFocusChangeListener(new FocusRestorer(this));
        keyboardView.listener = new ScanResultSender(this);
        Log.e("键盘监听", "start");
    }

    public void jsmethod_stopListenKeyboardScan(final UZModuleContext moduleContext) {
        // Does nothing when not listening.
        if (keyboardView != null) {
            Log.e("键盘监听", "stop");
            keyboardView.setOnFocusChangeListener(null);
            removeViewFromCurWindow(keyboardView);
            keyboardView = null;
            // The current context is closed with an error callback, the same signal start sends to
            // a replaced context.
            keyboardContext.error(null, null, true);
            keyboardContext = null;
        }
    }
}
