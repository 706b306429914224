/*
 * Tests the ways an automation reaches a user's list and how the owner manages it from its detail.
 * These are setting up a new controller over its own Wi-Fi, scanning or opening an invite,
 * inviting co-owners and users to groups, using coupons for user slots, removing users and
 * renaming a remote. Each test first arranges the data on the server side (users, automations,
 * bought slots, invites, paired remotes). It then drives the screens and checks the screens
 * together with the server's records, the phone's Wi-Fi configuration and its registered network
 * callbacks. Asynchronous results are polled with until or Host.waitFor and a timeout in
 * milliseconds.
 */
package it.valvabex.mykinggate;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import entita.Gruppo;
import fragment.DettaglioAutomzaioneFragment;
import host.Camera;
import host.Host;
import host.Phone;
import host.Wifi;
import standin.Controller;
import standin.People;
import standin.Sharing;

public class AddingTest extends AppTestBase {

    /**
     * Server id of the automation made by ownerLogsIn or by the test itself; the invite and server
     * checks compare against it.
     */
    private String automation;

    /** Logs in through the login screen with an account that already owns an automation named "Cancello". */
    private MainActivity ownerLogsIn(String mail, String deviceId) {
        // Creates the account and an automation named "Cancello" at the given coordinates before
        // logging in, so the list loads it on the first fetch.
        server.addUser(mail, "segreta", "Anna", "Rossi");
        automation = server.addAutomation(mail, deviceId, "Cancello", 45.46, 9.19, 0);
        return logsIn(mail);
    }

    @Override
    protected MainActivity logsIn(String mail) {
        MainActivity main = super.logsIn(mail);
        // Logging in returns before the list has loaded, so this waits until either the automation
        // or the list view is shown, which works whether or not the account owns anything.
        assertTrue(until(() -> Host.find(main, "Cancello") != null || Host.find(main, "listView") != null, 10000));
        return main;
    }

    /** Taps the automation in the list: its detail opens. */
    private DettaglioAutomzaioneFragment openDetail(MainActivity main) {
        assertTrue(until(() -> Host.find(main, "Cancello") != null, 10000));
        tap(main, "Cancello");
        // The detail counts as open only once its fragment has a laid-out view with
        // user_automation; the first fragment of that type is then returned.
        assertTrue(until(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DettaglioAutomzaioneFragment && f.getView() != null && f.getView().findViewById(R.id.user_automation) != null), 5000));
        return (DettaglioAutomzaioneFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DettaglioAutomzaioneFragment).findFirst().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean showing(Activity activity, int text) {
        return Host.find(activity, app.getString(text)) != null;
    }

    @Test
    public void settingUpANewControllerOverItsWifiAddsItToTheList() throws Exception {
        // The controller's own network and two home networks are in range, and location permission
        // plus a fixed GPS position (45.07, 7.68) let the set-up attach a position to the new
        // automation.
        Controller.get().powerOn("5A1F00C3", "king-nk2-5A1F", "Casa", "Vicini");
        Wifi.around(app, "Vicini", "king-nk2-5A1F", "Casa");
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        here.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity main = login("anna@example.com");
        tap(main, "text_right");
        tap(main, "text_master");
        Intent asked = shadowOf(main).peekNextStartedActivity();
        ActivityController<RicercaAutomazioni2VActivity> screen = Robolectric.buildActivity(RicercaAutomazioni2VActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        RicercaAutomazioni2VActivity setUp = screen.get();
        // The first step asks the user to select the controller's Wi-Fi.
        assertTrue(until(() -> showing(setUp, R.string.message_select_nk2_wifi), 1000));
        ListView routers = setUp.findViewById(R.id.lista);
        // Three rows means the header plus the two home routers, so the controller's own network
        // is not offered as a router; the long timeout leaves room for repeated scans.
        assertTrue(until(() -> routers.getAdapter().getCount() == 3, 60000));   // the header and the two routers
        assertEquals("Casa", routers.getAdapter().getItem(1));
        tap(setUp, "Casa");
        // With no password typed, the first confirmation is refused on the phone.
        tap(setUp, "button_riporova");
        assertEquals(app.getString(R.string.compila_campi), toast());
        type(setUp, "edit_password", "segreta123");
        tap(setUp, "button_riporova");
        // The controller has been configured and associated with the account.
        assertTrue(until(() -> showing(setUp, R.string.automazione_associata), 120000));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops and a final return of the network must not pile up callbacks, since the next check
        // expects exactly two of them.
        for (int i = 0; i < 3; i++) Phone.network(app, false);   // the router's Wi-Fi drops now and then
        Phone.network(app, true);
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());   // Wi-Fi for the controller, one ask for internet
        tap(setUp, "button_riporova");
        assertTrue(until(setUp::isFinishing, 10000));
        screen.pause().stop().destroy();
        // Destroying the set-up screen unregistered every network callback it held.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The password was saved quoted, the form WifiConfiguration.preSharedKey takes for a WPA
        // passphrase.
        assertEquals("\"segreta123\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);
        // No controller network is left enabled on the phone.
        assertTrue(wifi.getConfiguredNetworks().stream().noneMatch(c -> c.SSID.contains("king-nk2") && shadowOf(wifi).isNetworkEnabled(c.networkId)));
        // The set-up's result is handed back by hand, after which the list shows the new
        // controller under its network name.
        shadowOf(main).receiveResult(asked, shadowOf(setUp).getResultCode(), shadowOf(setUp).getResultIntent());
        assertTrue(until(() -> Host.find(main, "king-nk2-5A1F") != null, 10000));
        JSONObject stored = new JSONObject(server.automation(Controller.get().automationId()));
        // The stored position is the simulated latitude 45.07.
        assertEquals(45.07, stored.getJSONArray("position").getDouble(0), 0.001);
    }

    @Test
    public void aSetUpCancelledLeavesThePhonesWifiAndNetworkAlone() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        MainActivity main = login("anna@example.com");
        tap(main, "text_right");
        tap(main, "text_master");
        ActivityController<RicercaAutomazioni2VActivity> setUp = Robolectric.buildActivity(RicercaAutomazioni2VActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(until(() -> showing(setUp.get(), R.string.message_select_nk2_wifi), 1000));
        tap(setUp.get(), "button_cancel");
        assertTrue(setUp.get().isFinishing());
        setUp.pause().stop().destroy();
        // A controller appears only after the screen is gone, and time moves on 20 s so that any
        // leftover scan or timer would have fired.
        Wifi.around(app, "Casa", "king-nk2-5A1F");   // a controller is switched on afterwards
        Host.advance(20000);
        // Nothing was enabled on the Wi-Fi and no callback remains after the cancelled set-up.
        assertNull(shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getLastEnabledNetwork());
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        // The destroyed screen is not still held as the app's MQTT listener.
        assertNotSame(setUp.get(), app.listenerTopicMqtt);
    }

    @Test
    public void theOlderSearchSurvivesANetworkChangeThatNamesNoNetwork() {
        Wifi.around(app, "Casa");
        ActivityController<RicercaAutomazioniActivity> search = Robolectric.buildActivity(RicercaAutomazioniActivity.class).setup();
        // A disconnected Wi-Fi state that carries no network name.
        NetworkInfo unnamed = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, unnamed));
        Host.idle();
        // The older search screen keeps running after that broadcast.
        assertFalse(search.get().isFinishing());
        search.pause().stop().destroy();
    }

    @Test
    public void scanningAnInviteAddsTheAutomationAndABadCodeKeepsScanning() throws Exception {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        String id = server.addAutomation("marco@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        // One bought slot leaves room for another user on the automation.
        slotsBought("marco@example.com", id, 1);
        String link = Sharing.get().invite(id, false);
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = login("anna@example.com");
        tap(main, "text_right");
        tap(main, "text_slave");
        Intent asked = shadowOf(main).peekNextStartedActivity();
        ScanActivity scan = (ScanActivity) next();
        assertTrue(Camera.show(scan, server.url() + "/invite/0000"));
        // An unknown invite code is rejected with the server's message and the scanner stays open,
        // so the same screen can read the real link next.
        assertTrue(until(() -> toast().equals("Invalid or already used invite"), 10000));
        assertTrue(Camera.show(scan, link));
        assertTrue(until(() -> showing(scan, R.string.automazione_associata), 10000));
        tap(scan, "button_riporova");
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertTrue(until(() -> Host.find(main, "Cancello") != null, 10000));
        // Two current users, the owner and the user who just scanned the invite.
        assertTrue(server.automation(id).contains("\"currentUsers\":2"));
    }

    @Test
    public void aBadInviteSaysWhyInThePhonesLanguage() throws Exception {
        Locale before = Locale.getDefault();
        // A country with no resources of its own must still get the Italian message.
        Locale.setDefault(new Locale("it", "CH"));   // Italian, in Switzerland
        try {
            shadowOf(app).grantPermissions(CAMERA);
            MainActivity main = login("anna@example.com");
            tap(main, "text_right");
            tap(main, "text_slave");
            assertTrue(Camera.show(next(), server.url() + "/invite/0000"));
            assertTrue(until(() -> toast().equals("Invito non valido o già usato"), 10000));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void anInviteLinkOpenedOnThePhoneAddsTheAutomationForTheStoredUser() throws Exception {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        String id = server.addAutomation("marco@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        slotsBought("marco@example.com", id, 1);
        String link = Sharing.get().invite(id, true);
        login("anna@example.com");
        SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // With a user stored on the phone, opening the link leads to the main screen without a
        // login.
        assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(schema.isFinishing());
        // The invite is gone once it has been used.
        assertEquals(null, Sharing.get().invited(link));
        Activity main = next();
        assertTrue(until(() -> Host.find(main, "Cancello") != null, 10000));
    }

    @Test
    public void anInviteLinkWithNoStoredUserAsksToLogIn() {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        String link = Sharing.get().invite(server.addAutomation("marco@example.com", "7C01", "Cancello", 45.46, 9.19, 0), false);
        SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // With no stored user the link screen asks to log in, and the invite remains unused.
        assertTrue(showing(schema, R.string.accedi));
        assertTrue(Sharing.get().invited(link) != null);
    }

    /** The owner, with a user slot bought after logging in, asks the automation's detail to add a user. */
    private MainActivity addsAUserWithAFreeSlot() throws ReflectiveOperationException {
        MainActivity main = ownerLogsIn("anna@example.com", "7C01");
        // The slot is bought after login, so the detail must fetch the new count rather than rely
        // on the list's data.
        slotsBought("anna@example.com", automation, 1);
        openDetail(main);
        assertTrue(until(() -> text(main, R.id.max_coupon).equals("1"), 10000));   // the detail asks for the new count
        tap(main, "fab");
        tap(main, "fab_add_utente");
        return main;
    }

    @Test
    public void theDetailInvitesACoOwnerWithAQrCode() throws Exception {
        MainActivity main = addsAUserWithAFreeSlot();
        tap(main, "text_master");
        // Waits for both the QR image and its dialog; qrShown reads the invite link out of the QR.
        assertTrue(until(() -> Host.find(main, "image") != null && !Host.showingDialogs(main).isEmpty(), 10000));
        JSONObject invite = new JSONObject(Sharing.get().invited(qrShown(main)));
        assertEquals(automation, invite.getString("automation"));
        // An invite made through the master choice is for a co-owner.
        assertTrue(invite.getBoolean("master"));
    }

    /** Asks for a user's invite in the slave choice ("to a group", "new group", "later"); returns the choice dialog. */
    private void slaveChoice(MainActivity main, String choice) {
        // Opens the add-user menu, picks the slave kind of invite and then the given option.
        tap(main, "fab");
        tap(main, "fab_add_utente");
        tap(main, "text_slave");
        tap(main, choice);
    }

    @Test
    public void theDetailInvitesAUserToAGroupToANewGroupOrToNone() throws Exception {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        String family = Sharing.get().addGroup(automation, "Famiglia");
        slotsBought("anna@example.com", automation, 1);
        MainActivity main = logsIn("anna@example.com");
        DettaglioAutomzaioneFragment detail = openDetail(main);
        slaveChoice(main, "text_aggiungi_a_permesso");
        // Adding to an existing group lists the groups, and picking "Famiglia" puts its id in the
        // invite.
        tap(main, "Famiglia");
        assertTrue(until(() -> Host.find(main, "image") != null, 10000));
        JSONObject invite = new JSONObject(Sharing.get().invited(qrShown(main)));
        assertEquals(family, invite.getString("group"));
        assertTrue(!invite.getBoolean("master"));
        tap(main, "button_close");

        slaveChoice(main, "text_aggiungi_dopo");
        assertTrue(until(() -> Host.find(main, "image") != null, 10000));
        // An invite made with "later" carries an empty group.
        assertEquals("", new JSONObject(Sharing.get().invited(qrShown(main))).getString("group"));
        tap(main, "button_close");

        slaveChoice(main, "text_crea_permesso");
        // Creating a new group first opens CreaGruppoActivity, and the invite is made only after
        // it returns a group.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(CreaGruppoActivity.class.getName(), asked.getComponent().getClassName());
        Gruppo made = new Gruppo();    // what CreaGruppoActivity hands back once the stand-in keeps the group
        made.setId(Sharing.get().addGroup(automation, "Amici"));
        made.setNome("Amici");
        made.setAutomazione(detail.automazione);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("gruppo", made));
        assertTrue(until(() -> Host.find(main, "image") != null, 10000));
        // The invite names the group that came back in the result.
        assertEquals(made.getId(), new JSONObject(Sharing.get().invited(qrShown(main))).getString("group"));
    }

    @Test
    public void withNoFreeSlotsAddingAUserOffersToScanACoupon() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = logsIn("anna@example.com");
        openDetail(main);
        tap(main, "fab");
        tap(main, "fab_add_utente");
        // With no free slots the detail offers to scan a coupon instead of showing the invite
        // choice.
        assertTrue(showing(main, R.string.associa_coupon));
        assertTrue(main.findViewById(R.id.layout_tipo_automazione).getVisibility() != View.VISIBLE);
        tap(main, "button_ok");
        assertEquals(QrCodeScanActivity.class, next().getClass());
    }

    @Test
    public void withFreeSlotsAddingAUserOpensTheInviteChoice() throws Exception {
        MainActivity main = addsAUserWithAFreeSlot();
        assertTrue(!showing(main, R.string.associa_coupon));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tipo_automazione).getVisibility());
    }

    @Test
    public void scanningACouponRaisesTheSlotsAndAnUnknownCodeShowsTheError() throws Exception {
        String code = couponBought(5);
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = ownerLogsIn("anna@example.com", "7C01");
        openDetail(main);
        tap(main, "fab");
        tap(main, "fab_add_coupon");
        QrCodeScanActivity scan = (QrCodeScanActivity) next();
        assertTrue(Camera.show(scan, "NESSUNCOUPON"));
        // An unknown coupon code gives the server's error and scanning continues.
        assertTrue(until(() -> toast().equals("Invalid or already used coupon"), 10000));
        assertTrue(Camera.show(scan, code));
        assertTrue(until(() -> showing(scan, R.string.coupon_associato), 10000));
        // The automation's free slots now match the coupon's five.
        assertTrue(server.automation(automation).contains("\"availableUsers\":5"));
        tap(scan, "button_riporova");
        assertTrue(scan.isFinishing());
    }

    @Test
    public void theDetailShowsTheCouponStatusTheServerCounts() throws Exception {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        MainActivity main = ownerLogsIn("anna@example.com", "7C01");
        slotsBought("anna@example.com", automation, 2);
        // Marco accepts an invite on the server while the owner's app is open.
        People.get().accept(Sharing.get().invite(automation, false), "marco@example.com");   // meanwhile, from his phone
        openDetail(main);
        // Two users (owner and Marco) and one of the two bought slots still free.
        assertTrue(until(() -> text(main, R.id.user_automation).equals("2") && text(main, R.id.max_coupon).equals("1"), 10000));
    }

    @Test
    public void theOwnerSeesTheUsersOfTheAutomationAndRemovesACoOwner() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        server.addUser("luca@example.com", "segreta", "Luca", "Verdi");
        Sharing.get().join(automation, "marco@example.com", true);
        Sharing.get().join(automation, "luca@example.com", false);
        MainActivity main = logsIn("anna@example.com");
        openDetail(main);
        tap(main, "fab");
        tap(main, "fab_master");
        // The owner opens the users list, which shows the co-owner and the user but not the owner.
        assertTrue(until(() -> Host.find(main, "Marco Bianchi") != null, 10000));
        assertTrue(Host.find(main, "Luca Verdi") != null);
        assertTrue(Host.find(main, "Anna Rossi") == null);
        // The first delete in the list removes Marco, as the checks that follow confirm.
        tap(main, "text_delete");
        tap(main, "button_ok");
        assertTrue(until(() -> Host.find(main, "Marco Bianchi") == null, 10000));
        assertTrue(toast().startsWith("Marco Bianchi " + app.getString(R.string.has_been_deleted)));
        // The server no longer lists Marco among the automation's users.
        assertTrue(!server.automation(automation).contains("Marco"));
    }

    @Test
    public void theUsersListOpenedAgainAndAgainKeepsToTheAppsOneRequestQueue() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        MainActivity main = logsIn("anna@example.com");
        openDetail(main);
        // The users list is opened and closed three times, each time making a new request.
        for (int i = 0; i < 3; i++) {
            tap(main, "fab");
            tap(main, "fab_master");
            assertTrue(until(() -> Host.find(main, "button_close") != null, 10000));
            tap(main, "button_close");
        }
        settle();
        // One queue's network dispatchers (Volley starts four), not one set per request.
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher).count() <= 4, 5000));
    }

    @Test
    public void aPhysicalRemoteIsRenamed() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        // The remote is paired under the three numbers that the detail shows as "(12:34:56)".
        Controller.get().pairRemote(automation, 12, 34, 56);
        MainActivity main = logsIn("anna@example.com");
        openDetail(main);
        tap(main, "alias_telecomandi");
        assertTrue(Host.find(main, app.getString(R.string.remote_control) + "(12:34:56)") != null);
        // The first tap makes the name editable and the second one, after typing, takes the new
        // name before it is saved.
        tap(main, "text_modifica_nome");
        type(main, "text_nome_comando", "Telecomando di Anna");
        tap(main, "text_modifica_nome");
        tap(main, "button_salva");
        // Saving closes the list, and the server then holds the new alias.
        assertTrue(until(() -> Host.find(main, "recycler_view") == null, 10000));
        assertTrue(server.automation(automation).contains("\"alias\":\"Telecomando di Anna\""));
    }
}
