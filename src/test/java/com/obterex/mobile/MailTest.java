/*
 * Drives the app's company mailbox through the device helper and checks both the rendered screen
 * text and the portal's stored tables. The screen tests start with openMail, which signs in and
 * navigates to the mailbox, and write fills the compose form and confirms the send. Other tests
 * call the mail HTTP endpoints directly through reply and call, then inspect portal.table rows, so
 * they rely on the mailboxes and messages seeded by AppTest's portal. Tests that edit portal.db or
 * a mailbox row change what later screens show within that same test.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Company mail (jobs 26-35): the mailbox screen against the stand-in's own mailboxes. */
public class MailTest extends AppTest {
    /**
     * Seeded sign-in emails: the first account already owns a mailbox with messages, and the
     * second has none and must claim an address first.
     */
    static final String RINA = "rina.kartika@meridian.example", BUDI = "budi.santoso@meridian.example";
    /**
     * Company mailbox address of a sender found in the first account's inbox and sent folder; its
     * domain differs from the sign-in domain.
     */
    static final String SARI_MAIL = "sari.wulandari@mail.meridian.example";

    /**
     * signIn must run first because navigation needs a session; the two taps assume the Akun tab
     * and its Email perusahaan entry are reachable from the landing screen.
     */
    private void openMail(String email) {
        signIn(email);
        device.tap("Akun").tap("Email perusahaan");
    }

    private int count(String text) {
        // Splitting on the text wrapped in newlines with limit -1 keeps empty trailing pieces, so
        // n matching lines give n+1 pieces; "a\nBaru\nb\nBaru\nc" gives three pieces and returns
        // 2. A match on the very first or last line has no surrounding newline and is not counted.
        return device.show().split("\n" + text + "\n", -1).length - 1;
    }

    private void write(String to, String subject, String body) {
        // to may hold several addresses separated by semicolons, as sendsANewEmail shows.
        device.tap("Tulis email").type("Kepada", to).type("Subjek", subject).type("Isi email", body);
        // The second tap confirms the dialog opened by Kirim email; without it nothing is sent.
        device.tap("Kirim email").tap("Kirim");
    }

    @Test public void claimsAPermanentAddress() {
        openMail(BUDI);
        // The claim form is prefilled with the local part of the sign-in email.
        assertShows("[input Nama alamat email: budi.santoso]");
        assertShows("@mail.meridian.example");
        // Typing budi.s replaces the prefilled value; the confirmation must show the full address
        // before anything is activated.
        device.type("Nama alamat email", "budi.s").tap("Daftar email perusahaan");
        assertShows("budi.s@mail.meridian.example\nAlamat ini akan ditautkan ke akun Anda secara permanen.");
        device.tap("Aktifkan");
        assertShows("Alamat budi.s@mail.meridian.example berhasil diaktifkan.");
        // After activation the mailbox opens on an empty folder.
        assertShows("Belum ada email di folder ini.");
    }

    @Test public void activatesTheReservedAddressOnceTheMailServerHasProvisionedIt() throws Exception {
        // This account has a reserved address that the mail server has not provisioned, so
        // activation stays pending until the portal row gets ready_at.
        openMail("hendra.gunawan@meridian.example");
        assertShows("hendra@mail.meridian.example\n[Aktifkan email]");
        device.tap("Aktifkan email").tap("Aktifkan");
        assertShows("Aktivasi sedang diproses.");
        // While the activation is pending, the activate button is shown as disabled.
        assertShows("[Aktifkan email (disabled)]");
        device.tap("Perbarui status");
        // Refreshing before provisioning leaves the pending state unchanged.
        assertShows("Aktivasi sedang diproses.");
        // The mail server finishes provisioning (the device's clock does not move the portal's).
        portal.find("mailboxes", "owner_email", "hendra.gunawan@meridian.example").put("ready_at", System.currentTimeMillis());
        // With ready_at set to the current time, the next refresh finds the mailbox ready and
        // shows its description.
        device.tap("Perbarui status");
        assertShows("hendra@mail.meridian.example\nEmail proyek dan korespondensi tim.");
        assertShows("Alamat email berhasil diaktifkan.");
    }

    @Test public void readsTheInboxPageByPageAndTheSentFolder() {
        openMail(RINA);
        // The inbox shows one page first; the unread row has a Baru line between sender and
        // subject.
        assertShows("Sari Wulandari\nBaru\nDraf laporan temuan audit pajak");
        assertShows("Undangan sidang komisi AMDAL");
        assertFalse(device.show().contains("Permintaan penawaran kajian teknis"));
        // The oldest message appears only after loading older mail, and the button disappears once
        // no pages remain.
        device.tap("Muat email lebih lama");
        assertShows("Yusuf Hakim\nPermintaan penawaran kajian teknis");
        assertFalse(device.show().contains("Muat email lebih lama"));
        // Sent rows show the recipient address where inbox rows show the sender name, and inbox
        // subjects must not appear here.
        device.tap("Terkirim");
        assertShows("andi.wijaya@sejahtera.example\nKonfirmasi jadwal konsultasi publik");
        assertShows(SARI_MAIL + "\nPembagian tugas audit");
        assertFalse(device.show().contains("Draf laporan temuan audit pajak"));
    }

    @Test public void searchesTheWholeArchiveOfTheFolder() {
        openMail(RINA);
        // The search covers the whole folder archive: the second match is the message that only
        // appeared after paging in the previous test.
        device.type("Cari seluruh arsip", "limbah").tap("Cari");
        assertShows("Hasil uji kualitas air limbah Karawang");
        assertShows("Permintaan penawaran kajian teknis");
        assertFalse(device.show().contains("Draf laporan temuan audit pajak"));
        // A query with no matches replaces the earlier results with the empty-result message.
        device.type("Cari seluruh arsip", "izin tambang").tap("Cari");
        assertShows("Tidak ada email yang cocok dengan pencarian.");
    }

    @Test public void opensAnEmailAndMarksItRead() {
        openMail(RINA);
        // Two inbox rows start unread; opening one and reloading with Segarkan must lower the
        // count to 1.
        assertEquals(2, count("Baru"));
        device.tap("Sari Wulandari");
        assertShows("Dari: Sari Wulandari <" + SARI_MAIL + ">");
        assertShows("Mohon review bagian rekonsiliasi sebelum dikirim ke klien hari Jumat.");
        device.tap("Kembali").tap("Segarkan");
        assertEquals(1, count("Baru"));
        // The opened row no longer has a Baru line between sender and subject.
        assertShows("Sari Wulandari\nDraf laporan temuan audit pajak");
    }

    @Test public void loadsTheDeferredBodyOfAMessage() {
        openMail(RINA);
        // This message has no plain-text part and its body is fetched separately; before loading
        // only the attachment name shows.
        device.tap("Laboratorium Hidrolab");
        assertShows("Email ini tidak memiliki versi teks.");
        assertShows("LHU-2026-1187.pdf");
        device.tap("Muat isi pesan");
        assertShows("Parameter BOD dan COD melampaui baku mutu");
        // Once the body is loaded, the load button is gone.
        assertFalse(device.show().contains("[Muat isi pesan]"));
    }

    @Test public void sendsANewEmail() {
        openMail(RINA);
        // Two recipients separated by a semicolon: the confirmation counts both, and the sent row
        // lists them comma-separated.
        write(SARI_MAIL + "; pak.joko@konsultan.example", "Jadwal survei Karawang", "Survei lokasi Senin pukul 09.00.");
        assertShows("Server menerima pesan untuk 2 penerima.");
        assertShows("Email terkirim\n" + SARI_MAIL + ", pak.joko@konsultan.example\nJadwal survei Karawang");
    }

    @Test public void repliesToAnEmail() {
        openMail(RINA);
        // Replying prefills the recipient, a Re: subject and a quoted header naming the original
        // sender.
        device.tap("Andi Wijaya").tap("Balas email");
        assertShows("[input Kepada: andi.wijaya@sejahtera.example]");
        assertShows("[input Subjek: Re: Jadwal konsultasi publik tahap 2]");
        assertShows("Andi Wijaya menulis:");
        device.tap("Kirim email").tap("Kirim");
        assertShows("Server menerima pesan untuk 1 penerima.");
        assertShows("andi.wijaya@sejahtera.example\nRe: Jadwal konsultasi publik tahap 2");
    }

    @Test public void syncsNewMailIntoTheInbox() {
        openMail(RINA);
        // Sync fetches a message missing from the first inbox load and adds it as unread.
        assertFalse(device.show().contains("Data debit air sumur pantau"));
        device.tap("Sinkronkan");
        assertShows("Sinkronisasi selesai.");
        assertShows("Andi Wijaya\nBaru\nData debit air sumur pantau");
    }

    @Test public void checksTheMailServiceConnection() {
        openMail(RINA);
        device.tap("Koneksi layanan");
        // Both directions report verified while the mail_service settings stay as seeded.
        assertShows("Pengiriman: Koneksi terverifikasi\nPenerimaan: Koneksi terverifikasi");
    }

    @Test public void sendingIsOnceForAKeyAndDeliversByAddress() throws Exception {
        openMail(RINA);
        int before = portal.table("mail_messages").length();
        // One company recipient, one outside address and a cc to a company address that has no
        // mailbox.
        String mail = "{\"to\":\"" + SARI_MAIL + ", klien@luar.example\",\"cc\":\"hilang@mail.meridian.example\","
                + "\"subject\":\"Rapat\",\"body\":\"Besok pukul 10.\",\"idempotencyKey\":\"k1\"}";
        JSONObject first = reply("POST", "/api/mail/send", new JSONObject(mail)).getJSONObject("body");
        // The outside address and the existing company address are accepted and the unknown
        // company address is rejected, yet the send still succeeds.
        assertEquals("[\"" + SARI_MAIL + "\",\"klien@luar.example\"]", first.getJSONObject("delivery").getJSONArray("accepted").toString());
        assertEquals("[\"hilang@mail.meridian.example\"]", first.getJSONObject("delivery").getJSONArray("rejected").toString());
        // Repeating the same idempotencyKey returns the stored message instead of sending again.
        JSONObject again = reply("POST", "/api/mail/send", new JSONObject(mail)).getJSONObject("body");
        assertEquals(first.getJSONObject("message").getString("id"), again.getJSONObject("message").getString("id"));
        // One send adds two rows, the sent copy and the inbox copy for the internal recipient; the
        // repeat adds none.
        assertEquals(before + 2, portal.table("mail_messages").length());
        JSONArray feed = portal.table("feed");
        JSONObject note = feed.getJSONObject(feed.length() - 1);
        // Delivery to a company mailbox notifies its owner's sign-in account through the feed,
        // with the subject as the body.
        assertEquals("sari.wulandari@meridian.example|mail|Rapat", note.getString("recipient") + "|" + note.getString("kind") + "|" + note.getString("body"));
        JSONObject inbox = portal.find("mail_messages", "id", note.getString("resource_id"));
        // The feed item points at the recipient's inbox copy, whose sender is the company mailbox
        // address rather than the sign-in email.
        assertEquals("inbox|rina@mail.meridian.example", inbox.getString("direction") + "|" + inbox.getString("from_email"));

        // A failure is not kept under its key: the same key with mended content sends.
        assertEquals(400, reply("POST", "/api/mail/send", new JSONObject(mail.replace("k1", "k2").replace("Rapat", " "))).getInt("status"));
        // The retry under k2 returns a body, which could not happen if the 400 above had been
        // stored for k2.
        assertNotEquals(null, reply("POST", "/api/mail/send", new JSONObject(mail.replace("k1", "k2"))).opt("body"));
        // A send whose every recipient is rejected answers 422; a malformed address answers 400.
        assertEquals(422, reply("POST", "/api/mail/send", new JSONObject("{\"to\":\"hilang@mail.meridian.example\",\"subject\":\"x\",\"body\":\"y\",\"idempotencyKey\":\"k3\"}")).getInt("status"));
        assertEquals(400, reply("POST", "/api/mail/send", new JSONObject("{\"to\":\"bukan-alamat\",\"subject\":\"x\",\"body\":\"y\",\"idempotencyKey\":\"k4\"}")).getInt("status"));
        // Only the k2 send added rows, so neither failure stored anything: before + 2 + 2.
        assertEquals(before + 4, portal.table("mail_messages").length());
    }

    @Test public void mailboxRulesForAccountsAndMessages() throws Exception {
        signIn(BUDI);
        // Reading mail before an address is claimed is a 409 conflict, and a local part with
        // consecutive dots is 400.
        assertEquals(409, reply("GET", "/api/mail?folder=inbox", null).getInt("status"));
        assertEquals(400, reply("POST", "/api/mail/account", new JSONObject("{\"localPart\":\"budi..s\"}")).getInt("status"));
        // A name already taken is 409 with a message naming the full address.
        assertEquals("409 Alamat rina@mail.meridian.example sudah dipakai. Pilih nama lain.", call("POST", "/api/mail/account", new JSONObject("{\"localPart\":\"rina\"}")));
        // A mixed-case local part is stored lowercased.
        assertEquals("budi.s@mail.meridian.example", reply("POST", "/api/mail/account", new JSONObject("{\"localPart\":\"Budi.S\"}"))
                .getJSONObject("body").getJSONObject("account").getString("companyEmail"));
        // A second claim by the same account is 409; the first address stays.
        assertEquals(409, reply("POST", "/api/mail/account", new JSONObject("{\"localPart\":\"budi.lain\"}")).getInt("status"));
        // An unknown folder name is 400.
        assertEquals(400, reply("GET", "/api/mail?folder=arsip", null).getInt("status"));
        // The first seeded message belongs to another account's mailbox, so both marking it and
        // loading its content answer 404 for this account.
        String rinasMail = portal.table("mail_messages").getJSONObject(0).getString("id");
        assertEquals(404, reply("PATCH", "/api/mail", new JSONObject("{\"messageId\":\"" + rinasMail + "\"}")).getInt("status"));
        assertEquals(404, reply("POST", "/api/mail/messages/" + rinasMail + "/content", new JSONObject()).getInt("status"));
    }

    @Test public void clientsHaveNoCompanyMail() throws Exception {
        signIn("andi.wijaya@sejahtera.example");
        // Client accounts get 403 on both the account lookup and the connection check.
        assertEquals(403, reply("GET", "/api/mail/account", null).getInt("status"));
        assertEquals(403, reply("POST", "/api/mail/verify", new JSONObject()).getInt("status"));
    }

    @Test public void servicesThatAreDownOrUnconfiguredShowAndSendingRetriesOnceBackUp() throws Exception {
        // Sending offline and receiving off give different states: a server that does not answer
        // versus no configuration; with receiving off the sync button is hidden.
        portal.db.getJSONObject("mail_service").put("sending", "offline").put("receiving", "off");
        openMail(RINA);
        assertFalse(device.show().contains("[Sinkronkan]"));
        assertShows("Penerimaan belum dikonfigurasi.");
        device.tap("Koneksi layanan");
        assertShows("Pengiriman: Koneksi belum berhasil\nServer SMTP tidak menjawab.\nPenerimaan: Belum dikonfigurasi");
        write("klien@luar.example", "Penawaran", "Terlampir penawaran.");
        // The failed send keeps the draft and offers a retry button.
        assertShows("Server pengiriman email tidak dapat dihubungi. Coba lagi nanti.");
        assertShows("[Coba kirim kembali]");
        // After sending is restored, the retry goes through the same confirmation and succeeds.
        portal.db.getJSONObject("mail_service").put("sending", "connected");
        device.tap("Coba kirim kembali").tap("Kirim");
        assertShows("Server menerima pesan untuk 1 penerima.");
        assertShows("klien@luar.example\nPenawaran");
    }
}
