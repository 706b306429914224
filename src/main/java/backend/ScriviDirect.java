/*
 * Holds a command string and accepts a reply only when it reads cmd_OK: followed by that command.
 * doInBackground stores params[0] as the url, logs the url plus the command, and returns a null
 * map. So onPostExecute reaches its no-map branch and reports code 500 with a null payload.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import interfacce.Response;

import java.util.HashMap;

import model.Utils;

public class ScriviDirect extends AsyncTask<String, Void, HashMap> {
    String stringa;
    Response response;
    Context context;
    Dialog dialog;
    boolean show_dialog;
    String url;

    public ScriviDirect(Context context, Response response, String stringa, boolean show_dialog) {
        this.response = response;
        this.context = context;
        this.stringa = stringa;
        this.show_dialog = show_dialog;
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
        // execute must be given at least one argument, or params[0] throws.
        url = params[0];
        HashMap map = null;
        Log.i("scrivo in direct", url + stringa);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if (map != null) {
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response reg", httpErrorCode + " " + risposta);
            // The reply must echo the exact command. With stringa "X1" only "cmd_OK:X1" passes,
            // and the command itself becomes the payload.
            if (risposta.equals("cmd_OK:" + stringa)) {
                if (response != null) {
                    response.onComplete(httpErrorCode, stringa, "", url);
                }
                dialog.cancel();
            } else {
                if (response != null) {
                    // The error text here is fixed Italian wording rather than the string resource
                    // the other tasks use.
                    response.onComplete(httpErrorCode, null, "si è verificato un errore", url);
                }
                dialog.cancel();
            }
        } else {
            Log.i("response reg", "null");
            if (response != null) {
                response.onComplete(500, null, "si è verificato un errore", url);
            }
            dialog.cancel();
        }
    }
}
