/*
 * Covers the projects area across roles by driving the app through the device fake. For server
 * rules the screens never reach, it calls the portal's HTTP routes directly with call(), whose
 * result joins status code and message in one string. Several tests change portal rows behind the
 * app's back so that the timestamp the app holds goes stale. The fixed IDs name rows of the seeded
 * portal data. switchTo lets a test carry on as another account after a full sign-out and restart.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Projects: list and search, detail with timeline and Gantt, work stages, client link, settings, documents. */
public class ProjectsTest extends AppTest {
    /**
     * By how the tests use them, AMDAL and AUDIT are project IDs, TALK is a task ID and DRAFT is a
     * project document ID.
     */
    static final String AMDAL = "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0001", AUDIT = "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0002",
            TALK = "7c3e9a10-1d2f-4b5a-9e8c-3f4a5b6c0002", DRAFT = "8e4a1c27-5d3b-4f90-a6c8-1b2d3e4f0001";

    /** Signs out through Akun → Keluar and signs in as email once the app has started again (no code cooldown). */
    static void switchTo(AppTest test, String email) throws Exception {
        // It takes the test as an argument so another AppTest subclass can reuse it; restart
        // brings the app up fresh before the new sign-in.
        test.device.tap("Akun").tap("Keluar").tap("Keluar").restart();
        test.signIn(email);
    }

    @Test public void browseSearchAndOpenAProjectWithItsTimelineAndGantt() {
        signIn("budi.santoso@meridian.example");
        // A code-like query finds a project whose title does not contain it, and the next check
        // shows other projects drop out of the list.
        device.tap("Proyek").type("Cari nama atau kode proyek", "prj-2026-003");
        assertShows("Perizinan UKL-UPL Gudang Bekasi");
        assertFalse(device.show().contains("Penyusunan AMDAL"));
        // A query matching nothing replaces the list with the empty-state message.
        device.type("Cari nama atau kode proyek", "zzz");
        assertShows("Belum ada proyek yang sesuai.");
        // The lower-case query still finds the upper-case title, so matching ignores case.
        device.type("Cari nama atau kode proyek", "amdal").tap("Penyusunan AMDAL Pabrik Cikarang");
        assertShows("Berjalan · Cikarang, Bekasi");
        // Expected strings with line breaks must match consecutive lines of the screen dump, so
        // they pin the order of the texts as well as the texts.
        assertShows("Rencana kerja AMDAL 7 bulan\nRencana 01 Sep 2026 – 31 Mar 2027\nBatas waktu 30 Apr 2027");
        assertShows("T2 · Bulan 3 · 30 Nov 2026\n40% setelah konsultasi publik");
        device.tap("Rincian tahapan");
        assertShows("3. Penyusunan ANDAL dan RKL-RPL\nBulan 4–6 · Tim Meridian · 01 Des 2026 – 15 Feb 2027");
        assertShows("Serah terima\nDokumen AMDAL final");
        assertShows("Jadwal Gantt");
        assertShows("Pengumpulan data rona awal\n100% · Selesai");
        assertShows("Ketuk tahap untuk memperbarui.");
        device.pick("Bulan");
        assertShows("[spinner: Bulan");
        assertShows("Tahapan pekerjaan\nPengumpulan data rona awal\nPersiapan\n01 Sep 2026 – 15 Okt 2026");
    }

    @Test public void staffAddsAStageAndUpdatesOneFromTheGantt() {
        signIn("budi.santoso@meridian.example");
        device.tap("Proyek").tap("Penyusunan AMDAL Pabrik Cikarang").tap("Tambah tahap pekerjaan");
        device.type("Judul tahap", "Revisi dokumen ANDAL").type("Fase", "Penilaian").tap("Simpan");
        // A stage with title and phase but no dates is refused with the date-format message, which
        // the next step dismisses with Tutup.
        assertShows("Tanggal mulai dan target selesai wajib diisi dengan format YYYY-MM-DD.");
        device.tap("Tutup").type("Mulai", "2027-03-01").type("Target selesai", "2027-03-20").pick("review").tap("Simpan");
        // A Gantt bar's label holds the title, the progress followed by persen, and the date range
        // joined by sampai; a new stage starts at 0 percent. Existing bars are tapped by such a
        // label to open their update dialog.
        assertShows("[Revisi dokumen ANDAL, 0 persen, 1 Mar 2027 sampai 20 Mar 2027");
        assertShows("Revisi dokumen ANDAL\nPenilaian\n01 Mar 2027 – 20 Mar 2027\nProgres\n0%\nDalam review");

        device.tap("Konsultasi publik, 60 persen");
        assertShows("title: Perbarui tahap");
        device.type("Progres 0–100", "85").type("Catatan pekerjaan", "Berita acara ditandatangani").tap("Simpan");
        assertShows("[Konsultasi publik, 85 persen, 16 Okt 2026 sampai 30 Nov 2026");
        assertShows("Berita acara ditandatangani");
        assertShows("Progres\n39%"); // (100 + 85 + 10 + 0 + 0) / 5
    }

    @Test public void stageRules() throws Exception {
        signIn("budi.santoso@meridian.example");
        device.tap("Proyek").tap("Penyusunan AMDAL Pabrik Cikarang").tap("Konsultasi publik, 60 persen");
        // The task is changed through the API with its current updated_at, so the dialog already
        // open in the app now holds an outdated timestamp.
        JSONObject task = portal.find("tasks", "id", TALK);
        JSONObject edit = new JSONObject().put("action", "update").put("taskId", TALK).put("expectedUpdatedAt", task.getString("updated_at"))
                .put("title", "Konsultasi publik").put("phase", "").put("startDate", "2026-10-16").put("endDate", "2026-11-30")
                .put("progress", 70).put("status", "progress").put("notes", "");
        assertTrue(call("PATCH", "/api/projects/" + AMDAL, edit).startsWith("200 "));
        // The app's save carries the old timestamp and is refused as a conflict; the stored
        // progress keeps the API's 70 rather than 90.
        device.type("Progres 0–100", "90").tap("Simpan");
        assertShows("Tahap ini sudah diubah orang lain. Muat ulang proyek, lalu coba lagi.");
        assertEquals(70, portal.find("tasks", "id", TALK).getInt("progress"));

        // With a fresh timestamp the conflict check passes, so each following call reaches the
        // field rule it targets.
        edit.put("expectedUpdatedAt", portal.find("tasks", "id", TALK).getString("updated_at"));
        String path = "/api/projects/" + AMDAL;
        // Each case works on a copy made from edit's JSON text, so one bad field never leaks into
        // the next call.
        assertEquals("422 Target selesai tidak boleh sebelum tanggal mulai.", call("PATCH", path, new JSONObject(edit.toString()).put("endDate", "2026-10-01")));
        // A day that does not exist in the calendar gets the same 400 as a missing or badly
        // formatted date.
        assertEquals("400 Tanggal mulai dan target selesai wajib diisi dengan format YYYY-MM-DD.", call("PATCH", path, new JSONObject(edit.toString()).put("startDate", "2026-02-30")));
        assertEquals("400 Progres harus berupa angka 0–100.", call("PATCH", path, new JSONObject(edit.toString()).put("progress", 101)));
        assertEquals("400 Status tahap tidak dikenal.", call("PATCH", path, new JSONObject(edit.toString()).put("status", "x")));
        assertEquals("400 Judul tahap wajib diisi.", call("PATCH", path, new JSONObject(edit.toString()).put("title", " ")));
        // A project ID that does not hold this task answers 404 for the task.
        assertEquals("404 Tahap pekerjaan tidak ditemukan.", call("PATCH", "/api/projects/5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0003", edit));
        // Unlike the copies above, put here changes edit itself to a create action, aimed at a
        // project this account is not on.
        assertEquals("403 Proyek ini tidak tersedia untuk akun Anda.", call("PATCH", "/api/projects/" + AUDIT, edit.put("action", "create")));
        // A task ID used as a project ID finds no project.
        assertEquals("404 Proyek tidak ditemukan.", call("GET", "/api/mobile/projects/" + TALK, null));
        // A staff account calling the admin route is refused even with an empty body.
        assertEquals("403 Akun Anda tidak memiliki akses untuk tindakan ini.", call("PATCH", "/api/admin/projects/" + AMDAL, new JSONObject()));
        // An expectedUpdatedAt that is not the project's current one yields 409 on the client link
        // route.
        JSONObject link = new JSONObject().put("projectId", AMDAL).put("clientEmail", "baru@klien.example").put("expectedUpdatedAt", "2026-01-01");
        assertEquals("409 Data proyek sudah diubah orang lain. Muat ulang proyek, lalu coba lagi.", call("POST", "/api/staff/project-client", link));
        // With the project's current timestamp the conflict check passes, and linking a team email
        // as client is refused with 400.
        assertEquals("400 Email ini milik akun tim Meridian, bukan client.", call("POST", "/api/staff/project-client",
                link.put("clientEmail", "sari.wulandari@meridian.example").put("expectedUpdatedAt", portal.find("projects", "id", AMDAL).getString("updated_at"))));
    }

    @Test public void staffLinksANewClientWhoThenSignsInAndSeesTheProject() throws Exception {
        signIn("budi.santoso@meridian.example");
        device.tap("Proyek").tap("Perizinan UKL-UPL Gudang Bekasi").tap("Daftarkan / tautkan client");
        // An address with nothing after the @ is refused and the project detail is not reached.
        device.type("Email client", "rudi.hartono@").tap("Simpan");
        assertShows("Email tidak valid");
        // The mixed-case address is saved in lower case, as the reopened dialog shows.
        device.type("Email client", "Rudi.Hartono@gudangbekasi.example").tap("Simpan");
        assertShows("Detail proyek");
        device.tap("Daftarkan / tautkan client");
        assertShows("[input Email client: rudi.hartono@gudangbekasi.example]");
        device.back();
        // After switching to the newly linked client, the list shows that project and not one the
        // client is not linked to.
        switchTo(this, "rudi.hartono@gudangbekasi.example");
        assertShows("Perizinan UKL-UPL Gudang Bekasi");
        assertFalse(device.show().contains("Penyusunan AMDAL"));
    }

    @Test public void adminChangesProjectSettings() throws Exception {
        signIn("rina.kartika@meridian.example");
        device.tap("Proyek").tap("Kajian Teknis Air Limbah").tap("Pengaturan proyek");
        device.pick("active").type("Lokasi proyek", "Karawang Barat").type("Email client", "yusuf.hakim@nusantara.example");
        device.tap("Pilih staf / PIC").tap("Budi Santoso (budi.santoso@meridian.example)").tap("Selesai");
        device.tap("Tampilkan pada pengalaman website").tap("Simpan");
        assertShows("Berjalan · Karawang Barat");
        device.tap("Pengaturan proyek");
        assertShows("[x] Tampilkan pada pengalaman website");
        assertShows("[input Email client: yusuf.hakim@nusantara.example]");
        // The second save changes only the location, so every other setting must survive a round
        // trip through the form.
        device.type("Lokasi proyek", "Karawang").tap("Simpan");
        JSONObject project = portal.find("projects", "id", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0005");
        // The second save kept the staff picked in the first, read back from the comma-separated list.
        assertEquals("[\"budi.santoso@meridian.example\"]", project.getJSONArray("staff_emails").toString());
        assertEquals("yusuf.hakim@nusantara.example", project.getString("client_email"));
        assertTrue(project.getBoolean("publish_experience"));
        // Deactivating this staff record in the portal makes any later assignment of it invalid.
        portal.find("staff_records", "email", "sari.wulandari@meridian.example").put("active", false);
        JSONObject settings = new JSONObject().put("status", "active").put("assignedStaff", new JSONArray().put("sari.wulandari@meridian.example"))
                .put("clientEmail", "").put("location", "").put("publishExperience", false).put("expectedUpdatedAt", project.getString("updated_at"));
        String path = "/api/admin/projects/" + project.getString("id");
        assertEquals("400 Staf tidak dikenal atau tidak aktif: sari.wulandari@meridian.example", call("PATCH", path, settings));
        // settings still holds the inactive staff, yet the status error is returned, so status is
        // checked before the staff list.
        assertEquals("400 Status proyek tidak dikenal.", call("PATCH", path, settings.put("status", "x")));
        // Status, staff and timestamp are now all wrong and 409 is returned, so the conflict check
        // comes before field checks.
        assertEquals("409 Data proyek sudah diubah orang lain. Muat ulang proyek, lalu coba lagi.", call("PATCH", path, settings.put("expectedUpdatedAt", "x")));
        // The newest feed entry is a project notice for the staff member assigned in the app.
        JSONArray feed = portal.table("feed");
        assertEquals("budi.santoso@meridian.example project", feed.getJSONObject(feed.length() - 1).getString("recipient") + " " + feed.getJSONObject(feed.length() - 1).getString("kind"));
    }

    @Test public void teamSavesAProjectDocumentAsPdf() throws Exception {
        signIn("budi.santoso@meridian.example");
        device.tap("Proyek").tap("Penyusunan AMDAL Pabrik Cikarang").tap("Dokumen proyek");
        assertShows("Draft ANDAL Bab I-III\nPenyusunan AMDAL Pabrik Cikarang\nVersi 1 · Draft");
        assertFalse(device.show().contains("SOP Keuangan Final"));
        // A temporary file is handed to the save dialog as the destination, and PDFBox reads the
        // written PDF's text back from it.
        File saved = File.createTempFile("KA-AMDAL", ".pdf");
        device.tap("Simpan PDF").file(saved.getPath());
        assertShows("PDF berhasil disimpan.");
        try (PDDocument pdf = Loader.loadPDF(saved)) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Kerangka Acuan AMDAL"));
        }
    }

    @Test public void clientSeesOnlyPublishedDocumentsOfTheirProjects() {
        signIn("andi.wijaya@sejahtera.example");
        device.tap("Akun").tap("Dokumen saya");
        assertShows("Kerangka Acuan AMDAL");
        // Only published documents appear; a draft of a linked project and documents of unlinked
        // projects do not.
        assertShows("Formulir UKL-UPL\nPerizinan UKL-UPL Gudang Bekasi\nVersi 1 · Dipublikasikan");
        assertFalse(device.show().contains("Draft ANDAL"));
        assertFalse(device.show().contains("Laporan Temuan Audit"));
        // Asking for the draft's file directly is refused too, so the rule holds beyond the list.
        assertEquals("403 Dokumen tidak tersedia untuk akun ini.", call("GET", "/api/project-documents/" + DRAFT + "/file?download=1", null));
        assertEquals("403 Proyek ini tidak tersedia untuk akun Anda.", call("GET", "/api/mobile/projects/" + AUDIT, null));
        device.tap("Proyek").tap("Penyusunan AMDAL Pabrik Cikarang");
        // For a client the project detail offers neither stage creation nor stage updates.
        assertFalse(device.show().contains("Tambah tahap pekerjaan"));
        assertFalse(device.show().contains("Perbarui tahap"));
    }
}
