/*
 * Drives the web pages' bridge actions from the tabs of MainActivity and from pushed
 * BKWebViewActivity pages, and checks what each leaves behind: the stored token and shared
 * preferences, the next started activity, the fragment stack in drawer mode, navigation-bar
 * widgets, dialogs, and the last JavaScript loaded into the WebView. The static helpers build the
 * expected JavaScript strings and start pages. deliver hands a finished page's result to its
 * opener, so results move from page to opener only when a test calls it. The last tests call
 * BKJSInterface directly to check that queued actions wait for the main looper, and that values
 * sent back to JavaScript keep their quotes, backslashes and line breaks.
 */
package cn.fenrizo.tonganfangdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.fenrizo.tonganfangdong.component.BKNavRightButton;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3, 5-9 from tab pages and pushed pages, and the bridge's queue and escaping. */
public class PageJobsTest extends AppTestBase {
    /**
     * The login page path; opened(...) is compared against it to see whether a call started the
     * login page.
     */
    static final String LOGIN = "file:///android_asset/web/views/fangdong/login.html";

    /**
     * The WebView of tab i; the tests here use indexes 0 to 4.
     */
    static WebView tab(MainActivity m, int i) {
        return m.getWebFromIndex(i).mWebView;
    }

    /**
     * Expected JavaScript for a result sent back to callback id cb1, the id the results after call
     * are compared against; v is inserted unescaped, so callers pass only values without quotes or
     * backslashes.
     */
    static String cb(String v) {
        return "javascript:BKBridge.ResultCallBack('cb1','" + v + "')";
    }

    /**
     * Reparses and reserialises the JSON with fastjson so quoting and key order match what the app
     * sends, then escapes it with the app's own escapeJsString; for example the lenient text
     * {data:'d'} becomes {"data":"d"} before escaping.
     */
    static String back(String json) {
        return "javascript:dataFromBack('" + MainActivity.escapeJsString(JSON.parseObject(json).toJSONString()) + "')";
    }

    /** The app with its tabs, the activities it started at launch forgotten. */
    static MainActivity main() throws Exception {
        // Forgetting the launch-time starts means opened() and getNextStartedActivity see only
        // activities started by the test's own calls.
        MainActivity m = startMainLoggedIn();
        shadowOf(m).clearNextStartedActivities();
        return m;
    }

    /**
     * The store that set_shared_data writes and the token is kept in, read directly so tests can
     * check it.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences(BKTools.APP_SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the page the host would launch for intent i, taken through setup so its WebView
     * exists before the test calls into it.
     */
    static BKWebViewActivity open(Intent i) {
        return Robolectric.buildActivity(BKWebViewActivity.class, i).setup().get();
    }

    /** The host hands the result that page from set to the page that opened it with request. */
    static void deliver(Activity to, Intent request, Activity from) {
        // The result code and intent come from whatever from passed to setResult; idle then runs
        // the posted work so the opener's reaction is visible.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * The support fragments of a, which is where drawer pages live.
     */
    static List<Fragment> frags(FragmentActivity a) {
        return a.getSupportFragmentManager().getFragments();
    }

    /**
     * The most recently added fragment; an empty list throws, so callers use it only after a page
     * has been pushed.
     */
    static BKBaseWebFragment top(FragmentActivity a) {
        List<Fragment> f = frags(a);
        return (BKBaseWebFragment) f.get(f.size() - 1);
    }

    /**
     * Consumes the next started intent and returns its path extra, or null when nothing was
     * started, which lets assertNull show that a call opened no page.
     */
    static String opened(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getStringExtra("path");
    }

    @Test
    public void loginState() throws Exception {
        MainActivity main = main();
        String t = token();
        WebView w = tab(main, 0);
        // get_token answers with the stored token, and bk_is_login answers "1" while a token is
        // stored.
        call(w, "get_token", "{}");
        assertEquals(cb(t), lastJs(w));
        call(w, "bk_is_login", "{}");
        assertEquals(cb("1"), lastJs(w));
        // After clear_token the token is gone, so bk_is_login answers "0".
        call(w, "clear_token", "{}");
        assertNull(token());
        call(w, "bk_is_login", "{}");
        assertEquals(cb("0"), lastJs(w));

        // A token is stored again so the following logout has one to remove.
        loginToken();
        main.setCurrentTab(4);
        idle();
        call(tab(main, 4), "logout", "{}");
        assertNull(token());
        assertEquals(LOGIN, opened(main));

        // go_login starts the login page when none is open; while a login page is open it starts
        // nothing, and once another page is opened on top it starts the login page again.
        call(w, "go_login", "{}");
        assertEquals(LOGIN, opened(main));
        page(LOGIN, "登录");
        call(w, "go_login", "{}");
        assertNull(opened(main));
        page();
        call(w, "go_login", "{}");
        assertEquals(LOGIN, opened(main));

        // Repeats the logout check from a pushed page, which must open the login page itself.
        loginToken();
        BKWebViewActivity p = page();
        call(webView(p), "logout", "{}");
        assertNull(token());
        assertEquals(LOGIN, opened(p));
    }

    @Test
    public void pages() throws Exception {
        MainActivity main = main();
        call(tab(main, 0), "new_page", "{url:'/android_asset/a.html',title:'甲'}");
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(BKWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("file:///android_asset/a.html", i.getStringExtra("path"));
        assertEquals("甲", i.getStringExtra("title"));
        BKWebViewActivity p = open(i);
        call(webView(p), "go_back", "{data:'d'}");
        assertTrue(p.isFinishing());
        // Only when main receives p's result does tab 0 get the go_back data through dataFromBack.
        deliver(main, i, p);
        assertEquals(back("{data:'d'}"), lastJs(tab(main, 0)));

        // backLevel 2: p3 and p2 close, p1 receives p3's data
        BKWebViewActivity p1 = page();
        call(webView(p1), "new_page", "{url:'http://h/b',title:'乙'}");
        Intent i2 = shadowOf(p1).getNextStartedActivity();
        assertEquals("http://h/b", i2.getStringExtra("path"));
        BKWebViewActivity p2 = open(i2);
        call(webView(p2), "new_page", "{url:'http://h/c',title:'丙'}");
        Intent i3 = shadowOf(p2).getNextStartedActivity();
        BKWebViewActivity p3 = open(i3);
        String data = "{data:'e',backLevel:2}";
        call(webView(p3), "go_back", data);
        assertTrue(p3.isFinishing());
        // On receiving p3's result p2 finishes itself, passing the same data one more level to p1.
        deliver(p2, i3, p3);
        assertTrue(p2.isFinishing());
        deliver(p1, i2, p2);
        assertEquals(back(data), lastJs(webView(p1)));

        // drawer mode: new pages are drawer pages; go_back pops them
        p1.isDrawerModel = true;
        call(webView(p1), "new_page", "{url:'/android_asset/c.html',title:'丙'}");
        call(webView(p1), "new_page", "{url:'/android_asset/d.html',title:'丁'}");
        // In drawer mode new_page starts no activity and adds one fragment per call instead.
        assertNull(shadowOf(p1).getNextStartedActivity());
        assertEquals(2, frags(p1).size());
        BKBaseWebFragment f0 = (BKBaseWebFragment) frags(p1).get(0);
        assertEquals(R.id.drawer_content_bkweb, ((View) f0.getView().getParent()).getId());
        // go_back from the top drawer page sends its data to the drawer page below and removes
        // itself.
        call(top(p1).mWebView, "go_back", "{data:'f'}");
        assertEquals(back("{data:'f'}"), lastJs(f0.mWebView));
        assertEquals(Arrays.asList(f0), frags(p1));
        // go_back from the last drawer page sends its data to the page's own WebView, empties the
        // stack and leaves drawer mode.
        call(f0.mWebView, "go_back", "{data:'g'}");
        assertEquals(back("{data:'g'}"), lastJs(webView(p1)));
        assertTrue(frags(p1).isEmpty());
        assertFalse(p1.isDrawerModel);

        // mine_back finishes the page without handing a result on.
        call(webView(p1), "mine_back", "{}");
        assertTrue(p1.isFinishing());

        // need_update_page: the page with that path updates on its next resume
        ActivityController<BKWebViewActivity> c = Robolectric.buildActivity(BKWebViewActivity.class,
                new Intent(app(), BKWebViewActivity.class).putExtra("path", "file:///x/news.html")).setup();
        WebView w = webView(c.get());
        call(w, "set_shared_data", "{key:'need_update_page',value:'1'}");
        call(w, "set_shared_data", "{key:'need_update_page_path',value:'news.html'}");
        // The stored path news.html is part of this page's path, so the pause and resume runs
        // bk_update_page.
        c.pause().resume();
        assertEquals("javascript:bk_update_page()", lastJs(w));
        // The same flags set again are picked up by tab 3 (index/news.html, as the start tests
        // show) when main switches tabs, while tab 4, being shown, gets viewWillAppear.
        call(w, "set_shared_data", "{key:'need_update_page',value:'1'}");
        call(w, "set_shared_data", "{key:'need_update_page_path',value:'news.html'}");
        main.setCurrentTab(4);
        idle();
        assertEquals("javascript:bk_update_page()", lastJs(tab(main, 3)));
        assertEquals("javascript:viewWillAppear()", lastJs(tab(main, 4)));
    }

    @Test
    public void filterDrawer() throws Exception {
        MainActivity main = main();
        call(tab(main, 0), "filter_page", "{url:'/android_asset/f.html',title:'筛选'}");
        assertTrue(main.isDrawerModel);
        BKBaseWebFragment f = top(main);
        assertEquals("/android_asset/f.html", f.path);
        assertEquals(R.id.drawer_content_bkweb, ((View) f.getView().getParent()).getId());
        // As JSON text this is {a:'1',b:'x\'y'}, so b holds x'y and the quote has to survive the
        // trip back through dataFromBack.
        String json = "{a:'1',b:'x\\'y'}";
        // filter_submit sends the data to the opener, removes the drawer page and leaves drawer
        // mode.
        call(f.mWebView, "filter_submit", json);
        assertEquals(back(json), lastJs(tab(main, 0)));
        assertFalse(frags(main).contains(f));
        assertFalse(main.isDrawerModel);

        // The same flow from a pushed page instead of a tab.
        BKWebViewActivity p = page();
        call(webView(p), "filter_page", "{url:'/android_asset/f.html',title:'筛选'}");
        assertTrue(p.isDrawerModel);
        f = top(p);
        assertEquals("筛选", f.title);
        assertEquals(R.id.drawer_content_bkweb, ((View) f.getView().getParent()).getId());
        call(f.mWebView, "filter_submit", json);
        assertEquals(back(json), lastJs(webView(p)));
        assertTrue(frags(p).isEmpty());
        assertFalse(p.isDrawerModel);
    }

    @Test
    public void navigationBar() throws Exception {
        BKWebViewActivity p = page();
        call(webView(p), "bk_set_nav_title", "{title:'新标题'}");
        assertEquals("新标题", p.titleTV.getText().toString());
        // The bar checks run on a pushed page and again on the fragment of tab 1, since both carry
        // their own navigation bar.
        bar(webView(p), p.navRightBtn, p.findViewById(R.id.navigationLayout));
        BKBaseWebFragment f = main().getWebFromIndex(1);
        bar(f.mWebView, f.navRightBtn, f.getView().findViewById(R.id.navigationLayout));
    }

    private void bar(WebView w, BKNavRightButton b, View nav) throws Exception {
        call(w, "navgation_add_btn_right", "{btn_name:'保存'}");
        assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals("保存", b.getText().toString());
        // Clicking the right button sends its name back to the page as the callback result.
        b.performClick();
        assertEquals(cb("保存"), lastJs(w));
        // With type 1 and name nav_menu the button shows a top drawable and no text.
        call(w, "navgation_add_btn_right", "{btn_name:'nav_menu',type:1}");
        assertNotNull(b.getCompoundDrawables()[1]);
        assertEquals("", b.getText().toString());
        // bk_navright_hide makes the button INVISIBLE, so it keeps its space in the layout.
        call(w, "bk_navright_hide", "{}");
        assertEquals(View.INVISIBLE, b.getVisibility());
        call(w, "bk_navright_show", "{}");
        assertEquals(View.VISIBLE, b.getVisibility());
        // Hiding the bar removes the WebView's top margin; showing it again restores a margin of
        // 57 dp in pixels.
        call(w, "bk_set_navigation_visible", "{visible:0}");
        assertEquals(View.GONE, nav.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) w.getLayoutParams()).topMargin);
        call(w, "bk_set_navigation_visible", "{visible:1}");
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(BKTools.dip2px(w.getContext(), 57), ((FrameLayout.LayoutParams) w.getLayoutParams()).topMargin);
    }

    @Test
    public void feedback() throws Exception {
        WebView w = webView(page());
        call(w, "show_loading", "{}");
        // show_loading shows a dialog that remove_loading dismisses.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        call(w, "remove_loading", "{}");
        assertFalse(d.isShowing());

        call(w, "show_alert", "{msg:'你好'}");
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(a).getTitle().toString());
        assertEquals("你好", shadowOf(a).getMessage().toString());
        Button ok = a.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确定", ok.getText().toString());
        // Pressing the positive button answers the page with an empty result.
        ok.performClick();
        assertEquals(cb(""), lastJs(w));

        // showToast is called on the bridge object itself rather than through an action.
        bridge(w).showToast("好");
        assertEquals("好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedData() throws Exception {
        WebView w = tab(main(), 1);
        call(w, "set_shared_data", "{key:'k',value:'v'}");
        assertEquals("v", prefs().getString("k", null));
        call(w, "get_shared_data", "{key:'k'}");
        assertEquals(cb("v"), lastJs(w));
        call(w, "clear_shared_data", "{key:'k'}");
        assertNull(prefs().getString("k", null));
        // A cleared key reads back as an empty string.
        call(w, "get_shared_data", "{key:'k'}");
        assertEquals(cb(""), lastJs(w));
    }

    @Test
    public void queueWaitsForHandlerJob() throws Exception {
        main();
        WebView w = webView(page());
        BKJSInterface b = bridge(w);
        // JsBridge is called directly with URL-encoded params and two callback ids, a and b.
        b.JsBridge("set_shared_data", "a", Uri.encode("{key:'q',value:'1'}"));
        b.JsBridge("get_shared_data", "b", Uri.encode("{key:'q'}"));
        // After both calls one action is still in actionQueue and nothing has been written, so the
        // actions wait for the looper; idle then runs them in order, and b reads the value a
        // wrote.
        assertEquals(1, b.actionQueue.size());
        assertNull(prefs().getString("q", null));
        idle();
        assertTrue(b.actionQueue.isEmpty());
        assertEquals("javascript:BKBridge.ResultCallBack('b','1')", lastJs(w));
    }

    /** The values of the single-quoted JS literals in js, read as JS reads them; a raw newline fails. */
    static List<String> literals(String js) {
        List<String> out = new ArrayList<String>();
        StringBuilder s = null;
        for (int i = 0; i < js.length(); i++) {
            char c = js.charAt(i);
            // Outside a literal every character except a quote is skipped.
            if (s == null) {
                if (c == '\'') s = new StringBuilder();
            } else if (c == '\'') {
                out.add(s.toString());
                s = null;
            } else if (c == '\n' || c == '\r') {
                fail("raw line break in " + js);
            } else if (c != '\\') {
                s.append(c);
            } else if ((c = js.charAt(++i)) == 'u') {
                s.append((char) Integer.parseInt(js.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                // \n and \r become line breaks, and any other escaped character is taken as it is,
                // so \' gives ' and \\ gives \.
                s.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            }
        }
        // A literal still open at the end fails the test.
        assertNull(s);
        return out;
    }

    @Test
    public void valuesSentBackAreEscaped() throws Exception {
        main();
        // The value holds a single quote, a backslash, a double quote, a newline, a closing script
        // tag and a percent escape, each of which could end or change the literal if sent
        // unescaped.
        String v = "a'b\\c\"d\ne</script>%41";
        BKWebViewActivity p = page();
        WebView w = webView(p);
        prefs().edit().putString("k", v).commit();
        // The callback id carries a quote and a backslash too, so both the id and the value must
        // be escaped.
        bridge(w).JsBridge("get_shared_data", "c'1\\", Uri.encode("{key:'k'}"));
        String js = lastJs(w);
        assertTrue(js.startsWith("javascript:BKBridge.ResultCallBack('") && js.endsWith("')"));
        // Reading the two literals back as JavaScript would must give the id and the value
        // unchanged.
        assertEquals(Arrays.asList("c'1\\", v), literals(js));

        call(w, "new_page", "{url:'http://h/b',title:'乙'}");
        Intent i = shadowOf(p).getNextStartedActivity();
        BKWebViewActivity q = open(i);
        // fastjson encodes v so the go_back data is valid JSON before the app escapes it.
        call(webView(q), "go_back", JSON.toJSONString(java.util.Collections.singletonMap("data", v)));
        deliver(p, i, q);
        js = lastJs(w);
        assertTrue(js.startsWith("javascript:dataFromBack('") && js.endsWith("')"));
        assertEquals(v, JSON.parseObject(literals(js).get(0)).getString("data"));
    }
}
