package it.valvabex.mykinggate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.HttpRichieste;
import host.Host;
import host.HostRunner;
import standin.StandIn;

/** Shared base: the app as Android would run it (HostRunner, Host) against a fresh stand-in server. */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

    protected final StandIn server = StandIn.start();
    protected MyApplication app;

    /** Each test is a new run of the app: what a process keeps in static fields is not there yet. */
    @Before
    public void prepareHost() {
        server.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Host.prepare(app);
        HttpRichieste.utente = null;
    }

    /** As when the app's process ends: its MQTT session ends too. */
    @After
    public void processEnds() {
        app.closeConnection();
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

    protected void type(Activity activity, String id, String text) {
        ((TextView) Host.find(activity, id)).setText(text);
    }

    /** Waits for the app to ask for another activity (network work runs meanwhile) and starts it. */
    protected Activity awaitNext() {
        assertTrue("no activity was started", Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return next();
    }

    /** Logs in through the login screen with a confirmed account made on the stand-in; returns the main screen. */
    protected MainActivity login(String mail) {
        server.addUser(mail, "segreta", "Anna", "Rossi");
        LoginActivity login = launch(LoginActivity.class);
        type(login, "edit_email", mail);
        type(login, "edit_password", "segreta");
        tap(login, "Accedi");
        MainActivity main = (MainActivity) awaitNext();
        Host.advance(500);
        return main;
    }

    /** Lets the app's network work finish: until the stand-in has had no new call for half a second. */
    protected void settle() {
        int calls;
        do {
            calls = server.requests.size();
            Host.waitFor(() -> false, 500);
        } while (server.requests.size() != calls);
    }

    protected String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected void tap(Activity activity, String idOrText) {
        View v = Host.find(activity, idOrText);
        assertNotNull("nothing to tap: " + idOrText, v);
        Host.tap(v);
    }
}
