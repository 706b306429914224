/*
 * Sends a network name and password to the device endpoint in Utils.API_CONNECT_ESP on a
 * background thread and reports the outcome through Response.onComplete on the UI thread.
 * onPreExecute builds the progress dialog, doInBackground performs the HTTP call through
 * HttpRichieste, and onPostExecute reads the "httpCode" and "risposta" entries of the returned
 * map, calls back and cancels the dialog.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Automazione;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AssegnaReteAutomazione extends AsyncTask<String, Void, HashMap> {

    String ssid;
    String password;
    Response response;
    String url;
    Dialog dialog;
    Context context;
    boolean show_dialog = false;


    public AssegnaReteAutomazione(Context c, String ssid, String password, Response response, boolean showDialog) {

        this.ssid = ssid;
        this.password = password;
        this.response = response;
        this.context = c;

        // The target URL is fixed at construction, so it is already set when onPostExecute passes
        // it back to the caller.
        this.url = Utils.API_CONNECT_ESP;
        show_dialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created even when it will not be shown, so the cancel calls in
        // onPostExecute always have an object to act on.
        dialog = Utils.createDialog(context, "");
        if (show_dialog) {
            dialog.show();
        }
    }

    @Override
    protected HashMap doInBackground(String... params) {

        // Only spaces are encoded, so "My Net" becomes "My%20Net" while other characters go
        // through unchanged; ssid and password must not be null.
        HashMap response = HttpRichieste.connettiAllaSSid(this.url, ssid.replace(" ", "%20"), password.replace(" ", "%20"));

        return response;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        super.onPostExecute(result);
        // A null map means there is no usable reply, and it is reported as code 500 with the
        // generic error text.
        if (result != null) {
            int httpCode = (int) result.get("httpCode");
            String risposta = (String) result.get("risposta");

            Log.i("response assegnaRete", httpCode + " " + risposta);

            if (risposta != null) {
                try {
                    ArrayList<Automazione> automazioni = new ArrayList<>();

                    JSONObject json = new JSONObject("{}");
                    // Any non-null body counts as success, and the callback gets empty result and
                    // message strings whatever the body contains.
                    response.onComplete(httpCode, "", "", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.cancel();
            } else {
                if (response != null)
                    response.onComplete(httpCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                dialog.cancel();
            }
        } else {
            if (response != null)
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            dialog.cancel();
        }
    }
}
