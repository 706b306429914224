package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the gate controller in use (protocol.md §4.3-4.4): it takes the command code the app publishes on
 * fromApp/&lt;automation _id&gt;, runs it (START and PED open a closed gate and close an open one, AUX switch
 * their output), answers with the new last status on automation_&lt;device id&gt; (category lastLog, a status
 * key of server_mex.json) and the cloud keeps it: a log entry (GET log) and the automation's lastCommand. An
 * off-line controller (status false) hears nothing. Also what tests set up around commands: a group with a
 * schedule for a user, a controller going off line.
 */
public class Commands {

    private static Commands instance;

    private final StandIn standIn;

    Commands(StandIn standIn) {
        this.standIn = standIn;
        instance = this;
        standIn.mqttListeners.add(this::onPublish);
    }

    /** The commands part of the running stand-in. */
    public static Commands get() {
        return instance;
    }

    /**
     * A group on the automation holding the user with that address, with one schedule: from start to end
     * (hours, minutes) on the given weekdays (0 = Sunday .. 6 = Saturday), every month, repeating. Returns its _id.
     */
    public String addGroup(String automationId, String name, String mail, int startHour, int startMinutes,
                           int endHour, int endMinutes, int... weekdays) {
        synchronized (standIn) {
            try {
                JSONArray days = new JSONArray();
                JSONArray months = new JSONArray();
                for (int i = 0; i < 7; i++) days.put(0);
                for (int day : weekdays) days.put(day, 1);
                for (int i = 0; i < 12; i++) months.put(1);
                JSONObject schedule = new JSONObject().put("startHour", startHour).put("startMinutes", startMinutes)
                        .put("endHour", endHour).put("endMinutes", endMinutes).put("days", days).put("months", months)
                        .put("repeat", 1).put("always", 0).put("_id", StandIn.newId());
                String id = StandIn.newId();
                standIn.groups.put(id, new JSONObject().put("_id", id).put("name", name).put("color", "#2E7D32")
                        .put("automation", automationId).put("users", new JSONArray().put(standIn.userByMail(mail).optString("_id")))
                        .put("permissions", new JSONArray().put(schedule)));
                return id;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The controller of that automation loses its connection: the cloud lists it off line. */
    public void powerOff(String automationId) {
        synchronized (standIn) {
            try {
                standIn.automations.get(automationId).put("status", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** fromApp/&lt;_id&gt; with a command code, from a user of that automation. */
    private void onPublish(String topic, String payload) {
        if (!topic.startsWith("fromApp/")) return;
        JSONObject a = standIn.automations.get(topic.substring(8));
        JSONObject user = standIn.userByMail(String.valueOf(standIn.publisher));
        if (a == null || !a.optBoolean("status") || user == null
                || !standIn.members.get(a.optString("_id")).containsKey(user.optString("_id"))) return;
        int code;
        try {
            code = Integer.parseInt(payload.trim());
        } catch (NumberFormatException e) {
            return;
        }
        try {
            String device = a.optString("automation");
            String status = status(device, code);
            String now = StandIn.now();
            standIn.logs.add(0, new JSONObject().put("createdAt", now).put("automation", device).put("cmd", code)
                    .put("user", new JSONObject().put("name", user.optString("name")).put("surname", user.optString("surname"))));
            a.put("lastCommand", new JSONObject().put("code", String.valueOf(code)));
            standIn.broker.publish("automation_" + device, new JSONObject().put("category", "lastLog")
                    .put("alert", new JSONObject().put("status", status).put("last", now)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status after the command: the gate is open when an odd number of START/PED commands ran before. */
    private String status(String device, int code) {
        boolean open = false;
        for (JSONObject log : standIn.logs) {
            if (log.optString("automation").equals(device) && moves(log.optInt("cmd"))) open = !open;
        }
        switch (code) {
            case 3:
                return "aux1_on";
            case 4:
                return "aux2_on";
            default:
                if (!moves(code)) return "command_done";
                return open ? "gate_closing" : code == 2 || code == 7 || code == 8 ? "pedestrian_opening" : "gate_opening";
        }
    }

    /** START, PED and their variants (with and without automatic closing) move the gate. */
    private static boolean moves(int code) {
        return code == 1 || code == 2 || (code >= 5 && code <= 8);
    }
}
