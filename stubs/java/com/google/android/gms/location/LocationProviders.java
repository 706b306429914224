/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. How the stand-in clients use Android's LocationManager. */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

final class LocationProviders {

    static final String[] GPS_AND_NETWORK = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationProviders() {
    }

    /**
     * Registers listener with each of the providers that exists, on looper.
     * Returns false when none exists; throws SecurityException without the location permission.
     */
    static boolean requestUpdates(LocationManager locationManager, String[] providers, long minTimeMillis,
                                  LocationListener listener, Looper looper) {
        boolean requested = false;
        for (String provider : providers) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, minTimeMillis, 0f, listener, looper);
                requested = true;
            }
        }
        return requested;
    }

    /** The newest of the GPS and network providers' last known locations, or null. */
    static Location lastKnownLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : GPS_AND_NETWORK) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
