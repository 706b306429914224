/*
 * Fetches the people linked to the user's account, using their access token and
 * HttpRichieste.getAutomazioni on the people endpoint. Each element of the returned JSON array
 * becomes a Persona via Utils.parsePersonaFromJSONObject. The list replaces the passed user's
 * people, that user is saved to preferences, and the callback gets the list. Failure paths report
 * the localized generic error, and the dialog, which exists only when requested, is closed through
 * a null-checked helper.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Persona;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class GetPersone extends AsyncTask <String, Void, HashMap> {

    Context context;
    Utente utente;
    String email;
    String password;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;

    public GetPersone( Context context, Response response, boolean show_dialog, Utente utente){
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
        url = Utils.API_GET_PERSONE;

        // url keeps the base endpoint only; the token is appended just for the request.
        return HttpRichieste.getAutomazioni(url + "?access_token=" + utente.getToken());
    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);

        if (hashMap != null) {
            // The cast unboxes the Integer stored under httpCode, so a non-null result map must
            // carry that key.
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");
            Log.i("response persone", code + " " + response_str);
            if (response_str != null) {
                try {
                    ArrayList<Persona> persone = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(response_str);

                    // A parse failure on any element throws JSONException, so nothing is stored,
                    // elements parsed before it are discarded, and the callback gets null data
                    // with the generic error.
                    for (int i = 0; i < jsonArray.length(); i += 1) {
                        Persona persona = Utils.parsePersonaFromJSONObject(jsonArray.getJSONObject(i));
                        persone.add(persona);
                    }

                    //aggiorno l'utente nelle sharedpreferences
                    utente.setPersone(persone);
                    // The passed user, not one reread from preferences, is stored, replacing the
                    // saved copy as a whole.
                    Utils.storeObject(context, utente);

                    if (response != null) {
                        response.onComplete(code, persone, context.getString(R.string.verificato_un_errore), url);
                    }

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
