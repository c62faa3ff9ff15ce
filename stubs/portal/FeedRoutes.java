/* Part of the portal stand-in: Activity feed, notification sync, push pairing and staff profile. */
package portal;

final class FeedRoutes {
    private FeedRoutes() {}

    static void register(Portal portal) {
    }
}
