/*
 * Fetches the list of Wi-Fi networks from Utils.API_GET_WIFI_ESP in the background and hands it to
 * the Response callback. onPreExecute builds a progress dialog on the UI thread, doInBackground
 * runs an HTTP GET through HttpRichieste.getGenerico, and onPostExecute parses the JSON reply into
 * network names. Every branch of onPostExecute makes at most one onComplete call and then cancels
 * the dialog, so the dialog created in onPreExecute must exist by then.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWifiAutomazione extends AsyncTask<String, Void, HashMap> {
    Response response;
    Context context;
    Dialog dialog;
    String url;
    /**
     * When false the dialog is still created, but it stays hidden; it is cancelled at the end all
     * the same.
     */
    boolean show_dialog;


    public GetWifiAutomazione(Context context, Response response, boolean show_dialog) {
        this.response = response;
        this.context = context;
        this.url = Utils.API_GET_WIFI_ESP;
        this.show_dialog = show_dialog;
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
        Log.i("eseguo", "GetWifiAutomazione");
        HashMap map = HttpRichieste.getGenerico(url);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if (map != null) {
            // The map must hold an Integer under httpCode, because the cast unboxes it. The code
            // is then passed to every callback below, including the failure ones.
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response GetWifiAutomazione", httpErrorCode + " " + risposta);
            if (risposta != null) {
                try {
                    ArrayList<String> listaReti = new ArrayList<>();

                        JSONObject rispostaObj = new JSONObject(risposta);
                        if (rispostaObj.has("result")) {
                            JSONObject result = rispostaObj.getJSONObject("result");
                            // This default is used when the device omits inProgress. getString
                            // also turns a numeric value into its text, and the value travels in
                            // the callback's message slot rather than as payload.
                            String inProgress = "0";
                            if(result.has("inProgress")){
                                inProgress = result.getString("inProgress");
                            }
                            if (result.has("APs")) {
                                JSONArray APs = result.getJSONArray("APs");
                                // Example: APs [{"essid":"A"},{"rssi":-50},{"essid":"B"}] yields
                                // ["A","B"]. Entries without essid are skipped, and a missing APs
                                // gives an empty list, not null.
                                for (int a = 0; a < APs.length(); a++) {
                                    JSONObject essidObj = APs.getJSONObject(a);
                                    if (essidObj.has("essid")) {
                                        listaReti.add(essidObj.getString("essid"));
                                    }
                                }
                            }
                            if (response != null) {
                                response.onComplete(httpErrorCode, listaReti, inProgress, url);
                            }
                        } else {
                            // A reply without result is reported as the generic error with no
                            // payload, even when the HTTP code signals success.
                            if (response != null) {
                                response.onComplete(httpErrorCode, null, context.getString(R.string.verificato_un_errore), url);
                            }
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (response != null) {
                        response.onComplete(httpErrorCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                dialog.cancel();
            } else {
                if (response != null) {
                    response.onComplete(httpErrorCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }
        } else {
            if (response != null) {
                // With no map there is no HTTP code to pass on, so a fixed 500 is reported.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
