/*
 * Signs a user in: doInBackground posts the email and password to Utils.API_LOGIN via
 * HttpRichieste.login, and onPostExecute turns the JSON reply into either a localized error
 * message or a filled Utente. On success the Utente is saved with Utils.storeObject before the
 * callback runs. The TAG_TIME log lines record timestamps for when the background and completion
 * phases start. Each outcome ends with a single onComplete call followed by a dialog cancel.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.HashMap;
import java.util.Locale;

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<String, Void, HashMap> {
    private static final String TAG_TIME = "time_login";
    String password;
    String email;
    boolean show_dialog;
    Response response;
    Context context;
    Dialog dialog;
    String url;

    public Login(Context context, Response response, String email, String password, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.email = email;
        this.password = password;
        this.show_dialog = show_dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = Utils.createDialog(context, "");
        if(show_dialog&&dialog!=null){
            dialog.show();}
    }

    @Override
    protected HashMap doInBackground(String... params) {
        // url is set here rather than in the constructor, so it stays null until the task runs.
        // onPostExecute hands this value back to the callback.
        url = Utils.API_LOGIN;
        Log.d(TAG_TIME, "Start doInBackground->"+String.valueOf(System.currentTimeMillis()));
        HashMap map = HttpRichieste.login(url, email, password);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        Log.d(TAG_TIME, "Start onPostExecute->"+String.valueOf(System.currentTimeMillis()));
        if(map!=null){
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response reg",httpErrorCode+" "+risposta);
            if(risposta!=null){
                try {

                    JSONObject jsonObject = new JSONObject(risposta);
                    // Any reply that carries an error key is treated as a failure, whatever the
                    // HTTP code.
                    if(jsonObject.has("error")) {
                        String error_id = jsonObject.getString("error");
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        // MyApplication maps the key to a message. That message is expected to be
                        // JSON object text with per-language entries, such as
                        // {"it":"...","en":"..."}.
                        String errorMessage = myApplication.getMessageFromKey(error_id);



                        // getDisplayLanguage gives the language name in the default locale. For
                        // "italiano", indexOf("it") is 0, so the it entry is picked. "English"
                        // contains no "it", so the en entry is used.
                        String lingua = Locale.getDefault().getDisplayLanguage();
                            if (lingua.indexOf("it") >= 0) {
                                try {
                                    errorMessage = (String) (new JSONObject(errorMessage)).get("it");
                                } catch (JSONException e) {
                                    // If the message is not JSON, or lacks that key, the exception
                                    // is only printed and errorMessage keeps the unparsed text.
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    errorMessage = (String) (new JSONObject(errorMessage)).get("en");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                        if(response!=null) {
                            response.onComplete(httpErrorCode, null, errorMessage, url);
                        }
                    } else {
                        // Each field is copied only when its key is present, so absent keys leave
                        // the Utente's defaults in place.
                        Utente utente = new Utente();
                        if(jsonObject.has("mail")){
                            utente.setEmail(jsonObject.getString("mail"));
                        }
                        if(jsonObject.has("_id")){
                            utente.setId(jsonObject.getString("_id"));
                        }
                        if(jsonObject.has("binaryID")){
                            utente.setId_binary(jsonObject.getString("binaryID"));
                        }
                        if(jsonObject.has("accessToken")){
                            utente.setToken(jsonObject.getString("accessToken"));
                        }
                        if(jsonObject.has("name")){
                            utente.setNome(jsonObject.getString("name"));
                        }
                        if(jsonObject.has("surname")){
                            utente.setCognome(jsonObject.getString("surname"));
                        }
                        if(jsonObject.has("qrCode")){
                            utente.setQrCode(jsonObject.getString("qrCode"));
                        }
                        // The user is stored before onComplete, so anything the callback starts
                        // can already read the signed-in user back.
                        Utils.storeObject(context, utente);
                        Log.d(TAG_TIME, "End onPostExecute calling onComplete callback->"+String.valueOf(System.currentTimeMillis()));
                        if(response!=null) {
                            response.onComplete(httpErrorCode, utente, "", url);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not a valid JSON object lands here and is reported with the
                    // generic error text.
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
                // With no map there is no HTTP code, so a fixed 500 is reported with the generic
                // error.
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
