/*
 * Sends a bodyless POST to the API_ABILITA_MQTT endpoint of the device at a given address and
 * reports whether any reply came back. No JSON is parsed: any non-null body counts as success.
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

public class PostAbilitaMqtt extends AsyncTask<String, Void, HashMap> {
    Response response;
    Context context;
    Dialog dialog;
    boolean show_dialog;
    String url, ip;

    /**
     * ip must not be null, because String.replace throws on a null replacement.
     */
    public PostAbilitaMqtt(Context context, String ip, Response response, boolean show_dialog) {
        this.response = response;
        this.context = context;
        this.ip = ip;
        this.url = Utils.API_ABILITA_MQTT;
        // the device's default address in the API url is swapped for the given one
        this.url = this.url.replace("192.168.4.1", ip);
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
        HashMap map = HttpRichieste.postGenerico(url);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if(map!=null){
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response PostAbilitaMqtt",httpErrorCode+" "+risposta);
            if(risposta!=null){
                // On success both the payload and the message are "", so the content of the reply
                // is never checked.
                if(response!=null) {
                    response.onComplete(httpErrorCode, "", "", url);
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
                // With no map at all, a fixed 500 and the generic error are reported.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
