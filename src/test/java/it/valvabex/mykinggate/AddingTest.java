package it.valvabex.mykinggate;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.function.BooleanSupplier;

import host.Host;
import host.Wifi;
import standin.Controller;

public class AddingTest extends AppTestBase {

    /** Lets virtual time pass in small steps while HTTP and MQTT work, until the condition holds. */
    private boolean until(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 500) {
            if (Host.waitFor(condition, 30)) return true;
            Host.advance(500);
        }
        return condition.getAsBoolean();
    }

    private boolean showing(Activity activity, int text) {
        return Host.find(activity, app.getString(text)) != null;
    }

    private void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    @Test
    public void settingUpANewControllerOverItsWifiAddsItToTheList() throws Exception {
        Controller.get().powerOn("5A1F00C3", "king-nk2-5A1F", "Casa", "Vicini");
        Wifi.around(app, "Vicini", "king-nk2-5A1F", "Casa");
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        here.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity main = login("anna@example.com");
        tap(main, "text_right");
        tap(main, "text_master");
        Intent asked = shadowOf(main).peekNextStartedActivity();
        RicercaAutomazioni2VActivity setUp = (RicercaAutomazioni2VActivity) next();
        assertTrue(until(() -> showing(setUp, R.string.message_select_nk2_wifi), 1000));
        ListView routers = setUp.findViewById(R.id.lista);
        assertTrue(until(() -> routers.getAdapter().getCount() == 3, 60000));   // the header and the two routers
        assertEquals("Casa", routers.getAdapter().getItem(1));
        tapRow(routers, 1);
        tap(setUp, "button_riporova");
        assertEquals(app.getString(R.string.compila_campi), toast());
        type(setUp, "edit_password", "segreta123");
        tap(setUp, "button_riporova");
        assertTrue(until(() -> showing(setUp, R.string.automazione_associata), 120000));
        tap(setUp, "button_riporova");
        assertTrue(until(setUp::isFinishing, 10000));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"segreta123\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);
        shadowOf(main).receiveResult(asked, shadowOf(setUp).getResultCode(), shadowOf(setUp).getResultIntent());
        assertTrue(until(() -> Host.find(main, "king-nk2-5A1F") != null, 10000));
        JSONObject stored = new JSONObject(server.automation(Controller.get().automationId()));
        assertEquals(45.07, stored.getJSONArray("position").getDouble(0), 0.001);
    }
}
