/*
 * Stand-in of the hybrid-app engine's SDK (not the engine): one call of a JS page into a module,
 * with its JSON params; each reply goes to the caller's Callback, with whether it ends the call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    /** Receives the replies of one call: a success's result, or an error's ret and err. */
    public interface Callback {
        void onReply(boolean success, Object result, JSONObject err, boolean end);
    }

    private final JSONObject params;
    private final Context context;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Context context, Callback callback) {
        this.params = params;
        this.context = context;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public Context getContext() {
        return context;
    }

    public void success(JSONObject ret, boolean delete) {
        callback.onReply(true, ret, null, delete);
    }

    public void success(String json, boolean isJson, boolean delete) {
        callback.onReply(true, json, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.onReply(false, ret, err, delete);
    }
}
