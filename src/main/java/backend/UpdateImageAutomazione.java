/*
 * Uploads a file as the photo of an automation and reports the result through a Response callback,
 * using the same steps as the JSON update task: a dialog first, the request in the background,
 * then an esito check on the reply. The address is the update endpoint, then the automation id,
 * then /photo and the user's access_token, and the file goes to HttpRichieste.sendImage. The
 * dialog is closed with cancel, which also notifies any cancel listener set on it.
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

import java.io.File;
import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task per aggiornare l'immagine di un'automazione
 */
public class UpdateImageAutomazione extends AsyncTask<String, Void, HashMap> {
    File file;
    Context context;
    Automazione automazione;
    Response response;
    Dialog dialog;
    boolean show_dialog;
    String url;

    public UpdateImageAutomazione(Context context, Response response, Automazione automazione, File file, boolean show_dialog) {
        this.response = response;
        this.context = context;
        this.automazione = automazione;
        this.file = file;
        this.show_dialog = show_dialog;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        dialog = Utils.createDialog(context, "");
        if(show_dialog)
            dialog.show();
    }

    protected HashMap doInBackground(String... sUrl) {
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
        // Unlike the JSON update task, url here is the full address including the token, and
        // onComplete receives that full string.
        url = Utils.API_UPDATE_AUTOMAZIONE+automazione.getId()+"/photo?access_token="+utente.getToken();
        HashMap ret = HttpRichieste.sendImage(url, file);

        return ret;
    }

    /**
     * Success is a reply with esito true, reported with empty message strings. Any other reply
     * yields the verificato_un_errore text with the HTTP code, and a null map is reported as code
     * 500.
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
                    // Reached when the body is not JSON or when esito cannot be read as a boolean.
                    e.printStackTrace();
                    if (response != null) {
                        response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                dialog.cancel();
            }
            else {
                if (response != null) {
                    response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }
        }
        else {
            if (response != null) {
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
