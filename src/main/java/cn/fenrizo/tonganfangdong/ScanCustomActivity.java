/*
 * Shows a full-screen barcode scanner and returns the first decoded text. decodeSingle makes the
 * view call barcodeResult once. That call sets result code RES_SCAN_QR_BACK with the text in extra
 * result and finishes, and BKWebViewActivity reads that pair in onActivityResult. The camera runs
 * only between onResume and onPause.
 */
package cn.fenrizo.tonganfangdong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class ScanCustomActivity extends AppCompatActivity implements BarcodeCallback {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        barcodeView.setStatusText("请将二维码放入框内");
        setContentView(barcodeView);
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        setResult(BKTools.RES_SCAN_QR_BACK, new Intent().putExtra("result", result.getText()));
        finish();
    }

    /**
     * Candidate points are ignored; only a full decode ends the scan.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
