// Stand-in for OkGo's PostRequest (com.lzy.okgo.request): form or multipart body, upload progress on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private boolean multipart;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> isMultipart(boolean isMultipart) {
        multipart = isMultipart;
        return this;
    }

    @Override
    protected okhttp3.Request.Builder builder(AbsCallback<T> callback, Handler main) {
        RequestBody body;
        if (multipart || !files.isEmpty()) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : params.entrySet()) {
                mb.addFormDataPart(p.getKey(), p.getValue());
            }
            for (FilePart f : files) {
                // Every file part is sent as application/octet-stream in this stub, whereas OkGo
                // guesses each part's type from its file name.
                mb.addFormDataPart(f.key, f.name, RequestBody.create(MediaType.parse("application/octet-stream"), f.data));
            }
            body = mb.build();
        } else {
            FormBody.Builder fb = new FormBody.Builder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                fb.add(p.getKey(), p.getValue());
            }
            body = fb.build();
        }
        return new okhttp3.Request.Builder().url(url).post(counting(body, callback, main));
    }

    // Counts the bytes written and reports them at most every 100 ms, and once at the end.
    private RequestBody counting(final RequestBody body, final AbsCallback<T> callback, final Handler main) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    long done;
                    long last;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        done += byteCount;
                        long now = System.currentTimeMillis();
                        if (done == total || now - last >= 100) {
                            last = now;
                            final Progress p = new Progress(done, total);
                            main.post(() -> callback.uploadProgress(p));
                        }
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
    }
}
