/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance
 * returns null before then; it sets OkGo up with a default OkHttpClient and holds app-wide fields
 * other classes read and write.
 */
package cn.fenrizo.tonganfangdong;

import android.app.Application;

import com.lzy.okgo.OkGo;

import okhttp3.OkHttpClient;

public class BKApplication extends Application {
    public MainActivity mainActivity = null;
    private static BKApplication instance;
    public boolean hasWritePermission = true;
    public String paySuccessSN = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        OkGo.getInstance().init(instance);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkGo.getInstance().setOkHttpClient(builder.build());
    }

    public static BKApplication getInstance() {
        return instance;
    }
}
