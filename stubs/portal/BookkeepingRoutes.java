/*
 * Part of the portal stand-in: bookkeeping (pembukuan), its Excel export and payroll, for
 * administrators. The books' own records live in the seed's "_bookkeeping" tables: manual journal
 * entries and tax invoices (books_journal), payroll slips (books_payroll) and the admin's overrides
 * of a project's allocation basis (books_basis) and period (books_dates). Expense reimbursements are
 * read from the finance area's "reimbursements" and "expenses" tables (FinanceRoutes); a project's
 * contract value from its latest approved purchase order (CommerceRoutes' "purchase_orders"). Profit, the shared-cost allocation and
 * every total are computed here from those records by the rules the app shows.
 */
package portal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class BookkeepingRoutes {
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static final int PAGE = 10, EXPORT_LIMIT = 5000;
    static final long MAX = 9_007_199_254_740_991L;
    static final String MONTH = "(?!0000)\\d{4}-(0[1-9]|1[0-2])";
    static final String STALE = "Catatan telah diubah atau dibatalkan oleh admin lain.";
    static final List<String> MANUAL = List.of("revenue", "direct_cost", "building", "office", "other_shared",
            "cash_in", "cash_out", "tax_out", "tax_in");
    /** Shared costs, in the order of an allocation's amounts: payroll, building, office, otherShared. */
    static final List<String> SHARED = List.of("payroll", "building", "office", "other_shared");
    static final Map<String, String> KIND_LABELS = Map.of("revenue", "Pendapatan proyek",
            "direct_cost", "Beban langsung proyek", "payroll", "Gaji dan imbalan kerja", "building", "IPL gedung",
            "office", "Biaya kantor", "other_shared", "Biaya bersama lainnya", "cash_in", "Uang masuk",
            "cash_out", "Uang keluar", "tax_out", "Faktur pajak keluaran", "tax_in", "Faktur pajak masukan");
    static final Map<String, String> SOURCE_LABELS = Map.of("manual", "Input manual", "payroll", "Gaji karyawan",
            "reimbursement", "Reimbursement");
    static final Map<String, String> STATUS_LABELS = Map.of("submitted", "Diajukan", "approved", "Disetujui",
            "rejected", "Ditolak", "paid", "Pembayaran dicatat", "cancelled", "Dibatalkan");
    static final Map<String, String> TABLES = Map.of("journal", "books_journal", "payroll", "books_payroll",
            "projectBasis", "books_basis", "projectDates", "books_dates");
    static final String[] GROUPS = {"Kelompok I", "Kelompok II", "Kelompok III", "Kelompok IV", "Kelompok V"};
    static final String[] PAY = {"base", "allowance", "bonus", "employerCost", "deductions"};
    static final String[] PAY_LABELS = {"gaji pokok", "tunjangan", "bonus / lembur", "iuran pemberi kerja", "potongan karyawan"};

    private final Portal portal;

    private BookkeepingRoutes(Portal portal) { this.portal = portal; }

    static void register(Portal portal) {
        BookkeepingRoutes books = new BookkeepingRoutes(portal);
        portal.route("GET", "/api/admin/pembukuan/mobile", req -> {
            req.role("admin");
            return books.report(req.q("section"), req.q("page"), req.q("month"), req.q("projectId"),
                    req.q("source"), req.q("kind"));
        });
        // An exact replay of an applied command (same id, base version and content) gets its
        // success again instead of a 409.
        portal.route("POST", "/api/admin/pembukuan", req -> {
            JSONObject admin = req.role("admin");
            JSONObject body = req.body();
            return req.once(body.toString(), () -> books.write(admin.optString("email"), body));
        });
        portal.route("GET", "/api/admin/pembukuan/export", req -> {
            req.role("admin");
            return books.export(req.q("month"), req.q("projectId"));
        });
    }

    // ---- reading ---------------------------------------------------------------------------

    private JSONObject report(String section, String pageText, String month, String projectId, String source,
                              String kind) throws Exception {
        checkFilters(month, projectId);
        int page = 1;
        try { page = Math.min(100_000, Math.max(1, Integer.parseInt(pageText))); } catch (NumberFormatException ignored) { }
        List<JSONObject> rows = new ArrayList<>();
        if (section.equals("payroll")) return page(payroll(month, rows), rows, page, false);
        Figures f = new Figures(month, projectId);
        JSONObject out = new JSONObject().put("projects", new JSONArray(f.basis));
        switch (section) {
            case "results":
                rows = f.profit();
                f.pending(out);
                out.put("totals", new JSONObject().put("revenue", sum(rows, "revenue")).put("directCost", sum(rows, "directCost"))
                        .put("totalShared", sum(rows, "totalShared")).put("netProfit", sum(rows, "netProfit")));
                break;
            case "journal":
                if (!source.isEmpty() && !SOURCE_LABELS.containsKey(source)
                        || !kind.isEmpty() && (!KIND_LABELS.containsKey(kind) || kind.startsWith("tax")))
                    throw new Portal.Fail(400, "Filter sumber atau jenis tidak dikenal.");
                rows = f.journal(false, source, kind);
                out.put("totals", cash(rows));
                break;
            case "taxes": rows = f.journal(true, "", ""); break;
            case "reimbursements": rows = f.claims(); break;
            case "allocations": rows = f.allocations(); f.pending(out); break;
            case "basis":
                rows = f.basisRows();
                JSONArray scale = new JSONArray();
                for (int i = 0; i < GROUPS.length; i++) scale.put(new JSONObject().put("group", GROUPS[i]).put("factor", (i + 2) / 2.0));
                out.put("groupScale", scale);
                break;
            default: throw new Portal.Fail(400, "Bagian laporan tidak dikenal.");
        }
        return page(out, rows, page, true);
    }

    private void checkFilters(String month, String projectId) throws JSONException {
        if (!month.isEmpty() && !month.matches(MONTH)) throw new Portal.Fail(400, "Periode harus berformat YYYY-MM.");
        if (!projectId.isEmpty()) portal.require("projects", projectId, "Proyek tidak ditemukan.");
    }

    /** Adds one page of rows to out; clamp moves a page past the end back to the last one. */
    private static JSONObject page(JSONObject out, List<JSONObject> rows, int page, boolean clamp) throws JSONException {
        if (clamp) page = Math.min(page, Math.max(1, (rows.size() + PAGE - 1) / PAGE));
        int from = Math.min(rows.size(), (page - 1) * PAGE), to = Math.min(rows.size(), from + PAGE);
        return out.put("page", page).put("total", rows.size()).put("hasMore", to < rows.size())
                .put("rows", new JSONArray(rows.subList(from, to)));
    }

    /** The month's payroll totals and staff roster; its slips go into rows, newest month and entry first. */
    private JSONObject payroll(String month, List<JSONObject> rows) throws JSONException {
        long cost = 0, net = 0, deductions = 0;
        for (JSONObject s : live("books_payroll")) {
            if (!month.isEmpty() && !month.equals(s.optString("period"))) continue;
            JSONObject row = slip(s);
            rows.add(row);
            cost += row.optLong("cost");
            net += row.optLong("net");
            deductions += row.optLong("deductions");
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("period") + r.optString("created_at")).reversed());
        JSONArray staff = new JSONArray();
        for (JSONObject a : list(portal.table("accounts")))
            if (a.optString("role").matches("staff|admin"))
                staff.put(new JSONObject().put("email", a.optString("email")).put("display_name", Portal.displayName(a)));
        return new JSONObject().put("staff", staff)
                .put("salaryTotals", new JSONObject().put("cost", cost).put("net", net).put("deductions", deductions));
    }

    private static JSONObject slip(JSONObject s) throws JSONException {
        long gross = s.optLong("base") + s.optLong("allowance") + s.optLong("bonus");
        return Portal.pick(s, "id", "version", "employee", "period", "reference", "base", "allowance", "bonus",
                        "employerCost", "deductions", "created_at")
                .put("paidDate", nul(str(s, "paidDate")))
                .put("cost", gross + s.optLong("employerCost")).put("net", gross - s.optLong("deductions"));
    }

    /**
     * What the books hold for a month ("" for all) and a project ("" for all): every journal entry
     * (manual, derived from payroll and from reimbursements), each project's allocation basis, and
     * the monthly split of the shared costs over the projects active that month.
     */
    private final class Figures {
        final String month, projectId;
        final List<JSONObject> entries = new ArrayList<>(), claims = new ArrayList<>(), basis = new ArrayList<>();
        final List<JSONObject> shares = new ArrayList<>(), pending = new ArrayList<>();
        /** "period|projectId" of the projects whose share waits for another project's contract data. */
        final Set<String> provisional = new HashSet<>();

        Figures(String month, String projectId) throws JSONException {
            this.month = month;
            this.projectId = projectId;
            for (JSONObject e : live("books_journal")) {
                String kind = e.optString("kind");
                entries.add(entry(e.optString("id"), e.optInt("version"), kind, e.optLong("amount"), e.optString("date"),
                        str(e, "projectId"), e.optString("description"), e.optString("reference"),
                        e.optString("counterparty"), "manual").put("vat", e.optLong("vat")).put("withholding", e.optLong("withholding")));
            }
            for (JSONObject s : live("books_payroll")) {
                JSONObject row = slip(s);
                JSONObject account = portal.account(s.optString("employee"));
                String who = account == null ? s.optString("employee") : Portal.displayName(account);
                String period = s.optString("period"), id = s.optString("id");
                entries.add(entry(derived(id, "cost"), s.optInt("version"), "payroll", row.optLong("cost"),
                        YearMonth.parse(period).atEndOfMonth().toString(), "", "Gaji " + who + " periode " + period,
                        s.optString("reference"), who, "payroll"));
                if (!str(s, "paidDate").isEmpty())
                    entries.add(entry(derived(id, "paid"), s.optInt("version"), "cash_out", row.optLong("net"),
                            s.optString("paidDate"), "", "Pembayaran gaji " + who + " periode " + period,
                            s.optString("reference"), who, "payroll"));
            }
            readClaims();
            entries.sort(Comparator.comparing((JSONObject e) -> e.optString("date")).reversed());
            for (JSONObject p : list(portal.table("projects"))) basis.add(basis(p));
            allocate();
        }

        /** The finance area's reimbursements, joined with their expenses; approved and paid ones are booked. */
        private void readClaims() throws JSONException {
            for (JSONObject r : list(portal.table("reimbursements"))) {
                JSONObject x = portal.find("expenses", "id", str(r, "expense_id"));
                JSONObject staff = portal.account(str(r, "staff_email"));
                String status = str(r, "status"), project = str(x, "project_id");
                String paid = when(r, "paid_at", "paid");
                JSONObject state = new JSONObject().put("status", status)
                        .put("statusLabel", STATUS_LABELS.getOrDefault(status, or(status, "Belum diajukan")))
                        .put("submittedDate", day(str(r, "created_at")))
                        .put("reviewedDate", or(when(r, "reviewed_at", "approved"), when(r, "reviewed_at", "rejected")))
                        .put("cancelledDate", when(r, "", "cancelled")).put("paidDate", paid);
                JSONObject claim = new JSONObject().put("id", str(r, "id")).put("version", r.optInt("version"))
                        .put("amount", r.optLong("amount")).put("projectId", nul(project))
                        .put("counterparty", staff == null ? str(r, "staff_email") : Portal.displayName(staff))
                        .put("description", or(str(x, "description"), str(r, "reason")))
                        .put("date", day(or(str(x, "expense_date"), str(r, "created_at")))).put("reimbursement", state);
                claims.add(claim);
                if (!status.equals("approved") && !status.equals("paid")) continue;
                JSONObject tag = new JSONObject().put("statusLabel", state.optString("statusLabel"));
                String text = "Reimbursement · " + claim.optString("description"), who = claim.optString("counterparty");
                entries.add(entry(derived(claim.optString("id"), "cost"), claim.optInt("version"), "direct_cost",
                        claim.optLong("amount"), claim.optString("date"), project, text, "", who, "reimbursement").put("reimbursement", tag));
                if (!paid.isEmpty()) entries.add(entry(derived(claim.optString("id"), "paid"), claim.optInt("version"),
                        "cash_out", claim.optLong("amount"), paid, project, text, "", who, "reimbursement").put("reimbursement", tag));
            }
            claims.sort(Comparator.comparing((JSONObject e) -> e.optString("date")).reversed());
        }

        /**
         * A project's basis: contract value (override, else the approved PO subtotal) and duration
         * (override, else the schedule) each give a score of 1-3; the factor is their average.
         */
        private JSONObject basis(JSONObject p) throws JSONException {
            String id = p.optString("id"), start = str(p, "start_date"), end = str(p, "end_date");
            JSONObject over = current("books_basis", id), dates = current("books_dates", id);
            JSONObject po = null;
            for (JSONObject o : list(portal.table("purchase_orders")))
                if (id.equals(o.optString("project_id")) && "approved".equals(o.optString("status"))
                        && (po == null || o.optString("updated_at").compareTo(po.optString("updated_at")) > 0)) po = o;
            boolean ownValue = over != null && !over.isNull("contractValue"), ownDays = over != null && !over.isNull("durationDays");
            Long value = ownValue ? (Long) over.optLong("contractValue") : po == null ? null : (Long) po.optLong("subtotal");
            Long days = ownDays ? (Long) over.optLong("durationDays")
                    : start.isEmpty() || end.isEmpty() ? null : ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1;
            JSONObject row = new JSONObject().put("id", id).put("code", p.optString("code")).put("title", p.optString("title"))
                    .put("contractValue", nul(value))
                    .put("contractValueSource", ownValue ? "Input admin" : po != null ? "PO disetujui" : "Belum tersedia")
                    .put("approvedPoNumber", po == null ? "" : po.optString("po_number"))
                    .put("poSubtotal", po == null ? JSONObject.NULL : po.opt("subtotal"))
                    .put("durationDays", nul(days))
                    .put("durationSource", ownDays ? "Input admin" : days != null ? "Jadwal proyek" : "Belum tersedia")
                    .put("scheduledStartDate", start).put("scheduledEndDate", end)
                    .put("startDate", nul(dates == null ? start : str(dates, "startDate")))
                    .put("endDate", nul(dates == null ? end : str(dates, "endDate")))
                    .put("basisId", over == null ? "" : over.optString("id")).put("basisVersion", over == null ? 0 : over.optInt("version"))
                    .put("overrideValue", over == null ? JSONObject.NULL : over.opt("contractValue"))
                    .put("overrideDurationDays", over == null ? JSONObject.NULL : over.opt("durationDays"))
                    .put("datesId", dates == null ? "" : dates.optString("id")).put("datesVersion", dates == null ? 0 : dates.optInt("version"))
                    .put("group", JSONObject.NULL).put("factor", JSONObject.NULL).put("shareRatio", JSONObject.NULL);
            if (value != null && days != null) {
                int score = (value < 200_000_000L ? 1 : value < 750_000_000L ? 2 : 3) + (days <= 90 ? 1 : days <= 180 ? 2 : 3);
                row.put("group", GROUPS[score - 2]).put("factor", score / 2.0);
            }
            return row;
        }

        /** Projects whose allocation period touches the month. */
        private List<JSONObject> active(String period) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject b : basis) {
                String from = str(b, "startDate"), to = str(b, "endDate");
                if (!from.isEmpty() && from.substring(0, 7).compareTo(period) <= 0
                        && (to.isEmpty() || to.substring(0, 7).compareTo(period) >= 0)) out.add(b);
            }
            return out;
        }

        /**
         * Splits each month's shared costs by factor over its active projects, in whole rupiah
         * (rounded down; the last project takes the rest). No active project leaves the month
         * unallocated; an active project without a factor leaves it pending, and the month's
         * projects provisional.
         */
        private void allocate() throws JSONException {
            TreeMap<String, long[]> costs = new TreeMap<>(Comparator.reverseOrder());
            for (JSONObject e : entries) {
                int at = SHARED.indexOf(e.optString("kind"));
                if (at >= 0) costs.computeIfAbsent(e.optString("date").substring(0, 7), k -> new long[4])[at] += e.optLong("amount");
            }
            if (!month.isEmpty()) costs.putIfAbsent(month, new long[4]);
            for (Map.Entry<String, long[]> m : costs.entrySet()) {
                String period = m.getKey();
                long[] cost = m.getValue(), left = cost.clone();
                long total = cost[0] + cost[1] + cost[2] + cost[3];
                List<JSONObject> act = active(period);
                JSONArray missing = new JSONArray();
                double factors = 0;
                for (JSONObject b : act) {
                    if (b.isNull("factor")) missing.put(b.optString("id"));
                    factors += b.optDouble("factor", 0);
                }
                long halves = Math.round(factors * 2);
                if (act.isEmpty() || missing.length() > 0) {
                    if (total == 0) continue;
                    shares.add(share(period, "", act.isEmpty() ? "unallocated" : "pending", cost));
                    if (act.isEmpty()) continue;
                    pending.add(new JSONObject().put("period", period).put("totalShared", total).put("missingProjectIds", missing));
                    for (JSONObject b : act) provisional.add(period + "|" + b.optString("id"));
                    continue;
                }
                for (int i = 0; i < act.size(); i++) {
                    JSONObject b = act.get(i);
                    double ratio = b.optDouble("factor") / factors;
                    if (period.equals(month)) b.put("shareRatio", Math.round(ratio * 10000) / 10000.0);
                    if (total == 0) continue;
                    long[] part = new long[4];
                    for (int k = 0; k < 4; k++)
                        left[k] -= part[k] = i == act.size() - 1 ? left[k] : cost[k] * Math.round(b.optDouble("factor") * 2) / halves;
                    shares.add(share(period, b.optString("id"), "allocated", part).put("group", b.opt("group"))
                            .put("factor", b.opt("factor")).put("totalFactor", factors)
                            .put("shareRatio", Math.round(ratio * 10000) / 10000.0));
                }
            }
        }

        private JSONObject share(String period, String project, String status, long[] c) throws JSONException {
            return new JSONObject().put("projectId", project).put("status", status).put("period", period).put("statusLabel",
                    status.equals("allocated") ? "Teralokasi" : status.equals("pending") ? "Menunggu data kontrak" : "Tanpa proyek aktif")
                    .put("group", JSONObject.NULL).put("factor", JSONObject.NULL).put("totalFactor", JSONObject.NULL)
                    .put("shareRatio", JSONObject.NULL).put("payroll", c[0]).put("building", c[1]).put("office", c[2])
                    .put("otherShared", c[3]).put("totalShared", c[0] + c[1] + c[2] + c[3]);
        }

        boolean inMonth(String date) { return month.isEmpty() || date.startsWith(month); }

        boolean ofProject(JSONObject row, String key) { return projectId.isEmpty() || projectId.equals(str(row, key)); }

        /** Unallocated and pending amounts (with the pending months and their missing projects) in scope. */
        void pending(JSONObject out) throws JSONException {
            long unallocated = 0, waiting = 0;
            for (JSONObject s : shares)
                if (projectId.isEmpty() && inMonth(s.optString("period")) && s.optString("status").equals("unallocated"))
                    unallocated += s.optLong("totalShared");
            JSONArray periods = new JSONArray();
            Set<String> missing = new LinkedHashSet<>();
            for (JSONObject p : pending) {
                String period = p.optString("period");
                if (!inMonth(period) || !projectId.isEmpty() && !provisional.contains(period + "|" + projectId)) continue;
                periods.put(p);
                waiting += p.optLong("totalShared");
                JSONArray ids = p.optJSONArray("missingProjectIds");
                for (int i = 0; i < ids.length(); i++) missing.add(ids.optString(i));
            }
            out.put("unallocated", unallocated).put("provisional", periods.length() > 0).put("pendingAllocation", waiting)
                    .put("pendingPeriods", periods).put("monthlyBasis", new JSONObject().put("period", nul(month))
                            .put("missingProjectIds", new JSONArray(missing)));
        }

        /** Profit per project: recognised revenue less direct costs and its share of the shared costs. */
        List<JSONObject> profit() throws JSONException {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : basis) {
                String id = b.optString("id");
                if (!ofProject(b, "id")) continue;
                long revenue = 0, direct = 0, shared = 0;
                boolean open = false;
                for (JSONObject e : entries) {
                    if (!id.equals(str(e, "projectId")) || !inMonth(e.optString("date"))) continue;
                    if (e.optString("kind").equals("revenue")) revenue += e.optLong("amount");
                    if (e.optString("kind").equals("direct_cost")) direct += e.optLong("amount");
                }
                for (JSONObject s : shares) if (id.equals(s.optString("projectId")) && inMonth(s.optString("period"))) shared += s.optLong("totalShared");
                for (String key : provisional) open |= key.endsWith("|" + id) && inMonth(key.substring(0, 7));
                if (projectId.isEmpty() && revenue == 0 && direct == 0 && shared == 0 && !open) continue;
                rows.add(new JSONObject().put("id", id).put("revenue", revenue).put("directCost", direct).put("totalShared", shared)
                        .put("netProfit", revenue - direct - shared).put("provisional", open));
            }
            return rows;
        }

        List<JSONObject> journal(boolean taxes, String source, String kind) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject e : entries)
                if (e.optString("kind").startsWith("tax") == taxes && inMonth(e.optString("date")) && ofProject(e, "projectId")
                        && (source.isEmpty() || source.equals(e.optString("source"))) && (kind.isEmpty() || kind.equals(e.optString("kind"))))
                    rows.add(e);
            return rows;
        }

        List<JSONObject> claims() {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : this.claims) if (inMonth(c.optString("date")) && ofProject(c, "projectId")) rows.add(c);
            return rows;
        }

        List<JSONObject> allocations() {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject s : shares) if (inMonth(s.optString("period")) && ofProject(s, "projectId")) rows.add(s);
            return rows;
        }

        List<JSONObject> basisRows() {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : basis) if (ofProject(b, "id")) rows.add(b);
            return rows;
        }

        String projectLabel(String id) {
            for (JSONObject b : basis) if (b.optString("id").equals(id)) return b.optString("code") + " · " + b.optString("title");
            return id.isEmpty() ? "Kantor / umum" : id;
        }
    }

    private static JSONObject entry(String id, int version, String kind, long amount, String date, String project,
                                    String description, String reference, String counterparty, String source) throws JSONException {
        return new JSONObject().put("id", id).put("version", version).put("kind", kind).put("kindLabel", KIND_LABELS.get(kind))
                .put("amount", amount).put("date", date).put("projectId", nul(project)).put("description", description)
                .put("reference", reference).put("counterparty", counterparty).put("vat", 0).put("withholding", 0)
                .put("source", source).put("sourceLabel", SOURCE_LABELS.get(source));
    }

    /** A stable id for a row derived from a record. */
    private static String derived(String id, String part) {
        return UUID.nameUUIDFromBytes((id + ":" + part).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JSONObject cash(List<JSONObject> rows) throws JSONException {
        long in = 0, out = 0;
        for (JSONObject e : rows) {
            if (e.optString("kind").equals("cash_in")) in += e.optLong("amount");
            if (e.optString("kind").equals("cash_out")) out += e.optLong("amount");
        }
        return new JSONObject().put("cashIn", in).put("cashOut", out).put("netCash", in - out);
    }

    private static long sum(List<JSONObject> rows, String key) {
        long total = 0;
        for (JSONObject row : rows) total += row.optLong(key);
        return total;
    }

    /** The date part of a date or time written by either area, "" when absent. */
    private static String day(String value) { return value.length() >= 10 ? value.substring(0, 10) : value; }

    /** The date of a reimbursement step: its own field, else the first event with that status. */
    private static String when(JSONObject r, String field, String status) {
        if (!str(r, field).isEmpty()) return day(str(r, field));
        JSONArray events = r.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null && status.equals(str(e, "after_status"))) return day(str(e, "created_at"));
        }
        return "";
    }

    // ---- writing ---------------------------------------------------------------------------

    /**
     * One command on a versioned record: version 0 with a new id creates it, otherwise the version
     * must be the record's current one (409 if not); a void keeps the record, marked voided.
     */
    private JSONObject write(String email, JSONObject body) throws Exception {
        String action = body.optString("action");
        JSONObject r = body.optJSONObject("record");
        boolean voiding = action.startsWith("void") && action.length() > 4;
        String type = voiding ? Character.toLowerCase(action.charAt(4)) + action.substring(5) : action;
        String table = TABLES.get(type);
        if (table == null) throw new Portal.Fail(400, "Tindakan pembukuan tidak dikenal.");
        if (r == null || !(r.opt("version") instanceof Integer)) throw new Portal.Fail(400, "Data pencatatan tidak lengkap.");
        String id = Portal.required(r, "id", "Data pencatatan tidak lengkap.");
        int version = r.optInt("version");
        JSONObject row = portal.find(table, "id", id);
        if (row == null ? version != 0 || voiding : row.optBoolean("voided") || row.optInt("version") != version)
            throw new Portal.Fail(409, STALE);
        JSONObject fields;
        if (voiding) fields = new JSONObject().put("voided", true).put("voided_at", Portal.now()).put("voided_by", email);
        else if (type.equals("journal")) fields = journal(r);
        else if (type.equals("payroll")) fields = payroll(id, r);
        else fields = project(table, id, row, r);
        if (row == null) {
            row = new JSONObject().put("id", id).put("created_at", Portal.now()).put("created_by", email);
            portal.table(table).put(row);
        }
        boolean paidNow = type.equals("payroll") && !fields.isNull("paidDate") && !str(row, "paidDate").equals(fields.optString("paidDate"));
        for (String key : iterable(fields)) row.put(key, fields.get(key));
        row.put("version", version + 1).put("updated_at", Portal.now()).put("updated_by", email);
        if (paidNow && portal.account(fields.optString("employee")) != null) {
            String net = NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(slip(row).optLong("net"));
            portal.notify(fields.optString("employee"), "payroll", id, "Gaji dibayar",
                    "Gaji periode " + fields.optString("period") + " sebesar Rp" + net + " tercatat dibayar pada " + fields.optString("paidDate") + ".");
        }
        return new JSONObject().put("ok", true).put("id", id).put("version", version + 1);
    }

    private JSONObject journal(JSONObject r) throws JSONException {
        String kind = r.optString("kind");
        if (!MANUAL.contains(kind)) throw new Portal.Fail(422, "Pilih jenis pencatatan.");
        if (!r.isNull("source") && !r.optString("source").equals("manual"))
            throw new Portal.Fail(422, "Hanya pencatatan manual yang dapat disimpan di sini.");
        boolean tax = kind.startsWith("tax"), shared = SHARED.contains(kind);
        String project = shared ? "" : text(r, "projectId", 160, "Proyek", false);
        if (project.isEmpty() && (kind.equals("revenue") || kind.equals("direct_cost")))
            throw new Portal.Fail(422, "Pilih proyek untuk pendapatan atau beban langsung.");
        if (!project.isEmpty() && portal.find("projects", "id", project) == null) throw new Portal.Fail(422, "Proyek tidak ditemukan.");
        long amount = amount(r, "amount", "nominal", 0, MAX), vat = tax ? amount(r, "vat", "PPN", 0, MAX) : 0;
        long withholding = tax ? amount(r, "withholding", "PPh", 0, MAX) : 0;
        if (amount + vat + withholding == 0) throw new Portal.Fail(422, "Isi nominal di atas nol.");
        return new JSONObject().put("kind", kind).put("source", "manual").put("date", date(r, "date", "Tanggal transaksi", false))
                .put("projectId", nul(project)).put("description", text(r, "description", 1000, "Uraian", true))
                .put("amount", amount).put("vat", vat).put("withholding", withholding)
                .put("reference", text(r, "reference", 160, tax ? "Nomor faktur pajak" : "Nomor bukti", tax))
                .put("counterparty", text(r, "counterparty", 200, "Pihak terkait", false));
    }

    /** One live slip per employee and month. */
    private JSONObject payroll(String id, JSONObject r) throws JSONException {
        JSONObject out = new JSONObject();
        long[] v = new long[PAY.length];
        for (int i = 0; i < PAY.length; i++) out.put(PAY[i], v[i] = amount(r, PAY[i], PAY_LABELS[i], 0, MAX));
        long gross = v[0] + v[1] + v[2];
        if (gross + v[3] <= 0 || gross + v[3] > MAX) throw new Portal.Fail(422, "Isi komponen gaji hingga total beban lebih dari nol.");
        if (v[4] > gross) throw new Portal.Fail(422, "Potongan melebihi penghasilan bruto.");
        if (!r.optString("period").matches(MONTH)) throw new Portal.Fail(422, "Pilih periode gaji.");
        String employee = text(r, "employee", 200, "Email atau ID karyawan", true);
        for (JSONObject s : live("books_payroll"))
            if (s.optString("employee").equalsIgnoreCase(employee) && s.optString("period").equals(r.optString("period"))
                    && !s.optString("id").equals(id))
                throw new Portal.Fail(422, "Gaji " + employee + " periode " + r.optString("period") + " sudah tercatat. Ubah slip yang ada.");
        return out.put("employee", employee).put("period", r.optString("period"))
                .put("reference", text(r, "reference", 160, "Nomor slip", false))
                .put("paidDate", nul(date(r, "paidDate", "Tanggal bayar", true)));
    }

    /** projectBasis or projectDates: one live record per project, never moved to another project. */
    private JSONObject project(String table, String id, JSONObject row, JSONObject r) throws JSONException {
        String project = text(r, "projectId", 160, "Proyek", true);
        if (portal.find("projects", "id", project) == null) throw new Portal.Fail(422, "Proyek tidak ditemukan.");
        if (row != null && !project.equals(row.optString("projectId"))) throw new Portal.Fail(422, "Proyek pencatatan tidak dapat diganti.");
        JSONObject other = current(table, project);
        if (other != null && !other.optString("id").equals(id)) throw new Portal.Fail(409, STALE);
        JSONObject out = new JSONObject().put("projectId", project);
        if (table.equals("books_dates")) {
            String start = date(r, "startDate", "Tanggal mulai alokasi", false), end = date(r, "endDate", "Tanggal akhir alokasi", true);
            if (end != null && end.compareTo(start) < 0) throw new Portal.Fail(422, "Tanggal akhir mendahului tanggal awal.");
            return out.put("startDate", start).put("endDate", nul(end));
        }
        Object value = r.isNull("contractValue") ? null : amount(r, "contractValue", "nilai kontrak", 1, MAX);
        Object days = r.isNull("durationDays") ? null : amount(r, "durationDays", "durasi kontrak", 1, 3_652_059);
        if (value == null && days == null) throw new Portal.Fail(422, "Isi nilai atau durasi kontrak, atau gunakan data otomatis.");
        return out.put("contractValue", nul(value)).put("durationDays", nul(days));
    }

    private static String text(JSONObject r, String key, int max, String label, boolean required) {
        String value = str(r, key).trim();
        if (required && value.isEmpty()) throw new Portal.Fail(422, label + " wajib diisi.");
        if (value.length() > max) throw new Portal.Fail(422, label + " maksimal " + max + " karakter.");
        return value;
    }

    /** A whole number (not a string) within min..max; absent counts as 0. */
    private static long amount(JSONObject r, String key, String label, long min, long max) {
        if (r.isNull(key)) return 0;
        Object v = r.opt(key);
        long value = v instanceof Integer || v instanceof Long ? ((Number) v).longValue() : -1;
        if (value < min || value > max) throw new Portal.Fail(422, "Periksa " + label + ". Gunakan bilangan bulat.");
        return value;
    }

    /** A real YYYY-MM-DD date; null when empty and allowed. */
    private static String date(JSONObject r, String key, String label, boolean optional) {
        String value = str(r, key);
        if (value.isEmpty() && optional) return null;
        try {
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(value).toString();
        } catch (DateTimeParseException ignored) { }
        throw new Portal.Fail(422, label + " harus berupa tanggal YYYY-MM-DD yang valid.");
    }

    // ---- export ----------------------------------------------------------------------------

    /** The report for the filters as a workbook: a summary, then one sheet per part of the books. */
    private Portal.Reply export(String month, String projectId) throws Exception {
        checkFilters(month, projectId);
        Figures f = new Figures(month, projectId);
        List<JSONObject> profit = f.profit(), journal = f.journal(false, "", ""), taxes = f.journal(true, "", "");
        List<JSONObject> claims = f.claims(), shares = f.allocations(), basis = f.basisRows();
        List<JSONObject> slips = new ArrayList<>();
        if (projectId.isEmpty()) payroll(month, slips);
        if (profit.size() + journal.size() + taxes.size() + claims.size() + shares.size() + basis.size() + slips.size() > EXPORT_LIMIT)
            throw new Portal.Fail(422, "Laporan melebihi kapasitas ekspor. Persempit filter bulan atau proyek.");
        JSONObject pending = new JSONObject(), cash = cash(journal);
        f.pending(pending);
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Workbook w = new Workbook(book, f);
            w.sheet("Ringkasan");
            w.row("Laporan pembukuan");
            w.row("Periode", month.isEmpty() ? "Semua periode" : month);
            w.row("Proyek", projectId.isEmpty() ? "Semua proyek" : f.projectLabel(projectId));
            w.row("Dibuat", Portal.now());
            w.row();
            w.head("Ringkasan", "Nilai (Rp)");
            w.row("Pendapatan diakui", sum(profit, "revenue"));
            w.row("Beban langsung", sum(profit, "directCost"));
            w.row("Biaya bersama", sum(profit, "totalShared"));
            w.row(pending.optBoolean("provisional") ? "Laba sementara" : "Laba bersih", sum(profit, "netProfit"));
            w.row("Uang masuk", cash.optLong("cashIn"));
            w.row("Uang keluar", cash.optLong("cashOut"));
            w.row("Arus kas bersih", cash.optLong("netCash"));
            w.row("Biaya tanpa proyek aktif", pending.optLong("unallocated"));
            w.row("Biaya menunggu data kontrak", pending.optLong("pendingAllocation"));
            w.row();
            w.head("Proyek", "Pendapatan", "Beban langsung", "Biaya bersama", "Laba", "Status");
            for (JSONObject p : profit) w.row(f.projectLabel(p.optString("id")), p.optLong("revenue"), p.optLong("directCost"),
                    p.optLong("totalShared"), p.optLong("netProfit"), p.optBoolean("provisional") ? "Sementara" : "Final");
            w.table("Buku transaksi", journal, "Tanggal:date", "Jenis:kindLabel", "Sumber:sourceLabel", "Proyek:@projectId",
                    "Uraian:description", "Nomor bukti:reference", "Pihak terkait:counterparty", "Nominal:amount",
                    "Reimbursement:reimbursement.statusLabel");
            w.table("Faktur pajak", taxes, "Tanggal:date", "Jenis:kindLabel", "Nomor faktur pajak:reference", "Proyek:@projectId",
                    "Uraian:description", "Pihak terkait:counterparty", "DPP:amount", "PPN:vat", "PPh:withholding");
            w.table("Reimbursement", claims, "Tanggal biaya:date", "Status:reimbursement.statusLabel", "Proyek:@projectId",
                    "Staf:counterparty", "Uraian:description", "Nominal:amount", "Diajukan:reimbursement.submittedDate",
                    "Ditinjau:reimbursement.reviewedDate", "Dibayar:reimbursement.paidDate");
            w.table("Alokasi biaya", shares, "Periode:period", "Proyek:@projectId", "Status:statusLabel", "Kelompok:group",
                    "Faktor:factor", "Total faktor:totalFactor", "Porsi:shareRatio", "Gaji:payroll", "IPL gedung:building",
                    "Biaya kantor:office", "Biaya bersama lainnya:otherShared", "Jumlah:totalShared");
            w.table("Dasar pembagian", basis, "Proyek:@id", "Nilai kontrak:contractValue", "Sumber nilai:contractValueSource",
                    "Nomor PO:approvedPoNumber", "Durasi (hari):durationDays", "Sumber durasi:durationSource", "Kelompok:group",
                    "Faktor:factor", "Mulai alokasi:startDate", "Akhir alokasi:endDate");
            w.table("Gaji karyawan", slips, "Periode:period", "Karyawan:employee", "Gaji pokok:base", "Tunjangan:allowance",
                    "Bonus / lembur:bonus", "Iuran pemberi kerja:employerCost", "Potongan:deductions", "Beban perusahaan:cost",
                    "Gaji bersih:net", "Tanggal bayar:paidDate", "Nomor slip:reference");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            book.write(bytes);
            return Portal.Reply.file(bytes.toByteArray(), XLSX, "Pembukuan_Radiant_" + (projectId.isEmpty() ? "" : "Proyek_")
                    + (month.isEmpty() ? "Semua_Periode" : month) + ".xlsx");
        }
    }

    /** Writes rows into the sheets of a workbook: whole numbers as rupiah, texts as text. */
    private static final class Workbook {
        final XSSFWorkbook book;
        final Figures figures;
        final CellStyle money, bold;
        Sheet sheet;
        int next;

        Workbook(XSSFWorkbook book, Figures figures) {
            this.book = book;
            this.figures = figures;
            money = book.createCellStyle();
            money.setDataFormat(book.createDataFormat().getFormat("#,##0"));
            bold = book.createCellStyle();
            Font font = book.createFont();
            font.setBold(true);
            bold.setFont(font);
        }

        void sheet(String name) {
            sheet = book.createSheet(name);
            next = 0;
        }

        Row row(Object... values) {
            Row row = sheet.createRow(next++);
            for (int i = 0; i < values.length; i++) {
                Object v = values[i];
                if (v == null || v == JSONObject.NULL || "".equals(v)) continue;
                Cell cell = row.createCell(i);
                if (v instanceof Number) {
                    cell.setCellValue(((Number) v).doubleValue());
                    if (v instanceof Long || v instanceof Integer) cell.setCellStyle(money);
                } else cell.setCellValue(String.valueOf(v));
            }
            return row;
        }

        void head(Object... titles) {
            for (Cell cell : row(titles)) cell.setCellStyle(bold);
        }

        /** A sheet of rows; each column is "Title:key", "@key" for a project id, "a.b" for a nested field. */
        void table(String name, List<JSONObject> rows, String... columns) {
            sheet(name);
            Object[] titles = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) titles[i] = columns[i].split(":")[0];
            head(titles);
            for (JSONObject r : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String key = columns[i].split(":")[1];
                    JSONObject from = key.contains(".") ? r.optJSONObject(key.split("\\.")[0]) : r;
                    key = key.contains(".") ? key.split("\\.")[1] : key;
                    values[i] = key.startsWith("@") ? figures.projectLabel(str(r, key.substring(1)))
                            : from == null ? null : from.opt(key);
                }
                row(values);
            }
            for (int i = 0; i < columns.length; i++) sheet.setColumnWidth(i, 18 * 256);
        }
    }

    // ---- small helpers ---------------------------------------------------------------------

    private static List<JSONObject> list(JSONArray rows) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) out.add(rows.optJSONObject(i));
        return out;
    }

    /** The rows of a table that are not voided. */
    private List<JSONObject> live(String table) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : list(portal.table(table))) if (!row.optBoolean("voided")) out.add(row);
        return out;
    }

    /** The live basis or dates override of a project, or null. */
    private JSONObject current(String table, String projectId) throws JSONException {
        for (JSONObject row : live(table)) if (projectId.equals(row.optString("projectId"))) return row;
        return null;
    }

    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** The string field, "" when absent or JSON null (or the object is null). */
    private static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key);
    }

    private static String or(String... values) {
        for (String v : values) if (!v.isEmpty()) return v;
        return "";
    }

    /** JSON null for a missing value or an empty text. */
    private static Object nul(Object value) {
        return value == null || "".equals(value) ? JSONObject.NULL : value;
    }
}
