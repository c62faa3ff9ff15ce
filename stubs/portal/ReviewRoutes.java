/* Part of the portal stand-in: Document review. */
package portal;

final class ReviewRoutes {
    private ReviewRoutes() {}

    static void register(Portal portal) {
    }
}
