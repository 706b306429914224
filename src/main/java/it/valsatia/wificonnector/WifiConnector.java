package it.valsatia.wificonnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import it.valsatia.wificonnector.interfaces.ConnectionResultListener;

import java.util.List;

/**
 * Joins one Wi-Fi network through Android's WifiManager: it builds a WifiConfiguration for the
 * SSID and security type, adds (or reuses) it, enables it and reports the outcome and the
 * supplicant states to a ConnectionResultListener.
 */
public class WifiConnector {

    private static final String TAG = "WifiConnector";

    /**
     * errorConnect codes.
     */
    private static final int ERROR_WIFI_DISABLED = 0;
    private static final int ERROR_ADD_NETWORK = 1;
    private static final int ERROR_ENABLE_NETWORK = 2;
    private static final int ERROR_AUTHENTICATION = 3;
    private static final int ERROR_TIMEOUT = 4;

    /**
     * How long connectToWifi waits for the network before reporting ERROR_TIMEOUT.
     */
    private static final long CONNECTION_TIMEOUT = 30000;

    private final Context context;
    private final WifiManager wifiManager;
    private final String ssid;
    private final String bssid;
    private final String securityType;
    private final String password;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConnectionResultListener connectionResultListener;
    private BroadcastReceiver connectionReceiver;
    private boolean joinAvviato;

    /**
     * securityType is one of "NONE", "WEP", "WPA", "WPA2", "WPA/WPA2 PSK" (case-insensitive);
     * anything else is treated as an open network. bssid may be null or empty.
     */
    public WifiConnector(Context context, String ssid, String bssid, String securityType, String password) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType == null ? "" : securityType;
        this.password = password == null ? "" : password;
    }

    /**
     * Turns the Wi-Fi radio on when it is off. From Android 10 the system ignores the request for
     * ordinary apps, and connectToWifi then reports ERROR_WIFI_DISABLED.
     */
    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            boolean ok = wifiManager.setWifiEnabled(true);
            Log.d(TAG, "enableWifi: " + ok);
        }
    }

    /**
     * Starts joining the network. The listener gets every supplicant state change, then exactly
     * one of successfulConnect(ssid) or errorConnect(code): 0 Wi-Fi off, 1 network not added,
     * 2 network not enabled, 3 authentication failed, 4 no connection within 30 s. When the
     * phone is already on the network, success is reported at once; while the radio is still
     * turning on (after enableWifi) the join waits for it. Callbacks run on the main thread.
     */
    public void connectToWifi(ConnectionResultListener listener) {
        cancel();
        this.connectionResultListener = listener;

        if (isConnectedTo(wifiManager.getConnectionInfo(), null)) {
            finishLater(true, 0);
            return;
        }

        int wifiState = wifiManager.getWifiState();
        if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
            finishLater(false, ERROR_WIFI_DISABLED);
            return;
        }

        registerReceiver();
        handler.postDelayed(timeout, CONNECTION_TIMEOUT);

        if (wifiState == WifiManager.WIFI_STATE_ENABLED)
            join();
    }

    /**
     * Adds and enables the network once the radio is on; runs at most once per connectToWifi.
     */
    private void join() {
        if (joinAvviato)
            return;
        joinAvviato = true;

        int networkId = addNetwork();
        if (networkId == -1) {
            finishLater(false, ERROR_ADD_NETWORK);
            return;
        }

        if (!wifiManager.enableNetwork(networkId, true)) {
            finishLater(false, ERROR_ENABLE_NETWORK);
            return;
        }
        wifiManager.reconnect();
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "timeout connecting to " + ssid);
            finish(false, ERROR_TIMEOUT);
        }
    };

    /**
     * Adds a configuration for the network, or updates the saved one with the same SSID. Returns
     * its network id, or -1.
     */
    private int addNetwork() {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = quote(ssid);
        if (bssid != null && bssid.length() > 0)
            configuration.BSSID = bssid;

        if (securityType.equalsIgnoreCase("WEP")) {
            configuration.wepKeys[0] = isHex(password) ? password : quote(password);
            configuration.wepTxKeyIndex = 0;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else if (securityType.equalsIgnoreCase("WPA") || securityType.equalsIgnoreCase("WPA2")
                || securityType.equalsIgnoreCase("WPA/WPA2 PSK")) {
            configuration.preSharedKey = quote(password);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkId = -1;
        List<WifiConfiguration> configured = null;
        try {
            configured = wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            Log.w(TAG, "getConfiguredNetworks", e);
        }
        if (configured != null) {
            for (WifiConfiguration c : configured) {
                if (c.SSID != null && c.SSID.equals(quote(ssid))) {
                    configuration.networkId = c.networkId;
                    networkId = wifiManager.updateNetwork(configuration);
                    // A network saved by another app cannot be updated, but can still be enabled.
                    if (networkId == -1)
                        networkId = c.networkId;
                    break;
                }
            }
        }
        if (networkId == -1)
            networkId = wifiManager.addNetwork(configuration);

        Log.d(TAG, "network " + ssid + " id=" + networkId);
        return networkId;
    }

    private void registerReceiver() {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (state == WifiManager.WIFI_STATE_ENABLED)
                        join();
                    else if (state == WifiManager.WIFI_STATE_DISABLED)
                        finish(false, ERROR_WIFI_DISABLED);
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    if (state != null && connectionResultListener != null)
                        connectionResultListener.onStateChange(state);
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING)
                        finish(false, ERROR_AUTHENTICATION);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        if (wifiInfo == null)
                            wifiInfo = wifiManager.getConnectionInfo();
                        if (isConnectedTo(wifiInfo, networkInfo))
                            finish(true, 0);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(connectionReceiver, filter);
    }

    /**
     * True when the connection is on this SSID. The SSID is taken from the WifiInfo, or from the
     * NetworkInfo extra when the system hides it ("<unknown ssid>" without location permission).
     */
    private boolean isConnectedTo(WifiInfo wifiInfo, NetworkInfo networkInfo) {
        if (ssid == null)
            return false;
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                && quote(ssid).equals(quote(wifiInfo.getSSID())))
            return true;
        return networkInfo != null && networkInfo.getExtraInfo() != null
                && quote(ssid).equals(quote(networkInfo.getExtraInfo()));
    }

    /**
     * Reports from the main looper rather than from inside connectToWifi, so a caller that
     * retries from its error callback does not recurse. Dropped if connectToWifi was called again
     * meanwhile.
     */
    private void finishLater(final boolean success, final int errorCode) {
        final ConnectionResultListener listener = connectionResultListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && connectionResultListener == listener)
                    finish(success, errorCode);
            }
        });
    }

    /**
     * Reports once and releases the receiver and the timeout.
     */
    private void finish(boolean success, int errorCode) {
        ConnectionResultListener listener = connectionResultListener;
        cancel();
        if (listener == null)
            return;
        if (success) {
            Log.d(TAG, "connected to " + ssid);
            listener.successfulConnect(ssid);
        } else {
            Log.d(TAG, "error " + errorCode + " connecting to " + ssid);
            listener.errorConnect(errorCode);
        }
    }

    private void cancel() {
        handler.removeCallbacks(timeout);
        if (connectionReceiver != null) {
            try {
                context.unregisterReceiver(connectionReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "receiver not registered", e);
            }
            connectionReceiver = null;
        }
        connectionResultListener = null;
        joinAvviato = false;
    }

    /**
     * Wraps the text in double quotes unless it already is, as WifiConfiguration and WifiInfo use.
     */
    private static String quote(String text) {
        if (text == null)
            return null;
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
            return text;
        return "\"" + text + "\"";
    }

    private static boolean isHex(String key) {
        int length = key.length();
        if (length != 10 && length != 26 && length != 58)
            return false;
        for (int i = 0; i < length; i++) {
            if (Character.digit(key.charAt(i), 16) == -1)
                return false;
        }
        return true;
    }
}
