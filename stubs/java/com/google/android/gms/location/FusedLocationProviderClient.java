/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. Hands location requests on to Android's LocationManager:
   updates from its GPS and network providers (network only unless high accuracy is asked for) reach
   the LocationCallback on the given looper. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {

    private static final String[] NETWORK_ONLY = {LocationManager.NETWORK_PROVIDER};
    private static final String[] GPS_ONLY = {LocationManager.GPS_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts updates for callback on looper (the calling thread's looper when null), replacing earlier ones. */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeListener(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        Looper deliveryLooper = looper != null ? looper : Looper.myLooper();
        if (deliveryLooper == null) {
            return Task.forException(new IllegalStateException("No looper given and the calling thread has none"));
        }
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationProviders.GPS_AND_NETWORK : NETWORK_ONLY;
        try {
            boolean requested = LocationProviders.requestUpdates(locationManager, providers, request.minTimeMillis(), listener, deliveryLooper);
            if (!requested) {
                requested = LocationProviders.requestUpdates(locationManager, GPS_ONLY, request.minTimeMillis(), listener, deliveryLooper);
            }
            if (!requested) {
                return Task.forException(new IllegalStateException("No location provider"));
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Task.forException(e);
        }
        listeners.put(callback, listener);
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return Task.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
