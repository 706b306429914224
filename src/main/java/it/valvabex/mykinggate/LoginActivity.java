/*
 * Welcome screen that signs the user in, and also handles password recovery and registration. If a
 * Utente is already stored in preferences, it goes straight to MainActivity. Login and
 * RecuperoPassword both report to the same onComplete, which tells them apart by result type: a
 * Boolean means recovery, and any other non-null object means login. After a successful login, the
 * MQTT connection is started and the user reloaded on a background thread before MainActivity
 * opens. The progress dialog and the recovery dialog share the dialog field, so whichever was
 * assigned last is the one dismissed.
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import backend.Login;
import backend.RecuperoPassword;

import com.google.android.material.snackbar.Snackbar;

import entita.Utente;

import interfacce.Response;

import model.MyButton;
import model.MyEditText;
import model.MyTextView;
import model.Utils;

/**
 * If the user is not logged, this activity will be started, showing a Welcome screen. It asks email
 and password to the user and verify them from the MyKingGate Server.
 */
public class LoginActivity extends AppCompatActivity implements Response{

    /**
     * Holds either the progress dialog from onClickLogin or the recovery dialog. onComplete and
     * onPause dismiss whichever it refers to.
     */
    private Dialog dialog = null;

    Context context;

    MyEditText edit_email;
    MyEditText edit_password;

    /**
     * Request code for registration. onActivityResult matches it before prefilling the fields.
     */
    private static int REQUEST_REGISTRAZIONE = 100;

    Snackbar snackbar_errore_rete;

    private Dialog recuperoPasswordDialog;
    /**
     * Time of the login tap. It is used only in the elapsed-time debug log.
     */
    private long starttime;
    private static final String TAG_TIME = "tag_time_login";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        // Already logged in, so MainActivity opens. onCreate still runs to its end after finish().
        if(Utils.getObjectFromPrefs(LoginActivity.this, Utente.class) != null){
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        // The layout draws behind the status bar, which is made transparent on Lollipop and later.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        snackbar_errore_rete = Snackbar
                .make(getWindow().getDecorView(), R.string.rete_non_disponibile, Snackbar.LENGTH_LONG)
                .setAction(R.string.riprova, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        // The action color and the bundled bold font below style the network-error snackbar.
        snackbar_errore_rete.setActionTextColor(getResources().getColor(R.color.coloreVerdePrincipale));

        View sbView = snackbar_errore_rete.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeue-Bold.otf"));
        textView.setTextColor(Color.WHITE);
        TextView actionView = (TextView) sbView.findViewById(R.id.snackbar_action);
        actionView.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeue-Bold.otf"));

        edit_email = (MyEditText) findViewById(R.id.edit_email);
        edit_password = (MyEditText) findViewById(R.id.edit_password);
    }

    public void onClickRegistrati(View view){
        Intent intent = new Intent(LoginActivity.this, RegistrazioneActivity.class);
        startActivityForResult(intent, REQUEST_REGISTRAZIONE);
        overridePendingTransition(R.anim.animation_alpha_appar, R.anim.animation_alpha_disappar);
    }

    public void onClickLogin(View view){
        starttime = System.currentTimeMillis();
        Log.d(TAG_TIME, "Start onClickLogin->" + (System.currentTimeMillis() - starttime));

        String email = edit_email.getText().toString();
        String password = edit_password.getText().toString();

        if (Utils.isOnline(context)) {
            // Both fields must be non-empty. For example, an empty password shows compila_campi
            // and sends no request.
            if (email.length() > 0 && password.length() > 0) {
                dialog = Utils.createDialog(context, "");
                dialog.show();
                // The result goes to onComplete, which dismisses this progress dialog.
                new Login(context, LoginActivity.this, email, password, false).execute("");
            } else {
                Toast.makeText(context, R.string.compila_campi, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onComplete(int status_code, Object object, String status_message, String api) {

        // dialog must be set when a result arrives. It is the progress dialog after a login and
        // the recovery dialog after a recovery request.
        dialog.dismiss();
        if(status_code == 200) {
            // A Boolean result is handled as a password recovery outcome, where true means the
            // email was sent.
            if (object instanceof Boolean) { //Recupero Password
                if ((boolean) object) {
                    Toast.makeText(context, R.string.controlla_email, Toast.LENGTH_SHORT).show();
                    recuperoPasswordDialog = Utils.createDialogOperationWithImageAndButton(this, getResources().getString(R.string.recupero_password_inviata),
                            R.drawable.recupero_password, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    recuperoPasswordDialog.dismiss();
                                }
                            });
                    recuperoPasswordDialog.show();
                } else {
                    Toast.makeText(context, R.string.errore_recupero, Toast.LENGTH_SHORT).show();
                }
            } else { //Login
                if (object != null) {

                    // startConnectionMqtt and ricaricaUtente run on the thread pool, off the main
                    // thread. MainActivity starts in onPostExecute only after both have returned.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ((MyApplication) getApplicationContext()).startConnectionMqtt();
                            ((MyApplication) getApplicationContext()).ricaricaUtente(null);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            dialog.dismiss();
                            finish();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Any status other than 200 shows the message as received.
            Toast.makeText(context, status_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed so the dialog is not left showing while the activity is paused.
        if(dialog!=null)
            dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTRAZIONE) {
            if (resultCode == RESULT_OK) {
                // Registration returns a Utente in the "data" extra. Its email and password
                // prefill the form so the user can log in right away.
                Utente utente = (Utente) data.getExtras().get("data");
                edit_email.setText(utente.getEmail());
                edit_password.setText(utente.getPassword());
            }
        }
    }

    public void onClickRecuperoPassword(View view){
        // Opens the recovery dialog only when no dialog is showing, which prevents stacked
        // dialogs.
        if(dialog == null || !dialog.isShowing())
            showDialogRecuperoPassword();
    }

    /**
     * Method which prepare and show an Alert Dilog used to data of user to recover his password
     */
    public void showDialogRecuperoPassword(){
        // Reuses the shared dialog field, so the dismiss in onComplete closes this dialog when
        // recovery completes.
        dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recupero_password);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Back and outside taps do not close it. Only the close button or a completed request
        // dismisses it.
        dialog.setCancelable(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final MyEditText email = (MyEditText) dialog.findViewById(R.id.text_email_recupero);

        MyTextView button_close = (MyTextView) dialog.findViewById(R.id.button_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MyButton button_invia = (MyButton) dialog.findViewById(R.id.button_invia_email);
        button_invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, taps are ignored with no message, unlike onClickLogin.
                if(Utils.isOnline(context)){
                    if(email.getText().toString().length() > 0){
                        // The outcome reaches onComplete as a Boolean.
                        new RecuperoPassword(LoginActivity.this, LoginActivity.this, email.getText().toString(), true).execute("");
                    }else{
                        Toast.makeText(context, R.string.compila_campi, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.show();
    }
}
