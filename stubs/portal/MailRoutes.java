/* Part of the portal stand-in: Company mail. */
package portal;

final class MailRoutes {
    private MailRoutes() {}

    static void register(Portal portal) {
    }
}
