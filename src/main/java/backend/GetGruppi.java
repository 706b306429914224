/*
 * Fetches the user's groups with their access token, parses each JSON array element into a Gruppo,
 * writes the list into the passed user, persists that user and returns the list through the
 * callback. onPostExecute sends the localized generic error for an unparsable body, a null body or
 * a null result map. It closes the optional dialog on every path.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class GetGruppi extends AsyncTask <String, Void, HashMap> {
    Context context;
    Utente utente;
    String email;
    String password;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;

    public GetGruppi( Context context, Response response, boolean show_dialog, Utente utente){
        this.response = response;
        this.context = context;
        this.show_dialog = show_dialog;
        this.utente = utente;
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
        url = Utils.API_GET_GRUPPI;

        // Only the base endpoint stays in url, which is what the callback receives.
        return HttpRichieste.getGenerico(url + "?access_token=" + utente.getToken());
    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);

        if (hashMap != null) {
            // The cast unboxes the Integer stored under httpCode, so a non-null result map must
            // carry that key.
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");
            Log.i("response gruppi", code + " " + response_str);
            if (response_str != null) {
                try {
                    ArrayList<Gruppo> gruppi = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(response_str);

                    // An empty array yields an empty list that still replaces the user's groups
                    // and is stored.
                    for (int i = 0; i < jsonArray.length(); i += 1) {
                        Gruppo gruppo = Utils.parseGroupFromJSONObject(jsonArray.getJSONObject(i));
                        gruppi.add(gruppo);
                    }

                    //aggiorno l'utente nelle sharedpreferences
                    utente.setGruppi(gruppi);
                    // The whole passed user object is stored rather than one reread from
                    // preferences, so any of its fields that differ from the saved copy overwrite
                    // it.
                    Utils.storeObject(context, utente);

                    response.onComplete(code, gruppi, context.getString(R.string.verificato_un_errore), url);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (response != null) {
                        response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                closeDialog();

            } else {
                if (response != null) {
                    response.onComplete(code, null, context.getString(R.string.verificato_un_errore), url);
                }
                closeDialog();
            }
        } else {
            if (response != null) {
                // With no result map there is no HTTP code, so the callback gets 500.
                response.onComplete(500, null, context.getString(R.string.verificato_un_errore), url);
            }
            closeDialog();
        }
    }

    private void closeDialog() {
        if (dialog != null)
            dialog.cancel();
    }
}
