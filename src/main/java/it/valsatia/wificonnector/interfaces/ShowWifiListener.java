package it.valsatia.wificonnector.interfaces;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;

/* The activity that wishes to visualize the nearby Wi-Fi devices must implement this listener */
public interface ShowWifiListener {
    void onNetworksFound(JSONArray wifiList); //Return all visualized Wi-Fi in the form of a JSONArray containing the information of the network
    /**
     * Overload of onNetworksFound: receives the raw scan results plus the WifiManager they came
     * from, instead of JSON.
     */
    void onNetworksFound(WifiManager wifiManager, List<ScanResult> list); //Return all preview Wi-Fi

    // Called when the scan for networks can't be performed
    void errorSearchingNetworks(int errorCode);
}
