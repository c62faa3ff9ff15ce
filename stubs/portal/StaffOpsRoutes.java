/*
 * Part of the portal stand-in: staff attendance and leave. They ride on the staff operations
 * endpoint of FinanceRoutes: handle() takes the attendance and leave actions of
 * POST /api/staff/operations, extend() adds them to the GET's answer.
 */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Takes five attendance and leave actions and returns null for any other action, so the caller can
 * handle it instead. Each accepted action runs inside req.once, keyed by the body's requestId.
 * Check-in and check-out share one attendance row per email and day. A leave request stays pending
 * until its requester cancels it or an admin other than the requester decides it. extend() adds
 * the caller's own rows, or every row for an admin asking for scope team, newest first, PAGE rows
 * per page, and sets a hasMore flag for each list.
 */
final class StaffOpsRoutes {
    static final int PAGE = 20;
    private static final Set<String> TYPES = Set.of("annual", "sick", "permit");

    private StaffOpsRoutes() {}

    /** The answer to an attendance or leave action, or null when the action is not one of them. */
    static Object handle(Portal portal, Portal.Req req) throws Exception {
        JSONObject body = req.body();
        String action = body.optString("action");
        if (!Set.of("check_in", "check_out", "request_leave", "cancel_leave", "review_leave").contains(action)) return null;
        JSONObject user = req.role("staff", "admin");
        return req.once(body.optString("requestId"), () -> {
            String email = user.optString("email");
            switch (action) {
                case "check_in": {
                    if (today(portal, email) != null) throw new Portal.Fail(409, "Absen masuk hari ini sudah tercatat.");
                    JSONObject row = new JSONObject().put("id", Portal.id()).put("staff_email", email)
                            .put("staff_name", Portal.displayName(user)).put("date", Portal.today())
                            .put("check_in_at", Portal.now()).put("check_out_at", "");
                    portal.table("attendance").put(row);
                    return new JSONObject().put("ok", true).put("attendance", row);
                }
                case "check_out": {
                    JSONObject row = today(portal, email);
                    if (row == null) throw new Portal.Fail(409, "Belum ada absen masuk hari ini.");
                    if (!row.optString("check_out_at").isEmpty()) throw new Portal.Fail(409, "Absen pulang hari ini sudah tercatat.");
                    row.put("check_out_at", Portal.now());
                    return new JSONObject().put("ok", true).put("attendance", row);
                }
                case "request_leave": {
                    String type = body.optString("type");
                    if (!TYPES.contains(type)) throw new Portal.Fail(400, "Jenis cuti tidak dikenal.");
                    LocalDate start = date(body.optString("startDate")), end = date(body.optString("endDate"));
                    if (end.isBefore(start)) throw new Portal.Fail(400, "Tanggal selesai tidak boleh sebelum tanggal mulai.");
                    String reason = Portal.required(body, "reason", "Alasan cuti wajib diisi.");
                    JSONObject leave = new JSONObject().put("id", Portal.id()).put("staff_email", email)
                            .put("staff_name", Portal.displayName(user)).put("type", type)
                            .put("start_date", start.toString()).put("end_date", end.toString()).put("reason", reason)
                            .put("status", "pending").put("reviewed_by", "").put("created_at", Portal.now());
                    portal.table("leave_requests").put(leave);
                    for (String admin : portal.emailsOf("admin"))
                        if (!admin.equalsIgnoreCase(email))
                            portal.notify(admin, "leave_request", leave.getString("id"), "Permohonan cuti baru",
                                    Portal.displayName(user) + " mengajukan cuti " + start + " s.d. " + end + ".");
                    return new JSONObject().put("ok", true).put("leaveRequest", leave);
                }
                case "cancel_leave": {
                    JSONObject leave = portal.require("leave_requests", body.optString("id"), "Permohonan cuti tidak ditemukan.");
                    if (!leave.optString("staff_email").equalsIgnoreCase(email))
                        throw new Portal.Fail(403, "Hanya pemohon yang dapat membatalkan permohonan ini.");
                    if (!leave.optString("status").equals("pending"))
                        throw new Portal.Fail(409, "Permohonan ini sudah diputuskan dan tidak dapat dibatalkan.");
                    leave.put("status", "cancelled");
                    return new JSONObject().put("ok", true).put("leaveRequest", leave);
                }
                default: {
                    if (!user.optString("role").equals("admin"))
                        throw new Portal.Fail(403, "Hanya administrator yang dapat memutuskan permohonan cuti.");
                    JSONObject leave = portal.require("leave_requests", body.optString("id"), "Permohonan cuti tidak ditemukan.");
                    if (leave.optString("staff_email").equalsIgnoreCase(email))
                        throw new Portal.Fail(403, "Permohonan cuti sendiri diputuskan oleh administrator lain.");
                    String decision = body.optString("decision");
                    if (!decision.equals("approved") && !decision.equals("rejected"))
                        throw new Portal.Fail(400, "Keputusan tidak dikenal.");
                    if (!leave.optString("status").equals("pending"))
                        throw new Portal.Fail(409, "Permohonan ini sudah diputuskan.");
                    leave.put("status", decision).put("reviewed_by", email);
                    portal.notify(leave.optString("staff_email"), "leave_request", leave.getString("id"),
                            decision.equals("approved") ? "Cuti disetujui" : "Cuti ditolak",
                            "Permohonan cuti " + leave.optString("start_date") + " s.d. " + leave.optString("end_date")
                                    + (decision.equals("approved") ? " disetujui." : " ditolak."));
                    return new JSONObject().put("ok", true).put("leaveRequest", leave);
                }
            }
        });
    }

    /** Adds attendance and leave requests of the scope and page to the ledger's answer. */
    static void extend(Portal portal, Portal.Req req, JSONObject answer) throws JSONException {
        JSONObject user = req.user();
        boolean team = req.q("scope").equals("team");
        if (team && !user.optString("role").equals("admin"))
            throw new Portal.Fail(403, "Data tim hanya tersedia untuk administrator.");
        int page = Math.max(1, parseInt(req.q("page")));
        JSONObject more = answer.optJSONObject("hasMore");
        if (more == null) { more = new JSONObject(); answer.put("hasMore", more); }
        for (String[] t : new String[][] {{"attendance", "attendance", "date"}, {"leave_requests", "leaveRequests", "created_at"}}) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray table = portal.table(t[0]);
            for (int i = 0; i < table.length(); i++) {
                JSONObject row = table.getJSONObject(i);
                if (team || row.optString("staff_email").equalsIgnoreCase(user.optString("email"))) rows.add(row);
            }
            rows.sort((a, b) -> b.optString(t[2]).compareTo(a.optString(t[2])));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) out.put(rows.get(i));
            answer.put(t[1], out);
            more.put(t[1], rows.size() > page * PAGE);
        }
    }

    private static JSONObject today(Portal portal, String email) throws JSONException {
        JSONArray rows = portal.table("attendance");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("staff_email").equalsIgnoreCase(email) && row.optString("date").equals(Portal.today())) return row;
        }
        return null;
    }

    private static LocalDate date(String value) {
        try {
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(value);
        } catch (DateTimeParseException ignored) { }
        throw new Portal.Fail(400, "Tanggal harus berformat YYYY-MM-DD.");
    }

    private static int parseInt(String value) {
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { return 1; }
    }
}
