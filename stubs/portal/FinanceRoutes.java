/* Part of the portal stand-in: Expenses, receipts and reimbursements. */
package portal;

final class FinanceRoutes {
    private FinanceRoutes() {}

    static void register(Portal portal) {
        // Placeholder until the expense ledger lands: attendance and leave only.
        portal.route("GET", "/api/staff/operations", req -> {
            req.role("staff", "admin");
            org.json.JSONObject answer = new org.json.JSONObject();
            StaffOpsRoutes.extend(portal, req, answer);
            return answer;
        });
        portal.route("POST", "/api/staff/operations", req -> {
            Object other = StaffOpsRoutes.handle(portal, req);
            if (other != null) return other;
            throw new Portal.Fail(400, "Tindakan tidak dikenal.");
        });
    }
}
