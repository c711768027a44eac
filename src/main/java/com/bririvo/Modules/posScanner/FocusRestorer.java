/*
 * Keeps the hidden keyboard-capture view focused. When the view loses focus, this listener removes
 * itself and restarts keyboard listening with the same script context, which re-inserts the view
 * and requests focus again.
 */
package com.bririvo.Modules.posScanner;

import android.util.Log;
import android.view.View;

final class FocusRestorer implements View.OnFocusChangeListener {

    private PosScannerModule module;

    FocusRestorer(PosScannerModule module) {
        this.module = module;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        if (!focused) {
            Log.e("键盘监听", "lost focus");
            // Removed first so focus changes during the restart do not re-enter this method; the
            // restart installs a fresh listener.
            module.keyboardView.setOnFocusChangeListener(null);
            module.jsmethod_startListenKeyboardScan(module.keyboardContext);
        }
    }
}
