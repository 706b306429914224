package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * An automation seen from the main screen and its detail: what a gate controller publishes over the broker as the
 * server relays it: its availability (connectionStatus on automation_availability_&lt;device&gt;) and its state (lastLog and lastReportObj of family
 * 100 on automation_&lt;device&gt;). The server keeps what the controller last said, so the automation list answers
 * with it too, and its reports.
 */
public class Automations {

    private static Automations instance;

    /** The state keys a controller sends in lastLog, by the report type that goes with them (server_mex.json). */
    private static final Map<Integer, String> STATES = Map.ofEntries(Map.entry(1, "engine_menu"),
            Map.entry(2, "engine_close_halting"), Map.entry(4, "engine_closed"), Map.entry(5, "engine_open_flash_atest_on"),
            Map.entry(6, "engine_open_flash"), Map.entry(7, "engine_opening"), Map.entry(8, "engine_open_ph02_wait"),
            Map.entry(9, "engine_open_halting"), Map.entry(11, "engine_opened"), Map.entry(18, "engine_close_request"),
            Map.entry(19, "engine_closing"), Map.entry(29, "engine_blocked_stop"));

    private final StandIn standIn;

    Automations(StandIn standIn) {
        this.standIn = standIn;
        instance = this;
    }

    /** The automations part of the running stand-in. */
    public static Automations get() {
        return instance;
    }

    /** The controller with that device id connects to the broker or drops off it. */
    public void online(String deviceId, boolean online) {
        synchronized (standIn) {
            try {
                for (JSONObject a : standIn.automations.values()) {
                    if (a.optString("automation").equals(deviceId)) a.put("status", online);
                }
                standIn.broker.publish("automation_availability_" + deviceId, new JSONObject().put("category", "connectionStatus")
                        .put("alert", new JSONObject().put("online", online)).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The controller with that device id reaches a state: the report type of family 100 (11 opened, 4 closed, 7
     * opening, 19 closing...), sent now as its lastLog and its lastReportObj, and kept among its reports.
     */
    public void status(String deviceId, int type) {
        status(deviceId, type, new Date());
    }

    /** As {@link #status(String, int)}, with the time the controller puts on its report. */
    public void status(String deviceId, int type, Date now) {
        synchronized (standIn) {
            try {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                String local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now);
                JSONObject report = new JSONObject().put("type", type).put("family", 100)
                        .put("highByte", 0).put("midByte", 0).put("lowByte", 0);
                for (JSONObject a : standIn.automations.values()) {
                    if (a.optString("automation").equals(deviceId)) a.put("lastReport", new JSONObject(report.toString()).put("date", utc.format(now)));
                }
                standIn.reports.add(new JSONObject(report.toString()).put("automation", deviceId).put("createdAt", local));
                String state = STATES.getOrDefault(type, "engine_unknown");
                standIn.broker.publish("automation_" + deviceId, new JSONObject().put("category", "lastLog")
                        .put("alert", new JSONObject().put("status", state).put("last", local)).toString());
                standIn.broker.publish("automation_" + deviceId, new JSONObject().put("category", "lastReportObj")
                        .put("alert", report.put("date", local).put("automation", deviceId)).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Another owner deletes the automation meanwhile: the server forgets it and what hangs on it. */
    public void deleteElsewhere(String automationId) {
        synchronized (standIn) {
            standIn.automations.remove(automationId);
            standIn.members.remove(automationId);
            standIn.groups.values().removeIf(g -> g.optString("automation").equals(automationId));
        }
    }
}
