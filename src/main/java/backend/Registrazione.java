/*
 * Registers a new account: doInBackground sends name, surname, email, password, the terms and
 * privacy consent flags and a language code to Utils.API_SIGNIN through
 * HttpRichieste.registrazione. onPostExecute either maps an error key to a message or builds a
 * Utente. That Utente combines the values the caller typed with the id and token from the reply.
 * It is handed to the callback without being stored here.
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

import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Registrazione extends AsyncTask<String, Void, HashMap> {
    String password;
    String email;
    String nome;
    String surname;
    boolean show_dialog;
    /**
     * The consent flags and the language code are fixed at construction and forwarded unchanged to
     * the request.
     */
    private final boolean tosChecked;
    private final boolean privacyChecked;
    private final String langCode;
    Response response;
    Context context;
    Dialog dialog;
    String url;

    public Registrazione(Context context, Response response, String nome, String surname, String email, String password, boolean tosChecked,
                         boolean privacyChecked, String langCode, boolean show_dialog){
        this.response = response;
        this.context = context;
        this.nome = nome;
        this.email = email;
        this.password = password;
        this.surname = surname;
        this.show_dialog = show_dialog;
        this.tosChecked = tosChecked;
        this.privacyChecked = privacyChecked;
        this.langCode = langCode;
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
        // url is recorded only so onPostExecute can pass it back; the request itself reads the
        // constant directly.
        url = Utils.API_SIGNIN;
        HashMap map = HttpRichieste.registrazione(Utils.API_SIGNIN,
                email, password, nome, surname, tosChecked, privacyChecked, langCode);
        return map;
    }

    @Override
    protected void onPostExecute(HashMap map) {
        super.onPostExecute(map);
        if(map!=null){
            int httpErrorCode = (int) map.get("httpCode");
            String risposta = (String) map.get("risposta");
            Log.i("response reg",httpErrorCode+" "+risposta);
            if(risposta!=null){
                try {
                    JSONObject jsonObject = new JSONObject(risposta);
                    // Any reply carrying an error key is treated as a failure, whatever the HTTP
                    // code.
                    if(jsonObject.has("error")) {
                        String error_id = jsonObject.getString("error");
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        String errorMessage = myApplication.getMessageFromKey(error_id);
                        if(response!=null) {
                            response.onComplete(httpErrorCode, null, errorMessage, url);
                        }
                    } else {
                        Utente utente = new Utente();
                        utente.setNome(nome);
                        utente.setEmail(email);
                        utente.setCognome(surname);
                        // The password the caller typed is kept on the Utente handed to the
                        // callback.
                        utente.setPassword(password);
                        // The keys read here are id and access_token, which differ from the _id
                        // and accessToken that Login reads. A missing key leaves that field unset.
                        if(jsonObject.has("id")) {
                            utente.setId(jsonObject.getString("id"));
                        }
                        if(jsonObject.has("access_token")) {
                            utente.setToken(jsonObject.getString("access_token"));
                        }
                        if(response!=null) {
                            response.onComplete(httpErrorCode, utente, "", url);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not a valid JSON object is reported with the generic error
                    // and a null payload.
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
            // With no map there is no HTTP code, so a fixed 500 is reported.
            if(response!=null) {
                response.onComplete(500, null, context.getResources().getString(R.string.verificato_un_errore), url);
            }
            dialog.cancel();
        }
    }
}
