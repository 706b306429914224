/*
 * Processes geofence transition intents that GeofenceTransitionsReceiver queues, on a
 * JobIntentService worker. For each triggering geofence it reads the state stored in
 * MyApplication.CURRENT_TYPE_LOCALIZATION under the geofence's request id. It then hands the event
 * to BubbleGeofenceManager's outer or inner handler. Only the outer handler also receives
 * locationListener, whose fixes refresh the moving status and the geofence status of the saved
 * user. The listener reads the context field, which onHandleWork sets, so fixes are handled only
 * after a job has run.
 */
package service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import entita.LocalizationType;
import entita.Utente;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import it.valvabex.mykinggate.MyApplication;

import java.util.List;

import model.Utils;

import tool.AnalyticsEvents;

@SuppressLint("LongLogTag")
public class GeofenceTransitionsIntentService extends JobIntentService{

    /**
     * Assigned by locationListener on each fix, not when the service is created.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private AnalyticsEvents analyticsEvents;
    private Context context;
    private Location lastLocation;
    Runnable locationRunnable;
    /**
     * Created in the field initializer, so it uses the looper of the thread that constructs the
     * service.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("GeofenceTransitionsIntentService","onCreate");
    }

    /**
     * On each fix it stores a copy holding only latitude and longitude in lastLocation and updates
     * the moving status. It runs updateStatusGeofence when a user is found in preferences, then
     * schedules locationRunnable on handler 3000 ms later.
     */
    final OnLocationUpdatedListener locationListener =
            new OnLocationUpdatedListener() {
                @SuppressLint("LongLogTag")
                @Override
                public void onLocationUpdated(Location location) {
                    // A new AnalyticsEvents instance is built on every fix.
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    analyticsEvents = new AnalyticsEvents(mFirebaseAnalytics);
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    Log.i("GeofTransIS geofence", "Location changed");
                    Log.i("geofence accuracy", "Location changed accuracy=" + location.getAccuracy());
                    lastLocation = new Location("lastLocation");
                    lastLocation.setLatitude(latitude);
                    lastLocation.setLongitude(longitude);
                    Utils.updateStatusMoving(context, location);
                    Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
                    if (utente != null) {
                        BubbleGeofenceManager.updateStatusGeofence(context, utente, location, analyticsEvents);
                    }
                    Log.d("Geofencing", "locationListener onLocationUpdated: " + latitude + "," + longitude);
                    handler.postDelayed(locationRunnable, 3000);
                }
            };

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Stored for locationListener, which has no other way to reach a context.
        context = this;
        Log.d("Geofencing", "GeofenceTransitionsIntentService: onReceive start");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On an error event no geofence is processed; only the error code is logged.
        if (geofencingEvent.hasError()) {
            Log.e("Geofencing", "GeofenceTransitionsIntentService: Location Services error: " + geofencingEvent.getErrorCode());
        } else {
            // Get the list of geofences that triggered.
            List<Geofence> geos = geofencingEvent.getTriggeringGeofences();
            if (geos != null) {
                // The whole event is passed to the handler once per triggering geofence, so an
                // event with two geofences reaches the handlers twice.
                for (Geofence geo : geos) {

                    String requestId = geo.getRequestId();
                    Log.d("Geofencing", "GeofenceTransitionsIntentService: onReceive geofence requestId: " + requestId);

                    LocalizationType currentTypeLocalization = MyApplication.CURRENT_TYPE_LOCALIZATION.get(requestId);

                    // geofences without a known state are treated as outer
                    if (currentTypeLocalization == null)
                        currentTypeLocalization = LocalizationType.OUTER_GEOFENCE;
                    // in switch, we do an action based on current state
                    switch (currentTypeLocalization) {

                        case OUTER_GEOFENCE:
                            Log.d("Geofencing", "GeofenceTransitionsIntentService: onReceive geofence is in state OUTER_GEOFENCE");
                            // The application context is passed rather than the service, so what
                            // the handler keeps is not tied to this job's lifetime.
                            BubbleGeofenceManager.manageOuterGeofenceEvent(geofencingEvent, locationListener, getApplicationContext());
                            break;

                        case INNER_GEOFENCE:
                            Log.d("Geofencing", "GeofenceTransitionsIntentService: onReceive geofence is in state INNER_GEOFENCE");
                            BubbleGeofenceManager.manageInnerGeofenceEvent(geofencingEvent, getApplicationContext());
                            break;


                    }

                }
            }
        }

    }



    /**
     * The cast requires the app's Application class to be MyApplication.
     */
    public void publishOnTopic(String topic, String payload) {
        MyApplication myApplication = (MyApplication) getApplicationContext();
        myApplication.publishMessage(topic, payload);
    }
}
