/*
 * Adapts the update library's HttpManager calls to OkGo requests. asyncGet and asyncPost send the
 * params map with OkGo and share one StringCallback adapter. That adapter hands the response body
 * or the error message to the library's callback. download saves the file with OkGo's FileCallback
 * and forwards its start, progress, success and error events to the library's file callback.
 */
package cn.fenrizo.tonganfangdong;

import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.Map;

public class OkGoUpdateHttpUtil implements HttpManager {

    @Override
    public void asyncGet(String url, Map<String, String> params, final HttpManager.Callback callBack) {
        OkGo.<String>get(url).params(params).execute(stringCallback(callBack));
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, final HttpManager.Callback callBack) {
        OkGo.<String>post(url).params(params).execute(stringCallback(callBack));
    }

    /**
     * On success only the body reaches onResponse, and on failure only the message reaches
     * onError; status codes and headers are not passed on.
     */
    private static StringCallback stringCallback(final HttpManager.Callback callBack) {
        return new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                callBack.onResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onError(response.message());
            }
        };
    }

    @Override
    public void download(String url, String path, String fileName, final HttpManager.FileCallback callback) {
        // path and fileName go to OkGo's FileCallback, which writes the download there and passes
        // the resulting File to onSuccess.
        OkGo.<File>get(url).execute(new com.lzy.okgo.callback.FileCallback(path, fileName) {
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                super.onStart(request);
                callback.onBefore();
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                // fraction is the downloaded share from 0 to 1, passed along with the total size
                // in bytes.
                callback.onProgress(progress.fraction, progress.totalSize);
            }

            @Override
            public void onSuccess(Response<File> response) {
                callback.onResponse(response.body());
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                Log.d("xs", "download error:" + response.message());
                callback.onError(response.message());
            }
        });
    }
}
