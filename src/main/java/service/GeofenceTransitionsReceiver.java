/*
 * Receives geofence transition broadcasts and hands the intent straight to
 * GeofenceTransitionsIntentService through JobIntentService.enqueueWork, so the processing runs
 * outside onReceive's short time limit.
 */
package service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.firebase.analytics.FirebaseAnalytics;

import tool.AnalyticsEvents;

@SuppressLint("LongLogTag")
public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    /**
     * JobIntentService requires the same job id for every enqueue to one service class.
     */
    private static final int JOB_ID = 2343;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AnalyticsEvents analyticsEvents;
    private Context context;
    private Location lastLocation;
    Runnable locationRunnable;

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsIntentService.enqueueWork(context, GeofenceTransitionsIntentService.class, JOB_ID, intent);
    }

}
