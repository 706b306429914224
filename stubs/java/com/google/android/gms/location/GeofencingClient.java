/* Stand-in for Google Play services location (com.google.android.gms.location): plain replacement for what
   only the Google Play services app provides. Keeps the geofences it is given and, watching Android's
   LocationManager (GPS and network providers, main looper), sends their PendingIntent when a location
   crosses into or out of a geofence circle (and after the loitering delay inside, for dwell). */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks added geofences in the app's own process. addGeofences stores an Entry per geofence and
 * starts one LocationManager listener on the main looper. Each location goes through onLocation:
 * first the last known one right after adding, then every update. onLocation compares each entry's
 * inside state with its previous one, groups enter and exit crossings per PendingIntent, and sends
 * them with GeofencingEvent's extras outside the lock. Dwell is sent later from scheduleDwell,
 * only if the stay counter is unchanged. Expired entries and those whose PendingIntent is
 * cancelled are dropped, and the listener is removed once no entry is left.
 */
public final class GeofencingClient {

    private static final String TAG = "GeofencingClient";

    /** A registered geofence and what is known of the device's position towards it. */
    private static final class Entry {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long addedAt;
        /** null until a first location has been checked against it. */
        Boolean inside;
        /** Bumped on each enter, so a pending dwell check of an earlier stay is dropped. */
        int stay;

        Entry(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.addedAt = SystemClock.elapsedRealtime();
        }

        boolean expired(long now) {
            return geofence.expirationDuration >= 0 && now - addedAt > geofence.expirationDuration;
        }

        boolean reports(int transition) {
            return (geofence.transitionTypes & transition) != 0;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Entry> entries = new ArrayList<>();
    private final LocationListener locationListener = this::onLocation;
    private boolean watching;
    /** The last location checked, reported with a dwell transition. */
    private Location lastLocation;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Adds the request's geofences (a geofence with the request id of one already kept replaces it) and
     * watches the location for them. Fails with the SecurityException when location may not be read.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        List<Entry> added = new ArrayList<>();
        synchronized (this) {
            for (Geofence geofence : request.geofences) {
                removeEntries(geofence.requestId, null);
                Entry entry = new Entry(geofence, pendingIntent, request.initialTrigger);
                entries.add(entry);
                added.add(entry);
            }
            try {
                startWatching();
            } catch (SecurityException e) {
                entries.removeAll(added);
                stopWatchingIfIdle();
                return Task.forException(e);
            }
        }
        final Location lastKnown = LocationProviders.lastKnownLocation(locationManager);
        if (lastKnown != null) {
            mainHandler.post(() -> onLocation(lastKnown));
        }
        return Task.forResult(null);
    }

    /** Removes every geofence added with this PendingIntent. */
    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        removeEntries(null, pendingIntent);
        stopWatchingIfIdle();
        return Task.forResult(null);
    }

    private void removeEntries(String requestId, PendingIntent pendingIntent) {
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if ((requestId != null && requestId.equals(entry.geofence.requestId))
                    || (pendingIntent != null && pendingIntent.equals(entry.pendingIntent))) {
                iterator.remove();
            }
        }
    }

    private void startWatching() {
        if (!watching) {
            // Geofences here are watched only by this listener in the app's own process, so they
            // stop reporting once the process ends. Google Play services instead monitors them
            // outside the app and keeps sending the PendingIntent.
            watching = LocationProviders.requestUpdates(locationManager, LocationProviders.GPS_AND_NETWORK, 0L,
                    locationListener, Looper.getMainLooper());
        }
    }

    private void stopWatchingIfIdle() {
        if (watching && entries.isEmpty()) {
            locationManager.removeUpdates(locationListener);
            watching = false;
        }
    }

    /** Checks the location against each geofence and sends one intent per PendingIntent and transition crossed. */
    private void onLocation(Location location) {
        Map<PendingIntent, List<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<String>> exited = new LinkedHashMap<>();
        synchronized (this) {
            lastLocation = location;
            long now = SystemClock.elapsedRealtime();
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (entry.expired(now)) {
                    iterator.remove();
                    continue;
                }
                boolean inside = isInside(entry.geofence, location);
                Boolean before = entry.inside;
                entry.inside = inside;
                if (before == null) {
                    if (inside && (entry.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                            && entry.reports(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                        collect(entered, entry);
                    }
                    if (inside && (entry.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0) {
                        scheduleDwell(entry);
                    }
                    if (!inside && (entry.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0
                            && entry.reports(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                        collect(exited, entry);
                    }
                } else if (inside && !before) {
                    if (entry.reports(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                        collect(entered, entry);
                    }
                    scheduleDwell(entry);
                } else if (!inside && before) {
                    entry.stay++;
                    if (entry.reports(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                        collect(exited, entry);
                    }
                }
            }
            stopWatchingIfIdle();
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    /** After the loitering delay, reports dwell if the device has stayed inside since this enter. */
    private void scheduleDwell(final Entry entry) {
        if (!entry.reports(Geofence.GEOFENCE_TRANSITION_DWELL)) {
            return;
        }
        final int stay = ++entry.stay;
        mainHandler.postDelayed(() -> {
            Location location;
            synchronized (this) {
                if (!entries.contains(entry) || entry.stay != stay || !Boolean.TRUE.equals(entry.inside)) {
                    return;
                }
                location = lastLocation;
            }
            Map<PendingIntent, List<String>> dwelling = new LinkedHashMap<>();
            collect(dwelling, entry);
            send(dwelling, Geofence.GEOFENCE_TRANSITION_DWELL, location);
        }, entry.geofence.loiteringDelay);
    }

    private static boolean isInside(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.radius;
    }

    private static void collect(Map<PendingIntent, List<String>> groups, Entry entry) {
        List<String> requestIds = groups.get(entry.pendingIntent);
        if (requestIds == null) {
            requestIds = new ArrayList<>();
            groups.put(entry.pendingIntent, requestIds);
        }
        requestIds.add(entry.geofence.requestId);
    }

    private void send(Map<PendingIntent, List<String>> groups, int transition, Location location) {
        for (Map.Entry<PendingIntent, List<String>> group : groups.entrySet()) {
            Intent extras = new Intent();
            extras.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            extras.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(group.getValue()));
            extras.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                group.getKey().send(context, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "PendingIntent cancelled, its geofences are dropped", e);
                synchronized (this) {
                    removeEntries(null, group.getKey());
                    stopWatchingIfIdle();
                }
            }
        }
    }
}
