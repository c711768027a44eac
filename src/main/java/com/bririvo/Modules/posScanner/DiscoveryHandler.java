/*
 * Receives the finished-scan message that DiscoveryReceiver posts and answers the waiting script
 * call. It sends either success with the JSON device list or an error object holding the exception
 * message. One handler is made per getBluetoothScanners call and holds that call's context.
 */
package com.bririvo.Modules.posScanner;

import android.os.Handler;
import android.os.Message;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class DiscoveryHandler extends Handler {

    private UZModuleContext context;

    DiscoveryHandler(PosScannerModule mod, UZModuleContext context) {
        this.context = context;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // 4 is the code DiscoveryReceiver sets on its result message; other codes go only to
            // the base handler.
            case 4:
                try {
                    List devices = null;
                    // A null payload is reported as an empty list, "[]".
                    if (msg.obj == null) {
                        devices = new ArrayList();
                    } else {
                        devices = (List) msg.obj;
                    }
                    String result = DeviceDiscovery.toJson(devices);
                    context.success(result, true, true);
                } catch (Exception e) {
                    String msgString = e.getMessage();
                    // A null message becomes an empty string so the msg key is present in the
                    // error object.
                    if (msgString == null) {
                        msgString = "";
                    }
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("msg", msgString);
                    } catch (JSONException ignored) {
                    }
                    context.error(null, ret, true);
                }
                break;
        }
        super.handleMessage(msg);
    }
}
