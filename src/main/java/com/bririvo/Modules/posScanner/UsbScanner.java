/*
 * Connects to a USB scanner named by an address of the form u:productId:className and feeds its
 * input to a listener. The await method finds the matching attached device, requests permission
 * and picks the inward interrupt endpoint. It then opens the device, claims interface 0, wraps the
 * connection in UsbInputStream and starts UsbReadLoop on a new thread. The disconnect method
 * clears the stream, which makes isConnected false and ends the read loop, then closes the
 * connection.
 */
package com.bririvo.Modules.posScanner;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.InputStream;
import java.util.Iterator;

public final class UsbScanner implements ScannerConnection {
	// 输入端点
	UsbEndpoint inEndpoint;
	// 输入流
	InputStream stream;
	// USB 连接
	UsbDeviceConnection connection;	
	// 事件监听器
	ScannerListener listener;	
	
	/**
	 * When true, UsbReadLoop keeps calling await after a read failure until a call succeeds.
	 */
	boolean autoReconnect;
	
	// 读取线程
	private Runnable readTask;
	// 连接地址
	private String address;
	
	// USB 设备
	private UsbDevice device;
	
	// USB 接口
	private UsbInterface usbInterface;
	
	// USB 授权
	private UsbPermissionHelper permissionHelper;	

	public UsbScanner(String addr, boolean reconnect) {
		readTask = new UsbReadLoop(this);
		this.address = addr;
		this.autoReconnect = reconnect;
	}
	
	@Override
	public final void disconnect() {
		stream = null;
		try {
			connection.close();
		} catch (Exception e) { }
	}

	@Override
	public final boolean isConnected() {
		return stream != null;
	}
	
	@Override
	public final void setListener(ScannerListener listener) {
		this.listener = listener;
	}
	
	// 连接方法
	@Override
	public final void await() throws InterruptedException {
		this.permissionHelper = new UsbPermissionHelper(PosScannerModule.staticContext);
		
		UsbDevice candidate = null;
		
		for (Iterator<UsbDevice> iter = this.permissionHelper.usbManager.getDeviceList().values().iterator(); iter.hasNext();) {
			candidate = iter.next();
			if (candidate.getInterfaceCount() == 0) {
				candidate = null;
				continue;
			}
            UsbInterface firstInterface = candidate.getInterface(0);
            String className = "none";
            
            if (firstInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
            	className = "Printer"; // 打印机
            }
            
            // Each device is named by its product id and by whether interface 0 has the USB
            // printer class. For example, product 1234 with class 3 gives u:1234:none. The
            // match ignores case.
            String name = "u:" + candidate.getProductId() + ":" + className;
            
            if (name.equalsIgnoreCase(address)) {
            	break;
            }
            
            candidate = null;
		}
		
		this.device = candidate;
		
		if (this.device == null) {
			throw sneakyThrow(new Exception(address + "未连接"));
		}
		
		// 查询或请求 USB 设备的权限
		int reqCount = 0;
		
		// Permission is requested at most 30 times, one second apart. After that the code goes on
		// to openDevice, and a null connection is then reported as a permission error if access is
		// still missing.
		while (!this.permissionHelper.hasPermission(this.device)) {
			if (reqCount >= 30) {
				break;
			}
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this.permissionHelper.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
			this.permissionHelper.usbManager.requestPermission(this.device, pendingIntent);
			reqCount++;
			Thread.sleep(1000);
		}
		
		// 查询指定的 USB 设备接口
		this.usbInterface = this.device.getInterface(0);
		
		// 查找输入端点
		for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
			
			// 查询端点类型 Endpoints Types
			switch (endpoint.getType()) {
				case UsbConstants.USB_ENDPOINT_XFER_INT: // 中断传输
                	// Only an inward interrupt endpoint is kept, and if several qualify the last
                	// one wins.
                	if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						this.inEndpoint = endpoint; // 输入
                	}
					break;
			}
		}

		// 打开设备连接
		this.connection = this.permissionHelper.usbManager.openDevice(this.device);
		if (this.connection == null) {
			if (!this.permissionHelper.hasPermission(this.device)) {
				throw sneakyThrow(new Exception("没有权限连接" + this.address));
		    } else {
				throw sneakyThrow(new Exception("不能连接到设备" + this.address));
		    }
		}
		
		// 连接到指定的 USB 通道接口
		if (!this.connection.claimInterface(this.usbInterface, true)) {
			this.connection.close();
	        this.connection = null;
			throw sneakyThrow(new Exception("无法打开连接通道。" + this.address));
		}

		// 获取通道接口输入流
		if (this.inEndpoint == null) {
			this.connection.close();
			this.connection = null;
			throw sneakyThrow(new Exception("无法打开连接通道。" + this.address));
		}
		this.stream = new UsbInputStream(this);
		// UsbReadLoop reads maxPacketSize from this stream as it starts, so the stream must exist
		// before the thread does.
		if (isConnected()) {	
			new Thread(readTask).start();
			if (listener != null) { 
				listener.onStatus(ConnectionState.online, null);
			}
		}
	}
	
	// 在只声明 InterruptedException 的方法中抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
