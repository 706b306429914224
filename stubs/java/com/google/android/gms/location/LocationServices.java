/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. Gives the application's geofencing and fused location
   clients (one of each per application, so geofences and updates outlive the caller that made them). */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    private static GeofencingClient geofencingClient;
    private static Context geofencingContext;
    private static FusedLocationProviderClient fusedLocationProviderClient;
    private static Context fusedContext;

    private LocationServices() {
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context appContext = applicationContext(context);
        if (geofencingClient == null || geofencingContext != appContext) {
            geofencingClient = new GeofencingClient(appContext);
            geofencingContext = appContext;
        }
        return geofencingClient;
    }

    public static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        Context appContext = applicationContext(context);
        if (fusedLocationProviderClient == null || fusedContext != appContext) {
            fusedLocationProviderClient = new FusedLocationProviderClient(appContext);
            fusedContext = appContext;
        }
        return fusedLocationProviderClient;
    }

    private static Context applicationContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
