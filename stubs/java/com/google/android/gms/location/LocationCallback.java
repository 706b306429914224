/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. Receives the updates FusedLocationProviderClient hands on. */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
