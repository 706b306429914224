/*
 * Robolectric tests of the group screens. They cover the creation steps (name and colour,
 * schedules, users, summary), editing and deleting an existing group, and sharing a group's
 * invite. Before each test an owner, two other people and one gate shared with both are put on the
 * test server. The helpers drive the screens by tapping views found by id or visible text. Results
 * are read back from the group stored on the server. When a screen finishes, its result is handed
 * to MainActivity by hand with receiveResult, using the intent saved in asked when the screen was
 * started.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import entita.Utente;
import fragment.CreaGruppoNomeFragment;
import fragment.ScegliOrarioGruppoFragment;
import host.Host;
import kankan.wheel.widget.WheelView;
import model.Utils;
import standin.Groups;

public class GroupsTest extends AppTestBase {

    private static final String ANNA = "anna@example.com";
    private static final String BRUNO = "bruno@example.com";
    /**
     * Id of the shared gate, used in the QR request paths the tests look for.
     */
    private String automation;
    /** What the screen asked for when it started the group screen, to hand it its result. */
    private Intent asked;

    /** The owner Anna with her gate, shared with Bruno and Carla. */
    @Before
    public void people() {
        server.addUser(ANNA, "segreta", "Anna", "Rossi");
        server.addUser(BRUNO, "segreta", "Bruno", "Bianchi");
        server.addUser("carla@example.com", "segreta", "Carla", "Verdi");
        // The gate is owned by the first account; the other two see it only through the shares
        // below.
        automation = server.addAutomation(ANNA, "dev1", "Cancello", 45.4642, 9.19, 500);
        server.share(automation, BRUNO, false);
        server.share(automation, "carla@example.com", false);
    }

    private MainActivity loginAs(String mail) {
        MainActivity main = logsIn(mail);
        // The user is only ready once the stored account holds two people and one automation; the
        // same counts hold whichever of the first two accounts logs in.
        assertTrue(Host.waitFor(() -> {
            Utente u = Utils.getObjectFromPrefs(app, Utente.class);
            return u != null && u.getPersone().size() == 2 && u.getAutomazioni().size() == 1;
        }, 10000));
        // Gives the background-location explanation time to appear before its "Annulla" button is
        // tapped.
        Host.advance(500);
        tap(main, "Annulla");   // the background-location explanation
        return main;
    }

    private JSONObject stored(String name) throws Exception {
        // Looks the group up by name for the owner; null means nothing was saved, which the
        // refusal and delete tests rely on.
        String g = Groups.group(server, name, ANNA);
        return g == null ? null : new JSONObject(g);
    }

    /** The detail screen's permissions tab, then "+": the new-group screen (started). */
    private CreaGruppoActivity newGroup(MainActivity main) {
        tap(main, "Cancello");
        // Each advance lets the detail screen, and then its tab, appear before the next tap.
        Host.advance(2000);
        tap(main, "layout_item_permessi");
        Host.advance(1000);
        tap(main, "text_right");
        // Peeking leaves the intent in place, so next() can still return the started screen.
        asked = shadowOf(app).peekNextStartedActivity();
        // The started screen must be the group-creation activity, or the cast throws.
        return (CreaGruppoActivity) next();
    }

    /** Step 1 with a name and the fourth colour, then on to the schedules. */
    private void nameAndColour(CreaGruppoActivity crea, String name) {
        type(crea, "edit_nome", name);
        GridView grid = (GridView) Host.find(crea, "grid");
        // Picks the fourth colour cell (index 3); the creation test expects it stored as
        // "#CDDC39".
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        // Moves on from the name step to the schedule step.
        tap(crea, "text_right");
    }

    /** In the schedule dialog: from..to on the wheels (hour, quarter), then the day and month labels tapped. */
    private void schedule(Activity a, int from, int to, int toQuarter, String... days) {
        // Opens the schedule dialog over the current screen.
        tap(a, "text_right_2");
        ((WheelView) Host.find(a, "wheel_start_time_ore")).setCurrentItem(from);
        ((WheelView) Host.find(a, "wheel_end_time_ore")).setCurrentItem(to);
        ((WheelView) Host.find(a, "wheel_end_time_")).setCurrentItem(toQuarter);
        // The labels toggle on tap, so a day passed here ends up selected only if it was not
        // selected before; month labels and "text_mensile" go through the same loop.
        for (String d : days) tap(a, d);
    }

    /** Steps 1 to 3 with one schedule (Mondays 08:00-18:00) and no user: the summary. */
    private void toSummary(CreaGruppoActivity crea, String name) {
        nameAndColour(crea, name);
        schedule(crea, 8, 18, 0, "Lun");
        // Done keeps the schedule; the two next taps pass the schedule and user steps, leaving the
        // summary open but unsaved.
        tap(crea, "button_done");
        tap(crea, "text_right");
        tap(crea, "text_right");
    }

    /** Permissions tab, then the group's row: its screen (started). */
    private ModificaGruppoActivity openGroup(MainActivity main, String name) {
        tap(main, "Permessi");
        // The row appears only after the groups have loaded from the server.
        assertTrue(Host.waitFor(() -> Host.find(main, name) != null, 10000));
        tap(main, name);
        // Saved so the edit screen's result can be handed back to MainActivity.
        asked = shadowOf(app).peekNextStartedActivity();
        return (ModificaGruppoActivity) next();
    }

    /** The chooser the app started: the text it shares. */
    private String shared() {
        // getNextStartedActivity below consumes the intent, so each share can be read only once.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; the shared link is that
        // intent's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void thePermissionsTabListsTheGroupsAndATapOpensOne() {
        // The group is created on the server with one member; the tests below show it with a
        // single 08:00-18:00 schedule stored as days [0,1,1,1,1,1,0].
        Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        MainActivity main = loginAs(ANNA);
        ModificaGruppoActivity group = openGroup(main, "Famiglia");
        assertEquals("Famiglia", group.gruppo.getNome());
        // Each member's full name is followed by a newline, so one member ends in "\n".
        assertEquals("Bruno Bianchi\n", ((TextView) group.findViewById(R.id.text_utenti)).getText().toString());
    }

    @Test
    public void creatingAGroupPostsItWithTwoSchedulesAndListsIt() throws Exception {
        MainActivity main = loginAs(ANNA);
        CreaGruppoActivity crea = newGroup(main);
        nameAndColour(crea, "Famiglia");
        // Quarter 2 on the end wheel is stored as endMinutes 30.
        schedule(crea, 8, 18, 2, "Lun");
        tap(crea, "button_done");
        // "text_mensile" switches to a monthly schedule; "Sab" sets day index 6 and "Lug" month
        // index 6, stored as the days, months and "repeat":1 checked below.
        schedule(crea, 0, 23, 3, "text_mensile", "Sab", "Lug");
        tap(crea, "button_done");
        tap(crea, "text_right");
        // Tapping a person on the user step adds him to the group.
        tap(crea, "Bruno Bianchi");
        tap(crea, "text_right");
        // The summary counts the schedules before anything is saved.
        assertNotNull(Host.find(crea, "2 fasce orarie"));
        tap(crea, "text_right");
        // The screen finishes only after the save to the server.
        assertTrue(Host.waitFor(crea::isFinishing, 10000));

        JSONObject g = stored("Famiglia");
        assertEquals("#CDDC39", g.getString("color"));
        assertEquals("Bruno", g.getJSONArray("users").getJSONObject(0).getString("name"));
        JSONArray slots = g.getJSONArray("permissions");
        assertEquals(2, slots.length());
        String both = slots.toString();
        // The match relies on the server keeping the key order; Monday ("Lun") is day index 1.
        assertTrue(both, both.contains("\"startHour\":8,\"endHour\":18,\"startMinutes\":0,\"endMinutes\":30,\"days\":[0,1,0,0,0,0,0]"));
        assertTrue(both, both.contains("\"days\":[0,0,0,0,0,0,1],\"months\":[0,0,0,0,0,0,1,0,0,0,0,0],\"repeat\":1"));
        // The finished screen's result is handed to MainActivity by hand, so the list reloads and
        // shows the new group.
        shadowOf(main).receiveResult(asked, shadowOf(crea).getResultCode(), shadowOf(crea).getResultIntent());
        Host.advance(500);
        assertNotNull(Host.find(main, "Famiglia"));
        // The row counts the one member added on the user step.
        assertNotNull(Host.find(main, "1 membro"));
    }

    @Test
    public void aScheduleOpenedAgainChangesOnlyOnDone() throws Exception {
        CreaGruppoActivity crea = newGroup(loginAs(ANNA));
        nameAndColour(crea, "Famiglia");
        schedule(crea, 8, 18, 0, "Lun");
        tap(crea, "button_done");
        tap(crea, "08:00-18:00");
        tap(crea, "Ven");
        // The dialog is closed without done, so "Ven" must be dropped.
        tap(crea, "button_close");
        tap(crea, "08:00-18:00");
        tap(crea, "Mer");
        // Done keeps the reopened schedule with "Mer" added: Monday index 1 and Wednesday index 3,
        // giving [0,1,0,1,0,0,0], with no Friday.
        tap(crea, "button_done");
        // These three taps pass the schedule step, the user step and then the summary, which
        // saves.
        tap(crea, "text_right");
        tap(crea, "text_right");
        tap(crea, "text_right");
        assertTrue(Host.waitFor(crea::isFinishing, 10000));
        JSONArray slots = stored("Famiglia").getJSONArray("permissions");
        assertEquals(1, slots.length());
        assertEquals("[0,1,0,1,0,0,0]", slots.getJSONObject(0).getJSONArray("days").toString());
    }

    @Test
    public void aGroupCreatedFromTheUsersTabIsStoredOnceAndItsInviteShown() throws Exception {
        MainActivity main = loginAs(ANNA);
        tap(main, "Utenti");
        tap(main, "text_right");
        Host.advance(1000);
        // Picks a plain user invite for the gate, then creates a new group for it instead of
        // choosing one.
        tap(main, "text_slave");
        tap(main, "Cancello");
        tap(main, "text_crea_permesso");
        asked = shadowOf(app).peekNextStartedActivity();
        CreaGruppoActivity crea = (CreaGruppoActivity) next();
        toSummary(crea, "Amici");
        // On the summary this tap saves the group and finishes the screen.
        tap(crea, "text_right");
        assertTrue(Host.waitFor(crea::isFinishing, 10000));
        shadowOf(main).receiveResult(asked, shadowOf(crea).getResultCode(), shadowOf(crea).getResultIntent());
        // With the result handed back, the users tab goes on to the invite and shows its QR label.
        assertTrue(Host.waitFor(() -> Host.find(main, app.getString(R.string.lbl_qrcode_invito)) != null, 10000));
        String id = stored("Amici").getString("_id");
        // The QR is requested for the new group's server id, so the group must exist before the
        // invite is made.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api/automation/" + automation + "/qr/" + id + "?")));
        // The account stores the group only once, though it came back both through the result and
        // through the reload.
        assertEquals(1, Utils.getObjectFromPrefs(app, Utente.class).getGruppi().size());
    }

    @Test
    public void aGroupWithoutNameOrScheduleAndASchedulesWithoutDayOrMonthAreRefused() throws Exception {
        CreaGruppoActivity crea = newGroup(loginAs(ANNA));
        // Without a name the next tap leaves the wizard on the name step.
        tap(crea, "text_right");
        assertTrue(crea.current_fragment instanceof CreaGruppoNomeFragment);
        nameAndColour(crea, "Famiglia");
        tap(crea, "text_right");
        assertTrue(crea.current_fragment instanceof ScegliOrarioGruppoFragment);
        // No day is passed, so the dialog has nothing selected.
        schedule(crea, 8, 18, 0);
        tap(crea, "button_done");
        // The checks run in order: a weekly schedule with no day, a monthly one with no day, then
        // a monthly one with a day but no month; days are checked before months.
        assertEquals(app.getString(R.string.seleziona_un_giorno), toast());
        tap(crea, "text_mensile");
        tap(crea, "button_done");
        assertEquals(app.getString(R.string.seleziona_un_giorno), toast());
        tap(crea, "Ven");
        tap(crea, "button_done");
        assertEquals(app.getString(R.string.seleziona_un_mese), toast());
        // None of the refused schedules reached the group.
        assertTrue(crea.gruppo.getOrari().isEmpty());
        assertNull(stored("Famiglia"));
    }

    @Test
    public void sharingTheInviteOfANewGroupSavesItAndSharesItsQrLink() throws Exception {
        CreaGruppoActivity crea = newGroup(loginAs(ANNA));
        toSummary(crea, "Famiglia");
        // Sharing from the summary saves the group first; stored() below finds it with an id.
        tap(crea, "button_condividi_invito");
        String link = shared();
        String id = stored("Famiglia").getString("_id");
        assertTrue(link.startsWith(server.url() + "/invite/"));
        // A group invite is requested with master=false.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api/automation/" + automation + "/qr/" + id + "?")
                && r.endsWith("&master=false")));
    }

    @Test
    public void editingAGroupSendsItsNameSchedulesAndUsers() throws Exception {
        String id = Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        // Id of the existing schedule; the edit must send it back, so the schedules already stored
        // keep their ids while new ones are added.
        String kept = stored("Famiglia").getJSONArray("permissions").getJSONObject(0).getString("_id");
        ModificaGruppoActivity group = openGroup(loginAs(ANNA), "Famiglia");
        tap(group, "layout_nome");
        type(group, "edit_nome", "");
        tap(group, "text_right");
        // Confirming an empty name gives the toast and keeps the edit open.
        tap(group, "Sì");
        assertEquals(app.getString(R.string.inserisic_un_nome), toast());
        type(group, "edit_nome", "Casa");
        GridView grid = (GridView) Host.find(group, "grid");
        // The first colour cell is stored as "#FC5722".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        tap(group, "text_right");
        tap(group, "Sì");
        // The detail view's schedule row comes back once the name and colour edit is saved.
        assertTrue(Host.waitFor(() -> Host.find(group, "layout_orari") != null, 10000));

        tap(group, "layout_orari");
        schedule(group, 9, 12, 0, "Mar");
        tap(group, "button_done");
        schedule(group, 14, 16, 0, "Mer");
        // Two new schedules join the existing one, so three are sent.
        tap(group, "button_done");
        tap(group, "text_right");
        tap(group, "Sì");
        assertTrue(Host.waitFor(() -> Host.find(group, "layout_utenti") != null, 10000));

        tap(group, "layout_utenti");
        // Adding the third account makes two members.
        tap(group, "Carla Verdi");
        tap(group, "text_right");
        tap(group, "Sì");
        // The detail shows three schedules once the user edit is saved.
        assertTrue(Host.waitFor(() -> Host.find(group, "3 fasce orarie") != null, 10000));

        JSONObject g = stored("Casa");
        assertEquals(id, g.getString("_id"));
        assertEquals("#FC5722", g.getString("color"));
        assertEquals(2, g.getJSONArray("users").length());
        JSONArray slots = g.getJSONArray("permissions");
        assertEquals(3, slots.length());
        assertTrue(slots.toString().contains("\"_id\":\"" + kept + "\""));
        // The edit goes out as a POST to the group's own path, under the same id it was created
        // with.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/v1/group/" + id + "?")));
    }

    @Test
    public void anEditedScheduleClosedWithoutDoneIsSentAsItWas() throws Exception {
        Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        ModificaGruppoActivity group = openGroup(loginAs(ANNA), "Famiglia");
        tap(group, "layout_orari");
        tap(group, "08:00-18:00");
        tap(group, "Sab");
        // Closing without done must leave the stored days as they were.
        tap(group, "button_close");
        tap(group, "text_right");
        tap(group, "Sì");
        assertTrue(Host.waitFor(() -> Host.find(group, "layout_orari") != null, 10000));
        // The days are still Monday to Friday, without Saturday at index 6.
        assertEquals("[0,1,1,1,1,1,0]", stored("Famiglia").getJSONArray("permissions").getJSONObject(0).getJSONArray("days").toString());
    }

    @Test
    public void aUserWhoIsNotTheOwnerSeesTheSchedulesReadOnly() {
        Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        ModificaGruppoActivity group = openGroup(loginAs(BRUNO), "Famiglia");
        tap(group, "layout_orari");
        // For a user who is not the owner, both edit controls in the bar are hidden.
        assertEquals(View.INVISIBLE, group.text_right.getVisibility());
        assertEquals(View.INVISIBLE, group.text_right2.getVisibility());
        tap(group, "08:00-18:00");
        // Tapping a schedule opens no dialog, so nothing can be changed.
        assertTrue(Host.showingDialogs(group).isEmpty());
    }

    @Test
    public void sharingTheInviteOfAGroupSharesItsQrLink() {
        String id = Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        ModificaGruppoActivity group = openGroup(loginAs(ANNA), "Famiglia");
        tap(group, "button_condividi_invito");
        assertTrue(shared().startsWith(server.url() + "/invite/"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api/automation/" + automation + "/qr/" + id + "?")));
    }

    @Test
    public void deletingAGroupRemovesItFromTheServerAndTheList() throws Exception {
        Groups.add(server, automation, "Famiglia", "#4CAF50", BRUNO);
        MainActivity main = loginAs(ANNA);
        ModificaGruppoActivity group = openGroup(main, "Famiglia");
        tap(group, "layout_orari");
        tap(group, "text_left");
        tap(group, "Sì");
        tap(group, "text_right");
        tap(group, app.getString(R.string.si));
        // The screen finishes only once the group has been deleted on the server.
        assertTrue(Host.waitFor(group::isFinishing, 10000));
        assertNull(stored("Famiglia"));
        // The result handed back removes the group's row from the list.
        shadowOf(main).receiveResult(asked, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        Host.advance(500);
        assertNull(Host.find(main, "Famiglia"));
    }
}
