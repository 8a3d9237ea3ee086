package cn.fenrizo.tonganfangdong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** Starts the stub API server and does the host's part: starting activities, delivering results. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        BKTools.ROOT_URL = server.url();
        TActivityManager.getInstance().finishAllActivity();
    }

    /** Points the app at a local port where nothing listens, so its requests fail. */
    static void pointAtDeadServer() throws Exception {
        ServerSocket s = new ServerSocket(0);
        BKTools.ROOT_URL = "http://127.0.0.1:" + s.getLocalPort();
        s.close();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String token() {
        return app().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).getString("token", null);
    }

    /** A token from the server's login, saved as the app saves it. */
    static String loginToken() throws Exception {
        Request r = new Request.Builder().url(server.url() + "/api/user/login")
                .post(new FormBody.Builder().add("phone", "13800000000").add("password", "123456").build()).build();
        String body = new OkHttpClient().newCall(r).execute().body().string();
        String t = com.alibaba.fastjson.JSONObject.parseObject(body).getJSONObject("data").getString("token");
        app().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("token", t).commit();
        return t;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (a server answer), for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /** Starts the app and waits for the token check: the tabs, or the login page started. */
    static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent opened = shadowOf(main).peekNextStartedActivity();
                return main.getCurrentWebFrom() != null || (opened != null && opened.getComponent() != null);
            }
        });
        return main;
    }

    static MainActivity startMainLoggedIn() throws Exception {
        loginToken();
        return startMain();
    }

    static BKWebViewActivity page(String path, String title) {
        Intent i = new Intent(app(), BKWebViewActivity.class).putExtra("path", path).putExtra("title", title);
        return Robolectric.buildActivity(BKWebViewActivity.class, i).setup().get();
    }

    static BKWebViewActivity page() {
        return page("file:///android_asset/web/views/fangdong/index/news.html", "消息");
    }

    static WebView webView(BKWebViewActivity a) {
        return (WebView) a.findViewById(R.id.webview);
    }

    static BKJSInterface bridge(WebView w) {
        return (BKJSInterface) shadowOf(w).getJavascriptInterface("NativeBridge");
    }

    /** Calls a native job as a page does, then lets the main looper run. */
    static void call(WebView w, String action, String json) throws Exception {
        bridge(w).JsBridge(action, "cb1", Uri.encode(json));
        idle();
    }

    /** Reports the page loaded, as the host's WebView does, then answers the last URL it loaded. */
    static String lastJs(WebView w) {
        if (shadowOf(w).getWebViewClient() != null) {
            shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        }
        idle();
        return shadowOf(w).getLastLoadedUrl();
    }
}
