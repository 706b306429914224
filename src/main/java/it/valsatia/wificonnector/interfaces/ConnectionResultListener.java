package it.valsatia.wificonnector.interfaces;

import android.net.wifi.SupplicantState;

/* The activity that wishes to require or forget a Wi-Fi connection must implement this listener. If your model is aggregating more states and/or errors, they can be passed in your model through this interface */
public interface ConnectionResultListener {
    /**
     * Called with the SSID of the network once a connection has succeeded.
     */
    void successfulConnect(String ssid);
    /**
     * Failures are reported only as an int code, with no message or exception.
     */
    void errorConnect(int error);
    void onStateChange(SupplicantState supplicantState);
}
