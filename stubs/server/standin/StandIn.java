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
 * Stand-in for the app's cloud server (REST under /api) and, later, its gate controller: an HTTP server on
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
    /** Mails the server "sent", per address, newest last: the test reads links from them. */
    public final Map<String, List<String>> mails = new HashMap<>();
    /** Every request seen, as "METHOD path?query body". */
    public final List<String> requests = new ArrayList<>();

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
        validations.clear();
        mails.clear();
        requests.clear();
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

    /** What the app publishes: the controllers' part. */
    synchronized void onPublish(String topic, String payload) {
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

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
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
        if (path.startsWith("/device/")) {
            return error(404, "not_found");
        }
        if (!path.startsWith("/api/")) {
            return error(404, "not_found");
        }
        String p = path.substring(4);
        JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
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
        switch (method + " " + p) {
            case "DELETE /me":
                users.remove(me.optString("_id"));
                tokens.values().remove(me.optString("_id"));
                return new Reply(200, "{}");
            case "GET /automation":
            case "GET /users":
            case "GET /group":
            case "GET /scenario":
            case "GET /log":
            case "GET /report":
                return new Reply(200, new JSONArray());
            default:
                return error(404, "not_found");
        }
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The app's Apache HttpClient sends its JSON bodies in ISO-8859-1.
        return out.toString(StandardCharsets.ISO_8859_1);
    }
}
