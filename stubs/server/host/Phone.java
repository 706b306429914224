package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * What the phone does around the app in its background jobs: its position (GPS fixes near 45.4642,9.19, where the
 * start's automations stand), its network going and coming back, its settings that the main screen prompts about.
 * For the start, the step "phone ..." (AppStart): at METRES (a GPS fix that many metres north of the automations) |
 * open (the user taps "Open" on the newest notification that has it) | network off/on | boot (the phone restarts: BOOT_COMPLETED,
 * and a minute later the job it scheduled runs) | grant (the user allows what the screen last asked in Android's
 * prompt) | prompts (see {@link #prompts}). Each prints what followed: services, notifications, MQTT sent.
 */
public final class Phone {

    public static final double LAT = 45.4642, LNG = 9.19;
    /** The job id of the geofence work (GeofenceTransitionsReceiver's JobIntentService). */
    private static final int GEOFENCE_JOB = 2343;

    private static Application of;
    private static NetworkInfo network;

    private Phone() {
    }

    /**
     * A GPS fix that many metres north of the automations, some seconds after the last one (the app asks for fixes
     * seconds apart); then the host runs what the app asked for meanwhile: the geofence work, then the services.
     * Returns the services started.
     */
    public static List<String> at(Application app, double metresNorth) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Host.advance(5000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + metresNorth / 111000.0);
        fix.setLongitude(LNG);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        Host.idle();
        List<String> started = new ArrayList<>();
        while (Services.runJob(app, GEOFENCE_JOB)) started.addAll(Services.run(app));
        started.addAll(Services.run(app));
        return started;
    }

    /** The network goes away (a Wi-Fi that is down) or comes back, and Android broadcasts the change. */
    public static void network(Application app, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (of != app) {
            of = app;
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    /**
     * The settings the main screen prompts about: battery optimisation on for the app (Android's default), power
     * saver on, GPS off, data saver on; the Settings app has the screens for the first three.
     */
    public static void prompts(Application app) {
        for (String action : new String[]{Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_BATTERY_SAVER_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS}) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
        }
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    static void step(Application app, Activity current, String what) {
        String[] w = what.split(" ");
        List<String> mqtt = StandIn.start().broker.received;
        int received = mqtt.size();
        List<String> started = new ArrayList<>();
        switch (w[0]) {
            case "at":
                started = at(app, Double.parseDouble(w[1]));
                break;
            case "open":
                StatusBarNotification[] shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
                View open = null;
                for (int i = shown.length - 1; i >= 0 && open == null; i--) {
                    if (shown[i].getNotification().contentView == null) continue;
                    open = shown[i].getNotification().contentView.apply(app, new FrameLayout(app))
                            .findViewById(app.getResources().getIdentifier("apri", "id", app.getPackageName()));
                }
                if (open != null) open.performClick();
                else System.out.println("  no notification has Open");
                break;
            case "network":
                network(app, w[1].equals("on"));
                // The main screen's receiver gets the application's context under Robolectric (the activity on a
                // phone), so its dialog is not counted as the screen's: it is printed here.
                Dialog dialog = ShadowDialog.getLatestDialog();
                StringBuilder shows = new StringBuilder();
                if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), shows);
                System.out.println("  dialog showing:" + shows);
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                Host.idle();
                Host.advance(60000);
                System.out.println("  job 0 ran: " + Services.runJob(app, 0));
                break;
            case "grant":
                ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                Host.waitFor(() -> false, 2000);
                break;
            case "prompts":
                prompts(app);
                break;
            default:
                throw new IllegalArgumentException("unknown phone step: " + what);
        }
        started.addAll(Services.run(app));
        System.out.println("  services started: " + started);
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            StringBuilder texts = new StringBuilder();
            if (n.getNotification().contentView != null) texts(n.getNotification().contentView.apply(app, new FrameLayout(app)), texts);
            System.out.println("  notification " + n.getTag() + ":" + texts);
        }
        Host.waitFor(() -> false, 1000);
        System.out.println("  MQTT sent: " + mqtt.subList(received, mqtt.size()));
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
