/*
 * Drives each device job through a pushed page's NativeBridge and checks the script the page
 * receives. Each test opens a BKWebViewActivity on a local asset page and calls the bridge with
 * callback id cb1. Robolectric plays the dialog, location service, WeChat, scanner or keyboard,
 * and the test reads the WebView's last loaded URL. When that URL is still the page's own path, no
 * answer was sent.
 */
package cn.fenrizo.tonganfangdong;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import cn.fenrizo.tonganfangdong.wxapi.WXPayEntryActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Device jobs of a pushed page: date picker, location, app version, pay, phone, QR scan, keyboard. */
public class DeviceJobsTest extends AppTestBase {

    static String cb(String value) {
        // The answer a job sends for callback id cb1, which call always uses. value is inserted
        // unescaped, so tests pass plain text.
        return "javascript:BKBridge.ResultCallBack('cb1','" + value + "')";
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * Opens a new page, asks for a date picker with date_type 1 and the three dates, presses OK
     * without changing the date, and returns the answer.
     */
    static String pickDate(String normal, String min, String max) throws Exception {
        WebView w = webView(page());
        call(w, "bk_date_time", "{\"date_type\":1,\"normal_date\":\"" + normal + "\",\"min_date\":\"" + min + "\",\"max_date\":\"" + max + "\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return lastJs(w);
    }

    @Test
    public void datePickerOkAnswersTheShownDate() throws Exception {
        // The answer drops leading zeros, so 2020-03-05 comes back as 2020-3-5.
        assertEquals(cb("2020-3-5"), pickDate("2020-03-05", "2020-01-01", "2020-12-31"));
    }

    @Test
    public void datePickerKeepsTheDateWithinMinAndMax() throws Exception {
        // A default date after max_date is answered as max_date, and one before min_date as
        // min_date.
        assertEquals(cb("2020-12-31"), pickDate("2021-6-1", "2020-1-1", "2020-12-31"));
        assertEquals(cb("2020-1-1"), pickDate("2019-6-1", "2020-1-1", "2020-12-31"));
    }

    @Test
    public void locationAnswersTheMostAccurateFix() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        BKWebViewActivity a = page();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {GPS_PROVIDER, PASSIVE_PROVIDER, NETWORK_PROVIDER}; // the order getProviders(true) gives
        // Accuracy is a radius in metres, so the passive fix at 5 is the most accurate. Its
        // longitude 121 and latitude 31 are expected, longitude first.
        float[] accuracy = {60, 5, 30};
        for (int i = 0; i < 3; i++) {
            Location l = new Location(providers[i]);
            l.setAccuracy(accuracy[i]);
            l.setLongitude(120 + i);
            l.setLatitude(30 + i);
            shadowOf(lm).setProviderEnabled(providers[i], true);
            shadowOf(lm).setLastKnownLocation(providers[i], l);
        }
        call(webView(a), "bk_get_location", "{}");
        assertEquals(cb("121.0,31.0"), lastJs(webView(a)));
    }

    @Test
    public void locationWithoutPermissionOrFix() throws Exception {
        BKWebViewActivity a = page();
        call(webView(a), "bk_get_location", "{}");
        // Without the permission no answer is sent, so the last URL is still the page's own path.
        // Once the permission is granted with no fix set, the answer is 0,0.
        assertEquals(a.path, lastJs(webView(a)));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        call(webView(a), "bk_get_location", "{}");
        assertEquals(cb("0,0"), lastJs(webView(a)));
    }

    @Test
    public void appVersionIsTheManifestVersionName() throws Exception {
        WebView w = webView(page());
        call(w, "bk_get_appversion", "{}");
        assertEquals(cb("1.0.0"), lastJs(w));
    }

    @Test
    public void payAnswersTheSnWhenWeChatReportsSuccess() throws Exception {
        loginToken();
        BKWebViewActivity a = page();
        call(webView(a), "bk_start_pay", "{\"sn\":\"SN42\"}");
        // The test watches the SDK's log for a sendReq line to know the pay request was built and
        // handed over after the server answered.
        Callable<Boolean> sent = () -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq"));
        waitFor(sent);
        assertTrue(sent.call()); // the PayReq reached the SDK, which fails without WeChat installed
        // Before WeChat answers, the page has received nothing.
        assertEquals(a.path, lastJs(webView(a)));

        PayResp resp = new PayResp();
        // errCode 0 is ERR_OK, and a PayResp reports the pay command type. onResp therefore
        // broadcasts pay success, and the page answers with the sn it asked to pay.
        resp.errCode = 0;
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp); // as WeChat delivers it
        assertEquals(cb("SN42"), lastJs(webView(a)));
    }

    @Test
    public void payAnswerWithoutPayInfoShowsParseFailure() throws Exception {
        // A token the server does not know gets an answer without pay info, which the app reports
        // with a toast.
        app().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().putString("token", "unknown").commit();
        call(webView(page()), "bk_start_pay", "{\"sn\":\"SN1\"}");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithServerDownRemovesTheLoading() throws Exception {
        loginToken();
        // After login, the app is pointed at a port where nothing listens, so the pay request
        // fails. The test waits for the error log under tag xs, then checks that the loading
        // dialog was dismissed.
        pointAtDeadServer();
        call(webView(page()), "bk_start_pay", "{\"sn\":\"SN1\"}");
        waitFor(() -> ShadowLog.getLogsForTag("xs").stream().anyMatch(l -> l.msg.equals("error")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void telOpensTheDialer() throws Exception {
        BKWebViewActivity a = page();
        call(webView(a), "bk_tel", "{\"phone\":\"13800000000\"}");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills the dialer with the number, so no call permission has to be
        // granted.
        assertEquals("tel:13800000000", dial.getDataString());
    }

    @Test
    public void scanQrAnswersTheScannedText() throws Exception {
        grant(Manifest.permission.CAMERA);
        // The callback id is reset, so the cb1 in the expected answer must have been stored by
        // this bk_scan_qr call.
        BKTools.scan_qr_callback_id = "";
        BKWebViewActivity a = page();
        call(webView(a), "bk_scan_qr", "{}");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // 2005 is the request code the scanner is started with. The scanner's result code and
        // intent are then delivered back as the system would deliver them.
        assertEquals(2005, started.requestCode);
        assertEquals(ScanCustomActivity.class.getName(), started.intent.getComponent().getClassName());
        ScanCustomActivity scan = Robolectric.buildActivity(ScanCustomActivity.class, started.intent).setup().get();
        scan.barcodeResult(new BarcodeResult(new Result("text", null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(a).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(cb("text"), lastJs(webView(a)));
    }

    @Test
    public void scanQrRefusedCameraShowsToast() throws Exception {
        BKWebViewActivity a = page();
        call(webView(a), "bk_scan_qr", "{}");
        // Without the camera permission, the first activity started for result is the system
        // permission request. Answering it with a denial must show the toast and start no scanner.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        idle();
        assertEquals("缺少相机权限，请同开启相关权限后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void hideKeyboardFromAPushedPage() throws Exception {
        BKWebViewActivity a = page();
        shadowOf(a).setCurrentFocus(a.titleTV); // Robolectric's getCurrentFocus() answers what the host set
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the bridge call has something to hide.
        imm.showSoftInput(a.titleTV, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call(webView(a), "bk_hide_keyboard", "{}");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
