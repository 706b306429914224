/*
 * Loads the coupon status of one automation with the stored user's access token and reports either
 * an AutomationCouponStatus or a translated server error. doInBackground builds the couponStatus
 * URL and calls HttpRichieste.getAutomazioneCouponsStatus. onPostExecute checks the body for an
 * error object and otherwise maps the whole body with Gson, cancelling the dialog on every branch.
 * The dialog is created even when hidden, so those cancel calls always have one.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import entita.AutomationCouponStatus;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.HashMap;
import java.util.Locale;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusCouponsAutomazione extends AsyncTask <String, Void, HashMap> {
    private final Context context;
    private final String automationId;
    private final Response response;
    private final boolean show_dialog;
    Dialog dialog;
    String url;

    public GetStatusCouponsAutomazione( Context context, Response response, String automationId, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.automationId = automationId;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = Utils.createDialog(context, "");
        if(show_dialog)
            dialog.show();
    }

    @Override
    protected HashMap doInBackground(String... par) {

        // url holds the base endpoint that the callback receives; the id, path and token are
        // appended only for the request.
        url = Utils.API_GET_AUTOMATION_COUPON_STATUS;

        // Read from preferences on the background thread, so a user must already be stored.
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

        return HttpRichieste.getAutomazioneCouponsStatus(url + automationId + "/couponStatus" +  "?access_token="+ utente.getToken());
    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);
        if(hashMap != null){
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");
            Log.i("response reg", code+" "+response_str);
            if(response_str!=null){
                try {
                    JSONObject jsonObject = new JSONObject(response_str);

                    if(jsonObject.has("error")){
                        JSONObject jsonObjectError = jsonObject.getJSONObject("error");

                        // The key is the default locale's language name as displayed in that
                        // locale, so the server's error object must have an entry under that name;
                        // otherwise getString throws and the generic error is sent.
                        String key = Locale.getDefault().getDisplayLanguage();

                        String errore = jsonObjectError.getString(key);
                        // The server text is then treated as a key and mapped to a message by
                        // MyApplication.getMessageFromKey.
                        errore = ((MyApplication) context.getApplicationContext()).getMessageFromKey(errore);

                        if(this.response != null){
                            this.response.onComplete(code, null, errore, url);
                        }

                    }else {

                        Gson gson = new Gson();
                        // The full body, not a nested field, is mapped onto
                        // AutomationCouponStatus, and the callback's message slot carries the
                        // fixed text getAutomazione.
                        AutomationCouponStatus esito = gson.fromJson(response_str, AutomationCouponStatus.class);

                        if (this.response != null){
                            this.response.onComplete(code, esito, "getAutomazione", url);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if(response!=null) {
                        response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                dialog.cancel();
            }else{

                if(response!=null) {
                    response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }
        }else{

            if(response!=null) {
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }

    }
}
