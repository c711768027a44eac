/*
 * Turns scanner events for a ConnectTask into replies on its module context. Going offline sends
 * the message as an error with true, and going online sends result ok. Each scan sends its text
 * under data. Online and data replies pass false, so the call can keep receiving them.
 */
package com.bririvo.Modules.posScanner;

import org.json.JSONException;
import org.json.JSONObject;

final class ConnectCallback implements ScannerListener {
	private ConnectTask task;
	
	ConnectCallback(ConnectTask task) {
		this.task = task;
	}

	@Override
	public final void onStatus(ConnectionState state, String msg) {
		if (state == ConnectionState.offline) {
			JSONObject ret = new JSONObject();
			
			try {
				ret.put("msg", msg);
			} catch (JSONException e) { }
			
			task.context.error(null, ret, true);
		} else if (state == ConnectionState.online) {
			JSONObject ret = new JSONObject();
			
			try {
				ret.put("result", "ok");
			} catch (JSONException e) { }
			
			task.context.success(ret, false);
		}
	}
	
	@Override
	public final void onData(String data) {
		try {
			JSONObject ret = new JSONObject();
			ret.put("data", data);
			task.context.success(ret, false);
		} catch (Exception e) { }
	}
}
