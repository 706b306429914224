/*
 * Deletes a group on the server and, on HTTP 200, removes the matching group from the given user's
 * list and saves the user. The URL is Utils.API_DELETE_GRUPPO, a slash and the group id, with the
 * user's token as a query parameter. Results go to Response.onComplete as Boolean true or false,
 * with a null result map reported as 500. The optional dialog is cancelled afterwards.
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
import java.util.Iterator;

import model.Utils;

public class DeletePermesso extends AsyncTask<String, Void, HashMap> {

    String email;
    String password;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;
    Utente utente;
    private final Gruppo gruppo;

    public DeletePermesso(Context c, Response response, boolean showDialog, Utente utente, Gruppo gruppo) {

        this.response = response;
        this.context = c;
        this.show_dialog = showDialog;
        this.utente = utente;
        this.gruppo = gruppo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_dialog) {
            dialog = Utils.createDialog(context, context.getString(R.string.cancellazione_permesso));
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        this.url = Utils.API_DELETE_GRUPPO + "/" + gruppo.getId();

        HashMap response = HttpRichieste.deletePermesso(this.url + "?access_token=" + utente.getToken());

        return response;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response deletePermesso", httpCode + " " + risposta);

            if (httpCode == 200) {

                // Removal goes through the iterator so the list can change while it is traversed.
                // Matching is by id rather than object identity, and the break stops at the first
                // match, so further entries with the same id stay in place.
                for (Iterator<Gruppo> it = utente.getGruppi().iterator(); it.hasNext(); ) {
                    // This loop variable shadows the field, which is why the comparison reads
                    // this.gruppo.
                    Gruppo gruppo = it.next();
                    if (gruppo.getId().equals(this.gruppo.getId())) {
                        it.remove();
                        break;
                    }
                }
                // The user is saved even when no group matched, and in that case the stored list
                // is unchanged.
                Utils.storeObject(context, utente);

                response.onComplete(httpCode, new Boolean(true), "deletePermesso", url);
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
