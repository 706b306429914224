/*
 * Sends usage events to Firebase Analytics for geofence entry and exit, single location updates,
 * shown semi-automatic notifications and automatic open commands. Every put method fills a fresh
 * Bundle with the automation's id and name, its radius, the user's id_binary and a millisecond
 * timestamp from getCurrentTimeStamp. The geofence and location variants also add precision and
 * localization type, plus provider, coordinates and accuracy when a Location is given. Each method
 * then sets the analytics user id and logs the bundle under a fixed event name. The only state is
 * the FirebaseAnalytics instance from the constructor, so calls can come in any order.
 */
package tool;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import entita.Automazione;
import entita.LocalizationPrecisionType;
import entita.LocalizationType;
import entita.Utente;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AnalyticsEvents {

    private final static String TAG = "AnalyticsEvents";

    /**
     * Target of every setUserId and logEvent call; a null instance makes each put method throw
     * once its bundle is built.
     */
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * These values are the event names that appear in analytics reports; UPDATE_LOCATION_GEOFENCE
     * is logged as "SINGLE_UPDATE_LOCATION", not under its constant's name.
     */
    private final static String ENTER_GEOFENCE = "ENTER_GEOFENCE";
    private final static String EXIT_GEOFENCE = "EXIT_GEOFENCE";
    private final static String UPDATE_LOCATION_GEOFENCE = "SINGLE_UPDATE_LOCATION";
    private final static String NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN";
    private final static String AUTOMATIC_OPEN_COMMAND = "AUTOMATIC_OPEN_COMMAND";

    //common fields
    private final static String AUTOMATION = "AUTOMATION";
    /**
     * RADIUS, USER and DATE, together with AUTOMATION, are written by every put method.
     */
    private final static String RADIUS = "RADIUS";
    private final static String USER = "USER";
    private final static String DATE = "DATE";

    //specific fields
    private final static String PRECISION = "PRECISION";
    /**
     * Written only by the geofence and location-update methods; PROVIDER through ACCURACY are
     * added only when a Location is passed.
     */
    private final static String LOCALIZATION_TYPE = "LOCALIZATION_TYPE";
    private final static String PROVIDER = "PROVIDER";
    private final static String LOCATION_LAT = "LATITUDE";
    private final static String LOCATION_LNG = "LONGITUDE";
    private final static String ACCURACY = "ACCURACY";

    public AnalyticsEvents(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    public  void putEnterGeofenceEvent(LocalizationPrecisionType precisionType,
                                            LocalizationType localizationType,
                                            Automazione automazione,
                                            Utente utente,
                                            Location location) {

        // A missing automation or user drops the event with no log call. precisionType and
        // localizationType are not checked, and toString is called on both, so they must be
        // non-null.
        if (automazione == null || utente == null) return;

        // Taken before the bundle is filled, so DATE records when the method was called, in the
        // device's default time zone.
        String currentTimeStamp = getCurrentTimeStamp();
        Bundle bundle = new Bundle();
        // ITEM_ID and ITEM_NAME are Firebase's standard parameter keys, so the automation shows up
        // in item-based reports as well as under the custom AUTOMATION key.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, automazione.getAutomation());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, automazione.getName());
        bundle.putString(PRECISION, precisionType.toString());
        bundle.putString(LOCALIZATION_TYPE, localizationType.toString());
        bundle.putString(AUTOMATION, automazione.getName());
        bundle.putDouble(RADIUS, automazione.getRadius());
        bundle.putString(USER, utente.getId_binary());
        bundle.putString(DATE, currentTimeStamp);
        // Without a fix, the four location keys are left out rather than written as zeros.
        if (location != null) {
            bundle.putString(PROVIDER, location.getProvider());
            bundle.putDouble(LOCATION_LAT, location.getLatitude());
            bundle.putDouble(LOCATION_LNG, location.getLongitude());
            // Location.getAccuracy returns a float, which is widened to double here.
            bundle.putDouble(ACCURACY, location.getAccuracy());
        }

        // setUserId acts on the shared analytics instance, so this id also applies to any later
        // events until it is changed.
        firebaseAnalytics.setUserId(utente.getId_binary());
        firebaseAnalytics.logEvent(ENTER_GEOFENCE, bundle);

        Log.d(TAG, "putEnterGeofenceEvent");
    }

    /**
     * Builds the same bundle as putEnterGeofenceEvent and differs only in the event name; keys
     * added to one should be added to the other.
     */
    public  void putExitGeofenceEvent(LocalizationPrecisionType precisionType,
                                          LocalizationType localizationType,
                                          Automazione automazione,
                                          Utente utente,
                                          Location location) {

        if (automazione == null || utente == null) return;

        String currentTimeStamp = getCurrentTimeStamp(); Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, automazione.getAutomation());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, automazione.getName());
        bundle.putString(PRECISION, precisionType.toString());
        bundle.putString(LOCALIZATION_TYPE, localizationType.toString());
        bundle.putString(AUTOMATION, automazione.getName());
        bundle.putDouble(RADIUS, automazione.getRadius());
        bundle.putString(USER, utente.getId_binary());
        bundle.putString(DATE, currentTimeStamp);
        if (location != null) {
            bundle.putString(PROVIDER, location.getProvider());
            bundle.putDouble(LOCATION_LAT, location.getLatitude());
            bundle.putDouble(LOCATION_LNG, location.getLongitude());
            bundle.putDouble(ACCURACY, location.getAccuracy());
        }

        firebaseAnalytics.setUserId(utente.getId_binary());
        firebaseAnalytics.logEvent(EXIT_GEOFENCE, bundle);

        Log.d(TAG, "putExitGeofenceEvent");
    }

    /**
     * Carries only the common fields, with no precision, localization type or location.
     */
    public  void putShowNotificationSemiAutomaticEvent(Automazione automazione, Utente utente) {

        if (automazione == null || utente == null) return;

        String currentTimeStamp = getCurrentTimeStamp();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, automazione.getAutomation());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, automazione.getName());
        bundle.putString(AUTOMATION, automazione.getName());
        bundle.putDouble(RADIUS, automazione.getRadius());
        bundle.putString(USER, utente.getId_binary());
        bundle.putString(DATE, currentTimeStamp);
        firebaseAnalytics.setUserId(utente.getId_binary());
        firebaseAnalytics.logEvent(NOTIFICATION_SHOWN, bundle);

        Log.d(TAG, "putShowNotificationSemiAutomaticEvent");
    }

    /**
     * Same fields as the notification event. There is no early return here, so automazione and
     * utente must both be non-null.
     */
    public  void putOpenCommandEvent(Automazione automazione,Utente utente) {

        String currentTimeStamp = getCurrentTimeStamp();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, automazione.getAutomation());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, automazione.getName());
        bundle.putString(AUTOMATION, automazione.getName());
        bundle.putDouble(RADIUS, automazione.getRadius());
        bundle.putString(USER, utente.getId_binary());
        bundle.putString(DATE, currentTimeStamp);
        firebaseAnalytics.setUserId(utente.getId_binary());
        firebaseAnalytics.logEvent(AUTOMATIC_OPEN_COMMAND, bundle);

        Log.d(TAG, "putOpenCommandEvent");
    }

    /**
     * Creates a new SimpleDateFormat on each call, so no formatter is shared between threads. The
     * pattern uses a 24-hour clock with zero-padded milliseconds; for example, 2:05:09 pm and 7 ms
     * gives the time part "14:05:09.007".
     */
    public String getCurrentTimeStamp(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = dateFormat.format(now);
        return strDate;
    }

    /**
     * Logs SINGLE_UPDATE_LOCATION with the same fields as the exit event. There is no null guard,
     * so every argument except location must be non-null.
     */
    public void putExitGeofenceEventUpdateLocation(LocalizationPrecisionType precisionType,
                                                            LocalizationType localizationType,
                                                            Automazione automazione,
                                                            Utente utente,
                                                            Location location) {
        String currentTimeStamp = getCurrentTimeStamp();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, automazione.getAutomation());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, automazione.getName());
        bundle.putString(PRECISION, precisionType.toString());
        bundle.putString(LOCALIZATION_TYPE, localizationType.toString());
        bundle.putString(AUTOMATION, automazione.getName());
        bundle.putDouble(RADIUS, automazione.getRadius());
        bundle.putString(USER, utente.getId_binary());
        bundle.putString(DATE, currentTimeStamp);

        if (location != null) {
            bundle.putString(PROVIDER, location.getProvider());
            bundle.putDouble(LOCATION_LAT, location.getLatitude());
            bundle.putDouble(LOCATION_LNG, location.getLongitude());
            bundle.putDouble(ACCURACY, location.getAccuracy());
        }

        firebaseAnalytics.setUserId(utente.getId_binary());
        firebaseAnalytics.logEvent(UPDATE_LOCATION_GEOFENCE, bundle);

        Log.d(TAG, "putExitGeofenceEvent");
    }
}
