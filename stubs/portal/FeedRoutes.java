/*
 * Part of the portal stand-in: the activity feed and its device sync, push-device pairing and the
 * staff profile. Feed items are made by Portal.notify wherever something happens on the portal.
 */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

final class FeedRoutes {
    static final int PAGE = 20, SYNC_PAGE = 50;
    static final long TICKET_TTL_MS = 15 * 60_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] FIELDS = {"name", "phone", "address", "bank", "accountNumber", "accountHolder"};
    private static final String[] LABELS = {"Nama lengkap", "Nomor telepon", "Alamat domisili", "Nama bank",
            "Nomor rekening", "Nama pemilik rekening"};
    private static final int[] LIMITS = {120, 30, 500, 100, 34, 120};

    private FeedRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/mobile/notifications", req -> {
            String email = req.email();
            List<JSONObject> mine = feed(portal, email);
            if (!req.q("id").isEmpty()) return new JSONObject().put("item", item(own(mine, req.q("id"))));
            if (req.q("sync").equals("1")) return sync(portal, email, mine, req.q("after"));
            int start = 0;
            String before = req.q("before");
            if (!before.isEmpty()) {
                int bar = before.lastIndexOf('|');
                JSONObject last = bar < 0 ? null : find(mine, before.substring(bar + 1));
                if (last == null || !last.optString("created_at").equals(before.substring(0, bar)))
                    throw new Portal.Fail(400, "Penanda halaman aktivitas tidak valid.");
                start = mine.indexOf(last) + 1;
            }
            JSONArray items = new JSONArray();
            for (int i = start; i < mine.size() && items.length() < PAGE; i++) items.put(item(mine.get(i)));
            return new JSONObject().put("items", items).put("hasMore", start + items.length() < mine.size());
        });
        portal.route("POST", "/api/mobile/notifications", req -> {
            List<JSONObject> mine = feed(portal, req.email());
            JSONObject body = req.body();
            int marked = 0;
            if (body.optBoolean("all")) {
                for (JSONObject item : mine) if (!item.has("read_at")) { item.put("read_at", Portal.now()); marked++; }
            } else {
                JSONObject item = own(mine, Portal.required(body, "id", "Pilih aktivitas yang dibaca."));
                if (!item.has("read_at")) { item.put("read_at", Portal.now()); marked++; }
            }
            return new JSONObject().put("ok", true).put("marked", marked)
                    .put("unread", WorkspaceRoutes.unread(portal, req.email()));
        });

        portal.route("POST", "/api/mobile/push/enroll", req -> {
            JSONObject user = req.user();
            JSONObject body = req.body();
            JSONArray tickets = portal.table("push_tickets");
            long now = System.currentTimeMillis();
            switch (body.optString("action")) {
                case "begin": {
                    byte[] bytes = new byte[32];
                    RANDOM.nextBytes(bytes);
                    String ticket = String.format("%064x", new BigInteger(1, bytes));
                    tickets.put(new JSONObject().put("ticket", ticket).put("email", user.optString("email"))
                            .put("session", req.token).put("issued_ms", now).put("confirmed_at", ""));
                    return new JSONObject().put("ticket", ticket).put("publicKey", vapidKey(portal))
                            .put("expiresInSeconds", TICKET_TTL_MS / 1000);
                }
                case "confirm": {
                    JSONObject ticket = portal.find("push_tickets", "ticket", Portal.required(body, "confirm",
                            "Tiket aktivasi wajib dikirim."));
                    if (ticket == null || !ticket.optString("session").equals(req.token))
                        throw new Portal.Fail(404, "Tiket aktivasi tidak dikenal untuk sesi ini.");
                    if (ticket.optString("confirmed_at").isEmpty()) {
                        if (now - ticket.getLong("issued_ms") > TICKET_TTL_MS)
                            throw new Portal.Fail(410, "Tiket aktivasi sudah kedaluwarsa. Mulai kembali dari aplikasi.");
                        ticket.put("confirmed_at", Portal.now());
                        // One paired device per session: a re-pairing replaces the earlier one.
                        dropDevices(portal, req.token);
                        portal.table("push_devices").put(new JSONObject().put("id", Portal.id())
                                .put("email", user.optString("email")).put("session", req.token)
                                .put("ticket", ticket.optString("ticket")).put("created_at", Portal.now()));
                    }
                    return new JSONObject().put("ok", true).put("pairedAt", ticket.optString("confirmed_at"));
                }
                default:
                    throw new Portal.Fail(400, "Tindakan aktivasi tidak dikenal.");
            }
        });
        portal.route("DELETE", "/api/mobile/push", req -> {
            req.user();
            return new JSONObject().put("ok", true).put("removed", dropDevices(portal, req.token));
        });

        portal.route("GET", "/api/staff/profile", req -> {
            JSONObject row = profile(portal, req.role("staff", "admin"));
            return new JSONObject().put("email", row.optString("email")).put("version", row.getInt("version"))
                    .put("profile", Portal.pick(row, "name", "phone", "address", "bank", "accountNumber",
                            "accountHolder", "photo"));
        });
        portal.route("POST", "/api/staff/profile", req -> {
            JSONObject user = req.role("staff", "admin");
            JSONObject row = profile(portal, user);
            JSONObject body = req.body();
            if (!(body.opt("version") instanceof Number))
                throw new Portal.Fail(400, "Versi profil wajib dikirim.");
            if (body.getInt("version") != row.getInt("version"))
                throw new Portal.Fail(409, "Profil sudah diubah di perangkat lain. Muat ulang profil sebelum menyimpan.");
            JSONObject next = body.optJSONObject("profile");
            if (next == null) throw new Portal.Fail(400, "Data profil wajib dikirim.");
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                values[i] = next.isNull(FIELDS[i]) ? "" : next.optString(FIELDS[i]).trim();
                if (values[i].length() > LIMITS[i])
                    throw new Portal.Fail(422, LABELS[i] + " maksimal " + LIMITS[i] + " karakter.");
            }
            if (values[0].isEmpty()) throw new Portal.Fail(422, "Nama lengkap wajib diisi.");
            if (!values[1].isEmpty() && !values[1].matches("\\+?[0-9 ()-]{6,30}"))
                throw new Portal.Fail(422, "Nomor telepon hanya berisi angka, spasi, +, - atau tanda kurung.");
            if (!values[4].isEmpty() && !values[4].matches("[0-9]{5,34}"))
                throw new Portal.Fail(422, "Nomor rekening hanya berisi 5 sampai 34 angka.");
            boolean anyBank = !(values[3] + values[4] + values[5]).isEmpty();
            if (anyBank && (values[3].isEmpty() || values[4].isEmpty() || values[5].isEmpty()))
                throw new Portal.Fail(422, "Lengkapi nama bank, nomor rekening dan nama pemilik rekening.");
            String photo = next.isNull("photo") ? "" : next.optString("photo").trim();
            if (!photo.isEmpty()) checkPhoto(photo);
            boolean bankChanged = !values[3].equals(row.optString("bank")) || !values[4].equals(row.optString("accountNumber"))
                    || !values[5].equals(row.optString("accountHolder"));
            for (int i = 0; i < FIELDS.length; i++) row.put(FIELDS[i], values[i]);
            row.put("photo", photo).put("version", row.getInt("version") + 1).put("updated_at", Portal.now());
            user.put("name", values[0]);
            if (bankChanged) for (String admin : portal.emailsOf("admin")) {
                if (admin.equalsIgnoreCase(user.optString("email"))) continue;
                portal.notify(admin, "staff_profile", user.optString("id"), "Rekening pembayaran staf diubah",
                        values[0] + (anyBank ? " memperbarui rekening pembayaran ke " + values[3] + " · "
                                + values[4].replaceAll(".(?=.{4})", "•") + "." : " menghapus rekening pembayaran."));
            }
            return new JSONObject().put("ok", true).put("version", row.getInt("version"))
                    .put("updated_at", row.optString("updated_at"));
        });
    }

    /** The account's feed items, newest first. */
    private static List<JSONObject> feed(Portal portal, String email) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = portal.table("feed");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            if (item.optString("recipient").equalsIgnoreCase(email)) out.add(item);
        }
        out.sort((a, b) -> Long.compare(b.optLong("seq"), a.optLong("seq")));
        return out;
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        return null;
    }

    private static JSONObject own(List<JSONObject> items, String id) {
        JSONObject item = find(items, id);
        if (item == null) throw new Portal.Fail(404, "Aktivitas tidak ditemukan.");
        return item;
    }

    private static JSONObject item(JSONObject row) throws JSONException {
        return Portal.pick(row, "id", "kind", "resource_id", "title", "body", "created_at", "read_at");
    }

    /**
     * A device's sync: the cursor is the seq of the last item it has seen. Without one it gets
     * only the head (nothing to post); with one, the items after it, oldest first.
     */
    private static JSONObject sync(Portal portal, String email, List<JSONObject> mine, String after) throws JSONException {
        long head = portal.table("feed").length();
        JSONObject out = new JSONObject().put("account", email.toLowerCase(java.util.Locale.ROOT));
        JSONArray items = new JSONArray();
        if (after.isEmpty()) return out.put("items", items).put("nextCursor", "feed-" + head).put("hasMore", false);
        if (!after.matches("feed-[0-9]{1,12}") || Long.parseLong(after.substring(5)) > head)
            throw new Portal.Fail(400, "Penanda sinkronisasi tidak dikenal.");
        long from = Long.parseLong(after.substring(5)), last = from;
        boolean more = false;
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject item = mine.get(i);
            if (item.optLong("seq") <= from) continue;
            if (items.length() == SYNC_PAGE) { more = true; break; }
            items.put(item(item));
            last = item.optLong("seq");
        }
        return out.put("items", items).put("nextCursor", "feed-" + last).put("hasMore", more);
    }

    static int dropDevices(Portal portal, String session) throws JSONException {
        JSONArray devices = portal.table("push_devices");
        int removed = 0;
        for (int i = devices.length() - 1; i >= 0; i--)
            if (devices.getJSONObject(i).optString("session").equals(session)) { devices.remove(i); removed++; }
        return removed;
    }

    /** The portal's VAPID public key: the uncompressed P-256 point, base64url without padding. */
    private static String vapidKey(Portal portal) throws Exception {
        String key = portal.db.optString("push_vapid_public_key");
        if (!key.isEmpty()) return key;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey pub = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] point = new byte[65];
        point[0] = 4;
        copy32(pub.getW().getAffineX(), point, 1);
        copy32(pub.getW().getAffineY(), point, 33);
        key = Base64.getUrlEncoder().withoutPadding().encodeToString(point);
        portal.db.put("push_vapid_public_key", key);
        return key;
    }

    private static void copy32(BigInteger value, byte[] out, int at) {
        byte[] bytes = value.toByteArray();
        int skip = Math.max(0, bytes.length - 32);
        System.arraycopy(bytes, skip, out, at + 32 - (bytes.length - skip), bytes.length - skip);
    }

    /** The account's staff profile, made from the account when it has none yet. */
    private static JSONObject profile(Portal portal, JSONObject user) throws JSONException {
        JSONObject row = portal.find("staff_profiles", "email", user.optString("email"));
        if (row != null) return row;
        row = new JSONObject().put("email", user.optString("email")).put("version", 1).put("name", Portal.displayName(user));
        for (int i = 1; i < FIELDS.length; i++) row.put(FIELDS[i], "");
        row.put("photo", "");
        portal.table("staff_profiles").put(row);
        return row;
    }

    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

    /** A photo is a JPEG or PNG in standard base64, at most 2 MB. */
    private static void checkPhoto(String photo) {
        byte[] bytes;
        try {
            if (!BASE64.matcher(photo).matches()) throw new IllegalArgumentException();
            bytes = Base64.getDecoder().decode(photo);
        } catch (IllegalArgumentException e) {
            throw new Portal.Fail(422, "Foto profil tidak dapat dibaca. Pilih foto lain.");
        }
        boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpeg && !png) throw new Portal.Fail(422, "Foto profil harus JPG atau PNG.");
        if (bytes.length > 2 * 1024 * 1024) throw new Portal.Fail(422, "Foto profil maksimal 2 MB.");
    }
}
