/*
 * Singleton that joins the device to a chosen Wi-Fi network and reports progress to a
 * ConnectionManagerListener. getInstance must run first, because it creates the WifiManager, the
 * WiFiDirectBroadcastReceiver and the intent filter that the rest of the class uses.
 * connectToNetwotk stores the target in static fields, creates a progress dialog and hands the
 * attempt to WifiConnector, whose callbacks report success or error. The broadcast receiver,
 * registered through registerSeriveWifiReceiver, calls back scanResultAvaibleAction and
 * networkStateChanged. Once connect has set networkListener, networkStateChanged retries connect
 * up to limiteconnessione times when the device lands on another network or disconnects, then
 * unregisters and reports an error.
 */
package tool;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import interfacce.ResponseWiFiBroadcast;

import it.valsatia.wificonnector.WifiConnector;
import it.valsatia.wificonnector.interfaces.ConnectionResultListener;

import java.util.List;

import model.Utils;

import service.WiFiDirectBroadcastReceiver;

//mi interfaccio con la classe Wi-Fi
public class ConnectionManager implements ResponseWiFiBroadcast {

    private static String TAG = "ConnectionManager";

    /**
     * Created once by getInstance; the constructor is private, so this is the only instance.
     */
    private static ConnectionManager ourInstance;

    private ConnectionManagerListener gestoreComandiListener;

    public interface ConnectionManagerListener {
        void onSuccessConnection(String ssid);

        void onErrorConnection(String ssid);

        void onConnectionStatusChange(String status);

        void scanResultAvaibleAction(List<ScanResult> results);
    }

    public interface GestoreComandiBasePathListener {
        void returnBasePath(String path);
    }

    /**
     * Both are set by the constructor. context is replaced on each connectToNetwotk call, while
     * contextService keeps the first context, so registering and unregistering the receiver always
     * go through the same context.
     */
    private static Context context;
    private static Context contextService;
    private static String password = "";
    /**
     * Last scan results delivered by the receiver; each getInstance call clears it.
     */
    static List<ScanResult> list=null;
    static boolean controllaRete;
    /**
     * Retry counter shared through a static field. connectToNetwotk resets it to 0, and the retry
     * branches compare it with limiteconnessione (30).
     */
    static int tentativoConnessione=0;
    int limiteconnessione = 30;
    /**
     * networkStateChanged does nothing until connect sets this to true.
     */
    static boolean networkListener;
    private static String securitySSid = "";
    private static String ssid = "****************##";

    private static Dialog dialoProgress;
    private static boolean showProgress;
    public static WifiManager mManager;
    private static WiFiDirectBroadcastReceiver mReceiver;
    private static IntentFilter mIntentFilter;
    private boolean startSend = false;
    /**
     * True while mReceiver is registered with contextService. It keeps registration from happening
     * twice and keeps unregisterReceiver from being called on an unregistered receiver, which
     * Android rejects with IllegalArgumentException.
     */
    private static boolean unregisterService;
    private static int TIME_SLEEP = 500;
    private String bssid;

    /**
     * Writes to ourInstance rather than this; the two are the same object because only getInstance
     * constructs one.
     */
    public void setOnGestoreComandiListener(ConnectionManagerListener mListener) {
        ourInstance.gestoreComandiListener = mListener;
    }

    private GestoreComandiBasePathListener gestoreComandiBasePathListener;

    public void setOnGestoreComandiBasePathListener(GestoreComandiBasePathListener mListener) {
        this.gestoreComandiBasePathListener = mListener;
    }

    private ConnectionManager(Context context) {
        ConnectionManager.contextService =context;
        ConnectionManager.context= context;
    }

    /**
     * The first call builds the singleton and its Wi-Fi plumbing, listening for scan results and
     * network state changes. Later calls ignore the new context and unregister the receiver if it
     * is registered, so any retry loop in progress stops listening.
     */
    public static ConnectionManager getInstance(Context context) {
        list = null;
        if (ourInstance == null) {
            ourInstance = new ConnectionManager(context);
            mManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            mReceiver = new WiFiDirectBroadcastReceiver(mManager, ourInstance);
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        } else {
            unregisterFromServiceWifi();
        }

        return ourInstance;
    }

    /**
     * dialoProgress must already exist, because it is created in connectToNetwotk and not checked
     * for null here.
     */
    private void showDialogConnect() {
        if (showProgress && !dialoProgress.isShowing()) {
            dialoProgress.show();
        }
    }

    private void hideDialogConnect() {
        if (showProgress && dialoProgress != null && dialoProgress.isShowing()) {
            dialoProgress.dismiss();
        }
    }

    /**
     * Registers the receiver (a no-op if it is already registered) and adds the stored network
     * configuration. On failure it hides the dialog and unregisters, which ends the retry loop.
     */
    private void connect() {
        networkListener = true;
        registerSeriveWifiReceiver();
        if (Utils.addWifiConfig(context, ssid, password, securitySSid, "")) {
            showDialogConnect();
        } else {
            hideDialogConnect();
            unregisterFromServiceWifi();
        }
    }

    public void connectToNetwotk(Context context,
                                 String ssid,
                                 String bssid,
                                 String password,
                                 String security,
                                 boolean showProgress) {

        // ssid, context, password, showProgress and securitySSid are static, so these assignments
        // change shared state for every later callback and retry.
        this.ssid = ssid;
        this.bssid = bssid;
        this.context = context;
        this.password = password;
        this.showProgress = showProgress;
        this.securitySSid = security;
        tentativoConnessione = 0;

        dialoProgress = Utils.createDialog(context, "");

        dialoProgress.setCancelable(true);

        if (bssid == null) {
            // A missing bssid is recorded as a Crashlytics breadcrumb, and the connection attempt
            // still goes ahead.
            FirebaseCrashlytics.getInstance().log("bssid null: ssid="+this.ssid);
        }

        Log.d("connectToWifi", "Connecting to " + this.ssid);

        WifiConnector wifiConnector = new WifiConnector(
                context,
                this.ssid,
                this.bssid,
                security,
                this.password);

        // Wi-Fi is switched on before connecting so the connector has a radio to use.
        wifiConnector.enableWifi();

        //connect
        wifiConnector.connectToWifi(new ConnectionResultListener() {
            @Override
            public void successfulConnect(String s) {
                // Reports the static ssid, so a newer connectToNetwotk call made before this
                // callback fires changes the name that is reported.
                if (gestoreComandiListener != null)
                    gestoreComandiListener.onSuccessConnection(ConnectionManager.ssid);

                Log.d("connectToWifi", "successfulConnect to " + s);
            }

            @Override
            public void errorConnect(int errorCode) {
                if (gestoreComandiListener != null)
                    gestoreComandiListener.onErrorConnection(ConnectionManager.ssid);

                Log.d("connectToWifi", "errorConnect to " + ConnectionManager.ssid + " with code " + errorCode);
            }

            @Override
            public void onStateChange(SupplicantState state) {
                // Logs only and does not notify the listener.
                boolean ok = isConnectToWifi(ConnectionManager.ssid);
                Log.d("connectToWifi", "onStateChange to " + ConnectionManager.ssid + "(connected=" + ok + ") with supplicant state=" + state.name());
            }
        });
    }

    /**
     * The listener may receive two lists: first the system's cached results, then the receiver's
     * last non-empty list. The fresh scan started at the end delivers its results later through
     * scanResultAvaibleAction.
     */
    public void startScan() {
        if (gestoreComandiListener != null) {
            gestoreComandiListener.scanResultAvaibleAction(mManager.getScanResults());

            if (list != null && list.size() > 0) {
                gestoreComandiListener.scanResultAvaibleAction(list);
            }
        }

        mManager.startScan();
    }

    @Override
    public void scanResultAvaibleAction(List<ScanResult> results) {
        list = results;
        if (gestoreComandiListener != null) {
            gestoreComandiListener.scanResultAvaibleAction(results);
        }
    }


    @Override
    public void networkStateChanged(NetworkInfo networkInfo) {
        if (networkInfo != null && networkListener) {

            SupplicantState supplicantState = mManager.getConnectionInfo().getSupplicantState();
            Log.i(TAG, supplicantState.name());

            // Uses a case-insensitive contains test. For example, a target "Home" matches extra
            // info that includes "home", and the detailed state is passed to the listener.
            if (networkInfo.getExtraInfo().toLowerCase().contains(ssid.toLowerCase())) {
                controllaRete = true;
                if (gestoreComandiListener != null)
                    gestoreComandiListener.onConnectionStatusChange(networkInfo.getDetailedState().name());
            }

            if (networkInfo.isConnected() && networkInfo.getExtraInfo().toLowerCase().contains(ssid.toLowerCase())) {
                // The receiver is unregistered before success is reported, so no later broadcast
                // can start another retry.
                unregisterFromServiceWifi();
                if (gestoreComandiListener != null)
                    gestoreComandiListener.onSuccessConnection(ssid);
                if(!startSend)
                    startSend=true;

            } else if (!networkInfo.getExtraInfo().toLowerCase().contains(ssid.toLowerCase()) && networkInfo
                    .getState().name().equals(NetworkInfo.State.CONNECTED.toString())) {

                controllaRete = false;

                tentativoConnessione++;

                // For example, a counter of 29 after incrementing triggers another connect; at 30
                // the dialog is dismissed, the receiver is unregistered and onErrorConnection
                // fires.
                if (tentativoConnessione < limiteconnessione) {
                    connect();
                } else {
                    dialoProgress.dismiss();
                    unregisterFromServiceWifi();
                    if (gestoreComandiListener != null)
                        gestoreComandiListener.onErrorConnection(ssid);
                }
            } else if (supplicantState == SupplicantState.DISCONNECTED &&
                    ! networkInfo.getDetailedState().name().equals(NetworkInfo.DetailedState.SCANNING.toString()) &&
                    ! networkInfo.getDetailedState().name().equals(NetworkInfo.DetailedState.SCANNING.toString()) ) {

                controllaRete = false;

                tentativoConnessione++;

                if (tentativoConnessione < limiteconnessione) {
                    connect();
                } else {
                    dialoProgress.dismiss();
                    unregisterFromServiceWifi();
                    if (gestoreComandiListener != null)
                        gestoreComandiListener.onErrorConnection(ssid);
                }
            }
        }
    }

    /**
     * mManager must have been created by getInstance. The result of getConfiguredNetworks is
     * discarded. The contains test means "Home" also matches a connected SSID such as "Home-5G".
     */
    public static boolean isConnectToWifi(String ssid) {
        mManager.getConfiguredNetworks();
        boolean connected;
        if (mManager.getConnectionInfo().getSSID() != null) {
            connected = mManager.getConnectionInfo().getSSID().contains(ssid);
        } else
            connected = false;

        return connected;
    }

    /**
     * Needs an exact SSID match against the system's cached scan results, unlike the contains
     * checks used elsewhere.
     */
    private static boolean isWifiRouterFounded(String ssid) {
        List<ScanResult> scanResults = mManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(ssid))
                return true;
        }

        return false;
    }

    public static void registerSeriveWifiReceiver() {

        if (unregisterService) {
            Log.i(TAG, "register già registrato");
            return;
        }

        unregisterService = true;
        contextService.registerReceiver(mReceiver, mIntentFilter);
    }


    public static void unregisterFromServiceWifi() {
        if (unregisterService) {
            contextService.unregisterReceiver(mReceiver);
            unregisterService = false;
        }
    }

}
