/*
 * Fetches device information from the fixed info endpoint without any access token and hands the
 * caller a map holding ip and idAutomation. The GET runs in doInBackground via
 * HttpRichieste.getGenerico. onPostExecute turns the JSON body into the map. On a parse failure, a
 * missing body or a missing result it falls back to the generic localized error, and it cancels
 * the progress dialog in every case.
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetAutomazioneInfo extends AsyncTask <String, Void, HashMap> {
    Context context;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;

    public GetAutomazioneInfo( Context context, Response response, boolean show_dialog){
        this.response = response;
        this.context = context;
        // url is fixed at construction and is also the value passed back to the callback.
        url = Utils.API_GET_INFO_ESP;

        this.show_dialog = show_dialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built unconditionally so that the unconditional cancel calls in onPostExecute always
        // have a dialog.
        dialog = Utils.createDialog(context, "");
        if (show_dialog)
            dialog.show();
    }

    @Override
    protected HashMap doInBackground(String... par) {

        return HttpRichieste.getGenerico(url);
    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);
        if(hashMap != null){
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");
            Log.i("response infoAutomazione", code+" "+response_str);
            if(response_str!=null){
                try {
                    HashMap result = new HashMap();
                    JSONObject jsonObject = new JSONObject(response_str);

                    // Either key may be absent and the map then holds null for it, so a body of {}
                    // still reaches the callback as a success with both values null.
                    String ip = null;
                    if(jsonObject.has("ip")) {
                        ip = jsonObject.getString("ip");

                    }

                    String idAutomation = null;
                    if(jsonObject.has("idAutomation")) {
                        idAutomation = jsonObject.getString("idAutomation");

                    }

                    result.put("ip", ip);
                    result.put("idAutomation", idAutomation);

                    response.onComplete(code, result, "", url);


                } catch (JSONException e) {
                    e.printStackTrace();
                    if(response!=null) {
                        response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }

                dialog.cancel();
            }else{
                if(response!=null) {
                    response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.cancel();
            }
        }else{
            if(response!=null) {
                // With no result map there is no HTTP code, so the callback gets 500.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }

    }
}
