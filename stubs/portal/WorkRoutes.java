/*
 * Part of the portal stand-in: client work, that is data and action requests to clients and the
 * compliance calendar of obligations (table work_items, uploaded bytes in work_files).
 */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class WorkRoutes {
    static final int PAGE = 20;
    static final long MAX_FILE = 15L * 1024 * 1024;
    static final List<String> TYPES = List.of("data", "review", "schedule", "task");
    static final List<Integer> REMIND = List.of(0, 1, 3, 7, 14, 30, 60, 90);
    static final List<String> MIMES = List.of("application/pdf", "image/jpeg", "image/png", "image/webp");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private WorkRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/client-work", req -> list(portal, req.user(), req));
        portal.route("POST", "/api/client-work", req -> {
            JSONObject user = req.role("staff", "admin");
            JSONObject body = req.body();
            return req.once(body.optString("requestId"), () -> create(portal, user, body));
        });
        portal.route("PATCH", "/api/client-work/{id}", req -> {
            JSONObject user = req.user();
            JSONObject body = req.body();
            return req.once(body.optString("requestId"), () -> change(portal, user, req.param("id"), body));
        });
        portal.route("POST", "/api/client-work/{id}/attachments", req -> {
            JSONObject user = req.user();
            Map<String, Portal.Part> parts = req.multipart();
            return req.once(text(parts, "requestId"), () -> attach(portal, user, req.param("id"), parts));
        });
        portal.route("GET", "/api/client-work/attachments/{id}", req -> {
            JSONObject user = req.user();
            String id = req.param("id");
            JSONArray items = portal.table("work_items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray files = item.optJSONArray("attachments");
                for (int j = 0; files != null && j < files.length(); j++) {
                    JSONObject file = files.getJSONObject(j);
                    if (!file.optString("id").equals(id) || !sees(portal, user, item)) continue;
                    JSONObject stored = portal.find("work_files", "id", id);
                    byte[] bytes = stored != null ? Base64.getDecoder().decode(stored.getString("data"))
                            : ReviewRoutes.pdf(file.optString("file_name"), item.optString("title"), 1, item.optString("response"));
                    return Portal.Reply.file(bytes, file.getString("content_type"), file.optString("file_name"));
                }
            }
            throw new Portal.Fail(404, "Lampiran tidak ditemukan.");
        });
    }

    // ---- rights shared with ReviewRoutes ----------------------------------------------------

    /** Whether the account manages the project: any admin, or staff assigned to it. */
    static boolean manages(JSONObject user, JSONObject project) {
        String role = user.optString("role");
        return project != null && (role.equals("admin")
                || role.equals("staff") && WorkspaceRoutes.staffOf(project, user.optString("email")));
    }

    /** Sets a fresh updated_at, never equal to the one before (two writes in one millisecond). */
    static void stamp(JSONObject row) throws JSONException {
        String now = Portal.now();
        if (now.equals(row.optString("updated_at"))) {
            now = java.time.OffsetDateTime.parse(now).plusNanos(1_000_000)
                    .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        row.put("updated_at", now);
    }

    /** 409 unless expected is the row's current updated_at. */
    static void fresh(JSONObject row, String expected, String message) {
        if (!row.optString("updated_at").equals(expected)) throw new Portal.Fail(409, message);
    }

    /** A YYYY-MM-DD date between 2000-01-01 and 2200-12-31, else 400 with message. */
    static String date(String value, String message) {
        try {
            LocalDate parsed = LocalDate.parse(value);
            if (value.length() == 10 && parsed.getYear() >= 2000 && parsed.getYear() <= 2200) return value;
        } catch (RuntimeException ignored) { }
        throw new Portal.Fail(400, message);
    }

    static void notifyAll(Portal portal, List<String> emails, JSONObject actor, String kind, String id,
            String title, String body) throws JSONException {
        for (String email : emails) {
            if (email.isEmpty() || email.equalsIgnoreCase(actor.optString("email"))) continue;
            // A PIC outside the project can't open it: their item opens the Aktivitas list instead.
            JSONObject account = portal.account(email), project = kind.equals("project") ? portal.find("projects", "id", id) : null;
            boolean opens = project == null || account != null && (manages(account, project) || email.equalsIgnoreCase(project.optString("client_email")));
            portal.notify(email, opens ? kind : "client_work", id, title, body);
        }
    }

    /** The staff assigned to the project. */
    static List<String> staff(JSONObject project) {
        List<String> out = new ArrayList<>();
        JSONArray staff = project == null ? null : project.optJSONArray("staff_emails");
        for (int i = 0; staff != null && i < staff.length(); i++) out.add(staff.optString(i));
        return out;
    }

    // ---- client work ------------------------------------------------------------------------

    private static boolean assignee(JSONObject user, JSONObject item) {
        return item.optString("assignee_email").equalsIgnoreCase(user.optString("email"));
    }

    /** Seen by the assignee, the project's client and those who manage the project. */
    private static boolean sees(Portal portal, JSONObject user, JSONObject item) throws JSONException {
        JSONObject project = portal.find("projects", "id", item.optString("project_id"));
        return assignee(user, item) || manages(user, project)
                || project != null && project.optString("client_email").equalsIgnoreCase(user.optString("email"));
    }

    private static JSONObject list(Portal portal, JSONObject user, Portal.Req req) throws JSONException {
        String view = req.q("view");
        if (!view.equals("client") && !view.equals("internal")) throw new Portal.Fail(400, "Tampilan tidak dikenal.");
        boolean internal = view.equals("internal");
        if (internal && user.optString("role").equals("visitor")) throw new Portal.Fail(403, "Tampilan internal hanya untuk tim.");
        int page;
        try { page = Math.max(1, Integer.parseInt(req.q("page"))); } catch (NumberFormatException e) { page = 1; }
        String projectId = req.q("projectId"), email = user.optString("email"), today = Portal.today(),
                soon = LocalDate.parse(today).plusDays(30).toString();
        List<JSONObject> actions = new ArrayList<>(), obligations = new ArrayList<>();
        int open = 0, submitted = 0, overdue = 0, upcoming = 0;
        JSONArray items = portal.table("work_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject project = portal.find("projects", "id", item.optString("project_id"));
            if (!projectId.isEmpty() && !projectId.equals(item.optString("project_id"))) continue;
            boolean visible = internal ? manages(user, project) || assignee(user, item)
                    : assignee(user, item) || project != null && email.equalsIgnoreCase(project.optString("client_email"));
            if (!visible) continue;
            (item.optString("kind").equals("obligation") ? obligations : actions).add(item);
            String status = item.optString("status"), due = item.optString("due_date");
            if (status.equals("open")) open++;
            if (status.equals("submitted")) submitted++;
            if (status.equals("open") || status.equals("submitted")) {
                if (due.compareTo(today) < 0) overdue++;
                else if (due.compareTo(soon) <= 0) upcoming++;
            }
        }
        JSONArray projects = new JSONArray();
        JSONArray all = portal.table("projects");
        for (int i = 0; internal && i < all.length(); i++) {
            JSONObject project = all.getJSONObject(i);
            if (manages(user, project))
                projects.put(Portal.pick(project, "id", "code", "title").put("can_manage", true));
        }
        return new JSONObject().put("canManage", internal && projects.length() > 0)
                .put("summary", new JSONObject().put("open", open).put("submitted", submitted)
                        .put("overdue", overdue).put("upcoming", upcoming))
                .put("actions", slice(portal, user, actions, page, internal))
                .put("obligations", slice(portal, user, obligations, page, internal))
                .put("projects", projects).put("page", page)
                .put("hasMore", new JSONObject().put("actions", actions.size() > page * PAGE)
                        .put("obligations", obligations.size() > page * PAGE));
    }

    private static JSONArray slice(Portal portal, JSONObject user, List<JSONObject> rows, int page, boolean internal) throws JSONException {
        rows.sort((a, b) -> (a.optString("due_date") + a.optString("title")).compareTo(b.optString("due_date") + b.optString("title")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) out.put(row(portal, user, rows.get(i), internal));
        return out;
    }

    /** The item as the app reads it. */
    private static JSONObject row(Portal portal, JSONObject user, JSONObject item, boolean internal) throws JSONException {
        JSONObject project = portal.find("projects", "id", item.optString("project_id"));
        JSONObject row = Portal.pick(item, "id", "kind", "status", "title", "project_id", "description", "due_date",
                "assignee_email", "response", "action_type", "category", "basis", "remind_days", "recurrence_months",
                "updated_at", "created_at", "events");
        JSONArray files = new JSONArray(), stored = item.optJSONArray("attachments");
        for (int i = 0; stored != null && i < stored.length(); i++)
            files.put(Portal.pick(stored.getJSONObject(i), "id", "file_name", "content_type", "size", "created_at"));
        return row.put("attachments", files)
                .put("project_code", project == null ? "" : project.optString("code"))
                .put("project_title", project == null ? "" : project.optString("title"))
                .put("can_manage", internal && manages(user, project));
    }

    private static void event(JSONObject item, JSONObject user, String action, String note) throws JSONException {
        item.getJSONArray("events").put(new JSONObject().put("created_at", Portal.now())
                .put("actor_email", user.optString("email")).put("action", action).put("note", note));
    }

    private static JSONObject create(Portal portal, JSONObject user, JSONObject body) throws Exception {
        String kind = body.optString("kind");
        if (!kind.equals("action") && !kind.equals("obligation")) throw new Portal.Fail(400, "Jenis item tidak dikenal.");
        JSONObject project = portal.require("projects", Portal.required(body, "projectId", "Pilih proyek."), "Proyek tidak ditemukan.");
        if (!manages(user, project)) throw new Portal.Fail(403, "Anda tidak mengelola proyek ini.");
        JSONObject item = new JSONObject().put("id", Portal.id()).put("kind", kind).put("project_id", project.getString("id"))
                .put("status", "open").put("response", "").put("attachments", new JSONArray())
                .put("events", new JSONArray()).put("created_at", Portal.now()).put("created_by", user.optString("email"));
        fill(item, body, project);
        event(item, user, kind.equals("action") ? "Permintaan dibuat" : "Kewajiban dijadwalkan", "");
        stamp(item);
        portal.table("work_items").put(item);
        notifyAll(portal, List.of(item.getString("assignee_email")), user, "project", project.getString("id"),
                kind.equals("action") ? "Permintaan baru dari tim" : "Jadwal kewajiban baru",
                item.getString("title") + " · tenggat " + item.getString("due_date"));
        return new JSONObject().put("item", row(portal, user, item, true));
    }

    /** Checks the form's fields, then writes them on the item (create and update). */
    private static void fill(JSONObject item, JSONObject body, JSONObject project) throws JSONException {
        String title = Portal.required(body, "title", "Judul wajib diisi.");
        if (title.length() > 180) throw new Portal.Fail(400, "Judul maksimal 180 karakter.");
        String description = body.optString("description").trim();
        if (description.length() > 4000) throw new Portal.Fail(400, "Penjelasan maksimal 4000 karakter.");
        String due = date(body.optString("dueDate").trim(), "Tanggal jatuh tempo tidak valid.");
        String assignee = body.optString("assigneeEmail").trim().toLowerCase(Locale.ROOT);
        if (assignee.isEmpty() || assignee.equals("null")) assignee = project.isNull("client_email") ? "" : project.optString("client_email");
        if (assignee.isEmpty()) throw new Portal.Fail(400, "Proyek belum memiliki client. Isi email PIC.");
        if (assignee.length() > 254 || !EMAIL.matcher(assignee).matches()) throw new Portal.Fail(400, "Email PIC belum valid.");
        JSONObject fields = new JSONObject().put("title", title).put("description", description).put("due_date", due)
                .put("assignee_email", assignee);
        if (item.getString("kind").equals("action")) {
            String type = body.optString("actionType", "data");
            if (!TYPES.contains(type)) throw new Portal.Fail(400, "Jenis permintaan tidak dikenal.");
            fields.put("action_type", type);
        } else {
            String category = Portal.required(body, "category", "Kategori wajib diisi.");
            String basis = body.optString("basis").trim();
            if (category.length() > 100 || basis.length() > 2000) throw new Portal.Fail(400, "Kategori atau dasar kewajiban terlalu panjang.");
            Object months = body.has("recurrenceMonths") ? body.get("recurrenceMonths") : Integer.valueOf(0);
            if (!(months instanceof Integer) || (Integer) months < 0 || (Integer) months > 120)
                throw new Portal.Fail(400, "Ulang setiap 0 sampai 120 bulan.");
            JSONArray days = body.optJSONArray("remindDays"), remind = new JSONArray();
            List<Object> seen = new ArrayList<>();
            for (int i = 0; days != null && i < days.length(); i++) {
                Object day = days.get(i);
                if (!(day instanceof Integer) || !REMIND.contains(day) || seen.contains(day))
                    throw new Portal.Fail(400, "Pengingat hanya 0,1,3,7,14,30,60,90 tanpa pengulangan.");
                seen.add(day);
                remind.put(day);
            }
            fields.put("category", category).put("basis", basis).put("recurrence_months", months).put("remind_days", remind);
        }
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            item.put(key, fields.get(key));
        }
    }

    private static JSONObject change(Portal portal, JSONObject user, String id, JSONObject body) throws Exception {
        JSONObject item = portal.find("work_items", "id", id);
        if (item == null || !sees(portal, user, item)) throw new Portal.Fail(404, "Item tidak ditemukan.");
        JSONObject project = portal.find("projects", "id", item.optString("project_id"));
        String operation = body.optString("operation"), status = item.optString("status"), actor = Portal.displayName(user);
        boolean manage = manages(user, project), done = status.equals("completed") || status.equals("cancelled");
        if (!List.of("submit", "complete", "cancel", "reopen", "update").contains(operation))
            throw new Portal.Fail(400, "Operasi tidak dikenal.");
        if (operation.equals("submit") ? !manage && !assignee(user, item) : !manage)
            throw new Portal.Fail(403, "Akun Anda tidak memiliki akses untuk tindakan ini.");
        fresh(item, body.optString("expectedUpdatedAt"), "Item telah diubah oleh pengguna lain.");
        if (operation.equals("reopen") != done)
            throw new Portal.Fail(409, done ? "Item sudah selesai atau dibatalkan." : "Item masih berjalan.");
        String title = item.getString("title");
        switch (operation) {
            case "submit":
                if (!item.optString("kind").equals("action")) throw new Portal.Fail(400, "Kewajiban tidak memerlukan tanggapan.");
                String response = body.optString("response").trim();
                if (response.length() > 4000) throw new Portal.Fail(400, "Tanggapan maksimal 4000 karakter.");
                item.put("response", response).put("status", "submitted");
                event(item, user, "Dikirim untuk diverifikasi", response);
                notifyAll(portal, staff(project), user, "project", item.getString("project_id"),
                        "Tanggapan menunggu verifikasi", actor + " mengirim tanggapan untuk " + title + ".");
                break;
            case "complete":
                item.put("status", "completed");
                event(item, user, "Diverifikasi selesai", "");
                notifyAll(portal, List.of(item.getString("assignee_email")), user, "project", item.getString("project_id"),
                        "Item selesai", title + " telah diverifikasi.");
                break;
            case "cancel":
                item.put("status", "cancelled");
                event(item, user, "Dibatalkan", "");
                notifyAll(portal, List.of(item.getString("assignee_email")), user, "project", item.getString("project_id"),
                        "Item dibatalkan", title + " tidak lagi diperlukan.");
                break;
            case "reopen":
                item.put("status", "open");
                event(item, user, "Dibuka kembali", "");
                break;
            default:
                if (!body.optString("projectId", item.getString("project_id")).equals(item.getString("project_id")))
                    throw new Portal.Fail(400, "Proyek item tidak dapat diubah.");
                fill(item, body, project);
                event(item, user, "Rincian diubah", "");
        }
        stamp(item);
        return new JSONObject().put("item", row(portal, user, item, manage));
    }

    private static String text(Map<String, Portal.Part> parts, String name) {
        Portal.Part part = parts.get(name);
        return part == null ? "" : part.text().trim();
    }

    private static JSONObject attach(Portal portal, JSONObject user, String id, Map<String, Portal.Part> parts) throws Exception {
        JSONObject item = portal.find("work_items", "id", id);
        if (item == null || !sees(portal, user, item)) throw new Portal.Fail(404, "Item tidak ditemukan.");
        JSONObject project = portal.find("projects", "id", item.optString("project_id"));
        boolean manage = manages(user, project);
        if (!item.optString("kind").equals("action")) throw new Portal.Fail(400, "Kewajiban tidak menerima lampiran.");
        if (!manage && !assignee(user, item)) throw new Portal.Fail(403, "Hanya penanggung jawab yang dapat mengunggah lampiran.");
        fresh(item, text(parts, "expectedUpdatedAt"), "Item telah diubah sejak berkas dipilih.");
        if (List.of("completed", "cancelled").contains(item.optString("status")))
            throw new Portal.Fail(409, "Item sudah selesai atau dibatalkan.");
        Portal.Part file = parts.get("file");
        if (file == null || file.filename == null) throw new Portal.Fail(400, "Pilih berkas lampiran.");
        if (!MIMES.contains(file.type)) throw new Portal.Fail(400, "Gunakan PDF, JPG, PNG, atau WebP.");
        if (file.data.length == 0 || file.data.length > MAX_FILE) throw new Portal.Fail(400, "Lampiran maksimal 15 MB dan tidak boleh kosong.");
        String name = file.filename.isBlank() ? "lampiran" : file.filename;
        JSONObject attachment = new JSONObject().put("id", Portal.id()).put("file_name", name).put("content_type", file.type)
                .put("size", file.data.length).put("created_at", Portal.now()).put("uploaded_by", user.optString("email"));
        portal.table("work_files").put(new JSONObject().put("id", attachment.getString("id"))
                .put("data", Base64.getEncoder().encodeToString(file.data)));
        item.getJSONArray("attachments").put(attachment);
        event(item, user, "Lampiran diunggah", name);
        stamp(item);
        if (!manage) notifyAll(portal, staff(project), user, "project", item.getString("project_id"),
                "Lampiran baru", Portal.displayName(user) + " mengunggah " + name + " untuk " + item.getString("title") + ".");
        return new JSONObject().put("item", row(portal, user, item, manage)).put("attachment", attachment);
    }
}
