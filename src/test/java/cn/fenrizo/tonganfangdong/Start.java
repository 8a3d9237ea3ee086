package cn.fenrizo.tonganfangdong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The start: launches the app against the stub API server and prints the page that opens. */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startMain();
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened != null) {
            System.out.println("打开页面: " + opened.getStringExtra("path") + "  标题: " + opened.getStringExtra("title"));
        } else {
            System.out.println("五个标签页: " + main.getCurrentWebFrom().path);
        }
    }
}
