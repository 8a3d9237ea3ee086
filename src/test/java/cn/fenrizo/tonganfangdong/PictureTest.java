/*
 * Checks the picture actions: take_picture and take_pictures start an image picker for result, the
 * picked files are uploaded to the stub server, and the page's callback gets the stored names
 * joined by commas, while show_images and show_image open PhotoViewActivity. A test answers a pick
 * by handing the picker's result straight to the page; the callback or toast comes later, so the
 * tests poll with waitFor. The upload tests also cover a request failing on the network and a
 * token the server rejects.
 */
package cn.fenrizo.tonganfangdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.fenrizo.tonganfangdong.component.PhotoViewActivity;

import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class PictureTest extends AppTestBase {

    /**
     * Each file's content is its own name, so stored() can show which picked file ended up under
     * which uploaded name.
     */
    private static Uri image(String name) throws Exception {
        File f = new File(app().getFilesDir(), name);
        Files.write(f.toPath(), name.getBytes());
        return Uri.fromFile(f);
    }

    private static IntentForResult pick(BKWebViewActivity p, String action, String callbackId, String json) {
        bridge(webView(p)).JsBridge(action, callbackId, Uri.encode(json));
        idle();
        IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(188, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        return r;
    }

    /** Picks a.jpg and b.jpg on the page and answers the stored names the page gets. */
    private static String[] pickTwo(BKWebViewActivity p) throws Exception {
        final WebView w = webView(p);
        // take_pictures asks the picker to allow several selections.
        IntentForResult r = pick(p, "take_pictures", "many", "{\"needCompress\":0}");
        assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent data = new Intent();
        // The two URIs travel in ClipData, the form a multi-selection result takes, rather than in
        // setData.
        ClipData clip = ClipData.newRawUri("", image("a.jpg"));
        clip.addItem(new ClipData.Item(image("b.jpg")));
        data.setClipData(clip);
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, data);
        waitFor(() -> lastJs(w).startsWith("javascript:BKBridge.ResultCallBack('many',"));
        String js = lastJs(w);
        // The callback looks like javascript:BKBridge.ResultCallBack('many','n1,n2'); the text
        // between ",'" and the final "')" is split on commas.
        return js.substring(js.indexOf(",'") + 2, js.length() - 2).split(",");
    }

    /**
     * Reads an uploaded file's content from the stub server's upload directory.
     */
    private static String stored(String name) throws Exception {
        return new String(Files.readAllBytes(new File(server.uploadDir, name).toPath()));
    }

    @Test
    public void picksAreUploadedAndTheirNamesGoToThePage() throws Exception {
        loginToken();
        BKWebViewActivity p = page();
        // A single pick carries no EXTRA_ALLOW_MULTIPLE at all.
        assertFalse(pick(p, "take_picture", "one", "{\"needCompress\":1}").intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        String[] names = pickTwo(p);
        assertEquals(2, names.length);
        assertEquals("a.jpg", stored(names[0]));
        assertEquals("b.jpg", stored(names[1]));
    }

    @Test
    public void lastUploadLostOnTheNetworkStillAnswersTheOthers() throws Exception {
        loginToken();
        final AtomicInteger sent = new AtomicInteger();
        // The interceptor throws on the second request, so the second upload fails while the first
        // goes through.
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(c -> {
            if (sent.incrementAndGet() == 2) {
                throw new IOException("network down");
            }
            return c.proceed(c.request());
        }).build());
        String[] names = pickTwo(page());
        assertEquals(1, names.length);
        assertEquals("a.jpg", stored(names[0]));
    }

    @Test
    public void uploadWithUnknownTokenShowsTheServerError() throws Exception {
        // A token the server does not know, so the upload is rejected.
        app().getSharedPreferences(BKTools.APP_SHARED_NAME, 0).edit().putString("token", "unknown").commit();
        BKWebViewActivity p = page();
        final WebView w = webView(p);
        // Counting files beforehand shows that the rejected upload stored nothing.
        int stored = server.uploadDir.list().length;
        IntentForResult r = pick(p, "take_picture", "one", "{\"needCompress\":0}");
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(image("c.jpg")));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast());
        // The page is still answered, with an empty result.
        assertEquals("javascript:BKBridge.ResultCallBack('one','')", lastJs(w));
        assertEquals(stored, server.uploadDir.list().length);
    }

    @Test
    public void imagesOpenInTheViewerAtTheirIndex() throws Exception {
        BKWebViewActivity p = page();
        call(webView(p), "show_images", "{\"images\":[\"/a.jpg\",\"/b.jpg\",\"/c.jpg\"],\"index\":1}");
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"), i.getStringArrayListExtra("imgPaths"));
        Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class, i).setup().get();
        // The viewer's content root is its pager, one page per image, starting at the given index.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        call(webView(p), "show_image", "{\"imagePath\":\"/d.jpg\"}");
        i = shadowOf(p).getNextStartedActivity();
        // show_image sends a one-element list and position 0.
        assertEquals(new ArrayList<>(Arrays.asList("/d.jpg")), i.getStringArrayListExtra("imgPaths"));
        assertEquals(0, i.getIntExtra("currentPosition", -1));
    }
}
