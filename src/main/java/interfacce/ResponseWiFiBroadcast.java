package interfacce;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Interface used to know Scan Result od WiFi and State of Wifi in Broadcast Receiver - Informazioni sulla rete usate
 */

public interface ResponseWiFiBroadcast {

    /**
     * Called when networkInfo is capatured
     * @param networkInfo info of the network
     */
    void networkStateChanged(NetworkInfo networkInfo);

    /**
     * Called when a scan is made and result is capatured
     * @param wifiScanList results of the scan
     */
    void scanResultAvaibleAction(List<ScanResult> wifiScanList);

}
