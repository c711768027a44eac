/*
 * Stand-in of the hybrid-app engine's SDK (not the engine): the page view that sits in the current
 * window, a RelativeLayout of an Activity, into which modules insert their own views.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.view.View;

public class UZWebView extends View {

    public UZWebView(Context context) {
        super(context);
        UZResourcesIDFinder.context = context.getApplicationContext();
    }
}
