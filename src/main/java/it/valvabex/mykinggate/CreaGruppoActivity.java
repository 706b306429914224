/*
 * Runs a four-step wizard that builds a new group for the automation passed in the launching
 * intent, then creates that group on the server. Each step fragment is swapped into R.id.content
 * and pushed on the back stack, with its class name as both tag and entry name. The right-hand
 * text view's tag tells displayView which step comes next, and steps 1 and 2 advance only when the
 * current fragment's goNext() returns true. The fragments fill in the public gruppo field, which
 * step 4 or condividiInvito turns into JSON and sends through CreaGruppo. The salvato flag records
 * that the server has created the group, so later calls return or skip instead of creating it
 * again.
 */
package it.valvabex.mykinggate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import backend.CreaGruppo;
import backend.GetQrCode;

import entita.Automazione;
import entita.Gruppo;
import entita.Orario;
import entita.Persona;

import fragment.CreaGruppoNomeFragment;
import fragment.ScegliOrarioGruppoFragment;
import fragment.ScegliUtentiFragment;
import fragment.SommarioCreaGruppoFragment;

import interfacce.Response;

import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which manages CreaGruppoNomeFragment, ScegliorarioGruppoFragment, ScegliUtentiFragment, SommarioCreaGruppoFragment
 */
public class CreaGruppoActivity extends AppCompatActivity implements View.OnClickListener, Response {

    /**
     * The fragment now shown in R.id.content. displayView casts it to the fragment type of the
     * step being left, so it has to match the step id passed in.
     */
    Fragment current_fragment;

    /**
     * Group being assembled by the wizard fragments. Once condividiInvito succeeds, it is replaced
     * by the group the server returned.
     */
    public Gruppo gruppo;

    /**
     * Automation read from the "automazione" intent extra. Its id goes into every creation
     * request, and its name into the title.
     */
    public Automazione automazione;

    public MyTextView text_left;

    /**
     * Forward control. Its view tag holds the step id that onClick passes to displayView.
     */
    public MyTextView text_right;

    public MyTextView text_right2;

    public MyTextView title; // automation name

    /**
     * First step fragment. getCurrentFragment falls back to it, and onBackPressed compares against
     * it to decide when to close the wizard.
     */
    Fragment first_fragment;

    Context context;

    /**
     * Set once the server has returned the created group. It stops step 4 and condividiInvito from
     * sending a second creation request.
     */
    boolean salvato = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_gruppo);
        context = this;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        gruppo = new Gruppo();

        // The launching intent must carry an "automazione" extra, because the title set below
        // reads its name.
        automazione = (Automazione) getIntent().getExtras().get("automazione");


        text_left = (MyTextView)findViewById(R.id.text_left);
        text_right = (MyTextView)findViewById(R.id.text_right);
        text_right2 = (MyTextView)findViewById(R.id.text_right_2);
        title = (MyTextView)findViewById(R.id.title);
        title.setText(automazione.getName());

        // Only the left and right controls get listeners here; text_right2 gets none in this
        // activity.
        text_right.setOnClickListener(this);
        text_left.setOnClickListener(this);

        current_fragment = new CreaGruppoNomeFragment();
        first_fragment = current_fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // The first step is pushed on the back stack too. Popping it would leave the container
        // empty, so onBackPressed finishes the activity at this step instead of popping.
        transaction.replace(R.id.content, current_fragment, current_fragment.getClass().getName()).addToBackStack(current_fragment.getClass().getName()).commit();

    }

    /**
     * Method which uses to switch between each fragments only if go next condition is satisfied
     * @param id
     */
    public void displayView(int id) {

        // Stays null when a goNext() check fails or when id is 4, so the screen is left unchanged
        // in those cases.
        Fragment fragment = null;
        if (id == 1) {
            // The cast assumes the name step is on screen when id is 1. If its goNext() returns
            // false, the user stays on the name step.
            if(((CreaGruppoNomeFragment)current_fragment).goNext()){fragment = new ScegliOrarioGruppoFragment();}

        } else if (id == 2) {
            if(((ScegliOrarioGruppoFragment)current_fragment).goNext()){fragment = new ScegliUtentiFragment();}

        } else if (id == 3) {
            // The summary step opens without any goNext() check.
            fragment = new SommarioCreaGruppoFragment();
        }
        else if (id == 4) {
            // If condividiInvito has already created the group, the saved group is returned with
            // RESULT_OK and no second request is posted.
            if(salvato){
                Intent intent = new Intent();
                intent.putExtra("gruppo", gruppo);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                if (Utils.isOnline(context)) {

                    // Request body: name, automation id, color, device time zone id, one
                    // permission object per Orario, and the ids of the chosen people.
                    JSONObject json = new JSONObject();

                    try {

                        json.put("name", gruppo.getNome());
                        json.put("automation", automazione.getId());
                        json.put("color", gruppo.getColor());
                        json.put("timezone", TimeZone.getDefault().getID());
                        JSONArray permissions = new JSONArray();
                        for (Orario orario : gruppo.getOrari()) {
                            JSONObject json_orario = new JSONObject();
                            // Start and end are millisecond timestamps, turned into hour and
                            // minute in the device's time zone. For example, a start at 08:30
                            // local time gives startHour 8 and startMinutes 30.
                            json_orario.put("startHour", new Time(orario.getStart_time()).getHours());
                            json_orario.put("endHour", new Time(orario.getEnd_time()).getHours());
                            json_orario.put("startMinutes", new Time(orario.getStart_time()).getMinutes());
                            json_orario.put("endMinutes", new Time(orario.getEnd_time()).getMinutes());
                            JSONArray giorni = new JSONArray();
                            for (int g : orario.getGiorni()) {
                                giorni.put(g);
                            }
                            json_orario.put("days", giorni);
                            JSONArray mesi = new JSONArray();
                            for (int m : orario.getMesi()) {
                                mesi.put(m);
                            }
                            json_orario.put("months", mesi);
                            // The server's repeat flag is the inverse of una_volta, while always
                            // mirrors illimitato.
                            json_orario.put("repeat", !orario.getUna_volta());
                            json_orario.put("always", orario.getIllimitato());
                            permissions.put(json_orario);
                        }
                        json.put("permissions", permissions);

                        JSONArray users = new JSONArray();
                        for (Persona a : gruppo.getPersone()) {
                            users.put(a.getId());
                        }
                        json.put("users", users);

                        Log.d("CREAZIONE GRUPPO", json.toString());
                        // The result arrives in this activity's onComplete, which returns the
                        // group and finishes on success.
                        new CreaGruppo(CreaGruppoActivity.this, this, json.toString(), true).execute("");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Only runs when a step was chosen. Using the class name as the entry name lets
        // getCurrentFragment find the fragment again after pops.
        if (fragment != null) {
            current_fragment = fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.content, current_fragment, current_fragment.getClass().getName()).addToBackStack(current_fragment.getClass().getName()).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_right) {
            // The tag must hold an Integer step id. A missing tag makes this unboxing cast throw.
            displayView((int)v.getTag());
        }else if (v.getId() == R.id.text_left) {
            onBackPressed();
        }
    }

    /**
     * Runs pending transactions first, so the back stack reflects the latest replace or pop. It
     * then looks up the fragment tagged with the top entry's name. It falls back to first_fragment
     * when the stack is empty or no fragment carries that tag.
     */
    private Fragment getCurrentFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();

        if(fragmentManager.getBackStackEntryCount() == 0)
            return first_fragment;

        String fragmentTag =
                fragmentManager
                        .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                        .getName();
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if(currentFragment == null)
            currentFragment = first_fragment;

        return currentFragment;
    }

    @Override
    public void onBackPressed() {
        // Resyncs current_fragment with the back stack before deciding, because pops do not go
        // through displayView.
        current_fragment = getCurrentFragment();
        // At the first step, back closes the wizard rather than popping the last entry and leaving
        // an empty container.
        if(current_fragment == null || current_fragment == first_fragment)
            finish();
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            // Recomputed after the pop, so the next displayView call casts the fragment actually
            // on screen.
            current_fragment = getCurrentFragment();
        }
    }

    @Override
    public void onComplete(int status_code, Object object, String status_message, String api) {
        // Only creation results are handled. On success, the server's group, not the local one, is
        // returned to the caller.
        if(api.equals(Utils.API_CREA_GRUPPO)){
            if (object != null) {
                salvato = true;
                Intent intent = new Intent();
                intent.putExtra("gruppo", (Gruppo)object);
                setResult(RESULT_OK, intent);
                finish();
            }  else {
                // The "" + prefix turns a null message into the text "null" instead of throwing.
                Toast.makeText(context, "" + status_message, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Method which send share of QRCode
     */
    public void condividiInvito(){
        // Acts only before the group is saved. After the first successful creation, further calls
        // do nothing.
        if(!salvato){
            if (Utils.isOnline(context)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("name", gruppo.getNome());
                    json.put("automation", automazione.getId());
                    json.put("color", gruppo.getColor());
                    json.put("timezone", Calendar.getInstance().getTimeZone().getID());

                    JSONArray permissions = new JSONArray();
                    for(Orario orario: gruppo.getOrari()){
                        JSONObject json_orario = new JSONObject();
                        // Here hours and minutes come from Calendar fields in the default time
                        // zone. For example, an end at 18:05 gives endHour 18 and endMinutes 5.
                        Calendar calendarStart = Calendar.getInstance();
                        calendarStart.setTimeInMillis(orario.getStart_time());
                        Calendar calendarEnd = Calendar.getInstance();
                        calendarEnd.setTimeInMillis(orario.getEnd_time());
                        json_orario.put("startHour", calendarStart.get(Calendar.HOUR_OF_DAY));
                        json_orario.put("startMinutes",calendarStart.get(Calendar.MINUTE));
                        json_orario.put("endHour", calendarEnd.get(Calendar.HOUR_OF_DAY));
                        json_orario.put("endMinutes",calendarEnd.get(Calendar.MINUTE));
                        JSONArray giorni = new JSONArray();
                        for(int g: orario.getGiorni()){
                            giorni.put(g);
                        }
                        json_orario.put("days",giorni);
                        JSONArray mesi = new JSONArray();
                        for(int m:orario.getMesi()){
                            mesi.put(m);
                        }
                        json_orario.put("months",mesi);
                        json_orario.put("repeat",!orario.getUna_volta());
                        json_orario.put("always",orario.getIllimitato());
                        permissions.put(json_orario);
                    }
                    json.put("permissions", permissions);

                    JSONArray users = new JSONArray();
                    for(Persona a: gruppo.getPersone()) {
                        users.put(a.getId());
                    }
                    json.put("users", users);
                    // Two chained requests: first create the group, then fetch the invite for the
                    // created group through GetQrCode.
                    new CreaGruppo(CreaGruppoActivity.this, new Response() {
                        @Override
                        public void onComplete(int status_code, Object object, String status_message, String api) {
                            if (object != null) {
                                salvato = true;
                                // salvato and gruppo are set before the invite request. Even if
                                // that request fails, step 4 later returns this group without
                                // creating it again.
                                gruppo = (Gruppo)object;
                                // The request is made with the automation id taken from the
                                // server's group and the argument "master=false".
                                new GetQrCode(context, new Response() {
                                    @Override
                                    public void onComplete(int status_code, Object object, String status_message, String api) {
                                        if(object != null){
                                            // The returned string is shared as plain text through
                                            // the system chooser.
                                            String idSocket = (String)object;
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            intent.putExtra(Intent.EXTRA_TEXT, idSocket);
                                            startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.condividi_invito)));
                                        }else{
                                            Toast.makeText(context, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, gruppo.getAutomazione().getId(), gruppo, true).execute("master=false");
                            } else {
                                Toast.makeText(context, "" + status_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, json.toString(), true).execute("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
