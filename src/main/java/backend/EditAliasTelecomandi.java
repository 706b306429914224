/*
 * Sends the alias edits for one automation's remotes to the server on a background thread and
 * reports the outcome through the Response callback. onPreExecute builds the progress dialog.
 * doInBackground reads the logged-in user from preferences and calls HttpRichieste.updateAliases.
 * onPostExecute, back on the UI thread, reads the HTTP code and body from the returned map and
 * closes the dialog on every branch. Success is signalled only when the JSON body has a true esito
 * field.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Automazione;
import entita.EditAliasRequest;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.R;

import java.util.HashMap;
import java.util.List;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAliasTelecomandi extends AsyncTask <String, Void, HashMap> {
    Context context;
    Response response;
    boolean show_dialog;
    Dialog dialog;
    String url;
    Automazione automazione;
    List<EditAliasRequest> aliasRequest;

    public EditAliasTelecomandi(Context context, Response response, Automazione automazione, List<EditAliasRequest> aliasRequest, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.automazione = automazione;
        this.aliasRequest = aliasRequest;
        this.show_dialog = show_dialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created even when it is not shown, because every branch of onPostExecute
        // dismisses it without a null check.
        dialog = Utils.createDialog(context, "");
        if(show_dialog)
            dialog.show();
    }

    @Override
    protected HashMap doInBackground(String... par) {
        // url keeps only the base endpoint, so callers receive that base rather than the full
        // request address with the automation id and token.
        url = Utils.API_EDIT_ALIAS;
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

        return HttpRichieste.updateAliases(url + automazione.getId() + "/remote-aliases" +  "?access_token="+ utente.getToken(), aliasRequest);

    }

    @Override
    protected void onPostExecute(HashMap hashMap) {
        super.onPostExecute(hashMap);
        if(hashMap != null){
            // The cast unboxes the Integer stored under httpCode, so a non-null result map must
            // carry that key.
            int code = (int) hashMap.get("httpCode");
            String response_str = (String) hashMap.get("risposta");

            Log.i("response_edit_alias", code+" "+response_str);

            if(response_str!=null){
                try {
                    JSONObject jsonObject = new JSONObject(response_str);

                    if(jsonObject.has("esito")){
                        // For a body like {"esito":true} the callback gets empty data and message;
                        // esito false or absent yields the localized generic error.
                        if(jsonObject.getBoolean("esito")) {

                            response.onComplete(code, "", "", url);
                        }else{
                            response.onComplete(code, null, context.getString(R.string.verificato_un_errore), url);
                        }
                    }else{
                        response.onComplete(code, null, context.getString(R.string.verificato_un_errore), url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(response!=null) {
                        response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                    }
                }

                dialog.dismiss();
            }else{
                if(response!=null) {
                    response.onComplete(code, null, context.getResources().getString(R.string.verificato_un_errore), url);
                }
                dialog.dismiss();
            }
        }else{
            if(response!=null) {
                // With no result map there is no HTTP code, so the callback gets 500.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.dismiss();
        }

    }
}
