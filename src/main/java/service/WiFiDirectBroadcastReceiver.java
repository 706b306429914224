package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import interfacce.ResponseWiFiBroadcast;

/**
 * Receiver registrato a runtime (ConnectionManager, WifiConnect) per SCAN_RESULTS_AVAILABLE_ACTION e
 * NETWORK_STATE_CHANGED_ACTION: passa i risultati della scansione e lo stato della rete a chi lo ha
 * creato.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiDirectBroadcastRec";

    private final WifiManager manager;
    private final ResponseWiFiBroadcast response;

    public WiFiDirectBroadcastReceiver(WifiManager manager, ResponseWiFiBroadcast response) {
        this.manager = manager;
        this.response = response;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || response == null)
            return;

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // The results are read from the WifiManager, which holds the latest scan.
            Log.d(TAG, "scan results available");
            response.scanResultAvaibleAction(manager.getScanResults());
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "network state changed: " + (networkInfo != null ? networkInfo.getDetailedState() : null));
            response.networkStateChanged(networkInfo);
        }
    }
}
