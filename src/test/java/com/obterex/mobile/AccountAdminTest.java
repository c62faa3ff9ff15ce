/*
 * Drives the app through the device helpers against a portal reset in AppTest's setup, and checks
 * both what the screens show and what the portal stored. The tests cover the sign-in code cooldown
 * and resend, sign-out, account deletion, the account tab's links, the dashboard, admin view
 * switching, polling after a role change, session persistence, and the administration screens.
 * Several tests read portal tables directly (feed, deletion_requests, login_codes), and call() or
 * switchSession() use the app's own client, so they act on the app's session.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Sign-in extras, the dashboard and its views, the account tab and the administration screens. */
public class AccountAdminTest extends AppTest {
    /**
     * Two seeded accounts: the first signs in with the staff role and the second as an
     * administrator, and the assertions below depend on those roles.
     */
    private static final String BUDI = "budi.santoso@meridian.example", HENDRA = "hendra.gunawan@meridian.example";

    /**
     * Counts rows of the portal's feed table whose recipient and kind both match exactly, so a
     * test can demand exactly one notice per event.
     */
    private int feed(String email, String kind) throws Exception {
        int count = 0;
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++)
            if (feed.getJSONObject(i).getString("recipient").equals(email) && feed.getJSONObject(i).getString("kind").equals(kind)) count++;
        return count;
    }

    /**
     * The data string of the most recent intent the app sent out of itself; with no intent yet,
     * the list lookup throws.
     */
    private String lastBrowserUrl() { return device.outside.get(device.outside.size() - 1).getDataString(); }

    /**
     * The 60 s code cooldown passes: the device clock (pass) does not move System.currentTimeMillis,
     * so the app's deadline and the portal's send time for email are moved back instead.
     */
    private void cooldownOver(String email) throws Exception {
        // This is null when no code was sent to that email, and then only the app's deadline
        // moves.
        JSONObject sent = portal.db.getJSONObject("login_codes").optJSONObject(email);
        if (sent != null) sent.put("sentAt", sent.getLong("sentAt") - 60_000);
        // Reaches a private field of MainActivity by name, so renaming that field breaks this
        // helper.
        java.lang.reflect.Field at = MainActivity.class.getDeclaredField("resendAvailableAt");
        at.setAccessible(true);
        at.setLong(device.activity(), at.getLong(device.activity()) - 60_000);
        // Advances the device clock by a second so the screen can pick up the moved deadline.
        device.pass(1_000);
    }

    @Test public void codeIsResentAfterTheCooldownAndAnotherEmailCanBeUsed() throws Exception {
        device.type("Email akun", BUDI).tap("Kirim kode verifikasi");
        String first = portal.outbox.get(BUDI);
        assertShows("[Kirim ulang kode (60 dtk) (disabled)]");
        cooldownOver(BUDI);
        device.tap("Kirim ulang kode");
        assertShows("Kode baru dikirim. Gunakan kode dari email yang paling baru.");
        assertShows("[Kirim ulang kode (60 dtk) (disabled)]");
        // The old code is only checked for rejection when the portal actually issued a different
        // one.
        if (!first.equals(portal.outbox.get(BUDI))) {
            device.type("Kode verifikasi", first).tap("Masuk");
            assertShows("Kode verifikasi salah atau sudah kedaluwarsa.");
        }
        // Going back returns to the email step with the email still filled in.
        device.back();
        assertShows("[input nama@email.com: budi.santoso@meridian.example]");
        cooldownOver(BUDI);
        // "Gunakan email lain" returns to the sign-in start after a code went to a second account.
        device.type("Email akun", "sari.wulandari@meridian.example").tap("Kirim kode verifikasi").tap("Gunakan email lain");
        assertShows("Masuk ke akun Anda");
        cooldownOver(BUDI);
        device.type("Email akun", BUDI).tap("Kirim kode verifikasi")
                .type("Kode verifikasi", portal.outbox.get(BUDI)).tap("Masuk");
        assertShows("Halo, Budi.");
    }

    @Test public void signOutEndsTheSessionAcrossARestart() throws Exception {
        signIn(BUDI);
        // Cancelling the confirmation keeps the session and the account tab.
        device.tap("Akun").tap("Keluar").tap("Batal");
        assertShows("Budi Santoso");
        device.tap("Keluar").tap("Keluar");
        assertShows("Kirim kode verifikasi");
        // The portal itself refuses the old session, and the restart shows no stored session
        // either.
        assertTrue(call("GET", "/api/mobile/workspace", null).startsWith("401 "));
        device.restart();
        assertShows("Masuk ke akun Anda");
    }

    @Test public void deletionIsRequestedOnlyForTheOwnEmailOnce() throws Exception {
        signIn(BUDI);
        device.tap("Akun").tap("Penghapusan akun").type("Email konfirmasi", "budi@meridian.example")
                .tap("Ajukan penghapusan akun");
        assertShows("Email harus sama dengan akun Anda");
        // Leading blanks and mixed case still match the own email. The next step is refused until
        // the explanation is acknowledged.
        device.type("Email konfirmasi", " Budi.Santoso@Meridian.example").tap("Ajukan penghapusan akun");
        assertShows("Setujui penjelasan penghapusan terlebih dahulu.");
        device.tap("Tutup").tap("Saya memahami").tap("Ajukan penghapusan akun").tap("Ajukan");
        assertShows("Permintaan penghapusan berhasil diajukan.");
        device.tap("Tutup");
        assertShows("Ajukan permintaan penghapusan");
        assertEquals("pending", portal.find("deletion_requests", "email", BUDI).getString("status"));
        // A second direct request is answered with 200, but the portal keeps a single row and the
        // admin gets a single notice.
        assertTrue(call("POST", "/api/account/deletion", new JSONObject().put("confirmation", BUDI).put("understood", true)).startsWith("200 "));
        assertEquals(1, portal.table("deletion_requests").length());
        assertEquals(1, feed(HENDRA, "account_deletion"));
        assertEquals("400 Email konfirmasi tidak sesuai dengan akun Anda.",
                call("POST", "/api/account/deletion", new JSONObject().put("confirmation", HENDRA).put("understood", true)));
        // understood must be a JSON boolean; the text "true" is refused.
        assertEquals("400 Setujui penjelasan penghapusan terlebih dahulu.",
                call("POST", "/api/account/deletion", new JSONObject().put("confirmation", BUDI).put("understood", "true")));
    }

    @Test public void accountShowsTheProfileAndOpensThePublicPages() {
        // The privacy link works before sign-in as well.
        device.tap("Kebijakan privasi");
        assertEquals("https://meridian-advisory.example/privasi", lastBrowserUrl());
        signIn("andi.wijaya@sejahtera.example");
        device.tap("Buka akun Anda");
        assertShows("Andi Wijaya\nandi.wijaya@sejahtera.example\nClient");
        // A client account shows no staff profile section.
        assertFalse(device.show().contains("Profil staf"));
        device.tap("Website Meridian");
        assertEquals("https://meridian-advisory.example/", lastBrowserUrl());
        device.tap("Kebijakan privasi");
        assertEquals("https://meridian-advisory.example/privasi", lastBrowserUrl());
    }

    @Test public void dashboardSumsUpTheWorkAndRefreshReloadsIt() throws Exception {
        signIn(BUDI);
        assertShows("2\nProyek berjalan\n0\nPerlu dibaca");
        assertShows("PRJ-2026-001");
        assertShows("PRJ-2025-014");
        // Adds one unread notice on the portal; only the explicit reload makes the count go from 0
        // to 1.
        portal.notify(BUDI, "project", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0001", "Tahap baru", "Ada tahap baru.");
        device.tap("Muat ulang data layar");
        assertShows("2\nProyek berjalan\n1\nPerlu dibaca");
        device.tap("Lihat semua");
        assertShows("Cari nama atau kode proyek");
    }

    @Test public void adminSwitchesViewsAndTheTabsAndMenusFollow() {
        signIn(HENDRA);
        // Only the admin gets the view picker, and switching the view changes which tabs and menus
        // exist.
        assertShows("[spinner: Admin | Client, Staf, Admin]");
        assertShows("Pembukuan");
        assertShows("Keuangan");
        device.pick("Client");
        assertShows("Belum ada proyek");
        assertFalse(device.show().contains("Keuangan"));
        assertFalse(device.show().contains("Pengelolaan"));
        device.pick("Staf");
        assertShows("Keuangan");
        assertFalse(device.show().contains("Pembukuan"));
        device.pick("Admin");
        // The admin view counts 4 running projects, against 2 for the staff account.
        assertShows("4\nProyek berjalan");
    }

    @Test public void managementHubOffersAdministrationOnlyInTheAdminView() {
        signIn(BUDI);
        device.tap("Pengelolaan");
        assertShows("Operasional");
        assertShows("Proyek & konsultasi");
        // Administration entries are absent for the staff role.
        assertFalse(device.show().contains("Administrasi"));
        device.tap("Proyek & jadwal");
        assertShows("Cari nama atau kode proyek");
        device.tap("Beranda").pick("Client");
        assertFalse(device.show().contains("Pengelolaan"));
    }

    @Test public void pollFollowsARoleChangeAndSignsOutWhenTheAccountChanges() throws Exception {
        signIn(BUDI);
        device.tap("Akun");
        assertShows("Staf");
        portal.account(BUDI).put("role", "visitor");
        // Twenty seconds of device time lets the poll notice the role change; the greeting stays
        // while the view picker and finance disappear.
        device.pass(20_000);
        assertShows("Halo, Budi.");
        assertFalse(device.show().contains("Ruang kerja\n[spinner"));
        assertFalse(device.show().contains("Keuangan"));
        // The app's client now holds a session of another account, so the next poll signs the app
        // out.
        switchSession(HENDRA);
        device.pass(20_000);
        assertShows("Masuk ke akun Anda");
    }

    @Test public void staysSignedInAcrossRotationAndRestart() throws Exception {
        signIn("dewi.lestari@tokomaju.example");
        // recreate() rebuilds the activity as a rotation does, and the account tab keeps its data.
        device.tap("Akun").recreate();
        assertShows("Dewi Lestari\ndewi.lestari@tokomaju.example");
        device.restart();
        assertShows("Halo, Dewi.");
    }

    @Test public void adminFindsAccountsByPageAndSearch() {
        signIn(HENDRA);
        device.tap("Pengelolaan").tap("Manajemen akun");
        assertShows("Yusuf Hakim");
        // The first page offers no previous button.
        assertFalse(device.show().contains("Sebelumnya"));
        device.tap("Berikutnya");
        assertShows("Hendra Gunawan\nhendra.gunawan@meridian.example\nAdmin\nRina Kartika");
        // The second page, which ends the list, offers no role change for the accounts shown
        // there.
        assertFalse(device.show().contains("Ubah role"));
        assertFalse(device.show().contains("Berikutnya"));
        // The search is case-insensitive and matches part of an email.
        device.type("Cari nama atau email", "WULAN").tap("Cari");
        assertShows("sari.wulandari@meridian.example");
        assertFalse(device.show().contains("Budi"));
        device.type("Cari nama atau email", "tidak-ada").tap("Cari");
        assertShows("Akun tidak ditemukan");
    }

    @Test public void adminChangesAnAccountsRoleAndTheAccountHearsOfIt() throws Exception {
        signIn(HENDRA);
        device.tap("Pengelolaan").tap("Manajemen akun").type("Cari nama atau email", "yusuf").tap("Cari")
                .tap("Ubah role").tap("Staf").tap("Simpan");
        assertShows("yusuf.hakim@nusantara.example\nStaf");
        assertEquals("staff", portal.account("yusuf.hakim@nusantara.example").getString("role"));
        // The changed account gets exactly one account_role notice.
        assertEquals(1, feed("yusuf.hakim@nusantara.example", "account_role"));
    }

    @Test public void adminListsStaffAndTogglesTheirStatus() {
        signIn(HENDRA);
        device.tap("Pengelolaan").tap("Staf");
        assertShows("Budi Santoso\nbudi.santoso@meridian.example\nbudi@meridian-advisory.example\nAktif\n[Nonaktifkan]\nHendra");
        assertShows("rina@meridian-advisory.example\nAktif\nSari");
        // Each toggle is confirmed with "Simpan" before the status flips.
        device.tap("Nonaktifkan").tap("Simpan");
        assertShows("budi@meridian-advisory.example\nNonaktif\n[Aktifkan]");
        device.tap("Aktifkan").tap("Simpan");
        assertShows("budi@meridian-advisory.example\nAktif\n[Nonaktifkan]");
    }

    /** Signs the app's client in as email without the screens, as another sign-in would. */
    private void switchSession(String email) throws Exception {
        // Runs request-code and then verify-code through the app's client, so its session cookie
        // now belongs to that email.
        assertTrue(call("POST", "/auth/request-code", new JSONObject().put("email", email)).startsWith("200 "));
        assertTrue(call("POST", "/auth/verify-code", new JSONObject().put("email", email).put("token", portal.outbox.get(email))).startsWith("200 "));
    }

    @Test public void administrationRulesHoldOnThePortal() throws Exception {
        signIn(BUDI);
        // The staff role gets 403 from every administration endpoint.
        assertTrue(call("GET", "/api/admin/accounts?page=1&q=", null).startsWith("403 "));
        assertTrue(call("GET", "/api/admin/staff", null).startsWith("403 "));
        assertTrue(call("PATCH", "/api/admin/staff", new JSONObject().put("email", BUDI).put("active", false)).startsWith("403 "));
        switchSession(HENDRA);
        // The same object is reused and updated by every put, so each call below overwrites the
        // email, and the last one also sets the role.
        JSONObject role = new JSONObject().put("role", "visitor");
        assertEquals("403 Role akun yang dilindungi tidak dapat diubah.",
                call("PATCH", "/api/admin/accounts", role.put("email", "rina.kartika@meridian.example")));
        assertEquals("403 Role akun Anda sendiri tidak dapat diubah.", call("PATCH", "/api/admin/accounts", role.put("email", HENDRA)));
        assertEquals("404 Akun tidak ditemukan.", call("PATCH", "/api/admin/accounts", role.put("email", "x@y.example")));
        assertEquals("400 Role tidak dikenal.", call("PATCH", "/api/admin/accounts", role.put("email", BUDI).put("role", "owner")));
        assertEquals("403 Status akun admin tidak dapat diubah.",
                call("PATCH", "/api/admin/staff", new JSONObject().put("email", HENDRA).put("active", false)));
        assertEquals("404 Staf tidak ditemukan.",
                call("PATCH", "/api/admin/staff", new JSONObject().put("email", "andi.wijaya@sejahtera.example").put("active", false)));
        // active must be a boolean; 0 is refused.
        assertEquals("400 Status staf tidak valid.", call("PATCH", "/api/admin/staff", new JSONObject().put("email", BUDI).put("active", 0)));
        // A new email signs up as a client account, and the admins hear of it.
        switchSession("baru@klien.example");
        assertEquals(1, feed(HENDRA, "account_new"));
        assertEquals(1, feed("rina.kartika@meridian.example", "account_new"));
        assertEquals("visitor", portal.account("baru@klien.example").getString("role"));
    }
}
