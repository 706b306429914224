package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android's Wi-Fi, as far as the set-up of a controller needs it, on Robolectric's Wi-Fi shadows: the networks
 * around the phone (scan results: a king-nk2 network is open, the others WPA2) and, once the app has Wi-Fi join a
 * network (addNetwork, enableNetwork, reconnect: Robolectric's WifiManager then holds that connection), what
 * Android sends next: the supplicant state COMPLETED, NETWORK_STATE_CHANGED with the network, the active network
 * becoming that Wi-Fi, CONNECTIVITY_ACTION.
 */
public final class Wifi {

    private Wifi() {
    }

    /** The networks the phone's Wi-Fi sees from now on; the connection events follow on the main looper. */
    public static void around(Application app, String... ssids) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            boolean open = ssids[i].toLowerCase(Locale.ROOT).contains("king-nk2");
            results.add(ShadowScanResult.newInstance(ssids[i], String.format(Locale.ROOT, "02:00:00:00:00:%02x", i + 1),
                    open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50 - i, 2412));
        }
        shadowOf(wifi).setScanResults(results);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int announced = -1;

            @Override
            public void run() {
                WifiInfo info = wifi.getConnectionInfo();
                if (info.getNetworkId() != -1 && info.getNetworkId() != announced) {
                    announced = info.getNetworkId();
                    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                    NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                    shadowOf(network).setExtraInfo(info.getSSID());
                    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
                    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
                }
                handler.postDelayed(this, 100);
            }
        });
    }
}
