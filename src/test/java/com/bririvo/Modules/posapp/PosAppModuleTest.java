/*
 * Robolectric tests of PosAppModule's getDeviceUID and clearCache, each called through
 * Replies.call on a module built by ModuleHost.create. The first test requires a UID of 32
 * lowercase hex digits, and a second module instance must answer the same one. The second test
 * plants files in the cache, external cache, files and app data folders, then requires clearCache
 * to remove every one of them.
 */
package com.bririvo.Modules.posapp;

import static com.bririvo.Modules.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.bririvo.examples.ModuleHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosAppModuleTest {

    @Test
    public void deviceUidIsKeptAcrossCallsAndInstances() throws Exception {
        String uid = call(ModuleHost.create(PosAppModule.class), "getDeviceUID", "{}").next().json().getString("result");
        assertTrue(uid, uid.matches("[0-9a-f]{32}"));
        // A new instance answers here, so equality shows that the UID outlives the first module
        // and not only the first call.
        assertEquals(uid, call(ModuleHost.create(PosAppModule.class), "getDeviceUID", "{}").next().json().getString("result"));
    }

    @Test
    public void clearCacheDeletesTheAppsData() throws Exception {
        // With storage mounted, getExternalCacheDir gives a folder instead of null, and
        // getParentFile below needs that folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PosAppModule module = ModuleHost.create(PosAppModule.class);
        Context context = module.getContext();
        File data = new File("/data/data/" + context.getPackageName());
        File[] files = {new File(context.getCacheDir(), "a/b.tmp"), new File(context.getExternalCacheDir(), "c.tmp"),
                new File(data, "databases/pos.db"), new File(data, "shared_prefs/p.xml"), new File(context.getFilesDir(), "d/e.txt")};
        try {
            for (File f : files) {
                f.getParentFile().mkdirs();
                assertTrue(f.createNewFile());
            }
            call(module, "clearCache", "{}");
            for (File f : files) {
                assertFalse(f.getPath(), f.exists());
            }
            // The emptied databases folder must be gone too, not only pos.db inside it.
            assertFalse(new File(data, "databases").exists());
        } finally {
            data.delete();
        }
    }
}
