/*
 * Stand-in of the hybrid-app engine's SDK (not the engine): resolves resource ids by name from the
 * app's resources, as modules packaged without their own R class need.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public final class UZResourcesIDFinder {

    // Set by each UZWebView from its app, as the engine sets it when it starts.
    static Context context;

    public static int getResLayoutID(String name) {
        return getId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getId(name, "id");
    }

    private static int getId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
