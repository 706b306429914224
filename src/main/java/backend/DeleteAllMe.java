/*
 * Deletes the account behind a given access token by calling Utils.API_DELETE_ME through
 * HttpRichieste.deleteUtenteAllMe. onPostExecute maps HTTP 200 to a Boolean true result with
 * message "deleteUtente", and every other code to false with the generic error text. A null result
 * map is reported as 500. The token is supplied by the caller rather than read from preferences.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

public class DeleteAllMe extends AsyncTask<String, Void, HashMap> {
    private final String token;
    String email;
    String password;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;


    public DeleteAllMe(Context c, Response response, boolean showDialog, String token) {

        this.response = response;
        this.context = c;
        this.show_dialog = showDialog;

        this.token = token;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog exists only when show_dialog is true, which is why closeDialog checks for
        // null.
        if (show_dialog) {
            dialog = Utils.createDialog(context, context.getString(R.string.cancellazione_utente));
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        this.url = Utils.API_DELETE_ME;

        HashMap result = HttpRichieste.deleteUtenteAllMe(this.url + "?access_token=" + token);

        return result;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response utente", httpCode + " " + risposta);

            // Only 200 counts as success; the reply body is logged but never parsed.
            if (httpCode == 200) {
                response.onComplete(httpCode, new Boolean(true), "deleteUtente", url);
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
        closeDialog();
    }

    /**
     * Cancels the progress dialog if one was created, and does nothing when show_dialog was false.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
