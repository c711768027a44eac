/*
 * Reports every scanner event for an AutoConnectTask as a success reply with false, so the caller
 * keeps receiving them across reconnects. Status replies carry the state name, online or offline,
 * under status, and offline also adds the message. Scans carry their text under data. The none
 * state sends nothing.
 */
package com.bririvo.Modules.posScanner;

import org.json.JSONException;
import org.json.JSONObject;

final class AutoConnectCallback implements ScannerListener {
	private AutoConnectTask task;
	
	AutoConnectCallback(AutoConnectTask task) {
		this.task = task;
	}

	@Override
	public final void onStatus(ConnectionState state, String msg) {
		if (state == ConnectionState.offline) {
			try {
				JSONObject ret = new JSONObject();
				ret.put("status", state.toString());
				ret.put("msg", msg);
				task.context.success(ret, false);
			} catch (Exception e) { }
		} else if (state == ConnectionState.online) {
			JSONObject ret = new JSONObject();
			
			try {
				ret.put("status", state.toString());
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
