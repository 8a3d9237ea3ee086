/*
 * Fragment that shows a WebView page under a native navigation bar; newInstance puts a path and a
 * title into its arguments. onCreate copies those arguments, onCreateView inflates the layout
 * once, and initView sets up the WebView, exposes a BKJSInterface to page scripts as NativeBridge,
 * and calls loadURL. Scripts passed to executeJS are queued until onPageFinished marks the page
 * loaded, then run in order. The flags loadStatus and loadComplete are shared with the WebView
 * clients, and they stop loadURL from restarting a load that is running or done. onResume reads
 * flags in shared preferences to ask the page to refresh itself.
 */
package cn.fenrizo.tonganfangdong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenrizo.tonganfangdong.backFlow.BaseBackFlowFragment;
import cn.fenrizo.tonganfangdong.component.BKNavRightButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activities containing this fragment must implement the
 * {@link BKBaseWebFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BKBaseWebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BKBaseWebFragment extends BaseBackFlowFragment implements View.OnClickListener {
    /**
     * Read only in initView, so it must be set before the view is created to show the left menu
     * button.
     */
    public Boolean showMenuBtn = false;
    // the fragment initialization parameters
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";

    private TextView titleTV = null;
    public boolean isDrawer = false;
    /**
     * In this class it is only ever set to true, in onPageFinished; once true, loadURL returns at
     * once and executeJS runs scripts directly.
     */
    public boolean loadComplete = false;
    /**
     * onProgressChanged sets this to 1 while progress is below 100 and to 2 at 100; loadURL does
     * nothing while it is 1.
     */
    public int loadStatus = 0; //0 未加载，1 加载中 2：加载完成
    public BKNavRightButton navRightBtn;
    public BKNavRightButton navLeftBtn;
    /**
     * Scripts posted before the first page finished loading; onPageFinished runs them in order and
     * then clears the list.
     */
    private List<String> jsQueue = new ArrayList<String>();

    private String mParam1;
    private String mParam2;

    /**
     * Text of assets/bridge.js, read in initView; it stays null if the asset cannot be read.
     */
    protected String bridgeJS;
    public String path;
    /**
     * Kept across onCreateView calls, so the same inflated layout and WebView are reused instead
     * of being rebuilt.
     */
    private View view = null;
    public String title;
    protected WebView mWebView;
    /**
     * Remembers the last navigationVisible request, so initView can apply it when the call came
     * before the view existed.
     */
    private boolean nVisible = true;

    private OnFragmentInteractionListener mListener;

    public BKBaseWebFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param path  The page to load.
     * @param title The navigation bar title.
     * @return A new instance of fragment BKBaseWebFragment.
     */
    public static BKBaseWebFragment newInstance(String path, String title) {
        // The arguments go into a Bundle rather than fields, so the framework can restore them
        // when it recreates the fragment; onCreate reads them back.
        BKBaseWebFragment fragment = new BKBaseWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-empty strings overwrite path and title; a missing or empty argument keeps any
        // value already assigned to the public fields.
        if (getArguments() != null) {
            String pathResult = getArguments().getString("path");
            if (pathResult != null) {
                if (pathResult.length() > 0) {
                    path = pathResult;
                }
            }
            String titleResult = getArguments().getString("title");
            if (titleResult != null) {
                if (titleResult.length() > 0) {
                    title = titleResult;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        String update_page = sharedPreferences.getString("need_update_page", "0");
        String update_page_path = sharedPreferences.getString("need_update_page_path", "");
        Log.d("xs", "=========path:" + path);
        Log.d("xs", "=========ndpPath:" + update_page_path);
        Log.d("xs", "=========need_update_page:" + update_page);
        // Another screen can request a refresh by storing need_update_page "1" and a path
        // fragment. Both flags are reset before the call, so only the first matching fragment to
        // resume refreshes its page.
        if (path.contains(update_page_path) && (update_page != null && update_page.equals("1"))) {
            sharedPreferences.edit().putString("need_update_page", "0").apply();
            sharedPreferences.edit().putString("need_update_page_path", "").apply();
            executeJS("javascript:bk_update_page()");
        }

        // The mine page is told it is visible again on every resume, not only when the refresh
        // flag is set.
        if (path.contains("mine/index.html")) {
            //我的页面
            executeJS("javascript:viewWillAppear()");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated and set up only on the first call; later calls return the cached
        // view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bkbase_web, container, false);
            initView(view);
        }

        // A view that is still attached to its previous parent cannot be added to a new container,
        // so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (null != parent) {
            parent.removeView(view);
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void initView(View v) {
        titleTV = (TextView) v.findViewById(R.id.navTitle);
        titleTV.setText(title);

        navRightBtn = (BKNavRightButton) v.findViewById(R.id.navRightItem);
        navRightBtn.setVisibility(View.GONE);

        navLeftBtn = v.findViewById(R.id.navLeftItem);
        // Applied only once, here; changing showMenuBtn after the view exists has no effect.
        if (showMenuBtn) {
            navLeftBtn.setVisibility(View.VISIBLE);
        } else {
            navLeftBtn.setVisibility(View.GONE);
        }
        navLeftBtn.setIcon(R.drawable.nav_menu);
        navLeftBtn.setOnClickListener(this);
        mWebView = v.findViewById(R.id.webview);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setInitialScale(100);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Page scripts reach BKJSInterface under the name NativeBridge; the interface receives the
        // activity and this page's path.
        mWebView.addJavascriptInterface(new BKJSInterface(getActivity(), path), "NativeBridge");

        mWebView.requestFocus();
        //获取屏幕信息
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        //读取assets里的js
        try {
            InputStream inputStream = getActivity().getAssets().open("bridge.js");
            int size = -1;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the loop; toString decodes the
            // collected bytes with the platform default charset.
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            inputStream.close();
            bridgeJS = outputStream.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        //适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
                localBuilder.setTitle("提示");
                localBuilder.setMessage(message);
                localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                });
                localBuilder.setCancelable(false);
                localBuilder.create().show();
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 100 marks loading (1) and 100 marks loaded (2); loadURL reads
                // this to avoid stopping a load that is running.
                if (newProgress == 100) {
                    loadStatus = 2;
                }
                if (newProgress < 100) {
                    loadStatus = 1;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("xs", "==console:" + message.message() + ",line:" + message.lineNumber() + ",messageLevel:" + message.messageLevel() + ",sourceID:" + message.sourceId());
                return super.onConsoleMessage(message);


            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadComplete = true;
                // Each queued script is re-posted through executeJS. Clearing the list right
                // afterwards is safe, because each posted runnable holds its own script and, with
                // loadComplete now true, runs it instead of queueing it again.
                if (jsQueue.size() > 0) {
                    for (int i = 0; i < jsQueue.size(); i++) {
                        //执行队列中的js
                        String js = jsQueue.get(i);
                        executeJS(js);
                    }

                    jsQueue.clear();
                    Log.d("xs", "=======jsQueue:" + jsQueue.size());
                }
            }

        });
        // navigationVisible is called after the load starts so that a visibility request made
        // before the view existed (kept in nVisible) is applied now.
        loadURL();
        navigationVisible(nVisible);
    }

    public void loadURL() {
        // Returns once a page has finished or while one is loading. It also returns before
        // initView, when mWebView is still null.
        if (loadComplete || loadStatus == 1) {
            return;
        }
        Log.d("xs", "====loadURL:" + path + ", loadStatus:" + loadStatus);
        if (mWebView == null || path == null) {
            return;
        }
        mWebView.stopLoading();
        if (path.contains("file://")) {
            mWebView.loadUrl(path);
        } else if (path.contains("http://") || path.contains("https://")) {
            mWebView.loadUrl(path);
        } else {
            mWebView.loadUrl("file://" + path);
        }
    }

    public void navigationVisible(boolean visible) {
        // Stored first, so that a call made before the view exists still takes effect later
        // through initView.
        nVisible = visible;

        if (view == null || mWebView == null) {
            return;
        }

        // The WebView sits in a FrameLayout under the bar. A 57dp top margin keeps page content
        // out from under the bar, e.g. 114px at density 2; with the bar hidden the margin is 0.
        LinearLayout v = (LinearLayout) view.findViewById(R.id.navigationLayout);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();

        if (visible) {
            lp.topMargin = BKTools.dip2px(this.getActivity(), 57);
            v.setVisibility(View.VISIBLE);
        } else {
            lp.topMargin = 0;
            v.setVisibility(View.GONE);
        }

        mWebView.setLayoutParams(lp);
    }

    public void executeJS(final String js) {
        // mWebView must already exist, i.e. initView has run. The loadComplete check runs inside
        // the posted runnable, on the same UI thread as onPageFinished, so a script is either
        // queued before the queue is drained or run after the page has loaded.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (!loadComplete) {
                    jsQueue.add(js);
                    return;
                }
                mWebView.loadUrl(js);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The left menu button opens the bundled user page in a new BKWebViewActivity.
        if (v.getId() == R.id.navLeftItem) {
            Intent intent = new Intent(getContext(), BKWebViewActivity.class);
            intent.putExtra("path", "file:///android_asset/xuncha/views/user.html");
            intent.putExtra("title", "我");
            startActivity(intent);
        }

    }
}
