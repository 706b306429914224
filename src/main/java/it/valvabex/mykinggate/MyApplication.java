/*
 * Application singleton that, at start, loads localized server messages from an asset, connects to
 * Google Play location services and to an MQTT broker, and exposes both to the rest of the app.
 * The MQTT side derives a topic list from the user stored in preferences, connects with automatic
 * reconnect, subscribes to every topic on each connection and forwards incoming messages to one
 * registered listener. Outgoing messages that cannot be sent are kept in messageTopic and
 * published again after the next successful subscription. The location side turns each automation
 * with a positive radius into an enter/exit geofence, rebuilt when the location client connects or
 * listenerPosition is called. The static fields (client, user, context, localization map) are
 * shared with other classes and hold nothing useful until onCreate has run.
 */
package it.valvabex.mykinggate;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import entita.Automazione;
import entita.LocalizationType;
import entita.Utente;

import interfacce.ListenerTopicMqtt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import model.Utils;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.BootReceiver;
import service.BubbleGeofenceManager;
import service.GeofenceTransitionsReceiver;

import tool.ConnectionManager;
import tool.Const;

/**
 * Registered as its own GoogleApiClient connection and failure callback, so the location client's
 * connect result drives geofence setup through onConnected.
 */
public class MyApplication extends Application implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
ResultCallback<Status> {

    /**
     * Action string used both to register the BootReceiver and for the broadcast sent in onCreate;
     * the two must match for the receiver to get it.
     */
    private static final String START_JOB_INTENT = "jobscheduler";
    PendingIntent mGeofenceRequestIntent;
    /**
     * Static, so other classes reach the single MQTT client; null until startConnectionMqtt finds
     * a stored user, and set back to null by closeConnection.
     */
    public static MqttAndroidClient mqttAndroidClient;

    /**
     * Current user, reloaded from preferences by startConnectionMqtt, updateTopicsAutomazioni and
     * ricaricaUtente; null when no user is stored.
     */
    public static Utente utente;


    public ImageLoader imageLoader;
    public DisplayImageOptions imageOptions;
    public DisplayImageOptions imageOptionsAutomazioni;

    /**
     * Per automation id, whether its geofence was last registered as outer or inner. Created empty
     * in onCreate, written only by listenerPosition and never cleared, so ids that drop out of the
     * user keep their last value.
     */
    public static HashMap<String, LocalizationType> CURRENT_TYPE_LOCALIZATION;

    /**
     * Topic names for the client: rebuilt from scratch by startConnectionMqtt, extended without
     * duplicates by addTopic.
     */
    public ArrayList<String> topics = new ArrayList<>();

    /**
     * Extra topic added to the subscription list whenever it is non-null; this class only reads
     * it.
     */
    public static String topicRegisterOk;

    /**
     * Messages waiting to be sent, keyed by payload with the topic as value, so two pending
     * messages with the same payload keep only the later topic. Filled when publishing fails or
     * the client is down, drained after each successful subscribeToTopic.
     */
    public HashMap<String, String> messageTopic = new HashMap<>();

    /**
     * Single receiver of incoming MQTT messages; while it is null, messages are only logged.
     */
    public ListenerTopicMqtt listenerTopicMqtt;

    JSONArray jaMessaggi;

    ArrayList<String> requestId;

    /**
     * Set in onCreate and used by the static helpers, preference reads and MQTT client
     * construction, so it is null until the application has been created.
     */
    static Context context;

    /**
     * Only logs bind and unbind events; it keeps no reference to the bound service.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(MyApplication.class.getSimpleName(), "onServiceConnected " + className.getClassName());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(MyApplication.class.getSimpleName(), "onServiceDisconnected " + name.getClassName());
        }
    };

    // Geofence Expiration in milliseconds (12 hours)
    public static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;
    private static final long INTERVAL = 6000;
    private static final long FASTEST_INTERVAL = 3000;


    List<Geofence> mGeofenceList = new ArrayList<>();
    PendingIntent mGeofencePendingIntent;

    private static GoogleApiClient mGoogleApiClient;
    private static LocationRequest mLocationRequest;
    private GeofencingClient geofencingClient;

    int REQUEST_PERMISSION = 201;

    boolean serviceRegister;

    /**
     * Log tag shared by the MQTT code; it is the Paho client's class name, not this class's.
     */
    String TAG = MqttAndroidClient.class.getSimpleName();

    private String TAG_GEOFENCE = "Geofencing MyAppl";
    private String TAG_mGoogleApiClient = "mGoogleApiClient";
    private BootReceiver receiverForceJob;


    public MyApplication() {
    }

    private Handler handler;
    /** The broker; the setting mykinggate.mqtt points it elsewhere. */
    static final String MQTT_SERVER_URI = System.getProperty("mykinggate.mqtt", "ssl://mqtt.broker.example");
    /**
     * Delay before reconnectRunnable calls startConnectionMqtt again after a client-closed
     * failure.
     */
    private final int TIME_RECONNECT_MQTT = 5000; //5 secondi
    /**
     * The user's id; it is both the MQTT client id and the value that decides in
     * startConnectionMqtt whether the existing client is reused.
     */
    private String clientId;

    /**
     * Attached to the client on every startConnectionMqtt call. Both branches of connectComplete
     * call subscribeToTopic, so every connection, first or automatic, ends with a full subscribe
     * and a resend of pending messages.
     */
    MqttCallbackExtended mqttCallbackExtended = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {

            if (reconnect) {
                Log.i(TAG, "Reconnected to : " + serverURI);
                // Because Clean Session is true, we need to re-subscribe

                subscribeToTopic();
            } else {
                Log.i(TAG, "Connected to : " + serverURI);
                subscribeToTopic();
            }


        }

        @Override
        public void connectionLost(Throwable cause) {
            // Only logs; recovery comes from the automatic reconnect set in startConnectionMqtt,
            // which leads back to connectComplete with reconnect true.
            Log.i(TAG, "The Connection was lost.");
            if (cause != null)
                Log.d(TAG, "connectionLost: " + cause.getMessage());
            else
                Log.d(TAG, "connectionLost: " + "null");

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload is decoded with the platform default charset. Text containing exactly
            // "status":"- -","last":"- -" with no spaces is dropped before the listener; any other
            // spacing or field order passes through.
            Log.i(TAG, "Incoming message: " + new String(message.getPayload()));
            Log.i(TAG, "Incoming message from TOPIC : " + topic);
            //inoltro il messaggio solo se non contiene lo stato vuoto "- -"
            if (listenerTopicMqtt != null && new String(message.getPayload()).indexOf("\"status\":\"- -\",\"last\":\"- -\"") == -1) {
                listenerTopicMqtt.messageArrived(new String(message.getPayload()), topic);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Posted on handler by the connect failure listener; it reruns the whole connect, rebuilding
     * topics from the stored user.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            startConnectionMqtt();
        }
    };


    /**
     * Listener for the asynchronous connect. On success it sets an in-memory buffer of up to 50
     * messages for publishes made while disconnected, not persisted and not discarding the oldest
     * when full.
     */
    IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override

        public void onSuccess(IMqttToken asyncActionToken) {
            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            disconnectedBufferOptions.setBufferSize(50);
            disconnectedBufferOptions.setPersistBuffer(false);
            disconnectedBufferOptions.setDeleteOldestMessages(false);

            if(mqttAndroidClient!=null) {
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (exception != null && exception.getMessage() != null) {
                Log.i(TAG, "Failed to connect to: ssl://mqtt.broker.example " + exception.getMessage());

            }

            // Only an MqttException with reason REASON_CODE_CLIENT_CLOSED schedules a retry 5 s
            // later; any other reason schedules nothing, and a non-MQTT exception is only printed.
            try {
                MqttException ex = (MqttException) exception;
                if (ex.getReasonCode() == MqttException.REASON_CODE_CLIENT_CLOSED) {
                    handler.postDelayed(reconnectRunnable, TIME_RECONNECT_MQTT);
                }
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }

        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        CURRENT_TYPE_LOCALIZATION = new HashMap<>();

        // Set before anything else because the preference reads and MQTT client creation below go
        // through this static context.
        this.context = this;
        // Created in onCreate on the main thread, so reconnect retries posted by the MQTT failure
        // listener run there.
        handler = new Handler();

        caricaMessaggi();
        mGeofencePendingIntent = null;

        geofencingClient = LocationServices.getGeofencingClient(this);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() is asynchronous; onConnected then calls listenerPosition with OUTER_GEOFENCE,
        // so geofences are first set up only once this client is connected.
        mGoogleApiClient.connect();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        BubbleGeofenceManager.init(this.context);

        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Memory caching of images is on only when available memory exceeds 7% of total: 300 MB
        // free of 4,000 MB gives 7.5%, so both option sets cache in memory; 200 MB gives 5%, so
        // they use the disk cache only.
        activityManager.getMemoryInfo(mi);

        // cache in memoria solo se la memoria libera supera il 7%
        if ((mi.availMem / (double) mi.totalMem) * 100 > 7) {

            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparent)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            // Options for automation images: an empty URI or a failed load falls back to the login
            // background image.
            imageOptionsAutomazioni = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparent)
                    .showImageForEmptyUri(R.mipmap.background_login)
                    .showImageOnFail(R.mipmap.background_login)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        } else {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparent)
                    .cacheInMemory(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            imageOptionsAutomazioni = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transparent)
                    .showImageForEmptyUri(R.mipmap.background_login)
                    .showImageOnFail(R.mipmap.background_login)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }


        // Loaded here for other classes; startConnectionMqtt reads preferences again on its own.
        utente = Utils.getObjectFromPrefs(context, Utente.class);

        // Without a stored user this returns at once, leaving mqttAndroidClient null until a later
        // call.
        startConnectionMqtt();

        ConnectionManager.getInstance(context);


        receiverForceJob = new BootReceiver();
        // The receiver is registered before the broadcast is sent, so this start-up broadcast
        // reaches it.
        registerReceiver(receiverForceJob, new IntentFilter(START_JOB_INTENT));
        sendBroadcast(new Intent(START_JOB_INTENT));




    }

    /**
     * Takes the given user, or reloads the stored one when null; it changes neither the topics nor
     * the connection.
     */
    public void ricaricaUtente(Utente u) {
        if (u != null) {
            utente = u;
        } else {
            utente = Utils.getObjectFromPrefs(MyApplication.context, Utente.class);
        }
    }


    /**
     * Rebuilds every geofence on a new thread. If the location client is not connected it only
     * starts connecting and returns, and the later onConnected call reruns this with
     * OUTER_GEOFENCE whatever type was asked. Otherwise it removes the fences tied to the shared
     * PendingIntent, builds one fence per automation with a positive radius and registers them in
     * one request.
     */
    public void listenerPosition(LocalizationType localizationType) {

        new Thread(new Runnable() {
            public void run() {

                Log.d(TAG_GEOFENCE,"listenerPosition start -> locationType="+localizationType);

                // 0 means each automation keeps its own radius; only OUTER_GEOFENCE sets a fixed
                // radius, chosen from Const by whether the device runs below Android O.
                float newRadius = 0;
                if (localizationType == LocalizationType.OUTER_GEOFENCE)
                    newRadius = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Const.OUTER_RADIUS : Const.OUTER_RADIUS_OREO;


                //Verifico se il GoogleApiClient è connesso
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                    return;
                }

                //Svuoto la struttura del geoFencing
                geofencingClient.removeGeofences(getGeofencePendingIntent());

                // Removal above is requested but not awaited, and it clears every fence tied to
                // the PendingIntent, not only those of current automations.
                mGeofenceList.clear();

                // The user is read from preferences rather than the static field; with none
                // stored, the old fences are gone and nothing new is added.
                Utente u = Utils.getObjectFromPrefs(MyApplication.context, Utente.class);

                if (u == null) {
                    return;
                }



                for (Automazione a : u.getAutomazioni()) {
                    Log.d(TAG_GEOFENCE,"listenerPosition start -> automazione "+a.getName()+" -> getRadius="+a.getRadius());
                    // Automations with radius 0 or less get no geofence and no entry in
                    // CURRENT_TYPE_LOCALIZATION.
                    if (a.getRadius() > 0) {
                        float radius;
                        // Example: an automation with radius 150 keeps 150 for INNER_GEOFENCE, but
                        // takes the fixed outer radius from Const for OUTER_GEOFENCE unless that
                        // constant is 0.
                        if (newRadius == 0 || localizationType == LocalizationType.INNER_GEOFENCE) {
                            radius = (float) a.getRadius();
                        } else {
                            radius = newRadius; //In caso di outer Geofence imposto il raggio fisso
                        }

                        if (localizationType == LocalizationType.OUTER_GEOFENCE ) {
                            CURRENT_TYPE_LOCALIZATION.put(a.getId(), LocalizationType.OUTER_GEOFENCE);
                        }else{
                            CURRENT_TYPE_LOCALIZATION.put(a.getId(), LocalizationType.INNER_GEOFENCE);
                        }

                        Log.d(TAG_GEOFENCE,"automazione "+a.getId()+" -> radius ="+radius);
                        Log.d(TAG_GEOFENCE,"automazione " + "automazione.getLat()" + a.getLat());
                        Log.d(TAG_GEOFENCE,"automazione " + "automazione.getLng()" + a.getLng());

                        // The automation id is the request id; expiration -1 is
                        // Geofence.NEVER_EXPIRE, so each fence lasts until the next
                        // removeGeofences.
                        mGeofenceList.add(new Geofence.Builder()
                                // Set the request ID, string to identify the geofence.
                                .setRequestId(a.getId())

                                .setCircularRegion(
                                        a.getLat(),
                                        a.getLng(),
                                        radius
                                )
                                .setExpirationDuration(-1)

                                // Set the transition types of interest. Alerts are only generated for these
                                // transition. We track entry and exit transitions in this sample.
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                // Set the loitering delay in milliseconds
                                .setLoiteringDelay(500)
                                // Create the geofence.
                                .build());
                    }
                }

                // Checked after the old fences were removed and the list built, so without fine
                // location permission the device is left with no geofences.
                if (ActivityCompat.checkSelfPermission(MyApplication.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // An empty list is not sent because GeofencingRequest.Builder refuses to build a
                // request with no geofences.
                if(mGeofenceList.size() > 0) {
                    geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // Geofences added
                                    Log.d(TAG_GEOFENCE, "onSuccess -> Geofences added!!!!!!");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Failed to add geofences
                                    Log.d(TAG_GEOFENCE, "onFailure -> Geofences not added. Exception = " + e.getMessage());

                                }
                            });
                }
            }
        }).start();

    }


    /**
     * False when no client exists yet or closeConnection has discarded it.
     */
    public boolean isMqttConnected() {
        if (mqttAndroidClient == null) {
            return false;
        } else {
            return mqttAndroidClient.isConnected();

        }
    }

    /**
     * Builds the topic list from the stored user and starts an asynchronous connect; subscribing
     * happens later in connectComplete. Example: user id 42 with one automation whose
     * getAutomation() is 7 gives user_42, automation_7, status_automation_7 and
     * automation_availability_7, plus topicRegisterOk when set. Returns silently when no user is
     * stored.
     */
    public void startConnectionMqtt() {

        FirebaseCrashlytics.getInstance().log("MyApplication: startConnectionMqtt");
        utente = Utils.getObjectFromPrefs(context, Utente.class);
        if (utente == null)
            return;

        topics.clear();
        // The user id doubles as MQTT client id and is compared with the existing client's id
        // below.
        clientId = utente.getId();


        //Aggiungere controllo per l'amministratore

        topics.add("user_" + utente.getId());

        for (Automazione a : utente.getAutomazioni()) {
            topics.add("automation_" + a.getAutomation());
            topics.add("status_automation_" + a.getAutomation());
            topics.add("automation_availability_" + a.getAutomation());
        }

        if (topicRegisterOk != null) {
            topics.add(topicRegisterOk);
        }


        // The same user's client is kept: a second one on the same connection would hand on every message again.
        if (mqttAndroidClient == null || !clientId.equals(mqttAndroidClient.getClientId()))
            mqttAndroidClient = new MqttAndroidClient(context, MQTT_SERVER_URI, clientId);
        // The callback is set on every call, whether the client is new or reused.
        mqttAndroidClient.setCallback(mqttCallbackExtended);

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect lets Paho restore a lost connection by itself and report it through
        // connectComplete with reconnect true.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(true);

        // The broker login is the user's email, with the user's token as password.
        mqttConnectOptions.setUserName(utente.getEmail());

        Log.d("password mqtt", utente.getToken().toCharArray().toString());
        mqttConnectOptions.setPassword(utente.getToken().toCharArray());


        try {
            Log.d("mqtt", "Connecting mqtt");
            // Asynchronous: the outcome goes to iMqttActionListener and the connection itself to
            // connectComplete. Exceptions thrown here are only recorded to Crashlytics, with no
            // retry.
            mqttAndroidClient.connect(mqttConnectOptions, context, iMqttActionListener);
        } catch (MqttException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("startConnectionMqtt : mqttAndroidClient.connect MqttException");
            FirebaseCrashlytics.getInstance().recordException(e);


        }catch(IllegalStateException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("startConnectionMqtt : mqttAndroidClient.connect IllegalStateException");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Runs on the caller's thread: the Runnable is executed directly, not posted. Subscribes to
     * all topics in one call with QoS 0 for each, since new int[n] is zero-filled, creating a
     * client from the stored clientId if none exists.
     */
    public void subscribeToTopic() {
        Runnable task = () -> {

            FirebaseCrashlytics.getInstance().log("MyApplication: subscribeToTopic");
            try {

                String[] s = topics.toArray(new String[topics.size()]);
                if (topics.indexOf(topicRegisterOk) < 0 && topicRegisterOk != null) {
                    topics.add(topicRegisterOk);
                }

                if(mqttAndroidClient==null){
                    mqttAndroidClient = new MqttAndroidClient(context, MQTT_SERVER_URI, clientId);
                }

                if(mqttAndroidClient!=null){
                    mqttAndroidClient.subscribe(s, new int[s.length], null, new IMqttActionListener() {
                        @Override

                        public void onSuccess(IMqttToken iMqttToken) {
                            Log.i(TAG, "Subscribed!: " + Arrays.toString(iMqttToken.getTopics()));

                            // Iterates a copy because publishMessage removes sent entries from
                            // messageTopic during the loop; entries that still fail are put back
                            // for the next successful subscription.
                            HashMap<String, String> messageTopicClone = new HashMap<String, String>();
                            messageTopicClone.putAll(messageTopic);
                            Set set = messageTopicClone.entrySet();
                            Iterator iterator = set.iterator();
                            while (iterator.hasNext()) {
                                Map.Entry mentry = (Map.Entry) iterator.next();
                                // Keys are payloads and values topics, the reverse of
                                // publishMessage's argument order.
                                String payload=(String)mentry.getKey();
                                String topic=(String)mentry.getValue();

                                publishMessage(topic,payload);
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable e) {
                            Log.i(TAG, "Failed to subscribe: ");
                        }
                    });
                }
            } catch (MqttException ex) {
                FirebaseCrashlytics.getInstance().log("MyApplication : subscribeToTopic Exception");
                FirebaseCrashlytics.getInstance().recordException(ex);
                System.err.println("Exception whilst subscribing");
                ex.printStackTrace();
            }
        };
        task.run();
    }

    /**
     * Subscribes to one topic with QoS 0; a null topic is ignored, and no client is created while
     * clientId is still unset. Called by addTopic for each new topic.
     */
    private void subscribeToSpecificTopic(String topic) {

        Runnable task = () -> {
            FirebaseCrashlytics.getInstance().log("MyApplication: subscribeToSpecificTopic");
            if (topic == null)
                return;

            try {
                if(mqttAndroidClient==null && clientId!=null){
                    mqttAndroidClient = new MqttAndroidClient(context, MQTT_SERVER_URI, clientId);
                }

                if(mqttAndroidClient!=null) {
                    mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.i(TAG, "Subscribed to " + topic);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.i(TAG, "Failed to subscribe");
                        }
                    });
                }
            } catch (MqttException ex) {
                System.err.println("Exception whilst subscribing");
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log("subscribeToSpecificTopic : MqttException");
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        };
        task.run();

    }

    /**
     * Runs on the caller's thread. Sends at once when connected, otherwise stores the message in
     * messageTopic for the resend in subscribeToTopic. Empty payloads are refused and never
     * stored; a sent payload also clears any pending entry with the same text.
     */
    public void publishMessage(String topic, String payload) {
        Runnable task = () -> {
            Log.i("publishMessage", "publishTopic=" + topic + ", publishMessage=" + payload);
            FirebaseCrashlytics.getInstance().log("MyApplication: publishMessage");
            if (payload.length() == 0) {
                Log.i(TAG, "publish error, message empty");
                return;
            }

            try {

                // After closeConnection there is no client: the message waits like any other.
                if(mqttAndroidClient != null && mqttAndroidClient.isConnected()){
                    MqttMessage message = new MqttMessage();
                    // Encoded with the platform default charset; QoS and retained flag stay at the
                    // MqttMessage defaults.
                    message.setPayload(payload.getBytes());
                    mqttAndroidClient.publish(topic, message);

                    Log.i(TAG, "Message sended " + payload + " to " + topic);


                    messageTopic.remove(payload);
                }else{
                    messageTopic.put(payload, topic);
                }
            } catch (MqttException e) {
                System.err.println("Error Publishing: " + e.getMessage());
                System.err.println("Error Publishing getCause: " + e.getCause());
                e.printStackTrace();
                // A publish that throws is kept for retry exactly like one made while
                // disconnected.
                messageTopic.put(payload, topic);
            }
        };
        task.run();
    }


    /**
     * Recomputes the automation topics for the stored user and subscribes only to those not
     * already in topics. Example: topics already hold the three _7 names and the user now has
     * automations 7 and 9, so only the three _9 topics are subscribed. The user_ topic is not
     * included and nothing is unsubscribed.
     */
    public void updateTopicsAutomazioni() {

        Runnable task = () -> {
            utente = Utils.getObjectFromPrefs(context, Utente.class);
            if (utente == null)
                return;

            ArrayList<String> tmp = new ArrayList<String>();
            for (Automazione a : utente.getAutomazioni()) {
                tmp.add("automation_" + a.getAutomation());
                tmp.add("status_automation_" + a.getAutomation());
                tmp.add("automation_availability_" + a.getAutomation());
            }

            if (topicRegisterOk != null) {
                tmp.add(topicRegisterOk);
            }

            addTopic(tmp);
        };
        task.run();
    }

    /**
     * The parameter shadows the field of the same name. Working on a copy leaves the caller's list
     * untouched; removeAll drops names already present, so only new ones are appended and
     * subscribed.
     */
    public void addTopic(ArrayList<String> topics) {
        ArrayList<String> topicsToAdd = new ArrayList<String>(topics);
        topicsToAdd.removeAll(this.topics);
        this.topics.addAll(topicsToAdd);

        for (String topic : topicsToAdd) {
            subscribeToSpecificTopic(topic);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("MyApplication", "onTerminate");
    }


    /**
     * Initial triggers ENTER and EXIT make each fence report at once whether the device is
     * currently inside or outside, instead of waiting for a crossing.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        mGeofencePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG_mGoogleApiClient, "onConnectionFailed()");
    }

    /**
     * Location client ready: rebuilds every fence with the fixed outer radius.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG_mGoogleApiClient, "onConnected()");

        listenerPosition(LocalizationType.OUTER_GEOFENCE);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG_mGoogleApiClient, "onConnectionSuspended()");
    }

    /**
     * Only logs the status; success and failure are told apart but neither changes any state.
     */
    @Override
    public void onResult(Status status) {
        Log.i(TAG_mGoogleApiClient, "onResult: " + status);
        if (status.isSuccess()) {
            Log.i(TAG_mGoogleApiClient, "Saving Geofence");
        } else {
            Log.e(TAG_mGoogleApiClient, "Registering geofence failed: " + status.getStatusMessage() + " : " + status.getStatusCode());
        }
    }



    /**
     * Closes the client, disconnects it, releases its resources and drops the reference; a
     * disconnect error is printed and the remaining steps still run.
     */
    public void closeConnection() {
        if (mqttAndroidClient != null) {
            mqttAndroidClient.close();
            try {
                mqttAndroidClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // A closed client hears no more, and the next start makes a new one.
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient = null;
        }
    }


    /**
     * Reads the whole asset in a single read into a buffer sized by available(), decodes it as
     * UTF-8, and returns null if opening or reading fails.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("server_mex.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Parses the asset into jaMessaggi; on a parse error jaMessaggi keeps its previous value,
     * which is null at start-up.
     */
    public void caricaMessaggi() {
        String messaggi = loadJSONFromAsset();
        try {
            jaMessaggi = new JSONArray(messaggi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the text for a key in the language named by the lingua string resource. Example:
     * with lingua resolving to it, an entry {"CHIAVE":"K","it":"..."} returns its it text; a key
     * with no match, or a match lacking that language, returns the key itself; a null key returns
     * the empty string. An entry without CHIAVE throws and stops the search, also returning the
     * key.
     */
    public String getMessageFromKey(String chiave) {
        if (chiave == null)
            return "";

        try {
            for (int i = 0; i < jaMessaggi.length(); i++) {
                JSONObject jo = jaMessaggi.getJSONObject(i);
                if (jo.getString("CHIAVE").equals(chiave) && jo.has(getResources().getString(R.string.lingua))) {
                    return jo.getString(getResources().getString(R.string.lingua));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chiave;
    }


    /**
     * Static entry for code holding only a Context; the cast requires the application context to
     * be this class.
     */
    public static void publishOnTopic(String topic,String messaggio, Context context) {
        MyApplication appl = (MyApplication) context.getApplicationContext();
        appl.publishMessage(topic,messaggio);
    }


    /**
     * Variant with explicit QoS and retained flag. Any exception, including one raised when no
     * client exists, is recorded to Crashlytics and queues the message. Queued entries keep only
     * payload and topic, so a resend from subscribeToTopic uses the default QoS and no retained
     * flag.
     */
    public void publishMessage(String topic, String payload, int qos, Boolean retained) {
        try {

            if(mqttAndroidClient.isConnected()){
                MqttMessage message = new MqttMessage();
                message.setPayload(payload.getBytes());
                message.setQos(qos);
                message.setRetained(retained);
                mqttAndroidClient.publish(topic, message);

                Log.i(TAG, "Message sended " + payload + " to " + topic);


                messageTopic.remove(payload);
            }else{
                messageTopic.put(payload, topic);
            }

        } catch (Exception e) {
            System.err.println("Error Publishing: " + e.getMessage());
            System.err.println("Error Publishing getCause: " + e.getCause());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("MyApplication : publishMessage Exception");
            FirebaseCrashlytics.getInstance().recordException(e);
            messageTopic.put(payload, topic);
        }
    }

    /**
     * Null until onCreate runs.
     */
    public static Context getContext() {
        return context;
    }
}
