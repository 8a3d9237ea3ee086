package cn.fenrizo.tonganfangdong.backFlow;

import android.app.Activity;
import android.content.Intent;

public class BackFlow {
    static final int REQUEST_CODE = 1001;
    /** Pages still to close after the one that asked. */
    private static int pagesToClose = 0;

    /**
     * Closes level pages, activity first. The page then on top receives the result that
     * activity has set.
     */
    public static void request(Activity activity, int level) {
        pagesToClose = level - 1;
        activity.finish();
    }

    static void passOn(Activity activity, int resultCode, Intent data) {
        if (pagesToClose > 0) {
            pagesToClose--;
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }
}
