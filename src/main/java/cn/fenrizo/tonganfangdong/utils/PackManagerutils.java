/*
 * Reads this app's versionName from the package manager, answering an empty string when the
 * package lookup fails.
 */
package cn.fenrizo.tonganfangdong.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackManagerutils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("xs", "getVersionName:" + e);
            return "";
        }
    }
}
