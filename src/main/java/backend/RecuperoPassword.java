/*
 * Requests a password reset for an email through HttpRichieste.recuperoPassword at
 * Utils.API_RECUPERO_PASSWORD and reports a Boolean outcome. Unlike the other tasks here, the
 * payload is a Boolean on every path. Success comes from the reply's esito flag rather than from
 * the absence of an error key. Error keys are turned into messages by MyApplication.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecuperoPassword extends AsyncTask<String, Void, HashMap> {
    String password;
    String email;
    boolean show_dialog;
    Response response;
    Context context;
    Dialog dialog;
    String url;

    public RecuperoPassword(Context context, Response response, String email, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.email = email;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = Utils.createDialog(context, "");
        if(show_dialog){
        dialog.show();}
    }

    @Override
    protected HashMap doInBackground(String... params) {
        url = Utils.API_RECUPERO_PASSWORD;
        HashMap map = HttpRichieste.recuperoPassword(url, email);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if(map!=null){
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response reg",httpErrorCode+" "+risposta);
            // new Boolean(String) is true only for the text "true" in any letter case, and false
            // for anything else, null included. So a bare "true" body, which new JSONObject
            // rejects, still reaches the catch below with esitoT true.
            Boolean esitoT = new Boolean(risposta);
            if(risposta!=null){
                try {
                    JSONObject jsonObject = new JSONObject(risposta);
                    Boolean esito = false;
                    if(jsonObject.has("esito")) {
                        esito = jsonObject.getBoolean("esito");
                    }
                    // A false or missing esito reads the error key. If that key is absent,
                    // getString throws and the catch reports the generic message with esitoT.
                    if(!esito){
                        String error_id = jsonObject.getString("error");
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        String errorMessage = myApplication.getMessageFromKey(error_id);
                        if(response!=null) {
                            response.onComplete(httpErrorCode, esito, errorMessage, url);
                        }
                    } else {
                        if(response!=null) {
                            response.onComplete(httpErrorCode, esito, "", url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(response!=null) {
                        response.onComplete(httpErrorCode, esitoT, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                dialog.cancel();
            } else {
                if(response!=null) {
                    response.onComplete(httpErrorCode, esitoT, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }

        }else{
            if(response!=null) {
                // With no map, the result is code 500 with a false payload, so callers always
                // receive a Boolean.
                response.onComplete(500, false, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
