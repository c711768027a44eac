/*
 * Reports every edit of the keyboard's edit box to the script context given to textChanged. Only
 * afterTextChanged acts. It sends the whole current text under "data", and the other two callbacks
 * do nothing.
 */
package com.bririvo.Modules.posapp;

import android.text.Editable;
import android.text.TextWatcher;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyboardTextWatcher implements TextWatcher {

    private KeyboardModule keyboardModule;
    private UZModuleContext callbackContext;

    KeyboardTextWatcher(KeyboardModule keyboardModule, UZModuleContext callbackContext) {
        this.keyboardModule = keyboardModule;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * The text is read from the module's edit box rather than from s. Setting text in code fires
     * this too, so setText calls also produce a report.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        JSONObject ret = new JSONObject();
        JSONObject err = null;
        try {
            ret.put("data", keyboardModule.editText.getText().toString());
        } catch (JSONException e) {
            err = new JSONObject();
            try {
                err.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            callbackContext.error(null, err, true);
        }
        callbackContext.success(ret, false);
    }
}
