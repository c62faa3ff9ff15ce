/*
 * Checks the activity feed screen, the Android notifications the app posts from feed items, and
 * the background sync that fetches them. portal.notify adds feed rows for a recipient. The app's
 * first sync for an account only records a cursor, and later syncs post each new item on a channel
 * chosen by its kind, with device.pass advancing time so the periodic sync runs. The helpers read
 * the portal feed table for unread counts, the posted list for tray positions and JobScheduler for
 * the persisted periodic job. Permission changes, sign-out and account switches must withdraw
 * posted notifications and the job.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import portal.Portal;

/** The activity feed, device notifications and their sync (E26-E30, U2, U3, U5, U6, S4-S7). */
public class NotificationsTest extends AppTest {
    static final String RINA = "rina.kartika@meridian.example", BUDI = "budi.santoso@meridian.example";
    /**
     * Seeded account ID used as resource_id for account_new items, so opening one leads to account
     * management.
     */
    static final String YUSUF_ID = "0b8f6a52-3c1e-4a7d-9f0e-1a2b3c4d5e07";

    /**
     * Robolectric application context, used for JobScheduler, the notification manager and the
     * app's SharedPreferences state.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Counts feed rows for email that have no read_at key, reading the portal's table directly
     * instead of the screen.
     */
    private int unread(String email) throws Exception {
        int count = 0;
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++) {
            JSONObject item = feed.getJSONObject(i);
            if (item.getString("recipient").equals(email) && !item.has("read_at")) count++;
        }
        return count;
    }

    /** The number (from 1) of the posted notification with that title. */
    private int tray(String title) {
        // Positions count from 1 to match device.open and the numbered notifications() listing.
        for (int i = 0; i < device.posted().size(); i++)
            if (title.equals(device.posted().get(i).extras.getString(Notification.EXTRA_TITLE))) return i + 1;
        // On failure the message shows the whole tray.
        throw new AssertionError(title + " not posted:\n" + device.notifications());
    }

    private JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

    @Test public void feedPagesBackMarksAllReadAndOpensAnItemByKind() throws Exception {
        // 21 project items plus one account item make 22 unread; the first page holds 20 rows, so
        // items 01 and 02 appear only after paging back.
        for (int i = 1; i <= 21; i++) portal.notify(RINA, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0001",
                String.format("Progres proyek %02d", i), "Penyusunan AMDAL Pabrik Cikarang diperbarui.");
        portal.notify(RINA, "account_new", YUSUF_ID, "Akun client baru", "Yusuf Hakim mendaftar.");
        signIn(RINA);
        assertShows("22\nPerlu dibaca");
        device.tap("Akun").tap("Aktivitas");
        assertShows("Akun client baru");
        assertShows("Progres proyek 03");
        assertFalse(device.show().contains("Progres proyek 02"));
        device.tap("Aktivitas sebelumnya");
        assertShows("Progres proyek 01");

        device.tap("Tandai semua dibaca");
        assertEquals(0, unread(RINA));
        assertShows("Akun client baru");
        // Twenty seconds pass before returning home, and the counter then reads 0.
        device.pass(20_000).tap("Beranda");
        assertShows("0\nPerlu dibaca");

        // A new item is opened from its row: marked read, then its screen by kind.
        portal.notify(RINA, "account_new", YUSUF_ID, "Akun client baru lagi", "Dewi mendaftar.");
        // Tapping the row marks it read and opens the screen for its kind; account_new opens
        // account management.
        device.tap("Akun").tap("Aktivitas").tap("Akun client baru lagi");
        assertShows("Manajemen akun");
        assertEquals(0, unread(RINA));
    }

    @Test public void newItemsBecomeSystemNotificationsOnTheirChannelAndATapOpensTheirScreen() throws Exception {
        // An item created before sign-in must not be posted.
        portal.notify(RINA, "chat_client", Portal.id(), "Pesan lama", "Sudah ada sebelum masuk.");
        signIn(RINA);
        device.tap("Izinkan");
        assertTrue("the first sync only sets the cursor", device.posted().isEmpty());
        // Allowing notifications also schedules a persisted periodic job every 15 minutes.
        JobInfo periodic = jobs().getPendingJob(NativeNotifications.PERIODIC_JOB);
        assertTrue(periodic.isPeriodic() && periodic.isPersisted() && periodic.getIntervalMillis() == 15 * 60_000L);

        // Three kinds land on three channels: chat_internal on consultation, account_new on
        // orders_accounts and staff_profile on updates.
        portal.notify(RINA, "chat_internal", Portal.id(), "Pesan internal", "Budi: draf sudah dikirim.");
        portal.notify(RINA, "account_new", YUSUF_ID, "Akun client baru", "Yusuf Hakim mendaftar.");
        portal.notify(RINA, "staff_profile", Portal.id(), "Rekening staf diubah", "Budi memperbarui rekening.");
        device.pass(20_000);
        String tray = device.notifications();
        assertTrue(tray, tray.contains("[rei.consultation] Pesan internal: Budi: draf sudah dikirim.")
                && tray.contains("[rei.orders_accounts] Akun client baru: Yusuf Hakim mendaftar.")
                && tray.contains("[rei.updates] Rekening staf diubah") && !tray.contains("Pesan lama"));
        // tray returns a position counted from 1, hence the -1.
        Notification posted = device.posted().get(tray("Akun client baru") - 1);
        assertEquals(R.drawable.ic_stat_radiant, posted.getSmallIcon().getResId());
        assertEquals(0xFF097D73, posted.color);
        // The public version, shown on a locked screen, carries only the app title.
        assertEquals("REI Konsultan", posted.publicVersion.extras.getString(Notification.EXTRA_TITLE));

        device.open(tray("Akun client baru"));
        assertShows("Manajemen akun");
        // Opening marks the item read and removes its notification: three posted become two, and
        // unread falls from four to three.
        assertEquals(2, device.posted().size());
        assertEquals(3, unread(RINA));
    }

    @Test public void aClientsChatMessageReachesTheStaffTrayAndItsTapOpensThatConversation() throws Exception {
        signIn(BUDI);
        device.tap("Izinkan");
        as("andi.wijaya@sejahtera.example"); // Andi writes from his own session, over HTTP
        http("POST", "/api/consultations/messages", new JSONObject().put("conversationId", ChatTest.AMDAL_CHAT)
                .put("message", "Apakah jadwal sidang sudah pasti?").put("clientMessageId", Portal.id()).toString());
        device.pass(20_000);
        // The title names the sender and the body is the message text.
        assertEquals("1. [rei.consultation] Pesan dari Andi Wijaya: Apakah jadwal sidang sudah pasti?\n", device.notifications());
        device.open(1);
        assertShows("Percakapan");
        assertShows("Anda\nDraft bab 1 sampai 3 kami targetkan pertengahan Januari.");
        assertShows("Andi Wijaya\nApakah jadwal sidang sudah pasti?");
        // Opening the conversation clears both the notification and its feed item.
        assertTrue(device.posted().isEmpty());
        assertEquals(0, unread(BUDI));
    }

    @Test public void devicePermissionOptInAndSettingsTurnNotificationsOnAndOff() throws Exception {
        signIn(BUDI);
        device.tap("Jangan izinkan").tap("Akun");
        // Denying at sign-in leaves the Akun screen offering to enable notifications.
        assertShows("Aktifkan pemberitahuan Android");
        // Android may ask once more after a first denial; after the second only settings remain.
        device.tap("Notifikasi perangkat").tap("Aktifkan").tap("Jangan izinkan");
        // After the second denial the app opens the system's per-app notification settings,
        // passing the package name.
        device.tap("Notifikasi perangkat").tap("Aktifkan");
        Intent settings = device.outside.get(device.outside.size() - 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertShows("Aktifkan pemberitahuan Android");
        // The user allows them in Android's settings and comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Recreating the activity makes the app read the permission state again.
        device.recreate();
        device.tap("Akun");
        assertShows("Aktif · Kelola pemberitahuan");
        assertShows("Aktifkan notifikasi langsung");
        // A permission granted outside the app is enough to schedule the periodic job.
        assertNotNull(jobs().getPendingJob(NativeNotifications.PERIODIC_JOB));

        portal.notify(BUDI, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", "Tugas baru", "Identifikasi dampak.");
        device.pass(20_000);
        assertEquals(1, device.posted().size());
        // Turning notifications off inside the app clears the tray and cancels the job while the
        // Android permission stays granted.
        device.tap("Notifikasi perangkat").tap("Nonaktifkan");
        assertShows("Aktifkan pemberitahuan Android");
        assertTrue(device.posted().isEmpty());
        assertNull(jobs().getPendingJob(NativeNotifications.PERIODIC_JOB));
        portal.notify(BUDI, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", "Tugas lain", "Tidak diposting.");
        device.pass(20_000);
        // Later items are not posted while the opt-out holds.
        assertTrue(device.posted().isEmpty());

        // The opt-out is the account's: it survives signing out and in again.
        // (The app is started again and the portal's minute between codes is over.)
        device.tap("Keluar").tap("Keluar").restart();
        // Removing login_codes lets signIn request a new code right away.
        portal.db.remove("login_codes");
        signIn(BUDI);
        device.tap("Akun");
        assertShows("Aktifkan pemberitahuan Android");
    }

    @Test public void signOutAndAnotherAccountWithdrawNotificationsAndOldTaps() throws Exception {
        signIn(RINA);
        device.tap("Izinkan");
        portal.notify(RINA, "account_new", YUSUF_ID, "Akun client baru", "Yusuf Hakim mendaftar.");
        portal.notify(BUDI, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", "Untuk Budi", "Sebelum Budi masuk.");
        device.pass(20_000);
        // Keeps the saved intent of the first account's notification so it can be replayed after
        // another account signs in.
        Intent oldTap = shadowOf(device.posted().get(0).contentIntent).getSavedIntent();
        device.tap("Akun").tap("Keluar").tap("Keluar");
        assertShows("Email akun");
        // Sign-out cancels posted notifications and the periodic job.
        assertTrue(device.posted().isEmpty());
        assertNull(jobs().getPendingJob(NativeNotifications.PERIODIC_JOB));

        device.restart();
        signIn(BUDI);
        device.pass(20_000);
        assertTrue("the first sync of another account posts nothing", device.posted().isEmpty());
        // Replaying the old tap leaves the new user on the home screen, and the first account's
        // item stays unread.
        device.activity().startActivity(new Intent(oldTap));
        device.idle();
        assertShows("Halo, Budi.");
        assertEquals(1, unread(RINA));
        portal.notify(BUDI, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", "Tugas baru", "Untuk Budi.");
        device.pass(20_000);
        // Only items that arrive after the new account's first sync are posted.
        assertEquals("1. [rei.updates] Tugas baru: Untuk Budi.\n", device.notifications());
    }

    @Test public void syncJobRestartAndTheCursorRules() throws Exception {
        signIn(BUDI);
        device.tap("Izinkan");
        // The periodic job, as JobScheduler starts it, posts what is new and finishes.
        for (int i = 1; i <= 55; i++) portal.notify(BUDI, "project", Portal.id(), "Item " + i, "Sinkron " + i);
        // The job service is built and started directly with the periodic job ID, as JobScheduler
        // would start it.
        NotificationSyncJob job = Robolectric.buildService(NotificationSyncJob.class).create().get();
        JobParameters params = new JobParameters(null, null, NativeNotifications.PERIODIC_JOB, null, null, null,
                0, false, false, false, null, null, null);
        // true means the work continues after onStartJob returns; idle lets it finish.
        assertTrue(job.onStartJob(params));
        device.idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        // The job finishes without asking to be rescheduled.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("both pages of the sync", 55, device.posted().size());

        // S7: after the process dies the session and the feed cursor are still there.
        device.restart();
        // A restarted process still has the session and the cursor, so nothing is posted again.
        assertShows("Halo, Budi.");
        device.pass(20_000);
        assertEquals(55, device.posted().size());

        // An unknown cursor is dropped (400) and the sync starts over without posting.
        NativeNotifications.state(app).edit().putString("cursor", "feed-999").commit();
        // Emptying the tray makes any new post visible; the 56th item is not posted and the cursor
        // moves to feed-56.
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        portal.notify(BUDI, "project", Portal.id(), "Sesudah reset", "Tidak diposting.");
        device.pass(20_000);
        assertTrue(device.posted().isEmpty());
        assertEquals("feed-56", NativeNotifications.state(app).getString("cursor", ""));

        // Notifications no longer allowed: the job cancels the periodic one and does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        // false tells JobScheduler that no work remains.
        assertFalse(Robolectric.buildService(NotificationSyncJob.class).create().get().onStartJob(params));
        assertNull(jobs().getPendingJob(NativeNotifications.PERIODIC_JOB));
    }
}
