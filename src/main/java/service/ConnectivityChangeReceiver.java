/*
 * Starts ServiceRestartMqtt on each connectivity broadcast where Utils.isOnline reports true; when
 * offline it only logs.
 */
package service;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import model.Utils;

public class ConnectivityChangeReceiver extends BroadcastReceiver implements View.OnClickListener {

    Dialog dialogNoConnection;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Utils.isOnline(context) == true) {
            Log.i("ConnectivityChangeReceiver", "connect");
            context.startService(new Intent(context, ServiceRestartMqtt.class));
        } else {
            Log.i("ConnectivityChangeReceiver", "disconnect");
        }
    }

    @Override
    public void onClick(View view) {
        // Dismisses dialogNoConnection only once the device is online again, so a click while
        // offline leaves the dialog showing.
        if (Utils.isOnline(view.getContext()) == true) {
            dialogNoConnection.dismiss();
        }
    }
}
