// Stand-in for UpdateAppUtils (com.vector.update_app.service): holds the download callback (no service here).
package com.vector.update_app.service;

import java.io.File;

public class DownloadService {
    public interface DownloadCallback {
        void onStart();

        void setMax(long total);

        void onProgress(float progress, long total);

        boolean onFinish(File file);

        void onError(String msg);

        boolean onInstallAppAndAppOnForeground(File file);
    }
}
