/*
 * Asks the device for its Wi-Fi network list by POSTing to Utils.API_GET_WIFI_ESP with the stored
 * user's binary id as appid, then reduces the JSON reply to a list of network names. Parsing
 * follows the same result/APs/essid path as GetWifiAutomazione, but no inProgress value is read,
 * so the message on success is always "". The dialog from onPreExecute is cancelled on each branch
 * of onPostExecute.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostWifiAutomazioni extends AsyncTask<String, Void, HashMap> {
    Response response;
    Context context;
    Dialog dialog;
    String url;
    boolean show_dialog;


    public PostWifiAutomazioni(Context context, Response response, boolean show_dialog) {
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
        Log.i("eseguo", "PostWifiAutomazioni");
        // A Utente must already be stored in preferences, because getId_binary is called on the
        // result with no null check.
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
        // The query is built only for this request. For example, a binary id "abc" gives url +
        // "?appid=abc", while the url field keeps no query and is what callbacks receive.
        HashMap map = HttpRichieste.postGenerico(this.url+"?appid="+ utente.getId_binary());
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if (map != null) {
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response PostWifiAutomazioni", httpErrorCode + " " + risposta);
            if (risposta != null) {
                try {
                    ArrayList<String> listaReti = new ArrayList<>();

                        JSONObject rispostaObj = new JSONObject(risposta);
                        if (rispostaObj.has("result")) {
                            JSONObject result = rispostaObj.getJSONObject("result");
                            if (result.has("APs")) {
                                JSONArray APs = result.getJSONArray("APs");
                                // Example: APs [{"essid":"A"},{}] yields ["A"]. An absent APs
                                // still reports success, with an empty list.
                                for (int a = 0; a < APs.length(); a++) {
                                    JSONObject essidObj = APs.getJSONObject(a);
                                    if (essidObj.has("essid")) {
                                        listaReti.add(essidObj.getString("essid"));
                                    }
                                }
                            }
                            if (response != null) {
                                response.onComplete(httpErrorCode, listaReti, "", url);
                            }
                        } else {
                            // A reply without result is reported as the generic error with a null
                            // payload.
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
                // With no map, a fixed 500 and the generic error are reported.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
