package com.obterex.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import device.Device;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portal.Portal;

/** Base of the job tests: the portal stand-in from its seed, and the app launched on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Portal portal;
    protected Device device;

    @Before public void launch() {
        portal = Portal.start();
        portal.reset();
        device = Device.launch();
    }

    @After public void close() {
        if (device != null) device.close();
    }

    /** Signs in through the sign-in screen with the code the portal "emailed". */
    protected void signIn(String email) {
        device.type("Email akun", email).tap("Kirim kode verifikasi");
        device.type("Kode verifikasi", portal.outbox.get(email)).tap("Masuk");
        assertTrue(device.show(), device.show().contains("Halo, "));
    }

    protected void assertShows(String text) {
        String screen = device.show();
        assertTrue("Expected \"" + text + "\" on screen:\n" + screen, screen.contains(text));
    }

    /** Calls the portal through the app's own client and session: {"status", "body" (on success) or "error"}. */
    protected JSONObject reply(String method, String path, JSONObject body) {
        JSONObject out = new JSONObject();
        ApiClient api = ApiClient.acquire(device.activity());
        api.request(method, path, body, new ApiClient.Callback() {
            @Override public void success(JSONObject data) { put(out, 200, "body", data); }
            @Override public void failure(int status, String message) { put(out, status, "error", message); }
        });
        device.idle();
        ApiClient.release(api);
        return out;
    }

    private static void put(JSONObject out, int status, String key, Object value) {
        try { out.put("status", status).put(key, value); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The same call as "200 {body}" or "status message". */
    protected String call(String method, String path, JSONObject body) {
        JSONObject out = reply(method, path, body);
        return out.optInt("status") + " " + out.opt(out.has("body") ? "body" : "error");
    }

    private String cookie;
    /** The HTTP status of the last http(...). */
    protected int status;

    /** Signs a session of its own (not the app's) in over HTTP, as the app does, for http(...). */
    protected void as(String email) throws Exception {
        cookie = null;
        http("POST", "/auth/request-code", new JSONObject().put("email", email).toString());
        http("POST", "/auth/verify-code", new JSONObject().put("email", email).put("token", portal.outbox.get(email)).toString());
    }

    /** A JSON request over that session: the answer. */
    protected JSONObject http(String method, String path, String json) throws Exception {
        return new JSONObject(new String(http(method, path, "application/json", json == null ? null : json.getBytes(UTF_8)), UTF_8));
    }

    protected byte[] http(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example" + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (java.io.OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        status = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        if (set != null && set.startsWith(Portal.COOKIE + "=")) cookie = set.split(";")[0];
        try (java.io.InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) { return in.readAllBytes(); }
    }
}
