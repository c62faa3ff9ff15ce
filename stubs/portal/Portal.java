/*
 * Stand-in for the firm's backend at https://portal.example, which can't be had here: a small
 * working replacement on the JDK's HTTPS server, 127.0.0.1 port 443. Its state lives in memory,
 * seeded from seed.json beside this file, and every answer is computed from that state. The
 * areas of the API are registered by the *Routes classes in this package.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {
    public static final ZoneId WIB = ZoneId.of("Asia/Jakarta");
    public static final String COOKIE = "sb-portal-auth-token";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Portal running;

    /** An answer with a status other than 200, or a body that is not JSON. */
    public static final class Reply {
        public int status = 200;
        public byte[] body = new byte[0];
        public String type = "application/json; charset=utf-8";
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(int status, JSONObject body) {
            Reply reply = new Reply();
            reply.status = status;
            reply.body = body.toString().getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply file(byte[] body, String type, String filename) {
            Reply reply = new Reply();
            reply.body = body;
            reply.type = type;
            if (filename != null) reply.headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            return reply;
        }
    }

    /** Thrown by a handler: answered as {"error": message} with the status. */
    public static final class Fail extends RuntimeException {
        public final int status;
        public Fail(int status, String message) { super(message); this.status = status; }
    }

    public interface Handler { Object handle(Req req) throws Exception; }

    /** One uploaded part of a multipart body. */
    public static final class Part {
        public String name, filename, type;
        public byte[] data;
        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** One request, as a handler sees it. */
    public final class Req {
        public final String method, path;
        public final Map<String, String> params = new HashMap<>(), query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] raw;
        final List<String> setCookies = new ArrayList<>();
        private JSONObject body;
        String token;

        Req(String method, String path, byte[] raw) { this.method = method; this.path = path; this.raw = raw; }

        /** A path parameter such as {id}. */
        public String param(String name) { return params.get(name); }

        /** A form-decoded query value, "" when absent. */
        public String q(String name) { String value = query.get(name); return value == null ? "" : value; }

        /** The JSON object body ({} when empty); 400 when it is not a JSON object. */
        public JSONObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                try { body = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
                catch (JSONException e) { throw new Fail(400, "Format permintaan tidak valid."); }
            }
            return body;
        }

        /** The signed-in account, or 401. */
        public JSONObject user() throws JSONException {
            JSONObject account = token == null ? null : account(sessions.get(token));
            if (account == null) throw new Fail(401, "Sesi berakhir. Silakan masuk kembali.");
            return account;
        }

        /** The signed-in account if its role is one of roles, else 403. */
        public JSONObject role(String... roles) throws JSONException {
            JSONObject account = user();
            for (String role : roles) if (role.equals(account.optString("role"))) return account;
            throw new Fail(403, "Akun Anda tidak memiliki akses untuk tindakan ini.");
        }

        public String email() throws JSONException { return user().optString("email"); }

        public void setCookie(String value) { setCookies.add(value); }

        /** The multipart/form-data parts by name (400 when the body is not multipart). */
        public Map<String, Part> multipart() {
            String type = headers.getOrDefault("content-type", "");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!type.startsWith("multipart/form-data") || !boundary.find())
                throw new Fail(400, "Format unggahan tidak valid.");
            return Multipart.parse(raw, boundary.group(1));
        }

        /**
         * Runs action once per (account, key): a repeated key gets the first success again. An
         * empty key runs the action every time.
         */
        public Object once(String key, java.util.concurrent.Callable<Object> action) throws Exception {
            if (key == null || key.isEmpty()) return action.call();
            String slot = user().optString("id") + "|" + path + "|" + key;
            Object done = replays.get(slot);
            if (done != null) return done;
            Object result = action.call();
            replays.put(slot, result);
            return result;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(regex.toString());
        }
    }

    /** All state; handlers run one at a time under the Portal's lock. */
    public JSONObject db;
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Object> replays = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer server;
    /** The last code "emailed" to each address, for the console and for tests. */
    public final Map<String, String> outbox = new HashMap<>();

    private Portal() {
        reset();
        AuthRoutes.register(this);
        WorkspaceRoutes.register(this);
        ProjectRoutes.register(this);
        CommerceRoutes.register(this);
        FinanceRoutes.register(this);
        BookkeepingRoutes.register(this);
        WorkRoutes.register(this);
        ReviewRoutes.register(this);
        MailRoutes.register(this);
        FeedRoutes.register(this);
    }

    /** Starts the stand-in once per JVM (class loader) and returns it. */
    public static synchronized Portal start() {
        if (running != null) return running;
        Portal portal = new Portal();
        try {
            portal.listen();
        } catch (Exception e) {
            throw new IllegalStateException("Portal stand-in could not listen on 127.0.0.1:443", e);
        }
        running = portal;
        return portal;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Portal stand-in listening on https://portal.example (127.0.0.1:443)");
    }

    /** Back to the seed: every record, session, code and replay is dropped. */
    public synchronized void reset() {
        try (InputStream in = Portal.class.getResourceAsStream("seed.json")) {
            byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(seedFile());
            db = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the portal seed", e);
        }
        sessions.clear();
        replays.clear();
        outbox.clear();
    }

    private static Path seedFile() {
        return Paths.get(System.getProperty("portal.seed", "stubs/portal/seed.json"));
    }

    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/portal.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("portal.address", "127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "portal");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            String path = exchange.getRequestURI().getRawPath();
            req = new Req(exchange.getRequestMethod(), path, exchange.getRequestBody().readAllBytes());
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
                req.headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                req.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            String cookie = req.headers.getOrDefault("cookie", "");
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) req.token = kv[1];
            }
            reply = dispatch(req);
        } catch (Fail fail) {
            reply = error(fail.status, fail.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Terjadi kesalahan pada server portal.");
        }
        if (req != null) for (String c : req.setCookies) exchange.getResponseHeaders().add("Set-Cookie", c);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
        exchange.close();
    }

    private static Reply error(int status, String message) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private Reply dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(req.method)) continue;
            for (int i = 0; i < route.names.size(); i++) req.params.put(route.names.get(i), decode(m.group(i + 1)));
            Object result;
            synchronized (this) { result = route.handler.handle(req); }
            if (result instanceof Reply) return (Reply) result;
            return Reply.json(200, result == null ? new JSONObject() : (JSONObject) result);
        }
        if (pathKnown) throw new Fail(405, "Metode tidak didukung.");
        throw new Fail(404, "Alamat tidak ditemukan.");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    // ---- helpers shared by the routes ------------------------------------------------------

    /** A new record id. */
    public static String id() { return UUID.randomUUID().toString(); }

    /** Today's date in WIB, YYYY-MM-DD. */
    public static String today() { return LocalDate.now(WIB).toString(); }

    /** Now in WIB, ISO-8601 with offset, to the millisecond. */
    public static String now() {
        return OffsetDateTime.now(WIB).truncatedTo(ChronoUnit.MILLIS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** A random string of digits. */
    public static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    /** The named top-level array of the state, made empty when absent. */
    public JSONArray table(String name) throws JSONException {
        JSONArray table = db.optJSONArray(name);
        if (table == null) { table = new JSONArray(); db.put(name, table); }
        return table;
    }

    /** The record of table whose field equals value, or null. */
    public JSONObject find(String table, String field, String value) throws JSONException {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && value.equalsIgnoreCase(row.optString(field))) return row;
        }
        return null;
    }

    /** The record of table with that id, or 404 with message. */
    public JSONObject require(String table, String id, String message) throws JSONException {
        JSONObject row = find(table, "id", id);
        if (row == null) throw new Fail(404, message);
        return row;
    }

    /** The account with that email (case-insensitive), or null. */
    public JSONObject account(String email) throws JSONException { return email == null ? null : find("accounts", "email", email); }

    /** A copy of object with only the named keys. */
    public static JSONObject pick(JSONObject object, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) if (object.has(key)) out.put(key, object.opt(key));
        return out;
    }

    /** The account's display name, or the part of its email before the @. */
    public static String displayName(JSONObject account) {
        String name = account.optString("name");
        return name.isEmpty() ? account.optString("email").replaceAll("@.*", "") : name;
    }

    /** The trimmed string field, or 400 with message when it is blank. */
    public static String required(JSONObject body, String field, String message) {
        String value = body.optString(field).trim();
        if (value.isEmpty() || value.equals("null")) throw new Fail(400, message);
        return value;
    }

    /**
     * Adds an item to the activity feed of the account with that email: the source of the app's
     * "Aktivitas" screen and of its system notifications. kind tells the app where a tap goes
     * (chat_internal, chat_client, project, mail, document, account_new, purchase_order, or any
     * other word for the Aktivitas list); resourceId is the id of what it opens.
     */
    public JSONObject notify(String email, String kind, String resourceId, String title, String body) throws JSONException {
        JSONObject item = new JSONObject()
                .put("id", id())
                .put("recipient", email.toLowerCase(Locale.ROOT))
                .put("kind", kind)
                .put("resource_id", resourceId == null ? "" : resourceId)
                .put("title", title)
                .put("body", body)
                .put("created_at", now())
                .put("seq", table("feed").length() + 1);
        table("feed").put(item);
        return item;
    }

    /** Emails of every account with that role. */
    public List<String> emailsOf(String role) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONArray accounts = table("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (role.equals(account.optString("role"))) out.add(account.optString("email"));
        }
        return out;
    }
}
