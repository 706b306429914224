/*
 * Creates a group by posting a caller-supplied JSON string to Utils.API_CREA_GRUPPO with the
 * stored user's access token. On a successful reply, onPostExecute parses the returned object into
 * a Gruppo, appends it to the user's group list, saves the user back to preferences and hands the
 * new group to Response.onComplete. Errors arrive as a key that MyApplication translates into a
 * message. Parse failures, an empty body and a null result all produce the generic error text. The
 * dialog is dismissed only if it is currently showing.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Gruppo;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreaGruppo extends AsyncTask<String, Void, HashMap> {

    /**
     * This is the request body, sent as given; inside onPostExecute a local holding the parsed
     * reply shadows this field.
     */
    String json;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;


    public CreaGruppo(Context c, Response response, String json, boolean showDialog) {

        this.response = response;
        this.context = c;
        this.json = json;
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

        this.url = Utils.API_CREA_GRUPPO;

        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

        HashMap result = HttpRichieste.postWithJson(this.url + "?access_token=" + utente.getToken(), this.json);


        return result;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response creaGruppo", httpCode + " " + risposta);

            if (risposta != null) {
                try {
                    JSONObject json = new JSONObject(risposta);
                    if (json.has("error")) {
                        // Here "error" is read as a plain string key and resolved through
                        // MyApplication.getMessageFromKey, so the application object must be a
                        // MyApplication.
                        String error = json.getString("error");
                        error = ((MyApplication) context.getApplicationContext()).getMessageFromKey(error);

                        if (response != null)
                            response.onComplete(httpCode, null, error, url);
                    } else {

                        // Any reply without "error" is treated as a group object. The stored user
                        // is then reloaded and given a fresh copy of its group list with the new
                        // group added.
                        Gruppo gruppo = Utils.parseGroupFromJSONObject(json);
                        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
                        ArrayList<Gruppo> gruppi = new ArrayList<Gruppo>(utente.getGruppi());
                        gruppi.add(gruppo);
                        utente.setGruppi(gruppi);
                        Utils.storeObject(context, utente);

                        if (response != null)
                            response.onComplete(httpCode, gruppo, "", url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (response != null)
                        response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }

                // isShowing covers the case where show_dialog was false and the dialog was never
                // displayed.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } else {
                if (response != null)
                    response.onComplete(httpCode, null,
                            context.getResources().getString(R.string.verificato_un_errore),
                            url);

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        } else {
            if (response != null)
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
