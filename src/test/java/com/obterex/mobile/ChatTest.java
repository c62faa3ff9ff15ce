/*
 * Covers consultation chat from both sides: a client starts a thread and staff answer it in the
 * app, and the consultation endpoints are called directly to check idempotent sends, paging
 * markers, length limits and access. The first test switches accounts partway through, so the
 * staff steps see the thread the client just created. lastFeed reads the shared feed table to
 * confirm who was notified of each message.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Consultations: the list, a new consultation, reading with older pages, sending on both sides. */
public class ChatTest extends AppTest {
    /**
     * Seeded ids: an active thread belonging to the client account and a thread that is already
     * closed.
     */
    static final String AMDAL_CHAT = "3e6b1f20-8a4c-4d2e-b7f1-6c5d4e3f0001", CLOSED_CHAT = "3e6b1f20-8a4c-4d2e-b7f1-6c5d4e3f0002";

    /** The newest feed item of email, as "kind resource_id". */
    private String lastFeed(String email) throws Exception {
        // Scans from the end, so it finds the most recently appended item for that recipient. It
        // returns an empty string when there is none, so the caller's equality check fails instead
        // of throwing.
        JSONArray feed = portal.table("feed");
        for (int i = feed.length() - 1; i >= 0; i--)
            if (feed.getJSONObject(i).getString("recipient").equals(email))
                return feed.getJSONObject(i).getString("kind") + " " + feed.getJSONObject(i).getString("resource_id");
        return "";
    }

    @Test public void clientStartsAConsultationAndTheTeamAnswersIt() throws Exception {
        signIn("andi.wijaya@sejahtera.example");
        device.tap("Chat");
        assertShows("Pendampingan AMDAL\nPT Klien Sejahtera\nSiap, kami tunggu kabarnya.\nAktif · 10 Des 2026");
        device.tap("Konsultasi baru");
        assertShows("[input Nama: Andi Wijaya]");
        // A too-short WhatsApp number is refused before the thread is created.
        device.type("Nomor WhatsApp", "0812").tap("Mulai konsultasi");
        assertShows("Nomor WhatsApp tidak lengkap");
        device.type("Nomor WhatsApp", "081234567890").type("Perusahaan", "PT Klien Sejahtera")
                .type("Topik konsultasi", "Izin gudang").type("Pesan Anda", "Apakah gudang kami perlu UKL-UPL?").tap("Mulai konsultasi");
        assertShows("Percakapan");
        assertShows("Anda\nApakah gudang kami perlu UKL-UPL?");
        device.type("Tulis pesan…", "Luas gudang 2.000 m2.").tap("Kirim");
        assertShows("Anda\nLuas gudang 2.000 m2.");
        // The message box is empty again after a successful send.
        assertShows("[input Tulis pesan…: ]");
        JSONObject thread = portal.find("consultations", "service", "Izin gudang");
        // The client's message notifies the staff account with a chat_internal item; the staff
        // reply further down notifies the client with chat_client.
        assertEquals("chat_internal " + thread.getString("id"), lastFeed("budi.santoso@meridian.example"));

        ProjectsTest.switchTo(this, "budi.santoso@meridian.example");
        device.tap("Chat");
        assertShows("Andi Wijaya · Izin gudang\nPT Klien Sejahtera\nLuas gudang 2.000 m2.");
        device.tap("Andi Wijaya · Izin gudang");
        assertShows("Andi Wijaya\nLuas gudang 2.000 m2.");
        device.type("Tulis pesan…", "Perlu, kami siapkan formulirnya.").tap("Kirim");
        assertShows("Anda\nPerlu, kami siapkan formulirnya.");
        assertEquals("chat_client " + thread.getString("id"), lastFeed("andi.wijaya@sejahtera.example"));
        // call returns "status message"; posting to a closed thread through the admin endpoint
        // gives 409.
        assertEquals("409 Percakapan ini sudah ditutup.", call("POST", "/api/admin/consultations/" + CLOSED_CHAT,
                new JSONObject().put("message", "Halo")));
    }

    @Test public void clientReadsOlderMessagesAndTheChatRules() throws Exception {
        signIn("andi.wijaya@sejahtera.example");
        device.tap("Chat").tap("Pendampingan AMDAL");
        assertShows("Asisten Meridian\nDokumen yang Anda kirim sudah tercatat");
        assertShows("Budi Santoso\nDraft bab 1 sampai 3");
        assertShows("Anda\nSiap, kami tunggu kabarnya.");
        // The oldest message is not on the first page. After loading the earlier page it shows,
        // and the older-page button disappears.
        assertFalse(device.show().contains("menanyakan jadwal konsultasi publik"));
        device.tap("Pesan sebelumnya");
        assertShows("Anda\nSelamat pagi, kami ingin menanyakan jadwal konsultasi publik AMDAL.");
        assertFalse(device.show().contains("Pesan sebelumnya"));

        JSONObject send = new JSONObject().put("conversationId", AMDAL_CHAT).put("message", "Sekali saja")
                .put("clientMessageId", "0d6f5c1e-2b3a-4c5d-8e9f-a0b1c2d3e4f5");
        String first = call("POST", "/api/consultations/messages", send);
        // The same clientMessageId returns the identical reply and does not store a second
        // message.
        assertEquals(first, call("POST", "/api/consultations/messages", send));
        assertTrue(first.contains("Sekali saja"));
        // Splitting the table's JSON text on this thread's conversation_id marker gives one more
        // part than there are occurrences, so 11 messages in the thread after this one send.
        assertEquals(11, portal.table("consultation_messages").toString().split("\"conversation_id\":\"" + AMDAL_CHAT).length - 1);
        // put changes send itself: an empty clientMessageId and a whitespace-only message give 400
        // with the 1–2.000 limit.
        assertEquals("400 Pesan harus 1–2.000 karakter.", call("POST", "/api/consultations/messages",
                send.put("clientMessageId", "").put("message", "  ")));
        assertEquals("404 Percakapan tidak ditemukan.", call("GET", "/api/consultations?id=" + CLOSED_CHAT, null));
        assertEquals("400 Penanda halaman pesan tidak valid.", call("GET", "/api/consultations?id=" + AMDAL_CHAT + "&before=x", null));
        assertEquals("403 Akun Anda tidak memiliki akses untuk tindakan ini.", call("GET", "/api/admin/consultations", null));
        // Starting a consultation needs at least 4 characters, while a message in an existing
        // thread needs only 1.
        assertEquals("400 Pesan harus 4–2.000 karakter.", call("POST", "/api/consultations",
                new JSONObject().put("name", "Andi").put("phone", "0812345").put("message", "Hai")));
    }
}
