package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The server's groups ("permessi"): creating a group (answered in full, automation and users as objects), editing
 * its name and colour, its users and (under /v1) its schedules, and deleting it. Groups are kept with "automation"
 * as the automation _id and "users" as user _ids (see {@link StandIn#groupFor}); each schedule gets its own _id, and
 * "repeat", which the app writes as a boolean and reads as an int, is kept as an int.
 */
public class Groups {

    private final StandIn s;

    Groups(StandIn standIn) {
        s = standIn;
        standIn.apis.add(this::handle);
    }

    private StandIn.Reply handle(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        String userId = me.optString("_id");
        String[] parts = p.split("/");   // "", ["v1",] "group", id, ["user"]
        boolean v1 = parts.length > 1 && parts[1].equals("v1");
        int at = v1 ? 2 : 1;
        if (parts.length <= at || !parts[at].equals("group")) return null;
        if (parts.length == at + 1) {
            if (v1 || !method.equals("POST")) return null;
            String automation = in.optString("automation");
            if (!s.automations.containsKey(automation)) return StandIn.error(404, "automation_not_found");
            if (!s.isMaster(automation, userId)) return StandIn.error(403, "group_master_only");
            if (in.optString("name").isEmpty()) return StandIn.error(400, "bad_request");
            String id = StandIn.newId();
            JSONObject g = new JSONObject().put("_id", id).put("name", in.optString("name"))
                    .put("automation", automation).put("color", in.optString("color"))
                    .put("timezone", in.optString("timezone")).put("permissions", permissions(in.optJSONArray("permissions")))
                    .put("users", members(automation, in.optJSONArray("users"))).put("createdAt", StandIn.now());
            s.groups.put(id, g);
            return new StandIn.Reply(200, s.groupFor(g, userId));
        }
        JSONObject g = s.groups.get(parts[at + 1]);
        if (g == null || !s.automationsOf(userId).contains(g.optString("automation"))) return StandIn.error(404, "group_not_found");
        if (!s.isMaster(g.optString("automation"), userId)) return StandIn.error(403, "group_master_only");
        String rest = method + (v1 ? " v1" : "") + (parts.length > at + 2 ? " " + parts[at + 2] : "");
        switch (rest) {
            case "POST":
                if (in.has("name")) {
                    if (in.optString("name").isEmpty()) return StandIn.error(400, "bad_request");
                    g.put("name", in.optString("name"));
                }
                if (in.has("color")) g.put("color", in.optString("color"));
                break;
            case "POST user":
                g.put("users", members(g.optString("automation"), in.optJSONArray("users")));
                break;
            case "POST v1":
                g.put("permissions", permissions(in.optJSONArray("permissions")));
                if (in.has("timezone")) g.put("timezone", in.optString("timezone"));
                break;
            case "DELETE":
                s.groups.remove(g.optString("_id"));
                for (JSONObject invite : s.invites.values()) {
                    if (invite.optString("group").equals(g.optString("_id"))) invite.put("group", "");
                }
                return new StandIn.Reply(200, new JSONObject().put("esito", true));
            default:
                return null;
        }
        g.put("updatedAt", StandIn.now());
        return new StandIn.Reply(200, new JSONObject().put("esito", true));
    }

    /** The schedules as kept: each with an _id (a new one for those without), "repeat" as 1 or 0. */
    private static JSONArray permissions(JSONArray list) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject slot = new JSONObject(list.getJSONObject(i).toString());
            if (slot.optString("_id").isEmpty()) slot.put("_id", StandIn.newId());
            Object repeat = slot.opt("repeat");
            slot.put("repeat", Boolean.TRUE.equals(repeat) || (repeat instanceof Number && ((Number) repeat).intValue() > 0) ? 1 : 0);
            out.put(slot);
        }
        return out;
    }

    /** The given user _ids that belong to the automation. */
    private JSONArray members(String automation, JSONArray ids) {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (s.members.get(automation).containsKey(ids.optString(i))) out.put(ids.optString(i));
        }
        return out;
    }

    /**
     * A group the automation's owner made before (set-up for tests and the start): one schedule, 08:00-18:00 from
     * Monday to Friday every month, with the users of those addresses. Returns its _id.
     */
    public static String add(StandIn s, String automationId, String name, String color, String... mails) {
        synchronized (s) {
            try {
                JSONArray users = new JSONArray();
                for (String mail : mails) users.put(s.userByMail(mail).optString("_id"));
                JSONObject slot = new JSONObject().put("startHour", 8).put("startMinutes", 0).put("endHour", 18)
                        .put("endMinutes", 0).put("days", new JSONArray("[0,1,1,1,1,1,0]"))
                        .put("months", new JSONArray("[1,1,1,1,1,1,1,1,1,1,1,1]")).put("repeat", 1).put("always", 0);
                String id = StandIn.newId();
                s.groups.put(id, new JSONObject().put("_id", id).put("name", name).put("automation", automationId)
                        .put("color", color).put("timezone", "Europe/Rome").put("permissions", permissions(new JSONArray().put(slot)))
                        .put("users", users).put("createdAt", StandIn.now()));
                return id;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests: the group with that name as the app gets it from the list, as JSON text (null if there is none). */
    public static String group(StandIn s, String name, String mail) {
        synchronized (s) {
            try {
                for (JSONObject g : s.groups.values()) {
                    if (g.optString("name").equals(name)) return s.groupFor(g, s.userByMail(mail).optString("_id")).toString();
                }
                return null;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
