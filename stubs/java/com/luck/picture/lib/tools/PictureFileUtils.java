// Stand-in for PictureSelector (com.luck.picture.lib): the cache folder that holds copies of picked pictures.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureFileUtils {
    // the latest picks: the app deletes the cache after each upload while the next pick may still be uploading
    private static List<String> latestPicks = new ArrayList<>();

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "picture_cache");
    }

    public static void keep(List<String> paths) {
        latestPicks = paths;
    }

    public static void deleteCacheDirFile(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!latestPicks.contains(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }
}
