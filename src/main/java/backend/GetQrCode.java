/*
 * Requests a QR code for one automation, optionally scoped to a group, using the token of the user
 * stored in preferences and extra query text passed to execute. doInBackground picks the URL form
 * by whether gruppo is null, then overwrites url with a qrCode tag that onPostExecute hands to
 * every callback. On success the callback gets the qr string; on a server error it gets a message
 * chosen through a localized key, and otherwise the generic localized error.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Gruppo;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQrCode extends AsyncTask <String, Void, HashMap> {
    Context context;
    String id_automazione;
    Response response;
    boolean show_dialog;
    Gruppo gruppo;

    Dialog dialog;
    String url;

    public GetQrCode( Context context, Response response, String id_automazione, Gruppo gruppo, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.id_automazione = id_automazione;
        this.show_dialog = show_dialog;
        this.gruppo = gruppo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog) {
            dialog = Utils.createDialog(context, "");
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... par) {
        // execute must be given at least one string; the first one is appended verbatim after & as
        // further query parameters.
        final String parameters = par[0];

        url = Utils.API_GET_QR_AUTOMAZIONE;
        HashMap response_param;

        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

        if(gruppo == null) {
            // With id 7, token T and parameters p=1 this requests base + 7/qr?access_token=T&p=1;
            // with a group of id 3 the path becomes 7/qr/3 instead.
            response_param = HttpRichieste.getGenerico( url + id_automazione + "/qr" + "?access_token="+ utente.getToken() + "&" + parameters);
        }else{
            response_param = HttpRichieste.getGenerico( url + id_automazione + "/qr/" + gruppo.getId() + "?access_token="+ utente.getToken() + "&" + parameters);

        }

        // Set after the request, so the callback gets base + qrCode rather than the requested
        // address.
        url = url + "qrCode";

        return response_param;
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
                        // If error is not an object this throws JSONException, and the catch sends
                        // the generic error.
                        JSONObject jsonObjectError = jsonObject.getJSONObject("error");

                        String key = context.getResources().getString(R.string.chiave_errore);

                        // The text of the whole error value is the fallback message when the
                        // localized key is absent.
                        String errore = jsonObject.getString("error");

                        if (jsonObjectError.has(key)){
                            errore = jsonObjectError.getString(key);

                        }

                        if(this.response != null){
                            this.response.onComplete(code, null, errore, url);
                        }

                    }else {

                        String qr = null;
                        // A body with neither error nor qr still counts as success, with null
                        // data.
                        if (jsonObject.has("qr")) {
                            qr = jsonObject.getString("qr");
                        }

                        if (this.response != null){
                            this.response.onComplete(code, qr, "", url);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if(response!=null) {
                        response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }

                closeDialog();
            }else{

                if(response!=null) {
                    response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                closeDialog();
            }
        }else{

            if(response!=null) {
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            closeDialog();
        }

    }

    private void closeDialog() {
        if (dialog != null)
            dialog.cancel();
    }
}
