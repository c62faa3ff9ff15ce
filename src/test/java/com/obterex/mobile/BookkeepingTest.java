/*
 * Exercises the bookkeeping area in two ways: as an admin tapping through the app, checking the
 * shown figures against the seeded records, and through direct calls to the admin bookkeeping
 * endpoints. Every UI test except the staff test starts from openBooks, and each step relies on
 * the screen the previous tap left, so the order of taps inside a test matters. failOnce replaces
 * the shared portal database so that one save hits a failed read and its outcome stays unknown.
 * The portal and device fields come from AppTest and are shared by all helpers.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import portal.Portal;

/** Bookkeeping (jobs 14-27): an admin in the admin view, against the seeded books and the finance area's claims. */
public class BookkeepingTest extends AppTest {
    /**
     * Seeded manual project-revenue journal entry. The stale-edit test changes its version, and
     * the staff test tries to void it.
     */
    static final String MANUAL_REVENUE = "b0c4e1a2-6d3f-4e5a-8b7c-9d0e1f2a0007";

    /**
     * Admin entry point for the UI tests: it signs in the admin account and opens the books, so
     * the first assertions see the default period.
     */
    private void openBooks() {
        signIn("rina.kartika@meridian.example");
        device.tap("Pembukuan");
    }

    /** The next read of table fails as a server error would, before anything is applied. */
    static void failOnce(Portal portal, String table) throws Exception {
        // A one-element array holds the counter because the anonymous subclass below may only
        // capture effectively final locals. Starting at 1 gives exactly one failure.
        int[] left = {1};
        // The database is re-parsed from its own JSON text into a subclass that keeps the same
        // data and differs only in optJSONArray, so the reads that follow go through the override.
        portal.db = new JSONObject(portal.db.toString()) {
            @Override public JSONArray optJSONArray(String name) {
                // The table name is tested before the counter, so reads of other tables never use
                // up the failure. With left at 1 the test is 1 > 0 and throws once; after that it
                // is 0 > 0 and reads pass through.
                if (name.equals(table) && left[0]-- > 0) throw new IllegalStateException("stand-in fault");
                return super.optJSONArray(name);
            }
        };
    }

    /**
     * Opens the period control (its label starts with "Periode · "), types a YYYY-MM value and
     * applies it. An invalid value leaves the form open with a hint.
     */
    private void month(String value) {
        device.tap("Periode · ").type("YYYY-MM", value).tap("Terapkan");
    }

    /**
     * Checks the headline profit figures, rejects a month 13, then follows one month's cost
     * allocation down to the project's basis and its group weight.
     */
    @Test public void profitAllocationAndBasisFollowTheRecords() {
        openBooks();
        assertShows("Laba sementara · Rp298.475.000");
        assertShows("Rp1.800.000 belum teralokasi.");
        assertShows("Rp67.940.000 biaya perusahaan menunggu klasifikasi.");
        assertShows("[Lengkapi PRJ-2026-004]");
        month("2026-13");
        assertShows("Gunakan format YYYY-MM, misalnya 2026-12.");
        // The period form is still open after the rejection, so the value is typed directly
        // instead of going through month() again.
        device.type("YYYY-MM", "2026-09").tap("Terapkan");
        assertShows("Laba bersih · Rp-21.600.000");
        device.tap("Lihat alokasi");
        assertShows("2026-09 · PRJ-2026-001 · Penyusunan AMDAL Pabrik Cikarang");
        // A weight of 2 out of 4 active weights gives the 50% share, and 50% of the month's cost
        // comes to Rp4.800.000, so that month's cost pool is Rp9.600.000.
        assertShows("Bobot proyek / total bobot aktif · 2 / 4");
        assertShows("Porsi biaya · 50%");
        assertShows("Jumlah · Rp4.800.000");
        device.tap("Lihat dasar proyek");
        assertShows("Sumber nilai · PO disetujui · PO-2026-0001");
        assertShows("Durasi kontrak · 212 hari");
        device.tap("Lihat kriteria kelompok");
        assertShows("Kelompok III · 2×");
    }

    /**
     * Walks a manual entry through record, edit and void, checking that totals and project profit
     * follow each change.
     */
    @Test public void manualTransactionIsRecordedEditedAndVoided() {
        openBooks();
        device.tap("Buku transaksi");
        assertShows("Uang masuk · Rp345.000.000");
        assertShows("Arus kas bersih · Rp317.265.000");
        device.tap("Berikutnya");
        // The second page reports 24 records in total. The Excel test expects the same count of
        // journal rows.
        assertShows("Halaman 2 · 24 catatan");
        assertShows("[Sebelumnya]");
        month("2026-12");
        // The first save leaves out the description, so validation stops it before anything is
        // stored.
        device.tap("Tambah transaksi").pick("PRJ-2026-001").type("Nominal (Rp)", "170000000").tap("Simpan");
        assertShows("Isi uraian transaksi.");
        device.type("Uraian", "Termin 2 penyusunan AMDAL").type("Nomor bukti / invoice", "INV-2026-121").tap("Simpan");
        assertEquals("Pembukuan diperbarui.", ShadowToast.getTextOfLatestToast());
        device.tap("Jenis · Semua jenis").tap("Pendapatan proyek");
        assertShows("Pendapatan proyek · Rp170.000.000");
        device.tap("Ubah transaksi").type("Nominal (Rp)", "175000000").tap("Simpan");
        assertShows("Pendapatan proyek · Rp175.000.000");
        // Voiding takes the entry out of the filtered list and brings the project's recognised
        // revenue back to Rp0.
        device.tap("Ubah transaksi").tap("Batalkan pencatatan").tap("Ya, lanjutkan");
        assertShows("Belum ada data untuk pilihan ini.");
        device.tap("Laba proyek");
        assertShows("Pendapatan diakui · Rp0");
    }

    /**
     * A tax invoice is refused until its number is filled in; once saved, its number and VAT show.
     */
    @Test public void taxInvoiceNeedsItsNumber() {
        openBooks();
        device.tap("Faktur pajak").tap("Tambah faktur pajak").pick("PRJ-2026-002")
                .type("Uraian", "Faktur termin 2 audit pajak").type("Dasar pengenaan pajak (Rp)", "90000000")
                .type("PPN (Rp)", "9900000").tap("Simpan");
        assertShows("Isi nomor faktur pajak.");
        device.type("Nomor faktur pajak (wajib)", "010.000-26.00009012").tap("Simpan");
        assertShows("Nomor faktur pajak · 010.000-26.00009012");
        assertShows("PPN · Rp9.900.000");
    }

    /**
     * Sets a project's contract basis by hand, reverts it to automatic data, then overrides and
     * restores its allocation period.
     */
    @Test public void basisAndPeriodOverridesAreAppliedAndReverted() {
        openBooks();
        // Saving the basis form with neither a value nor a duration is refused.
        device.tap("Lengkapi PRJ-2026-004").tap("Simpan");
        assertShows("Isi nilai atau durasi kontrak, atau gunakan data otomatis.");
        device.type("Nilai kontrak sebelum PPN (Rp)", "300000000").tap("Simpan");
        assertShows("Laba bersih · Rp230.535.000");
        // Once the contract value is entered, the notice that the split is waiting for contract
        // data goes away.
        assertFalse(device.show().contains("Pembagian menunggu data kontrak"));
        String p5 = "PRJ-2026-004 · Kajian Teknis Air Limbah";
        device.tap("Proyek · Semua proyek").tap(p5).tap("Dasar pembagian");
        assertShows("Sumber nilai · Input admin");
        device.tap("Ubah dasar").tap("Gunakan data otomatis").tap("Ya, lanjutkan");
        assertShows("Kelompok · Belum lengkap");
        // A start date after the existing end date is refused. Clearing the end date on the next
        // save makes the period open-ended.
        device.tap("Ubah periode").type("Tanggal mulai alokasi", "2027-03-01").tap("Simpan");
        assertShows("Tanggal akhir mendahului tanggal awal.");
        device.type("Tanggal akhir alokasi", "").tap("Simpan");
        assertShows("Periode alokasi · 2027-03-01 – Terbuka");
        // Outside its months it no longer holds their split back.
        device.tap(p5).tap("Semua proyek").tap("Laba proyek");
        // Net profit is back to the figure from the earlier check, because a project whose period
        // now starts later no longer weighs on these months.
        assertShows("Laba bersih · Rp230.535.000");
        device.tap("Proyek · Semua proyek").tap(p5).tap("Dasar pembagian").tap("Ubah periode").tap("Gunakan jadwal proyek").tap("Ya, lanjutkan");
        // Choosing the project schedule replaces the manual period with the schedule's dates.
        assertShows("Periode alokasi · 2026-10-01 – 2027-02-26");
    }

    /**
     * Approves a claim in the expense workspace and checks that the books' claim list, project
     * costs and journal reflect the decision.
     */
    @Test public void claimsDecidedInTheExpenseWorkspaceShowInTheBooks() {
        openBooks();
        device.tap("Reimbursement");
        assertShows("Diajukan · Rp95.000");
        assertShows("Dibayar · 2026-12-04");
        device.tap("Kelola reimbursement");
        assertShows("Pengajuan tim");
        // The first tap opens the approval form. The second is the form's own confirm button,
        // which needs the required note.
        device.tap("Setujui").type("Catatan persetujuan (wajib)", "Sesuai nota cetak").tap("Setujui");
        assertShows("Tindakan reimbursement tersimpan.");
        device.back();
        assertShows("Disetujui · Rp95.000");
        // The review date is compared with Portal.today(), so the assertion holds on any run date.
        assertShows("Ditinjau · " + Portal.today());
        device.tap("Laba proyek");
        assertShows("Beban langsung · Rp31.020.000");
        assertShows("Laba bersih · Rp-95.000");
        device.tap("Buku transaksi").tap("Sumber · Semua sumber").tap("Reimbursement");
        assertShows("Uang keluar · Rp185.000");
        device.tap("Kelola reimbursement");
        assertShows("Pengajuan tim");
        // Going back from the expense workspace returns to the journal with the reimbursement
        // source filter still applied.
        device.back();
        assertShows("Sumber · Reimbursement");
    }

    /**
     * Saves the report as .xlsx and reads it back with Apache POI. After flooding the journal, it
     * checks that a second export is refused.
     */
    @Test public void excelExportIsARealWorkbookAndRefusesTooLargeReports() throws Exception {
        openBooks();
        File saved = File.createTempFile("pembukuan", ".xlsx");
        device.tap("Unduh Excel").file(saved.getPath());
        assertShows("Laporan Excel berhasil disimpan.");
        try (XSSFWorkbook book = new XSSFWorkbook(saved)) {
            Sheet summary = book.getSheet("Ringkasan");
            // Row index 6 of the summary sheet holds the recognised-revenue label, and its value
            // 345.000.000 equals the money-in total shown in the journal view.
            assertEquals("Pendapatan diakui", summary.getRow(6).getCell(0).getStringCellValue());
            assertEquals(345_000_000, summary.getRow(6).getCell(1).getNumericCellValue(), 0);
            // getLastRowNum is zero-based, so 24 means the sheet fills rows 0 through 24.
            assertEquals(24, book.getSheet("Buku transaksi").getLastRowNum());
        }
        device.tap("Tutup");
        // Writes 5000 one-rupiah office entries straight into the table for one month, which
        // pushes the same report past the export limit.
        for (int i = 0; i < 5000; i++)
            portal.table("books_journal").put(new JSONObject().put("id", Portal.id()).put("kind", "office").put("amount", 1).put("date", "2026-12-01"));
        device.tap("Unduh Excel").file(saved.getPath());
        assertShows("Laporan melebihi kapasitas ekspor. Persempit filter bulan atau proyek.");
        saved.delete();
    }

    /**
     * Covers a save whose reply failed, settled by re-checking with the same data, and an edit
     * refused because the record's version moved on.
     */
    @Test public void unconfirmedSaveIsCheckedAgainAndAStaleEditIsRefused() throws Exception {
        openBooks();
        device.tap("Buku transaksi");
        month("2026-12");
        device.tap("Tambah transaksi").pick("Biaya kantor").type("Uraian", "Kertas dan tinta").type("Nominal (Rp)", "450000");
        // The fault is armed only after the form is filled, so the save's own read of the journal
        // is the one that fails.
        failOnce(portal, "books_journal");
        device.tap("Simpan");
        assertShows("Penyimpanan belum terkonfirmasi. Periksa ulang dengan data yang sama.");
        device.tap("Periksa ulang");
        assertEquals("Pembukuan diperbarui.", ShadowToast.getTextOfLatestToast());
        // Splitting on the row text gives two parts when it appears once, and three if the
        // re-check had recorded the entry twice.
        assertEquals(2, device.show().split("Biaya kantor · Rp450.000").length);

        device.tap("Periode · 2026-12").tap("Semua bulan").tap("Buku transaksi").tap("Jenis · Semua jenis").tap("Pendapatan proyek");
        device.tap("Ubah transaksi");
        // Raising the stored version after the form opened makes the form's version stale, so the
        // save is refused as a concurrent change.
        portal.find("books_journal", "id", MANUAL_REVENUE).put("version", 2);
        device.type("Uraian", "Uang muka AMDAL").tap("Simpan");
        assertShows("Catatan telah diubah atau dibatalkan oleh admin lain. Tutup formulir untuk memuat data terbaru.");
    }

    /**
     * Calls the write endpoint directly to check replay of identical bodies, version increments,
     * conflicts, validation and payroll rules.
     */
    @Test public void writesReplayKeepVersionsAndCheckRoles() throws Exception {
        openBooks();
        // A new journal entry is sent with version 0, and the reply gives it version 1.
        String id = Portal.id(), journal = "{\"action\":\"journal\",\"record\":{\"id\":\"" + id + "\",\"version\":0,\"kind\":\"cash_in\","
                + "\"source\":\"manual\",\"date\":\"2026-12-10\",\"projectId\":null,\"description\":\"Bunga bank\",\"amount\":125000}}";
        JSONObject first = reply("POST", "/api/admin/pembukuan", new JSONObject(journal));
        assertEquals(1, first.getJSONObject("body").getInt("version"));
        // Posting the identical body again returns the same reply, and the listing below still
        // counts one entry.
        assertEquals(first.toString(), reply("POST", "/api/admin/pembukuan", new JSONObject(journal)).toString());
        assertEquals(1, reply("GET", "/api/admin/pembukuan/mobile?section=journal&page=1&kind=cash_in&month=2026-12", null).getJSONObject("body").getInt("total"));
        // Same id and version 0 but a different description: this is not a replay, so it is a 409
        // conflict.
        assertEquals(409, reply("POST", "/api/admin/pembukuan", new JSONObject(journal.replace("Bunga bank", "Bunga"))).getInt("status"));
        // An edit must carry the current version 1, and it returns version 2. Sending another
        // change that still says version 1 is stale and gets 409.
        String edit = journal.replace("\"version\":0", "\"version\":1").replace("125000", "130000");
        assertEquals(2, reply("POST", "/api/admin/pembukuan", new JSONObject(edit)).getJSONObject("body").getInt("version"));
        assertEquals(409, reply("POST", "/api/admin/pembukuan", new JSONObject(edit.replace("130000", "135000"))).getInt("status"));
        // A fresh id with the kind changed to revenue, and nothing else changed, is rejected with
        // 422.
        assertEquals(422, reply("POST", "/api/admin/pembukuan", new JSONObject(journal.replace(id, Portal.id()).replace("cash_in", "revenue"))).getInt("status"));
        assertEquals(400, reply("GET", "/api/admin/pembukuan/mobile?section=results&page=1&month=2026-13", null).getInt("status"));

        // The payroll slip reuses the journal entry's id under a different action.
        String slip = "{\"action\":\"payroll\",\"record\":{\"id\":\"" + id + "\",\"version\":0,\"employee\":\"budi.santoso@meridian.example\","
                + "\"period\":\"2026-10\",\"reference\":\"\",\"paidDate\":\"2026-10-30\",\"base\":9000000,\"allowance\":0,\"bonus\":0,\"employerCost\":720000,\"deductions\":450000}}";
        // Deductions of 9.500.000 exceed the base of 9.000.000 and are rejected. The next line
        // sends the base as a string, which is also rejected.
        assertEquals(422, reply("POST", "/api/admin/pembukuan", new JSONObject(slip.replace("450000", "9500000"))).getInt("status"));
        assertEquals(422, reply("POST", "/api/admin/pembukuan", new JSONObject(slip.replace("9000000", "\"9000000\""))).getInt("status"));
        assertEquals(1, reply("POST", "/api/admin/pembukuan", new JSONObject(slip)).getJSONObject("body").getInt("version"));
        assertEquals("Gaji Budi Santoso periode 2026-10",
                reply("GET", "/api/admin/pembukuan/mobile?section=journal&page=1&kind=payroll&month=2026-10", null).getJSONObject("body").getJSONArray("rows").getJSONObject(0).getString("description"));
        JSONObject cash = reply("GET", "/api/admin/pembukuan/mobile?section=journal&page=1&source=payroll&month=2026-10", null).getJSONObject("body").getJSONObject("totals");
        // Cash out is base minus deductions: 9.000.000 + 0 + 0 − 450.000 = 8.550.000. The employer
        // cost of 720.000 is not part of it.
        assertEquals(8_550_000, cash.getLong("cashOut"));
        // A second slip for the same employee and period is refused even with a new id.
        assertEquals("Gaji sudah tercatat", 422, reply("POST", "/api/admin/pembukuan", new JSONObject(slip.replace(id, Portal.id()))).getInt("status"));
    }

    /**
     * A staff account gets 403 on reading, writing and exporting the books.
     */
    @Test public void staffCannotReadOrWriteTheBooks() throws Exception {
        signIn("budi.santoso@meridian.example");
        assertEquals(403, reply("GET", "/api/admin/pembukuan/mobile?section=payroll&page=1", null).getInt("status"));
        assertEquals(403, reply("POST", "/api/admin/pembukuan", new JSONObject("{\"action\":\"voidJournal\",\"record\":{\"id\":\"" + MANUAL_REVENUE + "\",\"version\":1}}")).getInt("status"));
        assertEquals(403, reply("GET", "/api/admin/pembukuan/export", null).getInt("status"));
    }
}
