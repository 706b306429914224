package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The cloud's calls about the people who share the user's automations: a person's detail (users/&lt;person&gt;:
 * the automations they share, each with the person's own master flag, and the groups of those automations the
 * person is in) and removing a person (automation/user/&lt;person&gt;: from every automation of the user's that the
 * user is master of, with its groups). Also what a controller reports to the cloud: its log of commands and its
 * reports, kept in StandIn's logs and reports and published live, as the controller does, on
 * automation_&lt;device id&gt; (lastLogObj; lastReportObj family 100 for a state, 102 for a physical remote).
 */
public class People {

    private static People instance;

    private final StandIn standIn;

    People(StandIn standIn) {
        this.standIn = standIn;
        instance = this;
        // Ahead of StandIn's automation/<id> calls, which would take "user" for an automation id.
        standIn.apis.add(0, this::handle);
    }

    /** The people part of the running stand-in. */
    public static People get() {
        return instance;
    }

    /** The controller of that automation carried out a command for a user (cmd as in commands[].code): its log entry. */
    public void command(String automationId, String mail, int cmd, String at) {
        synchronized (standIn) {
            try {
                JSONObject u = standIn.userByMail(mail);
                JSONObject entry = new JSONObject().put("createdAt", at).put("automation", device(automationId)).put("cmd", cmd)
                        .put("user", new JSONObject().put("name", u.optString("name")).put("surname", u.optString("surname")));
                standIn.logs.add(0, entry);
                publish(automationId, "lastLogObj", entry);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The controller of that automation reports a state (type, as Utils.calculateStatus reads it) with its bytes. */
    public void report(String automationId, int type, int high, int mid, int low, String at) {
        synchronized (standIn) {
            try {
                JSONObject entry = new JSONObject().put("type", type).put("automation", device(automationId)).put("highByte", high)
                        .put("midByte", mid).put("lowByte", low).put("createdAt", at);
                standIn.reports.add(0, entry);
                publish(automationId, "lastReportObj", new JSONObject(entry.toString()).put("family", 100).put("date", at));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A physical remote (serial high:mid:low) gave the controller of that automation a command: its log entry. */
    public void remote(String automationId, int cmd, int high, int mid, int low, String at) {
        synchronized (standIn) {
            try {
                String serial = high + ":" + mid + ":" + low;
                JSONObject remote = new JSONObject().put("id", serial);
                JSONArray aliases = standIn.automations.get(automationId).getJSONArray("remoteAliases");
                for (int i = 0; i < aliases.length(); i++) {
                    JSONObject a = aliases.getJSONObject(i);
                    String s = a.optString("serial_hig") + ":" + a.optString("serial_mid") + ":" + a.optString("serial_low");
                    if (s.equals(serial) && a.has("alias")) remote.put("alias", a.optString("alias"));
                }
                standIn.logs.add(0, new JSONObject().put("createdAt", at).put("automation", device(automationId)).put("cmd", cmd)
                        .put("remote", remote));
                publish(automationId, "lastReportObj", new JSONObject().put("type", cmd).put("family", 102).put("createdAt", at)
                        .put("automation", device(automationId)).put("highByte", high).put("midByte", mid).put("lowByte", low));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A user of the group's automation is put in the group, as the groups screen's users step leaves him. */
    public void joinGroup(String groupId, String mail) {
        synchronized (standIn) {
            try {
                standIn.groups.get(groupId).getJSONArray("users").put(standIn.userByMail(mail).optString("_id"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The user with that address accepts an invite link from his own phone (POST automation/new/user, as the app
     * sends it): the HTTP status.
     */
    public int accept(String link, String mail) {
        try {
            return standIn.callAs(mail, "POST", "/automation/new/user", new JSONObject().put("link", link).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String device(String automationId) {
        return standIn.automations.get(automationId).optString("automation");
    }

    private void publish(String automationId, String category, JSONObject alert) throws JSONException {
        standIn.broker.publish("automation_" + device(automationId), new JSONObject().put("category", category).put("alert", alert).toString());
    }

    private StandIn.Reply handle(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        String userId = me.optString("_id");
        String[] parts = p.split("/");   // "", "users", person | "", "automation", "user", person
        if (method.equals("GET") && parts.length == 3 && parts[1].equals("users")) {
            String person = parts[2];
            JSONArray automations = new JSONArray();
            JSONArray groups = new JSONArray();
            for (String id : standIn.automationsOf(userId)) {
                if (person.equals(userId) || !standIn.members.get(id).containsKey(person)) continue;
                automations.put(standIn.automationFor(id, person));
                for (JSONObject g : standIn.groups.values()) {
                    JSONArray ids = g.optJSONArray("users");
                    for (int i = 0; ids != null && g.optString("automation").equals(id) && i < ids.length(); i++) {
                        if (ids.optString(i).equals(person)) groups.put(standIn.groupFor(g, userId));
                    }
                }
            }
            if (automations.length() == 0) return StandIn.error(404, "user_not_found");
            return new StandIn.Reply(200, new JSONObject().put("automations", automations).put("groups", groups));
        }
        if (method.equals("DELETE") && parts.length == 4 && parts[1].equals("automation") && parts[2].equals("user")) {
            String person = parts[3];
            boolean removed = false;
            for (String id : standIn.automationsOf(userId)) {
                if (person.equals(userId) || !standIn.isMaster(id, userId) || standIn.members.get(id).remove(person) == null) continue;
                removed = true;
                JSONObject status = standIn.automations.get(id).getJSONObject("automationCouponStatus");
                status.put("currentUsers", status.optInt("currentUsers") - 1).put("availableUsers", status.optInt("availableUsers") + 1);
                for (JSONObject g : standIn.groups.values()) {
                    JSONArray ids = g.optJSONArray("users");
                    for (int i = ids == null || !g.optString("automation").equals(id) ? -1 : ids.length() - 1; i >= 0; i--) {
                        if (ids.optString(i).equals(person)) ids.remove(i);
                    }
                }
            }
            return removed ? new StandIn.Reply(200, new JSONObject().put("esito", true)) : StandIn.error(404, "user_not_found");
        }
        return null;
    }
}
