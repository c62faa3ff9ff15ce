/*
 * Covers client work items and the compliance calendar from the client and staff sides: answering
 * a request with an uploaded PDF, creating and editing items, scheduling a recurring obligation,
 * and the direct-API rules on versions, states, replays and rights. open and find search the live
 * view tree for a card by its title and click a button inside it; DocumentReviewTest also uses
 * them. feed lists the notifications stored for an account so a test can check who was told.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Device;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Client work: data and action requests, the compliance calendar (jobs 1-13). */
public class ClientWorkTest extends AppTest {
    /**
     * Seeded project id, plus the client and staff accounts used throughout.
     */
    static final String P1 = "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0001", ANDI = "andi.wijaya@sejahtera.example",
            BUDI = "budi.santoso@meridian.example";

    @Test public void clientAnswersARequestWithAFileAndSavesIt() throws Exception {
        signIn(ANDI);
        device.tap("Menunggu Anda");
        assertShows("terbuka · 0 menunggu verifikasi");
        assertShows("Data debit dan kualitas air Sungai Cikarang");
        // Choosing the open filter hides an item in another state.
        device.pick("Terbuka");
        assertFalse(device.show().contains("Tanda tangan surat kuasa"));
        open(device, "Data debit dan kualitas air Sungai Cikarang");
        assertShows("Penanggung jawab: " + ANDI);
        assertShows("Riwayat");
        device.type("Tanggapan untuk tim Sentosa", "Hasil uji lab terlampir.");
        File pdf = File.createTempFile("uji-lab", ".pdf");
        // Builds a one-page PDF with PDFBox so the upload is a real PDF file.
        try (PDDocument document = new PDDocument()) { document.addPage(new PDPage()); document.save(pdf); }
        device.tap("Pilih lampiran").file(pdf.getPath());
        assertShows("Dipilih: " + pdf.getName());
        device.tap("Unggah lampiran");
        assertShows("Lampiran tersimpan.");
        device.tap("Kirim untuk diverifikasi");
        assertShows("Perubahan tersimpan.");
        assertShows("Menunggu verifikasi");
        assertShows("Dikirim untuk diverifikasi Hasil uji lab terlampir.");
        File saved = new File(pdf.getParent(), "simpan-" + pdf.getName());
        device.tap("Unduh " + pdf.getName()).file(saved.getPath());
        assertShows("Lampiran berhasil disimpan.");
        // Comparing the bytes shows that the download returns exactly the bytes that were
        // uploaded.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(saved.toPath()));
        // Sending for verification notifies the staff account with a project item for this
        // project.
        assertTrue(feed(BUDI).contains("project|" + P1));
    }

    @Test public void staffRequestsEditsClosesCancelsAndReopens() throws Exception {
        signIn(BUDI);
        device.tap("Menunggu Anda").tap("Minta data / tindakan");
        device.pick("PRJ-2026-003").type("Judul", "Izin lingkungan lama").type("Penjelasan / data yang diminta", "Salinan SK lama.")
                .type("Tanggal jatuh tempo", "2027-02-01").pick("Tindakan").tap("Simpan item");
        assertShows("Item tersimpan.");
        open(device, "Izin lingkungan lama");
        assertShows("Penanggung jawab: " + ANDI);
        assertTrue(feed(ANDI).contains("project|5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003"));
        device.tap("Kembali ke daftar");
        open(device, "Konfirmasi jadwal konsultasi publik lanjutan");
        // The edit form shows this item's project and type, not those of the form before.
        device.tap("Edit rincian");
        // The spinners show this item's project and type.
        assertShows("[spinner: PRJ-2026-001 ·");
        assertShows("[spinner: Konfirmasi jadwal |");
        device.type("Tanggal jatuh tempo", "2027-01-06").tap("Simpan item");
        assertShows("Item tersimpan.");
        assertShows("Tenggat: 2027-01-06");
        // Back from the reload that follows the save: the list still takes the reloaded items.
        device.tap("Tandai selesai").hold().tap("Simpan").hold().release();
        // After release, choosing the done filter shows that the completion saved even though back
        // was pressed during the reload.
        device.back().release().pick("Selesai");
        assertShows("Perubahan tersimpan.");
        open(device, "Konfirmasi jadwal konsultasi publik lanjutan");
        device.tap("Buka kembali").tap("Simpan");
        assertShows("Terbuka");
        device.tap("Batalkan item").tap("Simpan");
        assertShows("Dibatalkan");
        // After cancelling, the history still lists the earlier verified-done step.
        assertShows("Diverifikasi selesai");
        // The stored action type is still schedule after the edit and every state change.
        assertEquals("schedule", portal.find("work_items", "id", "3f6d2b80-9a1e-4c57-b2d4-7e1f0c5a0002").getString("action_type"));
    }

    @Test public void staffSchedulesAnObligationAndFindsItOnTheCalendar() {
        // Today is taken in Asia/Jakarta, so the calendar cell matches the app's day whatever the
        // host's time zone.
        String today = LocalDate.now(ZoneId.of("Asia/Jakarta")).toString();
        signIn(BUDI);
        // A form left through the section tabs leaves none of its text in the next form.
        device.tap("Menunggu Anda").tap("Minta data / tindakan").type("Judul", "Izin lama").tap("Kepatuhan").tap("Tambah kewajiban");
        assertShows("[input Judul: ]");
        device.type("Judul", "Laporan PROPER 2026").type("Kategori kewajiban", "Lingkungan")
                .type("Dasar / rujukan kewajiban", "Permen LHK 1/2021").type("Ulang setiap berapa bulan? 0 = sekali", "12")
                .type("Pengingat hari sebelumnya: 30,14,7,0", "5").tap("Simpan item");
        // 5 is not one of the allowed reminder days, so the save is refused. The list 30,7 is
        // accepted on retry.
        assertShows("Pilih angka 0,1,3,7,14,30,60,90 dipisahkan koma");
        device.type("Pengingat hari sebelumnya: 30,14,7,0", "30,7").tap("Simpan item");
        assertShows("Item tersimpan.");
        // The month view's day cells are labelled with the date followed by a comma, so this taps
        // today's cell.
        device.tap("Tampilan bulan").tap(today + ",");
        assertShows("Hapus pilihan " + today);
        assertShows("Laporan PROPER 2026");
        // The check is skipped when today is 2027-01-15, the one day on which that item may
        // appear.
        if (!today.equals("2027-01-15")) assertFalse(device.show().contains("Laporan pelaksanaan RKL-RPL"));
        open(device, "Laporan PROPER 2026");
        assertShows("Kategori: Lingkungan");
        // The reminder list and the 12-month repeat are shown as they were entered.
        assertShows("Pengingat H-[30,7] · ulang 12 bulan");
    }

    @Test public void pendingDraftsCountJumpsToReview() {
        signIn(ANDI);
        // Tapping the pending-draft count opens document review with the waiting draft.
        device.tap("Menunggu Anda").tap("1 draft menunggu review");
        assertShows("Review dokumen");
        assertShows("Draft ANDAL Bab I-III");
    }

    /**
     * From a project page, each link shows only that project's actions, obligations and drafts,
     * and the drafts link can widen the view to all projects.
     */
    @Test public void projectPageOpensItsOwnWorkCalendarAndDrafts() {
        signIn(ANDI);
        device.tap("Proyek").tap("Perizinan UKL-UPL Gudang Bekasi").tap("Tindakan & data proyek");
        assertShows("Review daftar dokumen perizinan UKL-UPL");
        assertFalse(device.show().contains("Data debit dan kualitas air"));
        device.back();
        assertFalse(device.show().contains("Tindak lanjut"));
        device.tap("Perizinan UKL-UPL Gudang Bekasi").tap("Kalender kepatuhan proyek");
        assertShows("Perpanjangan izin TPS limbah B3");
        assertFalse(device.show().contains("Laporan pelaksanaan RKL-RPL"));
        device.tap("Kembali").tap("Perizinan UKL-UPL Gudang Bekasi").tap("Review draft PDF");
        assertShows("Belum ada draft untuk ditinjau");
        device.tap("Lihat seluruh proyek");
        assertShows("Draft ANDAL Bab I-III");
    }

    /**
     * Checks stale versions in the UI and in the API, a state change that is not allowed, project
     * scoping, create replay after a failure, and a create for someone else's project.
     */
    @Test public void rightsVersionsStatesAndReplays() throws Exception {
        signIn(BUDI);
        String a1 = "3f6d2b80-9a1e-4c57-b2d4-7e1f0c5a0001";
        // A stale version: someone changed the item after it was opened.
        device.tap("Menunggu Anda");
        open(device, "Data debit dan kualitas air Sungai Cikarang");
        // Changing updated_at after the item was opened makes the form's stamp stale, so its save
        // asks for a reload.
        portal.find("work_items", "id", a1).put("updated_at", "2026-12-20T08:00:00.000+07:00");
        device.tap("Edit rincian").tap("Simpan item");
        assertShows("Muat ulang rincian untuk memakai versi terbaru.");
        String stamp = portal.find("work_items", "id", a1).getString("updated_at");
        assertEquals(409, reply("PATCH", "/api/client-work/" + a1, new JSONObject().put("operation", "complete")
                .put("expectedUpdatedAt", "2026-12-01T09:00:00.000+07:00")).getInt("status"));
        // Reopening with the current stamp is still 409, so this conflict comes from the item's
        // state and not from its version.
        assertEquals(409, reply("PATCH", "/api/client-work/" + a1, new JSONObject().put("operation", "reopen")
                .put("expectedUpdatedAt", stamp)).getInt("status"));
        assertEquals(400, reply("PATCH", "/api/client-work/3f6d2b80-9a1e-4c57-b2d4-7e1f0c5a0008",
                new JSONObject().put("operation", "submit").put("expectedUpdatedAt", "2026-12-03T09:00:00.000+07:00")).getInt("status"));
        // Filtering by project returns that project's single action.
        JSONObject scoped = reply("GET", "/api/client-work?view=internal&page=1&projectId=5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", null).getJSONObject("body");
        assertEquals("Review daftar dokumen perizinan UKL-UPL", scoped.getJSONArray("actions").getJSONObject(0).getString("title"));
        assertEquals(1, scoped.getJSONArray("actions").length());
        // A failed create is not replayed: the same requestId may carry a corrected body once.
        String requestId = UUID.randomUUID().toString();
        // remindDays [7, 7] holds a duplicate and gets 400. The same requestId then carries the
        // corrected body and gets 200. Sending it again also gets 200, and the count below shows
        // that only one item was made.
        JSONObject create = new JSONObject().put("kind", "obligation").put("requestId", requestId).put("projectId", P1)
                .put("title", "Uji emisi cerobong").put("dueDate", "2027-03-01").put("category", "Lingkungan")
                .put("remindDays", new JSONArray().put(7).put(7)).put("recurrenceMonths", 6);
        assertEquals(400, reply("POST", "/api/client-work", create).getInt("status"));
        create.put("remindDays", new JSONArray().put(7));
        assertEquals(200, reply("POST", "/api/client-work", create).getInt("status"));
        assertEquals(200, reply("POST", "/api/client-work", create).getInt("status"));
        int made = 0;
        JSONArray items = portal.table("work_items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("title").equals("Uji emisi cerobong")) made++;
        assertEquals(1, made);
        // put changes create in place: a fresh requestId on a project the staff account may not
        // manage gives 403.
        assertEquals(403, reply("POST", "/api/client-work", create.put("requestId", UUID.randomUUID().toString())
                .put("projectId", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0002")).getInt("status"));
    }

    /**
     * A client is refused the internal view and management, does not see internal items, and gets
     * 404 for an attachment it may not reach.
     */
    @Test public void clientHasNoInternalViewNorManagement() throws Exception {
        signIn(ANDI);
        String a1 = "3f6d2b80-9a1e-4c57-b2d4-7e1f0c5a0001", stamp = portal.find("work_items", "id", a1).getString("updated_at");
        assertEquals(403, reply("GET", "/api/client-work?view=internal&page=1", null).getInt("status"));
        JSONObject list = reply("GET", "/api/client-work?view=client&page=1", null).getJSONObject("body");
        assertFalse(list.getBoolean("canManage"));
        assertFalse(list.toString().contains("Rekening koran"));
        assertEquals(403, reply("PATCH", "/api/client-work/" + a1, new JSONObject().put("operation", "cancel")
                .put("expectedUpdatedAt", stamp)).getInt("status"));
        assertEquals(404, reply("GET", "/api/client-work/attachments/3f6d2b80-9a1e-4c57-b2d4-7e1f0c5b0001", null).getInt("status"));
    }

    // ---- helpers shared with DocumentReviewTest ---------------------------------------------

    static void open(Device device, String title) { open(device, title, "Buka detail"); }

    /** Taps the button on the (first) card that shows title. */
    static void open(Device device, String title, String button) {
        // The search starts at the first TextView whose full text equals title, in depth-first
        // order. It then climbs to the nearest ancestor that contains a view showing the button
        // text.
        View card = find(device.activity().getWindow().getDecorView(), title);
        while (card != null && find(card, button) == null) card = card.getParent() instanceof View ? (View) card.getParent() : null;
        assertTrue("No card " + title + ":\n" + device.show(), card != null);
        find(card, button).performClick();
        // Runs the work queued on the main looper so the click's effects are on screen before the
        // next step.
        device.idle();
    }

    /**
     * Depth-first, pre-order search for a TextView whose whole text equals text. It returns the
     * first match, or null if there is none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The kind|resource_id of every feed item for email. */
    String feed(String email) throws Exception {
        // One "kind|resource_id" line per feed item for that recipient, in table order. Callers
        // check it with contains.
        StringBuilder out = new StringBuilder();
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++)
            if (feed.getJSONObject(i).getString("recipient").equals(email))
                out.append(feed.getJSONObject(i).getString("kind")).append('|').append(feed.getJSONObject(i).getString("resource_id")).append('\n');
        return out.toString();
    }
}
