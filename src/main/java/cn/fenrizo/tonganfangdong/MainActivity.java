/*
 * Hosts the app's main screen: five tabs of local HTML pages, each shown in a web fragment inside
 * a pager, with a tab bar kept in step and a center button that opens a separate web activity. On
 * create it registers a login broadcast receiver and checks the stored token with the server. A
 * valid token or a later login result calls loginSuccess, which builds the tabs on its first call
 * and otherwise asks every page to refresh. Other code reaches this activity through the
 * application object to run JavaScript in a tab, find a fragment by page path, or open and close a
 * drawer-style filter page. Results from child screens arrive in onActivityResult and are handed
 * to the current tab's page as an escaped string through dataFromBack.
 */
package cn.fenrizo.tonganfangdong;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.fenrizo.tonganfangdong.backFlow.BaseBackFlowActivity;
import cn.fenrizo.tonganfangdong.entity.TabEntity;

import com.alibaba.fastjson.JSONObject;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends BaseBackFlowActivity implements View.OnClickListener, BKBaseWebFragment.OnFragmentInteractionListener {

    /**
     * Time of the last back press that showed the exit hint; exit compares the next press against
     * it.
     */
    private long mExitTime;
    private CommonTabLayout mTabLayout;
    private ImageButton mTabCenter;
    /**
     * Index 2 is the center add-button slot. mTitles, both icon arrays and paths are read with the
     * same index, so they must stay the same length and order.
     */
    private String[] mTitles = {"首页", "房源", "", "消息", "我的"};

    private int[] mIconSelectIds = {
            R.drawable.icon_home_s, R.drawable.icon_search_s,
            R.mipmap.dot, R.drawable.icon_news_s, R.drawable.icon_me_s};
    private int[] mIconUnselectIds = {
            R.drawable.icon_home_un, R.drawable.icon_search_un,
            R.mipmap.dot, R.drawable.icon_news_un, R.drawable.icon_me_un};
    private String b_path = "file:///android_asset/web/views/";
    /**
     * Each entry's index is its tab index; getWebForPath searches this array to map a page path to
     * a tab fragment.
     */
    private String[] paths = {b_path + "fangdong/index/index.html", b_path + "fangdong/housing_resource/list.html", "", b_path + "fangdong/index/news.html", b_path + "fangdong/mine/index.html"};
    private ViewPager mViewPager;

    /**
     * Stays empty until the first loginSuccess, which fills it once; lookups that check its size
     * rely on that.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();


    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private int mineViewCount = 0;

    public Boolean isDrawerModel = false;
    /**
     * Holds the drawer page added by openFilterPage so filterSubmit can remove it; it is null when
     * no filter page is open.
     */
    private BKBaseWebFragment filterFragment = null;
    public IWXAPI msgApi = null;
    Context mContext = this;
    /**
     * Last real page shown. onPageSelected compares it with the center slot to tell which way the
     * user was moving.
     */
    private int prePosition = 0;
    Random mRandom = new Random();
    private TAReceiver receiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();


        // Published on the application object so TAReceiver can call loginSuccess.
        BKApplication.getInstance().mainActivity = this;
        receiver = new TAReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BKTools.LOGIN_SUCCESS_BROADCAST);
        // The matching unregister is in onDestroy.
        this.registerReceiver(receiver, filter);

        // Tabs are not built here; they wait until the token check or a login result calls
        // loginSuccess.
        checkTokenValid();

        //判读权限
        if(Build.VERSION.SDK_INT >= 23)
        {
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasWritePermission != PackageManager.PERMISSION_GRANTED)
            {
                boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(shouldProvideRationale)
                {
                    // When a rationale should be shown, the code only logs and makes no request.
                    Log.d("xs","=========g=============");
                }
                else
                {
                    // Request code 123 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted: nothing to do
                } else {
                    // Only a denial is recorded; a grant leaves the application flag as it was.
                    BKApplication.getInstance().hasWritePermission = false;
                }
                return;
            }
    }

    /**
     * Calls bk_reload_page in every tab page; fragments whose web view is not yet created are
     * skipped.
     */
    private void updateAllPage()
    {
        if(mFragments.size() > 0) {

            for (int i = 0;i < mFragments.size();i++)
            {
                BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(i);
                if(f != null && f.mWebView != null)
                {
                    f.mWebView.loadUrl("javascript:bk_reload_page()");
                }
            }

        }
    }

    /**
     * On the first call it creates the tab entities and fragments, wires the center button, pager
     * and tab bar. On later calls it only calls bk_update_page in each created page and returns,
     * so a repeated login makes each page run bk_update_page and then bk_reload_page.
     */
    private void initTabPages() {

        if(mFragments.size() > 0) {

            for (int i = 0;i < mFragments.size();i++)
            {
                BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(i);
                if(f != null && f.mWebView != null)
                {
                    f.mWebView.loadUrl("javascript:bk_update_page()");
                }
            }
            return;
        }

        for (int i = 0;i < mTitles.length;i ++)
        {
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
            BKBaseWebFragment f = new BKBaseWebFragment();
            f.path = paths[i];
            f.title = mTitles[i];
            // The adapter's getItem sets this back to false before the fragment is shown.
            f.showMenuBtn = true;
            mFragments.add(f);

        }


        mTabCenter = (ImageButton) findViewById(R.id.tab_main_center);
        mTabCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The center button never switches pages; it opens the add-listing page in a new
                // activity.
                String path = b_path + "fangdong/house_resource/new.html";
                Intent i = new Intent(mContext, BKWebViewActivity.class);
                i.putExtra("path", path);
                i.putExtra("title", "新增房源");
                startActivity(i);
            }
        });

        mTabLayout = (CommonTabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));


        initTabLayout();

    }



    /**
     * Needs mViewPager set and mTabEntities filled first. Tab taps drive the pager, and page
     * changes drive the tab bar back.
     */
    private void initTabLayout() {


        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("xxx","pppp:"+position);
                // the center slot is a button, not a page: skip over it
                if(position == 2)
                {
                    // Example: swiping from page 1 lands on 2, and 1 < 2 moves on to 3. Swiping
                    // back from 3 lands on 2, and 3 > 2 moves on to 1.
                    if(prePosition < position)
                    {
                        prePosition = 3;
                        mViewPager.setCurrentItem(prePosition);
                        mTabLayout.setCurrentTab(prePosition);
                    }
                    else
                    {
                        prePosition = 1;
                        mViewPager.setCurrentItem(prePosition);
                        mTabLayout.setCurrentTab(prePosition);
                    }

                }
                else {

                    // Record the real page so the next landing on the center slot knows the
                    // direction.
                    prePosition = position;
                    mTabLayout.setCurrentTab(position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mViewPager.setCurrentItem(0);

    }



    //适配器
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        /**
         * Runs each time the pager creates a page: it overwrites path and title, hides the menu
         * button and loads the URL. Tabs 0 and 4 also hide the navigation bar.
         */
        @Override
        public Fragment getItem(int position) {

            BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(position);
            f.path = paths[position];
            f.title = mTitles[position];
            f.showMenuBtn = false;

            f.loadURL();

            if(position == 0 || position == 4)
            f.navigationVisible(false);

            return f;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {

        super.onActivityResult(requestCode, resultCode, i);
        // Dispatches on resultCode, not requestCode. RES_GO_BACK and RES_ENTERPRISE_AUTHEN_COMPLETE
        // pass "params" to the current tab's page. RES_ENTERPRISE_AUTHEN_COMPLETE falls back to
        // loginSuccess when no tabs exist yet, and RES_LOGIN_SUCCESS always runs it.
        switch(resultCode){
            case BKTools.RES_GO_BACK:
                if(i != null)
                {
                    final String params = escapeJsString(Uri.decode(i.getStringExtra("params")));

                    BKBaseWebFragment f = getCurrentWebFrom();
                    if(f != null)
                    {
                        final BKBaseWebFragment web = f;
                        // post queues the JavaScript call on the web view's thread instead of
                        // running it inside this callback.
                        web.mWebView.post(new Runnable() {
                            public void run() {
                                web.mWebView.loadUrl("javascript:dataFromBack('"+params+"')");
                            }
                        });
                    }


                }
                break;
            case BKTools.RES_LOGIN_SUCCESS:
                loginSuccess();
                break;
            case BKTools.RES_ENTERPRISE_AUTHEN_COMPLETE:
                if(i != null) {
                    final String params2 = escapeJsString(Uri.decode(i.getStringExtra("params")));
                    BKBaseWebFragment f2 = getCurrentWebFrom();
                    if(f2 != null)
                    {
                        final BKBaseWebFragment web = f2;
                        web.mWebView.post(new Runnable() {
                            public void run() {
                                web.mWebView.loadUrl("javascript:dataFromBack('"+params2+"')");
                            }
                        });
                    }
                    else
                    {

                        loginSuccess();
                    }
                }
                break;
        }
        // This check is separate from the switch above. Request 188 is the picture selector's
        // result, and only the first picked item is uploaded.
        if (resultCode == RESULT_OK) {

            List<LocalMedia> selectList;

            switch (requestCode) {
                case 188:
                    // 图片选择
                    selectList = PictureSelector.obtainMultipleResult(i);
                    Log.d("xs1","=========getPath:"+selectList.get(0).getPath());
                    BKTools.uploadImage(this,selectList.get(0).getPath());

                    break;
            }
        }


    }

    /**
     * Shows a loading view and posts the stored token as a Bearer header to the user-detail
     * endpoint with caching off. A status of "success" leads to loginSuccess. Any other status, a
     * parse failure or a network error opens the login page. Both callbacks remove the loading
     * view.
     */
    private void checkTokenValid()
    {
        BKTools.showLoading(this);
        String token = BKTools.getToken(this);
        Log.d("xs","=========Authorization===========");
        OkGo.<String>post(BKTools.ROOT_URL+BKTools.URL_USER_DETAIL)//
                .tag(this)//
                .headers("Authorization","Bearer "+token)//
                .cacheMode(CacheMode.NO_CACHE)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        BKTools.removeLoading(MainActivity.this);
                        try {

                            JSONObject j = JSONObject.parseObject(response.body());

                            // A missing status field makes getString return null and equals throw,
                            // which the catch turns into showLogin.
                            if(!j.getString("status").equals("success"))
                            {
                                showLogin();
                            }
                            else
                            {
                                loginSuccess();
                            }

                        }
                        catch (Exception e)
                        {
                            showLogin();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.d("xs","error");
                        BKTools.removeLoading(MainActivity.this);
                        showLogin();

                    }
                });
    }

    /**
     * Login runs in a separate activity. A RES_LOGIN_SUCCESS result or LOGIN_SUCCESS_BROADCAST
     * later brings control back to loginSuccess.
     */
    private void showLogin()
    {
        Intent i = new Intent(this,BKWebViewActivity.class);
        String lpath = "file:///android_asset/web/views/fangdong/login.html";
        i.putExtra("path",lpath);
        i.putExtra("title", "登录");
        startActivity(i);
    }

    /**
     * Targets the pager's current item, so the tabs must already be built.
     */
    public void executeJS(String js)
    {
        BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(mViewPager.getCurrentItem());
        f.executeJS(js);
    }

    public void navigationVisible(boolean visible,String path)
    {
        BKBaseWebFragment f = getWebForPath(path);
        f.navigationVisible(visible);
    }

    public void executeJS(String js,String path)
    {
        BKBaseWebFragment f = getWebForPath(path);
        f.executeJS(js);
    }

    /**
     * Uses the pager's index with no emptiness check, unlike getCurrentWebFrom, which uses the tab
     * bar's index and returns null before tabs exist.
     */
    public BKBaseWebFragment getCurrentWeb()
    {
        BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(mViewPager.getCurrentItem());
        return f;
    }

    /**
     * Returns the last fragment in the manager's list, such as an open filter page stacked over
     * the tabs.
     */
    public BKBaseWebFragment getTopWeb()
    {
        FragmentManager fm=this.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        BKBaseWebFragment f = (BKBaseWebFragment)fragments.get(fragments.size()-1);
        return f;
    }

    /**
     * Returns the fragment just below the top one, or null when fewer than two fragments exist.
     */
    public BKBaseWebFragment getLastTwoWeb()
    {
        FragmentManager fm=this.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if(fragments.size()>=2) {
            BKBaseWebFragment f = (BKBaseWebFragment) fragments.get(fragments.size() - 2);
            return f;
        }
        else
        return null;
    }


    /**
     * Checks the tab paths first, then every fragment in the manager. When several fragments
     * match, the last one wins, and it returns null when none match.
     */
    public BKBaseWebFragment getWebForPath(String path)
    {
        BKBaseWebFragment f = null;
        for(int i = 0;i < paths.length;i++)
        {
            if(paths[i].equals(path))
            {
                f = (BKBaseWebFragment) mFragments.get(i);
            }

        }
        if(f== null)
        {
            FragmentManager fm=this.getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            for(int i=0;i<fragments.size();i++)
            {
                BKBaseWebFragment temp_f = (BKBaseWebFragment)fragments.get(i);
                if(temp_f.path.equals(path))
                {
                    f = temp_f;
                }
            }
        }
        return f;
    }

    /**
     * Any index at or beyond the fragment count, including every index before the tabs are built,
     * gives null.
     */
    public BKBaseWebFragment getWebFromIndex(int index)
    {
        if(mFragments.size()<=index)
            return null;
        BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(index);
        return f;
    }

    public BKBaseWebFragment getCurrentWebFrom()
    {
        if(mFragments.size()<=0)
            return null;
        BKBaseWebFragment f = (BKBaseWebFragment) mFragments.get(mTabLayout.getCurrentTab());
        return f;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Pops the fragment back stack when it has entries; otherwise it defers to the double-press
     * exit.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fm=this.getSupportFragmentManager();

        List<Fragment> fragments = fm.getFragments();

        for(int i=0;i<fragments.size();i++)
        {
            boolean isDrawer = ((BKBaseWebFragment)fragments.get(i)).isDrawer;
        }

        if (fm.getBackStackEntryCount() > 0) {     //当后台堆栈存数数量大于0
            fm.popBackStack();                     //移除后台
        }
        else
        {

            exit();

        }
    }

    /**
     * The first press shows a hint and stamps the time. A second press within 1000 ms finishes the
     * activity and ends the process. Example: presses at t and t+800 exit, while t+1500 shows the
     * hint again.
     */
    public void exit()
    {
        if ((System.currentTimeMillis() - mExitTime) > 1000) {
            //弹出提示，可以有多种方式
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();

        } else {

            this.finish();
            System.exit(0);
        }
    }


    /**
     * Sends the escaped params to the page just below the top one, then removes the topmost
     * fragment with its own transaction.
     */
    public void drawerPopFragment(Intent i)
    {
        if(i != null) {
            final String params = escapeJsString(Uri.decode(i.getStringExtra("params")));
            getLastTwoWeb().mWebView.post(new Runnable() {
                public void run() {
                    getLastTwoWeb().mWebView.loadUrl("javascript:dataFromBack('"+params+"')");
                }
            });
        }


        FragmentManager fm=this.getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        t.remove(fragments.get(fragments.size()-1)).commit();

    }

    static String escapeJsString(String s)
    {
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing until initTabLayout has run, because mTabLayout is set only there.
     */
    public void setCurrentTab(int tab)
    {
        if(mTabLayout != null) {
            mViewPager.setCurrentItem(tab);
            mTabLayout.setCurrentTab(tab);
        }
    }

    /**
     * Runs on the UI thread because the network callback and TAReceiver can call it. Building or
     * updating the tabs comes before the reload, so on the first call the new fragments usually
     * have no web view yet and are skipped by updateAllPage.
     */
    public void loginSuccess()
    {
        runOnUiThread(new Runnable(){
            public void run() {
                initTabPages();
                updateAllPage();

            }
        });

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Slides a new fragment into the drawer container without addToBackStack. The back stack never
     * pops it; filterSubmit or drawerPopFragment take it out.
     */
    public void openFilterPage(String url,String title) {
        filterFragment = BKBaseWebFragment.newInstance(url, title);
        filterFragment.isDrawer = true;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out)
                .add(R.id.drawer_content_bkweb, filterFragment).commit();
    }

    /**
     * Sends the escaped JSON to the current tab's page, removes the open filter fragment if there
     * is one, and clears the drawer flag.
     */
    public void filterSubmit(JSONObject jsonItems) {
        BKBaseWebFragment f = getCurrentWebFrom();
        if (f != null) {
            f.executeJS("javascript:dataFromBack('" + escapeJsString(jsonItems.toJSONString()) + "')");
        }
        if (filterFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(filterFragment).commit();
            filterFragment = null;
        }
        isDrawerModel = false;
    }
}
