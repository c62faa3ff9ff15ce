/*
 * Part of the portal stand-in: projects and their work stages (Gantt), the project timeline,
 * project documents (served as PDFs made with PDFBox) and the consultation chat.
 */
package portal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class ProjectRoutes {
    private static final List<String> PROJECT_STATUSES = List.of("planned", "active", "review", "on_hold", "completed");
    private static final List<String> TASK_STATUSES = List.of("todo", "progress", "review", "done");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Messages per page of a conversation. */
    static final int PAGE = 8;

    private ProjectRoutes() {}

    static void register(Portal portal) {
        projects(portal);
        documents(portal);
        chat(portal);
    }

    // ---- projects and work stages ----------------------------------------------------------

    private static void projects(Portal portal) {
        portal.route("GET", "/api/mobile/projects/{id}", req -> {
            JSONObject user = req.user(), project = visible(portal, user, req.param("id"));
            JSONObject out = Portal.pick(project, "id", "code", "title", "status", "client_name", "client_email",
                    "progress", "start_date", "end_date", "location", "description", "updated_at", "publish_experience");
            JSONArray assigned = project.optJSONArray("staff_emails");
            List<String> emails = new ArrayList<>();
            for (int i = 0; assigned != null && i < assigned.length(); i++) emails.add(assigned.getString(i));
            out.put("staff_emails", String.join(",", emails));
            JSONArray staff = new JSONArray();
            for (String role : new String[] {"staff", "admin"})
                for (String email : portal.emailsOf(role))
                    if (active(portal, email)) staff.put(new JSONObject().put("display_name", Portal.displayName(portal.account(email))).put("email", email));
            JSONObject reply = new JSONObject().put("project", out).put("tasks", tasks(portal, project))
                    .put("staff", staff).put("canEdit", edits(user, project)).put("canManage", admin(user));
            JSONObject plan = portal.find("project_timelines", "project_id", project.getString("id"));
            if (plan != null) reply.put("timeline", plan.getJSONObject("timeline"));
            return reply;
        });

        portal.route("PATCH", "/api/projects/{id}", req -> {
            JSONObject user = req.user(), project = visible(portal, user, req.param("id")), body = req.body();
            if (!edits(user, project)) throw new Portal.Fail(403, "Hanya tim proyek yang dapat mengubah tahap pekerjaan.");
            String action = body.optString("action");
            JSONObject task;
            if (action.equals("update")) {
                task = portal.find("tasks", "id", body.optString("taskId"));
                if (task == null || !task.optString("project_id").equals(project.getString("id")))
                    throw new Portal.Fail(404, "Tahap pekerjaan tidak ditemukan.");
                if (!task.optString("updated_at").equals(body.optString("expectedUpdatedAt")))
                    throw new Portal.Fail(409, "Tahap ini sudah diubah orang lain. Muat ulang proyek, lalu coba lagi.");
            } else if (action.equals("create")) {
                task = new JSONObject().put("id", Portal.id()).put("project_id", project.getString("id"));
            } else {
                throw new Portal.Fail(400, "Tindakan tidak dikenal.");
            }
            String title = Portal.required(body, "title", "Judul tahap wajib diisi.");
            LocalDate start = date(body.optString("startDate")), end = date(body.optString("endDate"));
            if (start == null || end == null)
                throw new Portal.Fail(400, "Tanggal mulai dan target selesai wajib diisi dengan format YYYY-MM-DD.");
            if (end.isBefore(start)) throw new Portal.Fail(422, "Target selesai tidak boleh sebelum tanggal mulai.");
            Object progress = body.opt("progress");
            if (!(progress instanceof Integer) || (Integer) progress < 0 || (Integer) progress > 100)
                throw new Portal.Fail(400, "Progres harus berupa angka 0–100.");
            String status = body.optString("status");
            if (!TASK_STATUSES.contains(status)) throw new Portal.Fail(400, "Status tahap tidak dikenal.");
            task.put("title", title).put("phase", body.optString("phase").trim())
                    .put("start_date", start.toString()).put("end_date", end.toString()).put("progress", progress)
                    .put("status", status).put("notes", body.optString("notes").trim())
                    .put("updated_at", fresh(task.optString("updated_at")));
            if (action.equals("create")) portal.table("tasks").put(task);
            JSONArray all = tasks(portal, project);
            int sum = 0;
            for (int i = 0; i < all.length(); i++) sum += all.getJSONObject(i).optInt("progress");
            project.put("progress", Math.round((float) sum / all.length()));
            if (!project.isNull("client_email"))
                portal.notify(project.getString("client_email"), "project", project.getString("id"),
                        (action.equals("create") ? "Tahap baru: " : "Tahap diperbarui: ") + title,
                        project.optString("title") + " · progres tahap " + progress + "%");
            return new JSONObject().put("task", task);
        });

        portal.route("POST", "/api/staff/project-client", req -> {
            JSONObject user = req.user(), body = req.body();
            JSONObject project = visible(portal, user, Portal.required(body, "projectId", "Proyek wajib dipilih."));
            if (!edits(user, project)) throw new Portal.Fail(403, "Hanya tim proyek yang dapat menautkan client.");
            String email = body.optString("clientEmail").trim().toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) throw new Portal.Fail(400, "Email client tidak valid.");
            current(project, body);
            linkClient(portal, project, email);
            project.put("updated_at", fresh(project.optString("updated_at")));
            return new JSONObject().put("project", Portal.pick(project, "id", "client_email", "updated_at"));
        });

        portal.route("PATCH", "/api/admin/projects/{id}", req -> {
            req.role("admin");
            JSONObject project = portal.require("projects", req.param("id"), "Proyek tidak ditemukan."), body = req.body();
            current(project, body);
            String status = body.optString("status");
            if (!PROJECT_STATUSES.contains(status)) throw new Portal.Fail(400, "Status proyek tidak dikenal.");
            JSONArray picked = body.optJSONArray("assignedStaff");
            if (picked == null) throw new Portal.Fail(400, "Daftar staf proyek tidak valid.");
            Set<String> staff = new LinkedHashSet<>();
            for (int i = 0; i < picked.length(); i++) {
                JSONObject account = portal.account(picked.optString(i).trim());
                if (account == null || account.optString("role").equals("visitor") || !active(portal, account.getString("email")))
                    throw new Portal.Fail(400, "Staf tidak dikenal atau tidak aktif: " + picked.optString(i));
                staff.add(account.getString("email"));
            }
            String client = body.optString("clientEmail").trim().toLowerCase(Locale.ROOT);
            if (!client.isEmpty() && !EMAIL.matcher(client).matches()) throw new Portal.Fail(400, "Email client tidak valid.");
            if (!(body.opt("publishExperience") instanceof Boolean))
                throw new Portal.Fail(400, "Pilihan tampil di website tidak valid.");
            linkClient(portal, project, client);
            for (String email : staff)
                if (!WorkspaceRoutes.staffOf(project, email))
                    portal.notify(email, "project", project.getString("id"), "Anda ditugaskan pada proyek",
                            project.optString("code") + " · " + project.optString("title"));
            project.put("status", status).put("staff_emails", new JSONArray(staff))
                    .put("location", body.optString("location").trim())
                    .put("publish_experience", body.getBoolean("publishExperience"))
                    .put("updated_at", fresh(project.optString("updated_at")));
            return new JSONObject().put("project", Portal.pick(project, "id", "status", "updated_at"));
        });
    }

    /** The project when the account may see it: 404 when there is none, 403 when it is someone else's. */
    private static JSONObject visible(Portal portal, JSONObject user, String id) throws JSONException {
        JSONObject project = portal.require("projects", id, "Proyek tidak ditemukan.");
        String email = user.optString("email");
        if (!admin(user) && !WorkspaceRoutes.staffOf(project, email) && !email.equalsIgnoreCase(project.optString("client_email")))
            throw new Portal.Fail(403, "Proyek ini tidak tersedia untuk akun Anda.");
        return project;
    }

    /** Whether the team member is active (an admin may deactivate staff). */
    private static boolean active(Portal portal, String email) throws JSONException {
        JSONObject record = portal.find("staff_records", "email", email);
        return record == null || record.optBoolean("active", true);
    }

    private static boolean admin(JSONObject user) { return user.optString("role").equals("admin"); }

    /** Admins, and staff assigned to the project, may change it. */
    private static boolean edits(JSONObject user, JSONObject project) {
        return admin(user) || (user.optString("role").equals("staff") && WorkspaceRoutes.staffOf(project, user.optString("email")));
    }

    /** 409 unless the body's expectedUpdatedAt is the project's current version. */
    private static void current(JSONObject project, JSONObject body) {
        if (!project.optString("updated_at").equals(body.optString("expectedUpdatedAt")))
            throw new Portal.Fail(409, "Data proyek sudah diubah orang lain. Muat ulang proyek, lalu coba lagi.");
    }

    /** A fresh version stamp, never equal to the previous one. */
    private static String fresh(String previous) throws InterruptedException {
        String now = Portal.now();
        while (now.equals(previous)) { Thread.sleep(1); now = Portal.now(); }
        return now;
    }

    /** A strict YYYY-MM-DD calendar date, or null. */
    private static LocalDate date(String text) {
        try { return text.matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(text) : null; }
        catch (RuntimeException e) { return null; }
    }

    /** The project's tasks, by start date. */
    private static JSONArray tasks(Portal portal, JSONObject project) throws JSONException {
        List<JSONObject> out = rows(portal, "tasks", "project_id", project.getString("id"));
        out.sort((a, b) -> a.optString("start_date").compareTo(b.optString("start_date")));
        JSONArray tasks = new JSONArray();
        for (JSONObject task : out)
            tasks.put(Portal.pick(task, "id", "title", "phase", "start_date", "end_date", "progress", "status", "notes", "updated_at"));
        return tasks;
    }

    private static List<JSONObject> rows(Portal portal, String table, String field, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = portal.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString(field).equals(value)) out.add(rows.getJSONObject(i));
        return out;
    }

    /**
     * Makes email (or nobody, when empty) the project's client: a new email gets a client account
     * that signs in by code; an account of the firm's team cannot be a client.
     */
    private static void linkClient(Portal portal, JSONObject project, String email) throws JSONException {
        if (email.isEmpty()) { project.put("client_email", JSONObject.NULL); return; }
        JSONObject account = portal.account(email);
        if (account != null && !account.optString("role").equals("visitor"))
            throw new Portal.Fail(400, "Email ini milik akun tim Meridian, bukan client.");
        if (account == null)
            portal.table("accounts").put(new JSONObject().put("id", Portal.id()).put("email", email).put("name", "")
                    .put("role", "visitor").put("is_protected", false).put("created_at", Portal.now()));
        if (email.equalsIgnoreCase(project.optString("client_email"))) return;
        project.put("client_email", email);
        portal.notify(email, "project", project.getString("id"), "Proyek ditautkan ke akun Anda",
                project.optString("code") + " · " + project.optString("title"));
    }

    // ---- documents ------------------------------------------------------------------------

    private static void documents(Portal portal) {
        portal.route("GET", "/api/mobile/documents", req -> {
            JSONObject user = req.user();
            JSONArray out = new JSONArray(), all = portal.table("project_documents");
            for (int i = 0; i < all.length(); i++) {
                JSONObject document = all.getJSONObject(i), project = portal.find("projects", "id", document.optString("project_id"));
                if (project == null || !readable(user, project, document)) continue;
                out.put(Portal.pick(document, "id", "project_id", "title", "file_name", "version_number", "status", "updated_at")
                        .put("project_title", project.optString("title")));
            }
            return new JSONObject().put("documents", out);
        });

        portal.route("GET", "/api/project-documents/{id}/file", req -> {
            JSONObject user = req.user(), document = portal.require("project_documents", req.param("id"), "Dokumen tidak ditemukan.");
            JSONObject project = portal.require("projects", document.optString("project_id"), "Dokumen tidak ditemukan.");
            if (!readable(user, project, document)) throw new Portal.Fail(403, "Dokumen tidak tersedia untuk akun ini.");
            String name = document.optString("file_name", "Dokumen-Meridian.pdf");
            return Portal.Reply.file(pdf(document, project), "application/pdf", req.q("download").equals("1") ? name : null);
        });
    }

    /** The project's team sees every document; its client only the published ones. */
    private static boolean readable(JSONObject user, JSONObject project, JSONObject document) {
        String email = user.optString("email");
        if (admin(user) || WorkspaceRoutes.staffOf(project, email)) return true;
        return email.equalsIgnoreCase(project.optString("client_email")) && document.optString("status").equals("published");
    }

    /** The document as a one-page PDF. */
    static byte[] pdf(JSONObject document, JSONObject project) throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            pdf.getDocumentInformation().setTitle(document.optString("title"));
            List<String> lines = new ArrayList<>(List.of(
                    "Proyek: " + project.optString("code") + " - " + project.optString("title"),
                    "Client: " + project.optString("client_name"),
                    "Versi " + document.optInt("version_number", 1) + " - " + document.optString("status")
                            + " - diperbarui " + document.optString("updated_at").replaceAll("T.*", ""), ""));
            StringBuilder line = new StringBuilder();
            for (String word : document.optString("summary").split(" ")) {
                if (line.length() + word.length() > 85) { lines.add(line.toString().trim()); line.setLength(0); }
                line.append(word).append(' ');
            }
            lines.add(line.toString().trim());
            try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                text.setLeading(18);
                text.newLineAtOffset(56, 730);
                text.showText(latin("Meridian Advisory - " + document.optString("title")));
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.newLine();
                for (String row : lines) { text.newLine(); text.showText(latin(row)); }
                text.endText();
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** What Helvetica's WinAnsi encoding can show. */
    private static String latin(String text) {
        return text.replace('–', '-').replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    // ---- consultations --------------------------------------------------------------------

    private static void chat(Portal portal) {
        portal.route("GET", "/api/consultations", req -> {
            JSONObject user = req.user();
            if (!req.q("id").isEmpty()) return page(portal, own(portal, user, req.q("id")), user, req.q("before"));
            JSONArray out = new JSONArray();
            for (JSONObject thread : threads(portal, user.optString("email")))
                out.put(summary(portal, thread, "service"));
            return new JSONObject().put("threads", out);
        });

        portal.route("POST", "/api/consultations", req -> {
            JSONObject user = req.user(), body = req.body();
            String name = body.optString("name").trim(), phone = body.optString("phone").trim(), text = body.optString("message").trim();
            if (name.length() < 2) throw new Portal.Fail(400, "Nama minimal 2 karakter.");
            if (phone.length() < 6) throw new Portal.Fail(400, "Nomor WhatsApp tidak lengkap.");
            if (text.length() < 4 || text.length() > 2000) throw new Portal.Fail(400, "Pesan harus 4–2.000 karakter.");
            String service = body.optString("service").trim();
            JSONObject thread = new JSONObject().put("id", Portal.id()).put("client_email", user.getString("email"))
                    .put("name", name).put("phone", phone).put("company", body.optString("company").trim())
                    .put("service", service.isEmpty() ? "Konsultasi" : service).put("status", "open").put("created_at", Portal.now());
            portal.table("consultations").put(thread);
            post(portal, thread, user, "visitor", text, "");
            for (String role : new String[] {"admin", "staff"})
                for (String email : portal.emailsOf(role))
                    portal.notify(email, "chat_internal", thread.getString("id"), "Konsultasi baru: " + thread.getString("service"),
                            name + ": " + text);
            return new JSONObject().put("conversation", summary(portal, thread, "service"));
        });

        portal.route("POST", "/api/consultations/messages", req -> {
            JSONObject user = req.user(), body = req.body();
            JSONObject thread = own(portal, user, Portal.required(body, "conversationId", "Percakapan wajib dipilih."));
            String key = body.optString("clientMessageId").trim();
            boolean repeat = false;
            for (JSONObject message : rows(portal, "consultation_messages", "conversation_id", thread.getString("id")))
                repeat |= !key.isEmpty() && key.equals(message.optString("client_message_id"));
            if (!repeat) {
                String text = message(thread, body);
                post(portal, thread, user, "visitor", text, key);
                Set<String> team = new LinkedHashSet<>();
                for (JSONObject message : rows(portal, "consultation_messages", "conversation_id", thread.getString("id")))
                    if (message.optString("sender").matches("staff|admin")) team.add(message.optString("author_email"));
                if (team.isEmpty()) team.addAll(portal.emailsOf("admin"));
                for (String email : team)
                    portal.notify(email, "chat_internal", thread.getString("id"), "Pesan dari " + Portal.displayName(user), text);
            }
            return page(portal, thread, user, "");
        });

        portal.route("GET", "/api/admin/consultations", req -> {
            req.role("admin", "staff");
            JSONArray out = new JSONArray();
            for (JSONObject thread : threads(portal, null)) out.put(summary(portal, thread, "name"));
            return new JSONObject().put("conversations", out);
        });

        portal.route("GET", "/api/admin/consultations/{id}", req -> {
            JSONObject user = req.role("admin", "staff");
            return page(portal, portal.require("consultations", req.param("id"), "Percakapan tidak ditemukan."), user, req.q("before"));
        });

        portal.route("POST", "/api/admin/consultations/{id}", req -> {
            JSONObject user = req.role("admin", "staff");
            JSONObject thread = portal.require("consultations", req.param("id"), "Percakapan tidak ditemukan.");
            String text = message(thread, req.body());
            post(portal, thread, user, user.getString("role"), text, "");
            portal.notify(thread.getString("client_email"), "chat_client", thread.getString("id"),
                    "Balasan dari " + Portal.displayName(user), text);
            return page(portal, thread, user, "");
        });
    }

    /** The client's own conversation, else 404. */
    private static JSONObject own(Portal portal, JSONObject user, String id) throws JSONException {
        JSONObject thread = portal.find("consultations", "id", id);
        if (thread == null || !thread.optString("client_email").equalsIgnoreCase(user.optString("email")))
            throw new Portal.Fail(404, "Percakapan tidak ditemukan.");
        return thread;
    }

    /** The trimmed message of body: 1–2000 characters, in an open conversation. */
    private static String message(JSONObject thread, JSONObject body) {
        String text = body.optString("message").trim();
        if (text.isEmpty() || text.length() > 2000) throw new Portal.Fail(400, "Pesan harus 1–2.000 karakter.");
        if (!thread.optString("status").equals("open")) throw new Portal.Fail(409, "Percakapan ini sudah ditutup.");
        return text;
    }

    private static void post(Portal portal, JSONObject thread, JSONObject user, String sender, String text, String key) throws Exception {
        portal.table("consultation_messages").put(new JSONObject().put("id", Portal.id())
                .put("conversation_id", thread.getString("id")).put("sender", sender).put("author_email", user.getString("email"))
                .put("author_name", Portal.displayName(user)).put("body", text).put("created_at", fresh(last(portal, thread)))
                .put("client_message_id", key));
    }

    /** The conversation's messages, oldest first. */
    private static List<JSONObject> messages(Portal portal, JSONObject thread) throws JSONException {
        List<JSONObject> out = rows(portal, "consultation_messages", "conversation_id", thread.getString("id"));
        out.sort((a, b) -> {
            int time = a.optString("created_at").compareTo(b.optString("created_at"));
            return time != 0 ? time : a.optString("id").compareTo(b.optString("id"));
        });
        return out;
    }

    private static String last(Portal portal, JSONObject thread) throws JSONException {
        List<JSONObject> all = messages(portal, thread);
        return all.isEmpty() ? thread.optString("created_at") : all.get(all.size() - 1).optString("created_at");
    }

    /** Every conversation, or the client's, the latest first. */
    private static List<JSONObject> threads(Portal portal, String client) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = portal.table("consultations");
        for (int i = 0; i < all.length(); i++)
            if (client == null || client.equalsIgnoreCase(all.getJSONObject(i).optString("client_email"))) out.add(all.getJSONObject(i));
        List<String> times = new ArrayList<>();
        for (JSONObject thread : out) times.add(last(portal, thread));
        List<JSONObject> sorted = new ArrayList<>(out);
        sorted.sort((a, b) -> times.get(out.indexOf(b)).compareTo(times.get(out.indexOf(a))));
        return sorted;
    }

    /** A list row; titleKey is where the title goes ("service" for clients, "name" for the team). */
    private static JSONObject summary(Portal portal, JSONObject thread, String titleKey) throws JSONException {
        List<JSONObject> all = messages(portal, thread);
        return Portal.pick(thread, "id", "company", "status").put(titleKey, titleKey.equals("name")
                        ? thread.optString("name") + " · " + thread.optString("service") : thread.optString("service"))
                .put("last_message", all.isEmpty() ? "" : all.get(all.size() - 1).optString("body"))
                .put("updated_at", last(portal, thread));
    }

    /**
     * The page of messages just older than the message before (the newest page when empty), and
     * the cursor of the page older than it. The viewer's own messages carry no author_label.
     */
    private static JSONObject page(Portal portal, JSONObject thread, JSONObject viewer, String before) throws JSONException {
        List<JSONObject> all = messages(portal, thread);
        int end = all.size();
        if (!before.isEmpty()) {
            end = -1;
            for (int i = 0; i < all.size(); i++) if (all.get(i).optString("id").equals(before)) end = i;
            if (end < 0) throw new Portal.Fail(400, "Penanda halaman pesan tidak valid.");
        }
        int start = Math.max(0, end - PAGE);
        JSONArray out = new JSONArray();
        for (JSONObject message : all.subList(start, end)) {
            boolean mine = message.optString("author_email").equalsIgnoreCase(viewer.optString("email"));
            out.put(Portal.pick(message, "id", "sender", "body", "created_at").put("author_label",
                    mine || message.optString("sender").equals("ai") ? JSONObject.NULL : message.optString("author_name")));
        }
        return new JSONObject().put("conversation", summary(portal, thread, "service")).put("messages", out)
                .put("nextCursor", start > 0 ? all.get(start).optString("id") : JSONObject.NULL);
    }
}
