/*
 * Part of the portal stand-in: review of PDF drafts shared with a project's client. A round
 * (table review_rounds) is one document version (table project_documents) under review, with its
 * comments and history; its PDF is made with PDFBox from the document's state.
 */
package portal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers six review routes on the portal and answers them from the review_rounds,
 * project_documents and projects tables, held as JSON objects and changed in place. Detail, file
 * and PATCH requests first pass through round(), which answers 404 when the account neither
 * manages the project nor is the round's client, and 403 when a non-manager reaches a round that
 * is no longer active. PATCH and POST run inside req.once, keyed by the body's requestId. A PATCH
 * updates the round's comments, events or decision, stamps the round, then answers with detail()
 * from the first comment page. pdf() draws a page set with PDFBox and keeps each result in the
 * static map, under a key made from all four of its inputs.
 */
final class ReviewRoutes {
    static final int PAGE = 10, COMMENTS = 20;
    private static final Map<String, byte[]> PDFS = new HashMap<>();

    private ReviewRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/document-reviews", req -> list(portal, req.user(), req.q("projectId"), req.q("offset")));
        portal.route("GET", "/api/document-reviews/{id}", req -> {
            JSONObject user = req.user();
            int offset;
            try { offset = Math.max(0, Integer.parseInt(req.q("commentOffset"))); } catch (NumberFormatException e) { offset = 0; }
            return detail(portal, user, round(portal, user, req.param("id")), offset);
        });
        portal.route("GET", "/api/document-reviews/{id}/file", req -> {
            JSONObject user = req.user(), round = round(portal, user, req.param("id"));
            if (!permissions(portal, user, round).getBoolean("canReadFile"))
                throw new Portal.Fail(403, "PDF tidak tersedia untuk akun atau versi review ini.");
            JSONObject document = portal.find("project_documents", "id", round.optString("document_id"));
            JSONObject project = portal.find("projects", "id", document.optString("project_id"));
            return Portal.Reply.file(pdf(document.optString("title"), project.optString("code") + " · Versi "
                    + document.optInt("version_number", 1), document.optInt("pages", 1), document.optString("summary")),
                    "application/pdf", null);
        });
        portal.route("PATCH", "/api/document-reviews/{id}", req -> {
            JSONObject user = req.user(), body = req.body(), round = round(portal, user, req.param("id"));
            return req.once(body.optString("requestId"), () -> change(portal, user, round, body));
        });
        portal.route("POST", "/api/document-reviews", req -> {
            JSONObject user = req.role("staff", "admin"), body = req.body();
            return req.once(body.optString("requestId"), () -> share(portal, user, body));
        });
        portal.route("GET", "/api/projects/{projectId}/documents", req -> {
            JSONObject user = req.user();
            JSONObject project = portal.require("projects", req.param("projectId"), "Proyek tidak ditemukan.");
            if (!WorkRoutes.manages(user, project)) throw new Portal.Fail(403, "Anda tidak mengelola proyek ini.");
            List<JSONObject> documents = new ArrayList<>();
            JSONArray all = portal.table("project_documents");
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).optString("project_id").equals(project.getString("id"))) documents.add(all.getJSONObject(i));
            documents.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            int start = 0;
            for (int i = 0; i < documents.size(); i++) if (documents.get(i).optString("id").equals(req.q("before"))) start = i + 1;
            JSONArray out = new JSONArray();
            for (int i = start; i < Math.min(documents.size(), start + PAGE); i++)
                out.put(Portal.pick(documents.get(i), "id", "title", "version_number", "status", "file_name", "created_at")
                        .put("page_count", documents.get(i).optInt("pages", 1)));
            return new JSONObject().put("documents", out)
                    .put("nextCursor", start + PAGE < documents.size() ? documents.get(start + PAGE - 1).getString("id") : "");
        });
    }

    /** A real PDF with pages pages, each naming the title, subtitle and page, and the body text. */
    static synchronized byte[] pdf(String title, String subtitle, int pages, String body) throws Exception {
        String key = title + "|" + subtitle + "|" + pages + "|" + body;
        byte[] made = PDFS.get(key);
        if (made != null) return made;
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream();
             InputStream ttf = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            PDFont font = PDType0Font.load(document, ttf);
            for (int n = 1; n <= Math.max(1, pages); n++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(font, 18);
                    text.newLineAtOffset(56, 770);
                    text.showText(title);
                    text.setFont(font, 11);
                    text.setLeading(16);
                    text.newLine();
                    text.showText(subtitle + " · Halaman " + n + " dari " + Math.max(1, pages));
                    text.newLine();
                    text.newLine();
                    StringBuilder line = new StringBuilder();
                    for (String word : ("Bagian " + n + ". " + body).split("\\s+")) {
                        if (line.length() + word.length() > 85) { text.showText(line.toString()); text.newLine(); line.setLength(0); }
                        line.append(line.length() == 0 ? "" : " ").append(word);
                    }
                    text.showText(line.toString());
                    text.endText();
                }
            }
            document.save(out);
            made = out.toByteArray();
        }
        PDFS.put(key, made);
        return made;
    }

    private static boolean active(Portal portal, JSONObject round) throws JSONException {
        JSONObject document = portal.find("project_documents", "id", round.optString("document_id"));
        return round.optString("status").equals("active") && document != null && !document.optString("status").equals("withdrawn");
    }

    private static boolean client(JSONObject user, JSONObject round) {
        return round.optString("client_email").equalsIgnoreCase(user.optString("email"));
    }

    private static JSONObject project(Portal portal, JSONObject round) throws JSONException {
        JSONObject document = portal.find("project_documents", "id", round.optString("document_id"));
        return document == null ? null : portal.find("projects", "id", document.optString("project_id"));
    }

    /** Whether the account sees the round at all: those who manage its project, and its client. */
    private static boolean sees(Portal portal, JSONObject user, JSONObject round) throws JSONException {
        return WorkRoutes.manages(user, project(portal, round)) || client(user, round);
    }

    /** The round for a detail, file or write: 404 when unseen, 403 for a client whose access ended. */
    private static JSONObject round(Portal portal, JSONObject user, String id) throws JSONException {
        JSONObject round = portal.find("review_rounds", "id", id);
        if (round == null || !sees(portal, user, round)) throw new Portal.Fail(404, "Review tidak ditemukan.");
        if (!WorkRoutes.manages(user, project(portal, round)) && !active(portal, round))
            throw new Portal.Fail(403, round.optString("status").equals("revoked")
                    ? "Akses review ini telah dicabut." : "Dokumen ini telah ditarik.");
        return round;
    }

    private static JSONObject permissions(Portal portal, JSONObject user, JSONObject round) throws JSONException {
        boolean manage = WorkRoutes.manages(user, project(portal, round)), on = active(portal, round);
        return new JSONObject().put("canReadFile", on).put("canComment", on)
                .put("canDecide", on && client(user, round)).put("canManage", manage);
    }

    /** The round as the list card and the detail read it. */
    private static JSONObject summary(Portal portal, JSONObject user, JSONObject round) throws JSONException {
        JSONObject document = portal.find("project_documents", "id", round.optString("document_id"));
        JSONObject project = project(portal, round);
        return Portal.pick(round, "id", "note", "due_date", "decision", "decision_note", "status", "client_email",
                "updated_at", "created_at")
                .put("title", document.optString("title")).put("version_number", document.optInt("version_number", 1))
                .put("page_count", document.optInt("pages", 1)).put("document_status", document.optString("status"))
                .put("project_code", project.optString("code")).put("project_title", project.optString("title"))
                .put("is_active", active(portal, round)).put("can_manage", WorkRoutes.manages(user, project));
    }

    private static JSONObject list(Portal portal, JSONObject user, String projectId, String from) throws JSONException {
        List<JSONObject> rounds = new ArrayList<>();
        int pendingClient = 0, pendingInternal = 0;
        JSONArray all = portal.table("review_rounds");
        for (int i = 0; i < all.length(); i++) {
            JSONObject round = all.getJSONObject(i), project = project(portal, round);
            if (!sees(portal, user, round) || !projectId.isEmpty() && !project.optString("id").equals(projectId)) continue;
            rounds.add(round);
            boolean pending = active(portal, round) && round.optString("decision").equals("pending");
            if (pending && client(user, round)) pendingClient++;
            if (pending && WorkRoutes.manages(user, project)) pendingInternal++;
        }
        rounds.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        int offset;
        try { offset = Math.max(0, Integer.parseInt(from)); } catch (NumberFormatException e) { offset = 0; }
        JSONArray out = new JSONArray(), projects = new JSONArray(), known = portal.table("projects");
        for (int i = offset; i < Math.min(rounds.size(), offset + PAGE); i++) out.put(summary(portal, user, rounds.get(i)));
        for (int i = 0; i < known.length(); i++)
            if (WorkRoutes.manages(user, known.getJSONObject(i)))
                projects.put(Portal.pick(known.getJSONObject(i), "id", "code", "title").put("can_manage", true));
        return new JSONObject().put("rounds", out).put("projects", projects).put("canManage", projects.length() > 0)
                .put("nextOffset", offset + PAGE < rounds.size() ? (Object) (offset + PAGE) : JSONObject.NULL)
                .put("pendingClientCount", pendingClient).put("pendingInternalCount", pendingInternal);
    }

    private static JSONObject detail(Portal portal, JSONObject user, JSONObject round, int offset) throws JSONException {
        JSONObject document = portal.find("project_documents", "id", round.optString("document_id"));
        boolean manage = WorkRoutes.manages(user, project(portal, round));
        JSONArray versions = new JSONArray(), rounds = portal.table("review_rounds");
        List<JSONObject> same = new ArrayList<>();
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject other = rounds.getJSONObject(i);
            JSONObject otherDocument = portal.find("project_documents", "id", other.optString("document_id"));
            if (otherDocument != null && otherDocument.optString("project_id").equals(document.optString("project_id"))
                    && otherDocument.optString("title").equals(document.optString("title")) && sees(portal, user, other))
                same.add(summary(portal, user, other));
        }
        same.sort((a, b) -> a.optInt("version_number") - b.optInt("version_number"));
        for (JSONObject version : same)
            versions.put(Portal.pick(version, "id", "version_number", "decision", "is_active", "status", "document_status"));
        List<JSONObject> comments = new ArrayList<>();
        JSONArray stored = round.getJSONArray("comments");
        for (int i = stored.length() - 1; i >= 0; i--) comments.add(stored.getJSONObject(i));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(comments.size(), offset + COMMENTS); i++) {
            JSONObject comment = comments.get(i);
            JSONObject author = portal.account(comment.optString("author_email"));
            page.put(Portal.pick(comment, "id", "parent_id", "page", "resolved", "author_email", "created_at", "body")
                    .put("x", comment.has("x") ? comment.get("x") : JSONObject.NULL)
                    .put("y", comment.has("y") ? comment.get("y") : JSONObject.NULL)
                    .put("author_label", (author == null ? comment.optString("author_email") : Portal.displayName(author))
                            + (comment.optString("author_email").equalsIgnoreCase(round.optString("client_email")) ? " (klien)" : " (tim)"))
                    .put("can_resolve", manage && comment.optString("parent_id").isEmpty()));
        }
        JSONArray events = new JSONArray(), history = round.getJSONArray("events");
        for (int i = history.length() - 1; i >= 0; i--) events.put(history.get(i));
        return new JSONObject().put("round", summary(portal, user, round))
                .put("document", Portal.pick(document, "id", "title", "version_number", "status"))
                .put("permissions", permissions(portal, user, round)).put("versions", versions)
                .put("comments", page).put("events", events)
                .put("commentsNextOffset", offset + COMMENTS < comments.size() ? (Object) (offset + COMMENTS) : JSONObject.NULL);
    }

    private static void event(JSONObject round, JSONObject user, String operation, String note) throws JSONException {
        round.getJSONArray("events").put(new JSONObject().put("operation", operation)
                .put("actor_email", user.optString("email")).put("created_at", Portal.now()).put("note", note));
    }

    /** Tells the other side of the round: the client when staff act, the project's staff when the client does. */
    private static void tell(Portal portal, JSONObject user, JSONObject round, String title, String body) throws JSONException {
        List<String> to = client(user, round) ? WorkRoutes.staff(project(portal, round)) : List.of(round.optString("client_email"));
        WorkRoutes.notifyAll(portal, to, user, "document", round.getString("id"), title, body);
    }

    private static JSONObject change(Portal portal, JSONObject user, JSONObject round, JSONObject body) throws Exception {
        if (!active(portal, round)) throw new Portal.Fail(410, "Review sudah tidak aktif.");
        JSONObject permissions = permissions(portal, user, round);
        String operation = body.optString("operation"), name = Portal.displayName(user),
                title = portal.find("project_documents", "id", round.optString("document_id")).optString("title");
        switch (operation) {
            case "comment": {
                String text = Portal.required(body, "body", "Tuliskan komentar sebelum mengirim.");
                if (text.length() > 4000) throw new Portal.Fail(400, "Komentar maksimal 4000 karakter.");
                JSONObject comment = new JSONObject().put("id", Portal.id()).put("resolved", false)
                        .put("author_email", user.optString("email")).put("created_at", Portal.now()).put("body", text);
                String parentId = body.optString("parentId");
                JSONObject parent = null;
                JSONArray comments = round.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++)
                    if (comments.getJSONObject(i).optString("id").equals(parentId)) parent = comments.getJSONObject(i);
                if (!parentId.isEmpty() && parent == null) throw new Portal.Fail(404, "Komentar yang dibalas tidak ditemukan.");
                int page = parent != null ? parent.getInt("page") : body.optInt("page", 0);
                int pages = portal.find("project_documents", "id", round.optString("document_id")).optInt("pages", 1);
                if (page < 1 || page > pages) throw new Portal.Fail(400, "Halaman tidak ada pada PDF ini.");
                comment.put("parent_id", parent == null ? "" : parentId).put("page", page);
                if (parent == null && body.has("x") && body.has("y")) {
                    double x = body.optDouble("x"), y = body.optDouble("y");
                    if (!(x >= 0 && x <= 1 && y >= 0 && y <= 1)) throw new Portal.Fail(400, "Lokasi penanda tidak valid.");
                    comment.put("x", x).put("y", y);
                }
                comments.put(comment);
                event(round, user, "comment", "Halaman " + page);
                // A new comment from the client turns a decided version back to pending review.
                if (parent == null && client(user, round) && !round.optString("decision").equals("pending")) {
                    round.put("decision", "pending").put("decision_note", "");
                    event(round, user, "decision", "Menunggu review");
                }
                tell(portal, user, round, parent == null ? "Komentar baru pada draft" : "Balasan komentar draft",
                        name + " · " + title + ", halaman " + page + ": " + text);
                break;
            }
            case "resolve": {
                if (!permissions.getBoolean("canManage")) throw new Portal.Fail(403, "Hanya tim proyek yang dapat menandai komentar.");
                JSONObject target = null;
                JSONArray comments = round.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++)
                    if (comments.getJSONObject(i).optString("id").equals(body.optString("commentId"))) target = comments.getJSONObject(i);
                if (target == null) throw new Portal.Fail(404, "Komentar tidak ditemukan.");
                if (!target.optString("parent_id").isEmpty()) throw new Portal.Fail(400, "Hanya komentar utama yang dapat ditandai.");
                if (!(body.opt("resolved") instanceof Boolean)) throw new Portal.Fail(400, "Status komentar tidak valid.");
                target.put("resolved", body.getBoolean("resolved"));
                event(round, user, "resolve", body.getBoolean("resolved") ? "Selesai" : "Dibuka kembali");
                break;
            }
            case "decision": {
                if (!permissions.getBoolean("canDecide")) throw new Portal.Fail(403, "Hanya klien peninjau yang dapat memberi keputusan.");
                String decision = body.optString("decision"), note = body.optString("note").trim();
                if (!List.of("approved", "changes_requested", "pending").contains(decision)) throw new Portal.Fail(400, "Keputusan tidak dikenal.");
                if (note.length() > 1000) throw new Portal.Fail(400, "Catatan keputusan maksimal 1000 karakter.");
                if (decision.equals("changes_requested") && note.isEmpty()) throw new Portal.Fail(400, "Jelaskan perbaikan yang diperlukan.");
                WorkRoutes.fresh(round, body.optString("expectedUpdatedAt"), "Review telah berubah sejak Anda membukanya.");
                round.put("decision", decision).put("decision_note", note);
                String label = decision.equals("approved") ? "Disetujui" : decision.equals("pending") ? "Menunggu review" : "Perlu perbaikan";
                event(round, user, "decision", label + (note.isEmpty() ? "" : ": " + note));
                tell(portal, user, round, "Keputusan review: " + label, name + " · " + title + (note.isEmpty() ? "" : ": " + note));
                break;
            }
            case "revoke": {
                if (!permissions.getBoolean("canManage")) throw new Portal.Fail(403, "Hanya tim proyek yang dapat mencabut akses.");
                String note = body.optString("note").trim();
                if (note.length() < 3 || note.length() > 1000) throw new Portal.Fail(400, "Alasan pencabutan 3 sampai 1000 karakter.");
                WorkRoutes.fresh(round, body.optString("expectedUpdatedAt"), "Review telah berubah sejak Anda membukanya.");
                round.put("status", "revoked");
                event(round, user, "revoke", note);
                tell(portal, user, round, "Akses review dicabut", title + ": " + note);
                break;
            }
            default:
                throw new Portal.Fail(400, "Operasi tidak dikenal.");
        }
        WorkRoutes.stamp(round);
        return detail(portal, user, round, 0);
    }

    private static JSONObject share(Portal portal, JSONObject user, JSONObject body) throws Exception {
        JSONObject project = portal.require("projects", Portal.required(body, "projectId", "Pilih proyek."), "Proyek tidak ditemukan.");
        if (!WorkRoutes.manages(user, project)) throw new Portal.Fail(403, "Anda tidak mengelola proyek ini.");
        JSONObject document = portal.find("project_documents", "id", body.optString("documentId"));
        if (document == null || !document.optString("project_id").equals(project.getString("id")))
            throw new Portal.Fail(404, "Versi dokumen tidak ditemukan pada proyek ini.");
        if (document.optString("status").equals("withdrawn")) throw new Portal.Fail(409, "Dokumen ini telah ditarik.");
        String client = project.isNull("client_email") ? "" : project.optString("client_email");
        if (client.isEmpty()) throw new Portal.Fail(400, "Proyek belum memiliki akun klien yang ditautkan.");
        String note = body.optString("note").trim(), due = body.optString("dueDate").trim();
        if (note.length() > 1000) throw new Portal.Fail(400, "Catatan maksimal 1000 karakter.");
        if (!due.isEmpty() && WorkRoutes.date(due, "Batas review tidak valid.").compareTo(Portal.today()) < 0)
            throw new Portal.Fail(400, "Batas review tidak boleh sebelum hari ini.");
        JSONArray rounds = portal.table("review_rounds");
        for (int i = 0; i < rounds.length(); i++)
            if (rounds.getJSONObject(i).optString("document_id").equals(document.getString("id")) && active(portal, rounds.getJSONObject(i)))
                throw new Portal.Fail(409, "Versi ini sudah dibagikan dan masih dalam review.");
        JSONObject round = new JSONObject().put("id", Portal.id()).put("document_id", document.getString("id"))
                .put("client_email", client.toLowerCase(java.util.Locale.ROOT)).put("note", note).put("due_date", due)
                .put("decision", "pending").put("decision_note", "").put("status", "active")
                .put("created_by", user.optString("email")).put("created_at", Portal.now())
                .put("comments", new JSONArray()).put("events", new JSONArray());
        event(round, user, "share", note);
        WorkRoutes.stamp(round);
        rounds.put(round);
        tell(portal, user, round, "Draft menunggu review", document.optString("title") + " versi "
                + document.optInt("version_number", 1) + " dibagikan untuk review." + (note.isEmpty() ? "" : " " + note));
        return detail(portal, user, round, 0);
    }
}
