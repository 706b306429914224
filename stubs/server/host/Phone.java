package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandIn;

/**
 * What the phone does around the app in the background jobs, for the start's step "phone ..." (AppStart):
 * at METRES (a GPS fix that many metres north of 45.4642,9.19, where the start's automations stand; the host then
 * runs the geofence work and the services the app asked for) | open (the user taps "Open" on the newest
 * notification) | network off/on (Android's connectivity change) | boot (the phone restarts: BOOT_COMPLETED, and a
 * minute later the job it scheduled runs) | grant (the user allows what the screen last asked in Android's prompt) |
 * prompts (battery optimisation on for the app, power saver on, GPS off, data saver on, the Settings screens there).
 * Each prints what followed: services, notifications, MQTT sent.
 */
final class Phone {

    private static final double LAT = 45.4642, LNG = 9.19;
    private static NetworkInfo network;

    private Phone() {
    }

    static void step(Application app, android.app.Activity current, String what) {
        String[] w = what.split(" ");
        int received = StandIn.start().broker.received.size();
        switch (w[0]) {
            case "at":
                LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                Host.advance(5000);
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(LAT + Double.parseDouble(w[1]) / 111000.0);
                fix.setLongitude(LNG);
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).simulateLocation(fix);
                Host.idle();
                while (Services.runJob(app, 2343)) System.out.println("  geofence work done");
                break;
            case "open":
                StatusBarNotification[] shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
                View open = shown[shown.length - 1].getNotification().contentView.apply(app, new FrameLayout(app))
                        .findViewById(app.getResources().getIdentifier("apri", "id", app.getPackageName()));
                open.performClick();
                break;
            case "network":
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (network == null) network = cm.getActiveNetworkInfo();
                shadowOf(cm).setActiveNetworkInfo(w[1].equals("on") ? network : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                Host.idle();
                // The main screen's receiver gets the application's context under Robolectric (the activity on a
                // phone), so its dialog is not counted as the screen's: it is printed here.
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                StringBuilder shows = new StringBuilder();
                if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), shows);
                System.out.println("  dialog showing:" + shows);
                break;
            case "grant":
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                Host.waitFor(() -> false, 2000);
                break;
            case "prompts":
                for (String action : new String[]{android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                        android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS}) {
                    android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo();
                    settings.activityInfo = new android.content.pm.ActivityInfo();
                    settings.activityInfo.packageName = "com.android.settings";
                    settings.activityInfo.name = action;
                    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
                }
                shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
                break;
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                Host.idle();
                System.out.println("  services: " + Services.run(app));
                Host.advance(60000);
                System.out.println("  job 0 ran: " + Services.runJob(app, 0));
                break;
            default:
                throw new IllegalArgumentException("unknown phone step: " + what);
        }
        Host.idle();
        System.out.println("  services started: " + Services.run(app));
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification shown = n.getNotification();
            StringBuilder texts = new StringBuilder();
            if (shown.contentView != null) texts(shown.contentView.apply(app, new FrameLayout(app)), texts);
            System.out.println("  notification " + n.getTag() + ":" + texts);
        }
        Host.waitFor(() -> false, 1000);
        System.out.println("  MQTT sent: " + StandIn.start().broker.received.subList(received, StandIn.start().broker.received.size()));
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
