/* Part of the portal stand-in: Staff attendance and leave. */
package portal;

final class StaffOpsRoutes {
    private StaffOpsRoutes() {}

    static void register(Portal portal) {
    }

    /** POST /api/staff/operations actions other than FinanceRoutes' reimbursements; null when unknown. */
    static Object handle(Portal portal, Portal.Req req) throws Exception { return null; }
}
