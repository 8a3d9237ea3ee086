// Stand-in for OkGo's Request (com.lzy.okgo.request.base): builds an okhttp3 call; callbacks on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okio.BufferedSource;
import okio.Okio;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected final List<FilePart> files = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    private IOException fileError;

    protected static class FilePart {
        public final String key;
        public final String name;
        public final byte[] data;

        FilePart(String key, String name, byte[] data) {
            this.key = key;
            this.name = name;
            this.data = data;
        }
    }

    public Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        // The tag is only attached to the okhttp3 request here, whereas OkGo also uses it to
        // cancel requests by tag, which this stub's OkGo class does not offer.
        this.tag = tag;
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    // A later value replaces an earlier one (the default; no caller appends).
    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value);
        return (R) this;
    }

    public R params(Map<String, String> params) {
        this.params.putAll(params);
        return (R) this;
    }

    // The bytes are read now, so the caller may delete the file once execute() returned.
    public R params(String key, File file) {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            files.add(new FilePart(key, file.getName(), source.readByteArray()));
        } catch (IOException e) {
            fileError = e;
        }
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder builder(AbsCallback<T> callback, Handler main);

    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onStart(this));
        if (fileError != null) {
            deliver(main, callback, new Response<T>(null, -1, fileError.getMessage(), fileError));
            return;
        }
        okhttp3.Request.Builder b = builder(callback, main);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        if (tag != null) {
            b.tag(tag);
        }
        OkGo.getInstance().getOkHttpClient().newCall(b.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, new Response<T>(null, -1, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response resp) {
                T body = null;
                Throwable err = null;
                try {
                    body = callback.convertResponse(resp);
                } catch (Throwable t) {
                    err = t;
                } finally {
                    resp.close();
                }
                String message = err != null ? err.getMessage() : resp.message();
                if (err == null && !resp.isSuccessful()) {
                    err = new IOException("HTTP " + resp.code() + " " + resp.message());
                }
                deliver(main, callback, new Response<>(body, resp.code(), message, err));
            }
        });
    }

    private void deliver(Handler main, final AbsCallback<T> callback, final Response<T> response) {
        main.post(() -> {
            if (response.getException() == null) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
            callback.onFinish();
        });
    }
}
