/*
 * Robolectric tests of the users tab and the log tab. The users tests share automations on the
 * test server, then log in. They check who is listed, how the search filters the list, what a
 * person's detail shows, removing a person, and invites with their QR. The log tests put commands,
 * reports and remote events on the server. They check the month grouping, the search, the reset on
 * resume, and entries that arrive while the tab is open. The overridden logsIn makes every login
 * wait for the main list, and opens builds on it before tapping a tab.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import entita.Persona;
import entita.Utente;
import host.Host;
import model.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.People;
import standin.Sharing;

public class UsersLogTest extends AppTestBase {

    /**
     * Id of the first account's gate, shared or logged depending on the test.
     */
    private String cancello;

    /** Anna owns "Cancello"; Marco Bianchi is its co-owner and Luca Verdi a user of it. */
    private void annaSharesCancello() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        cancello = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        server.addUser("luca@example.com", "segreta", "Luca", "Verdi");
        Sharing.get().join(cancello, "marco@example.com", true);
        Sharing.get().join(cancello, "luca@example.com", false);
    }

    @Override
    protected MainActivity logsIn(String mail) {
        MainActivity main = super.logsIn(mail);
        assertTrue(until(() -> Host.find(main, "listView") != null, 10000));
        return main;
    }

    /** Logs in and opens a tab of the bar at the bottom. */
    private MainActivity opens(String mail, int tab) {
        MainActivity main = logsIn(mail);
        settle();
        // The tab is passed as a string resource and tapped by its label.
        tap(main, app.getString(tab));
        settle();   // the tab's own loads are back
        return main;
    }

    private boolean shows(Activity activity, String text) {
        return Host.find(activity, text) != null;
    }

    /** The texts of the rows a list of the newest dialog (or the screen) shows. */
    private List<String> rows(Activity activity, String listId) {
        // Only rows the ListView has laid out are its children, so rows off screen are not
        // returned; each row needs a TextView with id "text".
        ListView list = (ListView) Host.find(activity, listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theUsersTabListsThePeopleSharingTheUsersAutomations() {
        annaSharesCancello();
        server.addUser("sara@example.com", "segreta", "Sara", "Neri");
        // The new account shares only an automation the logged-in user has no part in, so she must
        // not be listed.
        Sharing.get().join(server.addAutomation("marco@example.com", "7C02", "Casa", 45.46, 9.19, 0), "sara@example.com", false);
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Marco Bianchi") && shows(main, "Luca Verdi"), 10000));
        assertFalse(shows(main, "Sara Neri"));
        // The logged-in user is never listed among the people.
        assertFalse(shows(main, "Anna Rossi"));
    }

    @Test
    public void theSearchKeepsThePeopleWhoseSurnameAndNameHoldTheText() {
        annaSharesCancello();
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Marco Bianchi") && shows(main, "Luca Verdi"), 10000));
        // The upper-case text still matches, so the search ignores case.
        type(main, "edit_cerca", "CHIMAR");     // bianCHI MARco
        assertTrue(until(() -> !shows(main, "Luca Verdi"), 2000));
        assertTrue(shows(main, "Marco Bianchi"));
        // Emptying the search brings back every person.
        type(main, "edit_cerca", "");
        assertTrue(until(() -> shows(main, "Luca Verdi"), 2000));
    }

    @Test
    public void aPersonsDetailShowsTheAutomationsAndGroupsSharedWithTheUser() {
        annaSharesCancello();
        String garage = server.addAutomation("anna@example.com", "7C03", "Garage", 45.46, 9.19, 0);
        // The co-owner of the gate is also a plain user of the garage and a member of a group on
        // it.
        Sharing.get().join(garage, "marco@example.com", false);
        String family = Sharing.get().addGroup(garage, "Famiglia");
        People.get().joinGroup(family, "marco@example.com");
        // An automation he owns but does not share with her must not show in his detail.
        server.addAutomation("marco@example.com", "7C02", "Casa", 45.46, 9.19, 0);    // his own, not shared
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Marco Bianchi"), 10000));
        tap(main, "Marco Bianchi");
        // The lists fill after a load, so the test waits until the group list has its one row.
        assertTrue(until(() -> Host.find(main, "listViewMaster") != null && rows(main, "listViewPermessi").size() == 1, 10000));
        // The detail's title view holds the person's name, not an automation's.
        assertEquals("Marco Bianchi", ((TextView) Host.find(main, "text_nome_automazione")).getText().toString());
        assertEquals(List.of("Cancello"), rows(main, "listViewMaster"));
        assertEquals(List.of("Garage"), rows(main, "listViewSlave"));
        assertEquals(List.of("Famiglia"), rows(main, "listViewPermessi"));
    }

    @Test
    public void removingAPersonTakesHimOffTheUsersAutomations() {
        annaSharesCancello();
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Marco Bianchi"), 10000));
        tap(main, "Marco Bianchi");
        assertTrue(until(() -> Host.find(main, "button_delete") != null, 10000));
        tap(main, "button_delete");
        // A confirmation dialog comes before anything is removed.
        assertTrue(shows(main, app.getString(R.string.sure_cancel_user_from_automation)));
        tap(main, "button_ok");
        assertTrue(until(() -> !shows(main, "Marco Bianchi"), 10000));
        assertTrue(shows(main, "Luca Verdi"));
        tap(main, app.getString(R.string.log));
        // Going to the log tab and back reloads the people from the server, so the removal is
        // checked there and not just in the shown list.
        tap(main, app.getString(R.string.utenti));     // the list again from the stand-in
        assertTrue(until(() -> shows(main, "Luca Verdi"), 10000));
        assertFalse(shows(main, "Marco Bianchi"));
    }

    @Test
    public void removingAPersonFoundBySearchKeepsTheOthersWithTheUser() {
        annaSharesCancello();
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Marco Bianchi") && shows(main, "Luca Verdi"), 10000));
        // The search hides the other person before the removal.
        type(main, "edit_cerca", "marco");
        tap(main, "Marco Bianchi");
        assertTrue(until(() -> Host.find(main, "button_delete") != null, 10000));
        tap(main, "button_delete");
        tap(main, "button_ok");
        assertTrue(until(() -> !shows(main, "Marco Bianchi"), 10000));
        List<String> kept = new ArrayList<>();
        for (Persona p : Utils.getObjectFromPrefs(app, Utente.class).getPersone()) kept.add(p.getNome() + " " + p.getCognome());
        // After removing from a filtered list, the stored people still hold the one hidden by the
        // search, and only him.
        assertEquals(List.of("Luca Verdi"), kept);
    }

    @Test
    public void removingAPersonFromAnAutomationTheUserDoesNotOwnIsRefused() {
        annaSharesCancello();
        server.addUser("sara@example.com", "segreta", "Sara", "Neri");
        // The gate here is owned by someone else and only shared with the logged-in user, so she
        // has no right to remove its users.
        String casa = server.addAutomation("marco@example.com", "7C02", "Casa", 45.46, 9.19, 0);
        Sharing.get().join(casa, "anna@example.com", false);
        Sharing.get().join(casa, "sara@example.com", false);
        MainActivity main = opens("anna@example.com", R.string.utenti);
        assertTrue(until(() -> shows(main, "Sara Neri"), 10000));
        tap(main, "Sara Neri");
        assertTrue(until(() -> Host.find(main, "button_delete") != null, 10000));
        tap(main, "button_delete");
        tap(main, "button_ok");
        // The server refuses, the error toast is shown and the person stays listed.
        assertTrue(until(() -> toast().equals(app.getString(R.string.verificato_un_errore)), 10000));
        assertTrue(shows(main, "Sara Neri"));
    }

    @Test
    public void anInviteFromTheUsersTabShowsTheQrAndTheAcceptedInviteReloadsTheList() throws Exception {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        cancello = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        // Two invite slots are bought for the gate; the counter checked below shows that number.
        slotsBought("anna@example.com", cancello, 2);
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        MainActivity main = opens("anna@example.com", R.string.utenti);
        tap(main, "text_right");
        // Picks a co-owner invite.
        tap(main, "text_master");
        assertTrue(until(() -> ((TextView) Host.find(main, "max_coupon")).getText().toString().equals("2"), 10000));
        tap(main, "Cancello");
        assertTrue(until(() -> Host.find(main, "image") != null, 10000));
        String link = qrShown(main);
        // The server reads back what the shown link invites to: this gate, as co-owner.
        JSONObject invite = new JSONObject(Sharing.get().invited(link));
        assertEquals(cancello, invite.getString("automation"));
        assertTrue(invite.getBoolean("master"));
        // Accepting returns status 200, and the open screen learns of it without any tap.
        assertEquals(200, People.get().accept(link, "marco@example.com"));
        assertTrue(until(() -> shows(main, app.getString(R.string.automazione_associata_al_utente)), 10000));
        // Once accepted, the screen shows the confirmation and drops the QR.
        assertNull(Host.find(main, "image"));
        // This button goes back, and the reloaded list shows the new co-owner.
        tap(main, "button_riporova");
        assertTrue(until(() -> shows(main, "Marco Bianchi"), 10000));
    }

    @Test
    public void aSlaveInviteFromTheUsersTabIsForTheChosenGroup() throws Exception {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        cancello = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        String family = Sharing.get().addGroup(cancello, "Famiglia");
        MainActivity main = opens("anna@example.com", R.string.utenti);
        tap(main, "text_right");
        tap(main, "text_slave");
        tap(main, "Cancello");
        // Chooses an existing group for the plain user invite instead of creating one.
        tap(main, "text_aggiungi_a_permesso");
        tap(main, "Famiglia");
        assertTrue(until(() -> Host.find(main, "image") != null, 10000));
        JSONObject invite = new JSONObject(Sharing.get().invited(qrShown(main)));
        // The invite carries the chosen group's id and is not for a co-owner.
        assertEquals(family, invite.getString("group"));
        assertFalse(invite.getBoolean("master"));
    }

    private static String month(String at) throws Exception {
        // Parses the timestamp and formats the full month name in the default locale, so the
        // checks match the month headers whatever language they use.
        return new SimpleDateFormat("MMMM").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(at));
    }

    /** Anna's commands to "Cancello" in March and April, and a report of its controller in April. */
    private MainActivity logOfCancello() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        cancello = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        Sharing.get().join(cancello, "marco@example.com", false);
        People.get().command(cancello, "marco@example.com", 2, "2025-03-14T08:05:00");
        People.get().command(cancello, "anna@example.com", 1, "2025-04-02T18:30:00");
        // A report from the gate's controller, one minute after the owner's command.
        People.get().report(cancello, 18, 0, 0, 0, "2025-04-02T18:31:00");
        return opens("anna@example.com", R.string.log);
    }

    @Test
    public void theLogTabListsTheCommandsAndTheReportsByMonth() throws Exception {
        MainActivity main = logOfCancello();
        // Entries show time first, then date, as HH:mm dd/MM/yyyy, under one header per month.
        assertTrue(until(() -> shows(main, "18:30 02/04/2025") && shows(main, "08:05 14/03/2025"), 10000));
        assertTrue(shows(main, month("2025-04-02T18:30:00")) && shows(main, month("2025-03-14T08:05:00")));
        // The co-owner's command with code 2 is shown with the "ped" label.
        assertTrue(shows(main, "Marco Bianchi") && shows(main, app.getString(R.string.ped)));
        tap(main, "layout_item_segnalaazioni");
        // The reports tab hides the list of commands and shows only the controller's reports.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lista).getVisibility());
        assertFalse(shows(main, "Marco Bianchi"));
        assertTrue(shows(main, app.getString(R.string.engine_close_request)) && shows(main, "18:31 02/04/2025"));
    }

    @Test
    public void theLogSearchMatchesUserAutomationDateMonthOrCommand() throws Exception {
        MainActivity main = logOfCancello();
        assertTrue(until(() -> shows(main, "Marco Bianchi") && shows(main, "Anna Rossi"), 10000));
        type(main, "edit_cerca", "marco");
        assertTrue(until(() -> !shows(main, "Anna Rossi"), 2000));
        assertTrue(shows(main, "Marco Bianchi"));
        // The upper-cased month name matches only the command from that month, so the search
        // ignores case and covers month names.
        type(main, "edit_cerca", month("2025-04-02T18:30:00").toUpperCase());
        assertTrue(until(() -> shows(main, "Anna Rossi") && !shows(main, "Marco Bianchi"), 2000));
    }

    @Test
    public void aSearchedLogShowsWholeWhenTheUserComesBackToTheApp() throws Exception {
        MainActivity main = logOfCancello();
        assertTrue(until(() -> shows(main, "Marco Bianchi") && shows(main, "Anna Rossi"), 10000));
        type(main, "edit_cerca", "marco");
        assertTrue(until(() -> !shows(main, "Anna Rossi"), 2000));
        // The pause and then the resume run the activity's own resume path, which clears the
        // search.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));   // as Android resumes it
        Host.idle();
        // After resuming, both commands show again with no search applied.
        assertTrue(shows(main, "Anna Rossi") && shows(main, "Marco Bianchi"));
    }

    @Test
    public void newCommandsReportsAndRemotesArriveLive() throws Exception {
        MainActivity main = logOfCancello();
        assertTrue(until(() -> shows(main, "Anna Rossi"), 10000));
        // A command added on the server after the tab opened shows without a reload.
        People.get().command(cancello, "marco@example.com", 1, "2025-04-03T07:45:00");
        assertTrue(until(() -> shows(main, "07:45 03/04/2025"), 10000));
        People.get().remote(cancello, 1, 12, 34, 56, "2025-04-03T07:50:00");
        // The remote's three numbers, 12, 34 and 56, appear as "(12:34:56)" after the remote
        // control label.
        assertTrue(until(() -> shows(main, app.getString(R.string.remote_control) + " (12:34:56)"), 10000));
        People.get().report(cancello, 29, 0, 0, 0, "2025-04-03T07:55:00");
        tap(main, "layout_item_segnalaazioni");
        assertTrue(until(() -> shows(main, app.getString(R.string.engine_blocked_stop)), 10000));
        // Two stored commands, one live command and one remote make four rows, so no live event
        // was added twice.
        assertEquals(4, ((StickyListHeadersListView) main.findViewById(R.id.lista)).getAdapter().getCount());   // each once
    }
}
