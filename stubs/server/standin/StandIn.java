package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's cloud server (REST under /api) and its gate controllers (see the parts it starts): an HTTP server on
 * 127.0.0.1 keeping users, tokens, automations, people, groups, logs and reports in memory, every answer computed
 * from what the app sent before, with the status codes and error keys the app branches on; beside it a served MQTT
 * broker (Moquette, see {@link Broker}). {@link #start()} points the app's settings (system properties
 * mykinggate.cloud, mykinggate.device, mykinggate.mqtt) at it.
 */
public class StandIn {

    private static StandIn instance;

    public final int port;
    public final Broker broker;
    private final HttpServer http;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();          // access token -> user _id
    final Map<String, String> validations = new HashMap<>();     // validation token -> user _id
    final Map<String, JSONObject> automations = new LinkedHashMap<>();   // _id -> automation as the app reads it
    final Map<String, Map<String, Boolean>> members = new HashMap<>();  // automation _id -> user _id -> master
    final Map<String, JSONObject> groups = new LinkedHashMap<>();       // _id -> group, automation and users as ids
    final List<JSONObject> logs = new ArrayList<>();                    // "automation" is the device id
    final List<JSONObject> reports = new ArrayList<>();                 // likewise
    final Map<String, JSONObject> scenarios = new LinkedHashMap<>();    // _id -> scenario, "owner" user _id
    final Map<String, JSONObject> invites = new HashMap<>();            // code -> automation, group, master, inviter
    /** The other parts of the stand-in, each answering its own calls (null: not mine). */
    final List<Api> apis = new ArrayList<>();
    /** The controller's own HTTP API, reached during set-up at the device address (no user). */
    final List<Api> deviceApis = new ArrayList<>();
    /** What each part does with a message the app publishes (topic, payload). */
    final List<java.util.function.BiConsumer<String, String>> mqttListeners = new ArrayList<>();
    /** Mails the server "sent", per address, newest last: the test reads links from them. */
    public final Map<String, List<String>> mails = new HashMap<>();
    /** Every request seen, as "METHOD path?query body". */
    public final List<String> requests = new ArrayList<>();
    /** How many calls are being answered now. */
    private final java.util.concurrent.atomic.AtomicInteger answering = new java.util.concurrent.atomic.AtomicInteger();

    /** One part of the server: answers the calls it knows for the logged-in user, null for the others. */
    interface Api {
        Reply handle(String method, String path, Map<String, String> query, JSONObject body, JSONObject me) throws JSONException;
    }

    public static synchronized StandIn start() {
        if (instance == null) {
            try {
                instance = new StandIn();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private StandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        broker = new Broker(this);
        apis.add(this::lists);
        apis.add(this::automationCalls);
        new Controller(this);
        new Sharing(this);
        new People(this);
        new Groups(this);
        new Commands(this);
        new Automations(this);
        System.setProperty("mykinggate.cloud", url() + "/api");
        System.setProperty("mykinggate.device", url() + "/device");
        System.setProperty("mykinggate.mqtt", "tcp://127.0.0.1:" + broker.port);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Forgets every user and what hangs on them. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        automations.clear();
        members.clear();
        groups.clear();
        logs.clear();
        reports.clear();
        scenarios.clear();
        invites.clear();
        validations.clear();
        mails.clear();
        requests.clear();
        broker.received.clear();
        broker.subscribed.clear();
        broker.refusing = false;
    }

    // ---------------------------------------------------------------- accounts

    /**
     * Registers a user as the signin call does and confirms the address: the shortcut tests take. Returns the
     * user's _id. (This class lives outside Robolectric's sandbox, so what it hands to tests is java.* only.)
     */
    public synchronized String addUser(String mail, String password, String name, String surname) {
        JSONObject user = signin(mail, password, name, surname);
        user.remove("validationPending");
        return user.optString("_id");
    }

    /** Registers a user as the signin call does: the address waits for its confirmation link (see lastMail). */
    public synchronized void signUp(String mail, String password, String name, String surname) {
        signin(mail, password, name, surname);
    }

    private JSONObject signin(String mail, String password, String name, String surname) {
        JSONObject user = new JSONObject();
        try {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            user.put("_id", id).put("mail", mail).put("password", password).put("name", name).put("surname", surname)
                    .put("binaryID", Long.toString(Math.abs((long) id.hashCode()) % 100000000L))
                    .put("accessToken", UUID.randomUUID().toString()).put("qrCode", url() + "/user/" + id)
                    .put("validationPending", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(user.optString("_id"), user);
        tokens.put(user.optString("accessToken"), user.optString("_id"));
        String validation = UUID.randomUUID().toString();
        validations.put(validation, user.optString("_id"));
        mail(mail, url() + "/validate?token=" + validation);
        return user;
    }

    private void mail(String to, String text) {
        mails.computeIfAbsent(to, k -> new ArrayList<>()).add(text);
    }

    public synchronized String lastMail(String to) {
        List<String> list = mails.get(to);
        return list == null ? null : list.get(list.size() - 1);
    }

    /** Whether the server keeps a user with that address (and whether its address is confirmed). */
    public synchronized boolean hasUser(String mail, boolean confirmed) {
        JSONObject u = userByMail(mail);
        return u != null && confirmed == !u.has("validationPending");
    }

    JSONObject userByMail(String mail) {
        for (JSONObject u : users.values()) {
            if (u.optString("mail").equalsIgnoreCase(mail)) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- MQTT

    synchronized boolean checkMqttLogin(String mail, String token) {
        JSONObject u = userByMail(mail);
        return u != null && u.optString("accessToken").equals(token);
    }

    /** The user (mail) whose published message the listeners are handling. */
    String publisher;

    /** What the app publishes: the controllers' part. */
    synchronized void onPublish(String user, String topic, String payload) {
        publisher = user;
        for (java.util.function.BiConsumer<String, String> listener : mqttListeners) listener.accept(topic, payload);
    }

    // ---------------------------------------------------------------- HTTP

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body == null ? "" : body.toString();
        }
    }

    static Reply error(int code, String key) {
        return new Reply(code, "{\"error\":\"" + key + "\"}");
    }

    /**
     * An error whose "error" is an object of texts: the app's calls look them up by language code, country code
     * or display language, depending on the call.
     */
    static Reply localizedError(int code, String it, String en) {
        try {
            JSONObject texts = new JSONObject().put("it", it).put("IT", it).put("italiano", it)
                    .put("en", en).put("US", en).put("English", en);
            return new Reply(code, new JSONObject().put("error", texts));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a call is being answered now. */
    public boolean busy() {
        return answering.get() > 0;
    }

    private void handle(HttpExchange ex) throws IOException {
        answering.incrementAndGet();
        try {
            answer(ex);
        } finally {
            answering.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        // JSON is read as UTF-8, as a server reads it when no other charset is given; other bodies byte for byte.
        String body = read(ex.getRequestBody(), type.contains("utf-8") || type.contains("json") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        Reply reply;
        synchronized (this) {
            requests.add(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            try {
                reply = route(method, path, query, body);
            } catch (JSONException e) {
                reply = error(400, "bad_request");
            }
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, reply.code == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && reply.code != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, String body) throws JSONException {
        // A JSON array body comes to the parts under "array".
        JSONObject in = body.startsWith("{") ? new JSONObject(body)
                : body.startsWith("[") ? new JSONObject().put("array", new JSONArray(body)) : new JSONObject();
        if (path.startsWith("/device/")) {
            for (Api api : deviceApis) {
                Reply reply = api.handle(method, path.substring(7), q, in, null);
                if (reply != null) return reply;
            }
            return error(404, "not_found");
        }
        if (!path.startsWith("/api/")) {
            return error(404, "not_found");
        }
        String p = path.substring(4);
        switch (method + " " + p) {
            case "POST /user/login": {
                JSONObject u = userByMail(in.optString("mail"));
                if (u == null) return error(404, "user_not_found");
                if (!u.optString("password").equals(in.optString("password"))) return error(401, "wrong_password");
                if (u.has("validationPending")) return error(403, "user_not_validated");
                JSONObject out = new JSONObject(u.toString());
                out.remove("password");
                return new Reply(200, out);
            }
            case "POST /user/signin": {
                if (in.optString("mail").isEmpty() || in.optString("password").isEmpty()) return error(400, "bad_request");
                if (userByMail(in.optString("mail")) != null) return error(409, "user_already_exists");
                JSONObject u = signin(in.optString("mail"), in.optString("password"), in.optString("name"), in.optString("surname"));
                return new Reply(200, new JSONObject().put("id", u.optString("_id")).put("access_token", u.optString("accessToken"))
                        .put("mail", u.optString("mail")));
            }
            case "POST /user/reset/request": {
                JSONObject u = userByMail(in.optString("mail"));
                if (u == null) return new Reply(404, new JSONObject().put("esito", false).put("error", "user_not_found"));
                mail(u.optString("mail"), url() + "/reset?user=" + u.optString("_id"));
                return new Reply(200, new JSONObject().put("esito", true));
            }
            case "GET /user/validate": {
                String id = validations.remove(q.get("token"));
                if (id == null || !users.containsKey(id)) return error(404, "invalid_link");
                users.get(id).remove("validationPending");
                return new Reply(200, "{}");
            }
            default:
                break;
        }
        JSONObject me = users.get(tokens.get(q.get("access_token")));
        if (me == null) return error(401, "invalid_token");
        if (method.equals("DELETE") && p.equals("/me")) {
            forget(me.optString("_id"));
            return new Reply(200, "{}");
        }
        for (Api api : apis) {
            Reply reply = api.handle(method, p, q, in, me);
            if (reply != null) return reply;
        }
        return error(404, "not_found");
    }

    /** The lists the main screen loads: each computed from the user's automations. */
    private Reply lists(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        if (!method.equals("GET")) return null;
        String userId = me.optString("_id");
        JSONArray out = new JSONArray();
        switch (p) {
            case "/automation":
                for (String id : automationsOf(userId)) out.put(automationFor(id, userId));
                return new Reply(200, out);
            case "/users":
                for (JSONObject u : users.values()) {
                    JSONArray shared = new JSONArray();
                    for (String id : automationsOf(userId)) {
                        if (!u.optString("_id").equals(userId) && members.get(id).containsKey(u.optString("_id"))) shared.put(id);
                    }
                    if (shared.length() > 0) out.put(new JSONObject().put("user", person(u)).put("automations", shared));
                }
                return new Reply(200, out);
            case "/group":
                for (JSONObject g : groups.values()) {
                    if (automationsOf(userId).contains(g.optString("automation"))) out.put(groupFor(g, userId));
                }
                return new Reply(200, out);
            case "/scenario":
                for (JSONObject sc : scenarios.values()) {
                    if (sc.optString("owner").equals(userId)) out.put(scenarioFor(sc, userId));
                }
                return new Reply(200, out);
            case "/log":
            case "/report":
                List<String> devices = new ArrayList<>();
                for (String id : automationsOf(userId)) devices.add(automations.get(id).optString("automation"));
                for (JSONObject entry : p.equals("/log") ? logs : reports) {
                    if (devices.contains(entry.optString("automation"))) out.put(entry);
                }
                return new Reply(200, out);
            default:
                return null;
        }
    }

    /** Editing, deleting and sharing an automation. */
    private Reply automationCalls(String method, String p, Map<String, String> q, JSONObject in, JSONObject me) throws JSONException {
        String userId = me.optString("_id");
        String[] parts = p.split("/");   // "", "automation", id, ...
        if (parts.length < 3 || !parts[1].equals("automation")) return null;
        if (method.equals("POST") && p.equals("/automation/new/user")) {
            String link = in.optString("link");
            JSONObject invite = invites.get(link.substring(link.lastIndexOf('/') + 1));
            if (!link.startsWith(url() + "/invite/") || invite == null) {
                return localizedError(404, "Invito non valido o già usato", "Invalid or already used invite");
            }
            String id = invite.optString("automation");
            if (!automations.containsKey(id)) return localizedError(404, "Automazione inesistente", "No such automation");
            if (members.get(id).containsKey(userId)) return localizedError(409, "Sei già associato a questa automazione", "You already use this automation");
            JSONObject coupons = automations.get(id).getJSONObject("automationCouponStatus");
            if (coupons.optInt("availableUsers") <= 0) return localizedError(403, "Nessun posto libero: serve un coupon", "No free user slots: a coupon is needed");
            invites.remove(link.substring(link.lastIndexOf('/') + 1));
            members.get(id).put(userId, invite.optBoolean("master"));
            coupons.put("currentUsers", coupons.optInt("currentUsers") + 1).put("availableUsers", coupons.optInt("availableUsers") - 1);
            JSONObject group = groups.get(invite.optString("group"));
            if (group != null) group.getJSONArray("users").put(userId);
            broker.publish("user_" + invite.optString("inviter"), "{\"category\":\"qrCode\",\"alert\":{\"esito\":true}}");
            return new Reply(200, new JSONObject().put("esito", true));
        }
        String id = findAutomation(parts[2]);
        if (id == null || !members.get(id).containsKey(userId)) return error(404, "automation_not_found");
        JSONObject a = automations.get(id);
        if (parts.length == 3 && method.equals("POST")) {
            for (String key : new String[]{"name", "radius", "automatic", "position", "address", "commands"}) {
                if (in.has(key)) a.put(key, in.get(key));
            }
            a.put("updatedAt", now());
            return new Reply(200, new JSONObject().put("esito", true));
        }
        if (parts.length == 3 && method.equals("DELETE")) {
            if (isMaster(id, userId)) {
                automations.remove(id);
                members.remove(id);
                groups.values().removeIf(g -> g.optString("automation").equals(id));
            } else {
                members.get(id).remove(userId);
            }
            return new Reply(204, null);
        }
        if (parts.length >= 4 && parts[3].equals("qr") && method.equals("GET")) {
            if (!isMaster(id, userId)) return localizedError(403, "Solo un proprietario può invitare", "Only an owner can invite");
            String group = parts.length > 4 ? parts[4] : "";
            if (!group.isEmpty() && !groups.containsKey(group)) return localizedError(404, "Permesso inesistente", "No such group");
            String code = newId();
            invites.put(code, new JSONObject().put("automation", id).put("group", group)
                    .put("master", "true".equals(q.get("master"))).put("inviter", userId));
            return new Reply(200, new JSONObject().put("qr", url() + "/invite/" + code));
        }
        return null;
    }

    /** An automation by its _id or, as the set-up flow names it, by its device id. */
    String findAutomation(String idOrDevice) {
        if (automations.containsKey(idOrDevice)) return idOrDevice;
        for (JSONObject a : automations.values()) {
            if (a.optString("automation").equals(idOrDevice)) return a.optString("_id");
        }
        return null;
    }

    // ---------------------------------------------------------------- the data, as the app reads it

    /** The _ids of the automations the user belongs to, in creation order. */
    List<String> automationsOf(String userId) {
        List<String> list = new ArrayList<>();
        for (String id : automations.keySet()) {
            if (members.get(id).containsKey(userId)) list.add(id);
        }
        return list;
    }

    boolean isMaster(String automationId, String userId) {
        Map<String, Boolean> m = members.get(automationId);
        return m != null && Boolean.TRUE.equals(m.get(userId));
    }

    /** The automation as this user gets it: with "master" telling the user's role. */
    JSONObject automationFor(String id, String userId) throws JSONException {
        return new JSONObject(automations.get(id).toString()).put("master", isMaster(id, userId));
    }

    static JSONObject person(JSONObject user) throws JSONException {
        return new JSONObject().put("_id", user.optString("_id")).put("mail", user.optString("mail"))
                .put("name", user.optString("name")).put("surname", user.optString("surname"));
    }

    /** A group with its automation and users as objects, as the app reads it. */
    JSONObject groupFor(JSONObject g, String userId) throws JSONException {
        JSONObject out = new JSONObject(g.toString());
        out.put("automation", automationFor(g.optString("automation"), userId));
        JSONArray people = new JSONArray();
        JSONArray ids = g.optJSONArray("users");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject u = users.get(ids.optString(i));
            if (u != null) people.put(person(u).put("master", isMaster(g.optString("automation"), u.optString("_id"))));
        }
        return out.put("users", people);
    }

    /** A scenario with its automations as objects. */
    JSONObject scenarioFor(JSONObject sc, String userId) throws JSONException {
        JSONObject out = new JSONObject(sc.toString());
        out.remove("owner");
        JSONArray list = new JSONArray();
        JSONArray ids = sc.optJSONArray("automations");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (automations.containsKey(ids.optString(i))) list.put(automationFor(ids.optString(i), userId));
        }
        return out.put("automations", list);
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Removes a user and everything that hangs on the user alone. */
    private void forget(String userId) {
        users.remove(userId);
        tokens.values().removeIf(userId::equals);
        for (Map<String, Boolean> m : members.values()) m.remove(userId);
        for (JSONObject g : groups.values()) {
            JSONArray ids = g.optJSONArray("users");
            for (int i = ids == null ? -1 : ids.length() - 1; i >= 0; i--) {
                if (ids.optString(i).equals(userId)) ids.remove(i);
            }
        }
        scenarios.values().removeIf(sc -> sc.optString("owner").equals(userId));
    }

    // ---------------------------------------------------------------- what tests and the start set up

    /**
     * A controller the user owns (master), as the set-up over Wi-Fi leaves it: online, with the standard commands,
     * no free user slots (those come from coupons, which are bought). Returns its _id.
     */
    public synchronized String addAutomation(String ownerMail, String deviceId, String name, double lat, double lng, double radius) {
        try {
            String id = newId();
            JSONArray commands = new JSONArray();
            String[] names = {"Start", "Pedonale", "Aux 1", "Aux 2"};
            for (int i = 0; i < names.length; i++) {
                commands.put(new JSONObject().put("name", names[i]).put("code", i + 1).put("hidden", false));
            }
            JSONObject a = new JSONObject().put("_id", id).put("automation", deviceId).put("name", name)
                    .put("address", "").put("position", new JSONArray().put(lat).put(lng)).put("radius", radius)
                    .put("automatic", 0).put("status", true).put("commands", commands)
                    .put("automationCouponStatus", new JSONObject().put("currentUsers", 1).put("availableUsers", 0))
                    .put("remoteAliases", new JSONArray()).put("associatedRemotes", new JSONArray())
                    .put("createdAt", now()).put("updatedAt", now());
            automations.put(id, a);
            members.put(id, new LinkedHashMap<>());
            members.get(id).put(userByMail(ownerMail).optString("_id"), true);
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a user with that address to an automation, as an accepted invite does. */
    public synchronized void share(String automationId, String mail, boolean master) {
        members.get(automationId).put(userByMail(mail).optString("_id"), master);
    }

    /**
     * The user with that address makes a call from his own phone, as the app sends it (JSON body, his token): the
     * HTTP status.
     */
    public int callAs(String mail, String method, String path, String body) {
        String token;
        synchronized (this) {
            token = userByMail(mail).optString("accessToken");
        }
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url() + "/api" + path
                    + (path.contains("?") ? "&" : "?") + "access_token=" + token).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The automation as stored, as JSON text (null if there is none). */
    public synchronized String automation(String automationId) {
        JSONObject a = automations.get(automationId);
        return a == null ? null : a.toString();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in, java.nio.charset.Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(charset);
    }
}
