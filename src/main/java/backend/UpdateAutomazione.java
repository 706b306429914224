/*
 * Sends an edited automation to the server as a JSON body and reports the outcome through a
 * Response callback. onPreExecute builds a progress dialog on the UI thread, doInBackground makes
 * the HTTP call with the stored user's token, and onPostExecute turns the returned map into an
 * onComplete call and then dismisses the dialog. The url field is written in the background step
 * and read in the result step, so the work only holds together when run through execute.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Automazione;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAutomazione extends AsyncTask<String, Void, HashMap> {
    String json;
    Context context;
    Dialog dialog;
    Response response;
    Automazione automazione;
    boolean show_dialog;
    /**
     * Holds only the base endpoint, without the id or token, and this is the value each onComplete
     * receives.
     */
    String url;

    public UpdateAutomazione(Context context, Response response, Automazione automazione, String json, boolean show_dialog) {
        this.response = response;
        this.context = context;
        this.automazione = automazione;
        this.json = json;
        this.show_dialog = show_dialog;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created even when show_dialog is false, so the dismiss calls in
        // onPostExecute always have an object to act on.
        dialog = Utils.createDialog(context, "");
        if(show_dialog)
            dialog.show();
    }

    /**
     * The sUrl arguments are ignored. The address is Utils.API_UPDATE_AUTOMAZIONE, then the
     * automation id, then the access_token query of the user read from preferences. The map from
     * HttpRichieste, or null, is returned unchanged.
     */
    protected HashMap doInBackground(String... sUrl) {
        url = Utils.API_UPDATE_AUTOMAZIONE;
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
        HashMap ret = HttpRichieste.updateAutomazione(url+automazione.getId()+"?access_token="+utente.getToken(), json);

        if (ret != null) {
            int httpCode = (int) ret.get("httpCode");
            String risposta = (String) ret.get("risposta");
            return ret;
        }
        else
            return null;
    }

    /**
     * Success needs a JSON reply with esito true, reported as onComplete(httpCode, "", "", url). A
     * false or missing esito, unparsable text or a null reply body give the verificato_un_errore
     * text with the server's code. A null map gives code 500.
     */
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");
            Log.i("response update automazione", httpCode+" "+risposta);
            if (risposta != null) {
                try {
                    JSONObject jsonObject = new JSONObject(risposta);
                    if(jsonObject.has("esito")) {
                        if (jsonObject.getBoolean("esito"))
                            response.onComplete(httpCode, "", "", url);
                        else
                            response.onComplete(httpCode, null, context.getString(R.string.verificato_un_errore), url);
                    }
                    else
                        response.onComplete(httpCode, null, context.getString(R.string.verificato_un_errore), url);

                }
                catch (JSONException e) {
                    // A body that is not JSON, or an esito that cannot be read as a boolean, ends
                    // up here.
                    e.printStackTrace();
                    if (response != null) {
                        response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }

                dialog.dismiss();
            }
            else {
                if (response != null) {
                    response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore),url);
                }
                dialog.dismiss();
            }
        }
        else {
            if (response != null) {
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.dismiss();
        }
    }
}
