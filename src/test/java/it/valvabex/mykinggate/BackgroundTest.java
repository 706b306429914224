/*
 * Robolectric tests of the app's background work: outer geofences registered after login, location
 * tracking inside them, what each automation mode does on arrival, the five-minute reopen window,
 * rescheduling at boot, MQTT coming back with the network, and the main screen's dialogs, prompts
 * and tutorials. Most tests seed the fake server through anna() or server calls, log in with in(),
 * then move the phone with at() or arrive(). They read the outcome from broadcasts addressed to
 * GeofenceTransitionsReceiver, from the broker's received list, or from active notifications.
 * anna() must run before any check that uses the shared field gate.
 */
package it.valvabex.mykinggate;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import entita.Utente;
import host.Host;
import host.Phone;
import host.Services;
import model.Utils;
import service.GeofenceTransitionsReceiver;
import service.LocationListenerCallback;
import service.LocationService;
import standin.Background;
import standin.Groups;

/**
 * The app, the fake server and helpers such as logsIn, launch, type, tap and settle are not
 * declared here, so they come from AppTestBase.
 */
public class BackgroundTest extends AppTestBase {

    private static final String ANNA = "anna@example.com";
    private static final String BRUNO = "bruno@example.com";
    /** Where the gates stand (their radius is 500 m, the outer geofence 2600 m). */
    private static final double LAT = Phone.LAT, LNG = Phone.LNG;

    /**
     * Set only by anna() to the _id of Anna's first automation; transitions and opens are compared
     * against it.
     */
    private String gate;
    private LocationManager locations;

    /** The phone's GPS is on. */
    @Before
    public void gpsOn() {
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Runs before each test, so the GPS provider is enabled unless a test changes it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Anna's gate "Cancello" (opening on arrival as given); returns its _id. */
    private String anna(int automatic) {
        server.addUser(ANNA, "segreta", "Anna", "Rossi");
        // Each automation in these tests sits on the same point with a 500 m radius, so one fix
        // can reach all of them together.
        gate = server.addAutomation(ANNA, "dev1", "Cancello", LAT, LNG, 500);
        Background.automatic(server, gate, automatic);
        return gate;
    }

    /**
     * The user logs in (the app may read the position); the main screen once its automations show, MQTT is up and
     * the geofences of both loads of the list (resume, then the full refresh) are in place.
     */
    private MainActivity in(String mail, String... shows) {
        // Granted before login so the app can add its geofences; the permission test logs in
        // without it through logsIn directly.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity main = logsIn(mail);
        // With no names given, allMatch over an empty stream is true, so only the MQTT connection
        // is awaited.
        assertTrue(Host.waitFor(() -> app.isMqttConnected() && Arrays.stream(shows).allMatch(s -> Host.find(main, s) != null), 10000));
        if (shows.length > 0) {
            // A user with no automations waits for no geofence additions at all.
            assertTrue(Host.waitFor(() -> geofencesAdded() == 2, 20000));
        }
        return main;
    }

    /** How many times the app added its geofences (MyApplication.listenerPosition logs each success). */
    private long geofencesAdded() {
        // ShadowLog keeps every log line of the test, so the count only grows: 2 after login and 3
        // once the boot job has run.
        return ShadowLog.getLogsForTag("Geofencing MyAppl").stream().filter(l -> l.msg.startsWith("onSuccess")).count();
    }

    /** The phone's GPS gives a fix this many metres north of the gates; the host runs the work the app asks for. */
    private void at(double metresNorth) {
        Phone.at(app, metresNorth);
    }

    /** Coming from far away (5 km) to the gate, past its outer geofence (2 km away). */
    private void arrive() {
        // 5000 m is outside the 2600 m outer geofence, 2000 m is inside it, and 100 m is within
        // the gate's 500 m radius.
        at(5000);
        at(2000);
        at(100);
    }

    /** The geofence transitions sent to the app's receiver, as "ENTER id" / "EXIT id". */
    private List<String> transitions() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts aimed explicitly at GeofenceTransitionsReceiver count; fix
            // broadcasts and other intents are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GeofenceTransitionsReceiver.class.getName())) {
                GeofencingEvent e = GeofencingEvent.fromIntent(i);
                // Transition 1 is GEOFENCE_TRANSITION_ENTER and any other value is labelled EXIT;
                // only the first triggering geofence is read, and its request id matches the
                // automation _id.
                out.add((e.getGeofenceTransition() == 1 ? "ENTER " : "EXIT ") + e.getTriggeringGeofences().get(0).getRequestId());
            }
        }
        return out;
    }

    /** What the broker received from the app (it arrives there a moment after the app sends it) is these opens. */
    private void opened(String... automations) {
        List<String> expected = new ArrayList<>();
        // The same id can be passed twice to expect two opens of one gate, in order.
        for (String a : automations) expected.add("fromApp/" + a + " 1");
        // A timeout here is ignored; the assertEquals below then fails and shows both lists.
        Host.waitFor(() -> expected.equals(new ArrayList<>(server.broker.received)), 10000);
        assertEquals(expected, new ArrayList<>(server.broker.received));
    }

    /** The notification showing for that automation (tagged with its _id), or null. */
    private Notification notification(String automation) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // The first notification whose tag matches is returned.
            if (automation.equals(n.getTag())) return n.getNotification();
        }
        return null;
    }

    @Test
    public void afterTheAutomationsLoadTheOuterGeofenceAroundEachIsRegistered() {
        anna(0);
        in(ANNA, "Cancello");
        // 3000 m is outside the 2600 m outer geofence, so the phone leaves it; 2400 m brings it
        // back inside, giving EXIT then ENTER.
        at(3000);
        at(2400);
        assertEquals(Arrays.asList("EXIT " + gate, "ENTER " + gate), transitions());
    }

    @Test
    public void enteringTheOuterGeofenceStartsTheTrackingAndLeavingReArmsTheArrival() {
        anna(2);
        in(ANNA, "Cancello");
        at(5000);
        // At 5 km the phone is still outside the outer geofence, so no tracking runs yet.
        assertFalse(Services.running(app, LocationService.class));
        at(2000);
        assertTrue(Services.running(app, LocationService.class));
        at(100);
        // Reaching the gate clears dev1's exit flag, so the gate does not open again until the
        // phone has left.
        assertFalse(Utils.isExitedBefore(app, "exited_geofence_dev1"));
        assertFalse(Services.running(app, LocationService.class));   // nothing left to follow
        at(5000);
        // Going back to 5 km sets the flag again and arms the next arrival.
        assertTrue(Utils.isExitedBefore(app, "exited_geofence_dev1"));
    }

    @Test
    public void aPhoneAlreadyInsideTheOuterGeofenceStartsTheTrackingWhoseFixesStayInTheApp() {
        anna(0);
        // The fix comes before login, so the geofences are added with the phone already inside;
        // ENTER is still reported.
        at(1000);   // inside the outer geofence, outside the gate's radius, before the geofences are added
        in(ANNA, "Cancello");
        at(900);
        assertTrue(transitions().contains("ENTER " + gate));
        assertTrue(Services.running(app, LocationService.class));
        at(800);
        List<Intent> fixes = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (LocationListenerCallback.BROADCAST_ACTION.equals(i.getAction())) fixes.add(i);
        }
        assertFalse(fixes.isEmpty());
        // Each fix broadcast carries the app's own package, so Android delivers it only inside
        // this app.
        for (Intent fix : fixes) assertEquals(app.getPackageName(), fix.getPackage());
    }

    @Test
    public void onArrivalSemiAutomaticNotifiesAutomaticOpensManualDoesNothing() {
        String manual = anna(0);
        String semi = server.addAutomation(ANNA, "dev2", "Garage", LAT, LNG, 500);
        // Modes given: Cancello 0, Garage 1, Box 2; the assertions below show what each mode does.
        Background.automatic(server, semi, 1);
        String auto = server.addAutomation(ANNA, "dev3", "Box", LAT, LNG, 500);
        Background.automatic(server, auto, 2);
        in(ANNA, "Cancello", "Garage", "Box");
        arrive();
        // Only Box's open reaches the broker; Garage only gets a notification.
        opened(auto);
        assertEquals(R.layout.notifica, notification(semi).contentView.getLayoutId());
        assertEquals(R.layout.notifica_auto_open, notification(auto).contentView.getLayoutId());
        assertNull(notification(manual));
    }

    @Test
    public void aSharedGateOpensOnArrivalOnlyWithinItsGroupsSchedule() {
        anna(2);
        String other = server.addAutomation(ANNA, "dev2", "Garage", LAT, LNG, 500);
        Background.automatic(server, other, 2);
        server.addUser(BRUNO, "segreta", "Bruno", "Bianchi");
        server.share(gate, BRUNO, false);
        server.share(other, BRUNO, false);
        // Each group's schedule string is passed as written; the assertions show arrival opens the
        // first gate and not the second.
        Background.allDay(server, Groups.add(server, gate, "Sempre", "#4CAF50", BRUNO), "1111111");
        Background.allDay(server, Groups.add(server, other, "Mai", "#F44336", BRUNO), "0000000");
        in(BRUNO, "Cancello", "Garage");
        // Waits until Bruno's stored user holds both groups, so the schedules are known before he
        // arrives.
        assertTrue(Host.waitFor(() -> Utils.getObjectFromPrefs(app, Utente.class).getGruppi().size() == 2, 10000));
        arrive();
        opened(gate);
        // No open consumed dev2's flag, so it stays armed.
        assertTrue(Utils.isExitedBefore(app, "exited_geofence_dev2"));   // still armed: outside its schedule
    }

    @Test
    public void anAutomaticGateOpensAgainOnlyFiveMinutesAfterTheLastOpening() {
        anna(2);
        in(ANNA, "Cancello");
        arrive();
        at(5000);
        at(2000);
        at(100);
        // The second arrival falls inside five minutes of the first, so still a single open.
        opened(gate);   // back within five minutes: not again
        // Leaving again re-arms the arrival before the clock is moved back.
        at(5000);
        // Five minutes pass. The app reads the wall clock, which the host cannot move: the last opening's stamp
        // is made five minutes older instead.
        android.content.SharedPreferences prefs = app.getSharedPreferences("ValvaBex", Context.MODE_PRIVATE);
        // Subtracting 300000 + 1 ms leaves the stamp strictly more than five minutes old; a
        // missing stamp would read 0.
        prefs.edit().putLong("permission_open_dev1", prefs.getLong("permission_open_dev1", 0) - 5 * 60 * 1000 - 1).commit();
        at(2000);
        at(100);
        opened(gate, gate);
    }

    @Test
    public void theNotificationsOpenButtonSendsTheOpenCommand() {
        anna(1);
        in(ANNA, "Cancello");
        arrive();
        // Mode 1 sends nothing on arrival; it only shows a notification.
        opened();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its button
        // can be clicked.
        View shown = notification(gate).contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.apri).performClick();   // the user's tap on "Open"
        // Runs the work queued by the click before the broker is checked.
        Host.idle();
        opened(gate);
    }

    @Test
    public void atBootTheJobIsScheduledTrackingRestartsAndTheJobRegistersTheGeofences() {
        anna(0);
        in(ANNA, "Cancello");
        // The reboot: the geofences are gone; the phone is on the cable, and moving as the tracking had found.
        LocationServices.getGeofencingClient(app).removeGeofences(PendingIntent.getBroadcast(app, 0,
                new Intent(app, GeofenceTransitionsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        app.getSystemService(JobScheduler.class).cancelAll();
        // A sticky broadcast, so a later read of the battery state finds the phone plugged in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Utils.isMoving = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // Job 0 is the one the boot receiver scheduled, with a 60 s minimum delay.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals("service.ForcePositionJobService", job.getService().getClassName());
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals(Arrays.asList(LocationService.class.getName()), Services.run(app));
        // The clock is moved past the job's minimum delay before the job is run by hand.
        Host.advance(60000);
        assertTrue(Services.runJob(app, 0));
        assertTrue(Host.waitFor(() -> geofencesAdded() == 3, 20000));
        at(5000);
        // With the phone 5 km away, the geofences the job added report just one EXIT.
        assertEquals(Arrays.asList("EXIT " + gate), transitions());
    }

    @Test
    public void whenTheNetworkComesBackMqttConnectsAgainAndSendsWhatWaited() {
        anna(2);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Logs in step by step instead of through in() to keep the ActivityController, which is
        // needed to close the screen later.
        LoginActivity login = launch(LoginActivity.class);
        type(login, "edit_email", ANNA);
        type(login, "edit_password", "segreta");
        tap(login, "Accedi");
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(Host.waitFor(() -> app.isMqttConnected() && geofencesAdded() == 2, 20000));
        Host.advance(2000);
        main.pause().stop().destroy();   // the user leaves the app: MQTT is closed
        Phone.network(app, false);
        // Offline and with the screen destroyed, no service is left running.
        assertTrue(Services.run(app).isEmpty());
        arrive();                          // the automatic gate's open waits for the connection
        // The waiting open is kept in messageTopic with its topic.
        assertEquals("fromApp/" + gate, app.messageTopic.get("1"));
        // Cleared so the wait below sees only subscriptions made after the reconnection.
        server.broker.subscribed.clear();
        Phone.network(app, true);
        assertEquals(Arrays.asList("service.ServiceRestartMqtt"), Services.run(app));
        assertTrue(Host.waitFor(() -> app.isMqttConnected() && !server.broker.subscribed.isEmpty(), 10000));
        // Exactly one open arrives, so the queued open is sent once.
        opened(gate);
    }

    @Test
    public void theMainScreenShowsTheNoConnectionDialogWhileTheNetworkIsAway() {
        anna(0);
        MainActivity main = in(ANNA, "Cancello");
        Phone.network(app, false);
        // Losing the network must have shown a dialog, and the latest one is taken.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.connection_missing), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        Phone.network(app, true);
        // Network back dismisses the same dialog object.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theMainScreenPromptsForBatteryOptimisationPowerSaverGpsAndDataSaver() {
        Phone.prompts(app);
        anna(0);
        MainActivity main = in(ANNA);
        settle();
        // The data-saver request opens the settings screen directly for this package, before the
        // dialogs are answered.
        Intent dataSaver = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, dataSaver.getAction());
        assertEquals("package:it.valvabex.mykinggate", dataSaver.getDataString());
        List<String> asked = new ArrayList<>();
        // The three dialogs must appear in this order; each OK tap starts one settings activity,
        // whose action is recorded.
        for (int prompt : new int[]{R.string.gps_disabled, R.string.battery_saver_found, R.string.battery_optimization_found}) {
            assertNotNull(Host.find(main, main.getString(prompt)));
            tap(main, "button_ok");
            asked.add(shadowOf(app).getNextStartedActivity().getAction());
        }
        assertEquals(Arrays.asList(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS,
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), asked);
        // Once all prompts are answered, no dialog remains.
        assertTrue(Host.showingDialogs(main).isEmpty());
    }

    @Test
    public void grantingTheLocationPermissionRegistersTheGeofences() {
        anna(0);
        MainActivity main = logsIn(ANNA);
        assertTrue(Host.waitFor(() -> Host.find(main, "Cancello") != null, 10000));
        at(5000);
        // Without the permission no geofences are added, so moving produces no transition.
        assertTrue(transitions().isEmpty());   // no geofences without the permission
        // The explanation dialog joins title and message with a blank line.
        assertNotNull(Host.find(main, main.getString(R.string.background_location_title) + "\n\n"
                + main.getString(R.string.background_location_message)));
        tap(main, "button_ok");
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);   // the user allows it in Android's prompt
        // The permission is granted on the shadow first, then the result is delivered by hand with
        // request code 5.
        main.onRequestPermissionsResult(5, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The phone is already 5 km away, so the newly added geofences report one EXIT.
        assertTrue(Host.waitFor(() -> transitions().equals(Arrays.asList("EXIT " + gate)), 20000));
    }

    @Test
    public void aNewUsersFirstMainScreenShowsTheTutorialsAndFinishingThemIsStored() {
        server.addUser(ANNA, "segreta", "Anna", "Rossi");
        // No automations, so in() waits only for MQTT.
        MainActivity main = in(ANNA);
        touch(main, R.string.tutorial_add_automation);
        tap(main, "text_right");
        touch(main, R.string.tutorial_new_automation);
        // Finishing two of the three tutorials does not yet store them as viewed.
        assertFalse(Utils.tutorialViewed(app));
        touch(main, R.string.tutorial_existing_automation);
        assertTrue(Utils.tutorialViewed(app));
    }

    /**
     * Once the overlay with that title shows (after its delay), a finger on it, until none shows it (the main screen
     * may show it twice: once per load of the list).
     */
    private void touch(Activity activity, int title) {
        String text = activity.getString(title);
        // Up to 100 rounds, each waiting 50 ms and moving the clock 100 ms, so an overlay delayed
        // up to about 10 s is caught.
        for (int i = 0; i < 100 && Host.find(activity, text) == null; i++) {
            Host.waitFor(() -> false, 50);
            Host.advance(100);
        }
        assertNotNull("no overlay shows " + text, Host.find(activity, text));
        // At most three touches, since the overlay may come back after the list's second load.
        for (int i = 0; i < 3 && Host.find(activity, text) != null; i++) {
            View overlay = (View) Host.find(activity, text).getParent();
            // A down then up at (10, 10) on the text's parent acts as a tap on the whole overlay.
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            Host.idle();
        }
        assertNull(Host.find(activity, text));
    }
}
