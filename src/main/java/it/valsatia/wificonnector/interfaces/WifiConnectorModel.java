package it.valsatia.wificonnector.interfaces;

import android.net.wifi.ScanResult;

/*  This is the public interface that the model must implement in order to define the behavior of the Wi-Fi controller. */
public interface WifiConnectorModel {
    void scanForWifiNetworks();
    void connectToWifiAccessPoint(ScanResult accessPoint, String password);
    /**
     * Takes the same ScanResult type used for connecting, so an entry from the scan list can be
     * passed.
     */
    void disconnectFromAccessPoint(ScanResult accessPoint); //Disconnect the passed Wi-Fi network from the WifiManager cache
    void createWifiConnectorObject(); //Instantiate an object WifiConnector
    void destroyWifiConnectorListeners(); //Destroy the listeners of the WifiConnector object

}
