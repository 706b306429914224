package host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's JobScheduler as Robolectric plays it, keeping also the work items enqueued for a job (Robolectric's
 * own shadow drops them), so that {@link Services#runJob} can hand them to the job as the scheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Map<Integer, List<JobWorkItem>> work = new HashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.computeIfAbsent(job.getId(), id -> new ArrayList<>()).add(item);
        }
        return super.enqueue(job, item);
    }

    /** The work enqueued for the job, taken out of the queue. */
    static List<JobWorkItem> take(int jobId) {
        synchronized (work) {
            List<JobWorkItem> items = work.remove(jobId);
            return items == null ? new ArrayList<>() : items;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (work) {
            work.clear();
        }
    }
}
