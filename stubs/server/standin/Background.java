package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set-up of stored data for the background jobs (tests and the start), as the app's own saves leave it: an
 * automation's opening on arrival and a group's schedule. The server has no calls of its own for these jobs.
 */
public final class Background {

    private Background() {
    }

    /**
     * What saving the automation's detail screen stores (POST automation/&lt;id&gt; "automatic"): 0 manual,
     * 1 semi-automatic (a notification on arrival), 2 automatic (opened on arrival).
     */
    public static void automatic(StandIn s, String automationId, int mode) {
        synchronized (s) {
            try {
                s.automations.get(automationId).put("automatic", mode);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What saving a group's schedules stores (POST v1/group/&lt;id&gt;): one schedule, 00:00 to 23:59 every month, on
     * the days marked 1 in days (seven digits, Sunday first, as the app sends them).
     */
    public static void allDay(StandIn s, String groupId, String days) {
        synchronized (s) {
            try {
                JSONArray d = new JSONArray();
                for (char c : days.toCharArray()) d.put(c - '0');
                JSONObject slot = new JSONObject().put("_id", StandIn.newId()).put("startHour", 0).put("startMinutes", 0)
                        .put("endHour", 23).put("endMinutes", 59).put("days", d)
                        .put("months", new JSONArray("[1,1,1,1,1,1,1,1,1,1,1,1]")).put("repeat", 1).put("always", 0);
                s.groups.get(groupId).put("permissions", new JSONArray().put(slot));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
