/*
 * Keeps at most one horizontal progress dialog in a static field. Showing a new one first
 * dismisses the old one. setProgress takes a percent, since max is 100, and does nothing when no
 * dialog is shown. cancel dismisses the dialog and forgets it.
 */
package cn.fenrizo.tonganfangdong.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class HProgressDialogUtils {
    private static ProgressDialog progressDialog;

    public static void showHorizontalProgressDialog(Context context, String title, boolean cancelable) {
        cancel();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    public static void cancel() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
