/* Part of the portal stand-in: Bookkeeping, Excel export and payroll. */
package portal;

final class BookkeepingRoutes {
    private BookkeepingRoutes() {}

    static void register(Portal portal) {
    }
}
