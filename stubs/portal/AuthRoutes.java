/*
 * Part of the portal stand-in: sign-in by emailed code. The "email" is the console (and the
 * Portal's outbox); a verified code opens a session held in the sb-portal-auth-token cookie.
 */
package portal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.regex.Pattern;

final class AuthRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final long COOLDOWN_MS = 60_000, CODE_TTL_MS = 10 * 60_000;

    private AuthRoutes() {}

    static void register(Portal portal) {
        portal.route("POST", "/auth/request-code", req -> {
            String email = req.body().optString("email").trim().toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) throw new Portal.Fail(400, "Alamat email tidak valid.");
            JSONObject codes = codes(portal);
            JSONObject last = codes.optJSONObject(email);
            long now = System.currentTimeMillis();
            if (last != null && now - last.getLong("sentAt") < COOLDOWN_MS)
                throw new Portal.Fail(429, "Tunggu sebentar sebelum meminta kode baru.");
            String code = Portal.digits(6);
            codes.put(email, new JSONObject().put("code", code).put("sentAt", now));
            portal.outbox.put(email, code);
            System.out.println("[portal] Kode masuk untuk " + email + ": " + code);
            return new JSONObject().put("ok", true);
        });
        portal.route("POST", "/auth/verify-code", req -> {
            String email = req.body().optString("email").trim().toLowerCase(Locale.ROOT);
            String token = req.body().optString("token").trim();
            JSONObject sent = codes(portal).optJSONObject(email);
            if (sent == null || !sent.getString("code").equals(token)
                    || System.currentTimeMillis() - sent.getLong("sentAt") > CODE_TTL_MS)
                throw new Portal.Fail(400, "Kode verifikasi salah atau sudah kedaluwarsa.");
            codes(portal).remove(email);
            JSONObject account = portal.account(email);
            if (account == null) {
                // A new email signs in as a client account.
                account = new JSONObject().put("id", Portal.id()).put("email", email).put("name", "")
                        .put("role", "visitor").put("is_protected", false).put("created_at", Portal.now());
                portal.table("accounts").put(account);
                for (String admin : portal.emailsOf("admin"))
                    portal.notify(admin, "account_new", account.getString("id"), "Akun client baru", email + " mendaftar sebagai client.");
            }
            String session = Portal.id() + Portal.digits(8);
            portal.sessions.put(session, account.getString("email"));
            req.setCookie(Portal.COOKIE + "=" + session + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
            return new JSONObject().put("ok", true);
        });
        portal.route("POST", "/api/mobile/logout", req -> {
            if (req.token != null) {
                portal.sessions.remove(req.token);
                // The device paired under this session gets no more wake pushes.
                FeedRoutes.dropDevices(portal, req.token);
            }
            req.setCookie(Portal.COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
            return new JSONObject().put("ok", true);
        });
    }

    private static JSONObject codes(Portal portal) throws JSONException {
        JSONObject codes = portal.db.optJSONObject("login_codes");
        if (codes == null) { codes = new JSONObject(); portal.db.put("login_codes", codes); }
        return codes;
    }
}
