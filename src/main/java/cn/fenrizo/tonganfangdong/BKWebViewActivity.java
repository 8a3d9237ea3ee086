/*
 * Hosts one web page in a WebView and carries data between it and native code. onCreate loads the
 * extra path with NativeBridge attached and registers the page with TActivityManager. executeJS is
 * the one way native code runs script here, and dataFromBack wraps data as a dataFromBack call for
 * it. Results come in by three routes: pages this one opened, the QR scanner and the picture
 * picker report through onActivityResult, and WeChat pay success arrives through payReceiver.
 * onResume runs bk_update_page when a saved flag names this path. Drawer pages are fragments
 * stacked in drawer_content_bkweb; popping or submitting one sends its data to the page beneath.
 */
package cn.fenrizo.tonganfangdong;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenrizo.tonganfangdong.backFlow.BaseBackFlowActivity;
import cn.fenrizo.tonganfangdong.component.BKNavRightButton;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;

import java.util.List;

/**
 * A pushed page: one WebView showing extra "path" under a navigation bar titled extra "title".
 * In drawer mode its pages are BKBaseWebFragments laid over it in drawer_content_bkweb.
 */
public class BKWebViewActivity extends BaseBackFlowActivity implements BKBaseWebFragment.OnFragmentInteractionListener {
    /**
     * The URL loaded into the WebView; onResume checks it for the saved need_update_page_path as a
     * substring.
     */
    public String path;
    /**
     * Set back to false whenever drawerPopFragment or filterSubmit sends data to this activity's
     * own page.
     */
    public boolean isDrawerModel = false;
    public BKJSInterface jsInterface;
    public BKNavRightButton navRightBtn;
    public TextView titleTV;
    private WebView mWebView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives pay broadcasts only
     * while this page exists.
     */
    private MyBroadcastReceiver payReceiver = new MyBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Android hands the registering activity to onReceive, Robolectric its base context: pass this page
            super.onReceive(BKWebViewActivity.this, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkweb_view);
        getSupportActionBar().hide();
        TActivityManager.getInstance().addActivity(this);

        path = getIntent().getStringExtra("path");
        titleTV = (TextView) findViewById(R.id.navTitle);
        titleTV.setText(getIntent().getStringExtra("title"));
        navRightBtn = (BKNavRightButton) findViewById(R.id.navRightItem);
        navRightBtn.setVisibility(View.GONE);
        findViewById(R.id.navLeftItem).setVisibility(View.GONE);

        // JavaScript, DOM storage and file access are enabled and the bridge is added before the
        // URL is loaded, so the first page load already sees NativeBridge.
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        jsInterface = new BKJSInterface(this, path);
        mWebView.addJavascriptInterface(jsInterface, "NativeBridge");
        Log.d("xs", "====loadURL:" + path);
        mWebView.loadUrl(path);

        // 微信支付结果由 MyBroadcastReceiver 交给本页
        registerReceiver(payReceiver, new IntentFilter(BKTools.WX_PAY_SUCCESS_BROADCAST));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        // Both conditions must hold: the saved flag is "1" and this page's path contains the saved
        // path. The flags are reset before the script runs, so a later resume does not refresh
        // again.
        if ("1".equals(sp.getString("need_update_page", "0")) && path.contains(sp.getString("need_update_page_path", ""))) {
            sp.edit().putString("need_update_page", "0").putString("need_update_page_path", "").apply();
            executeJS("javascript:bk_update_page()");
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the two registrations made in onCreate; unregistering a receiver that is not
        // registered throws, so this must run once per create.
        unregisterReceiver(payReceiver);
        TActivityManager.getInstance().removeActivity(this);
        jsInterface.destroyIfNeed();
        super.onDestroy();
    }

    /**
     * Runs js by loading it as a javascript: URL. Posting to the WebView's queue moves the load
     * onto the UI thread, so callers on other threads, such as JavaScript interface methods, can
     * use it.
     */
    public void executeJS(final String js) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }

    /** The call that hands data to a page, escaped as MainActivity escapes it. */
    private static String dataFromBack(String data) {
        return "javascript:dataFromBack('" + MainActivity.escapeJsString(data) + "')";
    }

    public void navigationVisible(boolean visible) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        lp.topMargin = visible ? BKTools.dip2px(this, 57) : 0;
        findViewById(R.id.navigationLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
        mWebView.setLayoutParams(lp);
    }

    /**
     * Sends the data to the page under the top drawer page, which is this activity's own page when
     * no other drawer page is left, and removes the top drawer page.
     */
    public void drawerPopFragment(Intent i) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // params arrives URL-encoded and is decoded before it is escaped into the call.
        String js = dataFromBack(Uri.decode(i.getStringExtra("params")));
        // With fragments [A, B, C], B receives the data and C is removed. With only [A], this
        // activity's page receives it, drawer mode ends and A is removed. With none, the page
        // receives it and nothing is removed.
        if (fragments.size() >= 2) {
            ((BKBaseWebFragment) fragments.get(fragments.size() - 2)).executeJS(js);
        } else {
            executeJS(js);
            isDrawerModel = false;
        }
        if (fragments.size() > 0) {
            fm.beginTransaction().remove(fragments.get(fragments.size() - 1)).commit();
        }
    }

    public void openFilterPage(String url, String title) {
        // Each call adds a new drawer fragment above any already there, sliding it in from the
        // right.
        BKBaseWebFragment f = BKBaseWebFragment.newInstance(url, title);
        f.isDrawer = true;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out)
                .add(R.id.drawer_content_bkweb, f).commit();
    }

    /**
     * Hands the submitted filter to this page and closes the drawer.
     */
    public void filterSubmit(JSONObject jsonItems) {
        executeJS(dataFromBack(jsonItems.toJSONString()));
        FragmentManager fm = getSupportFragmentManager();
        // Every fragment the manager holds is removed, each in its own transaction, which empties
        // the drawer.
        for (Fragment f : fm.getFragments()) {
            fm.beginTransaction().remove(f).commit();
        }
        isDrawerModel = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first because BaseBackFlowActivity may finish this page to pass a multi-level
        // back further down. A page that is closing then skips the script below.
        if (isFinishing()) {
            return;
        }
        // Result codes are checked before the request code, so a RES_GO_BACK or RES_SCAN_QR_BACK
        // result is handled whatever request produced it; either one needs data to be present.
        if (resultCode == BKTools.RES_GO_BACK && data != null) {
            executeJS(dataFromBack(Uri.decode(data.getStringExtra("params"))));
        } else if (resultCode == BKTools.RES_SCAN_QR_BACK && data != null) {
            String text = data.getStringExtra("result");
            // The scanned text is answered to the callback id kept in BKTools.scan_qr_callback_id,
            // with both strings escaped.
            executeJS("javascript:BKBridge.ResultCallBack('" + MainActivity.escapeJsString(BKTools.scan_qr_callback_id) + "','" + MainActivity.escapeJsString(text) + "')");
        } else if (requestCode == 188 && resultCode == RESULT_OK) {
            BKTools.uploadImages(this, PictureSelector.obtainMultipleResult(data));
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
