/*
 * Covers the service catalogue and purchase orders: browsing and search, orders placed by a client
 * or by an admin, drafts kept across recreation, catalogue changes reviewed before submit,
 * submissions that stay unconfirmed under rate limiting or duplicate content, history paging, the
 * PDF, and the server's validation, replay and ownership rules. UI tests open the order form
 * through form and fill. API tests build bodies with po and check replies with fails. newest and
 * told read the shared portal tables to confirm what was stored and who was notified.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs J1-J10 of the service catalogue and purchase orders, and the rules they rest on. */
public class CommerceTest extends AppTest {
    /**
     * A client account and an admin account.
     */
    static final String ANDI = "andi.wijaya@sejahtera.example", HENDRA = "hendra.gunawan@meridian.example";

    /** Signs in, opens the Jasa tab and the PO form of the first package of the service found by search. */
    private void form(String email, String search) {
        signIn(email);
        device.tap("Jasa").type("Cari jasa", search).tap("Lihat jasa").tap("Buat Purchase Order");
    }

    private void fill(String name, String company) {
        device.type("Nama PIC / client", name).type("Nama perusahaan", company);
    }

    /**
     * Assumes new orders are appended at the end of the table. On an empty table,
     * getJSONObject(-1) throws.
     */
    private JSONObject newest() throws Exception {
        JSONArray rows = portal.table("purchase_orders");
        return rows.getJSONObject(rows.length() - 1);
    }

    /** The accounts whose activity feed got a purchase_order item for the order, in order. */
    private String told(JSONObject order) throws Exception {
        // Each recipient is followed by a space, so expected strings end with one.
        StringBuilder out = new StringBuilder();
        JSONArray feed = portal.table("feed");
        for (int i = 0; i < feed.length(); i++) {
            JSONObject item = feed.getJSONObject(i);
            if (item.getString("kind").equals("purchase_order") && item.getString("resource_id").equals(order.getString("id")))
                out.append(item.getString("recipient")).append(' ');
        }
        return out.toString();
    }

    /**
     * Matches only the start of "status message", so a test can give just the status or the start
     * of the error text.
     */
    private void fails(String expected, JSONObject body) {
        String answer = call("POST", "/api/purchase-orders", body);
        assertTrue(expected + " <> " + answer, answer.startsWith(expected));
    }

    /** A valid PO body for Andi, with some fields replaced. */
    private static JSONObject po(Object... replace) throws Exception {
        // A valid default: subtotal 35.000.000 at 11% tax. Every call draws a new idempotency key,
        // so separate po() calls count as separate submissions unless the test reuses one body.
        JSONObject body = new JSONObject().put("serviceSlug", "ukl-upl").put("packageName", "UKL-UPL Dasar")
                .put("clientEmail", ANDI).put("clientName", "Andi Wijaya").put("clientCompany", "PT Klien Sejahtera")
                .put("clientPhone", "").put("clientAddress", "").put("scope", "Identifikasi dampak; Matriks UKL-UPL")
                .put("subtotal", 35000000).put("taxPercent", 11).put("targetStartDate", "2027-01-04").put("notes", "")
                .put("idempotencyKey", UUID.randomUUID().toString());
        // Arguments are read as name, value pairs that overwrite the defaults through put. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replace.length; i += 2) body.put((String) replace[i], replace[i + 1]);
        return body;
    }

    @Test public void j1j2BrowseSearchAndOpenAServicesPackages() throws Exception {
        signIn("yusuf.hakim@nusantara.example");
        device.tap("Jasa");
        assertShows("Jasa Radiant");
        assertShows("Rp150.000.000 – Rp450.000.000");
        assertShows("Estimasi durasi: 2–3 bulan");
        device.type("Cari jasa", "ppn");
        assertShows("Audit Kepatuhan Pajak");
        assertFalse(device.show().contains("Penyusunan UKL-UPL"));
        device.type("Cari jasa", "tidak ada");
        assertShows("Jasa tidak ditemukan. Coba kata pencarian lain.");
        device.type("Cari jasa", "amdal").tap("Lihat jasa");
        assertShows("Paket jasa");
        assertShows("Rp185.000.000 · estimasi awal");
        assertShows("Nilai jasa setelah diskusi");
        assertShows("Kawasan industri, pabrik");
        assertShows("• Pendampingan sidang komisi");
        assertShows("• Persetujuan lingkungan");
        device.tap("Kembali").tap("Riwayat PO");
        assertShows("Belum ada Purchase Order");
        // Emptying the services table makes the picker show the empty-catalogue message.
        portal.db.put("services", new JSONArray());
        device.tap("Pilih jasa");
        assertShows("Belum ada jasa yang tersedia.");
    }

    @Test public void j3ClientOrdersAPackageAndAdminsHearOfIt() throws Exception {
        form(ANDI, "UKL");
        assertShows("Akun client");
        assertShows("[input Target mulai pekerjaan: ");
        device.tap("Buat Purchase Order");
        assertShows("Lengkapi nama client, perusahaan, dan ruang lingkup minimal 10 karakter.");
        fill("Andi Wijaya", "PT Klien Sejahtera");
        // 11.5% of 35.000.000 is 4.025.000, so the total is 39.025.000.
        device.type("Pajak (%)", "11.5");
        assertShows("Total PO  Rp39.025.000");
        device.tap("Buat Purchase Order");
        JSONObject order = newest();
        assertShows("Detail PO");
        assertShows(order.getString("po_number"));
        assertShows("Diajukan");
        assertShows("Pajak 11.5%: Rp4.025.000");
        assertShows("Total  Rp39.025.000");
        assertEquals(ANDI, order.getString("created_by"));
        // For an order from the client, two admin accounts are notified, in this order.
        assertEquals("rina.kartika@meridian.example hendra.gunawan@meridian.example ", told(order));
    }

    @Test public void j4AdminOrdersForARegisteredClientOnly() throws Exception {
        form(HENDRA, "SOP");
        assertShows("Gunakan email client yang sudah terdaftar pada website Radiant.");
        device.type("Email akun client", "orang.baru@contoh.example");
        fill("Yusuf Hakim", "PT Nusantara Logistik");
        device.tap("Buat Purchase Order");
        assertShows("Email orang.baru@contoh.example belum terdaftar pada website Radiant. Periksa kembali data pengajuan.");
        // The email is accepted despite surrounding spaces and mixed case, and the detail shows it
        // in lower case.
        device.type("Email akun client", " Yusuf.Hakim@Nusantara.example ").tap("Buat Purchase Order");
        assertShows("Detail PO");
        assertShows("yusuf.hakim@nusantara.example");
        JSONObject order = newest();
        assertEquals(HENDRA, order.getString("created_by"));
        // For an order placed by an admin, another admin and the client are notified, but not the
        // admin who created it.
        assertEquals("rina.kartika@meridian.example yusuf.hakim@nusantara.example ", told(order));
    }

    @Test public void j5DraftIsKeptResumedAndReplaced() throws Exception {
        form(ANDI, "UKL");
        device.type("Nama PIC / client", "Andi Draft").tap("Kembali");
        assertShows("Draft Purchase Order");
        // The draft survives activity recreation and the form reopens with the typed name.
        device.recreate().tap("Lanjutkan draft");
        assertShows("[input Nama PIC / client: Andi Draft]");
        device.tap("Kembali").type("Cari jasa", "UKL").tap("Lihat jasa").tap("Buat Purchase Order");
        assertShows("[input Nama PIC / client: Andi Draft]");
        // Opening another service's form while a draft exists asks before replacing the draft; the
        // new form is empty.
        device.tap("Kembali").type("Cari jasa", "SOP").tap("Lihat jasa").tap("Buat Purchase Order");
        assertShows("Buka draft PO baru?");
        device.tap("Buka draft baru");
        assertShows("Penyusunan SOP Keuangan");
        assertShows("[input Nama PIC / client: ]");
    }

    @Test public void j6CatalogueChangeIsReviewedBeforeSubmitting() throws Exception {
        form(ANDI, "UKL");
        fill("Andi Wijaya", "PT Klien Sejahtera");
        // The web administration raises the package price while the draft is open.
        JSONObject pack = portal.find("services", "slug", "ukl-upl").getJSONArray("packages").getJSONObject(0);
        // The package price is raised after the form opened. The submit stops for review and
        // creates no order.
        pack.put("basePrice", 38000000);
        int before = portal.table("purchase_orders").length();
        device.tap("Buat Purchase Order");
        assertShows("Tinjau perubahan paket");
        assertShows("Harga awal terbaru: Rp38.000.000");
        assertEquals(before, portal.table("purchase_orders").length());
        device.tap("Sudah ditinjau");
        assertShows("Paket terbaru sudah ditinjau.");
        // After review the form keeps the typed 35.000.000, and the order is stored with that
        // subtotal.
        assertShows("[input Nilai jasa sebelum pajak (Rp): 35000000]");
        device.tap("Buat Purchase Order");
        assertShows("Detail PO");
        assertEquals(35000000, newest().getLong("subtotal"));
    }

    @Test public void j7aResendingTheSameSubmissionGivesOnePo() throws Exception {
        form(ANDI, "UKL");
        // Three direct submissions, each with its own key, use up the client's allowance, so the
        // form's fourth submission is rate limited and stays unconfirmed.
        for (int i = 0; i < 3; i++) assertTrue(call("POST", "/api/purchase-orders", po("notes", "PO " + i)).startsWith("200 "));
        fill("Andi Wijaya", "PT Klien Sejahtera");
        device.tap("Buat Purchase Order");
        assertShows("Terlalu banyak pengajuan PO. Tunggu satu menit lalu coba kembali. Hasil belum terkonfirmasi.");
        assertShows("Pengajuan belum terkonfirmasi");
        // While the submission is unconfirmed, the form fields are disabled.
        assertShows("[input Nama PIC / client: Andi Wijaya (disabled)]");
        int before = portal.table("purchase_orders").length();
        // A minute later (the stand-in's clock is the real one): Andi's recent submissions age out.
        JSONArray sent = portal.db.getJSONObject("po_rate").getJSONArray(ANDI);
        // Moving every recorded submission time back 61 seconds, more than a minute, puts them
        // outside the rate window.
        for (int i = 0; i < sent.length(); i++) sent.put(i, sent.getLong(i) - 61_000);
        device.tap("Kirim ulang pengajuan yang sama");
        assertShows("Periksa pengajuan yang sama?");
        device.tap("Periksa / kirim ulang");
        assertShows("Detail PO");
        assertShows(newest().getString("po_number"));
        // The resend creates exactly one new order.
        assertEquals(before + 1, portal.table("purchase_orders").length());
    }

    @Test public void j7bUnconfirmedSubmissionIsMatchedFromTheHistory() throws Exception {
        form(ANDI, "UKL");
        fill("Andi Wijaya", "PT Klien Sejahtera");
        device.tap("Buat Purchase Order");
        String number = newest().getString("po_number");
        device.tap("Kembali").tap("Daftar jasa").type("Cari jasa", "UKL").tap("Lihat jasa").tap("Buat Purchase Order");
        fill("Andi Wijaya", "PT Klien Sejahtera");
        device.tap("Buat Purchase Order");
        // The same content sent a second time is reported as already recorded under the first
        // order's number.
        assertShows("sudah tercatat (" + number + "). Periksa riwayat PO. Hasil belum terkonfirmasi.");
        device.tap("Periksa riwayat PO");
        assertShows("Pengajuan perlu diperiksa");
        device.tap("Lihat PO");
        assertShows("PO sesuai dengan isi pengajuan yang belum terkonfirmasi.");
        // Marking the submission as saved clears both the pending check and the draft.
        device.tap("Tandai pengajuan ini sudah tersimpan").tap("Sudah tersimpan");
        assertFalse(device.show().contains("PO sesuai dengan isi"));
        device.tap("Kembali");
        assertFalse(device.show().contains("Pengajuan perlu diperiksa"));
        assertFalse(device.show().contains("Draft Purchase Order"));
    }

    @Test public void j8HistorySearchFilterAndPages() {
        signIn(HENDRA);
        device.tap("Jasa").tap("Riwayat PO");
        // 12 orders on 2 pages means a page holds at least 6 and fewer than 12.
        assertShows("12 PO · Halaman 1 dari 2");
        assertShows("PO-2026-0012");
        device.tap("Berikutnya");
        assertShows("12 PO · Halaman 2 dari 2");
        assertShows("PO-2026-0002");
        // A company name typed into the number search, together with the approved filter, narrows
        // the list to 2 orders.
        device.type("Cari nomor PO", "toko maju").pick("Disetujui").tap("Terapkan filter");
        assertShows("2 PO · Halaman 1 dari 1");
        assertShows("PO-2026-0002");
        assertShows("Rp27.750.000");
    }

    @Test public void j9j10PoDetailWithHistoryAndItsPdf() throws Exception {
        signIn(ANDI);
        device.tap("PO saya");
        // The client sees only its own 6 orders, with no other company's.
        assertShows("6 PO · Halaman 1 dari 1");
        assertFalse(device.show().contains("CV Toko Maju"));
        device.type("Cari nomor PO", "PO-2026-0001").tap("Terapkan filter").tap("Lihat PO");
        assertShows("Disetujui");
        assertShows("AMDAL Standar");
        assertShows("Target mulai: 01 Sep 2026");
        // 11% of 185.000.000 is 20.350.000, which gives the total 205.350.000 checked in the PDF.
        assertShows("Pajak 11%: Rp20.350.000");
        assertShows("Timeline PO");
        assertShows("Kontrak ditandatangani 25 Agustus 2026.");
        assertShows("Dalam review · Disetujui");
        assertShows("rina.kartika@meridian.example");
        assertShows("Diterima server email");
        File file = File.createTempFile("po-", ".pdf");
        device.tap("Simpan PDF Purchase Order").file(file.getPath());
        assertShows("PDF berhasil disimpan.");
        // Loads the saved file with PDFBox and checks the extracted text for the title, status and
        // total.
        try (PDDocument pdf = Loader.loadPDF(file)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("PURCHASE ORDER PO-2026-0001") && text.contains("Status: Disetujui")
                    && text.contains("Total: Rp205.350.000"));
        }
        file.delete();
    }

    @Test public void catalogueRevisionFollowsItsContent() throws Exception {
        signIn(ANDI);
        String first = reply("GET", "/api/mobile/services", null).getJSONObject("body").getString("revision");
        // The revision is 64 lowercase hex characters. It stays the same across reads and changes
        // when the catalogue content changes.
        assertTrue(first.matches("[0-9a-f]{64}"));
        assertEquals(first, reply("GET", "/api/mobile/services", null).getJSONObject("body").getString("revision"));
        portal.find("services", "slug", "amdal").put("priceNote", "Harga baru.");
        assertNotEquals(first, reply("GET", "/api/mobile/services", null).getJSONObject("body").getString("revision"));
        String edit = call("PATCH", "/api/services/amdal", new JSONObject().put("priceNote", "x"));
        // A client may not edit a service.
        assertTrue(edit, edit.startsWith("403"));
    }

    @Test public void creationRulesAndIdempotentReplay() throws Exception {
        signIn(ANDI);
        // Each failing body changes one field of an otherwise valid order.
        fails("404 Jasa tidak ditemukan", po("serviceSlug", "tidak-ada"));
        fails("404 Paket jasa tidak ditemukan", po("packageName", "Paket Lain"));
        fails("403", po("clientEmail", "dewi.lestari@tokomaju.example"));
        fails("422 Ruang lingkup", po("scope", "pendek"));
        // A non-whole subtotal, a tax with three decimals and 30 February are each refused with
        // 422.
        fails("422 Nilai jasa", po("subtotal", 5000.5));
        fails("422 Pajak", po("taxPercent", 11.555));
        fails("422 Tanggal", po("targetStartDate", "2027-02-30"));
        fails("400", po("idempotencyKey", "pendek"));
        int before = portal.table("purchase_orders").length();
        // 999 × 11.5% = 114.885, which is stored as 115 tax and a 1114 total.
        JSONObject body = po("subtotal", 999, "taxPercent", 11.5);
        JSONObject made = reply("POST", "/api/purchase-orders", body).getJSONObject("body");
        // The same body with the same key returns the same order id, and only one row is added.
        assertEquals(made.getString("id"), reply("POST", "/api/purchase-orders", body).getJSONObject("body").getString("id"));
        assertEquals(before + 1, portal.table("purchase_orders").length());
        JSONObject order = reply("GET", "/api/purchase-orders/" + made.getString("id"), null).getJSONObject("body").getJSONObject("order");
        assertEquals(115, order.getLong("tax_amount"));
        assertEquals(1114, order.getLong("total_amount"));
        assertEquals("2027-01-04", order.getString("target_start_date"));
        // A fresh key with the same content is refused with 409.
        fails("409", po("subtotal", 999, "taxPercent", 11.5));
    }

    @Test public void aClientSeesOnlyItsOwnOrders() throws Exception {
        signIn(ANDI);
        // Page 7 is out of range and comes back as page 1 of the client's 6 orders.
        JSONObject list = reply("GET", "/api/purchase-orders?q=&status=&page=7", null).getJSONObject("body");
        assertEquals(6, list.getInt("total"));
        assertEquals(1, list.getInt("page"));
        String dewis = portal.find("purchase_orders", "po_number", "PO-2026-0002").getString("id");
        // Another client's order is refused for both its detail and its PDF. An unknown id gives
        // 404 and an unknown status filter gives 400.
        assertTrue(call("GET", "/api/purchase-orders/" + dewis, null).startsWith("403"));
        assertTrue(call("GET", "/api/purchase-orders/" + dewis + "/pdf", null).startsWith("403"));
        assertTrue(call("GET", "/api/purchase-orders/" + UUID.randomUUID(), null).startsWith("404"));
        assertTrue(call("GET", "/api/purchase-orders?q=&status=lain&page=1", null).startsWith("400"));
    }
}
