/*
 * Associates the signed-in user with an automation identified by a link, by posting it to
 * Utils.API_ASSOCIA_AD_AUTOMAZIONE_BY_LINK with the access token of the user stored in
 * preferences. The AsyncTask runs the request in doInBackground. onPostExecute then turns the HTTP
 * code and body into one Response.onComplete call on the UI thread and cancels the progress
 * dialog. Server errors are passed on as localized text, a missing or unparsable body as the
 * generic error string, and a null result map as code 500.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import tool.ExtensionsKt;

public class AssociaAdAutomazione extends AsyncTask<String, Void, HashMap> {

    String link;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;


    public AssociaAdAutomazione(Context c, Response response, String link, boolean showDialog) {

        this.response = response;
        this.context = c;
        this.link = link;

        show_dialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = Utils.createDialog(context, "");
        if (show_dialog) {
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        // url is assigned here rather than in the constructor; AsyncTask runs onPostExecute only
        // after this method returns, so the callback sees it set.
        this.url = Utils.API_ASSOCIA_AD_AUTOMAZIONE_BY_LINK;

        // The token comes from the user object saved in preferences, so a user must have been
        // stored before the task runs.
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
        HashMap response = HttpRichieste.associaAdAutomazioneByLink(this.url + "?access_token=" + utente.getToken(), link);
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
                        JSONObject errorJ = json.getJSONObject("error");
                        // ExtensionsKt.getErrorLocalized turns the whole "error" object into
                        // display text, and that text is passed as the callback message.
                        String error = ExtensionsKt.getErrorLocalized(errorJ);

                        if (response != null)
                            response.onComplete(httpCode, null, error, url);
                    } else {


                        // Success is signalled through the result object, which is "" when the
                        // body has "esito" set to true and null otherwise. For example,
                        // {"esito":false} and {} both yield null, while a non-boolean "esito"
                        // throws and ends in the catch branch.
                        String esito = "";
                        if (!(json.has("esito") && json.getBoolean("esito"))) {
                            esito = null;
                        }

                        if (response != null)
                            response.onComplete(httpCode, esito, "", url);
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
