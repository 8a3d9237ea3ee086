/*
 * Bridges a WebView's JavaScript to native Android features. A page calls JsBridge with an action
 * name, a callback id and URL-encoded JSON, and the call is queued so that only one action runs at
 * a time. jsQueueAction records the callback id under the action name plus the page path, parses
 * the JSON, and then either acts at once or posts a message to BKJSHandler, which does the UI work
 * on its Looper thread. Each path clears isActioning and calls checkNeedAction to start the next
 * queued call. Results go back to the page as "BKBridge.ResultCallBack(id, value)" scripts whose
 * arguments are escaped by jsString.
 */
package cn.fenrizo.tonganfangdong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.fenrizo.tonganfangdong.backFlow.BackFlow;
import cn.fenrizo.tonganfangdong.component.BKNavRightButton;
import cn.fenrizo.tonganfangdong.component.PhotoViewActivity;
import cn.fenrizo.tonganfangdong.utils.PackManagerutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.permissions.RxPermissions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one page path, hosted by a BKWebViewActivity or a MainActivity. Code that
 * branches on the host checks only those two types and does nothing for any other context.
 */
public class BKJSInterface {

    /**
     * The hosting screen. Several actions cast it to Activity, so it has to be an Activity.
     */
    public Context context;
    /**
     * Progress HUD opened by show_loading and closed by remove_loading or destroyIfNeed. Showing a
     * new one first dismisses the old one, so at most one exists.
     */
    public KProgressHUD hud = null;
    /**
     * Page path of the web view this bridge belongs to. It is appended to action names to form
     * callbackMap keys, and MainActivity uses it to pick which of its web views gets a script.
     */
    public String path = null;
    private LocationManager locationManager = null;

    /**
     * Maps action name plus path to the latest callback id, e.g. "get_token" + path maps to "cb7".
     * Each key holds one id, so a second call of the same action on the same page replaces the
     * first id. The map is synchronized because the bridge thread writes it and the handler thread
     * reads it.
     */
    public Map<String,String> callbackMap;
    /**
     * FIFO of pending calls, each stored as {action, callbackId, params}. It is read and changed
     * only inside synchronized methods of this instance.
     */
    public ArrayList<String[]> actionQueue = null;
    /**
     * True from the moment an action starts until its synchronous branch or its handler message
     * finishes. It is volatile so that a write on one thread is seen by the other.
     */
    public volatile Boolean isActioning = false;

    public BKJSInterface(Context context, String path) {
        this.context = context;
        this.path = path;
        this.callbackMap = Collections.synchronizedMap(new HashMap<String, String>());
        actionQueue = new ArrayList<String[]>();
    }

    /**
     * Dismisses and forgets the HUD. The login and enterprise-authentication paths call it before
     * they close their activity, so that no progress dialog stays attached to a closing window.
     */
    public void destroyIfNeed() {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
    }

    @JavascriptInterface
    public void showToast(String msg) {
        // Also used by getPayinfo to report a payment-data parse failure.
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     *
     * @param action  动作
     * @param callbackId 回调statu
     * @param params 参数
     */
    @JavascriptInterface
    public synchronized void JsBridge(String action , String callbackId , String params) throws JSONException {
        // Enqueues the call instead of running it, so that an action still waiting on the handler
        // is never overlapped by the next one. Both this method and checkNeedAction lock the
        // instance, so adding and removing entries never interleave.
        String[] queueAction = new String[]{action,callbackId,params};
        actionQueue.add(queueAction);
        checkNeedAction();
    }

    /**
     * Starts the head of the queue only when nothing is running. Each synchronous action calls
     * back into this method when it ends, so a run of synchronous actions drains in one nested
     * call stack. The chain stops at the first action that posts to the handler, and the handler
     * resumes it later.
     */
    public synchronized void checkNeedAction(){
        if (!isActioning && actionQueue.size() > 0){
            String[] queueAction = actionQueue.get(0);
            actionQueue.remove(0);
            jsQueueAction(queueAction[0], queueAction[1], queueAction[2]);

        }
    }


    /**
     * 交互实现代码
     * @param action
     * @param callbackId
     * @param params
     */
    public void jsQueueAction(String action , String callbackId , String params) {

        // Set first so that calls arriving while this action runs only join the queue.
        isActioning = true;

        try {
            // This decode is used only for the debug log, so a decoding failure is ignored.
            String decodeStr = URLDecoder.decode(params,"utf-8");
            Log.d("xs","==name:"+action + "，params：" + decodeStr +"，callbaclid：" + callbackId + "，path:" + path);
        } catch (Exception e) {

        }
        // The id is stored before params are parsed, so even a call with malformed params replaces
        // the id stored for its action. Handlers read the map when they run, not when the call
        // arrived.
        callbackMap.put(action+path,callbackId);

        MainActivity mainActivity = null;
        BKWebViewActivity webViewActivity = null;
        // Finds the host type. For any other context, both references stay null and branches that
        // need a host are skipped.
        if(context instanceof BKWebViewActivity ) {
            webViewActivity = (BKWebViewActivity)context;
        } else if(context instanceof MainActivity ) {
            mainActivity = (MainActivity)context;
        }

        try {
            // Uri.decode leaves '+' as it is, unlike the URLDecoder used for logging. Params that
            // fail to parse, or that parse to something other than a JSON object, make the action
            // be skipped while the queue still advances, so one bad call cannot stall the bridge.
            this.jsParse = (JSONObject) JSONObject.parse(Uri.decode(params));
        } catch (Exception e) {
            isActioning = false;
            checkNeedAction();
            return;
        }

        // Synchronous cases clear isActioning and advance the queue themselves. Cases that post a
        // message leave the flag set until BKJSHandler has handled it.
        switch (action) {
            case "new_page":
                String url = jsParse.getString("url");
                String title = jsParse.getString("title");
                Intent intent = new Intent(context,BKWebViewActivity.class);
                if(url.contains("http://") || url.contains("https://")) {
                    intent.putExtra("path",url);
                }
                else {
                    String newpath = "file://" + url;
                    intent.putExtra("path",newpath);
                }
                intent.putExtra("title",title);
                if (webViewActivity != null) {
                    if (webViewActivity.isDrawerModel) {
                        BKBaseWebFragment webFragment = new BKBaseWebFragment();
                        webFragment.isDrawer = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("path", url);
                        bundle.putString("title", title);
                        webFragment.setArguments(bundle);

                        FragmentManager fragmentManager = webViewActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.right_in,R.anim.left_out,R.anim.left_in,R.anim.right_out);
                        transaction.add(R.id.drawer_content_bkweb, webFragment);
                        transaction.commit();
                    } else {
                       webViewActivity.startActivity(intent);
                    }
                }
                // A MainActivity host always opens a new BKWebViewActivity, whatever its drawer
                // flag says.
                if (mainActivity != null) {
                    mainActivity.startActivity(intent);
                }
                isActioning = false;
                checkNeedAction();
                break;

            case "show_loading":
            {
                // The HUD is created in the handler, so it is built on the handler's Looper thread
                // rather than the bridge thread. The handler clears the busy flag afterwards.
                Message msg = new Message();
                msg.what = BKJSInterface.HANDLER_SVP_SHOW;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "remove_loading":
            {
                Message msg = new Message();
                msg.what = BKJSInterface.HANDLER_SVP_HIDE;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            // Drawer mode is switched on before the message is posted. Later actions therefore
            // send their scripts to the topmost drawer fragment instead of the activity's own web
            // view.
            case "filter_page":
            {
                if (webViewActivity != null) {
                    webViewActivity.isDrawerModel = true;
                }
                if (mainActivity != null) {
                    mainActivity.isDrawerModel = true;
                }
                Message msg = new Message();
                msg.what = BKJSInterface.HANDLER_FILTER_SHOW;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "filter_submit":
            {
                Message msg = new Message();
                msg.what = BKJSInterface.HANDLER_FILTER_SUBMIT;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "take_picture":
            {
                Message msg = new Message();
                msg.what = HANDLER_TAKE_PICTURE;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "show_alert":
            {
                Message msg = new Message();
                msg.what = HANDLER_SHOW_ALERT;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;
            case "navgation_add_btn_right":
            {
                Message msg = new Message();
                msg.what = HANDLER_ADD_RIGHT_BUTTON;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_navright_hide":
                // bk_navright_hide and bk_navright_show only post, and the handler resolves which
                // right button they target.
                Message hide_msg = new Message();
                hide_msg.what = HANDLER_RIGHT_BUTTON_HIDE;
                hide_msg.obj = jsParse;
                handler.sendMessage(hide_msg);
                break;

            case "bk_navright_show":
                Message show_msg = new Message();
                show_msg.what = HANDLER_RIGHT_BUTTON_SHOW;
                show_msg.obj = jsParse;
                handler.sendMessage(show_msg);
                break;

            case "clear_token":
            {
                // Writing null with putString removes the key, as the SharedPreferences contract
                // states, so later token reads get null.
                context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("token",null).apply();
                isActioning = false;
                checkNeedAction();
            }
            break;

            case "logout":
            {
                // Clears the stored token and opens the login page on top of the current screen,
                // which is not finished.
                context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("token",null).apply();
                Intent loginInte = new Intent(context, BKWebViewActivity.class);
                loginInte.putExtra("path","file:///android_asset/web/views/fangdong/login.html");
                loginInte.putExtra("title","登录");
                context.startActivity(loginInte);
                isActioning = false;
                checkNeedAction();
            }
            break;

            case "get_shared_data":
                Message g_msg = new Message();
                g_msg.what = HANDLER_GET_SHARED_DATA;
                g_msg.obj = jsParse;
                handler.sendMessage(g_msg);
                break;

            case "set_shared_data":
            {
                Message msg = new Message();
                msg.what = HANDLER_SET_SHARED_DATA;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "clear_shared_data":
            {
                String key = jsParse.getString("key");
                context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString(key,null).apply();
                isActioning = false;
                checkNeedAction();
            }
            break;

            case "login_success":
            {
                // Saves data.token. Only a BKWebViewActivity host also gets a result and a
                // login-success broadcast and then closes every activity tracked by
                // TActivityManager. A MainActivity host only stores the token.
                JSONObject data = jsParse.getJSONObject("data");
                final String token = data.getString("token");
                BKTools.setToken(token, context);
                final JSONObject reback = new JSONObject();
                reback.put("loginSuccess","1");

                if (webViewActivity != null) {
                    Intent result = new Intent();
                    result.putExtra("params",reback.toJSONString());
                    webViewActivity.setResult(BKTools.RES_LOGIN_SUCCESS,result);
                    webViewActivity.jsInterface.destroyIfNeed();
                    Intent loginSuccess = new Intent();
                    loginSuccess.setAction(BKTools.LOGIN_SUCCESS_BROADCAST);
                    webViewActivity.sendBroadcast(loginSuccess);
                    TActivityManager tActivityManager = TActivityManager.getInstance();
                    tActivityManager.finishAllActivity();
                }
                isActioning = false;
                checkNeedAction();
            }
            break;

            case "mine_back":
            {
                if (webViewActivity != null) {
                    // Only a BKWebViewActivity host is closed. Other hosts just advance the queue.
                    webViewActivity.finish();
                }
                isActioning = false;
                checkNeedAction();
            }
            break;

            case "go_back":

                // getIntValue returns 0 when backLevel is absent. backLevel 2 asks BackFlow to
                // unwind two levels, and 0 or a negative value finishes just this activity. The
                // result carries the whole payload, URI-encoded, only when "data" is non-empty.
                final int backLevel = jsParse.getIntValue("backLevel");
                final String backData = jsParse.getString("data");
                Intent result = new Intent();
                if (backData != null && backData.length() > 0)
                {
                    result.putExtra("params",Uri.encode(jsParse.toJSONString()));
                }

                // In a MainActivity host, go_back has an effect only in drawer mode, where it pops
                // the top drawer fragment.
                if (mainActivity != null) {
                    if (mainActivity.isDrawerModel) {
                        mainActivity.drawerPopFragment(result);
                    }
                }

                if (webViewActivity != null) {
                    if (webViewActivity.isDrawerModel) {
                        webViewActivity.drawerPopFragment(result);
                    } else {
                        webViewActivity.setResult(BKTools.RES_GO_BACK, result);

                        if (backLevel > 0) {
                            BackFlow.request(webViewActivity, backLevel);
                        } else {
                            webViewActivity.finish();
                        }
                    }
                }

                isActioning = false;
                checkNeedAction();
                break;


            case "bk_go_tabbar":
            {
                Message msg = new Message();
                msg.what = HANDLER_BK_GO_TABBAR;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;


            case "get_token":
            {
                String strToken = BKTools.getToken(context);
                // A missing token is sent as an empty string, so the page receives '' instead of
                // the word null.
                if (strToken == null)
                {
                    strToken = "";
                }

                // jsString turns a missing callback id into the text null, which then sits inside
                // quotes, so the page would see the string 'null'.
                String script = "javascript:BKBridge.ResultCallBack('"+ jsString(callbackMap.get("get_token"+path)) +"','"+jsString(strToken)+"')";
                if (context instanceof BKWebViewActivity) {
                    BKWebViewActivity webActivity = (BKWebViewActivity)context;
                    if (webActivity.isDrawerModel) {
                        // In drawer mode the script goes to the last fragment in the manager's
                        // list, which is the most recently added drawer page.
                        BKBaseWebFragment webFragment = (BKBaseWebFragment)webActivity.getSupportFragmentManager().getFragments().get(webActivity.getSupportFragmentManager().getFragments().size() - 1);
                        webFragment.executeJS(script);
                    } else {
                        webActivity.executeJS(script);
                    }
                   
                } else if (context instanceof MainActivity) {
                    // mainActivity was set by the same instanceof test earlier, so it is non-null
                    // here.
                    mainActivity.executeJS(script,path);
                }

                isActioning = false;
                checkNeedAction();
            }
            break;

            case "bk_get_location":
                // Answers at once from last-known fixes and does not wait for a new fix. Without
                // location permission no callback is sent, but the queue still advances.
                getlocationGps();
                isActioning = false;
                checkNeedAction();
                break;

            case "bk_print":
                try {
                    // Writes the decoded params to the log and nothing else; it sends no callback.
                    String decodeStr = URLDecoder.decode(params,"utf-8");
                    Log.d("xsb",decodeStr);
                } catch (Exception e) {

                }
                isActioning = false;
                checkNeedAction();
                break;

            case "go_login":
            {
                Message msg = new Message();
                msg.what = HANDLER_BK_GO_LOGIN;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_date_time":

                // The date picker is a dialog, so it is built in the handler.
                Message d_msg = new Message();
                d_msg.what = HANDLER_DATE_TIME;
                d_msg.obj = jsParse;
                handler.sendMessage(d_msg);
                break;

            case "bk_set_navigation_visible":
            {

                Message msg = new Message();
                msg.what = HANDLER_NAVIGATION_VISIBLE;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_is_login":
            {
                Message msg = new Message();
                msg.what = HANDLER_IS_LOGIN;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_get_appversion":

                // Casts the host to Activity to reach the Application for the version name.
                String ver = PackManagerutils.getVersionName(((Activity) context).getApplication());
                String versionCallBack = "javascript:BKBridge.ResultCallBack('"+ jsString(callbackMap.get("bk_get_appversion"+path)) +"','"+jsString(ver)+"')";
                if (context instanceof BKWebViewActivity) {
                    BKWebViewActivity webActivity = (BKWebViewActivity)context;
                    if (webActivity.isDrawerModel) {
                        BKBaseWebFragment fragment = (BKBaseWebFragment)webActivity.getSupportFragmentManager().getFragments().get(webActivity.getSupportFragmentManager().getFragments().size()-1);
                        fragment.executeJS(versionCallBack);
                    } else {
                        webActivity.executeJS(versionCallBack);
                    }
                } else if (context instanceof MainActivity) {
                    mainActivity.executeJS(versionCallBack,path);
                }

                isActioning = false;
                checkNeedAction();
                break;

            case "bk_start_pay":
            {
                // Payment starts a network request from the handler. The page's result arrives
                // later through wxPayComplete, not when this action ends.
                Message msg = new Message();
                msg.what = HANDLER_START_PAY;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_hide_keyboard":
            {

                // Hides the soft keyboard using the token of the currently focused view. When no
                // view has focus, nothing happens.
                View view = ((Activity) context).getCurrentFocus();
                if(view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                isActioning = false;

                checkNeedAction();
            }
            break;

            case "show_images":
            {
                Message msg = new Message();
                msg.what = HANDLER_SHOW_IMAGES;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "show_image":
            {
                Message msg = new Message();
                msg.what = HANDLER_SHOW_IMAGE;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;

            case "bk_set_nav_title":
                Message nav_t_msg = new Message();
                nav_t_msg.what = HANDLER_SET_NAV_TITLE;
                nav_t_msg.obj = jsParse;
                handler.sendMessage(nav_t_msg);
                break;

            case "bk_enterprise_authen_success":
                // Looks for the token first at data.token and then at the top-level token, and
                // stores it only if it is non-empty. A BKWebViewActivity host returns
                // RES_ENTERPRISE_AUTHEN_COMPLETE and finishes only itself, unlike login_success.
                JSONObject data = jsParse.getJSONObject("data");
                String token = null;
                if (data != null) {
                    token = data.getString("token");
                }

                if (token == null) {
                    token = jsParse.getString("token");
                }
                if (token != null && token.length() > 0)
                {
                    BKTools.setToken(token,context);
                }

                JSONObject rebackEnterpris = new JSONObject();
                rebackEnterpris.put("loginSuccess","1");

                if (webViewActivity != null) {
                    Intent myResult = new Intent();
                    myResult.putExtra("params",rebackEnterpris.toJSONString());
                    webViewActivity.setResult(BKTools.RES_ENTERPRISE_AUTHEN_COMPLETE,myResult);
                    webViewActivity.jsInterface.destroyIfNeed();
                    webViewActivity.finish();
                }
                isActioning = false;
                checkNeedAction();
                break;
            case "take_pictures":
            {
                Message msg = new Message();
                msg.what = HANDLER_TAKE_PICTURES;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
            break;
            case "bk_tel":
                // Opens the dialer for the given number; see callPhone.
                String phone = jsParse.getString("phone");
                callPhone(phone);
                isActioning = false;
                checkNeedAction();
               break;

            case "bk_scan_qr":
            {
                Message msg = new Message();
                // The camera permission request and the scanner launch happen in the handler.
                msg.what = HANDLER_SCAN_QR;
                msg.obj = jsParse;
                handler.sendMessage(msg);
            }
             break;
            default:
                // Unknown action names are dropped, and the queue moves on.
                isActioning = false;
                checkNeedAction();
                break;
        }
    }

    private void getlocationGps() {
        // Runs only when fine location permission is granted. It reads the last known fix of each
        // enabled provider and reports none if every provider returns null.
        if (ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // location service

            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = locationManager.getProviders(true);

            // pick the most accurate last known location among enabled providers
            Location location = null;
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // Keeps the fix with the smallest accuracy radius. For fixes of 30 m and 8 m, the
                // 8 m fix wins.
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    location = l;
                }
            }

            String callback = jsString(callbackMap.get("bk_get_location"+path));
            String locationJS;
            if (location!= null) {
                // Longitude comes first, e.g. "121.5,31.2". No fix at all is reported as "0,0".
                locationJS = "javascript:BKBridge.ResultCallBack('"+ callback +"','"+location.getLongitude() + "," + location.getLatitude()+"')";
            } else {
                locationJS = "javascript:BKBridge.ResultCallBack('"+ callback +"','0,0')";
            }
            // Unlike most callbacks, drawer mode is not checked here, so the script always goes to
            // the activity's own web view.
            if (context instanceof BKWebViewActivity) {
                BKWebViewActivity webActivity = (BKWebViewActivity)context;
                webActivity.executeJS(locationJS);
            } else if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)context;
                mainActivity.executeJS(locationJS,path);
            }
        }

    }
    //位置监听
    public LocationListener locationListener = new LocationListener() {

        /**
         * 位置信息变化时触发
         */
        public void onLocationChanged(Location location) {
            // Only logs the new fix.
            Log.d("xx","location:"+location+",=="+location.getLongitude());
        }
        /**
         * GPS状态变化时触发
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * GPS禁用时触发
         */
        public void onProviderDisabled(String provider) {

        }

        /**
         * GPS开启时触发
         */
        public void onProviderEnabled(String provider) {

        }
    };


    public void callPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user. A null phone gives "tel:null".
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phone));
        context.startActivity(intent);
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string in a javascript: URL. For
     * example, it's becomes it\'s and a newline becomes \n. Null returns the bare text null.
     */
    private static String jsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '%': sb.append("\\u0025"); break;
                // U+2028 and U+2029 end lines inside older JavaScript string literals, so they are
                // written as escapes.
                case 0x2028: sb.append("\\u2028"); break;
                case 0x2029: sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Does the UI side of posted actions. The no-argument Handler constructor binds it to the
     * Looper of the thread that built the BKJSInterface. It holds the interface through a
     * WeakReference, so pending messages do not keep the interface reachable.
     */
    static class BKJSHandler extends Handler {
        WeakReference<BKJSInterface> mJSInterface;

        BKJSHandler(BKJSInterface jsInterface) {
            mJSInterface = new WeakReference<>(jsInterface);
        }

        @Override
        public void handleMessage(Message msg) {
            BKJSInterface jsInterface = mJSInterface.get();
            JSONObject jsParse = null;
            // msg.obj is the JSONObject parsed for this call. Later actions reassign the jsParse
            // field, but this message keeps its own reference.
            if (msg.obj != null) {
                jsParse = (JSONObject)msg.obj;
            }

            // Each case breaks out to the shared reset at the end. The right-button cases that
            // return early reset the flag first, because return skips that reset.
            switch (msg.what) {

                case HANDLER_SVP_SHOW:
                    // Any HUD still showing is closed first, so repeated show_loading calls never
                    // stack dialogs.
                    if (jsInterface.hud != null) {
                        jsInterface.hud.dismiss();
                        jsInterface.hud = null;
                    }
                    if (jsInterface.context == null) {
                        break;
                    }
                    // A dialog cannot be attached to a destroyed or finishing activity, so the new
                    // HUD is skipped in those states.
                    if (((Activity)jsInterface.context).isDestroyed()) {
                        break;
                    }

                    if (((Activity)jsInterface.context).isFinishing()) {
                        break;
                    }

                    jsInterface.hud = KProgressHUD.create(jsInterface.context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    jsInterface.hud.show();
                break;

                case HANDLER_SVP_HIDE:

                    if (jsInterface.hud != null) {
                        jsInterface.hud.dismiss();
                        jsInterface.hud = null;
                    }
                    break;

                case HANDLER_FILTER_SHOW :
                    if (jsParse == null)
                    {
                        break;
                    }
                    // Opens the filter page on whichever host type is present, using the
                    // page-supplied url and title.
                    String filterUrl = jsParse.getString("url");
                    String filterTitle = jsParse.getString("title");
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity)jsInterface.context).openFilterPage(filterUrl,filterTitle);
                    } else if (jsInterface.context instanceof MainActivity) {
                        ((MainActivity)jsInterface.context).openFilterPage(filterUrl,filterTitle);
                    }
                    break;

                case HANDLER_TAKE_PICTURE :
                {
                    if (jsParse == null)
                    {
                        break;
                    }
                    Activity activity = (Activity)jsInterface.context;
                    // The callback id and the compress flag go into BKTools static fields, not
                    // this object, so code handling the picker result for request code 188 can
                    // read them. needCompress stays null when the page omits it.
                    String callback_id = jsInterface.callbackMap.get("take_picture"+jsInterface.path);
                    BKTools.upload_callback_id = callback_id;

                    Integer needCompress = jsParse.getInteger("needCompress");
                    BKTools.uploadNeedCompress = needCompress;
                   PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.SINGLE)
                            .enableCrop(false)
                            .compress(false)
                            .scaleEnabled(true)// 是否裁剪后缩放
                            .forResult(188);
                }
                break;

                case HANDLER_SHOW_ALERT:
                {
                    if (jsParse == null)
                    {
                        break;
                    }
                    // The id is read now, when the dialog is built, so a later show_alert call
                    // does not redirect this dialog's answer.
                    final String callbackStr = jsInterface.callbackMap.get("show_alert"+jsInterface.path);
                    String message = jsParse.getString("msg");
                    // The dialog is cancelable, and only the positive button sends a callback,
                    // with an empty value. Dismissing it any other way sends nothing to the page.
                    AlertDialog dialog =  new AlertDialog.Builder(jsInterface.context)
                            .setTitle("提示")
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String script = "javascript:BKBridge.ResultCallBack('"+ jsString(callbackStr) +"','')";
                                    if (jsInterface.context instanceof BKWebViewActivity) {
                                        if(((BKWebViewActivity) jsInterface.context).isDrawerModel) {
                                            BKBaseWebFragment fragment = (BKBaseWebFragment)((BKWebViewActivity)jsInterface.context).getSupportFragmentManager().getFragments().get(((BKWebViewActivity)jsInterface.context).getSupportFragmentManager().getFragments().size() - 1);
                                            fragment.executeJS(script);
                                        } else {
                                            ((BKWebViewActivity) jsInterface.context).executeJS(script);
                                        }

                                    } else if (jsInterface.context instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                                        mainActivity.executeJS(script,jsInterface.path);
                                    }
                                }
                            })
                            .create();
                    dialog.show();
                    // The button color is set after show() because AlertDialog creates its buttons
                    // only when it is shown.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
                break;

                case HANDLER_ADD_RIGHT_BUTTON:
                {
                    if (jsParse == null)
                    {
                        break;
                    }
                    // btn_name serves as the label, or as the drawable name when type is 1. It is
                    // also the value sent back when the button is clicked.
                    String icon = jsParse.getString("btn_name");
                    int type = jsParse.getIntValue("type");
                    BKNavRightButton rightButton = null;
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        if (webViewActivity.isDrawerModel) {
                            BKBaseWebFragment fragment = (BKBaseWebFragment)webViewActivity.getSupportFragmentManager().getFragments().get(webViewActivity.getSupportFragmentManager().getFragments().size()-1);
                            rightButton = fragment.navRightBtn;

                        } else {
                            rightButton = webViewActivity.navRightBtn;
                            webViewActivity.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    } else if (jsInterface.context instanceof  MainActivity){
                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                        rightButton = mainActivity.getWebForPath(jsInterface.path).navRightBtn;
                    }
                    // A missing button ends the action here. The flag is reset before return
                    // because return skips the shared reset.
                    if (rightButton == null) {
                        jsInterface.isActioning = false;
                        jsInterface.checkNeedAction();
                        return;
                    }

                    rightButton.setVisibility(View.VISIBLE);

                    if (type == 1) {
                        // For type 1, the drawable resource named by btn_name is looked up through
                        // BKTools.getResId. Any other type shows btn_name as text.
                        rightButton.setIcon(ContextCompat.getDrawable(jsInterface.context, BKTools.getResId(icon, R.drawable.class)));
                    } else {
                        rightButton.setText(icon);
                    }

                    final String callbackStr = jsInterface.callbackMap.get("navgation_add_btn_right"+jsInterface.path);
                    // Replaces any earlier listener, so the most recent navgation_add_btn_right
                    // call decides what a click reports.
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String script = "javascript:BKBridge.ResultCallBack('"+ jsString(callbackStr) +"','"+jsString(icon)+"')";
                            if (jsInterface.context instanceof BKWebViewActivity) {
                                if(((BKWebViewActivity) jsInterface.context).isDrawerModel) {
                                    BKBaseWebFragment fragment = (BKBaseWebFragment)((BKWebViewActivity)jsInterface.context).getSupportFragmentManager().getFragments().get(((BKWebViewActivity)jsInterface.context).getSupportFragmentManager().getFragments().size()-1);
                                    fragment.executeJS(script);
                                } else {
                                    ((BKWebViewActivity) jsInterface.context).executeJS(script);
                                }

                            } else if (jsInterface.context instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) jsInterface.context;
                                mainActivity.getWebForPath(jsInterface.path).executeJS(script);
                            }

                        }
                    });
                }
                break;

                case HANDLER_BK_GO_TABBAR: {

                    if (jsParse == null)
                    {
                        break;
                    }
                    // Tab index defaults to 1. With {"index":2,"data":"x"}, tab 2 is selected and
                    // its fragment runs tabbarDidSelected('x'). Without an index, tab 1 is used.
                    Integer index = 1;

                    if (jsParse.containsKey("index")) {
                        index = jsParse.getInteger("index");
                    }

                    BKApplication.getInstance().mainActivity.setCurrentTab(index);
                    final String  tabJs = "javascript:tabbarDidSelected('"+jsString(jsParse.getString("data"))+"')";
                    final BKBaseWebFragment fragment = BKApplication.getInstance().mainActivity.getWebFromIndex(index);
                    if (fragment != null) {
                        fragment.executeJS(tabJs);
                    }
                    final JSONObject webMsg = jsParse;

                    // Repeats the same script 300 ms later on a handler tied to this thread's
                    // Looper. The fragment is looked up again at that time, so it reaches a
                    // fragment that did not exist yet on the first try.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (webMsg.getInteger("index") != null) {
                                BKBaseWebFragment fragmentF = BKApplication.getInstance().mainActivity.getWebFromIndex(webMsg.getInteger("index"));
                                if (fragmentF != null) {
                                    fragmentF.executeJS(tabJs);
                                }
                            } else {
                                BKBaseWebFragment fragmentF = BKApplication.getInstance().mainActivity.getWebFromIndex(1);
                                if (fragmentF != null) {
                                    fragmentF.executeJS(tabJs);
                                }
                            }

                        }
                    }, 300);
                }
                break;


                case HANDLER_GET_SHARED_DATA:
                    if (jsParse == null)
                    {
                        break;
                    }
                    String g_callbackStr = jsInterface.callbackMap.get("get_shared_data"+jsInterface.path);
                    String key = jsParse.getString("key");
                    SharedPreferences sharedPreferences = jsInterface.context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                    // A key that was never set is returned to the page as an empty string.
                    String result = sharedPreferences.getString(key, "");
                    String get_shared = "javascript:BKBridge.ResultCallBack('"+jsString(g_callbackStr)+"','"+jsString(result)+"')";
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        if (webViewActivity.isDrawerModel) {
                            BKBaseWebFragment fragment = (BKBaseWebFragment)webViewActivity.getSupportFragmentManager().getFragments().get(webViewActivity.getSupportFragmentManager().getFragments().size()-1);
                            fragment.executeJS(get_shared);
                        } else {
                            webViewActivity.executeJS(get_shared);
                        }

                    } else if (jsInterface.context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                        mainActivity.executeJS(get_shared,jsInterface.path);
                    }
                    break;

                case HANDLER_SET_SHARED_DATA:
                    if (jsParse == null)
                    {
                        break;
                    }
                    String setKey = jsParse.getString("key");
                    String value = jsParse.getString("value");
                    SharedPreferences sha = jsInterface.context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
                    // apply updates the in-memory preferences at once, so the read-back below
                    // already sees the new value. This action sends no callback to the page.
                    sha.edit().putString(setKey,value).apply();
                    String  savedValue = sha.getString(setKey,"");
                    Log.d("xs","====sha.getString:"+savedValue+","+setKey);

                    break;

                case HANDLER_NAVIGATION_VISIBLE:

                    if (jsParse == null)
                    {
                        break;
                    }
                    // 1 shows the navigation bar. Any other value, including a missing key, hides
                    // it.
                    int visible = jsParse.getIntValue("visible");
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        ((BKWebViewActivity) jsInterface.context).navigationVisible(visible == 1);
                    } else if (jsInterface.context instanceof MainActivity) {
                        ((MainActivity) jsInterface.context).navigationVisible(visible == 1,jsInterface.path);
                    }
                    break;

                case HANDLER_BK_GO_LOGIN:
                   // Opens the login page when no activity is tracked, or when the current one is
                   // a BKWebViewActivity not already on the login page. If the current activity is
                   // of any other type, nothing opens.
                   Activity currentActivity =  TActivityManager.getInstance().currentActivity();
                    if (currentActivity == null) {
                        Intent loginInte = new Intent(jsInterface.context, BKWebViewActivity.class);
                        loginInte.putExtra("path","file:///android_asset/web/views/fangdong/login.html");
                        loginInte.putExtra("title","登录");
                        jsInterface.context.startActivity(loginInte);
                    } else {
                        if (currentActivity instanceof BKWebViewActivity ) {
                           if (! ((BKWebViewActivity) currentActivity).path.contains("web/views/fangdong/login.html")) {
                               Intent loginInte = new Intent(jsInterface.context, BKWebViewActivity.class);
                               loginInte.putExtra("path","file:///android_asset/web/views/fangdong/login.html");
                               loginInte.putExtra("title","登录");
                               jsInterface.context.startActivity(loginInte);
                           }
                       }
                    }
                    break;

                case HANDLER_FILTER_SUBMIT:

                    if (jsParse == null)
                    {
                        break;
                    }
                    // Passes the whole payload to the host's filterSubmit, whichever host type is
                    // present.
                    if (jsInterface.context instanceof BKWebViewActivity) {
                    ((BKWebViewActivity)jsInterface.context).filterSubmit(jsParse);
                    } else if (jsInterface.context instanceof MainActivity) {
                        (( MainActivity)jsInterface.context).filterSubmit(jsParse);
                    }
                    break;

                case HANDLER_DATE_TIME:

                    if (jsParse == null)
                    {
                        break;
                    }
                    // The callback id is captured now, because the answer comes later from the
                    // picker callback.
                    final String dateTimeStr = jsInterface.callbackMap.get("bk_date_time"+jsInterface.path);
                    int dateType = jsParse.getIntValue("date_type");
                    String normalDate = jsParse.getString("normal_date");
                    String minDate = jsParse.getString("min_date");
                    String maxDate = jsParse.getString("max_date");


                    SpinnerDatePickerDialogBuilder dialogBuilder =  new SpinnerDatePickerDialogBuilder();

                    dialogBuilder.context(jsInterface.context)
                            .callback(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The picker's month is zero-based, so 1 is added back. Parts
                                    // are not zero-padded: month index 2, day 5 gives "...-3-5".
                                    String date = ""+year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                                    String callback = "javascript:BKBridge.ResultCallBack('"+jsString(dateTimeStr)+"','"+jsString(date)+"')";
                                    if (jsInterface.context instanceof BKWebViewActivity) {
                                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                                        if (webViewActivity.isDrawerModel) {
                                            BKBaseWebFragment fragment = (BKBaseWebFragment)webViewActivity.getSupportFragmentManager().getFragments().get(webViewActivity.getSupportFragmentManager().getFragments().size()-1);
                                            fragment.executeJS(callback);
                                        } else {
                                            webViewActivity.executeJS(callback);
                                        }
                                    } else if (jsInterface.context instanceof MainActivity) {
                                        MainActivity main = (MainActivity)jsInterface.context;
                                        main.executeJS(callback,jsInterface.path);
                                    }
                                }
                            })
                            .spinnerTheme(R.style.NumberPickerStyle)
                            .showTitle(true)
                            .showDaySpinner(true);

                    // Dates are "Y-M-D" strings, and the month is lowered by 1 for the picker, so
                    // "-3-" becomes index 2. A string without three dash-separated integers makes
                    // parseInt or the array access throw.
                    if (normalDate != null && normalDate.length() > 0) {
                        String[] normalStr = normalDate.split("-");
                        dialogBuilder.defaultDate(Integer.parseInt(normalStr[0]),Integer.parseInt(normalStr[1]) - 1,Integer.parseInt(normalStr[2]));
                    }
                    if (minDate != null && minDate.length() > 0) {
                        String[] minStr = minDate.split("-");
                        dialogBuilder.minDate(Integer.parseInt(minStr[0]),Integer.parseInt(minStr[1]) - 1,Integer.parseInt(minStr[2]));
                    }
                    if (maxDate != null && maxDate.length() > 0) {
                        String[] maxStr = maxDate.split("-");
                        dialogBuilder.maxDate(Integer.parseInt(maxStr[0]),Integer.parseInt(maxStr[1]) - 1,Integer.parseInt(maxStr[2]));
                    }

                    dialogBuilder.build().show();
                    break;
                case HANDLER_IS_LOGIN:

                    // The page gets "1" when a non-empty token is stored and "0" otherwise. Drawer
                    // routing is not applied.
                    String pToken = BKTools.getToken(jsInterface.context);
                    String isLogin = "0";
                    if (pToken != null && pToken.length() > 0) {
                        isLogin = "1";
                    }

                    String loginCallBack = "javascript:BKBridge.ResultCallBack('"+ jsString(jsInterface.callbackMap.get("bk_is_login"+jsInterface.path)) +"','"+isLogin+"')";

                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        webViewActivity.executeJS(loginCallBack);
                    } else if (jsInterface.context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                        mainActivity.executeJS(loginCallBack,jsInterface.path);
                    }
                    break;

                case HANDLER_START_PAY:

                    if (jsParse == null)
                    {
                        break;
                    }
                    // The busy flag is cleared as soon as the request starts, so other actions may
                    // run while the payment is still pending.
                    final  String sn = jsParse.getString("sn");
                    jsInterface.getPayinfo(sn);
                    break;
                case HANDLER_RIGHT_BUTTON_HIDE: {
                    BKNavRightButton rightButton = null;
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        if (webViewActivity.isDrawerModel) {
                            BKBaseWebFragment fragment = (BKBaseWebFragment)webViewActivity.getSupportFragmentManager().getFragments().get(webViewActivity.getSupportFragmentManager().getFragments().size()-1);
                            rightButton = fragment.navRightBtn;

                        } else {
                            rightButton = webViewActivity.navRightBtn;
                            // In a non-drawer BKWebViewActivity, this first makes the button
                            // visible, and the line after the branch then sets it INVISIBLE. It
                            // ends hidden but still holds its layout space.
                            webViewActivity.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    } else if (jsInterface.context instanceof MainActivity){
                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                        rightButton = mainActivity.getWebForPath(jsInterface.path).navRightBtn;
                    }
                    if (rightButton == null) {
                        jsInterface.isActioning = false;

                        jsInterface.checkNeedAction();
                        return;
                    }
                    rightButton.setVisibility(View.INVISIBLE);
                }
                    break;
                case HANDLER_RIGHT_BUTTON_SHOW: {
                    BKNavRightButton rightButton = null;
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        if (webViewActivity.isDrawerModel) {
                            BKBaseWebFragment fragment = (BKBaseWebFragment)webViewActivity.getSupportFragmentManager().getFragments().get(webViewActivity.getSupportFragmentManager().getFragments().size()-1);
                            rightButton = fragment.navRightBtn;

                        } else {
                            rightButton = webViewActivity.navRightBtn;
                            // Same button lookup as the hide case, ending with the button visible.
                            webViewActivity.navRightBtn.setVisibility(View.VISIBLE);
                        }
                    } else if (jsInterface.context instanceof  MainActivity){
                        MainActivity mainActivity = (MainActivity) jsInterface.context;
                        rightButton = mainActivity.getWebForPath(jsInterface.path).navRightBtn;
                    }
                    if (rightButton == null) {
                        jsInterface.isActioning = false;
                        jsInterface.checkNeedAction();
                        return;
                    }

                    rightButton.setVisibility(View.VISIBLE);
                }
                    break;
                case HANDLER_SHOW_IMAGES: {
                    if (jsParse == null)
                    {
                        break;
                    }
                    // Copies the "images" array into a list of strings. "index" picks the image
                    // shown first and defaults to 0.
                    JSONArray imagesUrl = jsParse.getJSONArray("images");
                    int index = jsParse.getIntValue("index");
                    ArrayList<String> imgs = new ArrayList<String>();
                    for (int j = 0; j < imagesUrl.size(); j++) {
                        String path = imagesUrl.getString(j);
                        imgs.add(path);
                    }
                    jsInterface.startPhotoViewActivity(imgs,index);

                }
                break;
                case HANDLER_SHOW_IMAGE: {
                    if (jsParse == null)
                    {
                        break;
                    }
                    // A single image path opens the same viewer at position 0.
                    String imagePath = jsParse.getString("imagePath");
                    ArrayList<String> imgs = new ArrayList<String>();
                    imgs.add(imagePath);
                    jsInterface.startPhotoViewActivity(imgs,0);

                }
                break;

                case HANDLER_SET_NAV_TITLE:
                    if (jsParse == null)
                    {
                        break;
                    }
                    // Only a BKWebViewActivity host has a title view to change. Other hosts ignore
                    // this action.
                    if (jsInterface.context instanceof BKWebViewActivity) {
                        BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                        String navTitle = jsParse.getString("title");
                        webViewActivity.titleTV.setText(navTitle);
                    }
                    break;
                case HANDLER_TAKE_PICTURES:
                {
                    if (jsParse == null)
                    {
                        break;
                    }
                    Activity activity = (Activity)jsInterface.context;
                    // Same setup as take_picture but with multiple selection. It uses the same
                    // request code 188 and the same static fields.
                    String callback_id = jsInterface.callbackMap.get("take_pictures"+jsInterface.path);
                    BKTools.upload_callback_id = callback_id;

                    Integer needCompress = jsParse.getInteger("needCompress");
                    BKTools.uploadNeedCompress = needCompress;
                     PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.MULTIPLE)
                            .enableCrop(false)
                            .compress(false)
                            .scaleEnabled(true)// 是否裁剪后缩放
                            .forResult(188);
                }
                break;

                case HANDLER_SCAN_QR:

                    // The callback id goes into a static BKTools field for whoever handles the
                    // scanner result. The queue advances right after the permission request is
                    // subscribed, before the answer arrives.
                    BKTools.scan_qr_callback_id = jsInterface.callbackMap.get("bk_scan_qr"+jsInterface.path);

                    //申请相机权限
                    RxPermissions rxPermissions = new RxPermissions((Activity)jsInterface.context);
                    rxPermissions.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            Log.d("xs","aBoolean:"+aBoolean);
                            if (aBoolean){
                                if (jsInterface.context instanceof BKWebViewActivity) {
                                    BKWebViewActivity webViewActivity = (BKWebViewActivity)jsInterface.context;
                                    // When the camera is granted, the scanner opens for result
                                    // code RES_SCAN_QR_BACK on the host. When it is denied, only a
                                    // toast is shown and the page gets no callback.
                                    webViewActivity.startActivityForResult(new Intent(webViewActivity, ScanCustomActivity.class),BKTools.RES_SCAN_QR_BACK);
                                } else if (jsInterface.context instanceof MainActivity) {
                                    ((MainActivity)jsInterface.context).startActivityForResult(new Intent(jsInterface.context, ScanCustomActivity.class),BKTools.RES_SCAN_QR_BACK);
                                }

                            }else {
                                Toast.makeText(jsInterface.context,"缺少相机权限，请同开启相关权限后再试",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }

            // Shared end of every posted action. It frees the bridge and starts the next queued
            // call.
            jsInterface.isActioning = false;
            jsInterface.checkNeedAction();
        }
    }

    public void startPhotoViewActivity(ArrayList<String> imgsPaths,int currentPosition){
        // PhotoViewActivity receives the path list as "imgPaths" and the first index as
        // "currentPosition".
        Intent imageIntent = new Intent(context, PhotoViewActivity.class);
        imageIntent.putExtra("currentPosition",currentPosition);
        imageIntent.putExtra("imgPaths",imgsPaths);
        context.startActivity(imageIntent);

    }

    /**
     * Message codes, one for each action that jsQueueAction posts. They only need to be distinct
     * within this handler.
     */
    private static final int HANDLER_SVP_SHOW = 0;
    private static final int HANDLER_SVP_HIDE = 1;
    private static final int HANDLER_FILTER_SHOW = 2;
    private static final int HANDLER_TAKE_PICTURE = 3;
    private static final int HANDLER_SHOW_ALERT = 4;
    private static final int HANDLER_ADD_RIGHT_BUTTON = 5;
    private static final int HANDLER_GET_SHARED_DATA = 6;
    private static final int HANDLER_SET_SHARED_DATA  = 7;
    private static final int HANDLER_BK_GO_TABBAR = 8;
    private static final int HANDLER_BK_GO_LOGIN = 9;
    private static final int HANDLER_FILTER_SUBMIT = 10;
    private static final int HANDLER_DATE_TIME = 11;
    private static final int HANDLER_NAVIGATION_VISIBLE = 12;
    private static final int HANDLER_IS_LOGIN = 13;
    private static final int HANDLER_START_PAY = 14;
    private static final int HANDLER_RIGHT_BUTTON_HIDE = 15;
    private static final int HANDLER_RIGHT_BUTTON_SHOW = 16;
    private static final int HANDLER_SHOW_IMAGES = 17;
    private static final int HANDLER_SHOW_IMAGE = 18;
    private static final int HANDLER_SET_NAV_TITLE = 19;
    private static final int HANDLER_TAKE_PICTURES = 20;
    private static final int HANDLER_SCAN_QR = 21;


    /**
     * Field initializers run before the constructor body, so the handler exists before any
     * JsBridge call can use it. It is bound to the constructing thread's Looper.
     */
    private BKJSHandler handler = new BKJSHandler(this);

    /**
     * Payload of the most recent action, replaced on every call. Handlers use the copy carried in
     * msg.obj instead.
     */
    public JSONObject jsParse;

    /**
     * Starts payment for order sn. It saves the sn application-wide, shows loading, and POSTs
     * orderSn with the bearer token, bypassing the cache. On success it hands data.payInfo's req_*
     * fields to the WeChat payment SDK as a PayReq. Any missing level throws and ends in a toast.
     * On error it only hides loading and logs.
     */
    public void getPayinfo(String sn) {
        String token = BKTools.getToken(context);
       Log.d("xs","sn:"+sn);
        // Logs only whether a token exists, not the token itself.
        Log.d("xs","t_token:"+(token != null && token.length() > 0 ? "present" : "absent"));
        BKApplication.getInstance().paySuccessSN = sn;

        BKTools.showLoading(context);

        // Tags the request with this interface, so OkGo can cancel it by tag.
        PostRequest request = OkGo.<String>post(BKTools.ROOT_URL+BKTools.URL_PAYINAPP).tag(this);
        request.params("orderSn",sn,new boolean[]{});
        request.headers("Authorization","Bearer "+token);
        request.cacheMode(CacheMode.NO_CACHE).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.d("xs",response.body());
                BKTools.removeLoading(context);
                try {
                    JSONObject data = JSONObject.parseObject(response.body()).getJSONObject("data").getJSONObject("payInfo");
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(context, BKTools.WEIXIN_APPID);
                    // The app id is registered with the SDK before sendReq, and the same id is set
                    // on the request.
                    msgApi.registerApp(BKTools.WEIXIN_APPID);
                    PayReq req = new PayReq();
                    req.appId = BKTools.WEIXIN_APPID;
                    req.partnerId = data.getString("req_partnerid");
                    req.prepayId  = data.getString("req_prepayid");
                    req.packageValue = data.getString("req_package");
                    req.nonceStr = data.getString("req_noncestr");
                    req.timeStamp = data.getString("req_timestamp");
                    req.sign = data.getString("req_sign");
                    msgApi.sendReq(req);

                } catch (Exception e) {

                    showToast("数据解析失败");

                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                BKTools.removeLoading(context);
                Log.d("xs","error");
            }
        });

    }

    /**
     * Sends the stored order sn to the page's bk_start_pay callback. paySuccessSN is shared
     * application-wide, so the reply carries the sn of the most recently started payment. Drawer
     * routing is not applied.
     */
    public void wxPayComplete(){
        String  paySuccessSN = BKApplication.getInstance().paySuccessSN;
        String complete = "javascript:BKBridge.ResultCallBack('"+ jsString(callbackMap.get("bk_start_pay"+path)) +"','"+jsString(paySuccessSN)+"')";
        if (context instanceof BKWebViewActivity) {
            BKWebViewActivity webActivity = (BKWebViewActivity)context;
            webActivity.executeJS(complete);
        } else if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)context;
            mainActivity.executeJS(complete,path);
        }
    }

}
