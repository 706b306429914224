/*
 * Scans QR codes continuously with the camera and sends each decoded text, with the automation id
 * from the intent, to AssociaCoupon to link a coupon. The scanner is paused while a request is
 * pending and resumed by onComplete on failure. On success a dialog appears whose button closes
 * the screen. onResume and onPause tie the camera to the activity lifecycle.
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import backend.AssociaCoupon;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import interfacce.Response;

import java.util.List;

import model.MyTextView;
import model.Utils;

import scanner.MyDecoratedQrCodeView;

public class QrCodeScanActivity extends AppCompatActivity  implements Response {

    private MyDecoratedQrCodeView barcodeView;
    private String idAutomation;
    private QrCodeScanActivity context;
    Dialog dialog_succes;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // Offline, the view is not paused, so decoding keeps running and the toast can repeat
            // for every code read.
            if(!Utils.isOnline(context)){

                Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                return;
            }

            if(result.getText() != null){
                barcodeView.setStatusText(result.getText());
                // Pausing stops further callbacks while the request is pending, so one code
                // produces one request.
                barcodeView.pause();
                new AssociaCoupon(context, QrCodeScanActivity.this, result.getText(), idAutomation, false).execute("");
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);

        // getStringExtra gives null when the extra is missing; the value is passed to
        // AssociaCoupon as it is.
        idAutomation =getIntent().getStringExtra("automationIdExtra");

        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        barcodeView = (MyDecoratedQrCodeView)findViewById(R.id.barcode_scanner);
        barcodeView.decodeContinuous(callback);

        MyTextView text_left = (MyTextView)findViewById(R.id.text_left);
        text_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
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
    public void onComplete(int responseCode, Object obj, String responseMessage, String apiName) {
        // Only coupon-association replies are handled; any other API name is ignored.
        if(apiName==Utils.API_ASSOCIA_COUPON){
            if(responseCode==200){
                // A 200 reply with a null object counts as a refusal: a toast is shown and
                // scanning resumes.
                if(obj!=null) {

                    dialog_succes = Utils.createDialogSucces(context, getResources().getString(R.string.coupon_associato), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog_succes.dismiss();
                                    finish();
                                }
                            });
                    dialog_succes.show();

                } else {
                    Toast.makeText(this.context, R.string.impossibile_associare_coupon, Toast.LENGTH_SHORT).show();

                    barcodeView.resume();

                }

            } else {
                // On a non-200 reply the server message is toasted, shown as "null" when it is
                // null, and the scanner resumes for another try.
                Toast.makeText(this.context, ""+responseMessage, Toast.LENGTH_SHORT).show();

                barcodeView.resume();

            }

        }

    }
}
