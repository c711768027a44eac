/*
 * Offers two script-facing calls. clearCache wipes the app's data directories through
 * CacheCleaner. getDeviceUID returns an identifier kept in a file on shared external storage,
 * created on first use and read back on every later call.
 */
package com.bririvo.Modules.posapp;

import android.os.Environment;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PosAppModule extends UZModule {

    public PosAppModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_clearCache(UZModuleContext moduleContext) {
        // No success or error reply is sent for this call.
        CacheCleaner.clearAppCache(getContext(), null);
    }

    public void jsmethod_getDeviceUID(UZModuleContext moduleContext) {
        try {
            String uid;
            // The id file lives outside the directories that CacheCleaner deletes, so it survives
            // clearCache. mkdir creates only this last directory level.
            String sdCardRoot = Environment.getExternalStorageDirectory().getPath() + "/SamplePos/";
            File uidDir = new File(sdCardRoot);
            if (!uidDir.exists()) {
                uidDir.mkdir();
            }
            File uidFile = new File(sdCardRoot + "uid.txt");
            if (uidFile.exists()) {
                FileInputStream fis = new FileInputStream(uidFile);
                // A single read fills at most 100 bytes. A generated id is 32 hex characters, so
                // the remaining 68 bytes stay zero, and trim removes them because it strips every
                // character up to U+0020.
                byte[] buf = new byte[100];
                fis.read(buf);
                fis.close();
                uid = new String(buf).trim();
            } else {
                // For example, a random UUID minus its four dashes leaves the 32 hex characters
                // that are written as the id.
                uid = UUID.randomUUID().toString().replace("-", "");
                FileOutputStream fos = new FileOutputStream(uidFile);
                fos.write(uid.getBytes());
                fos.close();
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("result", uid);
            } catch (JSONException e) {
            }
            moduleContext.success(ret, true);
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            try {
                err.put("msg", e.getMessage());
            } catch (JSONException e1) {
            }
            moduleContext.error(null, err, true);
        }
    }

}
