package it.valsatia.wificonnector.interfaces;

/* The activity that wishes to monitor Wi-Fi status must implement this listener */
public interface WifiStateListener {
    void onWifiEnabled();
    void onWifiDisabled();
    void onWifiDisabling();
    void onWifiEnabling();

    /**
     * Receives the raw int state alongside the four named callbacks above.
     */
    void onStateChange(int state);
}
