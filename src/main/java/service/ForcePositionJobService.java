package service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import entita.LocalizationType;

import it.valvabex.mykinggate.MyApplication;

/**
 * Job programmato da Utils.scheduleJob (BootReceiver, "schedule job for geofence"): all'avvio
 * registra di nuovo i geofence delle automazioni salvate, che il sistema perde al riavvio, con
 * MyApplication.listenerPosition sull'anello esterno.
 */
public class ForcePositionJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("ForcePositionJobService", "onStartJob: register geofences");
        MyApplication myApplication = (MyApplication) getApplication();
        // listenerPosition does its work on its own thread, so nothing is left running for this
        // job: returning false tells the scheduler the job is finished.
        myApplication.listenerPosition(LocalizationType.OUTER_GEOFENCE);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing to stop or reschedule.
        return false;
    }
}
