/*
 * Opens a one-shot scanner connection for the address in the module call and first disconnects and
 * removes any connection for that address held in the shared PosScannerModule.connections map. An
 * address starting with u: selects UsbScanner. Any other address selects BluetoothScanner with the
 * pin, which defaults to 0000. Neither is built with auto reconnect. Events reach the caller
 * through ConnectCallback.
 */
package com.bririvo.Modules.posScanner;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 连接扫描枪（蓝牙或USB，地址以 "u:" 开头为USB）
 * params.address 设备地址
 * params.pin 设备的配对码，默认为0000
 * 连接成功则返回 result: ok
 * */

final class ConnectTask implements Runnable {
	final UZModuleContext context;
	
	ConnectTask(PosScannerModule module, UZModuleContext context) {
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
			conn = new UsbScanner(address, false);
		} else { 
			conn = new BluetoothScanner(address, pin, false);
		}
		
		conn.setListener(new ConnectCallback(this));
		try {
			conn.await();
			// The connection is stored only after await returns, so an attempt that throws leaves
			// no entry for the address.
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
