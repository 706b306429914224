/*
 * On every broadcast it receives, and only on API 21 and later, it schedules the job through
 * Utils.scheduleJob. It then starts LocationService when a cable is connected and Utils.isMoving
 * is set. Otherwise it records power as disconnected and stops the service. BubbleGeofenceManager
 * reads that power flag before it stops tracking on an inner geofence entry.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import model.Utils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("BootReceiver", "schedule job for geofence");
            Utils.scheduleJob(context);
            if (Utils.isCableConnected(context) && Utils.isMoving) {
                Utils.setPowerConnected(true);
                Intent in = new Intent(context, LocationService.class);
                // From Android O on, a service started from the background must go through
                // startForegroundService, so the call is chosen by API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(in);
                } else {
                    context.startForegroundService(in);
                }

            } else {
                Utils.setPowerConnected(false);
                Intent in = new Intent(context, LocationService.class);
                context.stopService(in);
            }
        }

    }

}
