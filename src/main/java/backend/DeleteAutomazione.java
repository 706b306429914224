/*
 * Deletes one automation on the server and, when that succeeds, removes it from the given user and
 * saves that user to preferences. The endpoint is Utils.API_DELETE_AUTOMAZIONE followed directly
 * by the automation id, with the user's token as authorization. onPostExecute reports Boolean true
 * for HTTP 204 and false otherwise, then closes the dialog if one was shown.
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

public class DeleteAutomazione extends AsyncTask<String, Void, HashMap> {

    String email;
    String password;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;
    /**
     * This is the caller's user object; it is mutated in place on success, so the caller's
     * instance reflects the removal.
     */
    Utente utente;
    private final Automazione automazione;

    public DeleteAutomazione(Context c, Response response, boolean showDialog, Utente utente, Automazione automazione) {

        this.response = response;
        this.context = c;
        this.show_dialog = showDialog;
        this.utente = utente;
        this.automazione = automazione;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog) {
            dialog = Utils.createDialog(context, context.getString(R.string.cancellazione_automazione));
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        // The id is appended with no separator, so the constant must already end where the id
        // begins, as with a path ending in "/" followed by id "12".
        this.url = Utils.API_DELETE_AUTOMAZIONE + automazione.getId();

        HashMap response = HttpRichieste.deleteAutomazione(this.url + "?access_token=" + utente.getToken());

        if (response != null) {
            int httpCode = (int) response.get("httpCode");
            String risposta = (String) response.get("risposta");

            Log.i("response automazioni", httpCode + " " + risposta);
        }

        return response;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response automazioni", httpCode + " " + risposta);

            // Success here is 204, unlike the 200 checked by the other delete tasks. Any other
            // code, including 200, is reported as a failure and leaves the local user untouched.
            if (httpCode == 204) {
                // The user is changed and stored before the callback runs, so code reacting to the
                // callback reads preferences without the automation.
                utente.deleteAutomazione(automazione);
                Utils.storeObject(context, utente);

                response.onComplete(httpCode, new Boolean(true), "deleteAutomazione", url);
                closeDialog();
            } else {
                if (response != null)
                    response.onComplete(httpCode, new Boolean(false), context.getString(R.string.verificato_un_errore), url);

                closeDialog();
            }

        } else {
            if (response != null)
                response.onComplete(500, new Boolean(false), context.getString(R.string.verificato_un_errore), url);
            closeDialog();
        }
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
