/*
 * Static helpers shared across the app: token storage in shared preferences, dp-to-pixel
 * conversion, one loading indicator, a sequential multi-image upload and an update check.
 * uploadImages sets up a static list, index and count. Each upload response then either starts the
 * next image or, after the last one, passes the comma-joined returned filenames to the page's
 * BKBridge.ResultCallBack under upload_callback_id. showLoading and removeLoading share one static
 * KProgressHUD and switch to the main thread when needed. checkUpdate turns the update server's
 * JSON into an UpdateAppBean; when a newer version exists, showDiyDialog offers either an in-app
 * download or a hand-off to another app, depending on write permission.
 */
package cn.fenrizo.tonganfangdong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import cn.fenrizo.tonganfangdong.utils.HProgressDialogUtils;
import cn.fenrizo.tonganfangdong.utils.PackManagerutils;
import cn.fenrizo.tonganfangdong.utils.Utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class BKTools {
    /**
     * The endpoint paths below are appended to ROOT_URL, e.g. the upload request goes to ROOT_URL
     * + URL_UPLOAD_IMAGE.
     */
    public static String ROOT_URL = "https://api.service.example";

    public static final String URL_UPLOAD_IMAGE = "/api/file/upload";
    public static final String URL_USER_DETAIL = "/api/user/detail";
    public static final String URL_PAYINAPP = "/api/web/pay/payInApp";

    public static final int RES_GO_BACK = 2001;
    public static final int RES_LOGIN_SUCCESS = 2002;
    public static final int RES_WX_PAY_COMPLETE = 2003;
    public static final int RES_ENTERPRISE_AUTHEN_COMPLETE = 2004;
    public static final int RES_SCAN_QR_BACK = 2005;

    public static String LOGIN_SUCCESS_BROADCAST = "cn.boyan.tongan.fangdong.loginsuccess";
    public static String WX_PAY_SUCCESS_BROADCAST = "cn.boyan.tongan.fangdong.wxpaysuccess";
    public static String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    /**
     * Name of the private preferences file that holds the token here and the page-refresh flags
     * read by BKBaseWebFragment.
     */
    public static String APP_SHARED_NAME = "bktonganxuncha";

    /**
     * Callback ids used when calling back into the page; upload_callback_id is the first argument
     * of ResultCallBack when an upload batch ends.
     */
    public static String scan_qr_callback_id = "";
    public static String upload_callback_id = "";
    /**
     * The one loading indicator; showLoading replaces it, so only the most recent one can be
     * dismissed.
     */
    private static KProgressHUD hud;

    /**
     * Shared upload state: one batch runs at a time, since a second uploadImages call overwrites
     * the list, index and count of the first.
     */
    public static List<LocalMedia> selectList;
    public static int imgUploadIndex;
    public static int imgUploadCount;
    /**
     * Filenames returned so far in the current batch, joined with commas; it is reset to "" after
     * the batch is reported.
     */
    private static String imgResponsPath = "";

    public static int uploadNeedCompress; //1 需要压缩 0：不压缩

    /**
     * Reads a static int field by name through reflection, for example from a generated resource
     * class, and returns -1 if the field is missing or cannot be read.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes the token to the shared preferences file; getToken reads it back under the same key.
     */
    public static void setToken(String token, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("token", token).apply();
        sharedPreferences.edit().putString("token", token).commit();
    }

    /**
     * Both branches read the same private preferences file; the main activity is used when it
     * exists, otherwise the given context. A missing token gives "".
     */
    public static String getToken(Context context) {
        String token = "";
        if (BKApplication.getInstance().mainActivity == null) {
            Log.d("xs", "====>BKApplication.getInstance().mainActivity is null");
            token = context.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).getString("token", "");
        } else {
            token = BKApplication.getInstance().mainActivity.getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).getString("token", "");
        }
        return token;
    }

    /**
     * Converts dp to whole pixels using the screen density, dropping the fraction, e.g. 57dp at
     * density 3 gives 171; a null context gives 0.
     */
    public static int dip2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * The list must not be empty, because startUploadImg reads the item at index 0. Count is the
     * list size, so a batch of three ends when the index reaches 2.
     */
    public static void uploadImages(Context context, List<LocalMedia> selectList) {
        imgUploadIndex = 0;
        imgUploadCount = selectList.size();

        BKTools.selectList = selectList;
        startUploadImg(context);
    }

    private static void startUploadImg(Context context) {
        //上传图片
        String path = BKTools.selectList.get(imgUploadIndex).getPath();
        uploadImage(context, path);
    }

    public static void uploadImage(Context context, String path) {
        BKTools.showLoading(context);
        String token = BKTools.getToken(context);
        String pictureType = "no";
        if (BKTools.uploadNeedCompress == 1) {
            pictureType = "indoor_pictures";
        } else {
            pictureType = "no";
        }
        Log.d("xs", BKTools.ROOT_URL + BKTools.URL_UPLOAD_IMAGE);
        Log.d("xs", pictureType);
        // Multipart POST of the file with the stored token as a Bearer header. Tagging the request
        // with the context lets OkGo cancel requests by that tag.
        OkGo.<String>post(BKTools.ROOT_URL + BKTools.URL_UPLOAD_IMAGE).tag(context)
                .isMultipart(true)
                .headers("Authorization", "Bearer " + token)
                .params("file", new File(path))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        BKTools.removeLoading(context);
                        // A body that is not JSON, or that has no status field, throws here, and
                        // the batch does not move on.
                        JSONObject jsonObject = JSONObject.parseObject(response.body());
                        Log.d("xs1", "okokokokokok=====:" + jsonObject.toJSONString());
                        if (jsonObject.getString("status").equals("success")) {
                            JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                            String filename = dataJsonObj.getString("filename");
                            // Builds the comma list, e.g. "a.jpg" and then "a.jpg,b.jpg".
                            if (imgResponsPath == "") {
                                imgResponsPath = filename;
                            } else {
                                imgResponsPath = imgResponsPath + "," + filename;
                            }
                        } else {
                            // A failed image adds no filename; the server's error text is shown
                            // only when the failed image is the last of the batch.
                            if (BKTools.imgUploadIndex >= BKTools.imgUploadCount - 1) {
                                Toast.makeText(context, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        //遍历上传完成，重置标记值
                        if (BKTools.imgUploadIndex >= BKTools.imgUploadCount - 1) {
                            BKTools.imgUploadIndex = 0;
                            BKTools.imgUploadCount = 0;
                            Log.d("xs1", imgResponsPath);
                            String js = "javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + imgResponsPath + "')";
                            // Only these two activity types can run the callback script; for any
                            // other context the result is dropped, but the state is still reset.
                            if (context instanceof BKWebViewActivity) {
                                BKWebViewActivity activity = (BKWebViewActivity) context;
                                activity.executeJS(js);
                            } else if (context instanceof MainActivity) {
                                MainActivity activity = (MainActivity) context;
                                activity.executeJS(js);
                            }
                            imgResponsPath = "";
                        } else {
                            // Not the last image yet: advance the index and upload the next one
                            // from inside this callback, so the uploads run one after another.
                            BKTools.imgUploadIndex++;
                            BKTools.startUploadImg(context);
                        }

                        // 清除本地图缓存文件
                        PictureFileUtils.deleteCacheDirFile(context);
                    }

                    @Override
                    public void uploadProgress(Progress progress) {
                        super.uploadProgress(progress);
                        Log.d("xs1", "progress.currentSize:" + progress.currentSize);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        BKTools.removeLoading(context);
                        Log.d("xs1", "======error:" + response.message() + ",===:" + response.body());
                        PictureFileUtils.deleteCacheDirFile(context);
                        // A failed request follows the same progression as a success, so one error
                        // does not stop the batch; the callback still reports the filenames
                        // collected so far.
                        if (BKTools.imgUploadIndex >= BKTools.imgUploadCount - 1) {
                            BKTools.imgUploadIndex = 0;
                            BKTools.imgUploadCount = 0;
                            String js = "javascript:BKBridge.ResultCallBack('" + BKTools.upload_callback_id + "','" + imgResponsPath + "')";
                            if (context instanceof BKWebViewActivity) {
                                ((BKWebViewActivity) context).executeJS(js);
                            } else if (context instanceof MainActivity) {
                                ((MainActivity) context).executeJS(js);
                            }
                            imgResponsPath = "";
                        } else {
                            BKTools.imgUploadIndex++;
                            BKTools.startUploadImg(context);
                        }
                    }
                });
    }

    /**
     * The context must be an Activity, because of the casts below. Any existing indicator is
     * dismissed and replaced, so only the newest one can be dismissed later.
     */
    public static void showLoading(final Context context) {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }

        if (hud == null) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }

        Boolean isOnMainThread = BKTools.isOnMainThread();
        // Shows at once on the main thread, otherwise posts the show to the main looper; nothing
        // is shown for an activity that is finishing.
        if (isOnMainThread && !((Activity) context).isFinishing()) {
            hud.show();
        } else if (!((Activity) context).isFinishing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hud.show();
                }
            });
        }
    }

    /**
     * Dismisses the current indicator on the main thread, posting the dismiss when called from
     * another thread; it does nothing if none was created.
     */
    public static void removeLoading(Context context) {
        if (hud != null) {
            Boolean isOnMainThread = isOnMainThread();
            if (isOnMainThread) {
                hud.dismiss();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        }
    }

    /**
     * 判断是否是主线程
     *
     * @return true是 false 否
     */
    public static boolean isOnMainThread() {
        // True only when called on the thread that runs the main looper, the UI thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Builds an update manager that uses OkGo for its requests, sends a GET to the update URL, and
     * uses the external storage root as the download folder. The callbacks show the loading
     * indicator around the request and call showDiyDialog when parseJson reports a newer version.
     */
    public static void checkUpdate(final Activity context) {
        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        //可以配置个性化参数
        HashMap<String, String> params = new HashMap<>();

        new UpdateAppManager

                .Builder()
                //必须设置，当前Activity
                .setActivity(context)
                //必须设置，实现httpManager接口的对象
                .setHttpManager(new OkGoUpdateHttpUtil())
                //必须设置，更新地址
                .setUpdateUrl("https://api.fir.im/apps/latest/YOUR_FIR_APP_ID?api_token=YOUR_FIR_API_TOKEN")
                //以下设置，都是可选
                //设置请求方式，默认get
                .setPost(false)
                //设置apk下载路径
                .setTargetPath(targetPath)
                .build()
                .checkNewApp(new UpdateCallback() {

                    /**
                     * 从服务器解析更新数据
                     * @param json 服务器返回的json
                     * @return UpdateAppBean
                     */
                    @Override
                    protected UpdateAppBean parseJson(String json) {
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(json);
                            String versionShort = jsonObject.getString("versionShort");//服务器上传的版本号对应fir的versionShort
                            // Marks an update as "Yes" when Utils.compareVersions returns true for
                            // the server's versionShort against the installed version name, and
                            // "No" otherwise.
                            String isUpdate = Utils.compareVersions(versionShort, PackManagerutils.getVersionName(context.getApplication())) ? "Yes" : "No";
                            String direct_install_url = jsonObject.getString("direct_install_url");
                            // Without write permission, update_url replaces direct_install_url;
                            // showDiyDialog then opens that URL outside the app instead of
                            // downloading it here.
                            if (!BKApplication.getInstance().hasWritePermission) {//如果没有写入权限则用下载方式
                                direct_install_url = jsonObject.getString("update_url");
                            }

                            updateAppBean
                                    //（必须）是否更新Yes,No
                                    .setUpdate(isUpdate)
                                    //（必须）新版本号，
                                    .setNewVersion(versionShort)
                                    //（必须）下载地址
                                    .setApkFileUrl(direct_install_url)
                                    //（必须）更新内容
                                    .setUpdateLog(jsonObject.getString("changelog"))
                                    //是否强制更新，可以不设置
                                    .setConstraint(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }

                    /**
                     * 有新版本
                     *
                     * @param updateApp        新版本信息
                     * @param updateAppManager app更新管理器
                     */
                    @Override
                    public void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                        // Called only when the parsed bean marks an update, so the prompt appears
                        // only for a newer version.
                        showDiyDialog(updateApp, updateAppManager,context);
                    }

                    /**
                     * 网络请求之前
                     */
                    @Override
                    public void onBefore() {
                        BKTools.showLoading(context);
                    }

                    /**
                     * 网路请求之后
                     */
                    @Override
                    public void onAfter() {
                        // Pairs with onBefore: hides the indicator shown for the request.
                        BKTools.removeLoading(context);
                    }

                    /**
                     * 没有新版本
                     */
                    @Override
                    public void noNewApp(String error) {
                    }
                });
    }

    /**
     * Builds the message from the size and the changelog, skipping either one if it is empty; the
     * dialog cannot be cancelled, so the user must pick a button.
     */
    private static void showDiyDialog(UpdateAppBean updateApp, final UpdateAppManager updateAppManager,final Activity context) {
        String targetSize = updateApp.getTargetSize();
        String updateLog = updateApp.getUpdateLog();

        String msg = "";

        if (!TextUtils.isEmpty(targetSize)) {
            msg = "新版本大小：" + targetSize + "\n\n";
        }

        if (!TextUtils.isEmpty(updateLog)) {
            msg += updateLog;
        }

        new AlertDialog.Builder(context)
                .setTitle("有新的版本!")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With write permission the manager downloads the file and reports
                        // progress in a horizontal progress dialog; without it, the download URL
                        // is handed to whatever app handles a VIEW intent.
                        if (BKApplication.getInstance().hasWritePermission) {
                            //直接下载
                            updateAppManager.download(new DownloadService.DownloadCallback() {
                                @Override
                                public void onStart() {
                                    HProgressDialogUtils.showHorizontalProgressDialog(context, "下载进度", false);
                                }

                                @Override
                                public void setMax(long total) {

                                }

                                @Override
                                public void onProgress(float progress, long total) {
                                    // Progress arrives as a fraction, so it is scaled to a
                                    // percentage, e.g. 0.426 becomes 43.
                                    HProgressDialogUtils.setProgress(Math.round(progress * 100));
                                }

                                @Override
                                public boolean onFinish(File file) {
                                    HProgressDialogUtils.cancel();
                                    return true;
                                }

                                @Override
                                public void onError(String msg) {
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    HProgressDialogUtils.cancel();
                                }

                                @Override
                                public boolean onInstallAppAndAppOnForeground(File file) {
                                    return false;
                                }
                            });
                        } else {
                            // 没有写入权限时交给浏览器打开下载地址
                            Uri uri = Uri.parse(updateApp.getApkFileUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
