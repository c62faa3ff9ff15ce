/* Part of the portal stand-in: Client work and compliance calendar. */
package portal;

final class WorkRoutes {
    private WorkRoutes() {}

    static void register(Portal portal) {
    }
}
