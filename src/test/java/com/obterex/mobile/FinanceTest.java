package com.obterex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1-13 of the expense and reimbursement workspace (shared/jobs/finance.md). */
public class FinanceTest extends AppTest {
    static final String BUDI = "budi.santoso@meridian.example", SARI = "sari.wulandari@meridian.example",
            HENDRA = "hendra.gunawan@meridian.example", RINA = "rina.kartika@meridian.example";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void staffSeesTheirLedgerWithWeeklyRecap() {
        open(BUDI);
        assertShows("Biaya tercatat");
        assertShows("Rp 970.000");
        assertShows("Tercatat dibayar");
        assertShows("Pengajuan saat ini untuk Jumat ");
        assertShows("Jumat 2026-12-04");
        assertShows("Sudah dibayar Rp 185.000");
        assertShows("Uji sampel air di laboratorium");
        assertFalse(device.show().contains("Hotel dua malam"));
        device.tap("Muat ulang");
        assertShows("Catatan biaya proyek");
    }

    @Test public void staffRecordsAnExpenseWithACameraPhotoAndClaimsItFromTheDialog() throws Exception {
        open(BUDI);
        fill("Catat biaya", "175000", "Makan siang tim survei");
        device.tap("Foto struk").file(photo("kamera.jpg", Bitmap.CompressFormat.JPEG));
        assertShows("Foto struk terlampir.");
        device.tap("Simpan biaya").tap("Simpan");
        assertShows("Biaya berhasil dicatat.");
        assertShows("Ajukan penggantian untuk biaya Rp 175.000 ini?");
        JSONObject saved = last("expenses");
        assertEquals("image/jpeg", saved.getString("receipt_content_type"));
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "kamera.jpg").toPath()),
                android.util.Base64.decode(saved.getString("receipt_data"), 0));
        device.tap("Ajukan reimbursement").type("Keperluan penggantian biaya (wajib)", "Survei lapangan").tap("Ajukan");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Keperluan: Survei lapangan");
        assertEquals(saved.getString("id"), last("reimbursements").getString("expense_id"));
    }

    @Test public void staffRecordsAnExpenseWithAPhotoFromTheGallery() throws Exception {
        open(SARI);
        fill("Catat biaya", "82000", "Fotokopi berkas audit");
        device.tap("Pilih dari galeri").file(photo("galeri.png", Bitmap.CompressFormat.PNG));
        assertShows("galeri.png");
        device.tap("Simpan biaya").tap("Simpan");
        assertShows("Biaya berhasil dicatat.");
        device.tap("Nanti");
        assertShows("Fotokopi berkas audit");
        assertEquals("image/png", last("expenses").getString("receipt_content_type"));
    }

    @Test public void staffSubmitsAClaimTogetherWithItsExpense() throws Exception {
        open(BUDI);
        fill("Ajukan reimbursement", "60000", "Parkir dan tol ke Bekasi");
        device.tap("Foto struk").file(photo("tol.jpg", Bitmap.CompressFormat.JPEG));
        device.tap("Kirim pengajuan").tap("Kirim");
        String payout = last("reimbursements").getString("payout_date");
        assertShows("Pengajuan dan struk tersimpan. Jadwal pembayaran Jumat " + payout + ".");
        assertShows("Keperluan: Parkir dan tol ke Bekasi");
    }

    @Test public void staffClaimsASavedExpense() {
        open(BUDI);
        device.tap("Ajukan biaya").tap("Ajukan");
        assertShows("Isi keperluan penggantian biaya");
        device.type("Keperluan penggantian biaya (wajib)", "Uji kualitas air sumur").tap("Ajukan");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Keperluan: Uji kualitas air sumur");
        assertFalse(device.show().contains("[Ajukan biaya]"));
    }

    @Test public void staffCancelsTheirPendingClaimAndReadsItsHistory() {
        open(BUDI);
        device.tap("Batalkan").tap("Batalkan pengajuan");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Dibatalkan");
        assertShows("Cetak draf dokumen UKL-UPL");
        device.tap("Lihat riwayat status reimbursement");
        String history = device.show();
        history = history.substring(history.indexOf("title: Riwayat reimbursement"));
        assertTrue(history, history.indexOf("Dibatalkan") < history.indexOf("Diajukan")
                && history.contains("Cetak draf untuk rapat client"));
    }

    @Test public void userSavesAReceiptToTheDevice() throws Exception {
        open(BUDI);
        device.tap("Simpan bukti biaya");
        File target = new File(folder.getRoot(), "struk-lab.png");
        device.file(target.getPath());
        assertShows("Bukti biaya tersimpan.");
        assertEquals(69, target.length());
    }

    @Test public void anUnconfirmedExpenseSaveIsCheckedWithTheSameRequest() throws Exception {
        open(BUDI);
        fill("Catat biaya", "33000", "Materai dan amplop");
        device.tap("Foto struk").file(photo("materai.jpg", Bitmap.CompressFormat.JPEG));
        device.tap("Simpan biaya");
        int before = count("expenses");
        rotateWhileSending(before, "expenses");
        assertShows("Hasil pencatatan sebelumnya belum terkonfirmasi.");
        device.tap("Pembukuan");
        assertShows("Pencatatan biaya belum terkonfirmasi");
        device.tap("Periksa biaya").tap("Periksa ulang");
        assertShows("Biaya berhasil dicatat.");
        assertEquals(before + 1, count("expenses"));
    }

    @Test public void anUnconfirmedClaimIsCheckedWithTheSameRequest() throws Exception {
        open(BUDI);
        device.tap("Ajukan biaya");
        device.type("Keperluan penggantian biaya (wajib)", "Uji air");
        int before = count("reimbursements");
        rotateWhileSending(before, "reimbursements");
        assertShows("Tindakan reimbursement belum terkonfirmasi");
        device.tap("Periksa tindakan");
        assertShows("Tindakan reimbursement tersimpan.");
        assertEquals(before + 1, count("reimbursements"));
    }

    @Test public void adminSwitchesBetweenTeamSubmissionsAndOwnExpenses() {
        openAsAdmin(HENDRA);
        assertShows("Sari Wulandari · sari.wulandari@meridian.example");
        assertShows("Pengajuan sendiri memerlukan peninjau admin lain.");
        device.tap("Biaya saya");
        assertShows("Legalisir dokumen izin lingkungan");
        assertFalse(device.show().contains("Hotel dua malam audit lapangan"));
        device.tap("Pengajuan tim");
        assertShows("Hotel dua malam audit lapangan");
    }

    @Test public void adminApprovesAndRejectsTeamClaims() {
        openAsAdmin(HENDRA);
        device.tap("Setujui").tap("Setujui");
        assertShows("Isi catatan persetujuan");
        device.type("Catatan persetujuan (wajib)", "Sesuai nota cetak").tap("Setujui");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Catatan keputusan: Sesuai nota cetak");
        device.tap("Tolak").type("Alasan penolakan", "Hotel di atas batas harga").tap("Tolak");
        assertShows("Ditolak");
        assertShows("Catatan keputusan: Hotel di atas batas harga");
        assertShows("Pengajuan sendiri memerlukan peninjau admin lain.");
    }

    @Test public void adminRecordsAPaymentFromThePayoutFriday() {
        openAsAdmin(HENDRA);
        device.tap("Catat bayar").type("Referensi / catatan pembayaran", "Transfer BCA 1612").tap("Catat sudah dibayar");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Catatan keputusan: Transfer BCA 1612");
        assertShows("Rp 425.000");
        assertShows("Sudah dibayar Rp 240.000");
    }

    // ---- helpers -----------------------------------------------------------------------------

    private void open(String email) {
        signIn(email);
        device.tap("Keuangan");
        assertShows("Pembukuan & reimbursement");
    }

    private void openAsAdmin(String email) {
        signIn(email);
        device.tap("Keuangan").tap("Pengeluaran & reimburse");
        assertShows("Pengajuan tim");
    }

    private void fill(String start, String amount, String description) {
        device.tap(start).pick("PRJ-2026-001").pick("Konsumsi")
                .type("Contoh: 125000", amount).type("Kegiatan dan keperluan biaya", description);
    }

    private String photo(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(folder.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2a7f62);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(format, 90, out); }
        return file.getPath();
    }

    /** Confirms the open dialog, waits until the portal stored the record, then rotates. */
    private void rotateWhileSending(int before, String table) throws Exception {
        synchronized (portal) { // the answer waits until the click has run
            ((AlertDialog) device.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < 500 && count(table) == before; i++) Thread.sleep(20);
        assertEquals(before + 1, count(table));
        device.recreate();
    }

    private int count(String table) throws Exception {
        synchronized (portal) { return portal.table(table).length(); }
    }

    private JSONObject last(String table) throws Exception {
        synchronized (portal) { JSONArray rows = portal.table(table); return rows.getJSONObject(rows.length() - 1); }
    }
}
