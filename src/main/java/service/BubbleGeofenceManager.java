/*
 * Turns geofence transitions and location fixes into automation state. Entering an outer geofence
 * starts continuous location updates through SmartLocation and LocationService. Entering an inner
 * geofence, or a fix inside an automation's radius, fires the automation through
 * ClavisNotificationFactory and sends analytics. The static set locationManagerMap holds the ids
 * of automations still being tracked: handlers add or remove ids, and tracking stops whenever the
 * set becomes empty. init must run before any other method, because it is the only place the set
 * is created.
 */
package service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import entita.Automazione;
import entita.LocalizationPrecisionType;
import entita.LocalizationType;
import entita.Utente;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.HashSet;

import model.Utils;

import tool.AnalyticsEvents;
import tool.Const;

public class BubbleGeofenceManager {

    /**
     * Reassigned from the passed context on every geofence event call; the update methods take an
     * AnalyticsEvents argument instead and do not touch it.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Ids of automations whose location tracking is still wanted; an empty set is the signal to
     * stop SmartLocation and LocationService. It is null until init runs.
     */
    public static HashSet<String> locationManagerMap;

    /**
     * On ENTER it starts tracking and adds the triggering automation's id to the set; on EXIT it
     * removes that id, stops tracking once no id remains and stores the exit flag. Other
     * transition types are ignored.
     */
    public static void manageOuterGeofenceEvent(GeofencingEvent event, OnLocationUpdatedListener listener, Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        AnalyticsEvents analyticsEvents = new AnalyticsEvents(mFirebaseAnalytics);
        int geofenceTransition = event.getGeofenceTransition();
        Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent start");
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent GEOFENCE_TRANSITION_ENTER");
            Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent start NAVIGATION MODE");

            // Tracking starts before the stored user is read, so it runs even when no user or
            // matching automation is found.
            SmartLocation.with(context)
                    .location()
                    .start(listener);

            Intent in = new Intent(context, LocationService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(in);
            } else {
                context.startForegroundService(in);
            }

            // The id is the request id of the first triggering geofence only, or an empty string
            // when the event lists none.
            String automationIdTriggered = getGeofenceTransitionDetails(event);
            Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
            if (utente != null) {
                Automazione automazione = utente.getAutomazioneById(automationIdTriggered);
                // With no match nothing is added, yet the enter analytics event below still goes
                // out with a null automazione.
                if (automazione != null)
                    locationManagerMap.add(automazione.getId());
                Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + locationManagerMap.size());

                analyticsEvents.putEnterGeofenceEvent(LocalizationPrecisionType.STANDARD_PRECISION, LocalizationType.OUTER_GEOFENCE, automazione, utente, null);
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent GEOFENCE_TRANSITION_EXIT");
            String automationIdExit = null;
            Automazione automazione = null;
            Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
            if (utente != null) {
                utente.getAutomazioni();
                automationIdExit = getGeofenceTransitionDetails(event);
                automazione = utente.getAutomazioneById(automationIdExit);
                if (automazione != null) {
                    Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + locationManagerMap.size());

                    if (locationManagerMap.contains(automazione.getId())) {
                        Log.d("BubbleGeofenceManager", "locationManagerMap contains " + automazione.getId());
                    } else {
                        Log.d("BubbleGeofenceManager", "locationManagerMap NOT contains " + automazione.getId());
                    }

                    locationManagerMap.remove(new String(automazione.getId()));
                    // Tracking stops only when no automation is left; for example, with the set
                    // {A, B}, an exit from A leaves {B} and updates continue.
                    if (locationManagerMap.isEmpty()) {

                        Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent stop NAVIGATION MODE");

                        SmartLocation.with(context)
                                .location()
                                .stop();
                        Intent in = new Intent(context, LocationService.class);
                        context.stopService(in);

                    }

                    // The key combines the fixed prefix with getAutomation(), and the flag is
                    // stored whether or not tracking was stopped.
                    Utils.setExitedBefore(context, "exited_geofence_" + automazione.getAutomation());

                }
                // Sent for any exit with a stored user, with automazione null when no automation matches
                // the request id.
                analyticsEvents.putExitGeofenceEvent(LocalizationPrecisionType.STANDARD_PRECISION, LocalizationType.OUTER_GEOFENCE, automazione, utente, null);

            }

        }

    }

    /**
     * On ENTER it removes the automation from the tracked set, may stop tracking, then sends
     * analytics and fires the automation. On EXIT it stores the exit flag and clears the
     * automation's notifications. DWELL is only logged.
     */
    public static void manageInnerGeofenceEvent(GeofencingEvent event, Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        AnalyticsEvents analyticsEvents = new AnalyticsEvents(mFirebaseAnalytics);
        int geofenceTransition = event.getGeofenceTransition();
        Log.d("Geofencing", "BubbleGeofenceManager: manageInnerGeofenceEvent start");

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            Log.d("Geofencing", "BubbleGeofenceManager: manageInnerGeofenceEvent GEOFENCE_TRANSITION_ENTER");
            // The GPS-only flag is used only in the log line that follows and does not change the
            // handling.
            boolean isGpsUsing = isOnlyGpsEnable(context);
            Log.i("Geofencing", "BubbleGeofenceManager: GEOFENCE_TRANSITION_ENTER " + event.getTriggeringLocation().getLatitude() + " " + event.getTriggeringLocation().getLongitude() + " " + isGpsUsing);


            Log.d("Geofencing", "BubbleGeofenceManager: manageInnerGeofenceEvent stop NAVIGATION MODE");
            String automationIdTriggered = getGeofenceTransitionDetails(event);
            Utente utente = Utils.getObjectFromPrefs(context, Utente.class);

            Automazione automazione = utente != null ? utente.getAutomazioneById(automationIdTriggered) : null;
            // The geofence's request id is the automation id, also for an automation no longer stored.
            locationManagerMap.remove(automationIdTriggered);
            Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + locationManagerMap.size());


            // While Utils.isPowerConnected() is true, which BootReceiver sets, tracking continues
            // even after the last automation is reached.
            if (locationManagerMap.isEmpty() && !Utils.isPowerConnected()) {

                Log.d("Geofencing", "BubbleGeofenceManager: manageOuterGeofenceEvent stop NAVIGATION MODE");

                SmartLocation.with(context)
                        .location()
                        .stop();
                Intent in = new Intent(context, LocationService.class);
                context.stopService(in);
            }

            // The automation fires only when both the stored user and a matching automation exist;
            // the set removal above happens either way.
            if (utente != null && automazione != null) {


                analyticsEvents.putEnterGeofenceEvent(LocalizationPrecisionType.STANDARD_PRECISION, LocalizationType.INNER_GEOFENCE, automazione, utente, null);

                ClavisNotificationFactory.gestisciAutomazione(automazione, context);


            }
            Log.i("Geofencing", "BubbleGeofenceManager: " + automationIdTriggered);

        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            boolean isGpsUsing = isOnlyGpsEnable(context);
            Log.i("Geofencing", "BubbleGeofenceManager: GEOFENCE_TRANSITION_EXIT " + event.getTriggeringLocation().getLatitude() + " " + event.getTriggeringLocation().getLongitude() + " " + isGpsUsing);
            Automazione automazione = null;
            String automationIdTriggered = getGeofenceTransitionDetails(event);
            Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
            if (utente != null) {

                automazione = utente.getAutomazioneById(automationIdTriggered);

                if (automazione != null) {
                    // The same key format as the outer exit path, so either ring's exit marks the
                    // automation as exited.
                    Utils.setExitedBefore(context, "exited_geofence_" + automazione.getAutomation());

                    //le notifiche dell'automazione vengono eliminate all'uscita
                    deleteNotifications(automazione, context);
                }
                analyticsEvents.putExitGeofenceEvent(LocalizationPrecisionType.STANDARD_PRECISION, LocalizationType.INNER_GEOFENCE, automazione, utente, null);

            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // Nothing is read from the event unless at least one geofence triggered.
            if (event.getTriggeringGeofences().size() > 0) {
                boolean isGpsUsing = isOnlyGpsEnable(context);
                Log.i("Geofencing", "BubbleGeofenceManager: GEOFENCE_TRANSITION_DWELL " + event.getTriggeringLocation().getLatitude() + " " + event.getTriggeringLocation().getLongitude() + " " + isGpsUsing);
            }
        }

    }

    /**
     * Returns true only when the GPS provider is on and the network provider is off; for example,
     * with both on it returns false. A provider whose check throws counts as disabled.
     */
    private static boolean isOnlyGpsEnable(Context context) {

        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        boolean networkLocationEnabled = false;
        boolean gpsLocationEnabled = false;

        try {
            gpsLocationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gpsLocationEnabled && !networkLocationEnabled;
    }

    /**
     * Cancels every active notification whose tag equals the automation id, matching by tag and
     * notification id together. getActiveNotifications exists only from API 23, so on older
     * versions nothing is cancelled.
     */
    private static void deleteNotifications(Automazione a, Context c) {
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            for (int i = 0; i < statusBarNotifications.length; i++) {
                String tag = statusBarNotifications[i].getTag();
                // Notifications without a tag are skipped, so only those posted with the
                // automation id as tag are removed.
                if (tag != null && tag.equals(a.getId())) {
                    notificationManager.cancel(tag, statusBarNotifications[i].getId());
                }
            }
        }
    }

    /**
     * Only the first triggering geofence is considered; if several fire in one event, the others
     * are not handled here.
     */
    private static String getGeofenceTransitionDetails(GeofencingEvent event) {
        String details = "";
        if (event.getTriggeringGeofences().size() > 0) {
            Geofence geofence = event.getTriggeringGeofences().get(0);
            details = geofence.getRequestId();
        }

        return details;
    }

    /**
     * Replaces the set with a new one holding every stored automation id, so each automation
     * counts as tracked until a fix or transition removes it. With no user, or no automations, the
     * set starts empty.
     */
    public static void init(Context context) {
        Utente user = Utils.getObjectFromPrefs(context, Utente.class);
        locationManagerMap = new HashSet<>();
        if (user != null && user.getAutomazioni() != null) {
            for (Automazione a : user.getAutomazioni()) {
                locationManagerMap.add(a.getId());
            }
        }
    }

    /**
     * Checks one fix against every automation, with distances in meters from Location.distanceTo.
     * Inside the automation's radius it fires the automation. Beyond the outer radius for the
     * running API level, OUTER_RADIUS_OREO on O and later and OUTER_RADIUS below, it marks an
     * exit. Between the two nothing happens. Either outcome removes the id and stops tracking once
     * the set is empty, without checking the power flag.
     */
    public static void updateStatusGeofence(Context context, Utente user, Location location, AnalyticsEvents analyticsEvents) {
        for (Automazione a : user.getAutomazioni()) {
            // The provider string only labels this Location; it is used to give distanceTo a point
            // at the automation's coordinates.
            Location locationAutomazione = new Location("automation_location");
            locationAutomazione.setLatitude(a.getLat());
            locationAutomazione.setLongitude(a.getLng());

            if (location != null)
                Log.d("Geofencing", "BubbleGeofenceManager: Automation " + a.getName() + " distance from me-> " + location.distanceTo(locationAutomazione));
            Log.d("Geofencing", "BubbleGeofenceManager: Automation radius = " + a.getRadius());
            // For example, with a radius of 100 and a distance of 40, this branch runs even if the
            // automation had already fired on an earlier fix.
            if (location.distanceTo(locationAutomazione) < a.getRadius()) {
                locationManagerMap.remove(a.getId());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }
                analyticsEvents.putEnterGeofenceEvent(LocalizationPrecisionType.HIGH_PRECISION, LocalizationType.INNER_GEOFENCE, a, user, location);


                ClavisNotificationFactory.gestisciAutomazione(a, context);


            } else if (location.distanceTo(locationAutomazione) > Const.OUTER_RADIUS_OREO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The exit analytics event here uses putExitGeofenceEvent, unlike the
                // high-precision variant.
                locationManagerMap.remove(a.getId());
                Utils.setExitedBefore(context, "exited_geofence_" + a.getAutomation());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }
                analyticsEvents.putExitGeofenceEvent(LocalizationPrecisionType.HIGH_PRECISION, LocalizationType.OUTER_GEOFENCE, a, user, location);


            } else if (location.distanceTo(locationAutomazione) > Const.OUTER_RADIUS && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below Android O the exit is recorded and tracking may stop, but no exit
                // analytics event is sent.
                locationManagerMap.remove(a.getId());
                Utils.setExitedBefore(context, "exited_geofence_" + a.getAutomation());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }

            }
        }
    }

    /**
     * Same distance rules and set handling as updateStatusGeofence. The difference is that exits
     * report through putExitGeofenceEventUpdateLocation, and they do so on both API branches.
     */
    public static void updateStatusGeofenceHighPrecision(Context context, Utente user, Location location, AnalyticsEvents analyticsEvents) {
        for (Automazione a : user.getAutomazioni()) {
            Location locationAutomazione = new Location("automation_location");
            locationAutomazione.setLatitude(a.getLat());
            locationAutomazione.setLongitude(a.getLng());

            if (location != null)
                Log.d("Geofencing", "BubbleGeofenceManager: Automation " + a.getName() + " distance from me-> " + location.distanceTo(locationAutomazione));
            Log.d("Geofencing", "BubbleGeofenceManager: Automation radius = " + a.getRadius());
            // Strictly less than the radius: a fix exactly on the boundary falls through to the
            // exit checks and usually matches none of them.
            if (location.distanceTo(locationAutomazione) < a.getRadius()) {
                locationManagerMap.remove(a.getId());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }
                analyticsEvents.putEnterGeofenceEvent(LocalizationPrecisionType.HIGH_PRECISION, LocalizationType.INNER_GEOFENCE, a, user, location);


                ClavisNotificationFactory.gestisciAutomazione(a, context);


            } else if (location.distanceTo(locationAutomazione) > Const.OUTER_RADIUS_OREO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Removing the id before the emptiness check lets this automation's own exit be
                // what stops tracking.
                locationManagerMap.remove(a.getId());
                Utils.setExitedBefore(context, "exited_geofence_" + a.getAutomation());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }
                analyticsEvents.putExitGeofenceEventUpdateLocation(LocalizationPrecisionType.HIGH_PRECISION, LocalizationType.OUTER_GEOFENCE, a, user, location);

            } else if (location.distanceTo(locationAutomazione) > Const.OUTER_RADIUS && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                locationManagerMap.remove(a.getId());
                Utils.setExitedBefore(context, "exited_geofence_" + a.getAutomation());
                if (locationManagerMap.isEmpty()) {
                    SmartLocation.with(context)
                            .location()
                            .stop();
                    Intent in = new Intent(context, LocationService.class);
                    context.stopService(in);

                }
                // Unlike the standard-precision method, an exit below Android O is also reported
                // to analytics.
                analyticsEvents.putExitGeofenceEventUpdateLocation(LocalizationPrecisionType.HIGH_PRECISION, LocalizationType.OUTER_GEOFENCE, a, user, location);

            }
        }
    }

}
