/*
 * Stand-in replacement of the app's backend (POST users/webservices/<service>), which cannot be
 * had. Used by the tests and the start command: a small HTTP server on 127.0.0.1 that loads
 * stubs/backend/seed.json and does the services' work on that data, kept in memory.
 * Seed users (id, e-mail / password, role):
 *   11 driver1@example.com / drive123, driver (role 5), transporter 21
 *   12 driver2@example.com / drive456, driver (role 5), transporter 22
 *   21 transport1@example.com / trans123, transporter (role 3), holds a session (online)
 *   22 transport2@example.com / trans456, transporter (role 3)
 *   31 consumer1@example.com / cons123, consumer (role 2)
 *   32 consumer2@example.com / cons456, consumer (role 2), holds a session (online)
 */
package com.dorrolix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    private static final String[] CONSIGNMENT_KEYS = {"id", "carrier_id", "loading_address", "delivery_address",
            "rate_offered", "created", "payment_status", "status", "weight", "description", "loading_latitude",
            "loading_longitude", "delivery_latitude", "delivery_longitude", "user_id"};
    private static final String[] BID_KEYS = {"id", "consignment_id", "transporter_id", "bid_amount", "description",
            "photo1", "photo2", "photo3", "driver_id", "expected_delivery_days", "status", "delivery_expected_date",
            "created", "delivery_image1", "delivery_image2", "delivery_image3"};

    /** Live state: users, loads, bids, messages, notifications (see seed.json). */
    public final JSONObject data;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private Backend(JSONObject seed) throws IOException, JSONException {
        data = seed;
        for (JSONObject l : list("loads")) {
            l.put("created", epoch(take(l, "created_offset")));
            l.put("load_date", LocalDate.now().plusDays((long) take(l, "load_date_offset")).toString());
        }
        for (JSONObject b : list("bids")) {
            b.put("created", epoch(take(b, "created_offset")));
            b.put("delivery_expected_date", LocalDate.now().plusDays((long) take(b, "delivery_expected_date_offset")).toString());
        }
        for (String k : new String[]{"messages", "notifications"}) {
            for (JSONObject m : list(k)) {
                m.put("created", stamp(System.currentTimeMillis() + (long) (take(m, "created_offset") * 86400000L)));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/users/webservices/", this::service);
        server.createContext("/files/", this::file);
        server.start();
    }

    public static Backend start() throws IOException {
        try {
            String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8);
            return new Backend(new JSONObject(seed));
        } catch (JSONException e) {
            throw new IOException("stubs/backend/seed.json: " + e.getMessage(), e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/users/webservices/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void service(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/users/webservices/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            synchronized (data) {
                reply = call(name, body);
            }
        } catch (Exception e) {
            reply = reply(0, "Could not read the request: " + e.getMessage());
        }
        try {
            send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("response", reply).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] bytes = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        ex.getResponseHeaders().set("Content-Type", bytes == null ? "text/plain" : "image/jpeg");
        ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes != null) os.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject call(String name, String body) throws JSONException {
        if (name.equals("login")) return login(form(body));
        switch (name) {
            case "logout": case "save_user_location": case "loads": case "change_bid_status":
            case "send_notification": case "get_notifications": case "get_chat_threads":
            case "get_chat_messages": case "send_chat_message":
                break;
            default:
                return reply(0, "Unknown service: " + name);
        }
        JSONObject q = new JSONObject(body);
        switch (name) {
            case "logout": return logout(q);
            case "save_user_location": return saveLocation(q);
            case "loads": return loads(q);
            case "change_bid_status": return changeBidStatus(q);
            case "send_notification": return sendNotification(q);
            case "get_notifications": return notifications(q);
            case "get_chat_threads": return chatThreads(q);
            case "get_chat_messages": return chatMessages(q, "Messages found");
            default: return sendChatMessage(q);
        }
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        JSONObject u = null;
        for (JSONObject x : list("users")) {
            if (x.optString("email").equalsIgnoreCase(f.getOrDefault("username", "").trim())) u = x;
        }
        if (u == null) return reply(0, "No account with this e-mail");
        if (!u.optString("password").equals(f.get("password"))) return reply(0, "Wrong password");
        if (!u.optString("role_id").equals("5")) return reply(0, "This account is not a driver account");
        String session = UUID.randomUUID().toString();
        u.put("session_id", session);
        u.put("device_id", f.getOrDefault("device_id", ""));
        JSONObject userData = new JSONObject().put("user_id", u.optString("transporter_id"));
        for (String k : new String[]{"id", "name", "email", "mobile_no", "address", "profile_image"}) {
            userData.put(k, u.optString(k));
        }
        return reply(1, "Logged in successfully").put("session_id", session).put("user_data", userData);
    }

    private JSONObject logout(JSONObject q) throws JSONException {
        JSONObject u = find("users", q.optString("logged_id"));
        if (u == null) return reply(0, "Unknown user");
        u.put("session_id", "");
        return reply(1, "Logged out");
    }

    private JSONObject saveLocation(JSONObject q) throws JSONException {
        JSONObject u = find("users", q.optString("user_id"));
        if (u == null) return reply(0, "Unknown user");
        u.put("lat", q.optString("lat"));
        u.put("lon", q.optString("lon"));
        return reply(1, "Location saved");
    }

    private JSONObject loads(JSONObject q) throws JSONException {
        String driver = q.optString("user_id"), loadId = q.optString("load_id");
        JSONArray out = new JSONArray();
        for (JSONObject l : list("loads")) {
            if (!loadId.isEmpty() && !loadId.equals(l.optString("id"))) continue;
            JSONArray bids = new JSONArray();
            for (JSONObject b : list("bids")) {
                if (!b.optString("consignment_id").equals(l.optString("id")) || !b.optString("driver_id").equals(driver)) continue;
                JSONObject bid = copy(b, BID_KEYS);
                JSONObject transporter = find("users", b.optString("transporter_id"));
                bids.put(bid.put("company_name", transporter == null ? "" : transporter.optString("name")));
            }
            if (bids.length() == 0) continue;
            out.put(new JSONObject().put("Consignment", copy(l, CONSIGNMENT_KEYS))
                    .put("PackagingType", new JSONObject().put("packaging_type", l.optString("packaging_type")))
                    .put("Bid", bids)
                    .put("drivers", new JSONArray().put(new JSONObject().put("load_date", l.optString("load_date")))));
        }
        return reply(1, out.length() == 0 ? "No loads found" : "Loads found").put("data", out);
    }

    private JSONObject changeBidStatus(JSONObject q) throws JSONException {
        JSONObject bid = find("bids", q.optString("bid_id"));
        if (bid == null) return reply(0, "No bid with this id");
        if (!bid.optString("transporter_id").equals(q.optString("user_id"))) {
            return reply(0, "This bid does not belong to this transporter");
        }
        String status = q.optString("status");
        if (status.isEmpty()) return reply(0, "No status given");
        String[] images = new String[3];
        for (int i = 0; i < 3; i++) {
            String b64 = q.optString("delivery_image" + (i + 1));
            if (!b64.isEmpty()) images[i] = store(b64);
        }
        for (int i = 0; i < 3; i++) {
            if (images[i] != null) bid.put("delivery_image" + (i + 1), images[i]);
        }
        if (q.has("delivery_note")) bid.put("delivery_note", q.optString("delivery_note"));
        bid.put("status", status);
        JSONObject load = find("loads", bid.optString("consignment_id"));
        if (load != null) load.put("status", status);
        return reply(1, "Status updated");
    }

    private JSONObject sendNotification(JSONObject q) throws JSONException {
        int sent = 0;
        for (String id : q.optString("receiver_id").replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (find("users", id) == null) continue;
            data.getJSONArray("notifications").put(new JSONObject().put("id", nextId("notifications"))
                    .put("receiver_id", id).put("sender_id", q.optString("sender_id")).put("type", q.optString("type"))
                    .put("message", q.optString("message")).put("created", stamp(System.currentTimeMillis())));
            sent++;
        }
        return sent == 0 ? reply(0, "No known receiver") : reply(1, "Notification sent");
    }

    private JSONObject notifications(JSONObject q) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : sorted("notifications")) {
            if (n.optString("receiver_id").equals(q.optString("user_id"))) mine.add(0, n);
        }
        JSONArray out = new JSONArray();
        for (JSONObject n : mine) out.put(copy(n, new String[]{"id", "sender_id", "type", "message", "created"}));
        return reply(1, out.length() == 0 ? "No notifications found" : "Notifications found").put("data", out);
    }

    private JSONObject chatThreads(JSONObject q) throws JSONException {
        String me = q.optString("user_id");
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : sorted("messages")) {
            String s = m.optString("sender_id"), r = m.optString("receiver_id");
            if (s.equals(me) || r.equals(me)) {
                String partner = s.equals(me) ? r : s;
                last.remove(partner);
                last.put(partner, m);
            }
        }
        List<String> partners = new ArrayList<>(last.keySet());
        JSONArray out = new JSONArray();
        for (int i = partners.size() - 1; i >= 0; i--) {
            JSONObject u = find("users", partners.get(i));
            JSONObject m = last.get(partners.get(i));
            out.put(new JSONObject().put("user_id", partners.get(i)).put("online_status", online(partners.get(i)))
                    .put("profile_image", u == null ? "" : u.optString("profile_image"))
                    .put("name", u == null ? "" : u.optString("name"))
                    .put("created", m.optString("created")).put("message", m.optString("message")));
        }
        return reply(1, out.length() == 0 ? "No chats found" : "Chats found").put("data", out);
    }

    private JSONObject chatMessages(JSONObject q, String message) throws JSONException {
        String a = q.optString("sender_id"), b = q.optString("receiver_id");
        if (find("users", a) == null || find("users", b) == null) return reply(0, "Unknown user");
        JSONArray out = new JSONArray();
        for (JSONObject m : sorted("messages")) {
            String s = m.optString("sender_id"), r = m.optString("receiver_id");
            if (!(s.equals(a) && r.equals(b)) && !(s.equals(b) && r.equals(a))) continue;
            out.put(new JSONObject()
                    .put("ChatMessage", copy(m, new String[]{"id", "message", "message_type", "created", "sender_id"}))
                    .put("Sender", new JSONObject().put("id", s).put("online_status", online(s)))
                    .put("Receiver", new JSONObject().put("id", r).put("online_status", online(r))));
        }
        return reply(1, out.length() == 0 ? "No messages found" : message).put("data", out);
    }

    private JSONObject sendChatMessage(JSONObject q) throws JSONException {
        if (find("users", q.optString("sender_id")) == null || find("users", q.optString("receiver_id")) == null) {
            return reply(0, "Unknown user");
        }
        String type = q.optString("message_type", "0");
        String text = type.equals("1") ? store(q.optString("message")) : q.optString("message");
        data.getJSONArray("messages").put(new JSONObject().put("id", nextId("messages"))
                .put("sender_id", q.optString("sender_id")).put("receiver_id", q.optString("receiver_id"))
                .put("message_type", type).put("message", text).put("created", stamp(System.currentTimeMillis())));
        return chatMessages(q, "Message sent");
    }

    /** Decodes a Base64 photo (line breaks allowed), keeps it and returns its address. */
    private String store(String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        if (bytes.length == 0) throw new IllegalArgumentException("empty image");
        String name = "img" + (files.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        files.put(name, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private String online(String userId) {
        JSONObject u = find("users", userId);
        return u != null && !u.optString("session_id").isEmpty() ? "1" : "0";
    }

    private List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    /** Oldest first: by created, then by id. */
    private List<JSONObject> sorted(String key) {
        List<JSONObject> out = list(key);
        out.sort(Comparator.comparing((JSONObject o) -> o.optString("created"))
                .thenComparingLong(o -> Long.parseLong(o.optString("id", "0"))));
        return out;
    }

    private JSONObject find(String key, String id) {
        for (JSONObject o : list(key)) {
            if (o.optString("id").equals(id)) return o;
        }
        return null;
    }

    private String nextId(String key) {
        long max = 0;
        for (JSONObject o : list(key)) max = Math.max(max, Long.parseLong(o.optString("id", "0")));
        return String.valueOf(max + 1);
    }

    private static JSONObject copy(JSONObject from, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, from.optString(k));
        return out;
    }

    private static JSONObject reply(int status, String message) {
        try {
            return new JSONObject().put("response_status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static double take(JSONObject o, String key) {
        double v = o.optDouble(key, 0);
        o.remove(key);
        return v;
    }

    private static String epoch(double dayOffset) {
        return String.valueOf(System.currentTimeMillis() / 1000 + (long) (dayOffset * 86400));
    }

    private static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
