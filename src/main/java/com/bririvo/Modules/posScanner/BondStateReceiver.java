/*
 * Waits for Bluetooth bond-state broadcasts about one device address and reports how pairing ended
 * to a module callback. When the device reaches BOND_BONDED, it unregisters itself and replies
 * with result ok. When the device drops to BOND_NONE, it unregisters and replies with an error
 * carrying a fixed message under msg. Any other state leaves the receiver registered until one of
 * those two outcomes arrives.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

final class BondStateReceiver extends BroadcastReceiver 
{
	private String address;
	private UZModuleContext callbackContext;
	
	BondStateReceiver(PosScannerModule module, String addr, UZModuleContext callback) {
		this.address = addr;
		this.callbackContext = callback;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		
		if (device.getAddress().equals(this.address) && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			int state = device.getBondState();
			
			if (state == BluetoothDevice.BOND_BONDED) {
				context.unregisterReceiver(this);
				JSONObject ret = new JSONObject();
				
				try {
					ret.put("result", "ok");
				} catch (JSONException e) { }
				
				// This reply passes true, whereas the ongoing status and data replies in this
				// module pass false.
				callbackContext.success(ret, true);
			} else if (state == BluetoothDevice.BOND_NONE) {
				context.unregisterReceiver(this);
				JSONObject ret = new JSONObject();
				
				try {
					ret.put("msg", "绑定失败");
				} catch (JSONException e) { }
				
				callbackContext.error(null, ret, true);
			}
			
		} else if (device.getAddress().equals(this.address) && BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			// 配对请求不做处理
		}
	}
}
