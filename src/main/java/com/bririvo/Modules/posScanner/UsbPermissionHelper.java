/*
 * Holds the context and the system UsbManager that UsbScanner uses to list devices, request
 * permission and open connections, and reports whether the app has permission for a device.
 */
package com.bririvo.Modules.posScanner;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionHelper {
	// 应用程序上下文 
	Context context;
	// USB 管理器
	UsbManager usbManager;
	
	public UsbPermissionHelper(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}

	public final boolean hasPermission(UsbDevice device) {
		return usbManager.hasPermission(device);
	}
}
