/*
 * Pairs a gate automation with the user's router. The phone finds and joins the device's own
 * access point, fetches the Wi-Fi networks the device sees, and sends it the SSID and password the
 * user picks. It then reads back the device's IP and id, switches on its MQTT, moves the phone
 * back to the router, and publishes a register message until an MQTT answer arrives. The step
 * field records the current stage, and connection callbacks, HTTP responses and a connectivity
 * broadcast receiver all branch on it, so the flow continues or retries from whichever event comes
 * next. Direct requests are posted with a delay on one shared Handler, and the latest one is kept
 * in currentRunnuble so it can be removed.
 */
package it.valvabex.mykinggate;

import adapter.WiFiAdapter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import backend.HttpRichieste;
import backend.UpdateAutomazione;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import entita.Automazione;
import entita.Utente;

import interfacce.ListenerTopicMqtt;
import interfacce.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import tool.ConnectionManager;

import static backend.HttpRichieste.API_DIRECT_ENABLE_MQTT;
import static backend.HttpRichieste.API_DIRECT_GET_WIFI_INO;
import static backend.HttpRichieste.API_DIRECT_SET_WIFI;
import static backend.HttpRichieste.API_DIRECT_WIFI_SCAN;
import static model.Utils.API_UPDATE_AUTOMAZIONE;
import static model.Utils.MQTT_MESSAGE_CATEGORY_ASSOCIA_AUTOMAZIONE;
import static model.Utils.NETWROK_SECURITY_NONE;
import static model.Utils.NETWROK_SECURITY_WPA;
import static model.Utils.SSID_CENTRALINA;
import static model.Utils.getObjectFromPrefs;
import static model.Utils.ifPositionEnable;

/**
 * The activity is its own HTTP Response callback through onComplete and the application's MQTT
 * listener through messageArrived; onDestroy clears the MQTT listener only if it still points
 * here.
 */
public class RicercaAutomazioni2VActivity extends AppCompatActivity implements View.OnClickListener, Response, ListenerTopicMqtt {

  public boolean run_thread = true;
  public MyTextView text_left;
  public MyTextView text_right;
  public MyTextView title;
  MyTextView text;
  /**
   * Null until startInit first runs, 200 ms after onCreate, so the first onResume check fails and
   * does not call startInit a second time.
   */
  Step step;
  Context context;
  Dialog dialogPosition;
  Dialog dialogPassword;
  /**
   * Both topics are set by aproMqtt and reused by messageArrived to publish on them again once the
   * answer has arrived.
   */
  String topic_subscribe;
  String topic_publish;
  Handler handler;
  Thread thread;
  String TAG = "RicercaAutomazioniActivity";
  WiFiAdapter adapter;
  ArrayList<String> reti = new ArrayList<>();
  GifImageView gif;
  GifDrawable gifFromResource;
  ListView lista;
  LinearLayout layout_loading;
  /**
   * SSID of the device access point, replaced by the matching scan result's SSID or, in startInit,
   * by the phone's current SSID, and compared with the names ConnectionManager reports.
   */
  String networkNk2 = "********#********";
  String current_ssid = "********###********";
  /**
   * Router SSID chosen from the list; it is sent to the device and later joined by the phone,
   * together with current_password.
   */
  String current_ssid_to_connect_automazione = "********#*#********";
  String current_password;
  Utente utente;
  /**
   * Filled from the wifi info response; id_automazione is both the payload of the register publish
   * and the suffix of the answer topic, so a publish made before it is set uses an empty id.
   */
  String ip_automazione = "";
  String id_automazione = "";
  Integer qos = 1;
  private String typeTitle;
  int current_select;
  /**
   * Holds the delayed request of the latest stage; each stage overwrites it, so removeCallbacks
   * can only cancel the most recent one.
   */
  Runnable currentRunnuble;
  ConnectionManager connectionManager;
  boolean connectWifiRouter;
  int networkId;
  /**
   * Wait in milliseconds before each delayed direct request, giving the new Wi-Fi link 8 s; the
   * wifi info request waits twice this, 16 s. timeOutReqeust, 30 s, is passed to every
   * HttpRichieste.get call here.
   */
  int TIME_SLEEP = 8000;
  int timeOutReqeust = 30000;
  boolean controllaRete = false;
  /**
   * Counts wifi info retries; tryConnectionInfo allows five before giving up.
   */
  int countRepeatWifiInfo = 0;
  private Handler scanHandler;
  private BroadcastReceiver networkStateReceiver;
  private String bssid = "";
  /**
   * Counts connectivity broadcasts during ENABLE_MQTT or the publish stage; above five the
   * receiver changes the text. The enable mqtt response resets it to zero.
   */
  private int tentativiEnablingCloud = 0;
  /**
   * Requests a scan whose results come back through scanResultAvaibleAction, which reposts this
   * every 3 s while the step is still AUTOMATION_RESEARCH.
   */
  private Runnable runScan = new Runnable() {
    @Override
    public void run() {
      if (connectionManager != null) {
        connectionManager.startScan();
      }
    }
  };
  ConnectionManager.ConnectionManagerListener connectionManagerListener = new ConnectionManager.ConnectionManagerListener() {
    @Override
    public void scanResultAvaibleAction(List<ScanResult> scanResults) {
      Log.d("ASSOCIAZIONE_NK2", "scan result available action");
      // Outside the research stage, a scan is ignored while the phone is already on the device
      // network, so a late scan cannot restart a connection in the middle of a later stage.
      if (step != Step.AUTOMATION_RESEARCH) {
        boolean isConnectToWifi = ConnectionManager.isConnectToWifi(networkNk2);
        if (isConnectToWifi) {
          return;
        }
      }
      Log.i(TAG, "wifi num found " + scanResults.size());
      for (ScanResult scanResult : scanResults) {
        Log.i(TAG, "wifi found " + scanResult.SSID + " " + scanResult.capabilities);
        // Matching is a case-insensitive substring test; the loop does not stop at the first
        // match, so with two device networks in range each gets a connect call and the last one's
        // SSID and BSSID remain.
        if (scanResult.SSID.toLowerCase().contains(SSID_CENTRALINA.toLowerCase())) {
          step = Step.LIST_WIFI_AUTOMATION;
          Log.d("ASSOCIAZIONE_NK2", "change step -> list wifi automation");
          networkNk2 = scanResult.SSID;
          Log.i(scanResult.SSID, scanResult.SSID);
          bssid = scanResult.BSSID;
          // The connect call and the label change are posted to the UI thread.
          runOnUiThread(() -> {
            connectionManager.connectToNetwotk(context, networkNk2, bssid, "", NETWROK_SECURITY_NONE, false);
            text.setText(R.string.connessione_in_corso);
          });
        }
      }
      // No device found yet: scan again in 3 s. Once a match has moved the step on, this chain of
      // scans ends.
      if (step == Step.AUTOMATION_RESEARCH) {
        Log.i(TAG, "scan");
        scanHandler.postDelayed(runScan, 3000);
      }
    }

    @Override
    public void onSuccessConnection(String ssid) {
      Log.d("onSuccessConnection", "ON SUCCESS CONNECTION: ssid= " + ssid);

      ((Runnable) () -> {
        // The enclosing cast lambda runs at once on the calling thread, with no new thread, so the
        // UI changes inside still go through runOnUiThread.
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, ssid=" + ssid);
        Log.d("ASSOCIAZIONE_NK2", "on success connection to " + ssid);

        // Only the device network drives the device stages; reaching any other network matters
        // only after the device has been told to join the router, in CONNECTION_DEVICE_TO_WIFI.
        if (ssid.equals(networkNk2)) {
          if (dialogWifiNK2 != null) {
            runOnUiThread(() -> dialogWifiNK2.dismiss());
          }
          // Each branch posts the request for the current stage after TIME_SLEEP, and the answer
          // arrives in onCompleteActions, which picks the next stage.
          if (step == Step.LIST_WIFI_AUTOMATION) {
            FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, step LIST_WIFI_AUTOMATION");
            runOnUiThread(() -> text.setText(R.string.ricerco_wifi));
            currentRunnuble = () -> {
              String idUtenteEdit = utente.getId_binary();
              // The query ends in a literal dot, as the set wifi query does.
              String url = HttpRichieste.API_DIRECT_WIFI_SCAN + "?idUtente=" + idUtenteEdit + ".";
              Log.d("ASSOCIAZIONE_NK2", "http request -> " + url);
              HttpRichieste.get(context, url, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
            };
            // onDestroy sets handler to null, and a late callback recreates it here before
            // posting.
            if (handler == null) {
              handler = new Handler();
            }
            handler.postDelayed(currentRunnuble, TIME_SLEEP);
          } else if (step == Step.CONNECTION_AUTOMATION_TO_WIFI) {
            FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, step CONNECTION_AUTOMATION_TO_WIFI");
            currentRunnuble = () -> {
              // The set wifi URL is rebuilt from the fields as assegnaAutomazioneAWifi builds it,
              // carrying the SSID and password chosen by then.
              String url = HttpRichieste.API_DIRECT_SET_WIFI + "?ssid=" + Uri.encode(current_ssid_to_connect_automazione, ALLOWED_URI_CHARS) + "&pass=" + Uri.encode(current_password, ALLOWED_URI_CHARS) + ".";
              Log.d("ASSOCIAZIONE_NK2", "http request -> " + API_DIRECT_ENABLE_MQTT);
              HttpRichieste.get(context, url, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
            };
            if (handler == null) {
              handler = new Handler();
            }
            handler.postDelayed(currentRunnuble, TIME_SLEEP);
          } else if (step == Step.GET_IP_AUTOMATION) {
            FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, step GET_IP_AUTOMATION");
            currentRunnuble = () -> {
              Log.d("ASSOCIAZIONE_NK2", "http request -> " + API_DIRECT_GET_WIFI_INO);
              HttpRichieste.get(context, API_DIRECT_GET_WIFI_INO, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
            };
            if (handler == null) {
              handler = new Handler();
            }
            handler.postDelayed(currentRunnuble, TIME_SLEEP);
          } else if (step == Step.ENABLE_MQTT) {
            FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, step ENABLE_MQTT");
            currentRunnuble = () -> {
              Log.d("ASSOCIAZIONE_NK2", "http request -> " + API_DIRECT_ENABLE_MQTT);
              HttpRichieste.get(context, API_DIRECT_ENABLE_MQTT, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
            };
            if (handler == null) {
              handler = new Handler();
            }
            handler.postDelayed(currentRunnuble, TIME_SLEEP);
          }
        } else {
          // Any other SSID while in CONNECTION_DEVICE_TO_WIFI counts as the phone having left the
          // device network, and the register loop starts.
          if (step == Step.CONNECTION_DEVICE_TO_WIFI) {
            startProcessRegisterIfConnectivity(ssid);
          }
        }
      }).run();


    }


    @Override
    public void onErrorConnection(String ssid) {
      // A failed join retries the current stage. The set wifi, ip and mqtt helpers reconnect
      // whenever the phone is off the device network, so those failures repeat until a join
      // succeeds. LIST_WIFI_AUTOMATION instead restarts from startInit, and GET_IP_AUTOMATION uses
      // up one of the five wifi info retries.
      if (ssid.equals(networkNk2)) {
        if (step == Step.LIST_WIFI_AUTOMATION) {
          startInit();
        } else if (step == Step.CONNECTION_AUTOMATION_TO_WIFI) {
          assegnaAutomazioneAWifi();
        } else if (step == Step.GET_IP_AUTOMATION) {
          tryConnectionInfo();
        } else if (step == Step.ENABLE_MQTT) {
          enableMqtt();
        }
      } else if (ssid.equals(current_ssid_to_connect_automazione)) {
        // A failed router join during CONNECTION_DEVICE_TO_WIFI is retried with WPA security and
        // the stored password.
        if (step == Step.CONNECTION_DEVICE_TO_WIFI) {
          Log.d("onErrorConnection", "current_ssid_to_connect_automazione=" + ssid);
          connectionManager.connectToNetwotk(context, current_ssid_to_connect_automazione, "", current_password, NETWROK_SECURITY_WPA, false);
        }
      }
    }

    @Override
    public void onConnectionStatusChange(String status) {
    }
  };

  /**
   * Static fields replaced on every onCreate; their click listeners refer to them by name to
   * dismiss themselves.
   */
  static Dialog dialog_error;
  static Dialog dialog_succes;

  /**
   * Prompt that sends the user to the Wi-Fi picker; startInit builds it only when none is showing,
   * and it is dismissed once the device network is reached.
   */
  private static Dialog dialogWifiNK2;

  /**
   * Tested as a case-insensitive substring of the current SSID to tell whether the phone is
   * already on a device network.
   */
  private static final CharSequence KING_NK2_BASE_NAME = "king-nk2";

  /**
   * Characters that Uri.encode leaves as they are in the ssid and pass values; all others are
   * percent-encoded, so a space becomes %20 while @ stays @.
   */
  private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
  /**
   * Request code of the system Wi-Fi picker opened from the settings prompt; its result starts a
   * new scan.
   */
  private int REQUEST_CONNECT_TO_NETWORK_NK2 = 3443;

  private static final  String ASSOCIAZIONE_NK2 = "ASSOCIAZIONE_NK2";

  private static final  String ASSOCIAZIONE = "ASSOCIAZIONE";



  /**
   * Register loop built in startProcessRegisterIfConnectivity, which reposts itself; it is removed
   * when the position update answers and in onDestroy.
   */
  private Runnable finalRunnubleMqttOk ;

  /**
   * Offline request for a Wi-Fi network with internet, made in connectToConnectivityNetwork; any
   * earlier one is unregistered before a new one is made.
   */
  private ConnectivityManager.NetworkCallback internetCallback;

  /**
   * Registered in setWifiOnly; onDestroy unregisters it and clears the process default network.
   */
  private ConnectivityManager.NetworkCallback wifiOnlyCallback;

  /**
   * The flow normally goes research, list the device's Wi-Fi, send the router, read IP and id,
   * enable MQTT, move the phone to the router, then publish. ENABLE_MQTT comes before
   * CONNECTION_DEVICE_TO_WIFI in the flow despite the order declared here, and failures can move
   * the step back.
   */
  private enum Step {
    AUTOMATION_RESEARCH, CONNECTION_TO_AUTOMATION, LIST_WIFI_AUTOMATION, CONNECTION_AUTOMATION_TO_WIFI, GET_IP_AUTOMATION, CONNECTION_DEVICE_TO_WIFI, ENABLE_MQTT, PUBLISH_AND_SUBSCRIBE_ON_TOPIC
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The activity becomes the application's MQTT listener at once, and an open MQTT connection is
    // closed; aproMqtt opens one again when it is not connected.
    super.onCreate(savedInstanceState);
    ((MyApplication) getApplication()).listenerTopicMqtt = this;
    context = this;
    typeTitle = "";
    scanHandler = new Handler();
    // The saved user gives getId_binary, used in the wifi scan query and in the register topic.
    utente = getObjectFromPrefs(context, Utente.class);
    // ConnectionManager comes from getInstance; its listener is replaced here and set to null in
    // onDestroy.
    connectionManager = ConnectionManager.getInstance(context);
    connectionManager.setOnGestoreComandiListener(connectionManagerListener);
    // From Lollipop on, Wi-Fi networks become the process default, so HTTP requests to the device
    // go over Wi-Fi rather than mobile data.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setWifiOnly();
    }
    ((MyApplication) getApplicationContext()).closeConnection();
    controllaRete = false;
    ifPositionEnable(context);
    // Handler bound to the main thread for the delayed stage requests and the register loop;
    // onComplete drops responses once onDestroy has set it to null.
    handler = new Handler();

    setContentView(R.layout.activity_ricerca_automazioni);
    AppCompatActivity activity = this;
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    text_left = (MyTextView) findViewById(R.id.text_left);
    text_right = (MyTextView) findViewById(R.id.text_right);
    text_right.setOnClickListener(this);
    MyTextView titleView = (MyTextView) findViewById(R.id.title);
    ImageView imageAnim = (ImageView) findViewById(R.id.image_anim);
    text = (MyTextView) findViewById(R.id.text);
    lista = (ListView) findViewById(R.id.lista);
    layout_loading = (LinearLayout) findViewById(R.id.layout_load);
    // The header row shifts list positions one above the indexes in reti, which the click handler
    // corrects by subtracting one.
    View headerView = getLayoutInflater().inflate(R.layout.item_wifi_header, null);
    lista.addHeaderView(headerView);

    adapter = new WiFiAdapter(context, reti);
    lista.setAdapter(adapter);

    MyApplication myApplication = (MyApplication) getApplicationContext();
    myApplication.topicRegisterOk = null;

    ///////////////////////////////////////////////////////////////////////////
    // DIALOG.
    ///////////////////////////////////////////////////////////////////////////
    dialogPassword = Utils.createDialogInserisciPassword(context, null, null, null);
    // Tapping a network asks for its password; position 0, the header, fails the range check, as
    // does any position past the list.
    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("click", "" + position);
        current_select = position - 1;
        if (current_select > -1 && current_select < reti.size()) {
          // The old dialog is dismissed and a new one is built, so its message names the tapped
          // network.
          dialogPassword.dismiss();
          String message = context.getResources().getString(R.string.inserisci_password) + "\n" + reti.get(current_select);
          dialogPassword = Utils.createDialogInserisciPassword(context, message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  MyEditText edit_password = (MyEditText) dialogPassword.findViewById(R.id.edit_password);
                  String psw = edit_password.getText().toString();
                  // An empty password gets a toast instead, so a network without a password cannot
                  // be sent to the device from here.
                  if (psw.length() > 0) {
                    text.setText(activity.getResources().getString(R.string.connect_to) + "\n" + reti.get(current_select));
                    layout_loading.setVisibility(View.VISIBLE);
                    dialogPassword.dismiss();
                    // Both fields are stored before assegnaAutomazioneAWifi, which builds the set
                    // wifi URL from them.
                    current_password = psw;
                    current_ssid_to_connect_automazione = reti.get(current_select);
                    assegnaAutomazioneAWifi();
                  } else {
                    Toast.makeText(context, R.string.compila_campi, Toast.LENGTH_SHORT).show();
                  }
                }
              },
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialogPassword.dismiss();
                }
              });
          dialogPassword.show();
        }
      }
    });
    ///////////////////////////////////////////////////////////////////////////
    // DIALOG MESSAGE.
    ///////////////////////////////////////////////////////////////////////////
    dialog_succes = Utils.createDialogSucces(this, context.getResources().getString(R.string.automazione_associata), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog_succes.dismiss();

            // When online and a location fix exists, the device's position is saved with
            // UpdateAutomazione, and its response, matched by URL in onCompleteActions, finishes
            // the activity. Otherwise, or if building the JSON throws, the activity finishes at
            // once with RESULT_OK.
            boolean isOnline = Utils.isOnline(context);
            if (isOnline) {
              Location location = Utils.getMyLocation(context);
              if (location != null) {
                try {
                  JSONObject jsonObject = new JSONObject();
                  JSONArray jsonArray = new JSONArray();

                  Automazione automazione = new Automazione();
                  automazione.setId(id_automazione);
                  automazione.setLat(location.getLatitude());
                  automazione.setLng(location.getLongitude());

                  // The body is {"position":[lat,lng]}, for example {"position":[45.1,9.2]}.
                  jsonArray.put(0, location.getLatitude());
                  jsonArray.put(1, location.getLongitude());
                  jsonObject.put("position", jsonArray);
                 new UpdateAutomazione(context, RicercaAutomazioni2VActivity.this, automazione, jsonObject.toString(), true).execute("");
                  // Returning here leaves finishing to the update response.
                  return;
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              Intent returnIntent = new Intent();
              returnIntent.putExtra("", "");
              setResult(RESULT_OK, returnIntent);
              ConnectionManager.unregisterFromServiceWifi();
              finish();
            } else {
              Intent returnIntent = new Intent();
              returnIntent.putExtra("", "");
              setResult(RESULT_OK, returnIntent);
              ConnectionManager.unregisterFromServiceWifi();
              finish();
            }
          }
        }
    );
    // The error dialog closes the activity without setting a result.
    dialog_error = Utils.createDialogError(this, context.getResources().getString(R.string.impossibile_associare_o_gia_associata), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog_error.dismiss();
            finish();
          }
        }
    );

    // Handles each connectivity change while the activity is resumed; it is registered in onResume
    // and removed in onPause.
    networkStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Log.d(ASSOCIAZIONE_NK2, "##################### networkStateReceiver change status connectivity #################");
        Log.d(ASSOCIAZIONE_NK2, "networkStateReceiver step" + step);

        Log.d(ASSOCIAZIONE_NK2, "networkStateReceiver step" + step);

        // During MQTT enabling and publishing, each change pushes the phone back toward the
        // router, and after more than five such changes the abilito_mqtt_switch_rete text is
        // shown.
        if (step == Step.PUBLISH_AND_SUBSCRIBE_ON_TOPIC || step == Step.ENABLE_MQTT) {
            Log.d(ASSOCIAZIONE_NK2, "networkStateReceiver change status connectivity -> connected to internet" + " && step == " + step);
            if (tentativiEnablingCloud > 5) {
              text.setText(R.string.abilito_mqtt_switch_rete);
            }
            connectToConnectivityNetwork();
            tentativiEnablingCloud = tentativiEnablingCloud + 1;
        }
        else if (step == Step.CONNECTION_DEVICE_TO_WIFI) {
          Log.d(ASSOCIAZIONE_NK2, "step == Step.CONNECTION_DEVICE_TO_WIFI");
          connectToConnectivityNetwork();
        }

      }
    };


        // startInit is delayed 200 ms, and step stays null until then.
        new Handler().postDelayed(() -> {
            startInit();
        }, 200);

    // The first scan is requested 8 s after onCreate; later ones come from the 3 s rescan in the
    // scan listener.
    scanHandler.postDelayed(runScan, 8000);

  }

  /**
   * Enters the final stage and starts a loop that calls aproMqtt now and again every TIME_SLEEP
   * until it is removed; the ssid argument is only logged.
   */
  private void startProcessRegisterIfConnectivity(String ssid) {
    FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onSuccessConnection, step CONNECTION_DEVICE_TO_WIFI");
    runOnUiThread(() -> text.setText(R.string.abilito_mqtt));
    Log.d(ASSOCIAZIONE_NK2, "processo di controllo -> stato CONNECTION_DEVICE_TO_WIFI STEP");
    Log.d("C_DEVICE_W", "current_ssid_to_connect_automazione=" + current_ssid_to_connect_automazione);
    Log.d("C_DEVICE_W", "current_password=***");
    Log.d("C_DEVICE_W", "current_password=***");
    Log.d("C_DEVICE_W", "ssid=" + ssid);
    Log.d("C_DEVICE_W", "networkNk2=" + networkNk2);

    Log.d(ASSOCIAZIONE_NK2, "##################### connessione -> stato online ##################");
    try {
      // APRO IL CANALE MQTT
      Log.e(ASSOCIAZIONE, "ENABLING CLOUD");

      Log.d(ASSOCIAZIONE_NK2, "change step -> publish and subscribe on topic (last)");
      step = Step.PUBLISH_AND_SUBSCRIBE_ON_TOPIC;


      // The counter only changes the text: runs one to eight raise it to 8, and from the ninth
      // run, about 64 s after the first, the switch network text shows while publishing goes on
      // every 8 s.
      AtomicInteger attempts = new AtomicInteger();
      finalRunnubleMqttOk = () -> {
        if (attempts.get() < 8) {
          attempts.getAndIncrement();
        } else {
          runOnUiThread(() -> text.setText(R.string.abilito_mqtt_switch_rete));
        }
        // Each run schedules the next one before publishing, and nothing inside the loop stops it.
        handler.postDelayed(finalRunnubleMqttOk, TIME_SLEEP);
        aproMqtt();
      };
      finalRunnubleMqttOk.run();
      currentRunnuble = () -> {
        aproMqtt();
      };
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Back from the system Wi-Fi picker, a new scan looks for the device network; onResume, which
    // runs after this, calls startInit again if the phone is still off it.
    if (requestCode == REQUEST_CONNECT_TO_NETWORK_NK2) {
      dialogWifiNK2.dismiss();
      connectionManager.startScan();
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.text_right) {
      onBackPressed();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    MyApplication myApplication = (MyApplication) getApplicationContext();
    myApplication.topicRegisterOk = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("RicercaAutomazioni2VAct", "onResume");

    // Paired with the unregister in onPause.
    registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    String ssid = getCurrentSSID();
    // Restarts research when the activity comes back in that stage off a device network, for
    // example after leaving Wi-Fi settings without joining it.
    if (!ssid.toLowerCase().contains(KING_NK2_BASE_NAME.toString().toLowerCase()) && step == Step.AUTOMATION_RESEARCH) {
      Log.i("onResume", ssid + " " + step);
      startInit();
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(networkStateReceiver);
  }

  @Override
  public void onComplete(int response, Object data, String message, String url) {
    // After onDestroy handler is null and late responses are dropped.
    if (handler == null) {
      return;
    }
    Log.d("response nk2", "code " + response + ", message=" + message);
    ((Runnable) () -> {
      onCompleteActions(response, data, url);
    }).run();
  }

  /**
   * Sends each HTTP result to its stage by URL. The scan, set wifi, enable mqtt and update
   * branches match with contains, and the wifi info branch with equals, since that request is sent
   * as the bare constant.
   */
  private void onCompleteActions(int response, Object data, String url) {
    if (url.contains(API_DIRECT_WIFI_SCAN)) {
      if (response == 200) {
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onComplete API_DIRECT_WIFI_SCAN");
        Log.d(ASSOCIAZIONE_NK2, "http response 200 -> " + API_DIRECT_WIFI_SCAN);
        if (data != null) {
          // data is cast to the list of SSIDs the device sees; it replaces reti, and the adapter
          // is refreshed.
          ArrayList<String> list = (ArrayList<String>) data;
          reti.clear();
          reti.addAll(list);
          adapter.notifyDataSetChanged();
          layout_loading.setVisibility(View.GONE);

        } else { // retry
          // A null list, like a code other than 200, shows the no wifi text and restarts from
          // startInit.
          FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onComplete API_DIRECT_WIFI_SCAN no wifi detected");
          runOnUiThread(() -> text.setText(R.string.neeuna_wifi));
          startInit();
        }
      } else {
        Log.d(ASSOCIAZIONE_NK2, "http response no wifi -> " + API_DIRECT_WIFI_SCAN);
        runOnUiThread(() -> text.setText(R.string.neeuna_wifi));
        startInit();
      }
    } else if (url.contains(API_DIRECT_SET_WIFI)) {
      if (response == 200) {
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onComplete API_DIRECT_SET_WIFI");
        Log.d(ASSOCIAZIONE_NK2, "http response 200-> " + API_DIRECT_SET_WIFI);
        // The device accepted the router credentials; the next stage reads its IP and id.
        getAutomationConnectionInfo();
      } else {
        Log.d(ASSOCIAZIONE_NK2, "http response !=200-> " + API_DIRECT_SET_WIFI);
        // Any other code resends the credentials; no counter limits these retries.
        assegnaAutomazioneAWifi();
      }
    } else if (url.equals(API_DIRECT_GET_WIFI_INO)) {
      if (response == 200 && data != null) {
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onComplete API_DIRECT_GET_WIFI_INO");
        Log.d(ASSOCIAZIONE_NK2, "http response -> " + API_DIRECT_GET_WIFI_INO);
        // The map has to carry ip and idAutomazione, and a missing key leaves that field null.
        HashMap hashMap = (HashMap<String, String>) data;
        ip_automazione = (String) hashMap.get("ip");
        id_automazione = (String) hashMap.get("idAutomazione");
        enableMqtt();
      } else {
        tryConnectionInfo();
      }
    } else if (url.contains(API_DIRECT_ENABLE_MQTT)) {
      Log.d(ASSOCIAZIONE_NK2, "change step -> connect device to wifi");
      if (response == 200) {
        Log.d(ASSOCIAZIONE_NK2, "http response " + response + "->" + API_DIRECT_ENABLE_MQTT);
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: onComplete API_DIRECT_ENABLE_MQTT");
        // The step is set before the disconnect, so the connectivity broadcast that follows is
        // handled as CONNECTION_DEVICE_TO_WIFI.
        step = Step.CONNECTION_DEVICE_TO_WIFI;
        tentativiEnablingCloud = 0;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        Log.d(ASSOCIAZIONE_NK2, "connectionInfo connectionInfo.getSSID()=" + connectionInfo.getSSID());
        try {
          // Drops and disables the device network so the phone can move back to the router. An
          // exception here does not stop the switch below.
          // getSSID wraps the name in quotes, which networkNk2 from a scan result lacks.
          if (connectionInfo.getSSID().contains(networkNk2)) { // DISCONNET FROM NETWORK AUTOMAZIONE
            Log.d(ASSOCIAZIONE_NK2, "disconnect from nk2");
            wifiManager.disableNetwork(connectionInfo.getNetworkId());
            wifiManager.disconnect();
          }
        } catch (Exception e) {
          Log.d(ASSOCIAZIONE_NK2, "disconnect from v2go exception =" + e.getMessage());
        }
        Log.d(ASSOCIAZIONE_NK2, "connect to network with connectivity");
        connectToConnectivityNetwork();
      } else {
        Log.d(ASSOCIAZIONE_NK2, "http response " + response + "->" + API_DIRECT_ENABLE_MQTT);
        Log.d(ASSOCIAZIONE_NK2, "################# NK2 NON RISPONDE A MQTT ENABLE -> ignoro proseguo ##############");

        // A failed enable is passed over when the phone has a connected network, and the register
        // loop starts directly. When offline nothing happens here, and the step stays ENABLE_MQTT
        // for the receiver.
        if (isOnline()) {
          Log.d(ASSOCIAZIONE_NK2, "Sono online -> posso proseguire con step CONNECTION_DEVICE_TO_WIFI");
          step = Step.CONNECTION_DEVICE_TO_WIFI;
          tentativiEnablingCloud = 0;
          startProcessRegisterIfConnectivity(current_ssid);
        }
      }
    } else if (url.contains(API_UPDATE_AUTOMAZIONE)) {
      // The position update has answered, whatever its code: the pending request and the register
      // loop stop and the activity closes with RESULT_OK.
      handler.removeCallbacks(currentRunnuble);
      handler.removeCallbacks(finalRunnubleMqttOk);
      Log.d(ASSOCIAZIONE_NK2, "http response 200 -> " + API_UPDATE_AUTOMAZIONE);
      Intent returnIntent = new Intent();
      returnIntent.putExtra("", "");
      setResult(RESULT_OK, returnIntent);
      ConnectionManager.unregisterFromServiceWifi();
      finish();
    }
  }

  /**
   * The counter only grows, so each activity instance gets five retries in all; a sixth failure
   * returns to LIST_WIFI_AUTOMATION with a toast and leaves the list for a new choice.
   */
  private void tryConnectionInfo() {
    if (countRepeatWifiInfo < 5) {
      Log.d(ASSOCIAZIONE_NK2, "http response != 200 and countRepeat wifi < 3 -> " + API_DIRECT_GET_WIFI_INO);
      countRepeatWifiInfo++;
      getAutomationConnectionInfo();
    } else {
      Log.d(ASSOCIAZIONE_NK2, "http response != 200 and countRepeat wifi >= 3 -> " + API_DIRECT_GET_WIFI_INO);
      Log.d(ASSOCIAZIONE_NK2, "change step -> list wifi automation");
      step = Step.LIST_WIFI_AUTOMATION;
      Toast.makeText(context, R.string.impossibile_connettere_automazione_alla_rete, Toast.LENGTH_SHORT).show();
      layout_loading.setVisibility(View.GONE);
    }
  }

  /**
   * Moves the phone from the device network to the router, called from the enable mqtt response
   * and from the connectivity receiver.
   */
  private void connectToConnectivityNetwork() {
    Log.d(ASSOCIAZIONE_NK2, "connectToConnectivityNetwork");
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
    if (connectionInfo.getSSID().contains(networkNk2)) { // DISCONNET FROM NETWORK AUTOMAZIONE
      Log.d("C_DEVICE_W", "disconnecting and disabling ssid=" + connectionInfo.getSSID());
      wifiManager.disableNetwork(connectionInfo.getNetworkId());
      wifiManager.disconnect();
    }


    // The router join runs only from Android 10 (Q); on older versions this method only drops the
    // device network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Log.d(ASSOCIAZIONE_NK2, "specifier ssid=" + current_ssid_to_connect_automazione + " password=***");
      boolean isOnline = Utils.isOnline(context);
      // Online: the router is joined through ConnectionManager and also saved with addNetwork;
      // without fine location the method returns before reading the saved networks.
      if (isOnline) {
        connectionManager.connectToNetwotk(context, current_ssid_to_connect_automazione, "", current_password, NETWROK_SECURITY_WPA, false);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + current_ssid_to_connect_automazione + "\"";
        conf.preSharedKey = "\"" + current_password + "\"";
        Log.d("connectToConnN", "SSID=" + current_ssid_to_connect_automazione);
        Log.d("connectToConnN", "preSharedKey=***");
        wifiManager.addNetwork(conf);

        if (ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // TODO: Consider calling
          //    ActivityCompat#requestPermissions
          // here to request the missing permissions, and then overriding
          //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
          //                                          int[] grantResults)
          // to handle the case where the user grants the permission. See the documentation
          // for ActivityCompat#requestPermissions for more details.
          return;
        }
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for(WifiConfiguration config : list ) {
          Log.d("connectToConnN", "i.SSID=" + config.SSID);
          // Saved SSIDs carry quotes, so the name is wrapped before comparing, and the first match
          // is enabled with attemptConnect true and then reconnected.
          if(config.SSID != null && config.SSID.equals("\"" + current_ssid_to_connect_automazione+ "\"")) {
            Log.d("connectToConnN", "enableNetwork=" + config.networkId);
            wifiManager.disconnect();
            wifiManager.enableNetwork(config.networkId, true);
            wifiManager.reconnect();
            break;
          }
        }
      } else {
        // When offline, asks for any Wi-Fi network with internet. Once one is available or gains
        // internet, the register publish is sent. The callback stays registered until the next
        // offline change replaces it or the activity is destroyed, so it can publish more than once.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (internetCallback != null) {
          connectivityManager.unregisterNetworkCallback(internetCallback);
        }
        connectivityManager.requestNetwork(networkRequest, internetCallback = new ConnectivityManager.NetworkCallback() {
          // Publishes only while Wi-Fi is enabled, since the requested network is Wi-Fi.
          @Override
          public void onAvailable(@NonNull Network network) {
            Log.d("CONNECTION", "on connected " + network.toString());
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
              aproMqtt();
            }
          }


          @Override
          public void onLost(@NonNull Network network) {
            Log.d("CONNECTION", "on lost connection " + network.toString());
          }

          @Override
          public void onUnavailable() {
            super.onUnavailable();
            Log.d("CONNECTION", "onUnavailable");
          }

          @Override
          public void onLosing(@NonNull Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.d("CONNECTION", "onLosing " + network.toString());
          }

          @Override
          public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            Log.d("CONNECTION", "onBlockedStatusChanged");
          }

          // Capability updates can arrive many times for one network, and each one that reports
          // internet calls aproMqtt.
          @Override
          public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d("CONNECTION", "onCapabilitiesChanged networkCapabilities=" + networkCapabilities.toString());
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
              aproMqtt();
            }
          }

          @Override
          public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.d("CONNECTION", "onLinkPropertiesChanged linkProperties=" + linkProperties.toString());
          }
        });
      }
    }



    Log.d(ASSOCIAZIONE_NK2, "connectToConnectivityNetwork: current_ssid_to_connect_automazione -> " + current_ssid_to_connect_automazione);
  }


  /**
   * Publishes id_automazione on register/user/<user id> and adds register/ok/<device id> to the
   * application's topics for the answer; user id ab12 and device id 7 give register/user/ab12 and
   * register/ok/7. The MQTT calls run on the UI thread, and the connection starts only if it is
   * not already up.
   */
  public void aproMqtt() {
    FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: aproMqtt");
    Log.e(ASSOCIAZIONE, "PUBLISH \"register/user/\"" + utente.getId_binary());
    topic_publish = "register/user/" + utente.getId_binary();
    Log.e(ASSOCIAZIONE, "SUBSCRIBE register/ok/" + id_automazione);
    Log.e(ASSOCIAZIONE, "register/user -> " + topic_publish + " content: " + id_automazione + " " + typeTitle);

    topic_subscribe = "register/ok/" + id_automazione;
    ArrayList<String> topics = new ArrayList<>();
    topics.add(topic_subscribe);

    runOnUiThread(() -> {
      if (!((MyApplication) getApplicationContext()).isMqttConnected()) {
        ((MyApplication) getApplicationContext()).startConnectionMqtt();
      }

      ((MyApplication) getApplicationContext()).addTopic(topics);
      ((MyApplication) getApplicationContext()).publishMessage(topic_publish, id_automazione, 1, false);
    });

  }


  @Override
  public void onBackPressed() {
    // Back publishes the register message once more before closing.
    aproMqtt();
    connectWifiRouter = false;
    run_thread = false;
    try {
      if (thread != null)
        thread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    finish();
  }

  @Override
  public void messageArrived(String message, String topic) {
    Log.d(ASSOCIAZIONE_NK2, "MQTT MESSAGE -> message=" + message);
    Log.d(ASSOCIAZIONE_NK2, "MQTT MESSAGE -> topic=" + topic);
    // Status messages whose status and last fields are both "- -" are ignored.
    if (message.indexOf("\"status\":\"- -\",\"last\":\"- -\"") >= 0) {
      // se stato non valido
      return;
    }
    if (message == null) {
      return;
    }
    if (message.length() == 0) {
      return;
    }
    try {

      // Text after the last closing brace is cut off, so {"a":1}xyz becomes {"a":1}; with no brace
      // the string becomes empty and the parse fails into the catch.
      int end = message.lastIndexOf("}");
      message = message.substring(0, end + 1);

      Log.i("messageArrived", message);

      JSONObject jsonObject = new JSONObject(message);
      // Only messages with both alert and category, in the associate category, are used; the
      // arriving topic is not compared with topic_subscribe. Empty messages then go to both
      // topics, and the topic is removed from the application's list.
      if (jsonObject.has("alert") && jsonObject.has("category")) {
        String category = jsonObject.getString("category");
        if (category.equals(MQTT_MESSAGE_CATEGORY_ASSOCIA_AUTOMAZIONE)) {
          Log.d(ASSOCIAZIONE_NK2, "messageArrived from MQTT -> category = " + MQTT_MESSAGE_CATEGORY_ASSOCIA_AUTOMAZIONE + " - " + jsonObject.toString());
          ((MyApplication) getApplicationContext()).publishMessage(topic_subscribe, "", 0, true);
          ((MyApplication) getApplicationContext()).topics.remove(topic);
          ((MyApplication) getApplicationContext()).publishMessage(topic_publish, "", 1, true);
          JSONObject alert = jsonObject.getJSONObject("alert");
          // Without esito nothing is shown and the flow keeps waiting; true opens the success
          // dialog and false the error dialog.
          if (alert.has("esito")) {
            boolean esito = alert.getBoolean("esito");
            if (esito) {
              Log.i("RicercaAutActivity", "esito true");
              MyApplication myApplication = (MyApplication) getApplicationContext();
              myApplication.topicRegisterOk = null;
              dialog_succes.show();
            } else {
              Log.d(ASSOCIAZIONE_NK2, "messageArrived from MQTT -> esito false -> open error dialog");
              text.setText(R.string.impossibile_associare_o_gia_associata);
              dialog_error.show();
            }
          }
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Restarts from research. If the phone is already on a network whose name contains king-nk2,
   * that network becomes the device network and the scan request is scheduled; otherwise a single
   * prompt opens the system Wi-Fi picker or closes the activity.
   */
  public void startInit() {
    ((Runnable) () -> {
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: startInit");
      Log.d(ASSOCIAZIONE_NK2, "Start init");
      runOnUiThread(() -> {
        layout_loading.setVisibility(View.VISIBLE);
        text.setText(R.string.ricerca_in_corso);
      });
      Log.d(ASSOCIAZIONE_NK2, "change step -> automation research");
      step = Step.AUTOMATION_RESEARCH;

      String current_ssid = getCurrentSSID();
      if (current_ssid.toLowerCase().contains(KING_NK2_BASE_NAME.toString().toLowerCase())) {
        if (dialogWifiNK2 != null && dialogWifiNK2.isShowing()) {
          dialogWifiNK2.dismiss();
        }
        // Taken from getSSID, so it keeps the quotes WifiInfo adds.
        networkNk2 = current_ssid;

        Log.d(ASSOCIAZIONE_NK2, "change step -> list wifi automation");
        step = Step.LIST_WIFI_AUTOMATION;
        text.setText(R.string.ricerco_wifi);
        FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: startInit - collegato a NK2, invio richiesta API_DIRECT_WIFI_SCAN");
        currentRunnuble = () -> {
          // Drops the request if the step changed during the 8 s wait; the set wifi and ip stages
          // use the same guard.
          if (step != Step.LIST_WIFI_AUTOMATION) {
            return;
          }
          String idUtenteEdit = utente.getId_binary();
          String url = API_DIRECT_WIFI_SCAN + "?idUtente=" + idUtenteEdit + ".";
          HttpRichieste.get(context, url, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
        };
        // After onDestroy handler is null and nothing is posted.
        if (handler != null) {
          handler.postDelayed(currentRunnuble, TIME_SLEEP);
        }
      } else {
        runOnUiThread(() -> {
          if (dialogWifiNK2 == null || !dialogWifiNK2.isShowing()) {
            // Built only when no prompt is showing, so repeated startInit calls do not stack
            // dialogs.
            dialogWifiNK2 = Utils.createDialogOpenWifiSettings(RicercaAutomazioni2VActivity.this,getResources().getString(R.string.message_select_nk2_wifi), v -> {
              if (v.getId() == R.id.button_ok) {
                dialogWifiNK2.dismiss();
                startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), REQUEST_CONNECT_TO_NETWORK_NK2);
              } else {
                dialogWifiNK2.dismiss();
                finish();
              }
            });
          }
        });
      }
    }).run();

  }


  /**
   * Sends the router credentials to the device: on the device network the set wifi request goes
   * out after 8 s; otherwise the phone reconnects, and onSuccessConnection posts the same request.
   */
  public void assegnaAutomazioneAWifi() {
    ((Runnable) () -> {
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: assegnaAutomazioneAWifi");
      Log.d(ASSOCIAZIONE_NK2, "Assegna automazione a wifi");
      Log.d(ASSOCIAZIONE_NK2, "change step -> connection automation to wifi");
      step = Step.CONNECTION_AUTOMATION_TO_WIFI;


      runOnUiThread(() -> {
        layout_loading.setVisibility(View.VISIBLE);
        text.setText(context.getResources().getString(R.string.connect_to) + "\n" + current_ssid_to_connect_automazione);
      });
      // CHIAMO API SET NETWORK
      String url = API_DIRECT_SET_WIFI + "?ssid=" + Uri.encode(current_ssid_to_connect_automazione, ALLOWED_URI_CHARS) + "&pass=" + Uri.encode(current_password, ALLOWED_URI_CHARS) + ".";

      // For example, SSID "Home Net" and password "a b" give ?ssid=Home%20Net&pass=a%20b with the
      // trailing dot.
      boolean connected = ConnectionManager.isConnectToWifi(networkNk2);
      if (connected) {
        currentRunnuble = () -> {
          if (step != Step.CONNECTION_AUTOMATION_TO_WIFI) {
            return;
          }
          Log.d(ASSOCIAZIONE_NK2, "http request -> " + url);
          HttpRichieste.get(context, url, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
        };
        handler.postDelayed(currentRunnuble, TIME_SLEEP);
      } else {
        runOnUiThread(() -> text.setText(R.string.connessione_in_corso));
        connectionManager.connectToNetwotk(context, networkNk2, bssid, "", NETWROK_SECURITY_NONE, false);
      }
    }).run();


  }


  /**
   * Reads the device's IP and id after it has joined the router: 2 × 8 = 16 s after the phone is
   * on the device network, or after a reconnect first.
   */
  public void getAutomationConnectionInfo() {
    ((Runnable) () -> {
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: getAutomationConnectionInfo");
      Log.d(ASSOCIAZIONE_NK2, "change step -> get ip automation");
      step = Step.GET_IP_AUTOMATION;


      runOnUiThread(() -> {
        layout_loading.setVisibility(View.VISIBLE);
        text.setText(R.string.riconnetto_per_ip);
      });
      boolean connected = ConnectionManager.isConnectToWifi(networkNk2);
      if (connected) {
        currentRunnuble = () -> {
          if (step != Step.GET_IP_AUTOMATION) {
            return;
          }
          Log.d(ASSOCIAZIONE_NK2, "http request -> " + API_DIRECT_GET_WIFI_INO);
          HttpRichieste.get(context, API_DIRECT_GET_WIFI_INO, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
        };
        handler.postDelayed(currentRunnuble, TIME_SLEEP * 2);
      } else {
        runOnUiThread(() -> text.setText(R.string.connessione_in_corso));
        connectionManager.connectToNetwotk(context, networkNk2, bssid, "", NETWROK_SECURITY_NONE, false);
      }
    }).run();


  }


  /**
   * Unlike the other stages, the enable mqtt request goes out at once when on the device network;
   * otherwise the reconnect's success callback posts it after 8 s.
   */
  public void enableMqtt() {
    Log.d("enableMqtt", "start");
    ((Runnable) () -> {
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: enableMqtt");
      Log.d(ASSOCIAZIONE_NK2, "change step -> enable mqtt");
      step = Step.ENABLE_MQTT;

      runOnUiThread(() -> {
        layout_loading.setVisibility(View.VISIBLE);
        text.setText(R.string.abilito_mqtt);
      });

      boolean connected = ConnectionManager.isConnectToWifi(networkNk2);
      if (connected) {
        Log.d("enableMqtt", "actually connected to networkNk2=" + networkNk2);
        ((Runnable) () -> {
          if (step != Step.ENABLE_MQTT) {
            return;
          }
          Log.d(ASSOCIAZIONE_NK2, "http request -> " + API_DIRECT_ENABLE_MQTT);
          HttpRichieste.get(context, API_DIRECT_ENABLE_MQTT, RicercaAutomazioni2VActivity.this, false, timeOutReqeust);
        }).run();

      } else {
        Log.d("enableMqtt", "not connected to networkNk2=" + networkNk2);
        runOnUiThread(() -> text.setText(R.string.connessione_in_corso));
        connectionManager.connectToNetwotk(context, networkNk2, bssid, "", NETWROK_SECURITY_NONE, false);
      }
    }).run();


  }


  /**
   * Returns the SSID as WifiInfo reports it, quotes included, or an empty string if reading it
   * throws; callers test it for king-nk2, so an empty string counts as off the device network.
   */
  private String getCurrentSSID() {
    try {
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: getCurrentSSID");
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      return wifiInfo.getSSID();
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().log("RicercaAutomazioni2VActivity: getCurrentSSID");
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    return "";
  }


  @Override
  protected void onDestroy() {
    // Removes the pending request, the register loop and the rescan, detaches the
    // ConnectionManager and MQTT listeners, unregisters both network callbacks and resets the
    // process default network, then sets handler to null so onComplete drops late responses.
    super.onDestroy();
    if (this.thread != null) {
      this.thread.interrupt();
    }
    if (currentRunnuble != null) {
      handler.removeCallbacks(currentRunnuble);
    }
    if (currentRunnuble != null) {
      handler.removeCallbacks(finalRunnubleMqttOk);
    }

    scanHandler.removeCallbacks(runScan);
    connectionManager.setOnGestoreComandiListener(null);
    if (((MyApplication) getApplication()).listenerTopicMqtt == this) {
      ((MyApplication) getApplication()).listenerTopicMqtt = null;
    }
    if (wifiOnlyCallback != null) {
      ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(wifiOnlyCallback);
      ConnectivityManager.setProcessDefaultNetwork(null);
    }
    if (internetCallback != null) {
      ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(internetCallback);
    }
    handler = null;
  }

  /**
   * Each Wi-Fi network that becomes available is made the process default, so later HTTP requests
   * go over Wi-Fi, until onDestroy releases it.
   */
  public void setWifiOnly() {
    // The request asks only for Wi-Fi transport, not internet, so the device's own access point
    // also qualifies.
    ConnectivityManager connectivity_manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkRequest networkRequest = null;
    NetworkRequest.Builder builder = null;
    builder = new NetworkRequest.Builder();
    // set the transport type WIFI
    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    networkRequest = builder.build();
    connectivity_manager.registerNetworkCallback(networkRequest, wifiOnlyCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(@NonNull Network network) {
        // ConnectivityManager.setProcessDefaultNetwork() to direct all app traffic through this network.
        ConnectivityManager.setProcessDefaultNetwork(network);
        Log.i(TAG, "connected to " + (connectivity_manager.isActiveNetworkMetered() ? "LTE" : "WIFI"));
      }
    });
  }

  /**
   * True when the active network is connected, whatever its transport or actual internet access;
   * it decides whether a failed enable mqtt can be passed over.
   */
  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }

}
