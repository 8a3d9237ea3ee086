/*
 * Tests BKTools.checkUpdate against the stub server's latest version: a newer version shows a
 * dialog whose positive button either downloads and installs the apk or, without write permission,
 * opens the download URL in a browser, and the same version shows no dialog. Before each test
 * OkGo's client is replaced by one that sends every request to the stub server and records the
 * last response code; after each test the client and server.latestVersion are put back.
 */
package cn.fenrizo.tonganfangdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class UpdateTest extends AppTestBase {
    /**
     * The original client, put back after each test.
     */
    private OkHttpClient client;
    private String version;
    /**
     * Status code of the last response, which shows that the check reached the server.
     */
    private int answered;

    @Before
    public void sendOkGoToServer() {
        client = OkGo.getInstance().getOkHttpClient();
        version = server.latestVersion;
        final HttpUrl s = HttpUrl.parse(server.url());
        // A new client that rewrites each request's scheme, host and port to the stub server,
        // keeping path and query.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(c -> {
            okhttp3.Response r = c.proceed(c.request().newBuilder()
                    .url(c.request().url().newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build()).build());
            answered = r.code();
            return r;
        }).build());
    }

    @After
    public void restore() {
        OkGo.getInstance().setOkHttpClient(client);
        server.latestVersion = version;
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        // 1.0.1 is treated as newer than the installed version, while 1.0.0 counts as the same.
        server.latestVersion = "1.0.1";
        BKApplication.getInstance().hasWritePermission = true;
        BKWebViewActivity a = page();
        BKTools.checkUpdate(a);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新的版本!", shadowOf(dialog).getTitle());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download finishes later, so the test waits for the install intent.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "latest.apk");
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The saved apk is the same length as the stub file the server serves.
        assertEquals(new File("stubs/data/latest.apk").length(), apk.length());
        // The last dialog is the download progress dialog, already closed along with the update
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        server.latestVersion = "1.0.0";
        BKTools.checkUpdate(page());
        final Dialog loading = ShadowDialog.getLatestDialog();
        // Waiting for the loading dialog to close means the check has finished; a 200 with no
        // alert shows the server answered and no update was offered.
        waitFor(() -> !loading.isShowing());
        assertEquals(200, answered);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutWritePermissionUpgradeOpensTheBrowser() throws Exception {
        server.latestVersion = "1.0.1";
        BKApplication.getInstance().hasWritePermission = false;
        BKWebViewActivity a = page();
        BKTools.checkUpdate(a);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the server's download URL with no MIME type.
        assertEquals(server.url() + "/download/latest.apk", browser.getDataString());
        assertNull(browser.getType());
    }
}
