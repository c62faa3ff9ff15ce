/*
 * Checks sign-in by emailed code: the code from the portal's outbox reaches the greeting, and a
 * wrong one keeps the code screen.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test public void codeFromTheEmailReachesTheDashboard() {
        assertShows("Email akun");
        signIn("budi.santoso@meridian.example");
        assertShows("Halo, Budi.");
    }

    @Test public void wrongCodeShowsTheServersMessageAndStaysOnTheCodeScreen() {
        device.type("Email akun", "sari.wulandari@meridian.example").tap("Kirim kode verifikasi");
        // Picks whichever of two codes differs from the one sent, so the wrong code never matches
        // by chance.
        String wrong = portal.outbox.get("sari.wulandari@meridian.example").equals("000000") ? "111111" : "000000";
        device.type("Kode verifikasi", wrong).tap("Masuk");
        assertShows("Kode verifikasi salah atau sudah kedaluwarsa.");
        assertShows("Periksa kotak masuk");
        assertFalse(device.show().contains("Halo, "));
    }
}
