/*
 * Part of the portal stand-in: the service catalogue (Jasa) and purchase orders. The catalogue is
 * the "services" table, its revision the SHA-256 of its JSON text; a purchase order is a row of
 * "purchase_orders" carrying its decision and email history (and an optional timeline plan).
 */
package portal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CommerceRoutes {
    static final int PAGE_SIZE = 10;
    /** New purchase orders one account may submit per minute; more are answered 429. */
    static final int PER_MINUTE = 3;
    static final String STATUSES = "submitted|review|approved|rejected|cancelled";
    static final String[] LABELS = {"Diajukan", "Dalam review", "Disetujui", "Ditolak", "Dibatalkan"};
    static final String[] FIELDS = {"id", "po_number", "status", "service_slug", "service_name", "package_name",
            "client_email", "client_name", "client_company", "client_phone", "client_address", "scope", "notes",
            "decision_note", "target_start_date", "subtotal", "tax_percent", "tax_amount", "total_amount",
            "created_by", "created_at", "updated_at"};
    /** The submitted fields a duplicate must repeat exactly: body key, then order key. */
    static final String[][] SAME = {{"clientEmail", "client_email"}, {"clientName", "client_name"},
            {"clientCompany", "client_company"}, {"clientPhone", "client_phone"}, {"clientAddress", "client_address"},
            {"scope", "scope"}, {"targetStartDate", "target_start_date"}, {"notes", "notes"}};

    private CommerceRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/mobile/services", req -> {
            req.user();
            return new JSONObject().put("services", portal.table("services")).put("revision", revision(portal));
        });

        // The web administration's catalogue editor (the app never calls it): merges the body's
        // fields into the service, or into its package named by "package".
        portal.route("PATCH", "/api/services/{slug}", req -> {
            req.role("admin");
            JSONObject service = portal.find("services", "slug", req.param("slug"));
            if (service == null) throw new Portal.Fail(404, "Jasa tidak ditemukan pada katalog.");
            JSONObject body = req.body();
            JSONObject target = body.has("package") ? pack(service, body.optString("package")) : service;
            for (String key : keys(body)) if (!key.equals("package")) target.put(key, body.get(key));
            return new JSONObject().put("service", service).put("revision", revision(portal));
        });

        portal.route("POST", "/api/purchase-orders", req -> {
            JSONObject user = req.user();
            JSONObject body = req.body();
            String key = body.optString("idempotencyKey");
            if (!key.matches("[A-Za-z0-9_-]{16,100}")) throw new Portal.Fail(400, "Identitas pengajuan tidak valid.");
            return req.once(key, () -> create(portal, user, body));
        });

        portal.route("GET", "/api/purchase-orders", req -> {
            JSONObject user = req.user();
            String q = req.q("q").trim().toLowerCase(Locale.ROOT), status = req.q("status");
            if (!status.isEmpty() && !status.matches(STATUSES)) throw new Portal.Fail(400, "Status PO tidak dikenal.");
            List<JSONObject> found = new ArrayList<>();
            JSONArray rows = portal.table("purchase_orders");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject order = rows.getJSONObject(i);
                String text = (order.optString("po_number") + " " + order.optString("client_company") + " "
                        + order.optString("service_name")).toLowerCase(Locale.ROOT);
                if (linked(user, order) && text.contains(q) && (status.isEmpty() || status.equals(order.optString("status"))))
                    found.add(order);
            }
            found.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            int page;
            try { page = Math.max(1, Math.min(pages, Integer.parseInt(req.q("page")))); }
            catch (NumberFormatException e) { page = 1; }
            JSONArray orders = new JSONArray();
            for (JSONObject order : found.subList((page - 1) * PAGE_SIZE, Math.min(found.size(), page * PAGE_SIZE)))
                orders.put(Portal.pick(order, "id", "po_number", "status", "service_name", "package_name",
                        "client_company", "total_amount", "created_at"));
            return new JSONObject().put("orders", orders).put("total", found.size()).put("page", page)
                    .put("totalPages", pages).put("pageSize", PAGE_SIZE);
        });

        portal.route("GET", "/api/purchase-orders/{id}", req -> {
            JSONObject order = visible(portal, req);
            JSONObject history = order.optJSONObject("history");
            return new JSONObject().put("order", Portal.pick(order, FIELDS))
                    .put("history", history == null ? new JSONObject().put("events", new JSONArray()).put("emails", new JSONArray()) : history)
                    .put("timeline", order.has("timeline") ? order.get("timeline") : JSONObject.NULL);
        });

        portal.route("GET", "/api/purchase-orders/{id}/pdf", req -> {
            JSONObject order = visible(portal, req);
            return Portal.Reply.file(pdf(order), "application/pdf", order.getString("po_number") + ".pdf");
        });
    }

    /** SHA-256 of the catalogue's JSON text: the same while the catalogue is. */
    static String revision(Portal portal) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(portal.table("services").toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static JSONObject pack(JSONObject service, String label) throws JSONException {
        JSONArray packages = service.optJSONArray("packages");
        for (int i = 0; packages != null && i < packages.length(); i++)
            if (packages.getJSONObject(i).optString("label").equals(label)) return packages.getJSONObject(i);
        throw new Portal.Fail(404, "Paket jasa tidak ditemukan pada katalog terbaru.");
    }

    static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        object.keys().forEachRemaining(out::add);
        return out;
    }

    /** An account sees the orders it made or that are for its email; an admin sees all. */
    static boolean linked(JSONObject user, JSONObject order) {
        String email = user.optString("email");
        return user.optString("role").equals("admin") || email.equalsIgnoreCase(order.optString("client_email"))
                || email.equalsIgnoreCase(order.optString("created_by"));
    }

    static JSONObject visible(Portal portal, Portal.Req req) throws JSONException {
        JSONObject user = req.user();
        JSONObject order = portal.require("purchase_orders", req.param("id"), "Purchase Order tidak ditemukan.");
        if (!linked(user, order)) throw new Portal.Fail(403, "Purchase Order ini tidak terhubung ke akun Anda.");
        return order;
    }

    static String text(JSONObject body, String field, int min, int max, String message) {
        Object value = body.opt(field);
        String text = value instanceof String ? ((String) value).trim() : "";
        if (value != null && value != JSONObject.NULL && !(value instanceof String) || text.length() < min || text.length() > max)
            throw new Portal.Fail(422, message);
        return text;
    }

    static BigDecimal number(JSONObject body, String field, String message) {
        Object value = body.opt(field);
        if (!(value instanceof Number)) throw new Portal.Fail(422, message);
        return new BigDecimal(value.toString()).stripTrailingZeros();
    }

    static Object create(Portal portal, JSONObject user, JSONObject body) throws Exception {
        String me = user.optString("email").toLowerCase(Locale.ROOT);
        boolean admin = user.optString("role").equals("admin");
        JSONObject service = portal.find("services", "slug", body.optString("serviceSlug"));
        if (service == null) throw new Portal.Fail(404, "Jasa tidak ditemukan pada katalog.");
        String packageName = pack(service, body.optString("packageName")).getString("label");
        String clientEmail = text(body, "clientEmail", 3, 254, "Masukkan email akun client yang valid.").toLowerCase(Locale.ROOT);
        if (!admin && !clientEmail.equals(me))
            throw new Portal.Fail(403, "Purchase Order hanya dapat dibuat untuk email akun Anda sendiri.");
        JSONObject client = portal.account(clientEmail);
        if (client == null) throw new Portal.Fail(422, "Email " + clientEmail + " belum terdaftar pada website Radiant.");
        if (admin && !client.optString("role").equals("visitor"))
            throw new Portal.Fail(422, "Email " + clientEmail + " bukan akun client.");
        JSONObject order = new JSONObject();
        order.put("client_email", clientEmail)
                .put("client_name", text(body, "clientName", 2, 160, "Nama PIC harus 2-160 karakter."))
                .put("client_company", text(body, "clientCompany", 2, 180, "Nama perusahaan harus 2-180 karakter."))
                .put("client_phone", text(body, "clientPhone", 0, 50, "Nomor telepon maksimal 50 karakter."))
                .put("client_address", text(body, "clientAddress", 0, 600, "Alamat maksimal 600 karakter."))
                .put("scope", text(body, "scope", 10, 3000, "Ruang lingkup harus 10-3000 karakter."))
                .put("notes", text(body, "notes", 0, 2000, "Catatan maksimal 2000 karakter."));
        String start = text(body, "targetStartDate", 10, 10, "Tanggal target mulai harus YYYY-MM-DD.");
        try { LocalDate.parse(start); } catch (Exception e) { throw new Portal.Fail(422, "Tanggal target mulai harus YYYY-MM-DD."); }
        order.put("target_start_date", start);
        BigDecimal subtotal = number(body, "subtotal", "Nilai jasa harus Rupiah bulat.");
        if (subtotal.scale() > 0 || subtotal.signum() < 1 || subtotal.compareTo(BigDecimal.valueOf(100_000_000_000L)) > 0)
            throw new Portal.Fail(422, "Nilai jasa harus Rupiah bulat antara Rp1 dan Rp100 miliar.");
        BigDecimal tax = number(body, "taxPercent", "Pajak harus berupa angka.");
        if (tax.scale() > 2 || tax.signum() < 0 || tax.compareTo(BigDecimal.valueOf(100)) > 0)
            throw new Portal.Fail(422, "Pajak harus 0-100% dengan maksimal dua desimal.");
        long taxAmount = subtotal.multiply(tax).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValueExact();
        order.put("subtotal", subtotal.longValueExact()).put("tax_percent", tax.scale() <= 0 ? (Object) tax.longValueExact() : tax.doubleValue())
                .put("tax_amount", taxAmount).put("total_amount", subtotal.longValueExact() + taxAmount);

        // The same content from the same account, still open under another key: most likely a
        // submission whose answer was lost. The app keeps it unconfirmed and lets the user match it.
        JSONArray rows = portal.table("purchase_orders");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject old = rows.getJSONObject(i);
            boolean same = old.optString("created_by").equals(me) && old.optString("status").equals("submitted")
                    && old.optString("service_slug").equals(service.optString("slug")) && old.optString("package_name").equals(packageName)
                    && old.optLong("subtotal") == order.getLong("subtotal") && old.optDouble("tax_percent") == order.getDouble("tax_percent");
            for (String[] pair : SAME) same &= old.optString(pair[1]).equals(order.optString(pair[1]));
            if (same) throw new Portal.Fail(409, "Purchase Order dengan isi yang sama sudah tercatat ("
                    + old.optString("po_number") + "). Periksa riwayat PO.");
        }
        JSONObject rate = portal.db.optJSONObject("po_rate");
        if (rate == null) portal.db.put("po_rate", rate = new JSONObject());
        JSONArray recent = new JSONArray();
        long now = System.currentTimeMillis();
        JSONArray sent = rate.optJSONArray(me);
        for (int i = 0; sent != null && i < sent.length(); i++) if (now - sent.getLong(i) < 60_000) recent.put(sent.getLong(i));
        if (recent.length() >= PER_MINUTE) throw new Portal.Fail(429, "Terlalu banyak pengajuan PO. Tunggu satu menit lalu coba kembali.");
        rate.put(me, recent.put(now));

        String year = Portal.today().substring(0, 4);
        int last = 0;
        for (int i = 0; i < rows.length(); i++) {
            String number = rows.getJSONObject(i).optString("po_number");
            if (number.startsWith("PO-" + year + "-")) last = Math.max(last, Integer.parseInt(number.substring(8)));
        }
        String at = Portal.now(), id = Portal.id(), number = String.format("PO-%s-%04d", year, last + 1);
        order.put("id", id).put("po_number", number).put("status", "submitted")
                .put("service_slug", service.optString("slug")).put("service_name", service.optString("title"))
                .put("package_name", packageName).put("decision_note", "").put("created_by", me)
                .put("created_at", at).put("updated_at", at)
                .put("history", new JSONObject()
                        .put("events", new JSONArray().put(new JSONObject().put("from_status", JSONObject.NULL)
                                .put("to_status", "submitted").put("note", "Purchase Order diajukan")
                                .put("actor_email", me).put("created_at", at)))
                        .put("emails", new JSONArray().put(new JSONObject().put("status", "accepted")
                                .put("recipient_email", clientEmail).put("detail", "Konfirmasi Purchase Order")
                                .put("updated_at", at))));
        rows.put(order);
        String summary = number + " · " + service.optString("title") + " · " + order.getString("client_company");
        for (String email : portal.emailsOf("admin"))
            if (!email.equalsIgnoreCase(me)) portal.notify(email, "purchase_order", id, "Purchase Order baru", summary);
        if (!clientEmail.equals(me))
            portal.notify(clientEmail, "purchase_order", id, "Purchase Order dibuat untuk Anda",
                    summary + " · oleh " + Portal.displayName(user));
        return new JSONObject().put("id", id).put("po_number", number).put("order", Portal.pick(order, FIELDS));
    }

    /** The order as a one-or-more-page A4 PDF. */
    static byte[] pdf(JSONObject o) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("PURCHASE ORDER " + o.optString("po_number"));
        int status = List.of(STATUSES.split("\\|")).indexOf(o.optString("status"));
        lines.add("Status: " + (status < 0 ? o.optString("status") : LABELS[status]) + "   Dibuat: "
                + o.optString("created_at").replace('T', ' ').replaceAll("\\.\\d+", ""));
        lines.add("");
        lines.add("Jasa: " + o.optString("service_name") + " - " + o.optString("package_name"));
        lines.add("Client: " + o.optString("client_company") + " / " + o.optString("client_name") + " <" + o.optString("client_email") + ">");
        if (!o.optString("client_phone").isEmpty()) lines.add("Telepon: " + o.optString("client_phone"));
        if (!o.optString("client_address").isEmpty()) lines.add("Alamat: " + o.optString("client_address"));
        lines.add("Target mulai: " + o.optString("target_start_date"));
        lines.add("");
        lines.add("Subtotal: " + rupiah(o.optLong("subtotal")));
        lines.add("Pajak " + o.optString("tax_percent") + "%: " + rupiah(o.optLong("tax_amount")));
        lines.add("Total: " + rupiah(o.optLong("total_amount")));
        lines.add("");
        lines.add("Ruang lingkup: " + o.optString("scope"));
        if (!o.optString("notes").isEmpty()) lines.add("Catatan: " + o.optString("notes"));
        if (!o.optString("decision_note").isEmpty()) lines.add("Catatan keputusan: " + o.optString("decision_note"));
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            String rest = line.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?");
            do {
                int space = rest.lastIndexOf(' ', 90), cut = rest.length() <= 90 ? rest.length() : space > 0 ? space : 90;
                wrapped.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            } while (!rest.isEmpty());
        }
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int from = 0; from < wrapped.size(); from += 50) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(font, 10);
                    text.setLeading(14);
                    text.newLineAtOffset(50, 790);
                    for (String line : wrapped.subList(from, Math.min(wrapped.size(), from + 50))) {
                        text.showText(line);
                        text.newLine();
                    }
                    text.endText();
                }
            }
            document.getDocumentInformation().setTitle("Purchase Order " + o.optString("po_number"));
            document.save(out);
            return out.toByteArray();
        }
    }

    static String rupiah(long amount) {
        return "Rp" + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }
}
