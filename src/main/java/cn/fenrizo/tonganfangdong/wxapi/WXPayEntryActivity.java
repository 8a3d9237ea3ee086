/*
 * Receives WeChat's callbacks for this app and turns a successful payment into the app's
 * pay-success broadcast. The SDK is created with the app id, and handleIntent reads the launching
 * intent and calls onResp for a response. onNewIntent does the same when the activity is reused.
 * onResp broadcasts only for a pay response with ERR_OK, which BKWebViewActivity's receiver
 * forwards to its page, and it finishes in every case.
 */
package cn.fenrizo.tonganfangdong.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.fenrizo.tonganfangdong.BKTools;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, BKTools.WEIXIN_APPID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("xs", "onPayFinish, type:" + resp.getType() + " errCode:" + resp.errCode + " errStr:" + resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendBroadcast(new Intent(BKTools.WX_PAY_SUCCESS_BROADCAST));
        }
        finish();
    }
}
