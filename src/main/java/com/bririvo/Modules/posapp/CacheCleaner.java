/*
 * Deletes the app's own stored data: clearAppCache picks the target directories and hands each to
 * deleteRecursively, which empties a directory depth-first before removing the directory itself.
 */
package com.bririvo.Modules.posapp;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class CacheCleaner {

    /**
     * 删除应用 files 目录
     *
     * @param context
     */
    private static void clearFilesDir(final Context context) {
        deleteRecursively(context.getFilesDir());
    }

    /**
     * <pre>
     * 清除本应用的数据：
     * 缓存目录、外部缓存目录（存储已挂载时）、
     * /data/data/包名/databases、/data/data/包名/shared_prefs 以及 files 目录
     * </pre>
     *
     * @param context
     * @param filepath 未使用
     */
    public static void clearAppCache(final Context context, final String... filepath) {
        deleteRecursively(context.getCacheDir());
        // The external cache is tried only while storage is mounted. The booleans returned by
        // deleteRecursively are ignored here, so a failed directory does not stop the ones after
        // it.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteRecursively(context.getExternalCacheDir());
        }
        deleteRecursively(new File("/data/data/" + context.getPackageName()
                + "/databases"));
        deleteRecursively(new File("/data/data/" + context.getPackageName()
                + "/shared_prefs"));

        clearFilesDir(context);
    }

    /**
     * 递归删除文件或目录
     *
     * @param file
     * @return 被成功删除时返回 true
     */
    private static boolean deleteRecursively(File file) {
        boolean success;
        // Children go first because File.delete fails on a non-empty directory. The first child
        // that fails ends the walk with false and leaves the rest in place. A plain file skips the
        // loop and is deleted directly, and a null file gives false.
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                success = deleteRecursively(new File(file, children[i]));
                if (success) {
                    continue;
                } else {
                    return success;
                }
            }
        }
        // The directory is now empty so delete it
        return file != null && file.delete();
    }

}
