/*
 * Part of the portal stand-in: expenses with their receipts, and reimbursement claims on them
 * (the ledger and actions of /api/staff/operations). Receipt bytes are kept on the expense as
 * base64; a claim is paid on the first Friday after the WIB day it was made.
 */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class FinanceRoutes {
    static final int PAGE = 20, MAX_RECEIPT = 8 * 1024 * 1024;
    static final List<String> CATEGORIES = Arrays.asList("Transportasi", "Konsumsi", "Akomodasi",
            "Laboratorium", "Perizinan & administrasi", "Cetak dokumen", "Peralatan lapangan", "Lainnya");
    static final List<String> TYPES = Arrays.asList("image/jpeg", "image/png", "image/webp");

    private FinanceRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/staff/operations", req -> ledger(portal, req));
        portal.route("POST", "/api/staff/operations", req -> {
            JSONObject body = req.body();
            String action = body.optString("action");
            if (action.equals("submit_reimbursement") || action.equals("cancel_reimbursement")
                    || action.equals("review_reimbursement")) {
                JSONObject user = req.role("staff", "admin");
                String requestId = Portal.required(body, "requestId", "Nomor permintaan wajib dikirim.");
                return req.once(requestId, () -> reimbursementAction(portal, user, body, action));
            }
            // Other actions of this endpoint (attendance and leave) are StaffOpsRoutes'.
            Object other = StaffOpsRoutes.handle(portal, req);
            if (other != null) return other;
            throw new Portal.Fail(400, "Tindakan tidak dikenal.");
        });
        portal.route("POST", "/api/expenses", req -> {
            JSONObject user = req.role("staff", "admin");
            Map<String, Portal.Part> parts = req.multipart();
            String requestId = text(parts, "requestId");
            if (requestId.isEmpty()) throw new Portal.Fail(400, "Nomor permintaan wajib dikirim.");
            return req.once(requestId, () -> createExpense(portal, user, parts, requestId));
        });
        portal.route("GET", "/api/expenses/{id}/receipt", req -> {
            JSONObject user = req.role("staff", "admin");
            JSONObject expense = portal.require("expenses", req.param("id"), "Bukti biaya tidak ditemukan.");
            if (!admin(user) && !mine(expense, user))
                throw new Portal.Fail(403, "Bukti ini milik staf lain.");
            return Portal.Reply.file(Base64.getDecoder().decode(expense.optString("receipt_data")),
                    expense.optString("receipt_content_type"), expense.optString("receipt_name"));
        });
    }

    /** GET /api/staff/operations: the caller's (mine) or everyone's (team, admins) ledger. */
    static JSONObject ledger(Portal portal, Portal.Req req) throws JSONException {
        JSONObject user = req.role("staff", "admin");
        String scope = req.q("scope").isEmpty() ? "mine" : req.q("scope");
        if (!scope.equals("mine") && !scope.equals("team")) throw new Portal.Fail(400, "Cakupan tidak dikenal.");
        if (scope.equals("team") && !admin(user))
            throw new Portal.Fail(403, "Pengajuan tim hanya dapat dibuka administrator.");
        int page;
        try { page = req.q("page").isEmpty() ? 1 : Integer.parseInt(req.q("page")); }
        catch (NumberFormatException e) { page = 0; }
        if (page < 1) throw new Portal.Fail(400, "Nomor halaman tidak valid.");
        boolean team = scope.equals("team");
        List<JSONObject> expenses = rows(portal, "expenses", user, team);
        List<JSONObject> claims = rows(portal, "reimbursements", user, team);
        JSONArray expenseRows = new JSONArray(), claimRows = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(expenses.size(), page * PAGE); i++)
            expenseRows.put(expenseView(portal, expenses.get(i)));
        for (int i = (page - 1) * PAGE; i < Math.min(claims.size(), page * PAGE); i++)
            claimRows.put(claimView(portal, claims.get(i)));
        // Weekly recap per payout Friday, newest first: live claims and what is recorded as paid.
        TreeMap<String, JSONObject> weeks = new TreeMap<>();
        for (JSONObject claim : claims) {
            String status = claim.optString("status");
            if (status.equals("cancelled") || status.equals("rejected")) continue;
            JSONObject week = weeks.computeIfAbsent(claim.optString("payout_date"), day -> new JSONObject());
            week.put("payout_date", claim.optString("payout_date")).put("count", week.optInt("count") + 1)
                    .put("submitted_total", week.optLong("submitted_total") + claim.optLong("amount"))
                    .put("paid_total", week.optLong("paid_total") + (status.equals("paid") ? claim.optLong("amount") : 0));
        }
        JSONArray weekRows = new JSONArray();
        for (JSONObject week : weeks.descendingMap().values()) if (weekRows.length() < 8) weekRows.put(week);
        JSONObject answer = new JSONObject().put("expenses", expenseRows).put("reimbursements", claimRows)
                .put("actorEmail", user.optString("email").toLowerCase(Locale.ROOT))
                .put("todayWib", Portal.today()).put("scope", scope).put("page", page)
                .put("hasMore", new JSONObject().put("expenses", expenses.size() > page * PAGE)
                        .put("reimbursements", claims.size() > page * PAGE))
                .put("reimbursementWeeks", weekRows)
                .put("nextReimbursementPayoutDate", payoutDate());
        StaffOpsRoutes.extend(portal, req, answer);
        return answer;
    }

    /** Rows of table in scope, newest first. */
    private static List<JSONObject> rows(Portal portal, String table, JSONObject user, boolean team) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = portal.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (team || mine(rows.getJSONObject(i), user)) out.add(rows.getJSONObject(i));
        out.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return out;
    }

    private static JSONObject createExpense(Portal portal, JSONObject user, Map<String, Portal.Part> parts,
            String requestId) throws JSONException {
        for (Portal.Part part : parts.values())
            if (part.filename == null && part.text().length() > 2000)
                throw new Portal.Fail(400, "Isian biaya terlalu panjang (maksimal 2.000 karakter).");
        String projectId = text(parts, "projectId");
        if (projectId.isEmpty()) throw new Portal.Fail(400, "Pilih proyek untuk biaya ini.");
        JSONObject project = portal.find("projects", "id", projectId);
        if (project == null) throw new Portal.Fail(422, "Proyek tidak ditemukan.");
        if (!admin(user) && !WorkspaceRoutes.staffOf(project, user.optString("email")))
            throw new Portal.Fail(403, "Anda tidak ditugaskan pada proyek ini.");
        String date = text(parts, "expenseDate");
        if (!validDate(date)) throw new Portal.Fail(400, "Tanggal biaya harus tanggal yang valid (YYYY-MM-DD).");
        String category = text(parts, "category");
        if (!CATEGORIES.contains(category)) throw new Portal.Fail(400, "Kategori biaya tidak dikenal.");
        String amountText = text(parts, "amount");
        long amount = amountText.matches("[0-9]{1,15}") ? Long.parseLong(amountText) : 0;
        if (amount <= 0)
            throw new Portal.Fail(400, "Nominal harus rupiah bulat lebih dari nol, tanpa titik atau koma.");
        String description = text(parts, "description");
        if (description.isEmpty() || description.length() > 800)
            throw new Portal.Fail(400, "Penjelasan biaya wajib diisi, maksimal 800 karakter.");
        Portal.Part receipt = parts.get("receipt");
        if (receipt == null || receipt.filename == null || receipt.data.length == 0)
            throw new Portal.Fail(400, "Lampirkan bukti biaya.");
        String type = receipt.type.toLowerCase(Locale.ROOT);
        if (receipt.data.length > MAX_RECEIPT || !TYPES.contains(type) || !signature(type, receipt.data))
            throw new Portal.Fail(422, "Bukti harus JPG, PNG, atau WebP yang valid, maksimal 8 MB.");
        String name = receipt.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        JSONObject expense = new JSONObject().put("id", Portal.id())
                .put("staff_email", user.optString("email").toLowerCase(Locale.ROOT))
                .put("project_id", projectId).put("expense_date", date).put("category", category)
                .put("amount", amount).put("description", description)
                .put("receipt_name", name.isEmpty() ? "bukti" : name).put("receipt_content_type", type)
                .put("receipt_data", Base64.getEncoder().encodeToString(receipt.data))
                .put("request_id", requestId).put("created_at", Portal.now());
        portal.table("expenses").put(expense);
        JSONObject out = new JSONObject().put("expenseId", expense.getString("id"));
        if (parts.containsKey("reimbursementReason")) {
            String reason = text(parts, "reimbursementReason");
            if (reason.isEmpty()) reason = description;
            out.put("reimbursement", claimView(portal, submit(portal, user, expense, reason)));
        }
        return out.put("expense", expenseView(portal, expense));
    }

    private static JSONObject reimbursementAction(Portal portal, JSONObject user, JSONObject body,
            String action) throws JSONException {
        String email = user.optString("email");
        if (action.equals("submit_reimbursement")) {
            JSONObject expense = portal.require("expenses", Portal.required(body, "expenseId",
                    "Pilih biaya yang diajukan."), "Catatan biaya tidak ditemukan.");
            if (!mine(expense, user))
                throw new Portal.Fail(403, "Hanya pencatat biaya yang dapat mengajukan reimbursement.");
            String reason = Portal.required(body, "reason", "Isi keperluan penggantian biaya.");
            if (reason.length() > 2000) throw new Portal.Fail(400, "Keperluan maksimal 2.000 karakter.");
            JSONObject live = latestClaim(portal, expense.getString("id"));
            if (live != null && !Arrays.asList("cancelled", "rejected").contains(live.optString("status")))
                throw new Portal.Fail(409, "Biaya ini sudah diajukan untuk reimbursement.");
            return new JSONObject().put("ok", true).put("reimbursement", claimView(portal, submit(portal, user, expense, reason)));
        }
        JSONObject claim = portal.require("reimbursements", Portal.required(body, "id",
                "Pilih pengajuan reimbursement."), "Pengajuan reimbursement tidak ditemukan.");
        if (!body.has("expectedVersion") || !(body.opt("expectedVersion") instanceof Number))
            throw new Portal.Fail(400, "Versi pengajuan wajib dikirim.");
        String decision = "cancelled", reason = "";
        if (action.equals("cancel_reimbursement")) {
            if (!mine(claim, user)) throw new Portal.Fail(403, "Hanya pengaju yang dapat membatalkan pengajuan ini.");
        } else {
            if (!admin(user)) throw new Portal.Fail(403, "Hanya administrator yang dapat meninjau reimbursement.");
            if (mine(claim, user)) throw new Portal.Fail(403, "Pengajuan sendiri memerlukan peninjau admin lain.");
            decision = body.optString("decision");
            if (!Arrays.asList("approved", "rejected", "paid").contains(decision))
                throw new Portal.Fail(400, "Keputusan tidak dikenal.");
            reason = Portal.required(body, "decisionReason", "Isi catatan keputusan.");
            if (reason.length() > 2000) throw new Portal.Fail(400, "Catatan keputusan maksimal 2.000 karakter.");
        }
        if (body.optInt("expectedVersion") != claim.optInt("version"))
            throw new Portal.Fail(409, "Pengajuan ini sudah diubah oleh pengguna lain.");
        String status = claim.optString("status");
        if (!status.equals(decision.equals("paid") ? "approved" : "submitted"))
            throw new Portal.Fail(409, "Status pengajuan sudah " + label(status).toLowerCase(Locale.ROOT) + ".");
        if (decision.equals("paid") && Portal.today().compareTo(claim.optString("payout_date")) < 0)
            throw new Portal.Fail(422, "Pembayaran baru dapat dicatat mulai Jumat " + claim.optString("payout_date") + ".");
        String now = Portal.now();
        claim.put("status", decision).put("updated_at", now).put("version", claim.optInt("version") + 1);
        if (!decision.equals("cancelled")) claim.put("decision_reason", reason);
        if (decision.equals("paid")) claim.put("paid_at", now).put("paid_by", email);
        else if (!decision.equals("cancelled")) claim.put("reviewed_at", now).put("reviewed_by", email);
        claim.getJSONArray("events").put(event(now, decision, email, reason));
        String title = "Reimbursement " + label(decision).toLowerCase(Locale.ROOT);
        String text = rupiah(claim.optLong("amount")) + " · " + Portal.displayName(user)
                + (reason.isEmpty() ? "" : ": " + reason);
        // A cancel is news for the admins, a decision for the claimant.
        List<String> told = decision.equals("cancelled") ? portal.emailsOf("admin") : Arrays.asList(claim.getString("staff_email"));
        for (String to : told) if (!to.equalsIgnoreCase(email)) portal.notify(to, "reimbursement", claim.getString("id"), title, text);
        return new JSONObject().put("ok", true).put("reimbursement", claimView(portal, claim));
    }

    /** A new claim on expense, paid the first Friday after today (WIB); the admins hear of it. */
    private static JSONObject submit(Portal portal, JSONObject user, JSONObject expense, String reason) throws JSONException {
        String now = Portal.now(), email = user.optString("email").toLowerCase(Locale.ROOT);
        JSONObject claim = new JSONObject().put("id", Portal.id()).put("expense_id", expense.getString("id"))
                .put("staff_email", email).put("amount", expense.optLong("amount")).put("status", "submitted")
                .put("reason", reason).put("decision_reason", "").put("payout_date", payoutDate())
                .put("created_at", now).put("updated_at", now).put("version", 1)
                .put("reviewed_at", "").put("reviewed_by", "").put("paid_at", "").put("paid_by", "")
                .put("events", new JSONArray().put(event(now, "submitted", email, reason)));
        portal.table("reimbursements").put(claim);
        for (String admin : portal.emailsOf("admin")) if (!admin.equalsIgnoreCase(email))
            portal.notify(admin, "reimbursement", claim.getString("id"), "Pengajuan reimbursement baru",
                    Portal.displayName(user) + " · " + rupiah(claim.optLong("amount")) + " · Jumat " + claim.getString("payout_date"));
        return claim;
    }

    private static JSONObject expenseView(Portal portal, JSONObject expense) throws JSONException {
        JSONObject view = Portal.pick(expense, "id", "amount", "expense_date", "category", "description",
                "staff_email", "receipt_name", "receipt_content_type", "created_at");
        JSONObject project = portal.find("projects", "id", expense.optString("project_id"));
        JSONObject claim = latestClaim(portal, expense.optString("id"));
        return view.put("project_id", expense.optString("project_id"))
                .put("project_code", project == null ? "" : project.optString("code"))
                .put("project_title", project == null ? "" : project.optString("title"))
                .put("staff_name", name(portal, expense.optString("staff_email")))
                .put("reimbursement_id", claim == null ? "" : claim.optString("id"))
                .put("reimbursement_status", claim == null ? "" : claim.optString("status"));
    }

    private static JSONObject claimView(Portal portal, JSONObject claim) throws JSONException {
        JSONObject view = new JSONObject(claim.toString());
        JSONObject expense = portal.find("expenses", "id", claim.optString("expense_id"));
        if (expense == null) return view;
        return view.put("expense_description", expense.optString("description"))
                .put("expense_date", expense.optString("expense_date"))
                .put("staff_name", name(portal, claim.optString("staff_email")))
                .put("receipt_url", "/api/expenses/" + expense.optString("id") + "/receipt")
                .put("receipt_name", expense.optString("receipt_name"))
                .put("receipt_content_type", expense.optString("receipt_content_type"));
    }

    /** The newest claim on the expense, or null. */
    private static JSONObject latestClaim(Portal portal, String expenseId) throws JSONException {
        JSONObject latest = null;
        JSONArray rows = portal.table("reimbursements");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("expense_id").equals(expenseId) && (latest == null
                    || row.optString("updated_at").compareTo(latest.optString("updated_at")) > 0)) latest = row;
        }
        return latest;
    }

    /** The first Friday strictly after today in WIB: Friday 00:00 is the cut-off. */
    static String payoutDate() {
        return LocalDate.parse(Portal.today()).with(TemporalAdjusters.next(DayOfWeek.FRIDAY)).toString();
    }

    private static JSONObject event(String at, String status, String email, String reason) throws JSONException {
        return new JSONObject().put("created_at", at).put("after_status", status)
                .put("actor_email", email).put("reason", reason);
    }

    private static String text(Map<String, Portal.Part> parts, String name) {
        Portal.Part part = parts.get(name);
        return part == null ? "" : part.text().trim();
    }

    private static boolean validDate(String value) {
        try { return value.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(value).toString().equals(value); }
        catch (RuntimeException e) { return false; }
    }

    private static boolean signature(String type, byte[] p) {
        if (type.equals("image/jpeg")) return p.length >= 3 && (p[0] & 0xff) == 0xff && (p[1] & 0xff) == 0xd8 && (p[2] & 0xff) == 0xff;
        if (type.equals("image/png")) return p.length >= 8 && (p[0] & 0xff) == 0x89 && new String(p, 1, 7, java.nio.charset.StandardCharsets.ISO_8859_1).equals("PNG\r\n\u001a\n");
        return p.length >= 12 && new String(p, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(p, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("WEBP");
    }

    private static boolean admin(JSONObject user) { return "admin".equals(user.optString("role")); }

    private static boolean mine(JSONObject row, JSONObject user) {
        return row.optString("staff_email").equalsIgnoreCase(user.optString("email"));
    }

    private static String name(Portal portal, String email) throws JSONException {
        JSONObject account = portal.account(email);
        return account == null ? email : Portal.displayName(account);
    }

    private static String label(String status) {
        switch (status) {
            case "submitted": return "Diajukan";
            case "approved": return "Disetujui";
            case "rejected": return "Ditolak";
            case "paid": return "Dibayar";
            default: return "Dibatalkan";
        }
    }

    static String rupiah(long amount) {
        return "Rp " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(amount);
    }
}
