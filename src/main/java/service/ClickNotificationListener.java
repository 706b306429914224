/*
 * Handles the open button of the notification built in
 * ClavisNotificationFactory.loadNotificationImage. It reads the automation from the "automazione"
 * extra and publishes "1" on "fromApp/<id>", the same command the automatic path sends.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import entita.Automazione;

import it.valvabex.mykinggate.MyApplication;

public class ClickNotificationListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Automazione automazione = (Automazione) intent.getExtras().get("automazione");
        Log.i("ClickNotificationListener",automazione.getName());
        ((MyApplication)context.getApplicationContext()).publishMessage("fromApp/"+automazione.getId(), "1");
    }
}
