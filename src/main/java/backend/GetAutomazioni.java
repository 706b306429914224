/*
 * Downloads the user's automations with their access token, merges in locally known state and log,
 * saves the result to shared preferences and returns the list to the caller. doInBackground builds
 * the tokened URL from the passed user. onPostExecute parses the JSON array with
 * Utils.parseAutomazioneFromJSONObject, copies fields from previous entries with matching ids,
 * then stores and reports the list. The progress dialog exists only when show_dialog is true, so
 * closing goes through a null-checked helper.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAutomazioni extends AsyncTask <String, Void, HashMap> {
    Context context;
    Utente utente;
    String email;
    String password;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;

    public GetAutomazioni( Context context, Response response, boolean show_dialog, Utente utente){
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
        // The callback later receives this base endpoint, not the address with the token.
        url = Utils.API_GET_AUTOMAZIONI;

        return HttpRichieste.getAutomazioni(url + "?access_token=" + utente.getToken());
    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);

        if (hashMap != null) {
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");

            Log.i("response automazioni", code + " " + response_str);

            if (response_str != null) {
                try {
                    ArrayList<Automazione> automazioni = new ArrayList<>();

                    List<Automazione> vecchie = new ArrayList<>();
                    // Snapshot of the automations held by the passed user, taken before the stored
                    // user is reloaded below.
                    vecchie.addAll(utente.getAutomazioni());

                    JSONArray jsonArray = new JSONArray(response_str);

                    for (int i = 0; i < jsonArray.length(); i += 1) {
                        Automazione automazione = Utils.parseAutomazioneFromJSONObject(jsonArray.getJSONObject(i));
                        // Matching is by id. If the server returns ids A and B and only A was
                        // known, A keeps its old stato and log while B keeps what the parser
                        // produced. A duplicated old id applies each match in turn, so the last
                        // one wins.
                        for (Automazione vecchia : vecchie) {
                            if (vecchia.getId().equals(automazione.getId())) {
                                automazione.setStato(vecchia.getStato());
                                automazione.setLog(vecchia.getLog());
                            }
                        }
                        automazioni.add(automazione);
                    }

                    //aggiorno l'utente nelle sharedpreferences
                    utente = Utils.getObjectFromPrefs(context, Utente.class);
                    // The user is reread from preferences and only its automations are replaced,
                    // so its other stored fields stay as saved; the utente field now refers to
                    // that reread object.
                    utente.setAutomazioni(automazioni);
                    Utils.storeObject(context, utente);

                    response.onComplete(code, automazioni, context.getString(R.string.verificato_un_errore), url);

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
