/*
 * Forwards each keyboard scan to the script side as an object with a result field, through the
 * module's current keyboardContext. Because that field is read at every scan, codes reach
 * whichever context last started listening.
 */
package com.bririvo.Modules.posScanner;

import org.json.JSONException;
import org.json.JSONObject;

final class ScanResultSender implements ScanListener {

    private PosScannerModule module;

    ScanResultSender(PosScannerModule module) {
        this.module = module;
    }

    @Override
    public final void onScan(String s) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("result", s);
        } catch (JSONException ignored) {
        }
        module.keyboardContext.success(obj, false);
    }
}
