/* Part of the portal stand-in: Service catalogue and purchase orders. */
package portal;

final class CommerceRoutes {
    private CommerceRoutes() {}

    static void register(Portal portal) {
    }
}
