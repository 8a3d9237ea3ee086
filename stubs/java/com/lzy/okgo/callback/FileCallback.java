// Stand-in for OkGo's FileCallback (com.lzy.okgo.callback): streams the body into a file, reporting progress.
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        File dir = new File(destFileDir);
        dir.mkdirs();
        // A null name fails here, whereas OkGo's FileCallback derives a file name from the
        // response headers or the URL when none is given.
        File file = new File(dir, destFileName);
        Handler main = new Handler(Looper.getMainLooper());
        long total = response.body().contentLength();
        long done = 0;
        long last = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - last >= 100 && done != total) {
                    last = now;
                    final Progress p = new Progress(done, total);
                    main.post(() -> downloadProgress(p));
                }
            }
        }
        final Progress end = new Progress(done, total < 0 ? done : total);
        main.post(() -> downloadProgress(end));
        return file;
    }
}
