/*
 * Stand-in of the hybrid-app engine's SDK (not the engine): the base of every native module. The
 * current window is the RelativeLayout that holds the module's UZWebView.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected final Activity mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = (Activity) webView.getContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) webView.getParent()).addView(view, params);
    }

    // One window here, so fixedOn names no other frame; the last flag is the engine's own.
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params,
            String fixedOn, boolean fixed) {
        insertViewToCurWindow(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ((ViewGroup) webView.getParent()).removeView(view);
    }
}
