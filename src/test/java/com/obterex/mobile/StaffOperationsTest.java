/*
 * Exercises attendance and leave from the account menu. Staff clock in and out and request or
 * cancel leave, and an admin approves another member's request in the team view. A periodic
 * refresh is checked against changes in the portal. Checks read the screen text; the portal fake
 * is read for who reviewed a request and edited to change data between refreshes.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class StaffOperationsTest extends AppTest {
    private void openFromAccount(String email) {
        signIn(email);
        device.tap("Akun").tap("Kehadiran dan permohonan cuti");
    }

    @Test public void staffRecordsArrivalAndDeparture() {
        openFromAccount("budi.santoso@meridian.example");
        assertShows("Belum absen masuk");
        device.tap("Absen masuk");
        assertShows("Masuk ");
        assertShows("Belum absen pulang");
        device.tap("Absen pulang");
        assertShows("Pulang ");
        assertFalse(device.show().contains("Belum absen pulang"));
        // Once arrival and departure are both recorded, the arrival button stays disabled.
        assertShows("[Absen masuk (disabled)]");
    }

    @Test public void staffRequestsLeaveAndCancelsIt() {
        openFromAccount("budi.santoso@meridian.example");
        device.tap("Ajukan cuti").pick("Izin")
                .type("Tanggal mulai", "2027-01-11").type("Tanggal selesai", "2027-01-12")
                .tap("Kirim permohonan");
        // The dates are valid here, so the only error is the missing reason.
        assertShows("Alasan cuti wajib diisi.");
        device.type("Tanggal selesai", "2027-01-10").type("Alasan cuti", "Mengurus dokumen keluarga.").tap("Kirim permohonan");
        // An end date before the start date is refused even with every other field filled.
        assertShows("Tanggal selesai tidak boleh sebelum tanggal mulai.");
        device.type("Tanggal selesai", "2027-01-12").tap("Kirim permohonan");
        assertShows("Izin · Menunggu");
        assertShows("11 Jan 2027 – 12 Jan 2027");
        device.tap("Batalkan permohonan").tap("Batalkan");
        assertShows("Izin · Dibatalkan");
    }

    @Test public void adminApprovesAnotherStaffMembersRequestFromTheTeamView() throws Exception {
        openFromAccount("rina.kartika@meridian.example");
        device.tap("Tim");
        assertShows("Sari Wulandari");
        assertShows("Cuti tahunan · Menunggu");
        device.tap("Setujui").tap("Setujui");
        assertShows("Cuti tahunan · Disetujui");
        JSONObject leave = portal.find("leave_requests", "staff_email", "sari.wulandari@meridian.example");
        assertEquals("rina.kartika@meridian.example", leave.getString("reviewed_by"));
    }

    @Test public void refreshRedrawsOnlyWhenSomethingChanged() throws Exception {
        openFromAccount("budi.santoso@meridian.example");
        // Passing 21 seconds with no portal change must leave the very same root view object, so
        // no redraw happened.
        android.view.View before = ((android.view.ViewGroup) device.activity().findViewById(android.R.id.content)).getChildAt(0);
        device.pass(21_000);
        assertEquals(before, ((android.view.ViewGroup) device.activity().findViewById(android.R.id.content)).getChildAt(0));
        // Changing the request's status in the portal gives the next refresh something new, so it
        // redraws with the rejected state.
        portal.find("leave_requests", "staff_email", "budi.santoso@meridian.example").put("status", "rejected");
        device.pass(21_000);
        assertShows("Sakit · Ditolak");
    }
}
