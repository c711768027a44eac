/*
 * Plain holder for one Bluetooth device's name, address and bond flag, filled by DiscoveryReceiver
 * and PosScannerModule and serialized by DeviceDiscovery.toJson.
 */
package com.bririvo.Modules.posScanner;

public final class BluetoothDeviceInfo {

    public String deviceName;
    public String address;
    public boolean bonded;

    /**
     * The discovery argument is not stored.
     */
    public BluetoothDeviceInfo(DeviceDiscovery discovery) {
    }
}
