/*
 * Connects the device to a requested Wi-Fi network and reports the outcome to a single listener.
 * All state is static and shared through one instance created by getInstance, so getInstance must
 * run before setOnGestoreComandiListener or connectToWifi. connectToWifi registers a broadcast
 * receiver that calls back into networkStateChanged and adds the network configuration through
 * Utils. The state callback then reports success, or retries before reporting an error.
 */
package model;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import interfacce.ResponseWiFiBroadcast;

import java.util.ArrayList;
import java.util.List;

import service.WiFiDirectBroadcastReceiver;

public class WifiConnect implements ResponseWiFiBroadcast{
    static String typeConnect;
    static String ssid, password;
    static private String base_path;
    /**
     * Attempt counter, reset by each connectToWifi call and raised each time the device lands on
     * another network.
     */
    static int tentativoConnessione;
    private static int countErrorRepeat;
    private static int TIME_SLEEP = 500;
    private static Context context;
    private static WifiManager mManager;
    private static IntentFilter mIntentFilter;
    private static Dialog dialoProgress;
    private static WiFiDirectBroadcastReceiver mReceiver;
    static boolean networkListener;
    /**
     * Set once a state event mentions the requested SSID, so a later connection elsewhere counts
     * as a failed attempt only after the requested network was seen.
     */
    static boolean controllaRete;
    private static WifiConnect ourInstance;
    private WifiConnectListener wifiConnectListener;
    private static boolean showProgress;
    private static ArrayList<String> comandi;

    public static WifiConnect getInstance(Context c) {
        if(ourInstance == null){
            ourInstance =  new WifiConnect(c);
        }
        return ourInstance;
    }

    private WifiConnect(Context c) {
        context = c;
    }

    public void setOnGestoreComandiListener(WifiConnectListener listener){
        WifiConnect.ourInstance.wifiConnectListener = listener;
    }

    public void connectToWifi(Context c, String ssid, String pwd, String type, boolean feedbackCancel){
        // The previous receiver was registered on the stored context, so it is unregistered before
        // that context is replaced.
        if(mReceiver != null)context.unregisterReceiver(mReceiver);
        context = c;
        WifiConnect.ssid = ssid;
        WifiConnect.password = pwd;
        showProgress = feedbackCancel;
        countErrorRepeat = 0;
        tentativoConnessione = 0;
        WifiConnect.typeConnect = type;
        mManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The receiver gets the singleton as its callback target, which is why networkStateChanged
        // runs on ourInstance and reads its listener.
        mReceiver = new WiFiDirectBroadcastReceiver(mManager, WifiConnect.ourInstance);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(mReceiver, mIntentFilter);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // If the device is already connected, the method returns without adding a configuration
        // and without notifying the listener.
        if(isConnectToWifi(WifiConnect.ssid))return;
        connectDirect();
    }

    private void showDialogConnect() {
        if(showProgress && dialoProgress != null && !dialoProgress.isShowing())dialoProgress.show();
    }

    private void connectDirect(){
        // Turns on networkStateChanged handling, which ignores events until the first connection
        // request.
        networkListener = true;
        Utils.addWifiConfig(context, ssid, password, typeConnect, "");
        showDialogConnect();
    }

    @Override
    public void scanResultAvaibleAction(List<ScanResult> list) {
    }

    @Override
    public void networkStateChanged(NetworkInfo info) {
        // SSID matching is a case-insensitive substring test against the network's extra info.
        if(info != null && info.getExtraInfo() != null && networkListener){
            if(info.getExtraInfo().toLowerCase().contains(ssid.toLowerCase()))controllaRete = true;
            if(info.isConnected() && info.getExtraInfo().toLowerCase().contains(ssid.toLowerCase())){
                WifiConnectListener listener = this.wifiConnectListener;
                if(listener != null)listener.onSucces();
            }else if(!info.getExtraInfo().toLowerCase().contains(ssid.toLowerCase()) && info.getState().name().equals(NetworkInfo.State.CONNECTED.toString())){
                // connected to another network after trying the requested one: retry up to 3 times
                if(controllaRete) {
                    controllaRete = false;
                    // Trace: the first and second failures bring the count to 1 and 2, below 3, so
                    // connectDirect runs again; the third brings it to 3 and calls
                    // onErrorConnection, for three attempts in all.
                    tentativoConnessione++;
                    if (tentativoConnessione < 3) connectDirect();
                    else {
                        WifiConnectListener listener = this.wifiConnectListener;
                        if (listener != null) listener.onErrorConnection(ssid);
                    }
                }
            }
        }
    }

    /**
     * True when the current connection's SSID contains the requested one as a substring, so a
     * quoted SSID matches, as does any longer name containing it; for example, "Gate" matches
     * "\"Gate_2\"".
     */
    private static boolean isConnectToWifi(String ssid){
        List<WifiConfiguration> list = mManager.getConfiguredNetworks();
        WifiInfo fine = mManager.getConnectionInfo();
        if(fine.getSSID() != null && fine.getSSID().contains(ssid)){
            return true;
        }else return false;
    }

    private static boolean isWifiRouterFounded(String ssidPieno){
        List<ScanResult> wifiList = mManager.getScanResults();
        // Scan SSIDs are lowercased before the substring test, while the argument is used as
        // given.
        for(ScanResult result : wifiList){
            if(result.SSID.toLowerCase().contains(ssidPieno) || result.SSID.toLowerCase().contains(ssidPieno))return true;
        }
        return false;
    }

    /**
     * Called from networkStateChanged: onSucces once connected to the requested SSID, and
     * onErrorConnection after the third failed attempt.
     */
    public interface WifiConnectListener{
        public void onErrorConnection(String ssid);
        public void onSucces();
        public void onError(ArrayList<String> comandi, int error);
    }
}
