/*
 * Hosts the main screen: a bottom tab bar swaps fragments into the content area, web-service
 * requests refresh the user's automations, scenarios, people, groups, logs and reports, and MQTT
 * messages push live updates. The answers to those requests are handled in onComplete, which
 * stores them on the shared Utente object and forwards them to whichever fragment current_fragment
 * holds. Messages from subscribed topics reach messageArrived once onResume registers this
 * activity as the application's MQTT listener. Those messages update the in-memory lists and
 * persist the user to preferences on short-lived threads. The activity also prompts for location
 * permission and for battery, power saving and GPS settings, and shows a dialog while the device
 * is offline.
 */
package it.valvabex.mykinggate;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import backend.GetAutomazioni;
import backend.GetGruppi;
import backend.GetPersone;
import backend.HttpRichieste;

import com.google.gson.JsonParseException;

import entita.Automazione;
import entita.LastReport;
import entita.LocalizationType;
import entita.LogEntity;
import entita.Segnalazione;
import entita.Utente;

import fragment.AutomazioniFragment;
import fragment.ComandiFragment;
import fragment.DettaglioAutomzaioneFragment;
import fragment.LogFragment;
import fragment.PermessiFragment;
import fragment.ProfiloFragment;
import fragment.UtentiFragment;

import interfacce.ListenerTopicMqtt;
import interfacce.Response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.toptas.fancyshowcase.FancyShowCaseView;

import model.AnimatingRelativeLayout;
import model.MyTextView;
import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements Response so the background requests started here can report to onComplete, and
 * ListenerTopicMqtt so the application can deliver MQTT messages to messageArrived.
 */
public class MainActivity extends AppCompatActivity implements Response, ListenerTopicMqtt {

    /**
     * Static, so it is shared by every instance. onCreate sets it to true, and each successful
     * automations response replaces it with the value from Utils.tutorialViewed, which decides
     * whether the add-automation tutorial is shown.
     */
    public static boolean tutorialViewed;
    private static final String TAG_TIME = "tag_time";
    /**
     * Set at the start of onCreate. The timing logs print the milliseconds elapsed since then; for
     * example, a log written 120 ms after creation prints 120.
     */
    private long starttime;

    //Utente
    Utente utente;
    Context context;
    /**
     * Working copy of the automations. Each automations response refills it, MQTT status,
     * connectivity and report messages edit it in place, and it is handed to the fragments and to
     * the stored user.
     */
    ArrayList<Automazione> automazioni = new ArrayList<Automazione>();
    /**
     * Kept newest first: MQTT log messages are inserted at index 0, while a web-service response
     * replaces the whole list.
     */
    ArrayList<LogEntity> logs = new ArrayList<LogEntity>();
    ArrayList<Segnalazione> segnalazioni = new ArrayList<Segnalazione>();
    /**
     * True only until the first refresh. It stops the first displayView call from fetching
     * automations, since the delayed aggiornaContenuti in onCreate does that. The delayed refresh
     * and the people, groups and logs helpers clear it once they find the device online.
     */
    boolean start = true;

    String topic, topic_general;
    String[] topic_subsrice;
    int qos_subscribe[];
    Integer qos;

    boolean showDialog = false;
    Dialog dialogNoRete,dialogBackgorundLocationAsk;
    /**
     * Shown by the connectivity receiver while offline. Its button closes it only when the device
     * is online again, and onPause dismisses it.
     */
    private Dialog dialogNoConnection;
    private Dialog dialogPowerSaving;
    private Dialog dialogBattery;

    private Dialog dialogGPS;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts to connectivity changes
     * only while the activity is in the foreground.
     */
    private BroadcastReceiver networkStateReceiver;
    public String current_topic_publish;
    public String current_message_publish;

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on the same
     * values written as the literals 2 to 5, so changing a value here needs the matching case
     * changed too.
     */
    private int REQUEST_PERMISSION = 2;
    private int REQUEST_PERMISSION_CAMERA = 3;
    private int REQUEST_PERMISSION_WRITE = 4;
    private int REQUEST_PERMISSION_LOCATION = 5;
    private int REQUEST_PERMISSION_PHONE_STATE = 5;

    //Toolbar
    public MyTextView text_left;
    public MyTextView text_right;
    public MyTextView title;

    public MyTextView titleScenario;
    public LinearLayout layoutExpandContent;
    public AnimatingRelativeLayout layoutScenario;
    public ScrollView expandableLayout;
    public AnimatingRelativeLayout layout_maschera;
    /**
     * The tab item currently highlighted. It starts as the automations tab to match the fragment
     * onCreate shows, and onClickTabBar compares against it to tell a repeat tap from a switch.
     */
    LinearLayout old_item;
    /**
     * The fragment displayView last put in the content area. onComplete, messageArrived and
     * onRequestPermissionsResult test it with instanceof to decide which view to refresh, so
     * results for a screen that is not showing only update stored data.
     */
    Fragment current_fragment;

    /**
     * Builds the screen in a set order. The views and the no-network dialog come first, because
     * displayView and the refresh helpers call dialogNoRete.dismiss(). Then come the first
     * fragment, the delayed full refresh, the location prompt, and the battery, power saving and
     * GPS prompts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = MainActivity.this;
        starttime = System.currentTimeMillis();
        Log.d(TAG_TIME , "Start onCreate->" + (System.currentTimeMillis() - starttime));

        // Preset so that nothing shows the tutorial before the first automations response
        // recomputes the flag from stored state.
        tutorialViewed = true;

        // The stored copy from preferences. The people and groups requests made by the first
        // displayView call receive this copy, before the application's instance replaces it
        // further down.
        utente = Utils.getObjectFromPrefs(MainActivity.this, Utente.class);

        // carichiamo le impostazioni dell'activity
        setContentView(R.layout.activity_main);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Created here but registered only in onResume, for CONNECTIVITY_ACTION broadcasts. Each
        // broadcast rechecks Utils.isOnline rather than reading the intent.
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.getActiveNetworkInfo();
                if(!Utils.isOnline(MainActivity.this)){
                    // One still open from an earlier change is closed first, as only the newest
                    // can be closed later.
                    if(dialogNoConnection!=null && dialogNoConnection.isShowing()){
                        dialogNoConnection.dismiss();
                    }
                    // The click handler reads the field, not a local, so it acts on whichever
                    // dialog is current when clicked. Tapping the button while still offline
                    // leaves the dialog up.
                    dialogNoConnection = Utils.createDialogNoConnection(context, getString(R.string.connection_missing), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Utils.isOnline(MainActivity.this)){
                                dialogNoConnection.dismiss();
                            }
                        }
                    });
                    dialogNoConnection.show();
                }else {
                    if(dialogNoConnection!=null && dialogNoConnection.isShowing()){
                        dialogNoConnection.dismiss();
                    }
                }
            }
        };


        //INIZIALIZZIAMO TUTTE LE VARIABILI UTILIZZATE NELLA TOOLBAR
        text_left = findViewById(R.id.text_left);
        text_right = findViewById(R.id.text_right);
        title = findViewById(R.id.title);

        titleScenario = findViewById(R.id.title_scenario);
        expandableLayout = findViewById(R.id.expandableLayout);
        layoutExpandContent = findViewById(R.id.expandContent);
        layoutScenario = findViewById(R.id.layout_scenario);
        layout_maschera = findViewById(R.id.maschera);
        old_item = findViewById(R.id.item_automazioni);
        // The first button reruns the full refresh and the second does nothing. The refresh
        // methods only dismiss this dialog and set its text, so it must exist before the first
        // displayView call below.
        dialogNoRete = Utils.createDialogNoRete(context, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aggiornaContenuti();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Shows the automations screen first, matching old_item. With start still true this skips
        // the automations request, but it still fetches people and groups.
        displayView(getResources().getString(R.string.automazioni));



        // From here on the application's user object is used. Its automations seed the list so
        // that it is not empty before the first response arrives.
        utente = ((MyApplication)getApplication()).utente;
        automazioni.addAll(utente.getAutomazioni());
        //UTILIZZO L'HANDLER PER RITARDARE LA CHIAMATA E GESTIRE IL TUTORIAL
        Handler handler = new Handler();
        // The 300 ms delay lets the first fragment attach before the full refresh.
        // aggiornaContenuti starts all six requests, and clearing start lets later visits to the
        // automations tab fetch automations again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //AGGIORNO IL CONTENUTO DELLA MIA PAGINA IN BASE ALLA CHIAMATA AI WEB SERVICES
                aggiornaContenuti();
                start = false;
            }
        }, 300);


        MyApplication appClient = (MyApplication) getApplicationContext();
        appClient.topicRegisterOk = null;

        // Shows the explanatory dialog only when fine location is not yet granted; the system
        // request follows from that dialog's OK button.
        checkPermissionLocation();
        Log.d(TAG_TIME , "End onCreate->" + (System.currentTimeMillis() - starttime));

        // Each of the three prompts below appears only if its condition holds and the device has a
        // settings screen for it. Both buttons dismiss the prompt, and OK first opens that screen.
        // The click handlers read the dialog fields, which are already set before any click can
        // happen.
        if(!Utils.isIgnoringBatteryOptimizations(context) && Utils.existAction(context,Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)){
            dialogBattery = Utils.createDialogDefault(context, getString(R.string.battery_optimization_found), getString(R.string.ok), getString(R.string.annulla), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openPowerSettings(context);
                    dialogBattery.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBattery.dismiss();
                }
            });
            dialogBattery.show();
        }

        if(Utils.isInPowerSavingMode(context) && Utils.existAction(context, Settings.ACTION_BATTERY_SAVER_SETTINGS)){
            dialogPowerSaving = Utils.createDialogDefault(context, getString(R.string.battery_saver_found), getString(R.string.ok), getString(R.string.annulla), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openBatterySaverSettings(context);
                    dialogPowerSaving.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPowerSaving.dismiss();
                }
            });
            dialogPowerSaving.show();
        }

        if(!Utils.gpsIsEnabled(context) && Utils.existAction(context,Settings.ACTION_LOCATION_SOURCE_SETTINGS)){
            dialogGPS = Utils.createDialogDefault(context, getString(R.string.gps_disabled), getString(R.string.ok), getString(R.string.annulla), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openGPSSettings(context);
                    dialogGPS.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogGPS.dismiss();
                }
            });
            dialogGPS.show();
        }

        Utils.restrictBackgroundStatus(context);

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    //Permette di cambiare schermata in base alla vista
    public void displayView(String chiave) {
        // Maps a tab label to a new fragment and starts the requests that screen needs. The labels
        // come from string resources, so the tab text passed by onClickTabBar must match them
        // exactly. An unknown label leaves the current screen and current_fragment unchanged.
        Fragment fragment = null;
        String stackFragmentName = null;
        // ora creiamo il fragment corrispondente nella variabile Fragment fragment
        if (chiave.equals(getResources().getString(R.string.automazioni))) {
            fragment= new AutomazioniFragment();
            // Skipped on the very first call, because the delayed full refresh in onCreate fetches
            // automations anyway.
            if(!start) {
                aggiornaContenutiAutomazioni();
            }
            aggiornaContenutiPersone();
            aggiornaContenutiGruppi();
        }else if (chiave.equals(getResources().getString(R.string.permessi))) {
            fragment= new PermessiFragment();
            aggiornaContenutiGruppi();
        }else if( chiave.equals(getResources().getString(R.string.log))) {
            fragment= new LogFragment();
            aggiornaContenutiLogs();
        }else if (chiave.equals(getResources().getString(R.string.comandi))) {
            fragment= new ComandiFragment();
        }else if (chiave.equals(getResources().getString(R.string.utenti))) {
            fragment= new UtentiFragment();
            aggiornaContenutiPersone();
        }else if ( chiave.equals(getResources().getString(R.string.profilo))) {
            fragment= new ProfiloFragment();
            // Only the profile screen goes on the back stack, tagged with its label. The tab
            // screens replace each other without history.
            stackFragmentName = chiave;
        }

        // Se fragment e' diverso da NULL allora sostituisco il fragment
        if (fragment != null) {
            // current_fragment points at the new instance before the asynchronous commit runs, so
            // later callbacks are routed to it.
            current_fragment = fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(stackFragmentName == null) {
                fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
            }else{
                fragmentManager.beginTransaction().addToBackStack(stackFragmentName).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content, fragment, stackFragmentName).commit();
            }
        }

    }


    //Permette di cambiare schermata in base alla vista
    public void displayView(String chiave, Object object) {
        // Opens the automation detail for the given object, or the automations list. object is
        // cast to Automazione only for the detail key: any other type throws ClassCastException,
        // and null gives the fragment a null argument. Unlike the one-argument version, showing
        // the list here starts no requests.
        Fragment fragment = null;
        String stackFragmentName = null;
        // ora creiamo il fragment corrispondente nella variabile Fragment fragment
        if (chiave.equals(getResources().getString(R.string.dettaglio_automazione))) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("automazione", (Automazione) object);
            fragment= new DettaglioAutomzaioneFragment();
            fragment.setArguments(bundle);
            stackFragmentName = chiave;
        } else if(chiave.equals(getResources().getString(R.string.automazioni))) {
            fragment= new AutomazioniFragment();
        }

        // Se fragment e' diverso da NULL allora sostituisco il fragment
        if (fragment != null) {
            current_fragment = fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(stackFragmentName == null) {
                fragmentManager.beginTransaction().replace(R.id.content, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
            }else {
                fragmentManager.beginTransaction().addToBackStack(stackFragmentName).replace(R.id.content, fragment, stackFragmentName).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
            }
        }

    }

    //Svuota lo stack dei fragment
    public void svuotaAllStack() {
        // popBackStack only queues a pop, so the count the loop reads stays the same and one pop
        // is queued per entry. For example, three entries give three pops, which run after this
        // method returns.
        FragmentManager manager = getSupportFragmentManager();
        for (int ii = 0; ii < manager.getBackStackEntryCount(); ii++) {
            Log.i("Svuota stack", "*********");
            manager.popBackStack();
        }
    }

    //Definisco il comportamento sulla tabBar -> permette di cambiare vista e colorare l'opzione scelta
    public void onClickTabBar(View view) {
        // Resets the previous tab to white on transparent. Each tab item must be a LinearLayout
        // whose first two children are MyTextView, or the casts fail.
        if(old_item != null) {
            old_item.setBackgroundColor(Color.TRANSPARENT);
            ((MyTextView) old_item.getChildAt(0)).setTextColor(Color.WHITE);
            ((MyTextView) old_item.getChildAt(1)).setTextColor(Color.WHITE);
        }
        LinearLayout item = (LinearLayout) view;
        item.setBackgroundColor(getResources().getColor(R.color.coloreActionBar));
        ((MyTextView) item.getChildAt(0)).setTextColor(Color.BLACK);
        ((MyTextView) item.getChildAt(1)).setTextColor(Color.BLACK);

        // A tap on the tab already selected only repaints it. A tap on a different tab first
        // clears the back stack, so a profile or detail screen left open does not come back on
        // back. It then opens the screen named by the second child's text.
        if(old_item != item) {
            svuotaAllStack();
            displayView(((MyTextView) item.getChildAt(1)).getText().toString());
        }
        old_item = item;
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    /**
     * Returns true at once below Android 6.0, where permissions are granted at install. Otherwise
     * it requests coarse location when that is missing and returns false. The answer arrives with
     * request code 2, which restarts the association in AutomazioniFragment.
     */
    public boolean checkPremission(){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
            //below android 6.0 no need of permission
            return true;
        }

        //Check above need permission
        int FirstPermissionResult = ContextCompat.checkSelfPermission(this,ACCESS_COARSE_LOCATION );
        if (FirstPermissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_COARSE_LOCATION},REQUEST_PERMISSION);
            showDialog = true;
            return false;
        }else {
            return true;
        }
    }

    /**
     * Unlike the other checks, this one first explains the request in a dialog and calls
     * requestPermissions only from its OK button. The result comes back with code 5 and starts
     * position listening. A dialog left over from an earlier call is dismissed, so only one is
     * showing.
     */
    public boolean checkPermissionLocation(){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
            //below android 6.0 no need of permission
            return true;
        }

        //Check above need permission
        int FirstPermissionResult = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        if (FirstPermissionResult != PackageManager.PERMISSION_GRANTED) {

            if(dialogBackgorundLocationAsk!=null){
                dialogBackgorundLocationAsk.dismiss();
            }
            String mes = getResources().getString(R.string.background_location_title) + "\n\n" + getResources().getString(R.string.background_location_message);
            String cancel = getResources().getString(R.string.annulla);
            dialogBackgorundLocationAsk = Utils.createDialogDefault(this, mes, getResources().getString(R.string.ok), cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBackgorundLocationAsk.dismiss();
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{ACCESS_FINE_LOCATION},REQUEST_PERMISSION_LOCATION);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBackgorundLocationAsk.dismiss();
                }
            });
            dialogBackgorundLocationAsk.show();
            return false;
        }else {
            return true;
        }

    }

    /**
     * On a grant, the result with code 3 restarts the scan in AutomazioniFragment, so a caller can
     * simply stop when this returns false.
     */
    public boolean checkPermissionCamera(){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
            //below android 6.0 no need of permission
            return true;
        }

        //Check above need permission
        int FirstPermissionResultCAMERA = ContextCompat.checkSelfPermission(this, CAMERA);
        if (FirstPermissionResultCAMERA != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA},REQUEST_PERMISSION_CAMERA);
            showDialog = true;
            return false;
        }else {
            return true;
        }

    }


    /**
     * The code 4 result is not acted on; a later call to this method is what finds the permission
     * granted.
     */
    public boolean checkPermissionWrite(){

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
            //below android 6.0 no need of permission
            return true;
        }

        //Check above need permission
        int FirstPermissionResultCAMERA = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (FirstPermissionResultCAMERA != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION_WRITE);
            showDialog = true;
            return false;
        }else {
            return true;

        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Each grant check needs a non-empty result array, because an interrupted request returns
        // empty arrays. A denial does nothing in any case.
        switch (requestCode) {

            case 2: {

                // Continues only if the automations screen is still the current fragment;
                // otherwise the grant is kept but nothing restarts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(current_fragment instanceof AutomazioniFragment){
                        ((AutomazioniFragment)current_fragment).startAssociazione();
                    }
                }
                return;
            }

            case 3: { //camera

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(current_fragment instanceof AutomazioniFragment){
                        ((AutomazioniFragment)current_fragment).scan();
                    }

                }
                return;
            }


            case 4: {
                return;

            }

            case 5: { //position
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts the application's position listener with OUTER_GEOFENCE, the same
                    // call that is made after automations load.
                    MyApplication appClient = (MyApplication) getApplication();
                    appClient.listenerPosition(LocalizationType.OUTER_GEOFENCE);
                }
                return;
            }

        }
    }

    //Aggiorna tutti i contenuti tramite i web services
    public void aggiornaContenuti() {
        // Starts every request in parallel: three AsyncTasks on the thread pool and three
        // HttpRichieste calls. Their answers are handled in onComplete and can arrive in any
        // order.
        Log.d(TAG_TIME , "Start aggiornaContenuti->" + (System.currentTimeMillis() - starttime));
        // Dismissing first hides any earlier offline dialog. When the device is still offline,
        // only the dialog's text is updated.
        dialogNoRete.dismiss();
        if(Utils.isOnline(context)) {

            // The third argument is true when the user has no automations yet.
            GetAutomazioni getAutomazioni = new GetAutomazioni(context, this, (utente.getAutomazioni()).size() == 0, utente);
            getAutomazioni.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            HttpRichieste.getScenari(context,this,false);
            new GetPersone(context, this, false, utente).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            new GetGruppi(context, this, false, utente).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            HttpRichieste.getLogs(context, this, false);
            HttpRichieste.getSegnalazioni(context, this, false);

        } else {
            // Only sets the text; nothing here shows the dialog.
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
        Log.d(TAG_TIME , "End aggiornaContenuti->" + (System.currentTimeMillis() - starttime));
    }


    public void aggiornaContenutiAutomazioni() {

        Log.d(TAG_TIME , "Start aggiornaContenutiAutomazioni->" + (System.currentTimeMillis() - starttime));
        dialogNoRete.dismiss();
        if(Utils.isOnline(context)) {

            // Same requests as the full refresh, limited to automations and scenarios. onResume
            // and later visits to the automations tab call it.
            GetAutomazioni getAutomazioni = new GetAutomazioni(context, this, (utente.getAutomazioni()).size() == 0, utente);
            getAutomazioni.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            HttpRichieste.getScenari(context,this,false);

        } else {
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
        Log.d(TAG_TIME , "End aggiornaContenutiAutomazioni->" + (System.currentTimeMillis() - starttime));
    }

    public void aggiornaContenutiPersone() {
        dialogNoRete.dismiss();
        if(Utils.isOnline(context)) {
            new GetPersone(context, this, false, utente).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            // Any of these helpers finding the device online counts as the first refresh having
            // happened, so later automations-tab visits fetch automations.
            start = false;

        } else {
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
    }

    public void aggiornaContenutiGruppi() {
        dialogNoRete.dismiss();
        if(Utils.isOnline(context)) {
            new GetGruppi(context, this, false, utente).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            start = false;

        } else {
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
    }

    public void aggiornaContenutiLogs() {
        dialogNoRete.dismiss();
        if(Utils.isOnline(context)) {
            HttpRichieste.getLogs(context, this, false);
            HttpRichieste.getSegnalazioni(context, this, false);
            start = false;

        } else {
            setShowDialogWithMessage(context.getResources().getString(R.string.alert_no_connessione));
        }
    }

    //Imposta il messaggio del dialog di assenza rete
    public void setShowDialogWithMessage(String messaggio) {
        // Writes into the text view of the no-network dialog without showing it. The text stays
        // until the next call, so the dialog shows the last error whenever it is opened.
        MyTextView text = dialogNoRete.findViewById(R.id.text);
        text.setText(messaggio);
    }




    @Override
    //Messaggio di connessione ai web services attraverso interfaccia Response
    public void onComplete(int statusCode, Object object, String errorMessage, String api) {
        // Dispatches on the api value. Automations, people and groups must equal their constant,
        // while scenarios, logs and reports only need to contain theirs. A 200 with data updates
        // utente, and the matching fragment if it is current. A 200 without data, or any other
        // status, writes errorMessage into the no-network dialog, where string concatenation turns
        // a null message into the text null. For automations, a 204 is ignored.
        if(api.equals(Utils.API_GET_AUTOMAZIONI)) {
            if(statusCode==200) {
                if(object != null) {
                    // Cleared and refilled in place, so the list object handed to fragments stays
                    // the same while its contents change.
                    automazioni.clear();
                    automazioni.addAll((ArrayList) object);
                    utente.setAutomazioni(automazioni);
                    // The tutorial appears only when the user has no automations and the stored
                    // flag says it has not been seen. It highlights the right toolbar text after
                    // 300 ms and closes on touch.
                    tutorialViewed = Utils.tutorialViewed(context);
                    if((utente.getAutomazioni() == null || utente.getAutomazioni().size() == 0) && !tutorialViewed){
                        new FancyShowCaseView.Builder(this)
                                .focusOn(this.text_right)
                                .title(getResources().getString(R.string.tutorial_add_automation))
                                .backgroundColor(getResources().getColor(R.color.colore_sfondo_dialog))
                                .focusBorderColor(R.color.coloreVerdePrincipale)
                                .focusBorderSize(2)
                                .delay(300)
                                .closeOnTouch(true)
                                .build()
                                .show();
                    }

                    if(current_fragment instanceof AutomazioniFragment){
                        ((AutomazioniFragment)current_fragment).aggiornaVista(automazioni);
                    }else if(current_fragment instanceof ComandiFragment){
                        ((ComandiFragment)current_fragment).aggiornaVista(object);
                    }
                    // The MQTT topics are rebuilt from the new list one second later through
                    // popolaTopic, while position listening restarts right away.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            popolaTopic();
                        }
                    }, 1000);

                    MyApplication appGPS = (MyApplication) getApplication();
                    appGPS.listenerPosition(LocalizationType.OUTER_GEOFENCE);



                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }
            } else if (statusCode == 204){

            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        } else if(api.contains(Utils.API_NEW_SCENARIO)) {
            if (statusCode == 200) {
                if (object != null) {
                    utente.setScenari((ArrayList) object);
                    // isAdded skips the redraw when a scenarios answer arrives while the commands
                    // fragment has been created but not yet attached.
                    if(current_fragment instanceof ComandiFragment && current_fragment.isAdded()){
                        ((ComandiFragment)current_fragment).aggiornaVistaScenari(object);
                    }
                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }
            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        } else if(api.contains(Utils.API_GET_LOG)) {
            if (statusCode == 200) {
                if (object != null) {
                    logs.clear();
                    // A log response also replaces any entries that MQTT messages inserted.
                    logs.addAll((ArrayList) object);
                    utente.setLogs(logs);
                    if(current_fragment instanceof LogFragment){
                        ((LogFragment)current_fragment).aggiornaVista(object);
                    }
                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }
            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        } else if(api.contains(Utils.API_GET_SEGNALAZIONI)) {
            if (statusCode == 200) {
                if (object != null) {
                    segnalazioni.clear();
                    // Reports go to the log screen too; LogFragment.aggiornaVista receives both
                    // logs and reports through the same call.
                    segnalazioni.addAll((ArrayList) object);
                    utente.setSegnalazioni(segnalazioni);
                    if(current_fragment instanceof LogFragment){
                        ((LogFragment)current_fragment).aggiornaVista(object);
                    }
                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }
            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        }  else if(api.equals(Utils.API_GET_PERSONE)) {
            if(statusCode==200) {
                if(object != null) {
                    utente.setPersone((ArrayList) object);
                    if (current_fragment instanceof UtentiFragment) {
                        ((UtentiFragment)current_fragment).aggiornaVista(object);
                    }
                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }

            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        } else if(api.equals(Utils.API_GET_GRUPPI)) {
            if(statusCode==200) {
                if(object != null) {
                    utente.setGruppi((ArrayList) object);
                    if (current_fragment instanceof PermessiFragment) {
                        ((PermessiFragment)current_fragment).aggiornaVista(object);
                    }
                } else {
                    setShowDialogWithMessage(""+errorMessage);
                }

            } else {
                setShowDialogWithMessage(""+errorMessage);
            }
        }
    }

    @Override
    //Metodo utilizzato dal Listener per elaborare i messaggi che arrivano dai vari topic sottoscritti sul mqtt
    public void messageArrived(String message, String this_topic) throws JSONException {
        // Messages are handled in order. A placeholder status is dropped, the user list screen
        // sees the raw text, and empty text stops processing. Then the part up to the last closing
        // brace is parsed and routed by its category. A JSONException from parsing or from a
        // missing key is caught and logged, so only the changes made before the failure remain.
        Log.d("Incoming: messageArrived from topic =" + this_topic, "start");


        // A status and last both equal to "- -" carry no data, so the message is ignored before
        // any screen sees it.
        if(message.contains("\"status\":\"- -\",\"last\":\"- -\"")){
            return;
        }else {
            // UtentiFragment receives every other message, including empty ones, before the checks
            // below.
            if(current_fragment instanceof UtentiFragment){
                ((UtentiFragment)current_fragment).messageArrived(this_topic, message);
            }
        }

        if(message.length() == 0){
            return;
        }

        try {
            // Trims whatever follows the final closing brace. For {"a":1},false the brace is at
            // index 6, and substring(0, 7) keeps {"a":1}. With no brace at all, lastIndexOf gives
            // -1 and the substring is empty, which the JSONObject constructor rejects.
            String objectMex = message.substring(0, message.lastIndexOf("}")+1);

            JSONObject object = new JSONObject(objectMex);
            // Incoming: getMessage: message2-wanttoknow{"updateStatus":0},false alert=0,category=updateStatus}
            if(object.has("alert") && object.has("category")) {

                if(object.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_STATO_AUTOMAZIONE)) {
                    JSONObject objectAlert = object.getJSONObject("alert");
                    if(objectAlert.has("status")) {
                        // The raw status becomes display text through the application's
                        // getMessageFromKey. That text is set on every automation whose name
                        // appears anywhere in the topic, so one message can update several
                        // automations whose names overlap.
                        String statoAutomazione = objectAlert.getString("status");
                        MyApplication appClient = (MyApplication) getApplicationContext();
                        String recived = appClient.getMessageFromKey(statoAutomazione);

                        for(Automazione elemento : automazioni) {
                            if (this_topic.contains(elemento.getAutomation())) {
                                elemento.setStato(recived);
                            }
                        }
                    }
                    if(objectAlert.has("last")) {
                        Date date = null;
                        Calendar calendar = Calendar.getInstance();
                        // The timestamp is read in the device's own time zone and shown as
                        // day/month/year hours:minutes, dropping seconds; for example, a time of
                        // 14:05:30 shows as 14:05. A parse failure only logs, leaving the
                        // automations' log text unchanged.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
                        try {
                            date = sdf.parse(objectAlert.getString("last"));
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            for (Automazione elemento : automazioni) {
                                if (this_topic.contains(elemento.getAutomation())) {
                                    elemento.setLog(sdf2.format(date));
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                    }
                    // Persisting runs off the main thread. It reloads the stored user, swaps in
                    // the current automations and writes the user back, and skips the write when
                    // nothing is stored. It also replaces the activity's utente field with the
                    // object read from preferences.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            utente = Utils.getObjectFromPrefs(MainActivity.this, Utente.class);
                            if(utente != null) {
                                utente.setAutomazioni(automazioni);
                                Utils.storeObject(context, utente);
                            }
                        }
                    });
                    thread.start();
                } else if(object.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_LOG)) {
                    // Log messages are used only while the log or automation detail screen is
                    // showing; on any other screen they are dropped, not stored.
                    if((current_fragment instanceof LogFragment) || (current_fragment instanceof DettaglioAutomzaioneFragment)) {
                        JSONObject objectAlert = object.getJSONObject("alert");
                        LogEntity log = Utils.parseLogFromJSONObject(objectAlert);
                        // Inserting at index 0 keeps logs newest first. It is done here, before the
                        // fragment below copies the list (on the worker thread it came too late).
                        logs.add(0, log);
                        // Stores the updated log list with the user read back from preferences,
                        // again on a separate thread, while the screens below redraw on the main
                        // thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                utente =  Utils.getObjectFromPrefs(MainActivity.this, Utente.class);
                                utente.setLogs(logs);
                                Utils.storeObject(context, utente);

                            }
                        });
                        thread.start();

                        if(current_fragment instanceof LogFragment){
                            ((LogFragment)current_fragment).aggiornaVista(logs);
                        }else if(current_fragment instanceof DettaglioAutomzaioneFragment){
                            ((DettaglioAutomzaioneFragment)current_fragment).aggiornaVistaLog(logs);
                        }
                    }

                } else if(object.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_SEGNALAZIONE)) {
                    // Reports are processed only on the log, detail or automations screens, and
                    // only for family 100 and 102; any other family value is ignored. A missing
                    // type or family key throws and ends the handling through the outer catch.
                    if((current_fragment instanceof LogFragment) || (current_fragment instanceof DettaglioAutomzaioneFragment) || (current_fragment instanceof AutomazioniFragment)) {

                        JSONObject jsonMessage = object.getJSONObject("alert");
                        int type = jsonMessage.getInt("type");
                        int family = jsonMessage.getInt("family");

                        switch (family) {
                            case 100: {
                                buildLogFamily100(this_topic, jsonMessage, type);
                                break;
                            }
                            case 102: {
                                buildLogFamily102(this_topic,jsonMessage,type);
                                break;
                            }
                        }
                    }

                } else if(object.getString("category").equals("connectionStatus")) {
                    // Connectivity updates apply only on the automations screen. The automation
                    // name is the topic text after automation_availability_; for example, a topic
                    // ending in automation_availability_G1 gives G1, which must equal the
                    // automation name exactly.
                    if(current_fragment instanceof AutomazioniFragment) {

                        JSONObject jsonMessage = object.getJSONObject("alert");
                        boolean isConnected = jsonMessage.getBoolean("online");

                        Log.d("MQTT_MESSAGE_CATEGORY_AUTOMATION_CONNECTIVITY", object.toString());
                        try {
                            String automazione_name = this_topic.split("automation_availability_")[1];
                            for(Automazione elemento : automazioni) {
                                if(elemento.getAutomation().equals(automazione_name)){
                                    elemento.setOnline(isConnected);
                                }
                            }
                            // The list is put back on utente and the fragment is redrawn; unlike
                            // status messages, nothing is written to preferences here.
                            utente.setAutomazioni(automazioni);
                            ((AutomazioniFragment)current_fragment).aggiornaVista(automazioni);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else if(object.has("family")) {
                    String family = object.getString("family");
                    if(family.equals(100)) {

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a family-100 report according to the screen. On the automations screen, or on the
     * detail screen for types Utils.isUpdateStatusImportant accepts, it stores the three bytes,
     * type and date as the matching automation's LastReport. On the log screen, for the other
     * types, it builds a Segnalazione and adds it first. In every case it then persists the log
     * list on a separate thread.
     */
    private void buildLogFamily100(String this_topic, JSONObject jsonMessage, int type) throws JSONException {
        Segnalazione segnalazione;
        if(current_fragment instanceof AutomazioniFragment || (current_fragment instanceof DettaglioAutomzaioneFragment && Utils.isUpdateStatusImportant(type))){
            int highByte = jsonMessage.getInt("highByte");
            int midByte = jsonMessage.getInt("midByte");
            int lowByte = jsonMessage.getInt("lowByte");

            Date date = null;
            if(jsonMessage.has("date")){
                String dateStr = jsonMessage.getString("date");

                // Parsed without setting a time zone, so the device default applies. A missing or
                // unparsable date leaves the report with a null date.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    date = format.parse(dateStr);

                } catch (ParseException e) {
                    e.printStackTrace();

                }
            }

            // The automation name is the topic text after the first automation_; for example, a
            // topic ending in automation_G1 gives G1.
            String automazione_name = this_topic.split("automation_")[1];

            Utils.calculateStatus(type,highByte,midByte);

            // Every automation with exactly that name gets its own new LastReport. Then the detail
            // screen redraws from logs and the list screen from automazioni.
            for(Automazione elemento : automazioni) {
                if(elemento.getAutomation().equals(automazione_name)){
                    LastReport lastReport = new LastReport();
                    lastReport.setFamily(100);
                    lastReport.setHighByte(highByte);
                    lastReport.setMidByte(midByte);
                    lastReport.setLowByte(lowByte);
                    lastReport.setDate(date);
                    lastReport.setType(type);
                    elemento.setLastReport(lastReport);
                }
            }
            if(current_fragment instanceof DettaglioAutomzaioneFragment){
                ((DettaglioAutomzaioneFragment)current_fragment).aggiornaVistaLog(logs);
            }
            if(current_fragment instanceof AutomazioniFragment){
                ((AutomazioniFragment)current_fragment).aggiornaVista(automazioni);
            }
        }else if(current_fragment instanceof LogFragment && !Utils.isUpdateStatusImportant(type)){
            // The report is kept in memory, newest first, and the log screen redraws from the
            // report list.
            segnalazione = Utils.parseSegnalazioneCustomFromJSONObject(context, jsonMessage, type);
            segnalazioni.add(0, segnalazione);
            ((LogFragment)current_fragment).aggiornaVista(segnalazioni);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                utente =  Utils.getObjectFromPrefs(MainActivity.this, Utente.class);
                if(utente != null) {
                    utente.setLogs(logs);
                    Utils.storeObject(context, utente);
                }
            }
        });
        thread.start();
    }

    /**
     * Turns a family-102 message into a log entry and puts it first in logs whatever screen is
     * showing. It then stores the list with the user on a separate thread and redraws only the log
     * screen.
     */
    private void buildLogFamily102(String this_topic, JSONObject jsonMessage, int type) {
        LogEntity log = Utils.parseLogAccessoTelecomandoFisicoFromJSONObject(context, jsonMessage, type);

        logs.add(0, log);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                utente =  Utils.getObjectFromPrefs(MainActivity.this, Utente.class);
                utente.setLogs(logs);
                Utils.storeObject(context, utente);

            }
        });
        thread.start();
        if(current_fragment instanceof LogFragment){
            ((LogFragment)current_fragment).aggiornaVista(logs);
        }
    }


    /**
     * Has the application rebuild its automation topics; onComplete calls this one second after
     * automations load.
     */
    public void popolaTopic(){
        ((MyApplication)getApplication()).updateTopicsAutomazioni();
    }

    /**
     * Hands publishing to the application, which owns the MQTT connection.
     */
    public void publishOnTopic(String topic , String message){
        ((MyApplication)getApplication()).publishMessage(topic,message);
    }


    @Override
    protected void onDestroy() {
        // The MQTT connection opened in onStart is closed only when the activity is destroyed, so
        // it stays open while the activity is stopped in the background.
        super.onDestroy();
        Log.i("MainActivity", "onDestroy");
        MyApplication appClient = (MyApplication) getApplicationContext();
        appClient.closeConnection();
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(networkStateReceiver);
        if(dialogNoConnection != null){
            dialogNoConnection.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the MQTT connection each time the activity becomes visible. Messages reach this
        // activity only after onResume sets it as the listener.
        MyApplication appClient = (MyApplication) getApplicationContext();
        appClient.startConnectionMqtt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG_TIME , "Start onResume -> " + (System.currentTimeMillis() - starttime));
        MyApplication appClient = (MyApplication) getApplication();
        // Makes this activity the target of messageArrived. A refresh of automations and scenarios
        // follows whenever a user is loaded, including the first resume right after onCreate.
        appClient.listenerTopicMqtt = this;
        if(utente != null){
            aggiornaContenutiAutomazioni();
        }
        Log.d(TAG_TIME , "End onResume -> " + (System.currentTimeMillis() - starttime));
        // Registered after the refresh has started; onPause undoes this before the activity leaves
        // the foreground.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

}
