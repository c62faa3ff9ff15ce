/*
 * Drives the admin payroll screen end to end. The @Before step signs in and opens it, and each
 * test then taps and types through the device fake. Tests check either the rendered screen text or
 * the rows the portal fake stores. Amounts appear in rupiah with dots as thousands separators, so
 * expected totals are written that way. Some tests also edit the portal mid-test, to make a save
 * fail once or to make an open slip's version stale.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

/** Payroll (jobs 28-32): an admin in the admin view records, pays and voids monthly salaries. */
public class PayrollTest extends AppTest {
    @Before public void openPayroll() {
        signIn("rina.kartika@meridian.example");
        device.tap("Gaji Karyawan");
    }

    /**
     * Counts how often the unpaid label appears on screen. Split with limit -1 keeps trailing
     * empty pieces, so a label at the very end still counts: two labels give three pieces and a
     * result of 2.
     */
    private int unpaid() { return device.show().split("Belum dibayar", -1).length - 1; }

    @Test public void historyShowsTheTotalsOfAllMonths() {
        assertShows("Periode penggajian");
        device.tap("Tampilkan semua bulan");
        assertShows("Riwayat gaji (4)");
        assertShows("Rp47.540.000");
        assertShows("Gaji bersih  Rp42.600.000");
        assertShows("Potongan  Rp1.900.000");
        assertShows("November 2026  •  Dibayar 28 November 2026");
    }

    @Test public void salaryIsRecordedPaidUnpaidAndVoided() throws Exception {
        device.tap("Tambah gaji karyawan").type("Gaji pokok", "12000000").tap("Simpan gaji");
        assertShows("Isi email atau ID karyawan.");
        device.tap("Pilih staf terdaftar").tap("Hendra Gunawan").type("Tunjangan", "2000000")
                .type("Iuran pemberi kerja", "960000").type("Potongan karyawan", "600000");
        // Company cost is base plus allowance plus employer contribution: 12,000,000 + 2,000,000 +
        // 960,000 = 14,960,000. Net pay is base plus allowance minus the employee deduction:
        // 12,000,000 + 2,000,000 − 600,000 = 13,400,000.
        assertShows("Beban perusahaan  Rp14.960.000");
        assertShows("Gaji bersih  Rp13.400.000");
        device.tap("Simpan gaji");
        assertShows("Gaji karyawan tersimpan.");
        assertShows("hendra.gunawan@meridian.example");
        int before = unpaid();
        device.tap("Lihat dan ubah slip").tap("Pilih tanggal bayar").tap("OK").type("Nomor slip / bukti bayar", "SLIP-HG-01").tap("Simpan gaji");
        assertShows("Gaji karyawan tersimpan.");
        // Paying one recorded salary lowers the unpaid count by exactly one; marking it unpaid
        // again restores the count.
        assertEquals(before - 1, unpaid());
        assertNotNull(portal.find("feed", "title", "Gaji dibayar"));
        assertEquals("hendra.gunawan@meridian.example", portal.find("feed", "title", "Gaji dibayar").getString("recipient"));
        device.tap("Lihat dan ubah slip").tap("Tandai belum dibayar").tap("Simpan gaji");
        assertEquals(before, unpaid());
        device.tap("Lihat dan ubah slip").tap("Batalkan pencatatan gaji").tap("Ya, batalkan");
        assertShows("Pencatatan gaji dibatalkan.");
        assertFalse(device.show().contains("hendra.gunawan@meridian.example"));
    }

    @Test public void unconfirmedSaveIsConfirmedAgainAndAStaleSlipIsRefused() throws Exception {
        device.tap("Tambah gaji karyawan").type("Karyawan", "EMP-0042").type("Gaji pokok", "7000000");
        BookkeepingTest.failOnce(portal, "books_payroll");
        device.tap("Simpan gaji");
        assertShows("Penyimpanan belum dikonfirmasi");
        device.tap("Konfirmasi kembali");
        assertShows("Gaji karyawan tersimpan.");
        // Two pieces means the ID appears once, unless it ends the text, so confirming again did
        // not add a second record.
        assertEquals(2, device.show().split("EMP-0042").length);
        device.tap("Lihat dan ubah slip");
        // Raising the stored version behind the app's back makes the open slip outdated, so the
        // next save is refused.
        portal.find("books_payroll", "employee", "EMP-0042").put("version", 5);
        device.type("Bonus / lembur", "500000").tap("Simpan gaji");
        assertShows("Catatan telah diubah atau dibatalkan oleh admin lain.");
        device.tap("Muat ulang riwayat");
        assertShows("Riwayat gaji");
    }
}
