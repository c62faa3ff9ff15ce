/*
 * Part of the portal stand-in: company mail. The mail servers behind the portal can't be had, so
 * the stand-in keeps the mailboxes itself (table "mailboxes", messages in "mail_messages", the
 * service's settings in "mail_service"). Mail sent to another active company address lands in
 * that mailbox's inbox and its owner hears of it in the activity feed; mail to an outside address
 * is kept as sent. Incoming mail that the receiving server holds but the archive has not pulled in
 * yet carries "queued" until a sync. Activating an address reserved for an account takes
 * mail_service.activation_seconds (the mail server provisions it), meanwhile it is "pending".
 */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class MailRoutes {
    static final int PAGE = 6;
    static final String[] FIELDS = {"id", "direction", "subject", "text_body", "from_name", "from_email", "to_json",
            "cc_json", "attachments_json", "status", "read_at", "created_at"};

    private MailRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/mail/account", req -> state(portal, req.role("admin", "staff")));

        portal.route("POST", "/api/mail/account", req -> {
            JSONObject user = req.role("admin", "staff"), service = service(portal), box = mailbox(portal, user);
            String local = req.body().optString("localPart").trim().toLowerCase(Locale.ROOT), domain = service.optString("domain");
            String status = box == null ? "" : box.optString("status"), address = box == null ? local + "@" + domain : box.optString("company_email");
            if (status.equals("active")) throw new Portal.Fail(409, "Akun Anda sudah memiliki alamat email perusahaan " + address + ".");
            if (!service.optBoolean("registration_ready"))
                throw new Portal.Fail(503, "Pendaftaran email belum dikonfigurasi oleh administrator.");
            if (box == null) {
                if (local.length() > 64 || !local.matches("[a-z0-9]+([._-][a-z0-9]+)*"))
                    throw new Portal.Fail(400, "Nama alamat email belum valid. Gunakan huruf kecil, angka, serta titik, tanda hubung atau garis bawah di antaranya.");
                if (portal.find("mailboxes", "company_email", address) != null)
                    throw new Portal.Fail(409, "Alamat " + address + " sudah dipakai. Pilih nama lain.");
                portal.table("mailboxes").put(new JSONObject().put("id", Portal.id()).put("owner_email", user.optString("email"))
                        .put("company_email", address).put("status", "active").put("created_at", Portal.now()));
            } else if (!local.isEmpty() && !address.equals(local + "@" + domain)) {
                throw new Portal.Fail(409, "Alamat " + address + " sudah disiapkan untuk akun Anda; alamat lain tidak dapat didaftarkan.");
            } else if (status.equals("reserved")) {
                box.put("status", "pending").put("ready_at", System.currentTimeMillis() + 1000 * service.optLong("activation_seconds"));
            }
            // While pending the app says so itself; its notice (kept for the mailbox) stays the default.
            JSONObject out = state(portal, user);
            return out.has("account") ? out.put("message", "Alamat " + address + " berhasil diaktifkan.") : out;
        });

        portal.route("GET", "/api/mail", req -> {
            JSONObject box = active(portal, req);
            String folder = req.q("folder"), q = req.q("q").trim().toLowerCase(Locale.ROOT), cursor = req.q("cursor");
            if (!folder.equals("inbox") && !folder.equals("sent")) throw new Portal.Fail(400, "Folder email tidak dikenal.");
            if (q.length() > 120) throw new Portal.Fail(400, "Kata pencarian paling banyak 120 karakter.");
            List<JSONObject> rows = new ArrayList<>();
            JSONArray all = portal.table("mail_messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                if (mine(row, box) && folder.equals(row.optString("direction")) && (q.isEmpty() || text(row).contains(q))) rows.add(row);
            }
            rows.sort((a, b) -> OffsetDateTime.parse(b.optString("created_at")).compareTo(OffsetDateTime.parse(a.optString("created_at"))));
            int start = 0;
            if (!cursor.isEmpty()) {
                start = -1;
                for (int i = 0; i < rows.size(); i++) if (rows.get(i).optString("id").equals(cursor)) start = i + 1;
                if (start < 0) throw new Portal.Fail(400, "Penanda halaman tidak valid. Muat ulang daftar email.");
            }
            JSONArray page = new JSONArray();
            for (int i = start; i < Math.min(rows.size(), start + PAGE); i++) page.put(view(rows.get(i)));
            return new JSONObject().put("messages", page)
                    .put("nextCursor", start + PAGE < rows.size() ? rows.get(start + PAGE - 1).optString("id") : JSONObject.NULL);
        });

        portal.route("PATCH", "/api/mail", req -> {
            JSONObject row = message(portal, active(portal, req), Portal.required(req.body(), "messageId", "Email belum dipilih."));
            if (row.optString("direction").equals("inbox") && (row.isNull("read_at") || row.optString("read_at").isEmpty()))
                row.put("read_at", Portal.now());
            return new JSONObject().put("message", view(row));
        });

        portal.route("POST", "/api/mail/messages/{id}/content", req -> {
            JSONObject row = message(portal, active(portal, req), req.param("id"));
            if (row.has("content")) {
                serverUp(service(portal), "receiving", "Penerimaan");
                row.put("text_body", row.remove("content")).put("status", "received");
            }
            return new JSONObject().put("messages", new JSONArray().put(view(row)));
        });

        portal.route("POST", "/api/mail/send", req -> {
            JSONObject box = active(portal, req), body = req.body();
            return req.once(body.optString("idempotencyKey"), () -> send(portal, req.user(), box, body));
        });

        portal.route("POST", "/api/mail/sync", req -> {
            JSONObject box = active(portal, req);
            serverUp(service(portal), "receiving", "Penerimaan");
            int synced = 0;
            JSONArray all = portal.table("mail_messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                if (box.optString("id").equals(row.optString("mailbox_id")) && row.remove("queued") != null) synced++;
            }
            box.put("last_sync_at", Portal.now());
            return new JSONObject().put("synced", synced).put("lastSyncAt", box.optString("last_sync_at"));
        });

        portal.route("POST", "/api/mail/verify", req -> {
            req.role("admin", "staff");
            JSONObject service = service(portal);
            return new JSONObject().put("sending", side(service, "sending", "SMTP")).put("receiving", side(service, "receiving", "IMAP"))
                    .put("checkedAt", Portal.now());
        });
    }

    static JSONObject service(Portal portal) {
        JSONObject service = portal.db.optJSONObject("mail_service");
        return service == null ? new JSONObject() : service;
    }

    /** The account's mailbox or null; a pending activation whose time has come turns active. */
    static JSONObject mailbox(Portal portal, JSONObject user) throws JSONException {
        return ready(portal.find("mailboxes", "owner_email", user.optString("email")));
    }

    static JSONObject ready(JSONObject box) throws JSONException {
        if (box != null && box.optString("status").equals("pending") && System.currentTimeMillis() >= box.optLong("ready_at"))
            box.put("status", "active").put("activated_at", Portal.now()).remove("ready_at");
        return box;
    }

    /** The signed-in staff member's active mailbox, else 409. */
    static JSONObject active(Portal portal, Portal.Req req) throws JSONException {
        JSONObject box = mailbox(portal, req.role("admin", "staff"));
        if (box == null || !box.optString("status").equals("active"))
            throw new Portal.Fail(409, "Email perusahaan Anda belum aktif. Aktifkan alamat terlebih dahulu.");
        return box;
    }

    static JSONObject state(Portal portal, JSONObject user) throws JSONException {
        JSONObject service = service(portal), box = mailbox(portal, user), out = new JSONObject(), registration = new JSONObject();
        if (box == null) {
            String base = Portal.displayName(user).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.+|\\.+$", ""), local = base;
            for (int n = 2; portal.find("mailboxes", "company_email", local + "@" + service.optString("domain")) != null; n++) local = base + n;
            registration.put("suggestedLocalPart", local);
        } else {
            registration.put("companyEmail", box.optString("company_email")).put("status", box.optString("status"));
            if (box.optString("status").equals("active"))
                out.put("account", new JSONObject().put("companyEmail", box.optString("company_email")));
        }
        return out.put("registration", registration).put("integration", new JSONObject()
                .put("domain", service.optString("domain"))
                .put("registrationReady", service.optBoolean("registration_ready"))
                .put("sendingReady", !service.optString("sending", "off").equals("off"))
                .put("receivingReady", !service.optString("receiving", "off").equals("off"))
                .put("senderAddress", service.optString("sender_address")));
    }

    static boolean mine(JSONObject row, JSONObject box) {
        return box.optString("id").equals(row.optString("mailbox_id")) && !row.optBoolean("queued");
    }

    static JSONObject message(Portal portal, JSONObject box, String id) throws JSONException {
        JSONObject row = portal.find("mail_messages", "id", id);
        if (row == null || !mine(row, box)) throw new Portal.Fail(404, "Email tidak ditemukan di kotak surat Anda.");
        return row;
    }

    static JSONObject view(JSONObject row) throws JSONException {
        JSONObject out = Portal.pick(row, FIELDS);
        if (!out.has("read_at")) out.put("read_at", JSONObject.NULL);
        return out;
    }

    /** What a search looks through: the whole stored message, a body not yet fetched included. */
    static String text(JSONObject row) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"subject", "text_body", "content", "from_name", "from_email", "to_json", "cc_json", "attachments_json"})
            out.append(row.optString(key)).append('\n');
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** One side of the service as verify reports it: "off" unconfigured, "connected", or anything else down. */
    static JSONObject side(JSONObject service, String key, String protocol) throws JSONException {
        String state = service.optString(key, "off");
        JSONObject out = new JSONObject().put("configured", !state.equals("off")).put("connected", state.equals("connected"));
        if (!state.equals("off") && !state.equals("connected")) out.put("error", "Server " + protocol + " tidak menjawab.");
        return out;
    }

    static void serverUp(JSONObject service, String key, String label) {
        String state = service.optString(key, "off");
        if (state.equals("off")) throw new Portal.Fail(503, label + " email belum dikonfigurasi. Hubungi administrator.");
        if (!state.equals("connected")) throw new Portal.Fail(503, "Server " + label.toLowerCase(Locale.ROOT) + " email tidak dapat dihubungi. Coba lagi nanti.");
    }

    static List<String> addresses(String raw) {
        List<String> out = new ArrayList<>();
        for (String item : raw.split("[;,]")) if (!item.trim().isEmpty()) out.add(item.trim());
        return out;
    }

    static JSONObject send(Portal portal, JSONObject user, JSONObject box, JSONObject body) throws JSONException {
        JSONObject service = service(portal);
        serverUp(service, "sending", "Pengiriman");
        List<String> to = addresses(body.optString("to")), cc = addresses(body.optString("cc"));
        if (to.isEmpty()) throw new Portal.Fail(400, "Alamat penerima wajib diisi.");
        if (to.size() + cc.size() > 50) throw new Portal.Fail(400, "Paling banyak 50 penerima dalam satu email.");
        Set<String> recipients = new LinkedHashSet<>();
        for (String address : to) recipients.add(address.toLowerCase(Locale.ROOT));
        for (String address : cc) recipients.add(address.toLowerCase(Locale.ROOT));
        for (String address : recipients)
            if (!address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Portal.Fail(400, "Alamat penerima tidak valid: " + address);
        String subject = body.optString("subject").replaceAll("[\\r\\n]+", " ").trim(), text = body.optString("body").trim();
        if (subject.isEmpty() || text.isEmpty()) throw new Portal.Fail(400, "Subjek dan isi email wajib diisi.");
        if (subject.length() > 300) throw new Portal.Fail(400, "Subjek paling banyak 300 karakter.");
        if (text.length() > 200_000) throw new Portal.Fail(400, "Isi email paling banyak 200.000 karakter.");
        JSONArray accepted = new JSONArray(), rejected = new JSONArray();
        List<JSONObject> boxes = new ArrayList<>();
        for (String address : recipients) {
            JSONObject target = portal.find("mailboxes", "company_email", address);
            if (!address.endsWith("@" + service.optString("domain"))) accepted.put(address);
            else if (target != null && ready(target).optString("status").equals("active")) {
                accepted.put(address);
                boxes.add(target);
            } else rejected.put(address);
        }
        if (accepted.length() == 0)
            throw new Portal.Fail(422, "Semua penerima ditolak server email karena alamatnya tidak terdaftar: " + String.join(", ", recipients));
        String name = Portal.displayName(user), now = Portal.now();
        JSONObject sent = new JSONObject().put("id", Portal.id()).put("mailbox_id", box.optString("id")).put("direction", "sent")
                .put("subject", subject).put("text_body", text).put("from_name", name).put("from_email", box.optString("company_email"))
                .put("to_json", new JSONArray(to).toString()).put("cc_json", new JSONArray(cc).toString())
                .put("attachments_json", "[]").put("status", "sent").put("read_at", JSONObject.NULL).put("created_at", now);
        portal.table("mail_messages").put(sent);
        for (JSONObject target : boxes) {
            JSONObject copy = new JSONObject(sent.toString()).put("id", Portal.id()).put("mailbox_id", target.optString("id"))
                    .put("direction", "inbox").put("status", "received");
            portal.table("mail_messages").put(copy);
            portal.notify(target.optString("owner_email"), "mail", copy.optString("id"), "Email baru dari " + name, subject);
        }
        return new JSONObject().put("delivery", new JSONObject().put("accepted", accepted).put("rejected", rejected)).put("message", view(sent));
    }
}
