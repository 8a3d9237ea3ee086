/*
 * Forwards any broadcast it receives to jsInterface.wxPayComplete when the receiving context is a
 * BKWebViewActivity; in any other context it only logs.
 */
package cn.fenrizo.tonganfangdong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("xs","======MyBroadcastReceiver："+context);
        if (context instanceof BKWebViewActivity) {

            BKWebViewActivity a = (BKWebViewActivity)context;
            a.jsInterface.wxPayComplete();

        }
    }
}
