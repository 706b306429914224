/* Stand-in for smart-location-lib (io.nlopez.smartlocation, not served by any registry):
   SmartLocation.with(context).location().start(listener) / stop(), handed on to Android's LocationManager
   (updates from the GPS and network providers, delivered on the main looper). */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public final class SmartLocation {

    private static final String TAG = "SmartLocation";

    /** One per application, so that stop() from a new with(context) chain ends what start() began. */
    private static SmartLocation instance;

    private final Context context;
    private final LocationControl locationControl;

    private SmartLocation(Context context) {
        this.context = context;
        this.locationControl = new LocationControl(context);
    }

    public static synchronized SmartLocation with(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new SmartLocation(appContext);
        }
        return instance;
    }

    public LocationControl location() {
        return locationControl;
    }

    /** Location updates of one application: at most one listener at a time. */
    public static final class LocationControl {

        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        private final LocationManager locationManager;
        private LocationListener activeListener;

        private LocationControl(Context context) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /** Starts updates for the listener, replacing any listener started before. */
        public synchronized void start(final OnLocationUpdatedListener listener) {
            stop();
            LocationListener locationListener = location -> listener.onLocationUpdated(location);
            boolean requested = false;
            for (String provider : PROVIDERS) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                try {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException e) {
                    Log.w(TAG, "no permission for provider " + provider, e);
                }
            }
            if (requested) {
                activeListener = locationListener;
            }
        }

        public synchronized void stop() {
            if (activeListener != null) {
                locationManager.removeUpdates(activeListener);
                activeListener = null;
            }
        }
    }
}
