package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import it.valvabex.mykinggate.MyApplication;

/**
 * Avviato da ConnectivityChangeReceiver quando la rete torna: se il client MQTT non è connesso lo
 * riconnette con MyApplication.startConnectionMqtt, poi si ferma.
 */
public class ServiceRestartMqtt extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyApplication myApplication = (MyApplication) getApplication();
        // A connected client is kept: startConnectionMqtt would build a second one next to it.
        boolean connected;
        try {
            connected = myApplication.isMqttConnected();
        } catch (IllegalArgumentException closed) {
            // closeConnection (MainActivity.onDestroy) left a client the MQTT service no longer knows.
            connected = false;
        }
        if (!connected) {
            Log.i("ServiceRestartMqtt", "restart mqtt");
            myApplication.startConnectionMqtt();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
