/*
 * Covers launch and login: MainActivity opens the login page when no token is stored or the server
 * cannot be reached, and builds its tabs otherwise. login_success and bk_enterprise_authen_success
 * store the token and finish the login page with a result, and main builds or reloads its tabs
 * from it. Further tests check that the tab bar and pager skip the centre slot, that the centre
 * button opens a page, the back-press toast, and the storage-permission request. Each test sets up
 * the stored token first, since what startMain shows depends on it.
 */
package cn.fenrizo.tonganfangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.flyco.tablayout.CommonTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 4 and 20: start, log in, tabs, storage permission. */
public class StartLoginTest extends AppTestBase {
    /**
     * Base of the web view paths the app opens.
     */
    static final String V = "file:///android_asset/web/views/fangdong/";

    /**
     * Removes the stored token so startup finds none.
     */
    static void noToken() {
        app().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE).edit().remove("token").commit();
    }

    /** Asserts that main started the login page and builds it as the host would. */
    static BKWebViewActivity loginOpened(MainActivity main) {
        // Consumes the next started intent, so it must be the login page and not some other start.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(BKWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(V + "login.html", i.getStringExtra("path"));
        assertEquals("登录", i.getStringExtra("title"));
        return Robolectric.buildActivity(BKWebViewActivity.class, i).setup().get();
    }

    /**
     * The last load in a tab's WebView: its page URL right after loading, or the last JavaScript
     * run in it.
     */
    static String url(MainActivity main, int tab) {
        return lastJs(main.getWebFromIndex(tab).mWebView);
    }

    @Test
    public void startWithoutTokenOpensLogin() throws Exception {
        noToken();
        MainActivity main = startMain();
        loginOpened(main);
        // Without a token no tabs are built.
        assertNull(main.getCurrentWebFrom());
    }

    @Test
    public void startWithServerDownOpensLogin() throws Exception {
        loginToken();
        // A token is stored but the server cannot answer, which also sends the user to login.
        pointAtDeadServer();
        loginOpened(startMain());
    }

    @Test
    public void startWithValidTokenShowsTabs() throws Exception {
        loginToken();
        MainActivity main = startMain();
        // the last start is the permission request, not a login page
        assertNull(shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals(5, ((CommonTabLayout) main.findViewById(R.id.tab_layout)).getChildCount());
        assertEquals("javascript:bk_reload_page()", url(main, 0)); // loaded, then reloaded by loginSuccess
        main.setCurrentTab(3);
        // Selecting tab 3 loads its page, so its last load is the page URL.
        assertEquals(V + "index/news.html", url(main, 3));
    }

    @Test
    public void loginSuccessBuildsTabsAndClosesLogin() throws Exception {
        noToken();
        MainActivity main = startMain();
        BKWebViewActivity login = loginOpened(main);
        // loginToken yields a valid token, and the token is removed again so only login_success
        // can store it.
        String t = loginToken();
        noToken();
        call(webView(login), "login_success", "{\"data\":{\"token\":\"" + t + "\"}}");
        assertEquals(t, token());
        assertNotNull(main.getCurrentWebFrom());
        assertEquals("javascript:bk_reload_page()", url(main, 0));
        assertTrue(login.isFinishing());
        // The login page finishes with result code 2002.
        assertEquals(2002, shadowOf(login).getResultCode());
    }

    @Test
    public void loginOnAPageStartedWithoutMainSavesTheToken() throws Exception {
        // The login page is started with no MainActivity running and must still store the token
        // and close.
        BKWebViewActivity login = Robolectric.buildActivity(BKWebViewActivity.class, new Intent(app(), BKWebViewActivity.class)
                .putExtra("path", V + "login.html").putExtra("title", "登录")).setup().get();
        call(webView(login), "login_success", "{\"data\":{\"token\":\"t1\"}}");
        assertEquals("t1", token());
        assertTrue(login.isFinishing());
    }

    @Test
    public void enterpriseAuthenResultReachesCurrentTab() throws Exception {
        loginToken();
        MainActivity main = startMain();
        // go_login from the current tab opens the login page to authenticate on.
        call(main.getCurrentWebFrom().mWebView, "go_login", "{}");
        BKWebViewActivity login = loginOpened(main);
        call(webView(login), "bk_enterprise_authen_success", "{\"data\":{\"token\":\"abc\"}}");
        assertEquals("abc", token());
        assertTrue(login.isFinishing());
        ShadowActivity sl = shadowOf(login);
        assertEquals(2004, sl.getResultCode());
        // The result intent's params carry loginSuccess, and handing it to main sends them to tab
        // 0 through dataFromBack.
        assertTrue(sl.getResultIntent().getStringExtra("params").contains("loginSuccess"));
        shadowOf(main).receiveResult(login.getIntent(), 2004, sl.getResultIntent());
        String js = url(main, 0);
        assertTrue(js, js.startsWith("javascript:dataFromBack('") && js.contains("loginSuccess"));
    }

    @Test
    public void enterpriseAuthenWithoutTabsBuildsThem() throws Exception { // token at the top level
        noToken();
        MainActivity main = startMain();
        BKWebViewActivity login = loginOpened(main);
        // The token is at the top level rather than under data.
        call(webView(login), "bk_enterprise_authen_success", "{\"token\":\"abc\"}");
        assertEquals("abc", token());
        // main had no tabs yet, so the result builds them and tab 0 is reloaded.
        shadowOf(main).receiveResult(login.getIntent(), 2004, shadowOf(login).getResultIntent());
        assertEquals("javascript:bk_reload_page()", url(main, 0));
    }

    @Test
    public void tabsSkipCentreSlot() throws Exception {
        loginToken();
        MainActivity main = startMain();
        CommonTabLayout tabs = (CommonTabLayout) main.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);

        // bk_go_tabbar switches to tab 3 and passes data x1 to that tab's tabbarDidSelected.
        call(main.getCurrentWebFrom().mWebView, "bk_go_tabbar", "{\"index\":3,\"data\":\"x1\"}");
        assertEquals(3, pager.getCurrentItem());
        assertEquals(V + "index/news.html", main.getCurrentWebFrom().path);
        assertEquals("javascript:tabbarDidSelected('x1')", url(main, 3));

        // Tab child 2 is the centre slot: clicking it moves to page 3, and moving the pager to
        // page 2 from page 3 lands on page 1, keeping tabs and pager in step.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        tabs.getChildAt(2).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, tabs.getCurrentTab());
        pager.setCurrentItem(2);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getCurrentTab());
        pager.setCurrentItem(4);
        assertEquals(4, tabs.getCurrentTab());

        // The centre button opens the new-listing page instead of switching tabs.
        main.findViewById(R.id.tab_main_center).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(V + "house_resource/new.html", i.getStringExtra("path"));
        assertEquals("新增房源", i.getStringExtra("title"));

        main.onBackPressed(); // once only: a second press calls System.exit
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void storagePermissionRequestedAndDenied() throws Exception {
        // Set to true first, so only the denial can clear it.
        BKApplication.getInstance().hasWritePermission = true;
        MainActivity main = startMain();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertEquals(123, r.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, r.requestedPermissions[0]);
        main.onRequestPermissionsResult(123, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(BKApplication.getInstance().hasWritePermission);

        shadowOf(BKApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a new start requests nothing.
        assertNull(shadowOf(startMain()).getLastRequestedPermission());
    }
}
