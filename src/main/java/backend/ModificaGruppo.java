/*
 * Sends a caller-built JSON body to a caller-given url with HttpRichieste.postWithJson and reports
 * whether the server accepted it. onPostExecute maps an error key to a message through
 * MyApplication. Otherwise it signals success with a non-null payload and failure with null. The
 * dialog made in onPreExecute is cancelled on every path.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.HashMap;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModificaGruppo extends AsyncTask<String, Void, HashMap> {
    boolean show_dialog;
    Response response;
    Context context;
    Dialog dialog;
    String url;
    String json;

    /**
     * url and json are used exactly as given. json must not be null, because doInBackground calls
     * toString on it while logging.
     */
    public ModificaGruppo(Context context, Response response, String url, String json, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.json = json;
        this.show_dialog = show_dialog;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = Utils.createDialog(context, "");
        if(show_dialog){
            dialog.show();}
    }

    @Override
    protected HashMap doInBackground(String... params) {
        Log.d("ModificaGruppo-call", "body = "+json.toString());
        HashMap map = HttpRichieste.postWithJson(url, json);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if(map!=null){
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response creaGruppo",httpErrorCode+" "+risposta);
            if(risposta!=null){
                try {
                    JSONObject jsonObject = new JSONObject(risposta);
                    // The error key is checked first, so a reply that has both error and esito is
                    // treated as an error.
                    if(jsonObject.has("error")) {
                        String error_id = jsonObject.getString("error");
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        String errorMessage = myApplication.getMessageFromKey(error_id);
                        if(response!=null) {
                            response.onComplete(httpErrorCode, null, errorMessage, url);
                        }
                    } else{
                        String esito = null;
                        // The payload is "" only when esito is present and true; a false or
                        // missing esito gives null. The message is "" in both cases, so callers
                        // must tell the outcome apart by checking the payload for null.
                        if(jsonObject.has("esito") && jsonObject.getBoolean("esito")){
                            esito = "";
                        }
                        if(response!=null) {
                            response.onComplete(httpErrorCode, esito, "", url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(response!=null) {
                        response.onComplete(httpErrorCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }
                dialog.cancel();
            } else {
                if(response!=null) {
                    response.onComplete(httpErrorCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }
        }else{
            if(response!=null) {
                // With no map there is no HTTP code, so a fixed 500 is reported.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
