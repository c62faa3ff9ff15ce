/* Part of the portal stand-in: Expenses, receipts and reimbursements. */
package portal;

final class FinanceRoutes {
    private FinanceRoutes() {}

    static void register(Portal portal) {
    }
}
