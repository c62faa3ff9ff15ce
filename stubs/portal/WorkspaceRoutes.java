/* Part of the portal stand-in: the signed-in workspace, the account and its administration. */
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class WorkspaceRoutes {
    static final int PAGE_SIZE = 5;

    private WorkspaceRoutes() {}

    static void register(Portal portal) {
        portal.route("GET", "/api/mobile/workspace", req -> {
            JSONObject user = req.user();
            String role = user.optString("role", "visitor");
            JSONArray views = new JSONArray();
            views.put("client");
            if (!role.equals("visitor")) views.put("staff");
            if (role.equals("admin")) views.put("admin");
            String view = req.q("view");
            boolean allowed = false;
            for (int i = 0; i < views.length(); i++) allowed |= views.getString(i).equals(view);
            if (!allowed) view = role.equals("visitor") ? "client" : role;
            JSONArray projects = new JSONArray();
            for (JSONObject project : visibleProjects(portal, user, view))
                projects.put(Portal.pick(project, "id", "code", "title", "status", "client_name", "progress",
                        "start_date", "end_date"));
            return new JSONObject().put("role", role).put("view", view).put("views", views)
                    .put("user", new JSONObject().put("name", Portal.displayName(user)).put("email", user.optString("email")))
                    .put("projects", projects)
                    .put("notifications", new JSONObject().put("unread", unread(portal, user.optString("email"))))
                    .put("notificationsAvailable", true);
        });

        // A deletion request for an administrator to review; the account stays signed in.
        portal.route("POST", "/api/account/deletion", req -> {
            JSONObject user = req.user(), body = req.body();
            String email = user.optString("email").toLowerCase(Locale.ROOT);
            if (!email.equals(body.optString("confirmation").trim().toLowerCase(Locale.ROOT)))
                throw new Portal.Fail(400, "Email konfirmasi tidak sesuai dengan akun Anda.");
            if (!Boolean.TRUE.equals(body.opt("understood")))
                throw new Portal.Fail(400, "Setujui penjelasan penghapusan terlebih dahulu.");
            JSONObject request = null;
            JSONArray requests = portal.table("deletion_requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject row = requests.getJSONObject(i);
                if (row.optString("email").equals(email) && row.optString("status").equals("pending")) request = row;
            }
            if (request == null) {
                request = new JSONObject().put("id", Portal.id()).put("account_id", user.optString("id"))
                        .put("email", email).put("status", "pending").put("requested_at", Portal.now());
                requests.put(request);
                for (String admin : portal.emailsOf("admin"))
                    if (!admin.equalsIgnoreCase(email)) portal.notify(admin, "account_deletion", user.optString("id"), "Permintaan penghapusan akun",
                            Portal.displayName(user) + " (" + email + ") mengajukan penghapusan akun.");
            }
            return new JSONObject().put("ok", true).put("request", request);
        });

        // Accounts, newest first, PAGE_SIZE a page, searched by name or email.
        portal.route("GET", "/api/admin/accounts", req -> {
            String self = req.role("admin").optString("email");
            String q = req.q("q").trim().toLowerCase(Locale.ROOT);
            int page;
            try { page = Math.max(1, Integer.parseInt(req.q("page").trim())); }
            catch (NumberFormatException e) { page = 1; }
            List<JSONObject> found = new ArrayList<>();
            JSONArray rows = portal.table("accounts");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject account = rows.getJSONObject(i);
                String text = (account.optString("name") + " " + account.optString("email")).toLowerCase(Locale.ROOT);
                if (text.contains(q)) found.add(account);
            }
            found.sort(Comparator.comparing((JSONObject a) -> a.optString("created_at")).reversed()
                    .thenComparing(a -> a.optString("email")));
            JSONArray accounts = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                JSONObject account = found.get(i);
                accounts.put(Portal.pick(account, "id", "email", "role", "created_at")
                        .put("display_name", Portal.displayName(account))
                        .put("is_protected", account.optBoolean("is_protected"))
                        .put("is_self", account.optString("email").equalsIgnoreCase(self)));
            }
            return new JSONObject().put("accounts", accounts).put("page", page).put("pageSize", PAGE_SIZE)
                    .put("total", found.size());
        });

        portal.route("PATCH", "/api/admin/accounts", req -> {
            JSONObject admin = req.role("admin"), body = req.body();
            JSONObject account = portal.account(Portal.required(body, "email", "Email akun wajib diisi."));
            String role = body.optString("role");
            if (!role.matches("visitor|staff|admin")) throw new Portal.Fail(400, "Role tidak dikenal.");
            if (account == null) throw new Portal.Fail(404, "Akun tidak ditemukan.");
            if (account.optBoolean("is_protected")) throw new Portal.Fail(403, "Role akun yang dilindungi tidak dapat diubah.");
            if (account.optString("email").equalsIgnoreCase(admin.optString("email")))
                throw new Portal.Fail(403, "Role akun Anda sendiri tidak dapat diubah.");
            if (!role.equals(account.optString("role"))) {
                account.put("role", role);
                String label = role.equals("admin") ? "Admin" : role.equals("staff") ? "Staf" : "Client";
                portal.notify(account.optString("email"), "account_role", account.optString("id"), "Role akun diperbarui",
                        "Role akun Anda sekarang " + label + ".");
            }
            return new JSONObject().put("ok", true).put("email", account.optString("email")).put("role", role);
        });

        // Staff and admins, by name; active and is_admin as 0/1.
        portal.route("GET", "/api/admin/staff", req -> {
            req.role("admin");
            List<JSONObject> people = new ArrayList<>();
            JSONArray rows = portal.table("accounts");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject account = rows.getJSONObject(i);
                if (!account.optString("role").equals("visitor")) people.add(account);
            }
            people.sort(Comparator.comparing(Portal::displayName));
            JSONArray staff = new JSONArray();
            for (JSONObject account : people) {
                JSONObject record = portal.find("staff_records", "email", account.optString("email"));
                if (record == null) record = new JSONObject();
                staff.put(new JSONObject().put("display_name", Portal.displayName(account))
                        .put("email", account.optString("email"))
                        .put("company_email", record.optString("company_email"))
                        .put("active", record.optBoolean("active", true) ? 1 : 0)
                        .put("is_admin", account.optString("role").equals("admin") ? 1 : 0));
            }
            return new JSONObject().put("staff", staff);
        });

        portal.route("PATCH", "/api/admin/staff", req -> {
            req.role("admin");
            JSONObject body = req.body();
            JSONObject account = portal.account(Portal.required(body, "email", "Email staf wajib diisi."));
            if (!(body.opt("active") instanceof Boolean)) throw new Portal.Fail(400, "Status staf tidak valid.");
            if (account == null || account.optString("role").equals("visitor"))
                throw new Portal.Fail(404, "Staf tidak ditemukan.");
            if (account.optString("role").equals("admin"))
                throw new Portal.Fail(403, "Status akun admin tidak dapat diubah.");
            JSONObject record = portal.find("staff_records", "email", account.optString("email"));
            if (record == null) portal.table("staff_records").put(record = new JSONObject().put("email", account.optString("email")));
            record.put("active", body.getBoolean("active"));
            return new JSONObject().put("ok", true).put("email", account.optString("email"))
                    .put("active", body.getBoolean("active") ? 1 : 0);
        });
    }

    /**
     * The projects an account sees in a view: in the client view those whose client it is; in the
     * staff view those it is assigned to; in the admin view (admins only) all of them.
     */
    static List<JSONObject> visibleProjects(Portal portal, JSONObject user, String view) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String email = user.optString("email").toLowerCase(Locale.ROOT);
        JSONArray rows = portal.table("projects");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject project = rows.getJSONObject(i);
            boolean visible;
            if (view.equals("admin") && user.optString("role").equals("admin")) visible = true;
            else if (view.equals("client")) visible = email.equalsIgnoreCase(project.optString("client_email"));
            else visible = staffOf(project, email);
            if (visible) out.add(project);
        }
        return out;
    }

    /** Whether email is among the project's assigned staff. */
    static boolean staffOf(JSONObject project, String email) {
        JSONArray staff = project.optJSONArray("staff_emails");
        if (staff != null) for (int i = 0; i < staff.length(); i++)
            if (staff.optString(i).equalsIgnoreCase(email)) return true;
        return false;
    }

    static int unread(Portal portal, String email) throws JSONException {
        int count = 0;
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++) {
            JSONObject item = feed.getJSONObject(i);
            if (item.optString("recipient").equalsIgnoreCase(email) && !item.has("read_at")) count++;
        }
        return count;
    }
}
