/*
 * Scans barcodes continuously and sends each decoded text to AssociaAdAutomazione, with this
 * activity as the Response that gets the result. A decode only goes on when the device is online
 * and the text is non-null; scanning is paused while the request runs. onComplete then either
 * shows a success dialog that returns RESULT_OK to the caller, or shows a toast and resumes
 * scanning so another code can be tried. onResume and onPause tie the scanner to the activity
 * lifecycle.
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import backend.AssociaAdAutomazione;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import interfacce.Response;

import java.util.List;

import model.MyTextView;
import model.Utils;

import scanner.MyDecoratedBarcodeView;

public class ScanActivity extends AppCompatActivity implements Response {

    MyDecoratedBarcodeView barcodeView;
    Context context;
    Dialog dialog_succes;
    /**
     * decodeContinuous calls this for each decode; when offline it returns before pausing, so
     * scanning keeps running and the toast can repeat for later decodes.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(!Utils.isOnline(context)) {
                Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                return;
            }

            if(result.getText() != null) {
                barcodeView.setStatusText(result.getText());
                // Pausing before the request stops further decodes from starting duplicate
                // requests while one is in progress.
                barcodeView.pause();
                new AssociaAdAutomazione(context, ScanActivity.this, result.getText(), true).execute("");
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Kept so the anonymous callback and listeners can reach the activity as a Context.
        context = this;


       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        barcodeView = (MyDecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.decodeContinuous(callback);


        MyTextView text_left = (MyTextView) findViewById(R.id.text_left);

        // Closes the screen without setting a result, so the caller sees the default cancel
        // result.
        text_left.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scanner must be resumed here and paused in onPause, or the camera keeps running
        // while the activity is in the background.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }


    @Override
    public void onComplete(int statusCode, Object response, String message, String type) {

        // Only replies tagged with this API type are handled; any other type leaves the scanner
        // paused.
        if(type == Utils.API_ASSOCIA_AD_AUTOMAZIONE_BY_LINK){
            if (statusCode == 200) {

                if (response != null) {

                    dialog_succes = Utils.createDialogSucces(context, context.getResources().getString(R.string.automazione_associata), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_succes.dismiss();
                            // The "scan" extra set to "ok" plus RESULT_OK lets the calling
                            // activity detect a successful association.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("scan", "ok");
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                    dialog_succes.show();
                }else{
                    Toast.makeText(context, R.string.impossibile_associare_automazione, Toast.LENGTH_SHORT).show();
                    // Resuming lets the user scan another code after a failed association.
                    barcodeView.resume();
                }


            } else {
                // Prefixing with "" turns a null message into the text "null" instead of throwing.
                Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
                barcodeView.resume();
            }
        }

    }
}
