/*
 * Works like ConnectTask but builds the scanner with auto reconnect on and reports through
 * AutoConnectCallback. As a result, disconnects return as ordinary success replies carrying a
 * status instead of ending the call. Any existing connection for the address is disconnected and
 * removed first. The new one is stored only once await returns. If await throws, its message is
 * sent as a final error.
 */
package com.bririvo.Modules.posScanner;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 连接扫描枪（蓝牙或USB），断开会自动重连，连接成功或断开都会有回调
 * params.address 设备地址
 * params.pin 设备的配对码，默认为0000
 * 调用成功则返回成功信息或者断开信息，并且不会自动关闭回调 
 * */

final class AutoConnectTask implements Runnable {
	final UZModuleContext context;
	
	AutoConnectTask(PosScannerModule module, UZModuleContext context) {
		this.context = context;
	}
	
	// 连接逻辑
	@Override
	public final void run() {
		String address = context.optString("address");
		String pin = context.optString("pin", "0000");
		
		ScannerConnection conn = PosScannerModule.connections.get(address);
		if (conn != null) {
			conn.disconnect();
			PosScannerModule.connections.remove(address);
		}
		
		if (address.startsWith("u:")) {
			conn = new UsbScanner(address, true);
		} else { 
			conn = new BluetoothScanner(address, pin, true);
		}
		
		conn.setListener(new AutoConnectCallback(this));
		try {
			conn.await();
			PosScannerModule.connections.put(address, conn);
		} catch (Exception e) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("msg", e.getMessage());
			} catch (JSONException e1) { }
			
			context.error(null, ret, true);
		}
	}
}
