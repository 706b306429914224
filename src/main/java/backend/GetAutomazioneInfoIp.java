/*
 * Queries the info endpoint of a device at a caller-given ip and reports whether it runs in
 * station mode. The constructor rewrites the endpoint host, doInBackground issues a plain GET, and
 * onPostExecute parses the mode field. The callback receives either the string STA or null, and
 * the dialog is cancelled on every path.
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

public class GetAutomazioneInfoIp extends AsyncTask <String, Void, HashMap> {
    Context context;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;
    String ip;

    public GetAutomazioneInfoIp( Context context, String ip, Response response, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.ip = ip;
        url = Utils.API_GET_INFO_ESP;
        // The fixed host text inside the info URL is swapped for the given ip, and every
        // occurrence is replaced; the resulting address is also what the callback receives.
        url = url.replace("192.168.4.1", ip);
        this.show_dialog = show_dialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Always created, since each branch below cancels it unconditionally.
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
            // The cast unboxes the Integer stored under httpCode, so a non-null result map must
            // carry that key.
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");
            Log.i("response infoAutomazione", code+" "+response_str);
            if(response_str!=null){
                try {

                    JSONObject jsonObject = new JSONObject(response_str);

                    // only station mode is reported, anything else becomes null
                    String modalita = null;
                    if(jsonObject.has("mode")) {
                        modalita = jsonObject.getString("mode");

                        if(!modalita.equals("STA")){
                            modalita=null;
                        }
                    }

                    // The callback gets the code with an empty message even when modalita is null,
                    // so callers must tell an STA device from any other by the data alone.
                    response.onComplete(code, modalita, "", url);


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
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }

    }
}
