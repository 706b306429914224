/*
 * Gathers the app's static helpers in one class. It holds endpoint strings for the cloud API and
 * for the controller reached on its own Wi-Fi, and one private SharedPreferences file. That file
 * keeps Gson-serialized objects under their class simple name, next to flags and per-automation
 * values. It also holds builders for full-screen transparent dialogs and parsers that turn server
 * JSON into Automazione, LogEntity, Segnalazione, Persona, Scenario and Gruppo objects, each
 * reading a field only when present and returning a partly filled object when a JSONException
 * stops it. The coupon list dialogs and the physical-remote log parser read the stored Utente, so
 * storeObject must have saved one first; static fields keep shared mutable state for the coupon
 * adapter, movement detection and the charger flag.
 */
package model;

import adapter.AutomazioniCouponAdapter;
import adapter.MasterAutomazioneAdapter;
import adapter.PermessiAdapter;
import adapter.TelecomandiAliasAdapter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.EditAliasTelecomandi;
import backend.HttpRichieste;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import entita.AutomationCouponStatus;
import entita.Automazione;
import entita.Comando;
import entita.EditAliasRequest;
import entita.Gruppo;
import entita.LastCommand;
import entita.LastReport;
import entita.LogEntity;
import entita.Orario;
import entita.Persona;
import entita.RealController;
import entita.RemoteAliases;
import entita.Scenario;
import entita.Segnalazione;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import service.ForcePositionJobService;

public class Utils {
    /**
     * Preferences key for the tutorial flag; tutorialViewed reads it with a default of false, so a
     * fresh install reports the tutorial as not seen.
     */
    private final static String TUTORIAL_VIEWED = "tutorialViewed";
    /**
     * Categories 100, 101 and 102 are exactly the values buildTextSegnalazione turns into a
     * comma-joined text; any other category gives an empty string there.
     */
    public static final int MQTT_MESSAGE_CATEGORY_AUTOMATION_STANDARD_LOG = 100;
    public static final int MQTT_MESSAGE_CATEGORY_AUTOMATION_DEBUG_LOG = 101;
    public static final int MQTT_MESSAGE_CATEGORY_AUTOMATION_PHISICAL_DEVICE_LOG = 102;
    public static final String MQTT_MESSAGE_CATEGORY_AUTOMATION_STATUS = "automationStatus";
    public final static String MQTT_MESSAGE_CATEGORY_AUTOMATION_CONNECTIVITY = "connectionStatus";
    /**
     * Shared by createDialogListaAutomazioni and createDialogListaAutomazioniGruppi: each call
     * replaces it, and the background tasks read the field when they finish, so results land in
     * whichever adapter was created last.
     */
    static AutomazioniCouponAdapter adapterCouponsAutomations;
    /**
     * Reference fix for updateStatusMoving; filled from the last known GPS or network location on
     * first use, then advanced only when a speed has been computed.
     */
    private static Location locationLast;
    public final static String serverUri = "tcp://mqtt.vendor.example";
    static Semaphore semaphore = new Semaphore(100);
    /**
     * 5 * 60000 = 300000 ms, five minutes, the minimum gap between two true results of canAutoOpen
     * for the same automation.
     */
    private final static Long MIN_TIME_OPEN = 5*60000l;

    /**
     * The system property is read once when the class is initialised, and every endpoint below is
     * concatenated at that moment, so assigning BASE_PATH later does not change the derived API_
     * strings.
     */
    public static String BASE_PATH = System.getProperty("mykinggate.cloud", "https://cloud.vendor.example/api");
    /**
     * Relative path with no base prefix, unlike its neighbours; callers must join it to a base
     * themselves.
     */
    public static final String API_DELETE_UTENTE = "/automation/user/";
    public static final String API_MODIFICA_ORARI_GROUP = BASE_PATH+"/v1/group";
    /**
     * Ends with a slash so callers append an automation code and a suffix; the coupon dialogs add
     * the code, "/couponStatus?access_token=" and the stored user's token.
     */
    public static final String API_GET_AUTOMATION_COUPON_STATUS = BASE_PATH +"/automation/";
    public static final String API_EDIT_ALIAS = BASE_PATH +"/automation/";
    public static final String API_DELETE_ME = BASE_PATH +"/me";
    public static final String API_RECUPERO_PASSWORD = BASE_PATH+"/user/reset/request";
    public static final String API_ASSOCIA_COUPON = BASE_PATH+"/coupon";
    public static String API_LOGIN = BASE_PATH +"/user/login";
    public static String API_SIGNIN = BASE_PATH+"/user/signin";
    public static String API_GET_AUTOMAZIONI = BASE_PATH+"/automation";
    public static String API_UPDATE_AUTOMAZIONE = BASE_PATH+"/automation/";
    public static String API_DELETE_AUTOMAZIONE = BASE_PATH+"/automation/";
    public static String API_GET_QR_AUTOMAZIONE = BASE_PATH+"/automation/";
    public static String API_GET_PERSONE = BASE_PATH+"/users";
    public static String API_ASSOCIA_AD_AUTOMAZIONE_BY_LINK = BASE_PATH+"/automation/new/user";
    public static String API_CREA_GRUPPO = BASE_PATH+"/group";
    public static String API_DELETE_GRUPPO = BASE_PATH+"/group";
    public static String API_GET_GRUPPI = BASE_PATH+"/group";
    public static String API_MODIFICA_ORARI = BASE_PATH+"/permission";
    public static String API_NEW_SCENARIO = BASE_PATH+"/scenario";
    public static String API_GET_LOG = BASE_PATH+"/log";
    public static String API_GET_SEGNALAZIONI = BASE_PATH+"/report";
    /**
     * Base for the controller's local HTTP interface, read from a system property at class init
     * with a trailing slash, so the paths below are joined without one.
     */
    public static String BASE_PATH_DIRECT = System.getProperty("mykinggate.device", "http://192.168.4.1") + "/";
    public static String API_GET_WIFI_ESP = BASE_PATH_DIRECT +"wifi/scan";
    public static String API_GET_INFO_ESP = BASE_PATH_DIRECT +"wifi/info";
    public static String API_CONNECT_ESP = BASE_PATH_DIRECT +"wifi/connect";
    /**
     * Carries its query string already, so nothing should be appended after it with another "?".
     */
    public static String API_ABILITA_MQTT = BASE_PATH_DIRECT +"mqtt?mqtt-enable=1";
    /**
     * Name of the single private preferences file used by every storage helper here; addWifiConfig
     * also uses it as its log tag.
     */
    private static String PRIVATE_PREFS_KEY = "ValvaBex";
    // WiFi Encryption Types
    public static String BACKSLASH = "\"";
    /**
     * These security names are compared case-insensitively with the securityType argument of
     * addWifiConfig; the three WPA names share one branch there.
     */
    public static String NETWROK_SECURITY_WEP = "WEP";
    public static String  NETWROK_SECURITY_NONE = "NONE";
    public static String  NETWROK_SECURITY_WPA = "WPA";
    public static String  NETWROK_SECURITY_WPA2 = "WPA2";
    public static String  NETWROK_SECURITY_WPA_WPA2 = "WPA/WPA2 PSK";

    // WiFi Encryption Algorithmic Types
    public static String  NETWROK_ADDITIONAL_SECURITY_TKIP = "TKIP";
    /**
     * Additional cipher names matched case-insensitively against addSecurityType; an empty string
     * is handled like NONE.
     */
    public static String  NETWROK_ADDITIONAL_SECURITY_AES = "AES";
    public static String  NETWROK_ADDITIONAL_SECURITY_WEP = "WEP";
    public static String  NETWROK_ADDITIONAL_SECURITY_NONE = "NONE";

    /**
     * String category names for MQTT messages; they sit next to the integer categories at the top
     * of the class.
     */
    public static String MQTT_MESSAGE_CATEGORY_QRCODE = "qrCode";
    public static String MQTT_MESSAGE_CATEGORY_ASSOCIA_AUTOMAZIONE = "association";
    public static String MQTT_MESSAGE_CATEGORY_STATO_AUTOMAZIONE = "lastLog";
    public static String MQTT_MESSAGE_CATEGORY_LOG = "lastLogObj";
    public static String MQTT_MESSAGE_CATEGORY_SEGNALAZIONE = "lastReportObj";
    /**
     * SSID that the controller's own access point uses.
     */
    public static String SSID_CENTRALINA = "king-nk2";

    /**
     * Updated only through setPowerConnected by outside callers; isCableConnected queries the
     * battery state on its own and does not touch this flag.
     */
    private static boolean devicePowerConnected = false;
    /**
     * Last decision of updateStatusMoving; it is compared with each new decision so a broadcast
     * goes out only when the state flips.
     */
    public static boolean isMoving = false;
    static boolean run = true;


    int FAILED_TO_ADD_NETWORK = -1;

    /**
     * Preferences key for the onboarding flag; mustShowHomeboarding defaults it to true, so
     * onboarding shows until false has been stored.
     */
    private final static String SHOW_HOMEBOARDING = "homeBoarding";

    /**
     * Deletes the entry storeObject wrote for this class: the key is the simple class name, so
     * Utente.class removes "Utente", and two classes with the same simple name in different
     * packages share one key.
     */
    public static <T> void removeObject(Context context, Class<T> tClass){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = PREFS_PRIVATE.edit();
        Log.d("map values key",tClass.getSimpleName());
        prefsPrivateEditor.remove(tClass.getSimpleName());
        prefsPrivateEditor.apply();
    }


    public static Boolean mustShowHomeboarding(Context context) {
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        // Default true: an absent key means the onboarding has never been switched off.
        Boolean play = PREFS_PRIVATE.getBoolean(SHOW_HOMEBOARDING, true);
        return play;
    }

    public static void storeIfShowHomeboarding(Context context, Boolean mustShow) {
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);

        PREFS_PRIVATE.edit().putBoolean(SHOW_HOMEBOARDING, mustShow).apply();
    }


    /**
     * Synchronized on the class, so concurrent saves run one after another; apply() then writes to
     * disk in the background. A ConcurrentModificationException during serialization leaves json
     * empty and skips the write, so the previously stored value survives.
     */
    public synchronized static void storeObject(Context context, Object object){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = PREFS_PRIVATE.edit();
        Gson gson = new Gson();
        String json = "";
        try{
            // Gson walks the object's fields reflectively; a collection changed by another thread
            // during that walk throws the exception caught below.
            json = gson.toJson(object);
        }catch (ConcurrentModificationException ex){
            Log.w("storeObject",ex);
        }
        // An empty string here means only that the catch above ran.
        if(json.length()>0) {
            prefsPrivateEditor.putString(object.getClass().getSimpleName(), json);
            prefsPrivateEditor.apply();
        }
        // The application's cached user is refreshed even when the write was skipped, so memory
        // and disk can differ until the next successful save.
        if(object instanceof Utente){
            MyApplication myApplication = (MyApplication)context.getApplicationContext();
            myApplication.ricaricaUtente((Utente)object);
        }
    }

    /**
     * Returns null when the key is absent, empty or holds JSON that does not fit tClass; parse
     * failures are logged to Crashlytics together with the raw stored JSON.
     */
    public static <T> T getObjectFromPrefs(Context context, Class<T> tClass){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = PREFS_PRIVATE.getString(tClass.getSimpleName(), "");
        T object = null;
        if (json != null && !json.equals("")) {
            try {
                object = gson.fromJson(json, tClass);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("getObjectFromPrefs error:"+json);
            }
        }
        return object;
    }

    /**
     * Rate limit per automation code: returns true and records the current time when no time is
     * stored or the stored one is more than 300000 ms old. Example: recorded at T, a call at
     * T+200000 returns false and leaves T stored, so the next true comes only after T+300000.
     */
    public static Boolean canAutoOpen(Context context,Automazione automazione){
        final SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        String key = "permission_open_" + automazione.getAutomation();
        Long lastOpen = PREFS_PRIVATE.getLong(key, 0);
        try {
            // With a stored 0 the first comparison already holds, because current time minus five
            // minutes is far above zero; the explicit check makes that case plain.
            if (lastOpen < System.currentTimeMillis() - MIN_TIME_OPEN || lastOpen==0) {
                PREFS_PRIVATE.edit().putLong(key, System.currentTimeMillis()).apply();
                return true;
            }
        } catch (Exception ex) {
            Log.e("canAutoOpen", ex.getMessage());
            return false;
        }
        return false;
    }


    /**
     * No active network at all counts as offline; otherwise the answer is whether that network
     * reports itself connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null)
            return false;
        return netInfo.isConnected();
    }


    /**
     * Returns the dialog without showing it; the caller shows and dismisses it. Cancelable false
     * means back and outside taps do not close it.
     */
    public static Dialog createDialog(final Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        ((ImageView)dialog.findViewById(R.id.image_anim)).startAnimation(AnimationUtils.loadAnimation(context,R.anim.rotate));
        ((MyTextView) dialog.findViewById(R.id.text)).setText(message);

        return dialog;
    }


    /**
     * Both buttons use the caller's listeners directly; neither dismisses the dialog by itself, so
     * each listener must do that.
     */
    public static Dialog createDialogDefault(final Context context,String message,String ok,String cancella,View.OnClickListener okOnClick,View.OnClickListener cancellaOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_defult);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        MyButton buttonOk = dialog.findViewById(R.id.button_ok);
        MyButton buttonCancella = dialog.findViewById(R.id.button_cancel);

        textView.setText(message);
        buttonOk.setText(ok);
        buttonCancella.setText(cancella);
        buttonOk.setOnClickListener(okOnClick);
        buttonCancella.setOnClickListener(cancellaOnClick);

        return dialog;
    }

    /**
     * A null message keeps the layout's own text; the close button gets cancellaOnClick and the
     * retry button okOnClick.
     */
    public static Dialog createDialogNoRete(Context context,String message,View.OnClickListener okOnClick,View.OnClickListener cancellaOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_rete);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);
        dialog.findViewById(R.id.button_close).setOnClickListener(cancellaOnClick);
        dialog.findViewById(R.id.button_riporova).setOnClickListener(okOnClick);
        return dialog;
    }
    /**
     * Only the retry button is wired; with setCancelable(false), that listener is the one way the
     * caller gets to close it.
     */
    public static Dialog createDialogNoConnection(Context context, String message, View.OnClickListener okOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_connection);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);

        dialog.findViewById(R.id.button_riporova).setOnClickListener(okOnClick);
        return dialog;
    }

    /**
     * Same shape as the error dialog below; they differ only in layout, and a null message keeps
     * the layout text.
     */
    public static Dialog createDialogSucces(Context context,String message,View.OnClickListener okOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);

        dialog.findViewById(R.id.button_riporova).setOnClickListener(okOnClick);
        return dialog;
    }
    public static Dialog createDialogError(Context context,String message,View.OnClickListener okOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);

        dialog.findViewById(R.id.button_riporova).setOnClickListener(okOnClick);
        return dialog;
    }

    /**
     * immage must be a drawable resource id; it replaces the layout's picture before the caller
     * shows the dialog.
     */
    public static Dialog createDialogOperationWithImageAndButton(Context context, String message, int immage, View.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_registrazione_success);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);
        ((ImageView)dialog.findViewById(R.id.image_dialog)).setImageResource(immage);
        dialog.findViewById(R.id.ho_capito_button).setOnClickListener(onClickListener);
        return dialog;

    }

    /**
     * Cancelable, with a close button that dismisses. The QR bitmap is built immediately from the
     * screen width; a WriterException is only printed, leaving the image empty.
     */
    public static Dialog createDialogQrCode(Context context, String qrCode) {
        final Dialog dialog = new Dialog(context,R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_qrcode);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView image = dialog.findViewById(R.id.image);
        Bitmap bitmap = null;
        try {
            // encodeAsBitmap returns null for content ZXing rejects with IllegalArgumentException,
            // and setImageBitmap(null) then shows no image.
            bitmap = encodeAsBitmap(context,qrCode);
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return dialog;
    }
    /**
     * Every element of lista_automazione must be an Automazione, because the loop casts the list;
     * any other element type fails with ClassCastException as soon as it is reached. One
     * coupon-status request per automation starts right away, in parallel, before the caller shows
     * the dialog.
     */
    public static Dialog createDialogListaAutomazioni(final Activity context, AdapterView.OnItemClickListener onItemClickListener, ArrayList<Object> lista_automazione) {
        final Dialog dialog = new Dialog(context,R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_seleziona_automazione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = dialog.findViewById(R.id.lista_automazioni);
        // Overwrites the shared static adapter that the tasks below update when they finish.
        adapterCouponsAutomations = new AutomazioniCouponAdapter(context,lista_automazione);
        listView.setAdapter(adapterCouponsAutomations);
        listView.setOnItemClickListener(onItemClickListener);

        List<AsyncTask<Automazione, Void, HashMap>> asyncTasks = new ArrayList<>();
        // Each automation gets its own AsyncTask on the thread pool, so requests run concurrently
        // and finish in any order.
        for(final Automazione automazione: ((ArrayList<Automazione>)(ArrayList)lista_automazione)){
            AsyncTask<Automazione, Void, HashMap> task = new AsyncTask<Automazione, Void, HashMap>() {
                @Override
                protected HashMap doInBackground(Automazione... automaziones) {
                    Automazione automazione = automaziones[0];
                    // URL shape: API_GET_AUTOMATION_COUPON_STATUS + automation code +
                    // "/couponStatus?access_token=" + token, with the token added on the next
                    // lines.
                    String urlDataToRequest = API_GET_AUTOMATION_COUPON_STATUS + automazione.getAutomation()+"/couponStatus"+ "?access_token=";
                    // Reads the stored user on the worker thread; without a stored Utente this
                    // line leaves u null and the next line throws inside the background task.
                    Utente u = Utils.getObjectFromPrefs(context,Utente.class);
                    urlDataToRequest = urlDataToRequest + u.getToken();
                    HashMap couponStatus = HttpRichieste.getAutomazioneCouponsStatus(urlDataToRequest);
                    return couponStatus;
                }

                @Override
                protected void onPostExecute(HashMap hashMap) {
                    super.onPostExecute(hashMap);
                    if(hashMap!=null){
                        // The map must carry an "httpCode" entry; a missing one unboxes null and
                        // throws.
                        int httpCode = (int) hashMap.get("httpCode");
                        String risposta = (String) hashMap.get("risposta");
                        Log.i("response reg", httpCode+" "+risposta);
                        if(risposta!=null){
                            try {
                                JSONObject responseObject = new JSONObject(risposta);
                                if(responseObject.has("error")){
                                    //Error!
                                    JSONObject errorJSON = responseObject.getJSONObject("error");
                                    // The error object is keyed by the language name as the device
                                    // displays it, such as "English" for an English default
                                    // locale; a missing key throws JSONException, which is only
                                    // printed.
                                    String language = Locale.getDefault().getDisplayLanguage();
                                    String error =  errorJSON.getString(language);
                                    MyApplication app = (MyApplication)context.getApplicationContext();
                                    Log.e("error",app.getMessageFromKey(error));

                                }else{
                                    AutomationCouponStatus automationCouponStatus = new Gson().fromJson(risposta,AutomationCouponStatus.class);
                                    // Fills in the coupon data for this one automation's row in
                                    // the adapter.
                                    adapterCouponsAutomations.updateCoupons(automationCouponStatus,automazione);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Log.e("error","Risposta null");
                            // One empty reply closes the whole dialog, even while other
                            // automations' tasks are still running; their later results still go
                            // to the adapter.
                            dialog.cancel();
                        }
                    }else{
                        Log.e("error","Hashmap null");
                        dialog.cancel();
                    }
                }
            };
            asyncTasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,automazione);
        }
        return dialog;
    }

    /**
     * The fragment is handed to MasterAutomazioneAdapter together with the automation and people;
     * the dialog itself only wires closing.
     */
    public static Dialog createDialogListaMasterAutomazione(final Context context,Automazione automazione, ArrayList<Persona> listaPersone,Fragment fragment){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_master_automazione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = dialog.findViewById(R.id.lista_automazioni);
        MasterAutomazioneAdapter masterAutomazioneAdapter = new MasterAutomazioneAdapter(context,automazione, listaPersone,fragment);
        listView.setAdapter(masterAutomazioneAdapter);
        return dialog;
    }

    /**
     * The three action buttons take the caller's listeners unchanged; none dismisses the dialog on
     * its own.
     */
    public static Dialog createDialogScegliAzione(final Context context,View.OnClickListener aggiungiPermesso,View.OnClickListener creaNuovoPermesso,View.OnClickListener dopoPermesso) {
        final Dialog dialog = new Dialog(context,R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_seleziona_azione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MyButton aggiungi_a_permesso = dialog.findViewById(R.id.text_aggiungi_a_permesso);
        MyButton crea_permesso = dialog.findViewById(R.id.text_crea_permesso);
        MyButton aggiungi_dopo = dialog.findViewById(R.id.text_aggiungi_dopo);

        aggiungi_a_permesso.setOnClickListener(aggiungiPermesso);
        crea_permesso.setOnClickListener(creaNuovoPermesso);
        aggiungi_dopo.setOnClickListener(dopoPermesso);
        return dialog;
    }

    /**
     * Same structure as createDialogNoRete with the password layout; reading the typed password is
     * left to the listeners.
     */
    public static Dialog createDialogInserisciPassword(Context context, String message, View.OnClickListener okOnClick, View.OnClickListener cancellaOnClick) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inserisci_password);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        if(message!=null)
            textView.setText(message);
        dialog.findViewById(R.id.button_close).setOnClickListener(cancellaOnClick);
        dialog.findViewById(R.id.button_riporova).setOnClickListener(okOnClick);
        return dialog;
    }

    /**
     * Builds a WifiConfiguration from the two security strings, then reuses a saved network with
     * the same SSID or adds a new one, and asks the platform to switch to it. A true return means
     * the switch was requested; it is not a confirmed connection.
     */
    public static boolean addWifiConfig(Context context, String ssid, String password, String securityType, String addSecurityType) {

        Log.d(PRIVATE_PREFS_KEY, "Inside addWifiConfig...");
        // Only ssid is checked; securityType and addSecurityType must also be non-null, since
        // equalsIgnoreCase is called on both further down.
        if (ssid == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        // From Lollipop on the SSID is stored as given; older versions get it wrapped in double
        // quotes, as String.format shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wifiConfiguration.SSID = ssid;
        } else {
            wifiConfiguration.SSID = String.format("\"%s\"", ssid);
        }

        Log.d(PRIVATE_PREFS_KEY, "Security Type :: " + securityType);

        // WEP uses key slot 0 for the password, key management NONE and the WEP40 group cipher.
        if (securityType.equalsIgnoreCase(NETWROK_SECURITY_WEP)) {

            wifiConfiguration.wepKeys[0] = password;
            wifiConfiguration.wepTxKeyIndex = 0;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (securityType.equalsIgnoreCase(NETWROK_SECURITY_NONE)) {

            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ((NETWROK_SECURITY_WPA).equalsIgnoreCase(securityType) || (NETWROK_SECURITY_WPA2).equalsIgnoreCase(securityType) || (NETWROK_SECURITY_WPA_WPA2).equalsIgnoreCase(securityType)) {

            // A password secret becomes the string "\"secret\"", with the quotes included.
            wifiConfiguration.preSharedKey = BACKSLASH + password + BACKSLASH;
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.status=WifiConfiguration.Status.ENABLED;
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.status=WifiConfiguration.Status.CURRENT;
        }

        // The additional cipher is added on top of whatever the branch above set; a value that
        // matches none of these strings adds nothing.
        if (addSecurityType.equalsIgnoreCase(NETWROK_ADDITIONAL_SECURITY_TKIP)) {
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        } else if (addSecurityType.equalsIgnoreCase(NETWROK_ADDITIONAL_SECURITY_AES)) {
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        } else if (addSecurityType.equalsIgnoreCase(NETWROK_ADDITIONAL_SECURITY_WEP)) {
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (addSecurityType.equalsIgnoreCase(NETWROK_ADDITIONAL_SECURITY_NONE)) {
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
        } else if (addSecurityType.equals("")) {
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Checked only after the configuration has been built; with Wi-Fi off the user sees a
        // toast and nothing is added or changed.
        if(!wifiManager.isWifiEnabled()) {
            Toast.makeText(context, R.string.attiva_wifi, Toast.LENGTH_LONG).show();
            return false;
        }
        if (securityType.equalsIgnoreCase(NETWROK_SECURITY_NONE))
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        // getExistingNetworkId compares names without quotes and ignoring case, so a saved network
        // with the same name is reused rather than added twice.
        int networkId = getExistingNetworkId(wifiManager, ssid);

        wifiConfiguration.networkId = networkId;
        if (networkId == -1) {
            // No existing network found. We must add it to the config.
            networkId = wifiManager.addNetwork(wifiConfiguration);
        }

        // Need to disconnect from the network manually before making subsequent changes.
        wifiManager.disconnect();

        // Any exception from enableNetwork is printed and ignored, so the method still goes on to
        // reconnect and return true.
        try {
            // Now enable this connection and make Android trust it over other similar connections by priority.
            wifiManager.enableNetwork(networkId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not needed after Oreo. Immediately saves the network to persistent memory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wifiManager.saveConfiguration();
        }

        //to refresh wifiManager.getConnectionInfo()
        wifiManager.reconnect();
        return true;
    }

    /**
     * Matches the whole name, case-insensitive, without the quotes the system keeps around saved
     * SSIDs; "net" does not match "net-2". Returns -1 when nothing matches or the list is null.
     */
    private static int getExistingNetworkId(WifiManager wifiManager,String SSIDCHERICERCO) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.replace("\"", "").equalsIgnoreCase(SSIDCHERICERCO)) {
                    return existingConfig.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Builds a WPA/WPA2 PSK configuration with both SSID and passphrase in double quotes, RSN and
     * WPA protocols and TKIP plus CCMP ciphers; the repeated CCMP lines set bits that are already
     * set.
     */
    private static WifiConfiguration generateWPA2NetworkConfiguration(String networkSSID,String networkPass) {
        WifiConfiguration conf = new WifiConfiguration();

        conf.SSID = String.format("\"%s\"", networkSSID);
        conf.preSharedKey = "\"" + networkPass + "\"";
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        return conf;
    }

    /**
     * Square QR code whose side is the screen width minus a third of it, with integer division:
     * 1080 gives 1080 - 360 = 720, and 1000 gives 1000 - 333 = 667. Set modules become black
     * pixels and the rest white.
     */
    public static Bitmap encodeAsBitmap(Context context,String str) throws WriterException {
        BitMatrix result;
        Display display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int WIDTH = width-width/3;
        int HEIGHT = WIDTH;
        try {
            // ZXing's IllegalArgumentException turns into a null return; a WriterException goes on
            // to the caller.
            result = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        context.getResources().getColor(R.color.colore_sfondo_dialog);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Fills the pixel array row by row, with index y * w + x for the module at column x, row
        // y.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, w, h);
        return bitmap;
    }


    /**
     * Copies each known key into a new Automazione only when it is present. A JSONException from a
     * value of the wrong type stops the parse at that field, and the partly filled object is
     * returned.
     */
    public static Automazione parseAutomazioneFromJSONObject(JSONObject mainObject) {
        Automazione automazione = new Automazione();
        try {
            if(mainObject.has("_id")){
                automazione.setId(mainObject.getString("_id"));
            }
            if(mainObject.has("createdAt")){
                // Reads the leading "yyyy-MM-dd'T'HH:mm:ss" in the device's default zone;
                // DateFormat.parse(String) ignores trailing text such as fractional seconds or a
                // zone suffix. A ParseException leaves the creation fields unset and parsing
                // continues.
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = dformat.parse(mainObject.getString("createdAt"));
                    // Creation is kept twice: as epoch milliseconds and as a "dd/MM/yyyy HH:mm"
                    // display string built from the same Date.
                    automazione.setTimeStampCreate(date.getTime());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    automazione.setCreatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Only the display string is kept for the update time; no millisecond value is stored
            // for it.
            if(mainObject.has("updatedAt")){
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = dformat.parse(mainObject.getString("updatedAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    automazione.setUpdatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(mainObject.has("automation")){
                automazione.setAutomation(mainObject.getString("automation"));
            }
            if(mainObject.has("automatic")){
                automazione.setTipoAutomazione(mainObject.getInt("automatic"));
            }
            if(mainObject.has("name")){
                automazione.setName(mainObject.getString("name"));
            }
            if(mainObject.has("status")){
                automazione.setOnline(mainObject.getBoolean("status"));
            }
            if(mainObject.has("address")){
                automazione.setIndirizzo(mainObject.getString("address"));
            }
            if(mainObject.has("position")){
                // Accepted only with exactly two entries, read as [latitude, longitude]; any other
                // length leaves both coordinates unset.
                JSONArray array = mainObject.getJSONArray("position");
                if(array.length()==2){
                    automazione.setLat(array.getDouble(0));
                    automazione.setLng(array.getDouble(1));
                }
            }
            if(mainObject.has("radius")){
                automazione.setRadius(mainObject.getDouble("radius"));
            }
            if(mainObject.has("master")){
                automazione.setMaster(mainObject.getBoolean("master"));
            }
            // Each command object may carry name, code and hidden; missing ones stay at Comando's
            // defaults, and commands are appended in array order.
            if(mainObject.has("commands")){
                JSONArray listaComandi = mainObject.getJSONArray("commands");
                for (int i = 0; i < listaComandi.length(); i++) {
                    Comando c = new Comando();
                    JSONObject objectComando = listaComandi.getJSONObject(i);
                    if(objectComando.has("name")){
                        c.setNome(objectComando.getString("name"));
                    }
                    if(objectComando.has("code")){
                        c.setCode(objectComando.getInt("code"));
                    }
                    if(objectComando.has("hidden")){
                        c.setHide(objectComando.getBoolean("hidden"));
                    }
                    automazione.addComando(c);
                }
            }
            // Nested objects are converted back to text and handed to Gson, so their field names
            // must match those of the target classes.
            if(mainObject.has("automationCouponStatus")){
                JSONObject jsonObject = mainObject.getJSONObject("automationCouponStatus");
                AutomationCouponStatus automationCouponStatus = new Gson().fromJson(jsonObject.toString(), AutomationCouponStatus.class);
                automazione.setAutomationCouponStatus(automationCouponStatus);
            }
            if(mainObject.has("lastCommand")){
                JSONObject jsonObject = mainObject.getJSONObject("lastCommand");
                LastCommand lastCommand = new Gson().fromJson(jsonObject.toString(), LastCommand.class);
                automazione.setLastCommand(lastCommand);
            }
            if(mainObject.has("lastReport")){
                JSONObject jsonObject = mainObject.getJSONObject("lastReport");
                LastReport lastReport = new Gson().fromJson(jsonObject.toString(), LastReport.class);
                automazione.setLastReport(lastReport);
            }
            // Each loop pass parses the whole array as a list of RemoteAliases and replaces the
            // stored list, so it ends holding the full list; for an empty array the loop never
            // runs.
            if(mainObject.has("associatedRemotes")){
                JSONArray listaRemoteAliases = mainObject.getJSONArray("associatedRemotes");
                Gson gson = new Gson();
                String[] array = new String[listaRemoteAliases.length()];
                for (int i = 0; i < listaRemoteAliases.length(); i++) {
                    array[i] = listaRemoteAliases.getString(i);
                    Type listType = new TypeToken<ArrayList<RemoteAliases>>(){}.getType();
                    List<RemoteAliases> yourList = gson.fromJson(listaRemoteAliases.toString(),listType);
                    automazione.setAssociatedRemotes(yourList);
                }
                // When the key is present the field is never left null: an empty or missing result
                // becomes a new empty list.
                if(automazione.getAssociatedRemotes()==null ||
                        automazione.getAssociatedRemotes().size()== 0){
                    automazione.setAssociatedRemotes(new ArrayList<RemoteAliases>());
                }
            }
            // Same rule as associatedRemotes: the whole array is parsed into RemoteAliases, with
            // an empty list as the floor.
            if(mainObject.has("remoteAliases")){
                JSONArray listaRemoteAliases = mainObject.getJSONArray("remoteAliases");
                Gson gson = new Gson();
                String[] array = new String[listaRemoteAliases.length()];
                List<RemoteAliases> yourList = new ArrayList<>();
                for (int i = 0; i < listaRemoteAliases.length(); i++) {
                    array[i] = listaRemoteAliases.getString(i);
                    Type listType = new TypeToken<ArrayList<RemoteAliases>>(){}.getType();
                    yourList = gson.fromJson(listaRemoteAliases.toString(),listType);
                    automazione.setRemoteAliases(yourList);
                }
                if(automazione.getRemoteAliases()==null ||
                        automazione.getRemoteAliases().size()== 0){
                    automazione.setRemoteAliases(new ArrayList<RemoteAliases>());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return automazione;
    }

    /**
     * Builds a LogEntity from a cloud log entry. The creation time is parsed as device-local time
     * and rewritten as "HH:mm dd/MM/yyyy" with the US locale.
     */
    public static LogEntity parseLogFromJSONObject(JSONObject jsonObject) {
        LogEntity log = new LogEntity();
        try {
            if (jsonObject.has("createdAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                try {
                    // The zone comes from the device's current default, the same one
                    // SimpleDateFormat would already use, so the server text is read as local
                    // wall-clock time.
                    TimeZone tz = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
                    dformat.setTimeZone(tz);
                    Date date = dformat.parse(jsonObject.getString("createdAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
                    log.setCreatedAt(simpleDateFormat.format(date));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("automation")) {
                log.setAutomation(jsonObject.getString("automation"));
            }

            if (jsonObject.has("cmd")) {
                // Stored as decimal text, so 1 becomes "1", one of the forms
                // convertCommandToString maps to a label.
                log.setCmd(jsonObject.getInt("cmd") + "");
            }
            if (jsonObject.has("user")) {
                JSONObject oUser = jsonObject.getJSONObject("user");
                // Gives "name surname" when both are present, either one alone otherwise, and
                // leaves the user unset when neither is.
                if (oUser.has("name") && oUser.has("surname")) {
                    log.setUser(oUser.getString("name") + " " + oUser.getString("surname"));
                } else if (oUser.has("name")) {
                    log.setUser(oUser.getString("name"));
                } else if (oUser.has("surname")) {
                    log.setUser(oUser.getString("surname"));
                }
            }
            if (jsonObject.has("remote")) {
                JSONObject jsonObjectRemote = jsonObject.getJSONObject("remote");
                RealController realController = new RealController();
                if(jsonObjectRemote.has("id")){
                    realController.setId(jsonObjectRemote.getString("id"));
                }
                if(jsonObjectRemote.has("alias")){
                    realController.setAlias(jsonObjectRemote.getString("alias"));
                }
                // The remote is attached only when both id and alias were present; a remote object
                // with only one of them is dropped.
                if(realController.getId()!=null && realController.getAlias()!=null){
                    log.setRemoteController(realController);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Builds a log entry for a physical remote. The command label comes from the cmd argument
     * rather than the JSON, and the remote's name is looked up in the stored user's alias list by
     * serial.
     */
    public static LogEntity parseLogAccessoTelecomandoFisicoFromJSONObject(Context c, JSONObject jsonObject, int cmd) {
        LogEntity log = new LogEntity();
        try {
            if (jsonObject.has("createdAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                try {
                    TimeZone tz = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
                    dformat.setTimeZone(tz);
                    Date date = dformat.parse(jsonObject.getString("createdAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
                    log.setCreatedAt(simpleDateFormat.format(date));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The serial is the bytes joined by colons: highByte 12, midByte 34 and lowByte 56
            // give "12:34:56". A missing highByte gives ":34:56", which then matches no alias.
            String serial = "";
            if (jsonObject.has("highByte")) {
                serial=jsonObject.getInt("highByte")+"";
            }
            if (jsonObject.has("midByte")) {
                serial=serial+":"+jsonObject.getInt("midByte");
            }
            if (jsonObject.has("lowByte")) {
                serial=serial+":"+jsonObject.getInt("lowByte");
            }
            if (jsonObject.has("automation")) {
                log.setAutomation(jsonObject.getString("automation"));
            }

            log.setCmd(convertCommandToString(String.valueOf(cmd),c));
            RealController realController = new RealController();
            realController.setId(serial);
            boolean hasFindAlias = false;
            // Needs a stored Utente, an automation matching the log's automation and a non-null
            // alias list; a missing one throws NullPointerException, which this method does not
            // catch, as it handles only JSONException.
            Utente u = getObjectFromPrefs(c,Utente.class);
            Automazione a = u.getAutomazioneByKingId(log.getAutomationId());
            List<RemoteAliases> aliases = a.getRemoteAliases();
            for (RemoteAliases ra:aliases) {
                // Builds each alias serial in the same colon format as the serial above, so the
                // two strings compare directly.
                String serialTemp = ra.getSerial_hig()+":"+ra.getSerial_mid()+":"+ra.getSerial_low();
                if(serialTemp.equals(serial)){
                    hasFindAlias = true;
                    realController.setAlias(ra.getAlias());
                    break;
                }
            }
            if(!hasFindAlias){
                // Fallback label is the remote_control string followed by the serial in brackets,
                // such as "<label> (12:34:56)".
                realController.setAlias(c.getString(R.string.remote_control)+" ("+serial+")");
            }
            log.setRemoteController(realController);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log;
    }


    /**
     * The text is translated through the application's message table; textKey is kept raw for
     * callers that need the original key.
     */
    public static Segnalazione parseSegnalazioneFromJSONObject(Context context, JSONObject jsonObject) {
        Segnalazione segnalazione = new Segnalazione();
        try {
            if (jsonObject.has("createdAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                try {
                    TimeZone tz = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());

                    dformat.setTimeZone(tz);
                    Date date = dformat.parse(jsonObject.getString("createdAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
                    segnalazione.setCreatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.optInt("type") >= 1) {
            }
            if (jsonObject.has("automation")) {
                segnalazione.setAutomation(jsonObject.getString("automation"));
            }
            if (jsonObject.has("text")) {
                // The JSON "text" value is used as a key into MyApplication's messages, and the
                // translated result is stored in place of the raw value.
                segnalazione.setText(((MyApplication) context.getApplicationContext()).getMessageFromKey(jsonObject.getString("text")));
            }
            if (jsonObject.has("textKey")) {
                segnalazione.setTextKey(jsonObject.getString("textKey"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return segnalazione;
    }

    /**
     * Reads a wrapper object: "automations" is a list of automation ids kept in order, and the
     * person's own fields sit under the nested "user" object.
     */
    public static Persona parsePersonaFromJSONObject(JSONObject jsonObject) {
        Persona persona = new Persona();
        try {
            if (jsonObject.has("automations")) {
                JSONArray listaAutomazioni = jsonObject.getJSONArray("automations");
                String[] array = new String[listaAutomazioni.length()];
                for (int i = 0; i < listaAutomazioni.length(); i++) {
                    array[i] = listaAutomazioni.getString(i);
                }
                persona.setId_automazioni(array);
            }
            if (jsonObject.has("user")) {
                JSONObject utente = jsonObject.getJSONObject("user");
                if (utente.has("mail")) {
                    persona.setEmail(utente.getString("mail"));
                }
                if (utente.has("_id")) {
                    persona.setId(utente.getString("_id"));
                }
                if (utente.has("name")) {
                    persona.setNome(utente.getString("name"));
                }
                if (utente.has("surname")) {
                    persona.setCognome(utente.getString("surname"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return persona;
    }

    /**
     * Reads the person's fields from a flat object, with no "user" wrapper; this form also carries
     * the master flag.
     */
    public static Persona parseOnlyPersonaFromJSONObject(JSONObject jsonObject) {
        Persona persona = new Persona();
        try {
            if (jsonObject.has("mail")) {
                persona.setEmail(jsonObject.getString("mail"));
            }
            if (jsonObject.has("_id")) {
                persona.setId(jsonObject.getString("_id"));
            }
            if (jsonObject.has("name")) {
                persona.setNome(jsonObject.getString("name"));
            }
            if (jsonObject.has("surname")) {
                persona.setCognome(jsonObject.getString("surname"));
            }
            if (jsonObject.has("master")) {
                persona.setMaster(jsonObject.getBoolean("master"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return persona;
    }

    /**
     * Dates use the same leading-prefix parse as automations but print as "dd/MM/yyyy HH:mm a", a
     * 24-hour time followed by an AM/PM marker.
     */
    public static Scenario parseOnlyScenarioFromJSONObject(JSONObject jsonObject) {
        Scenario scenario = new Scenario();
        try {
            if (jsonObject.has("name")) {
                scenario.setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("_id")) {
                scenario.setId(jsonObject.getString("_id"));
            }
            if (jsonObject.has("createdAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = dformat.parse(jsonObject.getString("createdAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm a");
                    scenario.setCreatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("updatedAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = dformat.parse(jsonObject.getString("updatedAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm a");
                    scenario.setUpdatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Each element is parsed with parseAutomazioneFromJSONObject; a non-object element
            // throws before setId_automazioni runs, so the scenario is left with no automations at
            // all.
            if (jsonObject.has("automations")) {
                JSONArray listaAutomazioni = jsonObject.getJSONArray("automations");
                Automazione[] array = new Automazione[listaAutomazioni.length()];
                for (int i = 0; i < listaAutomazioni.length(); i++) {
                    JSONObject automazioneJSON = listaAutomazioni.getJSONObject(i);
                    Automazione a = Utils.parseAutomazioneFromJSONObject(automazioneJSON);

                    array[i] = a;
                }
                scenario.setId_automazioni(array);
            }
            if (jsonObject.has("automatic")) {
                scenario.setTipoAutomazione(jsonObject.getInt("automatic"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scenario;
    }

    /**
     * Builds a Gruppo with its nested automation, its members and one Orario per permission entry.
     * Times are rebuilt on today's date from hour and minute fields.
     */
    public static Gruppo parseGroupFromJSONObject(JSONObject g) {
        Log.d("GET_GRUPPI",g.toString());
        Gruppo gruppo = new Gruppo();
        try {
            if (g.has("_id")) {
                gruppo.setId(g.getString("_id"));
            }
            if (g.has("name")) {
                gruppo.setNome(g.getString("name"));
            }

            if (g.has("automation")) {
                gruppo.setAutomazione(Utils.parseAutomazioneFromJSONObject(g.getJSONObject("automation")));
                // The group's automation id is copied from the parsed automation, so it is null
                // when that object had no "_id".
                gruppo.setId_automazione(gruppo.getAutomazione().getId());
            }
            if (g.has("users")) {
                JSONArray listaPersone = g.getJSONArray("users");
                for (int j = 0; j < listaPersone.length(); j++) {
                    // Members use the flat person form, which includes the master flag.
                    gruppo.addPersona(Utils.parseOnlyPersonaFromJSONObject(listaPersone.getJSONObject(j)));
                }
            }
            if (g.has("color")) {
                gruppo.setColor(g.getString("color"));
            }
            if (g.has("permissions")) {
                JSONArray listaOrari = g.getJSONArray("permissions");
                for (int k = 0; k < listaOrari.length(); k++) {
                    Orario orario = new Orario();
                    JSONObject orarioJSON = listaOrari.getJSONObject(k);

                    // The start time is today's date from Calendar.getInstance with minute and
                    // hour replaced; the current seconds and milliseconds stay. Example: at
                    // 14:05:17, startHour 8 and startMinutes 30 give today 08:30:17. It is stored
                    // only when both keys exist.
                    if (orarioJSON.has("startHour") && !orarioJSON.isNull("startHour")) {
                        Calendar c = Calendar.getInstance(); // creates calendar
                        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        TimeZone tz = TimeZone.getTimeZone(c.getTimeZone().getID());
                        dformat.setTimeZone(tz);
                        try {
                            if (orarioJSON.has("startMinutes")) {
                                c.set(Calendar.MINUTE, orarioJSON.getInt("startMinutes"));
                            }
                            if (orarioJSON.has("startHour")) {
                                c.set(Calendar.HOUR_OF_DAY, orarioJSON.getInt("startHour"));
                            }
                            if (orarioJSON.has("startMinutes") && orarioJSON.has("startHour")) {
                                orario.setStart_time(c.getTime().getTime());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The end time follows the same rule as the start, from endHour and
                    // endMinutes, on today's date.
                    if (orarioJSON.has("endHour") && !orarioJSON.isNull("endHour")) {
                        Calendar c = Calendar.getInstance(); // creates calendar
                        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        TimeZone tz = TimeZone.getTimeZone(c.getTimeZone().getID());
                        dformat.setTimeZone(tz);
                        try {
                            if (orarioJSON.has("endMinutes")) {
                                c.set(Calendar.MINUTE, orarioJSON.getInt("endMinutes"));
                            }
                            if (orarioJSON.has("endHour")) {
                                c.set(Calendar.HOUR_OF_DAY, orarioJSON.getInt("endHour"));
                            }
                            if (orarioJSON.has("endMinutes") && orarioJSON.has("endHour")) {
                                orario.setEnd_time(c.getTime().getTime());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (orarioJSON.has("repeat") && !orarioJSON.isNull("repeat")) {
                        // A repeat value above 0 sets una_volta to false; 0 or a negative value
                        // sets it to true.
                        orario.setUna_volta(orarioJSON.getInt("repeat") > 0 ? false : true);
                    }
                    if (orarioJSON.has("always") && !orarioJSON.isNull("always")) {
                        orario.setIllimitato(orarioJSON.getInt("always"));
                    }
                    if (orarioJSON.has("_id")) {
                        orario.setId(orarioJSON.getString("_id"));
                    }
                    // Each month value is stored at its own array index; null entries are skipped,
                    // and their positions keep whatever Orario holds by default.
                    if (orarioJSON.has("months") && !orarioJSON.isNull("months")) {
                        JSONArray mesi = orarioJSON.getJSONArray("months");
                        for (int l = 0; l < mesi.length(); l++) {
                            if (!mesi.isNull(l)) {
                                orario.setMeseAtPosition(mesi.getInt(l), l);
                            }
                        }
                    }
                    if (orarioJSON.has("days")) {
                        JSONArray giorni = orarioJSON.getJSONArray("days");
                        for (int m = 0; m < giorni.length(); m++) {
                            if (!giorni.isNull(m)) {
                                orario.setGiornoAtPosition(giorni.getInt(m), m);
                            }
                        }
                    }
                    // The Orario is added even when none of its fields were present.
                    gruppo.addOrario(orario);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gruppo;
    }

    /**
     * Returns null when neither location permission is granted. Otherwise it takes the last known
     * fix from every enabled provider and keeps the one with the smallest accuracy radius.
     */
    public static Location getMyLocation(Context context)
    {
        Location location = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("getMyLocation", "not permission");
            return location;
        }
        LocationManager locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        {
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.getProvider(LocationManager.NETWORK_PROVIDER).requiresCell();
                locationManager.getProvider(LocationManager.NETWORK_PROVIDER).requiresNetwork();
            }
            List<String> providersName = locationManager.getProviders(true);
            for (String providerName : providersName)
            {
                try
                {
                    // A provider with no last fix returns null, which throws further down inside
                    // this try; that provider is logged as failed and skipped.
                    Location currentLocation = locationManager.getLastKnownLocation(providerName);
                    // A kept fix whose accuracy is 0.0 counts as having no accuracy, so any later
                    // fix replaces it.
                    if (location == null || currentLocation.getAccuracy()<location.getAccuracy() || location.getAccuracy()==0.0d)
                    {
                        location = currentLocation;
                        Log.i("getMyLocation", location.getLatitude()+" "+location.getLongitude());
                    }
                }
                catch (Exception e)
                {
                    Log.i("getMyLocation", " failed with "+providerName);
                }

            }
        }
        return location;
    }

    /**
     * Matches on the fully qualified class name across the services that ActivityManager reports
     * as running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each pair of hex digits into one byte and decodes the bytes as UTF-8, so "4869" gives
     * 0x48, 0x69, which is "Hi". The input length must be even, or charAt(i+1) throws; a non-hex
     * character gives -1 from Character.digit and spoils its byte.
     */
    public static String hexToString(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Checks the allowed-providers setting first. A null or empty value returns false straight
     * away, without asking LocationManager, and a value naming gps or network returns true.
     */
    public static boolean ifPositionEnable(Context context){
        String providers_allowed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (providers_allowed == null){
            return false;
        }
        if (providers_allowed.length() == 0) {
            return false;
        }
        if (providers_allowed.contains(LocationManager.GPS_PROVIDER) || providers_allowed.contains(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps_provider_requested = false;
        boolean network_provider_requested = false;

        try {
            // Exceptions from isProviderEnabled are swallowed, so a provider that cannot be
            // queried counts as off.
            gps_provider_requested = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }
        try {
            network_provider_requested = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }
        if (gps_provider_requested || network_provider_requested){
            return true;
        }
        return false;
    }

    public static boolean isMobileDataEnabled(Context context){
        // Reads the "mobile_data" secure setting; an absent setting reads as 0, so the result is
        // false.
        int state = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 0);
        return (state == 1);
    }

    /**
     * Maps a numeric code or its command name to a localized label: "1" and "START" both give the
     * start string. Null becomes the empty string, and anything unmatched comes back unchanged.
     */
    public static String convertCommandToString(String command,Context context){
        if(command==null){
            command = "";
        }
        switch (command){
            case "1":
            case "START":
                return context.getString(R.string.start);
            case "2":
            case "PED":
                return context.getString(R.string.ped);
            case "3":
            case "AUX1":
                return context.getString(R.string.aux1);
            case "4":
            case "AUX2":
                return context.getString(R.string.aux2);
            case "5":
            case "START-SCA":
                return context.getString(R.string.startsca);
            case "6":
            case "START-CCA":
                return context.getString(R.string.startcca);
            case "7":
            case "PED-SCA":
                return context.getString(R.string.pedsca);
            case "8":
            case "PED-CCA":
                return context.getString(R.string.pedcca);
            case "9":
            case "SKG":
                return context.getString(R.string.skg);
            case "120":
                return context.getString(R.string.remote_120);
            case "184":
                return context.getString(R.string.remote_184);
            case "216":
                return context.getString(R.string.remote_216);
            case "232":
                return context.getString(R.string.remote_232);
        }
        return command;
    }

    /**
     * Builds a report from a status message. automation, highByte and midByte are required, and a
     * missing one throws JSONException, which leaves the object only partly filled. The returned
     * object is never null, since it is created before anything that can throw.
     */
    public static Segnalazione parseSegnalazioneCustomFromJSONObject(Context c, JSONObject jsonObject,int category) {
        Segnalazione segnalazione = null;
        try {
            segnalazione = new Segnalazione();
            segnalazione.setAutomation(jsonObject.getString("automation"));
            int highbyte = jsonObject.getInt("highByte");
            int midByte = jsonObject.getInt("midByte");
            // Integer.MIN_VALUE marks a missing lowByte; it is passed on to convertStatusToString
            // unchanged.
            int lowByte = Integer.MIN_VALUE;
            if(jsonObject.has("lowByte")){
                lowByte = jsonObject.getInt("lowByte");
            }
            if (jsonObject.has("createdAt")) {
                SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                try {
                    TimeZone tz = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
                    dformat.setTimeZone(tz);
                    Date date = dformat.parse(jsonObject.getString("createdAt"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
                    segnalazione.setCreatedAt(simpleDateFormat.format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("automation")) {
                segnalazione.setAutomation(jsonObject.getString("automation"));
            }
            // The category number itself becomes the text key, so category 7 is stored as "7".
            segnalazione.setTextKey(String.valueOf(category));
            // Only the category decides the status here; the two byte arguments do not change the
            // result of calculateStatus.
            StatusAutomation os = calculateStatus(category,highbyte,midByte);
            segnalazione.setText(convertStatusToString(os,lowByte,highbyte,c));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return segnalazione;
    }

    /**
     * Parses target.toString() and returns the first JSON value only when it is an array; an
     * object, a primitive or a parse error gives null. A null target throws, because toString is
     * called on it.
     */
    public static JSONArray objectToJSONArray(final Object target) {
        JSONTokener tokener = null;
        JSONArray array = null;
        try {
            tokener = new JSONTokener(target.toString());
            Object val = tokener.nextValue();
            if (val instanceof JSONArray) {
                array = (JSONArray) val;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    //region Tutorial

    public static boolean tutorialViewed(Context context){
        // Default false, so a missing key means the tutorial has not been seen.
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        return PREFS_PRIVATE.getBoolean(TUTORIAL_VIEWED,false);
    }

    public static void setTutorialViewed(Context context,Boolean viewed){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        // commit() writes to disk synchronously, unlike the apply() calls elsewhere, so the flag
        // is saved before this method returns.
        PREFS_PRIVATE.edit().putBoolean(TUTORIAL_VIEWED,viewed).commit();
    }

    /**
     * The automation string is the preferences key itself. It shares the file with class-name keys
     * and the per-automation booleans of setExitedBefore, so one string must not be stored as both
     * a string and a boolean.
     */
    public static void saveImageAutomation(Context context,String automation,String url){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        PREFS_PRIVATE.edit().putString(automation,url).apply();
    }

    public static String getImageAutomation(Context context,String automation){
        SharedPreferences PREFS_PRIVATE = context.getSharedPreferences(
                PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        // Returns null when no image was saved for this automation.
        return PREFS_PRIVATE.getString(automation,null);
    }

    //endregion
    public static Dialog createDialogListGruppi(final Activity context, AdapterView.OnItemClickListener onItemClickListener, ArrayList<Object> lista_group) {
        // Reuses the automation selection layout, but fills the list with PermessiAdapter over the
        // given groups; item taps go to the caller's listener.
        final Dialog dialog = new Dialog(context,R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_seleziona_automazione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = dialog.findViewById(R.id.lista_automazioni);
        listView.setAdapter(new PermessiAdapter(context,lista_group));
        listView.setOnItemClickListener(onItemClickListener);

        return dialog;
    }

    /**
     * Same flow as createDialogListaAutomazioni, but the rows come from a copy of the user's
     * automation list, so the adapter cannot change that list. One coupon-status request per
     * automation starts at once.
     */
    public static Dialog createDialogListaAutomazioniGruppi(final Activity context, AdapterView.OnItemClickListener onItemClickListener, ArrayList<Object> lista_group, Utente utente) {
        final Dialog dialog = new Dialog(context,R.style.PauseDialog);
        ArrayList lista_automazione = new ArrayList<>(utente.getAutomazioni());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_seleziona_automazione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(true);
        MyTextView chiudi= dialog.findViewById(R.id.button_close);
        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = dialog.findViewById(R.id.lista_automazioni);
        adapterCouponsAutomations = new AutomazioniCouponAdapter(context,lista_automazione);
        listView.setAdapter(adapterCouponsAutomations);
        listView.setOnItemClickListener(onItemClickListener);

        List<AsyncTask<Automazione, Void, HashMap>> asyncTasks = new ArrayList<>();
        // The copy holds the user's Automazione objects, so this cast matches the element type.
        for(final Automazione automazione: ((ArrayList<Automazione>)lista_automazione)){
            AsyncTask<Automazione, Void, HashMap> task = new AsyncTask<Automazione, Void, HashMap>() {
                @Override
                protected HashMap doInBackground(Automazione... automaziones) {
                    Automazione automazione = automaziones[0];
                    String urlDataToRequest = API_GET_AUTOMATION_COUPON_STATUS + automazione.getAutomation()+"/couponStatus"+ "?access_token=";
                    // Needs a stored Utente, just like the other coupon dialog, or the token
                    // lookup fails inside the background task.
                    Utente u = Utils.getObjectFromPrefs(context,Utente.class);
                    urlDataToRequest = urlDataToRequest + u.getToken();
                    HashMap couponStatus = HttpRichieste.getAutomazioneCouponsStatus(urlDataToRequest);
                    return couponStatus;
                }

                @Override
                protected void onPostExecute(HashMap hashMap) {
                    super.onPostExecute(hashMap);
                    if(hashMap!=null){
                        int httpCode = (int) hashMap.get("httpCode");
                        String risposta = (String) hashMap.get("risposta");
                        Log.i("response reg", httpCode+" "+risposta);
                        if(risposta!=null){
                            try {
                                JSONObject responseObject = new JSONObject(risposta);
                                if(responseObject.has("error")){
                                    //Error!
                                    JSONObject errorJSON = responseObject.getJSONObject("error");
                                    String language = Locale.getDefault().getDisplayLanguage();
                                    String error =  errorJSON.getString(language);
                                    MyApplication app = (MyApplication)context.getApplicationContext();
                                    Log.e("error",app.getMessageFromKey(error));

                                }else{
                                    AutomationCouponStatus automationCouponStatus = new Gson().fromJson(risposta,AutomationCouponStatus.class);
                                    adapterCouponsAutomations.updateCoupons(automationCouponStatus,automazione);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Log.e("error","Risposta null");
                            dialog.cancel();
                        }
                    }else{
                        Log.e("error","Hashmap null");
                        // A missing response map cancels the dialog, even while other automations'
                        // requests are still running.
                        dialog.cancel();
                    }
                }
            };
            asyncTasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,automazione);
        }
        return dialog;
    }


    /**
     * True only for categories 1 through 11 inclusive; 0, 12 and any negative value give false.
     */
    public static boolean isUpdateStatusImportant(int category) {
        List<Integer> statusImp = new ArrayList<>(Arrays.asList(1,2,3,4,5,6,7,8,9,10,11));
        return statusImp.contains(category);
    }


    /**
     * Categories 100 to 102 give "category, low, mid, high": 101 with 5, 6 and 7 gives "101, 5, 6,
     * 7". Every other category gives an empty string.
     */
    private static String buildTextSegnalazione(int category ,int lowByte,int midByte,int highByte) {
        switch (category){
            case 100:
                return category + ", "+lowByte+", "+midByte+", "+highByte;
            case 101:
                return category + ", "+lowByte+", "+midByte+", "+highByte;
            case 102:
                return category + ", "+lowByte+", "+midByte+", "+highByte;
        }
        return "";
    }

    /**
     * Decided by the category alone; lowByte and midByte do not affect the result. Values with no
     * case here, such as 3 or 10, give UNKNOWN.
     */
    public static StatusAutomation calculateStatus(int category , int lowByte ,int midByte) {
        switch (category){
            case 1:
                return StatusAutomation.ENGINE_MENU;
            case 2:
                return StatusAutomation.ENGINE_CLOSE_HALTING;
            case 4:
                return StatusAutomation.ENGINE_CLOSED;
            case 5:
                return StatusAutomation.ENGINE_OPEN_FLASH_ATEST_ON;
            case 6:
                return StatusAutomation.ENGINE_OPEN_FLASH;
            case 7:
                return StatusAutomation.ENGINE_OPENING;
            case 8:
                return StatusAutomation.ENGINE_OPEN_PHO2_WAIT;
            case 9:
                return StatusAutomation.ENGINE_OPEN_HALTING;
            case 11:
                return StatusAutomation.ENGINE_OPENED;
            case 18:
                return StatusAutomation.ENGINE_CLOSE_FLASH;
            case 19:
                return StatusAutomation.ENGINE_CLOSING;
            case 29:
                return StatusAutomation.ENGINE_BLOCKED_STOP;
        }
        return StatusAutomation.UNKNOWN;
    }

    /**
     * Each known status maps to its string resource. UNKNOWN falls through to the enum name plus
     * highByte, such as "UNKNOWN 42"; lowByte is not read. A null status throws in the switch.
     */
    public static String convertStatusToString(StatusAutomation status,int lowByte,int highByte,Context context) {
        switch (status){
            case ENGINE_MENU:
                return context.getString(R.string.engine_menu);
            case ENGINE_CLOSE_HALTING:
                return context.getString(R.string.engine_close_halting);
            case ENGINE_CLOSED:
                return context.getString(R.string.engine_closed);
            case ENGINE_OPEN_FLASH_ATEST_ON:
                return context.getString(R.string.engine_open_flash_atest_on);
            case ENGINE_OPEN_FLASH:
                return context.getString(R.string.engine_open_flash);
            case ENGINE_OPENING:
                return context.getString(R.string.engine_opening);
            case ENGINE_OPEN_PHO2_WAIT:
                return context.getString(R.string.engine_open_ph02_wait);
            case ENGINE_OPEN_HALTING:
                return context.getString(R.string.engine_open_halting);
            case ENGINE_OPENED:
                return context.getString(R.string.engine_opened);
            case ENGINE_CLOSE_FLASH:
                return context.getString(R.string.engine_close_request);
            case ENGINE_CLOSING:
                return context.getString(R.string.engine_closing);
            case ENGINE_BLOCKED_STOP:
                return context.getString(R.string.engine_blocked_stop);
        }
        return "" + status +" " +highByte;
    }

    /**
     * One 40 ms pulse. From Android O the amplitude is 100 on the 1 to 255 scale; older versions
     * use the platform's default strength.
     */
    public static void shakeItBaby(Context context) {
        Vibrator vibratorService = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        final int DURATION = 40;
        final int amplitude = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService.vibrate(VibrationEffect.createOneShot(DURATION, amplitude));
        } else {
            //deprecated in API 26
            vibratorService.vibrate(DURATION);}
    }

    /**
     * Shows itself, unlike most builders here. Only remotes with a non-null alias are sent. The
     * dialog closes only on HTTP 200 with a non-null result; otherwise it stays open and shows
     * the message as a toast.
     */
    public static void createDialogEditAlias(Context context, Automazione automazione) {
        final Scenario scenario = new Scenario();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edit_alias);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView nomeAutomazione = dialog.findViewById(R.id.text_nome_automazione);
        nomeAutomazione.setText(automazione.getName());
        RecyclerView mRecyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter owns the editable copy of the remotes; Save reads its items and its
        // automation, not the automazione argument.
        final TelecomandiAliasAdapter finalMyAdapter = new TelecomandiAliasAdapter(automazione,context);
        mRecyclerView.setAdapter(finalMyAdapter);
        MyTextView mButtonClose = (MyTextView) dialog.findViewById(R.id.button_close);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MyButton mButtonSalva = (MyButton) dialog.findViewById(R.id.button_salva);
        mButtonSalva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked when Save is tapped, not when the dialog opens; offline,
                // only a toast appears and the dialog stays open.
                if(isOnline(context)){
                    List<TelecomandiAliasAdapter.MyItem> itemsRemote=null;
                    itemsRemote = finalMyAdapter.getItemsRemote();

                    List<EditAliasRequest> editAliasRequests=new ArrayList<>();
                    for (TelecomandiAliasAdapter.MyItem itemRemote:itemsRemote){
                        // Each sent request carries the three serial bytes from the remote entry,
                        // so the server can tell which physical remote the alias belongs to.
                        if(itemRemote.remoteAliases.getAlias()!=null){
                            EditAliasRequest request=new EditAliasRequest();
                            request.setAlias(itemRemote.remoteAliases.getAlias());
                            request.setSerial_high(itemRemote.remoteAliases.getSerial_hig());
                            request.setSerial_mid(itemRemote.remoteAliases.getSerial_mid());
                            request.setSerial_low(itemRemote.remoteAliases.getSerial_low());
                            editAliasRequests.add(request);
                        }
                    }
                    EditAliasTelecomandi editAliasTelecomandi = new EditAliasTelecomandi(context, new Response() {
                        @Override
                        public void onComplete(int httpCode, Object result, String message, String api) {
                            if(httpCode==200){
                                if(result!=null){
                                    dialog.dismiss();
                                }else{
                                    Toast.makeText(context,""+message, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(context,""+message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, finalMyAdapter.getAutomazione(),editAliasRequests,true);
                    // The request starts asynchronously; the dialog stays open and responsive
                    // until onComplete decides to dismiss it.
                    editAliasTelecomandi.execute("");
                }else{
                    Toast.makeText(context,R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }

            }
        });

        dialog.show();
    }

    /**
     * Returns true for an automation id that has never been stored, so the first geofence entry
     * counts as coming from outside.
     */
    public static Boolean isExitedBefore(Context context, String s) {
        SharedPreferences pref = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        Log.d("Geofence pref", "isExitedBefore: "+pref.getBoolean(s,false));
        return pref.getBoolean(s,true);
    }

    /**
     * Records that the user is outside this automation's area; the key is the automation id in the
     * shared preferences file.
     */
    public static void setExitedBefore(Context context,String automationId){
        Log.d("Geofence pref", "set true (exited): "+automationId);
        SharedPreferences pref = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(automationId,true);
        e.apply();
    }

    /**
     * Records that the user is inside this automation's area; isExitedBefore then returns false.
     */
    public static void setNotExitedBefore(Context context,String automationId){
        Log.d("Geofence pref", "set false (entered): "+automationId);
        SharedPreferences pref = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(automationId,false);
        e.apply();
    }

    /**
     * Versions before M have no battery optimization, so they report true.
     */
    public static Boolean isIgnoringBatteryOptimizations(Context context){
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return powerManager.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
        }else{
            return true;
        }
    }

    /**
     * An action counts as available when at least one activity resolves it; existAction builds an
     * empty intent carrying only that action.
     */
    public static boolean existAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        return isAvailable(context,intent);
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
     * ones startActivity can launch from an implicit intent.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void openPowerSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("ActivityNotFoundEx",e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openBatterySaverSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("ActivityNotFoundEx",e.getMessage());
        }

    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void restrictBackgroundStatus(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("ActivityNotFoundEx",e.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isInPowerSavingMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return powerManager.isPowerSaveMode();
        }else {
            return false;
        }

    }

    /**
     * Checks the GPS provider alone; a device using only network location reads as disabled.
     */
    public static boolean gpsIsEnabled(Context context) {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Unlike the battery screens, no ActivityNotFoundException is caught here, so a device without
     * this screen throws to the caller.
     */
    public static void openGPSSettings(Context context) {
        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    /**
     * Schedules ForcePositionJobService with job id 0 to run between one and two minutes from now
     * (60000 to 120000 ms). Scheduling again with the same id replaces the pending job instead of
     * adding a second one.
     */
    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, ForcePositionJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setMinimumLatency(1 * 60 * 1000); // wait at least
        builder.setOverrideDeadline(2 * 60 * 1000); // maximum delay
        JobScheduler jobScheduler;
        // Both branches get the same system JobScheduler; the class-based lookup just needs API
        // 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            jobScheduler = context.getSystemService(JobScheduler.class);

        } else {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        }
        jobScheduler.schedule(builder.build());
    }

    public static void setPowerConnected(boolean isConnected) {
        devicePowerConnected = isConnected;
    }

    public static Boolean isPowerConnected() {
        return devicePowerConnected;
    }



    /**
     * Uses speed between the stored reference fix and the new one to decide whether the user is
     * moving, and broadcasts a CHANGE_MOVEMENT_STATE intent with a "moving" extra when that
     * changes. The reference and the flag are static and shared between all callers.
     */
    public static void updateStatusMoving(Context context, Location location) {
        final int MIN_TIME_VALIDATE_POSITION = 60;
        final double TRESHOLD_VALUE_MOVING = 13d;

        Boolean movingNow = false;
        if (location == null){
            return;
        }
        // On first use the reference comes from the last known GPS fix, or the network fix when
        // GPS has none; without location permission the call returns and nothing changes.
        if (locationLast == null){
            LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Non abbiamo i permessi
                return;
            }else {
                locationLast = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(locationLast == null){
                    locationLast = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
        if (locationLast == null){
            return; //non abbiamo nessuna location disponibile
        }
        double distance = location.distanceTo(locationLast); //meters
        Log.d("updateStatusMoving", "distance = "+distance);
        //secondi trscorsi tra la prima posizione e la seconda
        long timePassedSeconds = (System.currentTimeMillis() - locationLast.getTime())/1000;
        Log.d("updateStatusMoving", "time = "+timePassedSeconds);
        //se i secondi sono minori del tempo minimo impostato non validiamo la precedente posizione con la successiva
        if (timePassedSeconds < MIN_TIME_VALIDATE_POSITION){
            return;
        }
        // Zero distance always broadcasts "not moving", but leaves both the reference fix and
        // isMoving as they were.
        if (distance == 0){
            Intent movement = new Intent("it.valvabex.mykinggate.CHANGE_MOVEMENT_STATE");
            movement.putExtra("moving",false);
            context.sendBroadcast(movement);
            return;
        }
        else {
            //uso speed per avere i kmh
            double speed = ( distance / timePassedSeconds ) * 3.6d;
            Log.d("updateStatusMoving", "speed = "+speed);

            if (speed >  TRESHOLD_VALUE_MOVING){
                movingNow = true; // stiamo molto probabilmente viaggiando in auto
            }

            // The reference advances only on this path, after a speed has actually been computed.
            locationLast = location; //aggiorniamo la posizione precedente

            if (movingNow != isMoving){
                Intent movement = new Intent("it.valvabex.mykinggate.CHANGE_MOVEMENT_STATE");
                movement.putExtra("moving",movingNow);
                context.sendBroadcast(movement);
            }

            isMoving = movingNow;
        }
    }

    public static boolean isCableConnected(Context context) {
        // Registering a null receiver for the sticky battery intent returns its last value without
        // subscribing; a missing plug extra reads as -1, so the result is false.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbConnected = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acConnected = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireLessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // USB, AC and wireless charging all count as connected.
        return usbConnected || acConnected || wireLessCharge;
    }

    /**
     * Shows itself before returning, unlike most builders here. Both buttons share the one
     * listener, so it must tell them apart by the clicked view if they should act differently.
     */
    public static Dialog createDialogOpenWifiSettings(Context context, String message, View.OnClickListener opnewifitettings) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connect_to_wifi);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dialog.setCancelable(false);
        MyTextView textView = dialog.findViewById(R.id.text);
        MyButton buttonOk = dialog.findViewById(R.id.button_ok);
        MyButton buttonCancella = dialog.findViewById(R.id.button_cancel);
        textView.setText(message);
        buttonOk.setOnClickListener(opnewifitettings);
        buttonCancella.setOnClickListener(opnewifitettings);

        dialog.show();
        return dialog;
    }

}
