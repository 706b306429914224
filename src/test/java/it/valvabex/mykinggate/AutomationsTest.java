/*
 * Drives the logged-in app through its automation screens against the test server: the list and
 * its tabs, the detail with its map and coupons, editing, placing the automation on a map,
 * pictures from camera or gallery, deletion and network loss. Each test first puts the owner and
 * one automation on the server, then logs in through the login screen and lets the first loads
 * settle. It then acts by taps and checks the views, the server's recorded requests and the user
 * stored in preferences. Controller reports come over MQTT through the Automations helper, keyed
 * by the device id, while HTTP paths use the server's automation id.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import entita.Automazione;
import entita.Utente;
import fragment.AutomazioniFragment;
import fragment.ComandiFragment;
import fragment.DettaglioAutomzaioneFragment;
import fragment.LogFragment;
import fragment.PermessiFragment;
import fragment.ProfiloFragment;
import fragment.UtentiFragment;
import host.Host;
import host.Phone;
import model.Utils;
import standin.Automations;

/**
 * Native graphics mode gives real bitmaps, so tests can read pixel colours from image views and
 * decode drawn content.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutomationsTest extends AppTestBase {

    /**
     * The owner's login address; ownGate registers it with the password "segreta", which logsIn
     * types.
     */
    private static final String MAIL = "anna@example.com";
    /** The controller's device id: its own in each test, so no app left from an earlier test hears it. */
    private final String device = "KG" + System.nanoTime() % 1000000;
    /**
     * The server's id for the automation, returned by addAutomation; it differs from device and is
     * what the /api/automation/ edit and delete paths and the stored automations use.
     */
    private String gate;

    @Before
    public void freshProcess() {
        // The user allowed location, camera and storage.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Anna owns the controller "Cancello" at that place (radius 500 m). */
    private void ownGate(double lat, double lng) {
        server.addUser(MAIL, "segreta", "Anna", "Rossi");
        // The automation is created before login, so the app's first loads after login already
        // include it.
        gate = server.addAutomation(MAIL, device, "Cancello", lat, lng, 500);
    }

    private MainActivity loginWithGate(double lat, double lng) {
        // Builds the server state first, then logs in, so the main screen starts with the gate.
        ownGate(lat, lng);
        return enter();
    }

    /** Logs in through the login screen; returns the main screen once it shows the row of the gate and its loads are back. */
    private MainActivity enter() {
        // The row must appear before settle is called, because settle stops as soon as the server
        // sees no new call for half a second, and that could happen before the list loads.
        MainActivity main = logsIn(MAIL);
        assertTrue(meanwhile(() -> row(main, "Cancello") != null));
        settle();
        return main;
    }

    /** Lets time pass (0.1 s a step) while the network works, until the condition holds. */
    private static boolean meanwhile(java.util.function.BooleanSupplier condition) {
        // Each poll first moves virtual time on by 100 ms and then checks, so timers in the app
        // fire while the condition is awaited; the limit of 10000 is what Host.waitFor is given.
        return Host.waitFor(() -> {
            Host.advance(100);
            return condition.getAsBoolean();
        }, 10000);
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently shown in the main screen's content container; the tab and detail
        // checks compare its class.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static View row(MainActivity main, String name) {
        // Only rows the list has laid out as children are searched, so a row scrolled out of view
        // returns null just like a missing one.
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Compares the row's name view; text returns null for a row without that view, and
            // equals(null) is false.
            if (name.equals(text(list.getChildAt(i), R.id.text_nome_automazione))) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View root, int id) {
        // Null-tolerant at both steps, so a missing row or view gives null instead of an
        // exception.
        TextView v = root == null ? null : root.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private Utente user() {
        // Reads the user from preferences on every call, so each check sees the app's latest
        // stored write, not a copy held by the test.
        return Utils.getObjectFromPrefs(app, Utente.class);
    }

    private Automazione stored(String id) {
        // Returns null when the stored user has no automation with that id; deletion tests rely on
        // this.
        for (Automazione a : user().getAutomazioni()) {
            if (a.getId().equals(id)) return a;
        }
        return null;
    }

    private DettaglioAutomzaioneFragment openDetail(MainActivity main) {
        // Taps the row by its visible name, then waits because the detail fragment is put in place
        // asynchronously.
        tap(main, "Cancello");
        assertTrue(meanwhile(() -> shown(main) instanceof DettaglioAutomzaioneFragment));
        return (DettaglioAutomzaioneFragment) shown(main);
    }

    /** What the map stand-in keeps: its markers or circles. */
    private static List<?> onMap(MapView view, String what) throws Exception {
        // Reaches into MapView's private map object and then into its list field named by what,
        // such as markers or circles.
        Field map = MapView.class.getDeclaredField("map");
        map.setAccessible(true);
        Object googleMap = map.get(view);
        Field list = googleMap.getClass().getDeclaredField(what);
        list.setAccessible(true);
        // Returns a copy, so later changes to the map do not alter a list the test is still
        // comparing.
        return new ArrayList<>((List<?>) list.get(googleMap));
    }

    @Test
    public void eachTabOpensItsScreenAndTheHeaderOpensTheProfile() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        assertTrue(shown(main) instanceof AutomazioniFragment);
        // Each tab is tapped by its label and checked by the fragment class shown in the content
        // container.
        tap(main, "Comandi");
        assertTrue(shown(main) instanceof ComandiFragment);
        tap(main, "Log");
        assertTrue(shown(main) instanceof LogFragment);
        tap(main, "Permessi");
        assertTrue(shown(main) instanceof PermessiFragment);
        tap(main, "Utenti");
        assertTrue(shown(main) instanceof UtentiFragment);
        tap(main, "Automazioni");
        assertTrue(shown(main) instanceof AutomazioniFragment);
        // text_left is the header's left view; from the list it opens the profile.
        tap(main, "text_left");
        assertTrue(shown(main) instanceof ProfiloFragment);
        // Back from the profile must return to the automations list and not close the main screen.
        main.onBackPressed();
        Host.idle();
        assertTrue(shown(main) instanceof AutomazioniFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void theStartLoadsEveryListStoresItWithTheUserAndAResumeLoadsTheAutomationsAgain() {
        ownGate(45.4642, 9.19);
        server.addUser("bruno@example.com", "altra", "Bruno", "Verdi");
        server.share(gate, "bruno@example.com", false);
        // A report is already waiting before login, so the first loads include one report and a
        // state for the row.
        Automations.get().status(device, 4);
        MainActivity main = enter();
        String token = user().getToken();
        // Each list must be requested with the stored user's token as the first query parameter;
        // the recorded request strings begin with the method and path.
        for (String list : new String[]{"automation", "scenario", "users", "group", "log", "report"}) {
            assertTrue(list, meanwhile(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /api/" + list + "?access_token=" + token))));
        }
        // All three must be stored at once: one shared person, one report and the gate.
        assertTrue(meanwhile(() -> user().getPersone().size() == 1 && user().getSegnalazioni().size() == 1 && stored(gate) != null));
        assertEquals("Bruno", user().getPersone().get(0).getNome());
        assertEquals("Chiuso", user().getSegnalazioni().get(0).getText());
        View row = row(main, "Cancello");
        assertEquals("Online", text(row, R.id.image_tipo_automazione_status));
        assertEquals("Master", text(row, R.id.image_tipo_automazione_label));
        assertEquals("Chiuso", text(row, R.id.text_stato_automazione));
        // Added on the server after the start; only a new load can show it, which the pause and
        // resume below are expected to trigger.
        server.addAutomation(MAIL, "KG02", "Garage", 45.47, 9.2, 250);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // Both the row and the stored user must show two automations, so the resume reloads into
        // both.
        assertTrue(meanwhile(() -> row(main, "Garage") != null && user().getAutomazioni().size() == 2));
    }

    @Test
    public void aRowShowsItsOwnAutomationsStateWhenTheListChanges() {
        ownGate(45.4642, 9.19);
        Automations.get().status(device, 4);
        // Prefixing "G" keeps this controller's device id distinct from the gate's, so reports
        // sent for device reach only the gate.
        server.addAutomation(MAIL, "G" + device, "Garage", 45.47, 9.2, 250);   // no report, no command yet
        MainActivity main = enter();
        assertTrue(meanwhile(() -> "Chiuso".equals(text(row(main, "Cancello"), R.id.text_stato_automazione)) && row(main, "Garage") != null));
        // Removes the gate on the server without telling the app; the next reload after resume
        // must drop its row.
        Automations.get().deleteElsewhere(gate);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertTrue(meanwhile(() -> row(main, "Cancello") == null && row(main, "Garage") != null));
        // The remaining row must show an empty state of its own and must not keep the state of the
        // row that was removed.
        assertEquals("", text(row(main, "Garage"), R.id.text_stato_automazione));
    }

    @Test
    public void aPhoneWithoutANetworkLocationProviderLoadsTheScenarios() {
        // Without the network location provider, the scenario list must still be requested after
        // login.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.NETWORK_PROVIDER);
        loginWithGate(45.4642, 9.19);
        assertTrue(meanwhile(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /api/scenario?"))));
    }

    @Test
    public void theRowsFollowTheControllersOverMqttAndATapOpensTheDetail() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        // Waits until the app is subscribed to the device's availability topic, so the offline
        // message published next is sent only after the app listens for it.
        assertTrue(meanwhile(() -> server.broker.subscribed.contains("automation_availability_" + device)));
        Automations.get().online(device, false);
        assertTrue(meanwhile(() -> "Offline".equals(text(row(main, "Cancello"), R.id.image_tipo_automazione_status))));
        // After status 11 the row is expected to read "Aperto"; the time passed is expected to
        // become the row's log text.
        Automations.get().status(device, 11, new GregorianCalendar(2026, Calendar.DECEMBER, 17, 15, 40).getTime());
        assertTrue(meanwhile(() -> "Aperto".equals(text(row(main, "Cancello"), R.id.text_stato_automazione))));
        // The log text formats the status time as day/month/year hours:minutes.
        assertEquals("17/12/2026 15:40", main.automazioni.get(0).getLog());   // the row's time when no report is kept
        Automations.get().status(device, 4, new GregorianCalendar(2026, Calendar.DECEMBER, 17, 12, 5).getTime());
        // Waits on the minute suffix of the second report's time, since the row's state text would
        // not change in a way the test can see.
        assertTrue(meanwhile(() -> text(row(main, "Cancello"), R.id.text_log_automazione).endsWith(":05")));
        assertEquals("17/12/2026 12:05", text(row(main, "Cancello"), R.id.text_log_automazione));   // a report at noon
        assertEquals("Cancello", text(openDetail(main).getView(), R.id.text_nome_automazione));
    }

    @Test
    public void theDetailShowsTheAutomationItsMapAndItsCoupons() throws Exception {
        MainActivity main = loginWithGate(45.4642, 9.19);
        View detail = openDetail(main).getView();
        assertEquals("Cancello", text(detail, R.id.text_nome_automazione));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_item_permessi).getVisibility());
        // The coupon status is requested by device id, not by the server's automation id held in
        // gate.
        assertTrue(Host.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /api/automation/" + device + "/couponStatus?")), 10000));
        assertTrue(Host.waitFor(() -> "0".equals(text(detail, R.id.max_coupon)), 10000));
        // Only the owner uses the automation, so the count of users is 1 and no coupon slots
        // exist.
        assertEquals("1", text(detail, R.id.user_automation));
        MapView map = detail.findViewById(R.id.map_automazione);
        Marker marker = (Marker) onMap(map, "markers").get(0);
        // The marker and circle must match the place and radius given to ownGate.
        assertEquals(45.4642, marker.getPosition().latitude, 1e-9);
        assertEquals(9.19, marker.getPosition().longitude, 1e-9);
        assertEquals(500, ((Circle) onMap(map, "circles").get(0)).getRadius(), 1e-9);
        // From the detail, text_left goes back to the list.
        tap(main, "text_left");
        assertTrue(meanwhile(() -> shown(main) instanceof AutomazioniFragment));
    }

    @Test
    public void editingSendsNameRadiusAndModeAndTheDetailAndTheStoredAutomationShowThem() throws Exception {
        MainActivity main = loginWithGate(45.4642, 9.19);
        View detail = openDetail(main).getView();
        // text_right opens the edit dialog; the fields typed and tapped after this belong to it.
        tap(main, "text_right");
        View dialog = Host.showingDialogs(main).get(0).getWindow().getDecorView();
        // Draws the dialog's decor view once into an offscreen bitmap before its fields are typed
        // into and tapped.
        dialog.draw(new Canvas(Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888)));
        type(main, "text_nome_automazione", "Cancello nord");
        // The request checked below is expected to carry radius 1000 after this tap and automatic
        // 2 after the next.
        tap(main, "text_max_mt");
        tap(main, "text_auto");
        tap(main, "button_salva");
        assertTrue(meanwhile(() -> Host.showingDialogs(main).isEmpty()));
        // The POST goes to the server's automation id, with the name and the values set by the two
        // taps in one body.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/automation/" + gate + "?")
                && r.contains("\"name\":\"Cancello nord\"") && r.contains("\"radius\":1000") && r.contains("\"automatic\":2")));
        assertEquals("Cancello nord", text(detail, R.id.text_nome_automazione));
        assertEquals(1000, ((Circle) onMap(detail.findViewById(R.id.map_automazione), "circles").get(0)).getRadius(), 1e-9);
        Automazione saved = stored(gate);
        assertEquals("Cancello nord", saved.getName());
        assertEquals(1000, saved.getRadius(), 1e-9);
        assertEquals(2, saved.getTipoAutomazione());
        // The main screen reloads the automations; what the controller and the log tab bring later keeps the edit.
        assertTrue(meanwhile(() -> main.automazioni.get(0).getName().equals("Cancello nord")));
        Automations.get().status(device, 11);
        // The report's time reaches the app's automations; which of the app's own writes of the stored user comes
        // last is not fixed, so the stored copy is read only once its work is done.
        assertTrue(meanwhile(() -> !main.automazioni.get(0).getLog().isEmpty()));
        settle();
        tap(main, "text_left");
        assertTrue(meanwhile(() -> row(main, "Cancello nord") != null));
        tap(main, "Log");
        // Opening the log tab loads the report; the stored automation must still have the edited
        // name afterwards.
        assertTrue(meanwhile(() -> user().getSegnalazioni().size() == 1));
        assertEquals("Cancello nord", stored(gate).getName());
    }

    @Test
    public void aMasterPlacesTheAutomationOnTheMapFromTheLastKnownLocationAndSavingSendsThePlace() throws Exception {
        // At 0,0 the automation counts as not placed, so its detail map is expected to stay
        // invisible.
        MainActivity main = loginWithGate(0, 0);
        View detail = openDetail(main).getView();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.map_automazione).getVisibility());
        // Set before the map screen opens, so with no stored place the map starts at the last
        // known location.
        lastFixAt(45.47, 9.18);
        tap(main, "text_right");
        tap(main, "text_indirizzo_automazione");
        // The intent is kept so the map screen's result can be handed back to the main screen
        // later.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        MapsActivityAutomazione maps = (MapsActivityAutomazione) next();
        MapView map = (MapView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(45.47, ((Marker) onMap(map, "markers").get(0)).getPosition().latitude, 1e-9);
        // A tap 100 pixels right of the centre places the point east of the start, hence a larger
        // longitude.
        tapMap(map, 100);
        // A second placement replaces the first; there is still one marker and one circle, centred
        // alike.
        assertEquals(1, onMap(map, "markers").size());
        assertEquals(1, onMap(map, "circles").size());
        LatLng place = ((Marker) onMap(map, "markers").get(0)).getPosition();
        assertTrue(place.longitude > 9.18);
        assertEquals(place.longitude, ((Circle) onMap(map, "circles").get(0)).getCenter().longitude, 1e-9);
        tap(maps, "button_salva");
        assertTrue(maps.isFinishing());
        // Delivers the map screen's result to the edit dialog, which then saves the new place.
        shadowOf(main).receiveResult(asked, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        tap(main, "button_salva");
        assertTrue(meanwhile(() -> Host.showingDialogs(main).isEmpty()));
        assertEquals(place.latitude, stored(gate).getLat(), 1e-9);
        assertEquals(place.longitude, stored(gate).getLng(), 1e-9);
        // The server keeps the place as a position array of latitude then longitude.
        assertTrue(server.automation(gate).contains("\"position\":[" + place.latitude + "," + place.longitude + "]"));
        assertEquals(place.longitude, ((Marker) onMap(detail.findViewById(R.id.map_automazione), "markers").get(0)).getPosition().longitude, 1e-9);
        // The geofence must be registered again at the new longitude; the message names where it
        // actually is when it is not.
        boolean ok = meanwhile(() -> geofence(gate) != null && geofence(gate).longitude == place.longitude);
        assertTrue("geofence at " + (geofence(gate) == null ? null : geofence(gate).latitude + "," + geofence(gate).longitude), ok);
    }

    @Test
    public void aPlaceSouthAndWestOfZeroIsTheOneTheMapShows() throws Exception {
        // With negative latitude and longitude already stored, the map must open on that place and
        // not on the last fix set below.
        MainActivity main = loginWithGate(-34.6037, -58.3816);
        openDetail(main);
        lastFixAt(45.47, 9.18);
        tap(main, "text_right");
        tap(main, "text_indirizzo_automazione");
        MapsActivityAutomazione maps = (MapsActivityAutomazione) next();
        LatLng shown = ((Marker) onMap((MapView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView(), "markers").get(0)).getPosition();
        assertEquals(-34.6037, shown.latitude, 1e-9);
        assertEquals(-58.3816, shown.longitude, 1e-9);
    }

    @Test
    public void withNoFixTheMasterStillPlacesTheAutomationByTapping() throws Exception {
        MainActivity main = loginWithGate(0, 0);
        openDetail(main);
        tap(main, "text_right");
        // With location off the map still opens and accepts a tap; the same holds afterwards with
        // location permissions denied.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        tap(main, "text_indirizzo_automazione");
        assertEquals(1, markersAfterATap((MapsActivityAutomazione) next()));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(main, "text_indirizzo_automazione");
        assertEquals(1, markersAfterATap((MapsActivityAutomazione) next()));
    }

    /** The markers on the map screen once the user has tapped its map. */
    private static int markersAfterATap(MapsActivityAutomazione maps) throws Exception {
        MapView map = (MapView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A tap at the centre, dx 0, places exactly one marker.
        tapMap(map, 0);
        return onMap(map, "markers").size();
    }

    /** The user's tap on the map, dx pixels right of its centre. */
    private static void tapMap(MapView map, float dx) {
        // Both events share the same down time, and the up comes 50 ms later, which reads as a tap
        // rather than a drag.
        long now = SystemClock.uptimeMillis();
        // With a map 400 pixels wide and dx 100, both events land at x 300, mid-height.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f + dx, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f + dx, map.getHeight() / 2f, 0));
    }

    /** The phone's last known GPS fix. */
    private void lastFixAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The GPS fix becomes the location manager's last known location for that provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Where the geofence of an automation was last registered. */
    private LatLng geofence(String id) {
        try {
            // Iterates a copy of the app's list, so the loop reads a snapshot of the
            // registrations.
            for (Geofence g : new ArrayList<>(app.mGeofenceList)) {
                if (g.getRequestId().equals(id)) {
                    // Geofence keeps its centre in private fields, which are read directly by
                    // reflection.
                    Field lat = Geofence.class.getDeclaredField("latitude");
                    Field lng = Geofence.class.getDeclaredField("longitude");
                    lat.setAccessible(true);
                    lng.setAccessible(true);
                    return new LatLng(lat.getDouble(g), lng.getDouble(g));
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of looking like a missing geofence.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPhotoFromTheCameraIsSavedShownAndStillThereAfterARestart() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        ImageView big = openDetail(main).getView().findViewById(R.id.image_automazione);
        tap(main, "text_right");
        tap(main, "image_update");
        // text_scatta asks for a camera photo; the capture intent is peeked at and answered below.
        tap(main, "text_scatta");
        Intent camera = shadowOf(main).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The camera's reply carries only a small bitmap in the "data" extra, and the detail image
        // must show it at once.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(Color.RED, centre(big));
        tap(main, "button_salva");
        assertTrue(meanwhile(() -> Host.showingDialogs(main).isEmpty()));
        // A new main screen must load the saved picture from storage, not from the first screen's
        // views.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView shown = openDetail(again).getView().findViewById(R.id.image_automazione);
        assertTrue(meanwhile(() -> centre(shown) == Color.RED));
    }

    /** The host's part: a gallery app, and the media store that knows where the picked picture lies; returns the picture. */
    private File galleryHolds(int width, int height, int colour) throws Exception {
        // The JPEG is written into the app's cache dir; the provider below reports this path as
        // the picture's data.
        File picture = new File(app.getCacheDir(), "gallery.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // Makes the pick intent resolvable, so the app has a gallery to offer in its chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        // Answers queries for the "media" authority, which PICKED uses.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(picture));
        return picture;
    }

    /** In the automation's edit dialog, Gallery; returns the chooser the app started. */
    private Intent chooser(MainActivity main) {
        tap(main, "image_update");
        tap(main, "text_galleria");
        // getNextStartedActivity removes the intent from the queue, so the next call here sees the
        // next chooser.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /**
     * Its authority is "media", so queries for it reach MediaStoreProvider.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    @Test
    public void aPictureFromTheGalleryIsSavedAndShown() throws Exception {
        galleryHolds(64, 48, Color.BLUE);
        MainActivity main = loginWithGate(45.4642, 9.19);
        ImageView big = openDetail(main).getView().findViewById(R.id.image_automazione);
        tap(main, "text_right");
        shadowOf(main).receiveResult(chooser(main), Activity.RESULT_OK, new Intent().setData(PICKED));
        // JPEG encoding shifts colours slightly, so the blue channel is allowed to be up to 7
        // below 255.
        assertTrue(Math.abs(Color.blue(centre(big)) - 255) < 8);
        // The saved image's path is named after "image" plus the device id.
        assertTrue(new File(Utils.getImageAutomation(app, "image" + device)).isFile());
    }

    @Test
    public void aLargePictureFromTheGalleryIsScaledDownAndAnUnreadableOneLeavesTheScreenUp() throws Exception {
        File picture = galleryHolds(2048, 1536, Color.BLUE);
        MainActivity main = loginWithGate(45.4642, 9.19);
        ImageView big = openDetail(main).getView().findViewById(R.id.image_automazione);
        tap(main, "text_right");
        shadowOf(main).receiveResult(chooser(main), Activity.RESULT_OK, new Intent().setData(PICKED));
        // A 2048 by 1536 picture must be shown at width 1024.
        assertEquals(1024, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        // The provider still returns the deleted file's path, so the app gets a path it cannot
        // read; the edit screen must stay open.
        picture.delete();   // the media store still lists it, the app cannot read it
        shadowOf(main).receiveResult(chooser(main), Activity.RESULT_OK, new Intent().setData(PICKED));
        assertFalse(main.isFinishing());
        assertNotNull(Host.find(main, "button_salva"));
    }

    @Test
    public void aPhotoTakenWithTheCameraOfferedWithTheGalleryIsSavedAndShown() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // A resolvable camera makes the chooser offer a capture intent with an output location.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = loginWithGate(45.4642, 9.19);
        ImageView big = openDetail(main).getView().findViewById(R.id.image_automazione);
        tap(main, "text_right");
        Intent chooser = chooser(main);
        // The camera app writes its photo where the app asked and answers without data.
        Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // No result intent: the app must read the photo from the output Uri it chose.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(Math.abs(Color.green(centre(big)) - 255) < 8);
        assertTrue(new File(Utils.getImageAutomation(app, "image" + device)).isFile());
    }

    /** The media store of the host, knowing one picture. */
    private static final class MediaStoreProvider extends ContentProvider {
        /**
         * The one file every query points to.
         */
        private final File picture;

        MediaStoreProvider(File picture) {
            this.picture = picture;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The colour in the middle of what an image view shows (0 if it shows no bitmap). */
    private static int centre(ImageView view) {
        // Returns 0 when no bitmap is shown, which no test colour equals.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // For a 64 by 48 bitmap this reads the pixel at 32,24.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void deletingAfterConfirmingRemovesTheAutomationFromTheServerTheListAndTheStoredUser() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        openDetail(main);
        tap(main, "text_right");
        tap(main, "text_delete");
        // Confirms the delete dialog; the app is expected to start a new main screen and finish
        // the old one.
        tap(main, "Sì");
        MainActivity again = (MainActivity) awaitNext();
        assertTrue(main.isFinishing());
        assertNull(server.automation(gate));
        // The new main screen shows view_info and no row for the deleted gate.
        assertTrue(meanwhile(() -> again.findViewById(R.id.view_info).getVisibility() == View.VISIBLE));
        assertNull(row(again, "Cancello"));
        assertNull(stored(gate));
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a disconnected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast tells the app's connectivity receivers; idling then lets them run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    @Test
    public void offlineTheMainScreenSaysSoAndAnEditIsNotSent() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        openDetail(main);
        tap(main, "text_right");
        type(main, "text_nome_automazione", "Cancello nord");
        offline();
        // A view with the connection-missing text must be on screen, and saving must only toast
        // without sending any POST.
        assertNotNull(Host.find(main, app.getString(R.string.connection_missing)));
        tap(main, "button_salva");
        assertEquals(app.getString(R.string.rete_non_disponibile), toast());
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/automation/")));
    }

    @Test
    public void backOnlineAfterTwoLossesNoNoConnectionDialogIsLeft() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        // Two losses in a row, then one return; afterwards no connection-missing view may remain.
        Phone.network(app, false);
        Phone.network(app, false);   // the mobile data goes too
        Phone.network(app, true);
        assertNull(Host.find(main, app.getString(R.string.connection_missing)));
    }

    @Test
    public void whenTheServerNoLongerHasTheAutomationTheEditSaysSoAndTheDeleteKeepsIt() {
        MainActivity main = loginWithGate(45.4642, 9.19);
        openDetail(main);
        tap(main, "text_right");
        type(main, "text_nome_automazione", "Cancello nord");
        // The server loses the automation behind the open edit, so the save fails and the stored
        // name stays the old one.
        Automations.get().deleteElsewhere(gate);
        tap(main, "button_salva");
        assertTrue(meanwhile(() -> toast().equals(app.getString(R.string.verificato_un_errore))));
        assertEquals("Cancello", stored(gate).getName());
        tap(main, "text_delete");
        tap(main, "Sì");
        // The delete request is still sent, but with the automation gone on the server the app
        // keeps it stored, stays open and starts nothing.
        assertTrue(meanwhile(() -> server.requests.stream().anyMatch(r -> r.startsWith("DELETE /api/automation/" + gate))));
        // A full virtual second passes so any late reply would have been handled before the
        // checks.
        Host.advance(1000);
        assertNotNull(stored(gate));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
