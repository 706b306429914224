package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud's sharing calls: coupons (redeemed with coupon/&lt;code&gt;, raising an automation's free user slots;
 * its couponStatus), an automation's users and removing one (masters/&lt;person&gt;), and the
 * aliases of its physical remotes (remote-aliases). Invites themselves are StandIn's (automation/&lt;id&gt;/qr,
 * automation/new/user).
 */
public class Sharing {

    private static Sharing instance;

    private final StandIn standIn;
    /**
     * Coupons bought and not yet redeemed: code -> user slots. A coupon is a purchase, which the stand-in does not
     * make: it knows none, and every code is refused, but one a test has put here as bought.
     */
    private final Map<String, Integer> coupons = new HashMap<>();

    Sharing(StandIn standIn) {
        this.standIn = standIn;
        instance = this;
        standIn.apis.add(this::handle);
    }

    /** The sharing part of the running stand-in. */
    public static Sharing get() {
        return instance;
    }

    /** An invite link the owner of the automation would get from automation/&lt;id&gt;/qr (no group). */
    public String invite(String automationId, boolean master) {
        synchronized (standIn) {
            try {
                String owner = null;
                for (Map.Entry<String, Boolean> m : standIn.members.get(automationId).entrySet()) {
                    if (m.getValue()) owner = m.getKey();
                }
                String code = StandIn.newId();
                standIn.invites.put(code, new JSONObject().put("automation", automationId).put("group", "")
                        .put("master", master).put("inviter", owner));
                return standIn.url() + "/invite/" + code;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What an invite link was issued for ({automation, group, master, inviter} as JSON text), null if unknown or used. */
    public String invited(String link) {
        synchronized (standIn) {
            JSONObject invite = standIn.invites.get(link.substring(link.lastIndexOf('/') + 1));
            return link.startsWith(standIn.url() + "/invite/") && invite != null ? invite.toString() : null;
        }
    }

    /** A user already uses the automation, as an invite he accepted earlier (on a slot bought then) left him. */
    public void join(String automationId, String mail, boolean master) {
        synchronized (standIn) {
            try {
                JSONObject status = standIn.automations.get(automationId).getJSONObject("automationCouponStatus");
                status.put("currentUsers", status.optInt("currentUsers") + 1);
                standIn.members.get(automationId).put(standIn.userByMail(mail).optString("_id"), master);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A group of the automation, with no schedules and no users yet, as the groups screen leaves it: its _id. */
    public String addGroup(String automationId, String name) {
        synchronized (standIn) {
            try {
                String id = StandIn.newId();
                standIn.groups.put(id, new JSONObject().put("_id", id).put("name", name).put("automation", automationId)
                        .put("color", "#2E7D32").put("permissions", new JSONArray()).put("users", new JSONArray()));
                return id;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private StandIn.Reply handle(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        String userId = me.optString("_id");
        String[] parts = p.split("/");   // "", "coupon", code | "", "automation", id, what, ...
        if (method.equals("POST") && parts.length == 3 && parts[1].equals("coupon")) {
            String id = standIn.findAutomation(in.optString("automation"));
            if (id == null || !standIn.isMaster(id, userId)) {
                return StandIn.localizedError(404, "Automazione non trovata", "Automation not found");
            }
            Integer users = coupons.remove(parts[2]);
            if (users == null) return StandIn.localizedError(404, "Coupon non valido o già usato", "Invalid or already used coupon");
            JSONObject status = standIn.automations.get(id).getJSONObject("automationCouponStatus");
            status.put("availableUsers", status.optInt("availableUsers") + users);
            return new StandIn.Reply(200, new JSONObject().put("status", "active").put("code", parts[2]).put("maxUsers", users));
        }
        if (parts.length < 4 || !parts[1].equals("automation")) return null;
        // StandIn's automationCalls has already refused automations the user does not belong to.
        String id = standIn.findAutomation(parts[2]);
        JSONObject a = standIn.automations.get(id);
        if (method.equals("GET") && parts.length == 4 && parts[3].equals("couponStatus")) {
            return new StandIn.Reply(200, a.getJSONObject("automationCouponStatus"));
        }
        if (method.equals("GET") && parts.length == 4 && parts[3].equals("users")) {
            JSONArray out = new JSONArray();
            for (Map.Entry<String, Boolean> m : standIn.members.get(id).entrySet()) {
                out.put(StandIn.person(standIn.users.get(m.getKey())).put("master", m.getValue()));
            }
            return new StandIn.Reply(200, out);
        }
        if (method.equals("DELETE") && parts.length == 5 && parts[3].equals("masters")) {
            if (!standIn.isMaster(id, userId)) return StandIn.error(403, "not_master");
            if (standIn.members.get(id).remove(parts[4]) == null) return StandIn.error(404, "user_not_found");
            JSONObject status = a.getJSONObject("automationCouponStatus");
            status.put("currentUsers", status.optInt("currentUsers") - 1).put("availableUsers", status.optInt("availableUsers") + 1);
            for (JSONObject g : standIn.groups.values()) {
                JSONArray ids = g.optJSONArray("users");
                for (int i = ids == null || !g.optString("automation").equals(id) ? -1 : ids.length() - 1; i >= 0; i--) {
                    if (ids.optString(i).equals(parts[4])) ids.remove(i);
                }
            }
            return new StandIn.Reply(200, new JSONObject().put("esito", true));
        }
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("remote-aliases")) {
            JSONArray asked = in.optJSONArray("array");
            JSONArray aliases = a.getJSONArray("remoteAliases");
            JSONObject[] found = new JSONObject[asked == null ? 0 : asked.length()];
            for (int i = 0; i < found.length; i++) {
                JSONObject r = asked.getJSONObject(i);
                for (int j = 0; j < aliases.length(); j++) {
                    JSONObject s = aliases.getJSONObject(j);
                    if (s.optString("serial_hig").equals(r.optString("serial_hig")) && s.optString("serial_mid").equals(r.optString("serial_mid"))
                            && s.optString("serial_low").equals(r.optString("serial_low"))) found[i] = s;
                }
                if (found[i] == null) return new StandIn.Reply(404, new JSONObject().put("esito", false));
            }
            for (int i = 0; i < found.length; i++) found[i].put("alias", asked.getJSONObject(i).optString("alias"));
            return new StandIn.Reply(200, new JSONObject().put("esito", true));
        }
        return null;
    }
}
