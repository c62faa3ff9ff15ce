/* Part of the portal stand-in: the signed-in workspace, the account and its administration. */
package portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class WorkspaceRoutes {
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
    }

    /**
     * The projects an account sees in a view: in the client view those whose client it is; in the
     * staff view those it is assigned to; in the admin view (admins only) all of them.
     */
    static java.util.List<JSONObject> visibleProjects(Portal portal, JSONObject user, String view) throws org.json.JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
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

    static int unread(Portal portal, String email) throws org.json.JSONException {
        int count = 0;
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++) {
            JSONObject item = feed.getJSONObject(i);
            if (item.optString("recipient").equalsIgnoreCase(email) && !item.has("read_at")) count++;
        }
        return count;
    }
}
