package cn.fenrizo.tonganfangdong.backFlow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pages are opened with plain startActivity(...), and still report their result codes to the
 * page that opened them: every start is made as a start for result.
 */
public class BaseBackFlowActivity extends AppCompatActivity {

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startActivityForResult(intent, BackFlow.REQUEST_CODE, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BackFlow.passOn(this, resultCode, data);
    }
}
