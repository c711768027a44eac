/*
 * Drives PosScannerModule through ModuleHost and Replies under Robolectric, with shadows that
 * replace the USB connection's bulk transfers and Bluetooth discovery start. Bluetooth scans are
 * written into the shadow RFCOMM socket's input feeder and USB scans are queued as packets, and
 * each test reads the module's replies in the order they are sent. Broadcasts sent on the Activity
 * context play the system's discovery and bond events. setUp clears the static connection map and
 * the shared shadow state so nothing carries over between tests.
 */
package com.bririvo.Modules.posScanner;

import static com.bririvo.Modules.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.bririvo.Modules.Replies;
import com.bririvo.examples.ModuleHost;

import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * These shadows replace the framework classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PosScannerModuleTest.ShadowScannerConnection.class, PosScannerModuleTest.ShadowAdapter.class})
public class PosScannerModuleTest {

    // Address of the one shadow device that setUp names; the tests pass it in their params.
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /** The USB scanner: each bulk transfer takes its next packet; an empty one fails. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowScannerConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the tests reach it through the class; setUp clears it.
         */
        static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                // take blocks the reading thread until the test adds a packet, so a read waits for
                // data instead of returning empty.
                byte[] packet = packets.take();
                System.arraycopy(packet, 0, buffer, 0, packet.length);
                // An empty packet returns -1, the failure value of bulkTransfer, which
                // usbConnectionSendsEachScanThenTheLoss uses to end the connection.
                return packet.length == 0 ? -1 : packet.length;
            } catch (InterruptedException e) {
                // An interrupted wait also reads as a failed transfer.
                return -1;
            }
        }
    }

    /** The Bluetooth adapter, whose discovery fails to start while discoveryFails is set. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapter extends ShadowBluetoothAdapter {
        /**
         * Static so a test can set it; setUp resets it to false.
         */
        static boolean discoveryFails;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            // With the flag clear, discovery starts as in the stock shadow.
            return !discoveryFails && super.startDiscovery();
        }
    }

    private PosScannerModule module;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        module = ModuleHost.create(PosScannerModule.class);
        context = module.getContext();
        // The map is static, so without this a connection made in an earlier test would carry over
        // into this one.
        PosScannerModule.connections.clear();
        ShadowScannerConnection.packets.clear();
        ShadowAdapter.discoveryFails = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled by default; bluetoothOffBadAddressesAndAFailedDiscoveryAreErrors turns it off to
        // get the error.
        shadowOf(adapter).setEnabled(true);
        // The tests set name, bond state and pin on this device and expect the module, which looks
        // the address up itself, to see them.
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Scanner");
    }

    private void usbDevice(String name, int productId, int interfaceClass, int endpointType) {
        // One interface of the given class whose only endpoint is IN endpoint 1 of the given
        // transfer type, with 64-byte packets.
        UsbInterface face = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        face.setEndpoints(new Parcelable[] {new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, endpointType, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] {face});
        // The true grants permission on the shadow UsbManager, so the module can open the device
        // without a prompt; productId is what the u: addresses match.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(new UsbDevice.Builder(
                name, 1, productId, 0, 0, 0, null, null, "1", new UsbConfiguration[] {config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
    }

    /** Sends the scans from a thread that then ends, as a scanner going out of range. */
    private void scan(String... scans) throws Exception {
        // The test relies on the module's socket for this device sharing this input stream,
        // whatever UUID either side asks for.
        OutputStream feeder = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        new Thread(() -> {
            try {
                for (String s : scans) {
                    feeder.write(s.getBytes("UTF-8"));
                    feeder.flush();
                    // The pause makes each write a separate read, so "123", with no line end,
                    // still comes back as its own scan.
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    private static String field(Replies replies, String name) throws Exception {
        // Reads one field of the next reply's JSON, failing the test if no reply comes within ten
        // seconds.
        return replies.next().json().getString(name);
    }

    @Test
    public void listsPairedScannersOrTheOnesADiscoveryFinds() throws Exception {
        // With nothing bonded the bonded list is an empty JSON array, answered without any
        // discovery broadcasts.
        assertEquals("[]", call(module, "getBluetoothScanners", "{status: 'bonded'}").next().text);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        JSONObject paired = new JSONArray(call(module, "getBluetoothScanners", "{status: 'bonded'}").next().text).getJSONObject(0);
        assertEquals("Scanner", paired.getString("name"));
        assertEquals(ADDRESS, paired.getString("address"));
        assertTrue(paired.getBoolean("isBonded"));

        // Without a status the call starts a discovery and answers only when the discovery
        // finishes.
        Replies first = call(module, "getBluetoothScanners", "{}");
        assertTrue(adapter.isDiscovering());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // A second scan cancels the first; the cancel's finish answers the first scan alone.
        Replies found = call(module, "getBluetoothScanners", "{}");
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("[]", first.next().text);
        // Now found's own discovery runs; the device it finds is only reported with the finish.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:AA:CC")));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray list = new JSONArray(found.next().text);
        assertEquals(1, list.length());
        assertEquals("00:11:22:33:AA:CC", list.getJSONObject(0).getString("address"));
        // A device seen by discovery is reported as not bonded.
        assertFalse(list.getJSONObject(0).getBoolean("isBonded"));
    }

    @Test
    public void pairsWhenTheBondStateChangesAndUnpairs() throws Exception {
        String params = "{address: '" + ADDRESS + "', pin: '1234'}";
        // setCreatedBond makes createBond report success, so the module waits for the bond state
        // broadcast.
        shadowOf(device).setCreatedBond(true);
        Replies bond = call(module, "createBondToScanner", params);
        // The pin from the params is set on the device before bonding starts.
        assertEquals("1234", new String(shadowOf(device).getPin()));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The first bond call is answered only with this broadcast, once the state reads bonded.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("ok", field(bond, "result"));
        // Bonding a device that is already bonded answers ok with no broadcast.
        assertEquals("ok", field(call(module, "createBondToScanner", params), "result"));
        assertEquals("ok", field(call(module, "removeBondToScanner", params), "result"));

        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        Replies failed = call(module, "createBondToScanner", params);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // A bond state change that ends in BOND_NONE answers the waiting call with the error msg.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("绑定失败", field(failed, "msg"));
    }

    @Test
    public void bluetoothConnectionSendsEachScanThenTheLoss() throws Exception {
        // connectScanner answers ok once connected, then sends each scan and at last the loss on
        // the same callback.
        Replies replies = call(module, "connectScanner", "{address: '" + ADDRESS + "'}");
        assertEquals("ok", field(replies, "result"));
        // 1500 digits check that a long scan comes back whole, as one reply.
        String longScan = "9".repeat(1500);
        scan("6901234567892\r\n", "123", longScan + "\r\n");
        assertEquals("6901234567892", field(replies, "data"));
        assertEquals("123", field(replies, "data"));
        assertEquals(longScan, field(replies, "data"));
        // The loss is an error reply that ends the callback.
        Replies.Reply lost = replies.next();
        assertFalse(lost.success);
        assertTrue(lost.end);
    }

    @Test
    public void usbConnectionSendsEachScanThenTheLoss() throws Exception {
        usbDevice("/dev/bus/usb/001/002", 4660, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
        // The u:4660 address matches the product ID of the device registered above.
        Replies replies = call(module, "connectScanner", "{address: 'u:4660:none'}");
        assertEquals("ok", field(replies, "result"));
        ShadowScannerConnection.packets.add("6901234567892\r\n".getBytes("UTF-8"));
        assertEquals("6901234567892", field(replies, "data"));
        // An empty packet makes the bulk transfer fail, which the module reports with this error
        // msg.
        ShadowScannerConnection.packets.add(new byte[0]);
        assertEquals("读取失败", field(replies, "msg"));
    }

    @Test
    public void listenScannerReconnectsAfterALostConnection() throws Exception {
        // listenScanner reports status changes rather than a single ok.
        Replies replies = call(module, "listenScanner", "{address: '" + ADDRESS + "'}");
        assertEquals("online", field(replies, "status"));
        scan("42\r");
        assertEquals("42", field(replies, "data"));
        Replies.Reply offline = replies.next();
        assertEquals("offline", offline.json().getString("status"));
        // Going offline does not end the callback, since the module keeps trying and more replies
        // follow.
        assertFalse(offline.end);
        // A new socket, as the scanner comes back; the closed one refuses to connect.
        ShadowBluetoothDevice.reset();
        // online comes back without another call, from the module's own reconnect.
        assertEquals("online", field(replies, "status"));
    }

    @Test
    public void disconnectEndsTheConnectionAndStatusTellsIt() throws Exception {
        String params = "{address: '" + ADDRESS + "'}";
        assertEquals("ok", field(call(module, "connectScanner", params), "result"));
        assertEquals("yes", field(call(module, "getScannerStatus", params), "connected"));
        assertEquals("ok", field(call(module, "disconnectScanner", params), "result"));
        assertEquals("no", field(call(module, "getScannerStatus", params), "connected"));
        // A second disconnect is an error, as the address has no connection left.
        assertEquals("此蓝牙扫描枪未连接", field(call(module, "disconnectScanner", params), "msg"));
    }

    @Test
    public void listsUsbDevicesWhoseFirstEndpointIsInterrupt() throws Exception {
        // Only the device whose first endpoint is interrupt is listed; the HID device with a bulk
        // endpoint is left out whatever its class.
        usbDevice("/dev/bus/usb/001/003", 22, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_ENDPOINT_XFER_INT);
        usbDevice("/dev/bus/usb/001/004", 33, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_BULK);
        JSONArray list = new JSONArray(call(module, "getUsbScanners", "{}").next().text);
        assertEquals(1, list.length());
        assertEquals("u:22:Printer", list.getJSONObject(0).getString("address"));
    }

    @Test
    public void keyboardScanSendsOneResultPerEnter() throws Exception {
        Replies scans = call(module, "startListenKeyboardScan", "{}");
        // Listening alone sends nothing; a reply comes only on Enter.
        assertTrue(scans.isEmpty());
        // Each key goes down and up, as a keyboard-mode scanner types it.
        for (int code : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            ((Activity) context).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            ((Activity) context).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("42", field(scans, "result"));
        call(module, "stopListenKeyboardScan", "{}");
        // Stopping ends the listening call's callback with an error reply.
        Replies.Reply stopped = scans.next();
        assertFalse(stopped.success);
        assertTrue(stopped.end);
    }

    @Test
    public void bluetoothOffBadAddressesAndAFailedDiscoveryAreErrors() throws Exception {
        // With Bluetooth off, both the bonded list and a discovery answer the same error.
        shadowOf(adapter).setEnabled(false);
        for (String status : new String[] {"bonded", "all"}) {
            Replies.Reply reply = call(module, "getBluetoothScanners", "{status: '" + status + "'}").next();
            assertFalse(reply.success);
            assertEquals("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能", reply.json().getString("msg"));
        }
        // A USB address with no matching device fails with the address followed by the error text.
        assertEquals("u:1:none未连接", field(call(module, "connectScanner", "{address: 'u:1:none'}"), "msg"));
        shadowOf(adapter).setEnabled(true);
        // removeBondToScanner with no address is an error.
        assertFalse(call(module, "removeBondToScanner", "{}").next().success);
        ShadowAdapter.discoveryFails = true;
        // When startDiscovery returns false the call fails at once instead of waiting for
        // broadcasts.
        assertEquals("无法开始搜索蓝牙设备", field(call(module, "getBluetoothScanners", "{}"), "msg"));
    }
}
