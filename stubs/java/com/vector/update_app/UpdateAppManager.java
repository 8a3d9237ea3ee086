// Stand-in for UpdateAppUtils (com.vector.update_app): checks the update URL, downloads the apk and opens the installer.
package com.vector.update_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.util.HashMap;

public class UpdateAppManager {
    private Activity activity;
    private HttpManager httpManager;
    private String updateUrl;
    private boolean post;
    private String targetPath;
    private UpdateAppBean updateApp;

    public static class Builder {
        private final UpdateAppManager manager = new UpdateAppManager();

        public Builder setActivity(Activity activity) {
            manager.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            manager.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            manager.updateUrl = updateUrl;
            return this;
        }

        public Builder setPost(boolean post) {
            manager.post = post;
            return this;
        }

        public Builder setTargetPath(String targetPath) {
            manager.targetPath = targetPath;
            return this;
        }

        public UpdateAppManager build() {
            return manager;
        }
    }

    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback httpCallback = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                updateApp = callback.parseJson(result);
                if (updateApp != null && updateApp.isUpdate()) {
                    callback.hasNewApp(updateApp, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        // The request carries an empty parameter map, whereas the library first adds the installed
        // app's version name, and any key or params set on its builder.
        if (post) {
            httpManager.asyncPost(updateUrl, new HashMap<String, String>(), httpCallback);
        } else {
            httpManager.asyncGet(updateUrl, new HashMap<String, String>(), httpCallback);
        }
    }

    /**
     * Downloads straight through the HttpManager, with no service or notification; the library
     * instead binds its DownloadService, which downloads and then installs.
     */
    public void download(final DownloadService.DownloadCallback downloadCallback) {
        String apkUrl = updateApp.getApkFileUrl();
        String fileName = Uri.parse(apkUrl).getLastPathSegment();
        if (fileName == null || !fileName.endsWith(".apk")) {
            fileName = updateApp.getNewVersion() + ".apk";
        }
        httpManager.download(apkUrl, targetPath, fileName, new HttpManager.FileCallback() {
            private boolean maxSet;

            @Override
            public void onBefore() {
                downloadCallback.onStart();
            }

            @Override
            public void onProgress(float progress, long total) {
                if (!maxSet) {
                    maxSet = true;
                    downloadCallback.setMax(total);
                }
                downloadCallback.onProgress(progress, total);
            }

            @Override
            public void onResponse(File file) {
                if (downloadCallback.onFinish(file)) {
                    // Opens the apk through a plain file URI; the library builds its install
                    // intent with a FileProvider URI on newer Android.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onError(String error) {
                downloadCallback.onError(error);
            }
        });
    }
}
