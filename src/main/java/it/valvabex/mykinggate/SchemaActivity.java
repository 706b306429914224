/*
 * Handles ACTION_VIEW links opened in the app: the link's URI string is stored and
 * aggiornaContenuti decides what to do with it. A link containing "/validate" is rewritten to an
 * API path and fetched with HttpRichieste.get; any other link is sent to AssociaAdAutomazione when
 * a Utente is stored in prefs. Every error or info message reuses dialogNoRete, whose text is
 * overwritten each time; its first button retries aggiornaContenuti and its second closes the
 * activity. Success opens LoginActivity (validation, through dialogOk) or MainActivity
 * (association, through onComplete).
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import backend.AssociaAdAutomazione;
import backend.HttpRichieste;

import entita.Utente;

import interfacce.Response;

import java.util.Locale;

import model.MyTextView;
import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SchemaActivity extends AppCompatActivity implements Response {

    Context context;
    ImageView image;
    MyTextView text;
    GifImageView gif;
    Dialog dialogNoRete;
    GifDrawable gifFromResource;
    String link;
    private Dialog dialogOk;
    public boolean run_thread = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_schema);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        image = (ImageView) findViewById(R.id.image_anim);
        text = (MyTextView) findViewById(R.id.text);

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();

        // Built before the link is handled because aggiornaContenuti and setShowDialogWithMessage
        // both use this dialog.
        dialogNoRete = Utils.createDialogNoRete(SchemaActivity.this, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aggiornaContenuti();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNoRete.dismiss();
                finish();
            }
        });


        // Only ACTION_VIEW intents set link and start loading; other launches just show the
        // layout.
        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            Uri appLinkData = appLinkIntent.getData();

            String result = appLinkData.toString();

            text.setText("");

            link = result;
            aggiornaContenuti();

        }


    }

    public void aggiornaContenuti(){

        // Dismissing first means a retry from the dialog closes it before the new attempt, which
        // may show it again with new text.
        dialogNoRete.dismiss();

        if(Utils.isOnline(context)){

            if(link.contains("/validate")) {

                // replace changes every occurrence, so a link path /validate?token=abc becomes
                // /api/user/validate?token=abc on the same host.
                String url = link.replace("/validate", "/api/user/validate");

                HttpRichieste.get(context, url, new Response() {
                    @Override
                    public void onComplete(int statusCode, Object response, String message, String type) {
                        // Success needs status 200 and an empty message; a null response then
                        // means the mail is validated, while a non-null one means message holds a
                        // JSON object with "it" and "en" texts.
                        if (statusCode == 200 && message.equals("")) {

                            if (response == null) {
                                setShowDialogWithMessageOk(getString(R.string.mail_validata));
                            } else {
                                // Chooses the "it" text when the default locale's display-language
                                // name contains "it", otherwise "en"; if parsing fails, message
                                // stays as received.
                                if (Locale.getDefault().getDisplayLanguage().indexOf("it") >= 0) {
                                    try {
                                        message = (String) new JSONObject(message).get("it");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        message = (String) new JSONObject(message).get("en");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Prefixing with "" shows "null" instead of throwing when message
                                // is null.
                                setShowDialogWithMessage("" + message);

                            }

                        } else {
                            // Failure replies are parsed the same way to pick the text for the
                            // device language.
                            if (Locale.getDefault().getDisplayLanguage().indexOf("it") >= 0) {
                                try {
                                    message = (String) new JSONObject(message).get("it");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    message = (String) new JSONObject(message).get("en");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            setShowDialogWithMessage("" + message);
                        }
                    }
                }, true);

            }else{

                // Association needs a logged-in user stored in prefs; without one the dialog asks
                // the user to sign in.
                Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

                if(utente != null) {
                    // Passes this activity as the Response, so the result arrives in this class's
                    // onComplete.
                    new AssociaAdAutomazione(context, SchemaActivity.this, link, false).execute("");
                }else{
                    setShowDialogWithMessage(context.getResources().getString(R.string.accedi));
                }
            }

        }else{
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
    }


    public void setShowDialogWithMessageOk(String mess) {

        // The button opens LoginActivity and finishes this screen so that back does not return to
        // it.
        dialogOk = Utils.createDialogSucces(SchemaActivity.this, getString(R.string.account_confermato), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SchemaActivity.this, LoginActivity.class));
                finish();
            }
        });
        dialogOk.show();

    }

    public void setShowDialogWithMessage(String mess) {

        // Looks up R.id.text inside the dialog's layout, not the activity's text field, and
        // replaces the previous message.
        MyTextView text = (MyTextView) dialogNoRete.findViewById(R.id.text);
        text.setText(mess);
        dialogNoRete.show();
    }

    @Override
    public void onComplete(int statusCode, Object response, String message, String type) {


        // On a successful association the text and image are updated, then MainActivity is opened
        // and this activity finishes; failures reuse the retry dialog.
        if(type == Utils.API_ASSOCIA_AD_AUTOMAZIONE_BY_LINK) {
            if (statusCode == 200) {

                if(response != null) {

                    text.setText(R.string.automazione_associata);
                    image.setVisibility(View.INVISIBLE);

                    startActivity(new Intent(this, MainActivity.class));
                    finish();

                }else{
                    setShowDialogWithMessage(context.getResources().getString(R.string.impossibile_associare_automazione));
                }

            } else {
                setShowDialogWithMessage("" + message);
            }
        }
    }
}
