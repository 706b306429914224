package it.valvabex.mykinggate;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.HostRunner;
import standin.StandIn;

/** Shared base: the app as Android would run it (HostRunner, Host) against a fresh stand-in server. */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

    protected final StandIn server = StandIn.start();
    protected MyApplication app;

    @Before
    public void prepareHost() {
        server.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Host.prepare(app);
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        Host.idle();
        return activity;
    }

    /** The activity the app asked to start, started. */
    protected Activity next() {
        Activity next = Host.startNext(app);
        assertNotNull("no activity was started", next);
        return next;
    }

    protected void tap(Activity activity, String idOrText) {
        View v = Host.find(activity, idOrText);
        assertNotNull("nothing to tap: " + idOrText, v);
        Host.tap(v);
    }
}
