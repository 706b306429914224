/*
 * Sends a delete request for a user id to BASE_PATH + "/automation/user/" + id, using a
 * caller-supplied token. On HTTP 200 the callback receives that id as its result, with the message
 * "deleteUtente". Any other code yields Boolean false with the generic error, and a null result
 * map yields the same with code 500. No local data is changed, and the optional progress dialog is
 * cancelled in every branch.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Automazione;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

public class DeleteUtente extends AsyncTask<String, Void, HashMap> {
    private final String token;
    private final String utenteId;
    String email;
    String password;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;
    private Automazione automazione;

    public DeleteUtente(Context c, Response response, boolean showDialog, String token, String utenteId) {

        this.response = response;
        this.context = c;
        this.show_dialog = showDialog;
        this.token = token;
        this.utenteId = utenteId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog) {
            // The dialog text uses the same string resource as DeleteAutomazione.
            dialog = Utils.createDialog(context, context.getString(R.string.cancellazione_automazione));
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        this.url = Utils.BASE_PATH + "/automation/user/";

        // The id sits between the path and the query string, so "42" produces BASE_PATH +
        // "/automation/user/42?access_token=" + token.
        HashMap result = HttpRichieste.deleteUtente(this.url + utenteId + "?access_token=" + token);

        return result;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response utente", httpCode + " " + risposta);

            if (httpCode == 200) {
                // Returning the id as the result lets the caller tell which user the reply belongs
                // to.
                response.onComplete(httpCode, new String(this.utenteId), "deleteUtente", url);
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

    /**
     * Cancels the dialog only if onPreExecute created one, which happens only when show_dialog is
     * true.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
