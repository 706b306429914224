package service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.valvabex.mykinggate.R;

import tool.AnalyticsEvents;

/**
 * Servizio in primo piano della modalità navigazione (avviato da BubbleGeofenceManager all'ingresso
 * nel geofence esterno e da BootReceiver col cavo collegato e in movimento). Chiede la posizione al
 * fused location provider e la consegna a LocationListenerCallback, che scarta i fix poco precisi e
 * aggiorna movimento e geofence in alta precisione.
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";
    private static final String CHANNEL_ID = "location_service_channel";
    private static final int NOTIFICATION_ID = 4312;
    /**
     * Same update intervals as MyApplication's location request, in milliseconds.
     */
    private static final long INTERVAL = 6000;
    private static final long FASTEST_INTERVAL = 3000;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationListenerCallback locationCallback;
    private boolean aggiornamentiAttivi;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationListenerCallback(this, new AnalyticsEvents(FirebaseAnalytics.getInstance(this)));
    }

    /**
     * Goes to the foreground on every start, as each startForegroundService requires, then starts
     * the updates once. Without a location permission, or when the request fails, there is nothing
     * to follow and the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());

        if (!aggiornamentiAttivi) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "no location permission: stop");
                stopSelf();
                return START_NOT_STICKY;
            }
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL);
            aggiornamentiAttivi = true;
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "requestLocationUpdates failed: stop", e);
                            aggiornamentiAttivi = false;
                            stopSelf();
                        }
                    });
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(R.drawable.clavis)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (aggiornamentiAttivi) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            aggiornamentiAttivi = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
