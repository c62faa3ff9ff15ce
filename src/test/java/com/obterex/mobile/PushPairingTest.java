package com.obterex.mobile;

import static com.obterex.mobile.NotificationsTest.BUDI;
import static com.obterex.mobile.NotificationsTest.RINA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import portal.Portal;

/** Live (push) notifications: pairing through the setup page, its deep link and the wake pushes (E31, U4, S1-S3). */
public class PushPairingTest extends AppTest {
    /** The ticket of the setup page the app opened last. */
    private String ticket() {
        Uri page = device.outside.get(device.outside.size() - 1).getData();
        assertTrue(page.toString(), page.toString().matches(
                "https://portal\\.example/mobile/push-device/setup\\.html#ticket=[0-9a-f]{64}&key=[A-Za-z0-9_-]{87}"));
        return page.getEncodedFragment().substring(7, 71);
    }

    @Test public void pairingThroughTheSetupPageMakesWakePushesSyncAtOnce() throws Exception {
        signIn(RINA);
        device.tap("Izinkan").tap("Akun").tap("Aktifkan notifikasi langsung");
        ticket();
        assertEquals("Notifikasi langsung aktif.", ShadowToast.getTextOfLatestToast());
        assertShows("Notifikasi langsung aktif\nHubungkan ulang perangkat");
        assertEquals(1, portal.table("push_devices").length());

        portal.notify(RINA, "purchase_order", Portal.id(), "PO baru", "PO menunggu persetujuan.");
        assertTrue(device.delegate("rei-device-wake-" + Portal.id(), "Ada aktivitas baru."));
        assertEquals("1. [rei.orders_accounts] PO baru: PO menunggu persetujuan.\n", device.notifications());
        JobInfo wake = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(72402);
        assertTrue(wake.isExpedited());
    }

    @Test public void pairingFailuresWakesWithoutPairingAndTurningOff() throws Exception {
        signIn(BUDI);
        device.tap("Izinkan");
        // Not paired: a wake push is ignored, any other delegated push still syncs.
        portal.notify(BUDI, "project", Portal.id(), "Tugas baru", "Identifikasi dampak.");
        assertTrue(device.delegate("rei-device-wake-1", "Ada aktivitas baru."));
        assertTrue(device.posted().isEmpty());
        device.delegate("portal-update", "Pembaruan");
        assertEquals(1, device.posted().size());

        // A browser that does not hand pushes over (a Custom Tab) never brings the probe.
        device.browserDelegates = false;
        device.tap("Akun").tap("Aktifkan notifikasi langsung");
        String ticket = ticket();
        device.openLink("rei-konsultan-push://confirm/" + ticket);
        assertEquals("Browser belum meneruskan notifikasi ke aplikasi. Izinkan notifikasi dan coba dengan Chrome.",
                ShadowToast.getTextOfLatestToast());
        // The probe comes, but the portal does not know the ticket, or it has expired.
        String unknown = ticket.replace(ticket.charAt(0), ticket.charAt(0) == 'a' ? 'b' : 'a');
        device.delegate("rei-device-probe-" + RadiantPushEnrollment.probe(unknown), "probe");
        device.openLink("rei-konsultan-push://confirm/" + unknown);
        assertEquals("Aktivasi belum selesai. Mulai kembali dari aplikasi.", ShadowToast.getTextOfLatestToast());
        portal.find("push_tickets", "ticket", ticket).put("issued_ms", System.currentTimeMillis() - 16 * 60_000);
        device.delegate("rei-device-probe-" + RadiantPushEnrollment.probe(ticket), "probe");
        int toasts = ShadowToast.shownToastCount();
        device.openLink("rei-konsultan-push://confirm/" + ticket + "/lain");
        assertEquals("a link of another form is ignored", toasts, ShadowToast.shownToastCount());
        device.openLink("rei-konsultan-push://confirm/" + ticket);
        assertEquals("Aktivasi belum selesai. Mulai kembali dari aplikasi.", ShadowToast.getTextOfLatestToast());
        assertShows("Aktifkan notifikasi langsung");
        assertTrue(portal.table("push_devices").length() == 0);

        device.browserDelegates = true;
        device.tap("Aktifkan notifikasi langsung");
        assertShows("Notifikasi langsung aktif");
        // A repeated confirm (a recreated confirmation) is the same success.
        JSONObject again = new JSONObject().put("action", "confirm").put("confirm", ticket());
        assertTrue(call("POST", "/api/mobile/push/enroll", again).startsWith("200 "));
        assertEquals(1, portal.table("push_devices").length());
        // Turning device notifications off unpairs it at the portal.
        device.tap("Notifikasi perangkat").tap("Nonaktifkan");
        assertEquals(0, portal.table("push_devices").length());
        assertFalse(device.show().contains("notifikasi langsung"));
    }
}
