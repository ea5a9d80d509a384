// Stand-in for the maker's panel (PANEL_URL), which cannot be had: a plain HTTP server on loopback
// serving the paths that ApiClient calls, in the {success, message, data} shape, from panel.json.
// Start: java -cp <gson.jar> stubs/panel/panel/PanelServer.java stubs/panel/panel.json 8787
// "sessions" holds tokens that are already open. Devices in "restoreDevices" / "trialDevices" (hwid, or "*" for any) get that user's session.
// It signs in the users of its data file; payments stay pending (unpaid) and every code is refused.
// It also stands in for the public speed-test server (/__down?bytes=N sends N bytes, /__up reads the
// whole body; setting renletor.speedtest_url) and the "what is my IP" services (/ip answers the
// caller's address as plain text; setting renletor.ip_urls).
package panel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PanelServer {
    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<>();   // token -> username
    private final Map<String, JsonObject> payments = new HashMap<>(); // reference -> payment
    public final List<JsonObject> heartbeats = new ArrayList<>();
    private HttpServer server;

    public PanelServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        if (data.has("sessions")) data.getAsJsonObject("sessions").entrySet().forEach(e -> sessions.put(e.getKey(), e.getValue().getAsString()));
    }

    public static void main(String[] args) throws IOException {
        PanelServer p = new PanelServer(Path.of(args.length > 0 ? args[0] : "stubs/panel/panel.json"));
        int port = p.start(args.length > 1 ? Integer.parseInt(args[1]) : 8787);
        System.out.println("Panel stand-in on http://127.0.0.1:" + port);
    }

    /** Starts on loopback; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/__down": {
                long left = Long.parseLong(q.getOrDefault("bytes", "0"));
                ex.sendResponseHeaders(200, left == 0 ? -1 : left);
                byte[] chunk = new byte[65536];
                try (OutputStream out = ex.getResponseBody()) {
                    for (; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(left, chunk.length));
                }
                return;
            }
            case "/__up":
                plain(ex, "received " + ex.getRequestBody().transferTo(OutputStream.nullOutputStream()));
                return;
            case "/ip":
                plain(ex, ex.getRemoteAddress().getAddress().getHostAddress());
                return;
        }
        JsonObject body = new JsonObject();
        if ("POST".equals(ex.getRequestMethod())) {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!raw.isBlank()) body = JsonParser.parseString(raw).getAsJsonObject();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        JsonObject user = token == null ? null : user(sessions.get(token));
        switch (path) {
            case "/api/client/login": {
                JsonObject u = user(str(body, "username"));
                if (u == null || !str(u, "password").equals(str(body, "password"))) { send(ex, 401, false, "Identifiants incorrects", null); return; }
                if (u.has("deleted") && u.get("deleted").getAsBoolean()) { send(ex, 401, false, "Compte supprimé", null); return; }
                JsonObject login = new JsonObject();
                login.addProperty("success", true);
                login.addProperty("token", newSession(str(u, "username")));
                login.add("user", publicUser(u));
                send(ex, 200, true, null, login); return;
            }
            case "/api/client/profile":
                if (token != null && user != null && user.has("deleted") && user.get("deleted").getAsBoolean()) { send(ex, 401, false, "Compte supprimé", null); return; }
                if (user == null) { send(ex, 401, false, "Session expirée", null); return; }
                send(ex, 200, true, null, publicUser(user)); return;
            case "/api/vpn/profiles":
                if (user == null) { send(ex, 401, false, "Session expirée", null); return; }
                send(ex, 200, true, null, data.get("profiles")); return;
            case "/api/vpn/heartbeat":
                heartbeats.add(body);
                if (user == null) { send(ex, 401, false, "Session expirée", null); return; }
                if (user.has("deleted") && user.get("deleted").getAsBoolean()) { send(ex, 401, false, "Compte supprimé", null); return; }
                send(ex, 200, true, null, null); return;
            case "/api/update/check": {
                JsonObject up = data.getAsJsonObject("update");
                int current = Integer.parseInt(q.getOrDefault("versionCode", "0"));
                if (up == null || up.get("versionCode").getAsInt() <= current) { send(ex, 200, false, "Aucune mise à jour", null); return; }
                send(ex, 200, true, null, up); return;
            }
            case "/api/client/config": {
                JsonObject cfg = data.getAsJsonObject("config").deepCopy();
                cfg.addProperty("serverTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "+00:00"));
                send(ex, 200, true, null, cfg); return;
            }
            case "/api/client/restore-device":
            case "/api/client/trial": {
                String key = path.endsWith("trial") ? "trialDevices" : "restoreDevices";
                JsonObject devices = data.getAsJsonObject(key);
                String hwid = devices != null && devices.has(str(body, "hwid")) ? str(body, "hwid") : "*";
                String name = devices != null && devices.has(hwid) ? devices.get(hwid).getAsString() : null;
                JsonObject u = user(name);
                if (u == null) { send(ex, 403, false, path.endsWith("trial") ? "Essai indisponible pour cet appareil" : "Aucun compte pour cet appareil", null); return; }
                send(ex, 200, true, null, auth(u)); return;
            }
            case "/api/client/payment/create": {
                JsonObject pay = new JsonObject();
                String ref = "PAY-" + UUID.randomUUID().toString().substring(0, 8);
                pay.addProperty("reference", ref);
                pay.addProperty("status", "pending");
                pay.addProperty("amountXof", body.has("expectedAmount") ? body.get("expectedAmount").getAsInt() : 0);
                pay.addProperty("method", str(body, "method"));
                pay.addProperty("checkoutUrl", "http://127.0.0.1/checkout/" + ref);
                pay.addProperty("hwid", str(body, "hwid"));
                payments.put(ref, pay);
                send(ex, 200, true, null, pay); return;
            }
            case "/api/client/payment/status": {
                JsonObject pay = payments.get(q.get("reference"));
                if (pay == null || !str(pay, "hwid").equals(q.get("hwid"))) { send(ex, 404, false, "Paiement introuvable", null); return; }
                send(ex, 200, true, null, pay); return;
            }
            case "/api/client/payment/cancel": {
                JsonObject pay = payments.get(str(body, "reference"));
                if (pay == null || !str(pay, "hwid").equals(str(body, "hwid"))) { send(ex, 404, false, "Paiement introuvable", null); return; }
                pay.addProperty("status", "cancelled");
                send(ex, 200, true, null, null); return;
            }
            case "/api/client/redeem":
                send(ex, 400, false, "Code invalide ou déjà utilisé", null); return;
            default:
                send(ex, 404, false, "Introuvable", null);
        }
    }

    private JsonObject user(String name) {
        if (name == null) return null;
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "username").equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    private String newSession(String username) {
        String token = "tok-" + UUID.randomUUID();
        sessions.put(token, username);
        return token;
    }

    private JsonObject auth(JsonObject u) {
        JsonObject a = new JsonObject();
        a.addProperty("token", newSession(str(u, "username")));
        a.add("user", publicUser(u));
        return a;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject p = new JsonObject();
        p.addProperty("username", str(u, "username"));
        if (u.has("expiresAt")) p.add("expiresAt", u.get("expiresAt"));
        p.addProperty("isPremium", u.has("isPremium") && u.get("isPremium").getAsBoolean());
        return p;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void plain(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void send(HttpExchange ex, int code, boolean success, String message, JsonElement d) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (message != null) o.addProperty("message", message);
        if (d != null) o.add("data", d);
        byte[] b = new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // A HEAD request (the app's tunnel probe) gets the headers alone.
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
        ex.close();
    }
}
