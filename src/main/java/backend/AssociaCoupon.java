/*
 * Redeems a scanned coupon code for an automation. The code goes into the path of
 * Utils.API_ASSOCIA_COUPON, the automation id is passed to HttpRichieste.associaCoupon, and the
 * stored user's token is appended as a query parameter. Execution follows the AsyncTask order: the
 * dialog in onPreExecute, the request in doInBackground, then onPostExecute parses the reply,
 * calls Response.onComplete once and cancels the dialog. The host must be a QrCodeScanActivity
 * whose application object is a MyApplication, since error keys are resolved through it.
 */
package backend;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.QrCodeScanActivity;
import it.valvabex.mykinggate.R;

import java.util.HashMap;
import java.util.Locale;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociaCoupon extends AsyncTask<String, Void, HashMap> {

    private final String qrcode;
    private final String automationId;
    private final Response response;
    String url;
    Dialog dialog;
    /**
     * This is typed as QrCodeScanActivity rather than Context, and it serves both as the dialog's
     * context and as the source of the application object.
     */
    private final QrCodeScanActivity context;
    private final boolean show_dialog;


    public AssociaCoupon(QrCodeScanActivity c, Response response, String qrcode, String automationId, boolean showDialog) {

        this.response = response;
        this.context = c;
        this.qrcode = qrcode;
        this.automationId = automationId;

        show_dialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is always created here, so the cancel calls in onPostExecute need no null
        // check.
        dialog = Utils.createDialog(context, "");
        if (show_dialog) {
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        this.url = Utils.API_ASSOCIA_COUPON;

        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

        // For a qrcode "ABC" the request goes to API_ASSOCIA_COUPON + "/ABC?access_token=" +
        // token; qrcode is inserted without any encoding.
        HashMap response = HttpRichieste.associaCoupon(this.url+"/"+qrcode+"?access_token=" + utente.getToken(), automationId);

        return response;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response reg", httpCode + " " + risposta);

            if (risposta != null) {
                try {
                    JSONObject json = new JSONObject(risposta);
                    if (json.has("error")) {
                        // The error object is keyed by the display name of the language from
                        // Locale.getDefault(). If the object has no entry for that name, getString
                        // throws and the generic message is sent instead.
                        String errorKey = json.getJSONObject("error").getString(Locale.getDefault().getDisplayLanguage());
                        String error = ((MyApplication)context.getApplicationContext()).getMessageFromKey(errorKey);

                        if (response != null)
                            response.onComplete(httpCode, null, error, url);
                    } else {

                        // status stays null unless the body carries a "status" field, and in that
                        // case its string value becomes the callback result.
                        String status = null;
                        if (json.has("status") && json.has("status")) {

                            status = json.getString("status");
                        }

                        if (response != null)
                            response.onComplete(httpCode, status, "", url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (response != null)
                        response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }

                dialog.cancel();
            } else {
                if (response != null)
                    response.onComplete(httpCode, null,
                            context.getResources().getString(R.string.verificato_un_errore),
                            url);
                dialog.cancel();
            }
        } else {
            if (response != null)
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            dialog.cancel();
        }
    }
}
