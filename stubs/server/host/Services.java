package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Android host's part for the app's background components, which Robolectric records but does not run: the
 * services the app starts and stops (created and given onStartCommand, destroyed when stopped), and the jobs it
 * hands to JobScheduler (run as the scheduler does once a job is due: the JobService bound, the job started with
 * its parameters, the enqueued work handed out one item at a time, the service let go when the job is done).
 */
public final class Services {

    private static Application of;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    /** Stops the services the app asked to stop and starts those it asked to start. Returns the started ones' names. */
    public static List<String> run(Application app) {
        forget(app);
        List<String> started = new ArrayList<>();
        for (Intent stop = shadowOf(app).getNextStoppedService(); stop != null; stop = shadowOf(app).getNextStoppedService()) {
            ServiceController<? extends Service> c = running.remove(stop.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            String name = start.getComponent().getClassName();
            if (name.equals(MqttService.class.getName())) continue;   // runs already: Host.prepare bound it
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService(serviceClass(name), start).create();
                running.put(name, c);
            }
            c.withIntent(start).startCommand(0, ++startId);
            if (shadowOf(c.get()).isStoppedBySelf()) running.remove(name).destroy();
            started.add(name);
        }
        Host.idle();
        return started;
    }

    /** Whether a service of that class runs now. */
    public static boolean running(Application app, Class<? extends Service> cls) {
        forget(app);
        return running.containsKey(cls.getName());
    }

    /**
     * Runs the pending job with that id as JobScheduler does once it is due (a one-off job leaves the schedule).
     * Returns false when no such job is pending.
     */
    public static boolean runJob(Application app, int jobId) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) return false;
        if (!job.isPeriodic()) scheduler.cancel(jobId);
        List<JobWorkItem> work = JobQueue.take(jobId);
        AtomicBoolean done = new AtomicBoolean();
        Binder callbackBinder = new Binder();
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "dequeueWork":
                            synchronized (work) {
                                if (!work.isEmpty()) return work.remove(0);
                                done.set(true);   // the last work was dequeued: the scheduler ends the job
                                return null;
                            }
                        case "completeWork":
                            return true;
                        case "acknowledgeStartMessage":
                            if (!(Boolean) args[1]) done.set(true);   // onStartJob returned false: nothing goes on
                            return null;
                        case "jobFinished":
                            done.set(true);
                            return null;
                        case "asBinder":
                            return callbackBinder;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "JobCallback " + jobId;
                        default:
                            return null;
                    }
                });
        callbackBinder.attachInterface(callback, "android.app.job.IJobCallback");
        JobParameters params = new JobParameters(callbackBinder, null, jobId, job.getExtras(), job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, job.isExpedited(), job.isUserInitiated(), null, null, null);
        ServiceController<? extends Service> c = Robolectric.buildService(serviceClass(job.getService().getClassName())).create();
        IBinder binder = c.get().onBind(new Intent().setComponent(job.getService()));
        try {
            IJobService.Stub.asInterface(binder).startJob(params);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        boolean finished = Host.waitFor(done::get, 10000);
        c.destroy();
        Host.idle();
        return finished;
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Application app) {
        if (of != app) {
            running.clear();
            of = app;
        }
    }
}
