/*
 * Exercises the finance screens and the /api/expenses and /api/staff/operations endpoints. UI
 * tests sign in, move through the Keuangan screens with device, and check the text shown and the
 * rows the portal stores. Rule tests call http directly and read status after each call. Helpers
 * build inputs: photo writes an image file for the pickers, fill starts an expense form, upload
 * builds a multipart body by hand, and act posts a JSON action with a fresh requestId. count, last
 * and rotateWhileSending lock portal while they read its tables; rotateWhileSending recreates the
 * activity once a record is stored, and the recovery tests then expect and resolve an unconfirmed
 * state.
 */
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
    /**
     * Sign-in addresses: BUDI and SARI open the staff ledger through open, HENDRA the team review
     * through openAsAdmin.
     */
    static final String BUDI = "budi.santoso@meridian.example", SARI = "sari.wulandari@meridian.example",
            HENDRA = "hendra.gunawan@meridian.example";
    /**
     * A fresh directory for each test holds the photos and the saved receipt, and is removed after
     * the test.
     */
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
        // That hotel entry appears in the admin's team list but must not appear in this staff
        // ledger.
        assertFalse(device.show().contains("Hotel dua malam"));
        device.tap("Muat ulang");
        assertShows("Catatan biaya proyek");
    }

    /**
     * A camera photo is attached, the expense is saved, and the stored receipt must equal the file
     * byte for byte before the follow-up dialog files a claim for it.
     */
    @Test public void staffRecordsAnExpenseWithACameraPhotoAndClaimsItFromTheDialog() throws Exception {
        open(BUDI);
        fill("Catat biaya", "175000", "Makan siang tim survei");
        device.tap("Foto struk").file(photo("kamera.jpg", Bitmap.CompressFormat.JPEG));
        assertShows("Foto struk terlampir.");
        device.tap("Simpan biaya").tap("Simpan");
        assertShows("Biaya berhasil dicatat.");
        // The typed 175000 comes back with dots as thousands separators in the dialog's question.
        assertShows("Ajukan penggantian untuk biaya Rp 175.000 ini?");
        JSONObject saved = last("expenses");
        assertEquals("image/jpeg", saved.getString("receipt_content_type"));
        // Base64 flag 0 is DEFAULT, which decodes the stored receipt_data back into the raw bytes
        // compared with the file.
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "kamera.jpg").toPath()),
                android.util.Base64.decode(saved.getString("receipt_data"), 0));
        device.tap("Ajukan reimbursement").type("Keperluan penggantian biaya (wajib)", "Survei lapangan").tap("Ajukan");
        assertShows("Tindakan reimbursement tersimpan.");
        assertShows("Keperluan: Survei lapangan");
        // The claim filed from the dialog points at the expense just saved.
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
        // The payout Friday is read back from the stored claim, so the test does not compute the
        // date itself.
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
        // After claiming, that expense no longer offers its claim button.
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
        // Cutting the text at the dialog title keeps earlier screen text out of the order check;
        // the newest status, Dibatalkan, must come before Diajukan.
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
        // The receipt is written to the chosen path and must be exactly 69 bytes long.
        assertEquals(69, target.length());
    }

    /**
     * The expense is stored but the activity is recreated during the save, so the app reports it
     * as unconfirmed; checking it again must find that record, not create a second one.
     */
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
        // Exactly one more row proves the recheck reused the stored record.
        assertEquals(before + 1, count("expenses"));
    }

    /**
     * Same unconfirmed-then-check flow for a claim filed on a saved expense.
     */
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

    /**
     * The admin sees team submissions by default and switches to their own expenses, which need a
     * different admin to review.
     */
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
        // The first "Setujui" opens the form; approving without a note is refused until one is
        // typed.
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
        // After the payment, the totals shown change to the two amounts checked here.
        assertShows("Rp 425.000");
        assertShows("Sudah dibayar Rp 240.000");
    }

    // ---- rules of the portal's finance endpoints ----------------------------------------------

    @Test public void expenseUploadChecksItsFieldsAndReceiptAndReplaysARepeatedRequest() throws Exception {
        as(BUDI);
        // A short byte array used as the receipt in these checks.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3};
        // These bytes sent with the type image/png are answered 422, while the same bytes as
        // image/jpeg are accepted further down.
        upload(jpeg, "image/png");
        assertEquals(422, status);
        // 8 * 1024 * 1024 + 1 is 8,388,609 bytes, one past 8 MiB; only the first three bytes are
        // copied from jpeg and the rest stay zero.
        byte[] big = new byte[8 * 1024 * 1024 + 1];
        System.arraycopy(jpeg, 0, big, 0, 3);
        upload(big, "image/jpeg");
        assertEquals(422, status);
        // With no receipt part at all the request is a 400 rather than a 422.
        upload(null, null);
        assertEquals(400, status);
        // Each call below changes one default field: an unknown category, an impossible date, an
        // amount with a dot, and another project, which gives 403 instead of 400.
        upload(jpeg, "image/jpeg", "category", "Makan");
        assertEquals(400, status);
        upload(jpeg, "image/jpeg", "expenseDate", "2026-02-30");
        assertEquals(400, status);
        upload(jpeg, "image/jpeg", "amount", "12.500");
        assertEquals(400, status);
        upload(jpeg, "image/jpeg", "projectId", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0002");
        assertEquals(403, status);
        // Counts taken before the first accepted upload measure how many rows the request and its
        // replay add together.
        int expenses = count("expenses"), claims = count("reimbursements");
        JSONObject first = upload(jpeg, "image/jpeg", "requestId", "d2c1e0f4-1111-4a2b-9c3d-000000000001",
                "reimbursementReason", "Parkir");
        assertEquals(200, status);
        // TemporalAdjusters.next is strictly after today in Jakarta time, so a Wednesday gives the
        // Friday two days later and a Friday gives the one seven days later.
        String friday = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Jakarta"))
                .with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.FRIDAY)).toString();
        assertEquals(friday, first.getJSONObject("reimbursement").getString("payout_date"));
        assertEquals("submitted", first.getJSONObject("expense").getString("reimbursement_status"));
        // The same requestId returns the identical reply and adds no second expense or claim.
        JSONObject again = upload(jpeg, "image/jpeg", "requestId", "d2c1e0f4-1111-4a2b-9c3d-000000000001",
                "reimbursementReason", "Parkir");
        assertEquals(first.toString(), again.toString());
        assertEquals(expenses + 1, count("expenses"));
        assertEquals(claims + 1, count("reimbursements"));
        String receipt = "/api/expenses/" + first.getJSONObject("expense").getString("id") + "/receipt";
        // The receipt endpoint returns the raw bytes that were uploaded.
        assertArrayEquals(jpeg, http("GET", receipt, null, null));
        as(SARI);
        // A different staff account gets 403 for the same receipt.
        http("GET", receipt, null, null);
        assertEquals(403, status);
    }

    /**
     * A client account cannot read the ledger and staff cannot read the team scope. The staff
     * pages hold 20 expenses each, and the admin's team view lists five claims.
     */
    @Test public void ledgerIsScopedAndPaged() throws Exception {
        as("andi.wijaya@sejahtera.example");
        http("GET", "/api/staff/operations?scope=mine&page=1", null);
        assertEquals(403, status);
        as(BUDI);
        http("GET", "/api/staff/operations?scope=team&page=1", null);
        assertEquals(403, status);
        // The newest stored receipt is reused as a PNG so the extra uploads pass the receipt
        // check.
        byte[] png = android.util.Base64.decode(last("expenses").getString("receipt_data"), 0);
        // Seventeen new expenses plus the user's existing ones make 21 here: 20 on page 1 with
        // hasMore true and one left on page 2.
        for (int i = 0; i < 17; i++) upload(png, "image/png", "description", "Fotokopi " + i);
        JSONObject page = http("GET", "/api/staff/operations?scope=mine&page=1", null);
        assertEquals(20, page.getJSONArray("expenses").length());
        assertTrue(page.getJSONObject("hasMore").getBoolean("expenses"));
        assertFalse(page.getJSONObject("hasMore").getBoolean("reimbursements"));
        // todayWib is today's date in Asia/Jakarta.
        assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("Asia/Jakarta")).toString(), page.getString("todayWib"));
        page = http("GET", "/api/staff/operations?scope=mine&page=2", null);
        assertEquals(1, page.getJSONArray("expenses").length());
        assertEquals("Taksi ke lokasi survei Cikarang", page.getJSONArray("expenses").getJSONObject(0).getString("description"));
        assertFalse(page.getJSONObject("hasMore").getBoolean("expenses"));
        as(HENDRA);
        page = http("GET", "/api/staff/operations?scope=team&page=1", null);
        assertEquals(5, page.getJSONArray("reimbursements").length());
    }

    /**
     * Status rules of reimbursement actions: ownership (403), validation (400), expectedVersion
     * checks and closed claims (409), a refused status change (422), and replay of a repeated
     * requestId.
     */
    @Test public void reimbursementActionsKeepTheirRules() throws Exception {
        as(BUDI);
        String e3 = "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8b0003", e4 = "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8b0004";
        String r3 = "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8c0003", r5 = "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8c0005";
        // A reason of only a space counts as missing.
        act(400, "submit_reimbursement", "expenseId", e4, "reason", " ");
        act(403, "submit_reimbursement", "expenseId", "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8b0005", "reason", "x");
        act(409, "submit_reimbursement", "expenseId", e3, "reason", "x");
        // A fixed requestId in the body lets the second post be recognised as a repeat; the claim
        // count stays the same.
        String submit = "{\"action\":\"submit_reimbursement\",\"expenseId\":\"" + e4
                + "\",\"reason\":\"Uji air\",\"requestId\":\"d2c1e0f4-2222-4a2b-9c3d-000000000002\"}";
        String claim = http("POST", "/api/staff/operations", submit).getJSONObject("reimbursement").getString("id");
        int claims = count("reimbursements");
        http("POST", "/api/staff/operations", submit);
        assertEquals(200, status);
        assertEquals(claims, count("reimbursements"));
        act(403, "review_reimbursement", "id", r5, "decision", "approved", "decisionReason", "ok", "expectedVersion", 1);
        act(403, "cancel_reimbursement", "id", r5, "expectedVersion", 1);
        // Cancelling with the wrong version fails; version 1 succeeds, and a second cancel, even
        // naming version 2, is refused.
        act(409, "cancel_reimbursement", "id", r3, "expectedVersion", 7);
        act(200, "cancel_reimbursement", "id", r3, "expectedVersion", 1);
        act(409, "cancel_reimbursement", "id", r3, "expectedVersion", 2);
        as(HENDRA);
        act(403, "review_reimbursement", "id", "9d4f2b60-3a1e-4c7d-8b2a-5e6f7a8c0006", "decision", "approved",
                "decisionReason", "ok", "expectedVersion", 1);
        // An unknown decision value or an empty decisionReason is a 400 before any version check.
        act(400, "review_reimbursement", "id", r5, "decision", "maybe", "decisionReason", "ok", "expectedVersion", 1);
        act(400, "review_reimbursement", "id", r5, "decision", "approved", "decisionReason", "", "expectedVersion", 1);
        act(409, "review_reimbursement", "id", r5, "decision", "approved", "decisionReason", "ok", "expectedVersion", 0);
        // Approval with a fixed requestId is posted twice and both posts answer 200.
        String approve = "{\"action\":\"review_reimbursement\",\"id\":\"" + claim + "\",\"decision\":\"approved\","
                + "\"decisionReason\":\"Sesuai\",\"expectedVersion\":1,\"requestId\":\"d2c1e0f4-3333-4a2b-9c3d-000000000003\"}";
        http("POST", "/api/staff/operations", approve);
        assertEquals(200, status);
        http("POST", "/api/staff/operations", approve);
        assertEquals(200, status);
        // Once approved, the claim at version 2 can no longer be rejected (409), and "paid"
        // through review_reimbursement is a 422.
        act(409, "review_reimbursement", "id", claim, "decision", "rejected", "decisionReason", "x", "expectedVersion", 2);
        act(422, "review_reimbursement", "id", claim, "decision", "paid", "decisionReason", "TRF 1", "expectedVersion", 2);
        // An unknown action name is a 400.
        act(400, "dance");
        assertTrue(portal.db.getJSONArray("feed").toString().contains("Reimbursement disetujui"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private void open(String email) {
        // Signs in and opens the staff ledger, waiting for its heading.
        signIn(email);
        device.tap("Keuangan");
        assertShows("Pembukuan & reimbursement");
    }

    private void openAsAdmin(String email) {
        signIn(email);
        // Admins need a second tap to reach the team reimbursement screen.
        device.tap("Keuangan").tap("Pengeluaran & reimburse");
        assertShows("Pengajuan tim");
    }

    private void fill(String start, String amount, String description) {
        // Chooses the project and category, then types into the fields named by their hint text.
        device.tap(start).pick("PRJ-2026-001").pick("Konsumsi")
                .type("Contoh: 125000", amount).type("Kegiatan dan keperluan biaya", description);
    }

    /**
     * Writes a 48 by 32 image of one colour at quality 90 in the given format; try-with-resources
     * closes the stream before the path is handed to the picker.
     */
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
            // Runs the work queued on the main thread while the lock is still held, so the click's
            // effects have started before the portal can answer.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // Polls at most 500 times 20 ms, about ten seconds, for the stored row; the assert then
        // fails if it never arrived.
        for (int i = 0; i < 500 && count(table) == before; i++) Thread.sleep(20);
        assertEquals(before + 1, count(table));
        // The activity is rebuilt only after the record exists, which leaves the app with an
        // unconfirmed result.
        device.recreate();
    }

    private int count(String table) throws Exception {
        // Reads under the portal lock, so a request being stored at that moment is not seen
        // half-written.
        synchronized (portal) { return portal.table(table).length(); }
    }

    private JSONObject last(String table) throws Exception {
        // The newest row is the last one appended to the table.
        synchronized (portal) { JSONArray rows = portal.table(table); return rows.getJSONObject(rows.length() - 1); }
    }

    /** Posts a reimbursement action with a fresh requestId and checks the status. */
    private void act(int expected, String action, Object... fields) throws Exception {
        // A random requestId makes every call a new request, so none is answered as a replay.
        JSONObject body = new JSONObject().put("action", action).put("requestId", java.util.UUID.randomUUID().toString());
        // Fields come in name and value pairs; a trailing unpaired name is ignored, and a pair may
        // replace action or requestId.
        for (int i = 0; i + 1 < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
        JSONObject answer = http("POST", "/api/staff/operations", body.toString());
        // On failure the message shows the whole answer.
        assertEquals(answer.toString(), expected, status);
    }

    /** Posts an expense of Budi's project with the receipt; fields replace the defaults. */
    private JSONObject upload(byte[] receipt, String type, String... fields) throws Exception {
        // Defaults for a valid expense; a fresh requestId each time avoids replays unless a test
        // passes its own.
        JSONObject values = new JSONObject().put("projectId", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0001")
                .put("expenseDate", "2026-12-15").put("category", "Konsumsi").put("amount", "50000")
                .put("description", "Air minum").put("requestId", java.util.UUID.randomUUID().toString());
        // Pairs replace defaults by key; an odd trailing value is ignored.
        for (int i = 0; i + 1 < fields.length; i += 2) values.put(fields[i], fields[i + 1]);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each field becomes its own form-data part, in the order JSONObject returns its keys.
            head.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                    .append(values.getString(key)).append("\r\n");
        }
        // The file part is always named struk.jpg; only the declared Content-Type follows the type
        // argument, and a null receipt leaves the part out.
        if (receipt != null) head.append("--b0undary\r\nContent-Disposition: form-data; name=\"receipt\"; filename=\"struk.jpg\"\r\n")
                .append("Content-Type: ").append(type).append("\r\n\r\n");
        out.write(head.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (receipt != null) out.write(receipt);
        // The CRLF before the closing boundary ends the last part's data without adding to it.
        out.write("\r\n--b0undary--\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The four-argument http returns raw bytes, which are parsed as the JSON answer.
        byte[] answer = http("POST", "/api/expenses", "multipart/form-data; boundary=b0undary", out.toByteArray());
        return new JSONObject(new String(answer, java.nio.charset.StandardCharsets.UTF_8));
    }
}
