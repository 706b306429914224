package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.HttpRichieste;
import entita.Utente;
import host.Host;
import host.HostRunner;
import model.Utils;
import standin.Sharing;
import standin.StandIn;

/** Shared base: the app as Android would run it (HostRunner, Host) against a fresh stand-in server. */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

    protected final StandIn server = StandIn.start();
    protected MyApplication app;

    /** Each test is a new run of the app: what a process keeps in static fields is not there yet. */
    @Before
    public void prepareHost() throws ReflectiveOperationException {
        server.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Host.prepare(app);
        HttpRichieste.utente = null;
        Utils.isMoving = false;
        staticField(tool.ConnectionManager.class, "ourInstance").set(null, null);
        ((Map<?, ?>) staticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        ((Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
    }

    /** As when the app's process ends: its MQTT session ends, the HTTP requests still queued go with it. */
    @After
    public void processEnds() throws ReflectiveOperationException {
        // What the app has out comes back to it in this run, not in the next test's (app statics stay in between).
        Host.waitFor(() -> !server.busy() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000);
        Host.waitFor(() -> false, 100);
        app.closeConnection();
        Field instance = staticField(backend.SingletonRequest.class, "instance");
        Object requests = instance.get(null);
        if (requests == null) return;
        Field queue = backend.SingletonRequest.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        com.android.volley.RequestQueue q = (com.android.volley.RequestQueue) queue.get(requests);
        q.cancelAll(request -> true);
        q.stop();
        instance.set(null, null);
    }

    private static Field staticField(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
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
        MainActivity main = logsIn(mail);
        Host.advance(500);
        return main;
    }

    /** Logs in through the login screen with the stand-in's account of that address (password "segreta"). */
    protected MainActivity logsIn(String mail) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, "edit_email", mail);
        type(login, "edit_password", "segreta");
        tap(login, "Accedi");
        return (MainActivity) awaitNext();
    }

    /**
     * A coupon for that many user slots, bought: a purchase, which no stand-in makes; only a test puts a bought
     * coupon on the server. Returns its code.
     */
    @SuppressWarnings("unchecked")
    protected String couponBought(int users) throws ReflectiveOperationException {
        Field coupons = Sharing.class.getDeclaredField("coupons");
        coupons.setAccessible(true);
        String code = "BOUGHT" + System.nanoTime();
        ((Map<String, Integer>) coupons.get(Sharing.get())).put(code, users);
        return code;
    }

    /** The owner has redeemed a bought coupon for that many more users of the automation, from his phone. */
    protected void slotsBought(String ownerMail, String automationId, int users) throws ReflectiveOperationException {
        assertEquals(200, server.callAs(ownerMail, "POST", "/coupon/" + couponBought(users), "{\"automation\":\"" + automationId + "\"}"));
    }

    /** Lets virtual time pass in small steps while HTTP and MQTT work, until the condition holds. */
    protected boolean until(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 500) {
            if (Host.waitFor(condition, 30)) return true;
            Host.advance(500);
        }
        return Host.waitFor(condition, 5000);   // real time more for a slow machine's HTTP and MQTT
    }

    /** The text of the QR code on screen, read as a phone camera would. */
    protected String qrShown(Activity activity) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) Host.find(activity, "image")).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /**
     * Lets the app's work finish, time passing as for a user looking at the screen: until the stand-in has had no
     * new call for half a second and the broker has the stored user's subscriptions (its own topic and each
     * automation's).
     */
    protected void settle() {
        int calls;
        do {
            calls = server.requests.size();
            Host.advance(250);
            Host.waitFor(() -> false, 250);
        } while (server.requests.size() != calls);
        Utente user = Utils.getObjectFromPrefs(app, Utente.class);
        if (user == null) return;
        for (int i = 0; i < 50 && !(server.broker.subscribed.contains("user_" + user.getId())
                && user.getAutomazioni().stream().allMatch(a -> server.broker.subscribed.contains("automation_" + a.getAutomation()))); i++) {
            Host.advance(100);
            Host.waitFor(() -> false, 100);
        }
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
