/*
 * Walks the user through joining a device to a home Wi-Fi network, one phase at a time, with the
 * phase tracked in the step field. It scans for a network whose SSID matches Utils.SSID_CENTRALINA
 * and joins it. It then asks the device for the networks it can see and lets the user pick one and
 * type its password. It posts those credentials to the device and reads back the device's IP and
 * id. Next it moves the phone to the chosen network and enables MQTT on the device. Finally it
 * publishes a registration request and waits for the reply. Broadcast callbacks, backend
 * callbacks, delayed handlers and the scan thread all read or advance the shared step, so each
 * handler acts only in the phase it expects.
 */
package it.valvabex.mykinggate;

import adapter.WiFiAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import backend.GetAutomazioneInfo;
import backend.GetWifiAutomazione;
import backend.PostAbilitaMqtt;
import backend.PostWifiAutomazioni;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import entita.Utente;

import interfacce.ListenerTopicMqtt;
import interfacce.Response;
import interfacce.ResponseWiFiBroadcast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import service.WiFiDirectBroadcastReceiver;

/**
 * Receives Wi-Fi scan and network-state callbacks through ResponseWiFiBroadcast, backend task
 * results through onComplete, and MQTT messages through messageArrived; all three paths feed the
 * same step machine.
 */
public class RicercaAutomazioniActivity extends AppCompatActivity implements View.OnClickListener, ResponseWiFiBroadcast, Response, ListenerTopicMqtt {

    String TAG = "RicercaAutomazioniActivity";
    ListView lista;
    Context context;

    WifiP2pManager.Channel mChannel;
    WiFiDirectBroadcastReceiver mReceiver;
    IntentFilter mIntentFilter;
    public WifiManager mManager;

    ArrayList<String> reti = new ArrayList<>();
    WiFiAdapter adapter;

    Dialog dialogPassword;
    int current_select;
    /**
     * SSID of the device's own access point, taken from the matching scan result; network events
     * are matched against it by substring.
     */
    String networkNk2 = "********#********";

    MyTextView text;
    LinearLayout layout_loading;
    GifImageView gif;
    GifDrawable gifFromResource;
    public MyTextView text_left, text_right, title;

    String current_ssid = "********###********";
    /**
     * Home network chosen by the user for the device; the phone later joins it too, and its events
     * are matched case-insensitively.
     */
    String current_ssid_to_connect_automazione = "********#*#********";
    String ip_automazione = "";
    String id_automazione = "";
    Dialog dialogPosition;


    Thread t;
    String topic_publish;
    String topic_subscribe;
    Integer qos = 1;
    static Dialog dialog_succes;

    public boolean run_thread = true;
    boolean rete_assegnata = false;
    String current_password;
    int TIME_SLEEP = 200;
    boolean controllaRete = false;
    int countRepeatWifiInfo = 0;
    boolean connectWifiRouter;
    int networkId;

    /**
     * Phases in the order the pairing normally advances; error paths set AUTOMATION_RESEARCH again
     * to start over.
     */
    private enum Step {
        AUTOMATION_RESEARCH, CONNECTION_TO_AUTOMATION, LIST_WIFI_AUTOMATION, CONNECTION_AUTOMATION_TO_WIFI, GET_IP_AUTOMATION, CONNECTION_DEVICE_TO_WIFI, ENABLE_MQTT, PUBLISH_AND_SUBSCRIBE_ON_TOPIC;
    }

    Step step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        controllaRete = false;
        Utils.ifPositionEnable(RicercaAutomazioniActivity.this);
        setContentView(R.layout.activity_ricerca_automazioni);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        text_left = findViewById(R.id.text_left);
        text_right = findViewById(R.id.text_right);
        text_right.setOnClickListener(this);
        ImageView img_load = findViewById(R.id.image_anim);
        text = findViewById(R.id.text);
        lista = findViewById(R.id.lista);
        layout_loading = findViewById(R.id.layout_load);

        // The header view takes list position 0, so every click position is one higher than its
        // index in reti.
        View header = getLayoutInflater().inflate(R.layout.item_wifi_header, null);
        lista.addHeaderView(header);
        adapter = new WiFiAdapter(context, reti);
        lista.setAdapter(adapter);

        // Placeholder dialog so the first item click has an instance to dismiss before the real
        // one is built.
        dialogPassword = Utils.createDialogInserisciPassword(context, null, null, null);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("click", "" + position);
                // la posizione 0 e' l'header della lista
                if (position != 0) {
                    // Maps a click to an index in reti, e.g. position 3 selects reti.get(2).
                    current_select = position - 1;
                    //apposita alert
                    dialogPassword.dismiss();
                    String msg = context.getResources().getString(R.string.inserisci_password) + "\n" + reti.get(current_select);
                    dialogPassword = Utils.createDialogInserisciPassword(context, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                MyEditText ed_pass = dialogPassword.findViewById(R.id.edit_password);
                                String password_wifi_esp = ed_pass.getText().toString();
                                // An empty password is refused with a toast and the dialog stays
                                // open; otherwise the SSID and password are stored and sent to the
                                // device.
                                if (password_wifi_esp.length() > 0) {
                                    text.setText(context.getResources().getString(R.string.connect_to) + "\n" + reti.get(current_select));
                                    layout_loading.setVisibility(View.VISIBLE);
                                    dialogPassword.dismiss();
                                    current_password =  password_wifi_esp;
                                    current_ssid_to_connect_automazione = reti.get(current_select);
                                    assegnaAutomazioneAWifi();
                                } else {
                                    Toast.makeText(context, R.string.compila_campi, Toast.LENGTH_SHORT).show();
                                }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogPassword.dismiss();
                        }
                    });
                    dialogPassword.show();
                }
            }
        });

        mManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mReceiver = new WiFiDirectBroadcastReceiver(mManager, this);
        mIntentFilter = new IntentFilter();
        // Only scan results and network state changes are listened for; the filter is registered
        // in onResume and removed in onPause.
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);


        // Shown when the association reply reports success; its button returns RESULT_OK to the
        // caller and closes the activity.
        dialog_succes = Utils.createDialogSucces(RicercaAutomazioniActivity.this, context.getResources().getString(R.string.automazione_associata), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_succes.dismiss();
                Intent result = new Intent();
                result.putExtra("", "");
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Starts in the search phase; the background thread re-triggers a scan every minute while
        // the phase lasts.
        step = Step.AUTOMATION_RESEARCH;
        threadScan.start();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_right) {
            onBackPressed();
        }
    }

    /**
     * Sleeps 60 seconds before each scan, so the first periodic scan comes a minute after start;
     * the scan from onResume covers the beginning. The loop ends on the first wake after step
     * leaves AUTOMATION_RESEARCH, and a finished Thread cannot be started again, so later searches
     * rely on onResume calling startScan.
     */
    Thread threadScan = new Thread() {
        @Override
        public void run() {
            try {
                while (step == Step.AUTOMATION_RESEARCH) {
                    Thread.sleep(60000);
                    mManager.startScan();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void scanResultAvaibleAction(List<ScanResult> list) {
        //prima cosa: avvio la ricerca delle reti wifi e mi connetto a quelle della centralina
        //seconda cosa: mi connetto all'automazione mediante ip, mi collego al suo wifi ed eseguo una get x prendere la lista della reti wifi disponibli
        //terza cosa: presento una lista di opzioni da cui scegliere il wifi a cui deve connettersi l'automazione

        if (step != Step.AUTOMATION_RESEARCH)
            return;

        Log.i(TAG, "wifi num found " + list.size());
        for (ScanResult ret : list) {
            Log.i(TAG, "wifi found " + ret.SSID + " " + ret.capabilities);
            // The SSID is lowercased before the containment check; every match adds an
            // open-network config, and the last match decides networkNk2.
            if (ret.SSID.toLowerCase().contains(Utils.SSID_CENTRALINA)) {
                // Moving to CONNECTION_TO_AUTOMATION here both stops further scan handling and
                // ends the scan thread's loop.
                step = Step.CONNECTION_TO_AUTOMATION;
                networkNk2 = ret.SSID;
                Utils.addWifiConfig(context, ret.SSID, "", Utils.NETWROK_SECURITY_NONE, "");
                text.setText(R.string.connessione_in_corso);
            }
        }
    }

    @Override
    public void networkStateChanged(NetworkInfo info) {
        if (info == null) {
            return;
        }
        if (info.getExtraInfo() != null && info.getExtraInfo().contains(networkNk2)) {
            // The detailed state name and the coarse State name agree for CONNECTING, so this arms
            // controllaRete. Disconnect events below are acted on only after a connection attempt
            // to the device network, and only once each, since the flag is cleared when handled.
            if (info.getDetailedState().name().equals(NetworkInfo.State.CONNECTING.toString())) {
                controllaRete = true;
            }
            if (info.isConnected()) {
                // First connection to the device network: the list request is sent in two stages,
                // each delayed one second, presumably to let the link settle.
                if (step == Step.CONNECTION_TO_AUTOMATION) {
                    //devo richiedere la lista reti alla automazione
                    text.setText(R.string.ricerco_wifi);
                    step = Step.LIST_WIFI_AUTOMATION;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("run", "******");
                            new PostWifiAutomazioni(context, null, false).execute("");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // THREAD_POOL_EXECUTOR lets this AsyncTask run in parallel
                                    // instead of queuing behind other tasks on the default serial
                                    // executor.
                                    new GetWifiAutomazione(context, RicercaAutomazioniActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, 1000);
                        }
                    }, 1000);
                    Log.i("new Handle", "******");
                } else if (step == Step.GET_IP_AUTOMATION) {
                    new GetAutomazioneInfo(context, this, false).execute("");
                }
            } else if (!info.isConnected() && info.getDetailedState().name().equals(NetworkInfo.State.DISCONNECTED.toString()) && controllaRete) {
                controllaRete = false;
                if (step == Step.GET_IP_AUTOMATION) {// automazione connessa al wifi
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.addWifiConfig(context, networkNk2, "", Utils.NETWROK_SECURITY_NONE, "");
                        }
                    }, 1000);
                    text.setText(R.string.connessione_in_corso);
                } else if (step == Step.CONNECTION_TO_AUTOMATION) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.addWifiConfig(context, networkNk2, "", Utils.NETWROK_SECURITY_NONE, "");
                        }
                    }, 1000);
                    text.setText(R.string.connessione_in_corso);
                }

            }
        } else {
            // Disconnect events that do not name the device network get the same rejoin handling,
            // provided a connection attempt armed controllaRete.
            if (!info.isConnected() && info.getDetailedState().name().equals(NetworkInfo.State.DISCONNECTED.toString()) && controllaRete) {
                controllaRete = false;
                if (step == Step.GET_IP_AUTOMATION) {// automazione connessa al wifi
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.addWifiConfig(context, networkNk2, "", Utils.NETWROK_SECURITY_NONE, "");
                        }
                    }, 1000);
                    text.setText(R.string.connessione_in_corso);
                } else if (step == Step.CONNECTION_TO_AUTOMATION) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.addWifiConfig(context, networkNk2, "", Utils.NETWROK_SECURITY_NONE, "");
                        }
                    }, 1000);
                    text.setText(R.string.connessione_in_corso);
                }

            } else if (info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().contains(current_ssid_to_connect_automazione.toLowerCase())) {
                //altro network: la rete scelta per l'automazione
                if (info.isConnected() && step == Step.CONNECTION_DEVICE_TO_WIFI) {
                    connectWifiRouter = false;
                    text.setText(context.getResources().getString(R.string.abilito_mqtt));
                    step = Step.ENABLE_MQTT;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new PostAbilitaMqtt(context, ip_automazione, RicercaAutomazioniActivity.this, false).execute("");
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Scanning needs location enabled; without it, a dialog offers the location settings screen
     * and no scan is started.
     */
    public void startScan() {
        if (Utils.ifPositionEnable(context)) {
            step = Step.AUTOMATION_RESEARCH;
            mManager.startScan();
            // Processes the scan results already cached by WifiManager at once, without waiting
            // for the broadcast from the new scan.
            handler.sendMessage(new Message());
        } else {
            dialogPosition = Utils.createDialogDefault(context, "Abilita la posizione per trovare l'automazione", "ABILITA", "ANNULLA", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPosition.dismiss();
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPosition.dismiss();
                }

            });
            dialogPosition.show();
        }
    }

    /**
     * Mirrors scanResultAvaibleAction for cached results, but leaves step and networkNk2
     * unchanged, so later events are still matched against the current networkNk2.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (step != Step.AUTOMATION_RESEARCH)
                return;

            Log.i(TAG, "wifi num found " + mManager.getScanResults().size());
            for (ScanResult ret : mManager.getScanResults()) {
                Log.i(TAG, "wifi found " + ret.SSID);
                if (ret.SSID.toLowerCase().contains(Utils.SSID_CENTRALINA)) {
                    Utils.addWifiConfig(context, ret.SSID, "", Utils.NETWROK_SECURITY_NONE, "");
                    text.setText(R.string.connessione_in_corso);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means Wi-Fi events are handled only while
        // the activity is in the foreground.
        registerReceiver(mReceiver, mIntentFilter);
        if (step == Step.AUTOMATION_RESEARCH)
            startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onComplete(int errorCode, Object object, String messaggio, String api) {
        if (api.equals(Utils.API_GET_WIFI_ESP)) {
            if (errorCode == 200) {
                if (object != null) {
                    ArrayList<String> lista = (ArrayList<String>) object;
                    reti.clear();
                    reti.addAll(lista);
                    adapter.notifyDataSetChanged();
                    // A non-empty list hides the spinner so the user can choose. For an empty
                    // list, message "1" re-requests right away and "0" reports no networks and
                    // returns to the search phase.
                    if (reti.size() > 0) {
                        layout_loading.setVisibility(View.GONE);
                    } else {
                        if (messaggio.equals("1")) {
                            //richiedo a man mano finche non trova reti
                            new GetWifiAutomazione(context, this, false).execute("");
                        } else if (messaggio.equals("0")) {
                            text.setText(R.string.neeuna_wifi);
                            step = Step.AUTOMATION_RESEARCH;
                        }

                    }
                } else {
                    text.setText("" + messaggio);
                }
            } else {
                text.setText("" + messaggio);
                step = Step.AUTOMATION_RESEARCH;
            }
        } else if (api.equals(Utils.API_CONNECT_ESP)) {
            if (errorCode == 200) {
                // On success the device info is requested; on failure the spinner is hidden and
                // the error is toasted.
                new GetAutomazioneInfo(context, this, false).execute("");
            } else {
                layout_loading.setVisibility(View.GONE);
                Toast.makeText(context, "" + messaggio, Toast.LENGTH_SHORT).show();
            }
        } else if (api.equals(Utils.API_GET_INFO_ESP)) {
            if (errorCode == 200 && object != null) {
                HashMap<String, String> hashMap = (HashMap<String, String>) object;
                ip_automazione = hashMap.get("ip");
                id_automazione = hashMap.get("idAutomation");
                // The id arrives in hexadecimal and is stored as decimal text, e.g. "1A" becomes
                // "26"; this form is later used in the MQTT topic and payload.
                id_automazione = Long.parseLong(id_automazione, 16) + "";

                // A real IP means the device has joined the home network, so after one second the
                // phone is moved onto that network with the user's WPA password.
                if (!ip_automazione.equals("0.0.0.0")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            step = Step.CONNECTION_DEVICE_TO_WIFI;
                            Utils.addWifiConfig(context, current_ssid_to_connect_automazione, current_password, Utils.NETWROK_SECURITY_WPA, "");
                        }
                    }, 1000);
                } else{
                    if(countRepeatWifiInfo < 3){
                        countRepeatWifiInfo++;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new GetAutomazioneInfo(context, RicercaAutomazioniActivity.this, false).execute("");
                            }
                        }, 10000);
                    }else{
                        layout_loading.setVisibility(View.GONE);
                    }

                }
            } else {
                // On a failed info call the phone rejoins the device network after 1.5 seconds;
                // networkStateChanged then repeats the info request in the GET_IP_AUTOMATION
                // phase.
                text.setText("RICONNETTO AL NK2\nPER PRENDERE L'INDIRIZZO IP");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.addWifiConfig(context, networkNk2, "", Utils.NETWROK_SECURITY_NONE, "");
                    }
                }, 1500);
            }
        } else if (api.contains(ip_automazione + "/mqtt?mqtt-enable=1")) {
            if (errorCode == 200) {
                // MQTT is active on the device, so the registration exchange starts.
                step = Step.PUBLISH_AND_SUBSCRIBE_ON_TOPIC;
                aproMqtt();
            } else {
                text.setText(context.getResources().getString(R.string.errore_abilitare_mqtt_automazione));
                step = Step.AUTOMATION_RESEARCH;
            }
        }


    }

    /**
     * Subscribes to register/ok/<device id> and publishes the device id on register/user/<user
     * binary id>; the outcome is handled in messageArrived.
     */
    public void aproMqtt() {
        topic_publish = "register/user/" + Utils.getObjectFromPrefs(context, Utente.class).getId_binary();
        topic_subscribe = "register/ok/" + id_automazione;
        ArrayList<String> t = new ArrayList<>();
        t.add(topic_subscribe);
        ((MyApplication) getApplicationContext()).addTopic(t);
        ((MyApplication) getApplicationContext()).publishMessage(topic_publish, id_automazione);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting makes the scan thread's sleep throw InterruptedException, which ends its
        // loop.
        threadScan.interrupt();
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        connectWifiRouter = false;
        run_thread = false;
        try {
            if (t != null) {
                t.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void messageArrived(String message, String topic) {
        // Messages whose status and last fields both hold the "- -" placeholder are ignored.
        if (message.indexOf("\"status\":\"- -\",\"last\":\"- -\"") >= 0) {
            return;
        }
        if (message == null) {
            return;
        }
        if (message.length() == 0) {
            return;
        }

        try {
            // Drops anything after the last closing brace, e.g. a trailing byte after the JSON.
            // With no brace the result is empty and the JSONException is caught below.
            message = message.substring(0, message.lastIndexOf("}") + 1);
            Log.i("messageArrived", message);
            JSONObject json = new JSONObject(message);
            // Only association messages with both alert and category are handled; the reply's
            // topic is then dropped from the application's topic list.
            if (json.has("alert") && json.has("category")) {
                if (json.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_ASSOCIA_AUTOMAZIONE)) {
                    ((MyApplication) getApplicationContext()).topics.remove(topic);
                    json = json.getJSONObject("alert");
                    if (json.has("esito")) {
                        // A true esito shows the success dialog; false stops the animation and
                        // reports that the device cannot be associated or already is.
                        if (json.getBoolean("esito")) {
                            //associato
                            Log.i("RicercaAutomazioniActivity", "esito true");
                            dialog_succes.show();
                        } else {
                            run_thread = false;
                            if (gifFromResource != null) {
                                gifFromResource.stop();
                            }
                            text.setText(R.string.impossibile_associare_o_gia_associata);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen SSID and password to the device as URL-encoded query parameters of a POST,
     * e.g. "My Net" becomes "My+Net". Each call builds its own Volley queue, stopped in both
     * callbacks.
     */
    public void assegnaAutomazioneAWifi() {
        step = Step.CONNECTION_AUTOMATION_TO_WIFI;
        // Resetting the counter gives each credential attempt its own three IP retries.
        countRepeatWifiInfo = 0;
        String url = Utils.API_CONNECT_ESP;
        RequestQueue queue = Volley.newRequestQueue(context);
        try {
            url += "?essid=" + URLEncoder.encode(current_ssid_to_connect_automazione, "UTF-8") + "&passwd=" + URLEncoder.encode(current_password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("connettiAllaSSid", Utils.API_CONNECT_ESP + " " + current_ssid_to_connect_automazione);


        StringRequest myReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("response assegnaRete", response);
                queue.stop();
                // The device accepted the credentials; after one second its IP is requested to see
                // whether it joined the network.
                step = Step.GET_IP_AUTOMATION;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetAutomazioneInfo(context, RicercaAutomazioniActivity.this, false).execute("");
                    }
                }, 1000);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // A failed request hides the spinner and shows the Volley error; step stays
                // CONNECTION_AUTOMATION_TO_WIFI, so the user can pick a network again.
                layout_loading.setVisibility(View.GONE);
                Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("content-type", "application/json");
                params.put("accept-encoding", "gzip, deflate");
                params.put("cache-control", "no-cache");
                params.put("accept", "*/*");
                Log.i("getHeaders", params.toString());
                return params;
            }

        };
        queue.add(myReq);
    }

}
