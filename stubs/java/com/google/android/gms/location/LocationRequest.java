/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. How often and from which providers FusedLocationProviderClient
   asks Android's LocationManager for updates. */
package com.google.android.gms.location;

public final class LocationRequest {

    /** GPS and network providers; any other priority uses the network provider (GPS when there is none). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long intervalMillis = 60 * 60 * 1000L;
    long fastestIntervalMillis = -1;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }

    /** The shortest time between two updates handed to LocationManager. */
    long minTimeMillis() {
        return fastestIntervalMillis >= 0 ? Math.min(fastestIntervalMillis, intervalMillis) : intervalMillis;
    }
}
