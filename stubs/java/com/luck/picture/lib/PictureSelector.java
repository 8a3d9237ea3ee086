// Stand-in for PictureSelector (com.luck.picture.lib): picks through the system picker, copies picks to a cache folder.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Context appContext;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /**
     * The media type is ignored here, and the system picker is always asked for images.
     */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity);
    }

    /**
     * Unlike PictureSelector, which reads the selection the library stored in the result intent,
     * this stub copies each returned content URI into the cache folder and skips any copy that
     * fails, so the list can hold fewer entries than were picked.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ContentResolver resolver = appContext.getContentResolver();
        File dir = PictureFileUtils.getCacheDir(appContext);
        dir.mkdirs();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + i + "." + (ext == null ? "jpg" : ext));
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.d("xs", "copy picture failed: " + uri + " " + e);
                continue;
            }
            paths.add(file.getAbsolutePath());
            result.add(new LocalMedia(file.getAbsolutePath()));
        }
        PictureFileUtils.keep(paths);
        return result;
    }
}
