/*
 * Robolectric tests of the commands tab, driven through the real screens. Each test first puts
 * accounts, automations, shares and schedule groups on the test server. It then logs in through
 * onCommands, taps command buttons and checks three things: what the broker recorded, the toast
 * shown, and what the server stored. onCommands waits for the user's automations and groups to
 * load before it opens the tab, so all server data must be added before it is called. The
 * automation field carries the id that the "fromApp/<id>" topics are built from.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import entita.Utente;
import fragment.ComandiFragment;
import host.Host;
import model.Utils;
import standin.Commands;

public class CommandsTest extends AppTestBase {

    /**
     * Id returned by server.addAutomation for the gate; every published check builds its topic as
     * "fromApp/" plus this id.
     */
    private String automation;

    /**
     * Logs in through the login screen with an account made on the stand-in, waits for the lists (automations and
     * that many groups) and opens the commands tab.
     */
    private MainActivity onCommands(String mail, int groups) {
        MainActivity main = logsIn(mail);
        // The wait needs the gate's row and a stored user with exactly the given number of groups;
        // a wrong count only times out after 10000 ms and fails here, so callers pass how many
        // groups they created for that account.
        assertTrue(until(() -> Host.find(main, "Cancello") != null
                && Utils.getObjectFromPrefs(app, Utente.class).getGruppi().size() == groups, 10000));
        settle();   // the main screen's loads are done before the user goes on
        // The tab is tapped by its visible label, so the string resource must match what the bar
        // shows.
        tap(main, app.getString(R.string.comandi));
        // The first command button appears only once the commands tab has filled its rows.
        assertTrue(until(() -> Host.find(main, "button1") != null, 10000));
        return main;
    }

    /** The owner of "Cancello" on the commands tab. */
    private MainActivity ownerOnCommands() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        // The owner is in no group, so the login waits for zero groups.
        return onCommands("anna@example.com", 0);
    }

    private String text(Activity activity, String id) {
        // The view found under the id must be a TextView, or the cast throws.
        return ((TextView) Host.find(activity, id)).getText().toString();
    }

    private boolean published(String topic, String payload, long millis) {
        // The broker records each message as "topic payload", so only an exact topic and payload
        // pair matches; negative checks use short waits and prove only that nothing arrived within
        // that window.
        return Host.waitFor(() -> server.broker.received.contains(topic + " " + payload), millis);
    }

    @Test
    public void aTapSendsTheCommandAndTheListShowsTheControllersAnswer() {
        MainActivity main = ownerOnCommands();
        // The gate's first command is shown with the start label.
        assertEquals(app.getString(R.string.start), text(main, "text1"));
        // The tap comes only after this subscription, so the state change checked below has a
        // topic to arrive on.
        assertTrue(until(() -> server.broker.subscribed.contains("automation_7C01"), 10000));   // the answer's topic
        tap(main, "button1");
        // The first command button sends payload "1" to the gate's topic.
        assertTrue(published("fromApp/" + automation, "1", 10000));
        // The automation's state string changes without any tap from the test; the only source
        // that fits is the message on the subscribed topic.
        assertTrue(Host.waitFor(() -> "Cancello in apertura".equals(main.automazioni.get(0).getStato()), 10000));
        tap(main, app.getString(R.string.automazioni));
        // The automations tab shows the start label as the last state and the time of that command
        // in the dd/MM/yyyy HH:mm form the regex accepts.
        assertTrue(until(() -> text(main, "text_stato_automazione").equals(app.getString(R.string.start))
                && text(main, "text_log_automazione").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"), 10000));
        tap(main, app.getString(R.string.log));
        // The log tab names the user who sent the command by full name.
        assertTrue(until(() -> Host.find(main, "Anna Rossi") != null, 10000));
    }

    @Test
    public void commandsAreReorderedAndHiddenAndTheRowShowsTheNewList() throws Exception {
        MainActivity main = ownerOnCommands();
        // Opens the editable list of the gate's commands.
        tap(main, "text_settings");
        RecyclerView list = (RecyclerView) Host.find(main, "recycler_view");
        // The RecyclerView's adapter is wrapped, so findWrappedAdapter digs out MyAdapter so that
        // onMoveItem can be called directly instead of a drag gesture.
        ComandiFragment.MyAdapter commands = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), ComandiFragment.MyAdapter.class);
        // Before the move the order is Start, Pedonale, Aux 1, Aux 2; moving position 3 to 0
        // shifts the rest down one, giving Aux 2, Start, Pedonale, Aux 1.
        commands.onMoveItem(3, 0);                      // "Aux 2" dragged to the top
        // Lets the adapter's move notifications run, so the view holder at position 2 belongs to
        // the moved order.
        Host.idle();
        // After the move position 2 holds Pedonale, so the stored list below has its hidden flag
        // at index 2.
        Host.tap(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.text_visible));   // "Pedonale" hidden
        tap(main, "button_salva");
        // The edit list disappears once the save has finished, so the server is read only after
        // this.
        assertTrue(until(() -> Host.find(main, "recycler_view") == null, 10000));
        JSONArray stored = new JSONObject(server.automation(automation)).getJSONArray("commands");
        // Aux 2 is stored first with code 4.
        assertEquals(4, stored.getJSONObject(0).getInt("code"));
        assertTrue(stored.getJSONObject(2).getBoolean("hidden"));
        // The row shows only the visible commands in the new order, Aux 2, Start, Aux 1, so the
        // fourth slot has no view.
        assertTrue(until(() -> text(main, "text1").equals(app.getString(R.string.aux2)), 10000));
        assertEquals(app.getString(R.string.start), text(main, "text2"));
        assertEquals(app.getString(R.string.aux1), text(main, "text3"));
        assertNull(Host.find(main, "view4"));   // the hidden fourth command
    }

    @Test
    public void aUserSendsOnlyInsideASchedule() {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        automation = server.addAutomation("marco@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        String garage = server.addAutomation("marco@example.com", "7C02", "Garage", 45.46, 9.19, 0);
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        // The owner shares both automations with the user as a plain user, not as a co-owner.
        server.share(automation, "anna@example.com", false);
        server.share(garage, "anna@example.com", false);
        // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives a day number from 0 to 6.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // This group lists all seven day numbers, 0 to 6, so the gate is allowed on any day the
        // test runs.
        Commands.get().addGroup(automation, "Famiglia", "anna@example.com", 0, 0, 23, 59, 0, 1, 2, 3, 4, 5, 6);
        // The garage group lists only the next two days mod 7, never today; for example, with
        // today at 6 the days are 0 and 1.
        Commands.get().addGroup(garage, "Weekend", "anna@example.com", 0, 0, 23, 59, (today + 1) % 7, (today + 2) % 7);
        // The user is in two groups, one for each automation.
        MainActivity main = onCommands("anna@example.com", 2);
        RecyclerView rows = (RecyclerView) Host.find(main, "listView");
        // the rows in the order of the list: Cancello, Garage
        Host.tap(rows.getChildAt(1).findViewById(R.id.button1));
        // Outside the schedule the app refuses with a toast and sends nothing for the garage.
        assertEquals(app.getString(R.string.non_hai_permessi), toast());
        Host.tap(rows.getChildAt(0).findViewById(R.id.button1));
        assertTrue(published("fromApp/" + automation, "1", 10000));
        // The garage check waits only 500 ms, as the refusal was already shown.
        assertTrue(!published("fromApp/" + garage, "1", 500));
    }

    @Test
    public void eachTapsBeepIsReleasedWhenItEnds() {
        server.addUser("marco@example.com", "segreta", "Marco", "Bianchi");
        automation = server.addAutomation("marco@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        server.share(automation, "anna@example.com", false);
        Commands.get().addGroup(automation, "Famiglia", "anna@example.com", 0, 0, 23, 59, 0, 1, 2, 3, 4, 5, 6);
        // The user owns the garage herself, so that tap needs no schedule.
        String garage = server.addAutomation("anna@example.com", "7C02", "Garage", 45.46, 9.19, 0);
        // The user is in the one group on the shared gate.
        MainActivity main = onCommands("anna@example.com", 1);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of each MediaPlayer created from now on, so it must be
        // set before the taps to see every beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RecyclerView rows = (RecyclerView) Host.find(main, "listView");
        Host.tap(rows.getChildAt(0).findViewById(R.id.button1));   // a user inside his schedule
        Host.tap(rows.getChildAt(1).findViewById(R.id.button1));   // the owner
        // Both commands must reach the broker before the players are checked.
        assertTrue(published("fromApp/" + automation, "1", 10000) && published("fromApp/" + garage, "1", 10000));
        Host.advance(1000);                                          // the beeps have played
        // The emptiness check stops allMatch from passing on an empty list; END is the state a
        // released player is in.
        assertTrue(!players.isEmpty() && players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void anOfflineAutomationRefusesCommands() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        automation = server.addAutomation("anna@example.com", "7C01", "Cancello", 45.46, 9.19, 0);
        // The gate is marked offline on the server before login, so the app loads it already
        // offline.
        Commands.get().powerOff(automation);
        MainActivity main = onCommands("anna@example.com", 0);
        tap(main, "button1");
        assertEquals(app.getString(R.string.automazione_offline), toast());
        // The refusal sends nothing, checked over one second.
        assertTrue(!published("fromApp/" + automation, "1", 1000));
    }

    @Test
    public void aCommandWaitsForTheBrokerAndGoesOutOnReconnect() {
        MainActivity main = ownerOnCommands();
        // While this flag is set the broker refuses connections, so the reconnect below cannot
        // succeed.
        server.broker.refusing = true;
        app.closeConnection();                          // the activity stops and starts again (onDestroy, onStart)
        app.startConnectionMqtt();
        // The condition is never true, so this only lets one second pass for the refused
        // connection attempt; the result is ignored.
        Host.waitFor(() -> false, 1000);
        // The second command button sends payload "2".
        tap(main, "button2");
        // The unsent message is kept in messageTopic under its payload, with the topic it must go
        // to.
        assertEquals("fromApp/" + automation, app.messageTopic.get("2"));
        assertTrue(!published("fromApp/" + automation, "2", 1000));
        server.broker.refusing = false;
        // With the broker accepting again, connecting once more lets the waiting command go out.
        app.startConnectionMqtt();
        assertTrue(published("fromApp/" + automation, "2", 10000));
        // The pending entry is dropped once the message is sent, so the map ends empty.
        assertTrue(until(() -> app.messageTopic.isEmpty(), 5000));
    }
}
