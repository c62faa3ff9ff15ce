/* Part of the portal stand-in: Staff attendance and leave. */
package portal;

final class StaffOpsRoutes {
    private StaffOpsRoutes() {}

    static void register(Portal portal) {
    }
}
