/* Part of the portal stand-in: Projects, tasks, documents and chat (issue: projects and chat). */
package portal;

final class ProjectRoutes {
    private ProjectRoutes() {}

    static void register(Portal portal) {
    }
}
