/*
 * Example that plays the hybrid-app engine's part for one module, under Robolectric: it builds an
 * Activity whose window holds a UZWebView, creates the module class named by -Dmodule, calls
 * jsmethod_<method> for each line "method {json params}" of -Dcalls, in order on that one
 * instance, prints every reply as it comes, and waits -Dwait seconds for replies from threads and
 * broadcasts. The README gives the command.
 */
package com.bririvo.examples;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

    /** Creates the module on a new Activity whose window holds its UZWebView. */
    public static <T extends UZModule> T create(Class<T> type) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout window = new RelativeLayout(activity);
        UZWebView webView = new UZWebView(activity);
        window.addView(webView, new RelativeLayout.LayoutParams(-1, -1));
        activity.setContentView(window);
        return type.getConstructor(UZWebView.class).newInstance(webView);
    }

    /** Calls jsmethod_method with the JSON params; replies go to the callback. */
    public static void call(UZModule module, String method, String params,
            UZModuleContext.Callback callback) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject(params), module.getContext(), callback);
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    @Test
    public void run() throws Exception {
        UZModule module = create(Class.forName(System.getProperty("module")).asSubclass(UZModule.class));
        for (String line : System.getProperty("calls", "").split("\n")) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            call(module, call[0], call.length > 1 ? call[1] : "{}", (success, result, err, end) ->
                    System.out.println(call[0] + (success ? " success " : " error ") + result
                            + (err != null ? " " + err : "") + (end ? " (ends the callback)" : "")));
        }
        long until = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("wait", "0")) * 1000);
        while (System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
