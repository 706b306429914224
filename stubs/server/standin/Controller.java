package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gate controller while it is set up (protocol.md §3.1, §4.3-4.4): its own HTTP API, which the
 * app reaches on the controller's Wi-Fi at the device address (scan, sta, wifi/info, mqtt/enable), and its MQTT
 * side, which answers the app's register/user/&lt;binaryID&gt; with the association message on
 * register/ok/&lt;device id&gt; and adds the automation to that user's data. Also the remotes paired to a
 * controller (associatedRemotes, remoteAliases of its automation).
 */
public class Controller {

    private static Controller instance;

    private final StandIn standIn;
    /** The controller being set up: its device id, its own network and the router networks it sees. */
    private String deviceId;
    private String ssid;
    private final List<String> routers = new ArrayList<>();
    /** What the set-up calls left: the user (binaryID) that asked for the scan, the router joined, MQTT on. */
    private String user;
    private String joined;
    private boolean cloud;

    Controller(StandIn standIn) {
        this.standIn = standIn;
        instance = this;
        standIn.deviceApis.add(this::handle);
        standIn.mqttListeners.add(this::onPublish);
    }

    /** The controller of the running stand-in. */
    public static Controller get() {
        return instance;
    }

    /**
     * A new controller is powered on in set-up mode: it opens its own network (an SSID holding king-nk2) and sees
     * the given router networks; nobody owns it yet.
     */
    public void powerOn(String deviceId, String ssid, String... routerNetworks) {
        synchronized (standIn) {
            this.deviceId = deviceId;
            this.ssid = ssid;
            routers.clear();
            routers.addAll(Arrays.asList(routerNetworks));
            user = null;
            joined = null;
            cloud = false;
        }
    }

    /** The _id of the automation this controller is, once someone set it up (null before). */
    public String automationId() {
        synchronized (standIn) {
            return deviceId == null ? null : standIn.findAutomation(deviceId);
        }
    }

    /** A physical remote is paired to the controller of that automation (serial as three bytes). */
    public void pairRemote(String automationId, int high, int mid, int low) {
        synchronized (standIn) {
            try {
                JSONObject a = standIn.automations.get(automationId);
                JSONObject serial = new JSONObject().put("serial_hig", String.valueOf(high))
                        .put("serial_mid", String.valueOf(mid)).put("serial_low", String.valueOf(low));
                a.getJSONArray("associatedRemotes").put(new JSONObject(serial.toString()));
                a.getJSONArray("remoteAliases").put(serial.put("_id", StandIn.newId()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The set-up API, under /device. The app ends scan's and sta's last value with a '.', which is cut. */
    private StandIn.Reply handle(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        if (!method.equals("GET")) return null;
        if (deviceId == null) return StandIn.error(404, "not_found");
        switch (p) {
            case "/scan": {
                user = trim(q.get("idUtente"));
                JSONArray aps = new JSONArray();
                for (String r : routers) aps.put(new JSONObject().put("essid", r));
                return new StandIn.Reply(200, new JSONObject().put("result", new JSONObject().put("inProgress", "0").put("APs", aps)));
            }
            case "/sta": {
                String net = q.get("ssid");
                joined = routers.contains(net) ? net : null;
                return new StandIn.Reply(200, "{}");
            }
            case "/wifi/info": {
                JSONObject status = new JSONObject();
                if (joined != null) status.put("ip", "192.168.1." + (2 + Math.abs(deviceId.hashCode()) % 250)).put("ssid", joined);
                return new StandIn.Reply(200, new JSONObject().put("connectionStatus", status).put("idAutomazione", deviceId));
            }
            case "/mqtt/enable":
                if (joined == null) return StandIn.error(503, "not_connected");
                cloud = true;
                return new StandIn.Reply(200, "{}");
            default:
                return null;
        }
    }

    /**
     * register/user/&lt;binaryID&gt; carrying this controller's id, once it is on the router with MQTT on: the
     * automation becomes that user's (unless someone else owns it already) and the answer goes to
     * register/ok/&lt;id&gt;, retained.
     */
    private void onPublish(String topic, String payload) {
        if (!topic.startsWith("register/user/") || !cloud || !payload.equals(deviceId)) return;
        JSONObject u = null;
        for (JSONObject candidate : standIn.users.values()) {
            if (candidate.optString("binaryID").equals(topic.substring(14))) u = candidate;
        }
        if (u == null || !u.optString("binaryID").equals(user)) return;
        String id = standIn.findAutomation(deviceId);
        if (id == null) id = standIn.addAutomation(u.optString("mail"), deviceId, ssid, 0, 0, 0);
        boolean esito = standIn.isMaster(id, u.optString("_id"));
        standIn.broker.publish("register/ok/" + deviceId, "{\"category\":\"association\",\"alert\":{\"esito\":" + esito + "}}", true);
    }

    private static String trim(String value) {
        return value == null ? "" : value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }
}
