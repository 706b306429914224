/*
 * Edits a group tied to an automation: a summary fragment is shown first, and displayView swaps in
 * editors for the name, the schedule or the users, each pushed on the back stack. Back navigation
 * either pops an editor or, from the summary, finishes with the group as result. The erase icon
 * asks for confirmation, then runs DeletePermesso, whose outcome arrives in onComplete with other
 * backend replies. condividiInvito fetches an invitation through GetQrCode and hands its text to
 * the system share sheet.
 */
package it.valvabex.mykinggate;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import backend.DeletePermesso;
import backend.GetQrCode;
import backend.HttpRichieste;

import entita.Automazione;
import entita.Gruppo;

import fragment.ModificaGruppoNomeFragment;
import fragment.ModificaOrarioGruppoFragment;
import fragment.ModificaUtentiFragment;
import fragment.SommarioModificaGruppoFragment;

import interfacce.Response;

import model.MyTextView;
import model.Utils;

public class ModificaGruppoActivity extends AppCompatActivity implements View.OnClickListener, Response{

    /**
     * Every finishing path shown here returns this object to the caller under the "gruppo" extra.
     */
    public Gruppo gruppo;
    public Automazione automazione;
    /**
     * Chooses between the two back-navigation schemes in onBackPressed.
     */
    boolean inDettaglioAutomazione = true;
    public MyTextView title, text_left, text_right, text_right2;
    /**
     * In the scheme used when the flag is false, null means the summary is on screen; displayView
     * sets it and one back press clears it.
     */
    Fragment current_fragment;
    Context context;
    Fragment first_fragment;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_gruppo);
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The group is required by delete and share; the automation may be absent, which the title
        // check below allows for.
        gruppo = (Gruppo)getIntent().getExtras().get("gruppo");
        automazione = (Automazione)getIntent().getExtras().get("automazione");
        if(getIntent().getExtras().containsKey("inDettaglioAutomazione"))
            inDettaglioAutomazione = getIntent().getExtras().getBoolean("inDettaglioAutomazione");


        inDettaglioAutomazione = false;

        text_left = findViewById(R.id.text_left);
        text_right = findViewById(R.id.text_right);
        text_right2 = findViewById(R.id.text_right_2);
        title = findViewById(R.id.title);

        if(automazione!=null)
            title.setText(automazione.getName());

            // The erase action is shown and wired regardless of whether an automation was passed.
            text_right.setVisibility(View.VISIBLE);
            text_right.setText(R.string.fontello_erase);
            text_right.setOnClickListener(this);

        text_left.setOnClickListener(this);
        text_right2.setVisibility(View.INVISIBLE);

        // The summary is pushed on the back stack too, so the stack starts with one entry.
        current_fragment = first_fragment = new SommarioModificaGruppoFragment();

        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.content, current_fragment, current_fragment.getClass().getName())
                .addToBackStack(current_fragment.getClass().getName()).commit();

        // With null marking the summary, the next back press finishes instead of popping the
        // summary's own entry, which would take the summary itself off screen.
        if(!inDettaglioAutomazione)
            current_fragment=null;

    }


    /**
     * Position 0 opens the name editor, 1 the schedule, 2 the users; any other value changes
     * nothing. Each call pushes an entry tagged with the fragment's class name.
     */
    public void displayView(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new ModificaGruppoNomeFragment();
                break;
            case 1:
                fragment = new ModificaOrarioGruppoFragment();
                break;
            case 2:
                fragment = new ModificaUtentiFragment();
                break;
        }

        if (fragment != null) {
            current_fragment = fragment;
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.content, current_fragment, current_fragment.getClass().getName())
                    .addToBackStack(current_fragment.getClass().getName()).commit();

        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.text_right){

            // Only the positive button starts the deletion; the negative one just lets the dialog
            // close.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            // Runs on the thread pool with the shared HttpRichieste.utente; this
                            // activity is passed as the Response, so the reply lands in
                            // onComplete.
                            new DeletePermesso(ModificaGruppoActivity.this, ModificaGruppoActivity.this, true, HttpRichieste.utente, gruppo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(ModificaGruppoActivity.this).setMessage(getString(R.string.conferma_cancellazione_permesso)).setPositiveButton(getString(R.string.si), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();

        } else if(view.getId()==R.id.text_left){

            onBackPressed();

        }
    }

    /**
     * Treats the name of the top back-stack entry as a tag and looks it up, falling back to
     * first_fragment when the stack is empty or the tag matches nothing. The count and entry come
     * from getFragmentManager(), the lookup from getSupportFragmentManager().
     */
    private Fragment getCurrentFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        // Flushes pending commits so a transaction just committed is counted.
        fragmentManager.executePendingTransactions();
        String tag = null;
        if(fragmentManager.getBackStackEntryCount()==0)
            return first_fragment;

        tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        if(frag!=null)
            return frag;
        else
            return first_fragment;
    }


    @Override
    public  void onBackPressed() {

        // From the summary, or with nothing found, the activity finishes with the group; from an
        // editor it pops one level and refreshes the current fragment.
        if(inDettaglioAutomazione){
            current_fragment = getCurrentFragment();

            if(current_fragment==null || current_fragment==first_fragment){
                Intent intent = new Intent();
                intent.putExtra("gruppo", gruppo);
                setResult(RESULT_OK, intent);
                finish();

            } else {
                getFragmentManager().popBackStack();
                current_fragment = getCurrentFragment();

            }
        } else {
            // Example: summary shown, displayView(0) opens the name editor; back pops to the
            // summary and resets current_fragment to null; the next back finishes with the group.
            if(current_fragment==null){
                Intent intent = new Intent();
                intent.putExtra("gruppo", gruppo);
                setResult(RESULT_OK, intent);
                finish();

            } else {
                super.onBackPressed();
                current_fragment = null;
            }

        }

    }

    @Override
    public void onComplete(int code, Object result, String response, String api) {

        // A successful deletion closes the screen and returns the group.
        if(code==200 && response=="deletePermesso"){

            Intent intent = new Intent();
            intent.putExtra("gruppo", gruppo);
            setResult(RESULT_OK, intent);
            finish();

        } else if(api.equals(Utils.API_CREA_GRUPPO)){

            if(result!=null){
                Intent intent = new Intent();
                intent.putExtra("gruppo", gruppo);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(context, ""+response, Toast.LENGTH_LONG).show();

            }

        } else {
            Toast.makeText(context, ""+response, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sharing needs the group to carry an automation with an id; otherwise only an error toast
     * appears.
     */
    public void condividiInvito(){

        if(gruppo.getAutomazione()==null || gruppo.getAutomazione().getId()==null){
            Toast.makeText(context, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();

        } else {
            // The anonymous Response expects the invitation text as a String result and opens a
            // chooser with it; a null result shows the error toast.
            new GetQrCode(context, new Response(){

                @Override
                public void onComplete(int code, Object result, String response, String api) {


                    if(result!=null) {

                        String invito =(String)result;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        share.putExtra(Intent.EXTRA_TEXT, invito);

                        startActivity(Intent.createChooser(share, context.getResources().getString(R.string.condividi_invito)));

                    } else {

                        Toast.makeText(context, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();

                    }
                }

            }, gruppo.getAutomazione().getId(),gruppo, true).execute("master=false");

        }

    }

}
