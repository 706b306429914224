/*
 * Collects surname, name, email and a repeated password in a sign-up form, checks them locally,
 * then starts a Registrazione request with execute, passing this activity so the result comes back
 * through onComplete. The register button stays disabled until both the terms and privacy
 * checkboxes are ticked; onCheckedChanged re-evaluates both boxes whenever either one changes and
 * switches the button's enabled state and styling. Tapping the row around each checkbox opens the
 * matching terms or privacy URL with an ACTION_VIEW intent. On success a dialog appears, and its
 * button hands the new Utente back to the caller with RESULT_OK and closes the activity.
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import backend.Registrazione;

import entita.Utente;

import interfacce.Response;

import java.util.Locale;

import model.MyButton;
import model.MyEditText;
import model.Utils;

import tool.Const;

public class RegistrazioneActivity extends AppCompatActivity implements Response, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the activity itself; it is used for the toasts, the connectivity check and the
     * Registrazione request.
     */
    Context context;

    MyEditText edit_cognome;
    MyEditText edit_nome;
    MyEditText edit_conferma_password;
    MyEditText edit_password;
    MyEditText edit_email;
    MyButton register_button;
    AppCompatCheckBox tos;
    AppCompatCheckBox privacy;
    private LinearLayout tosParent;
    private LinearLayout privacyParent;
    private Dialog dialogRegistrationOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registrazione);

        context = this;

        // Lets the layout draw behind the status bar; only API 21 and later also make the bar
        // transparent, while older versions get just the layout flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        /*
        * INIZIALIZZAZIONE BUTTON, CHECKBOX, EDITCEXT
        * */
        edit_cognome = (MyEditText)findViewById(R.id.edit_cognome);
        edit_nome = (MyEditText)findViewById(R.id.edit_nome);
        edit_conferma_password = (MyEditText)findViewById(R.id.edit_ripeti_password);
        edit_password = (MyEditText)findViewById(R.id.edit_password);
        edit_email = (MyEditText)findViewById(R.id.edit_email);
        tosParent = (LinearLayout) findViewById(R.id.tos_parent);
        privacyParent = (LinearLayout) findViewById(R.id.privacy_parent);
        tos = (AppCompatCheckBox)findViewById(R.id.tos_checkbox);
        privacy = (AppCompatCheckBox)findViewById(R.id.privacy_checkbox);
        register_button = (MyButton)findViewById(R.id.register_button);

        // Starts disabled, with the same look as the unchecked branch of onCheckedChanged, because
        // that listener runs only after a checkbox changes.
        register_button.setEnabled(false);
        register_button.setClickable(false);
        register_button.setBackground(getResources().getDrawable(R.drawable.button_verde));
        register_button.setTextColor(getResources().getColor(R.color.coloreActionBar));

        tos.setOnCheckedChangeListener(this);
        privacy.setOnCheckedChangeListener(this);

        // The whole row is the tap target for the link, separate from the checkbox inside it,
        // which keeps its own checked listener.
        tosParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Const.URL_TOS;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        privacyParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Const.URL_PRIVACY_POLICY;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }

    /**
     * Checks run in a fixed order (connectivity, email format, non-empty fields, matching
     * passwords), and the first failure shows a toast and stops. For example, a valid email with
     * an empty nome shows compila_campi and sends nothing.
     */
    public void onClickRegistrati(View v) {

        String email = edit_email.getText().toString();
        String password = edit_password.getText().toString();
        String conferma_password = edit_conferma_password.getText().toString();
        String nome = edit_nome.getText().toString();
        String cognome = edit_cognome.getText().toString();
        // The language code of the device's default locale, such as "it", is sent along with the
        // registration.
        Locale locale  = Locale.getDefault();
        String lingua = locale.getLanguage();

        if(Utils.isOnline(context)) {
            if (!isValidEmail(email)) {
                Toast.makeText(context, R.string.email_non_valida, Toast.LENGTH_LONG).show();
                return;
            }

            // The email is already known to be non-empty here, because isValidEmail rejects empty
            // text.
            if (email.length() > 0 && password.length() > 0 && conferma_password.length() > 0 && nome.length() > 0 && cognome.length() > 0) {
                // The comparison is exact, with no trimming, so "abc " and "abc" count as
                // different.
                if (password.equals(conferma_password)) {
                    // Both checkbox states are still passed, although the button is clickable only
                    // while both are checked.
                    new Registrazione(context, this, nome, cognome, email, password, tos.isChecked(), privacy.isChecked(), lingua, true).execute("");
                } else {
                    Toast.makeText(context, R.string.password_non_coincidono, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(context, R.string.compila_campi, Toast.LENGTH_SHORT).show();
            }
        }
            else{
                Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
    }

    /**
     * Returns false for null or empty input; otherwise the whole text must match the platform's
     * EMAIL_ADDRESS pattern, because matches() is used rather than find().
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void onComplete(int statusCode, final Object data, String errorMessage, String api) {
        // Success needs both statusCode 200 and non-null data; any other combination just shows
        // errorMessage.
        if(statusCode == 200) {

            // The dialog is kept in a field so the anonymous click listener below can dismiss it
            // before finishing.
            if(data != null) {
                /*
                * data è il nuovo utente
                * */
                dialogRegistrationOK = Utils.createDialogOperationWithImageAndButton(RegistrazioneActivity.this, getResources().getString(R.string.registrazione_completata), R.drawable.registrazione_successo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnIntent = new Intent();
                        // The caller reads the new user back under the "data" key; the cast
                        // assumes the response object is an Utente.
                        returnIntent.putExtra("data", (Utente) data);
                        setResult(RESULT_OK, returnIntent);

                        dialogRegistrationOK.dismiss();

                        finish();
                    }
                });

                dialogRegistrationOK.show();

            }
            else{
                // Concatenating with "" turns a null errorMessage into the text "null" rather than
                // passing null to the toast.
                Toast.makeText(context, "" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(context, "" + errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Both parameters are ignored; reading both boxes directly gives the same result whichever
        // box fired.
        if(tos.isChecked() && privacy.isChecked()){
            register_button.setEnabled(true);
            register_button.setClickable(true);
            register_button.setBackground(getResources().getDrawable(R.drawable.button_verde_pieno));
            register_button.setTextColor(getResources().getColor(android.R.color.white));
        }
        else {
            register_button.setEnabled(false);
            register_button.setClickable(false);
            register_button.setBackground(getResources().getDrawable(R.drawable.button_verde));
            register_button.setTextColor(getResources().getColor(R.color.coloreActionBar));
        }
    }
}
