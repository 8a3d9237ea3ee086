/*
 * On a LOGIN_SUCCESS_BROADCAST action, calls loginSuccess on the main activity stored in the
 * application object; other actions are only logged.
 */
package cn.fenrizo.tonganfangdong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TAReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        Log.d("xs1","on receive action="+intent.getAction());

        if (intent.getAction().equals(BKTools.LOGIN_SUCCESS_BROADCAST)) {
            BKApplication.getInstance().mainActivity.loginSuccess();
        }
    }
}
