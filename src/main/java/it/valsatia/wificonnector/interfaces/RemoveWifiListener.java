package it.valsatia.wificonnector.interfaces;

/* The activity that wishes to remove a Wi-Fi connection from the cache must implement this listener */
public interface RemoveWifiListener {
    void onWifiNetworkRemoved();
    /**
     * Takes no argument, so the listener cannot tell which removal failed.
     */
    void onWifiNetworkRemoveError();
}
