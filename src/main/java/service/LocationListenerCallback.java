/*
 * Receives fused location results and drops fixes whose accuracy is 600 m or worse. For each
 * remaining fix it broadcasts latitude, longitude and provider within this app's package. It then
 * updates the moving status and the high-precision geofence status of the user stored in
 * preferences.
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import entita.Utente;

import model.Utils;

import tool.AnalyticsEvents;

public class LocationListenerCallback extends LocationCallback {

    public static final String BROADCAST_ACTION = "Hello World";
    /**
     * Accuracy radius in meters; a fix must be strictly below it, so 599.9 passes and 600 is
     * dropped.
     */
    public static final int MIN_ACCURACY_GPS = 600;
    private final Intent intent;
    private final Context context;
    private final AnalyticsEvents analyticsEvents;


    public LocationListenerCallback(Context context,AnalyticsEvents analyticsEvents) {
        this.context = context;
        this.analyticsEvents = analyticsEvents;
        // One Intent is reused, and each accepted fix overwrites its extras before sending.
        intent = new Intent(BROADCAST_ACTION);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the last location of each result batch is examined.
        Location location_new = locationResult.getLastLocation();
        Log.i("geofence *******", "Location changed");
        Log.i("geofence accuracy", "Location changed accuracy=" + location_new.getAccuracy());
        if(location_new.getAccuracy()<MIN_ACCURACY_GPS) {
            intent.putExtra("Latitude", location_new.getLatitude());
            intent.putExtra("Longitude", location_new.getLongitude());
            intent.putExtra("Provider", location_new.getProvider());
            context.sendBroadcast(intent);
            Utils.updateStatusMoving(context, location_new);
            Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
            if (utente != null) {
                BubbleGeofenceManager.updateStatusGeofenceHighPrecision(context, utente, location_new, analyticsEvents);
            }
        }
    }

}
