/*
 * Checks the staff member's own profile screen against the portal's staff_profiles row, which
 * stored() reads afresh for each assertion. Each successful save raises the row's version by one.
 * A save carrying an older version is refused until the profile is reloaded. The second test also
 * checks that typed fields survive activity recreation and that refused saves leave the version
 * unchanged. A client account has neither the menu row nor server access.
 */
package com.obterex.mobile;

import static com.obterex.mobile.NotificationsTest.BUDI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

/** A staff member's own profile: identity, photo and payout bank account (U1). */
public class StaffProfileTest extends AppTest {
    private JSONObject stored() throws Exception { return portal.find("staff_profiles", "email", BUDI); }

    private void open() {
        signIn(BUDI);
        device.tap("Akun").tap("Profil staf");
        assertShows("Bank Mandiri");
    }

    @Test public void staffSavesIdentityPhotoAndBankAccount() throws Exception {
        open();
        File photo = File.createTempFile("foto", ".png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB), "png", photo);
        device.type("Nama bank", "Bank BCA").type("Nomor rekening", "5410987654").tap("Pilih foto profil").file(photo.getPath());
        assertShows("Foto siap disimpan.");
        device.tap("Simpan profil");
        assertShows("Profil tersimpan.");
        // The seeded row is at version 3, so one save gives 4 and the photo removal below gives 5.
        assertEquals(4, stored().getInt("version"));
        assertEquals("5410987654", stored().getString("accountNumber"));
        assertTrue(stored().getString("photo").startsWith("/9j/"));
        JSONObject item = portal.find("feed", "recipient", "rina.kartika@meridian.example");
        // The admin's feed note masks the new account number: six of its ten digits become dots
        // and the last four, 7654, stay.
        assertEquals("Budi Santoso memperbarui rekening pembayaran ke Bank BCA · ••••••7654.", item.getString("body"));

        device.tap("Hapus foto").tap("Simpan profil");
        assertShows("Profil tersimpan.");
        // Removing the photo stores an empty string rather than dropping the field.
        assertEquals("", stored().getString("photo"));
        assertEquals(5, stored().getInt("version"));
    }

    @Test public void draftsSurviveRotationAndTheServerChecksVersionFieldsAndRole() throws Exception {
        open();
        // recreate rebuilds the activity as a rotation would, and the typed phone number must come
        // back.
        device.type("Nomor telepon", "0813-0000-1111").recreate();
        assertShows("0813-0000-1111");
        File text = File.createTempFile("catatan", ".png");
        // Text written into a .png file cannot be decoded, so the picker reports an unreadable
        // photo.
        Files.writeString(text.toPath(), "bukan gambar");
        device.tap("Pilih foto profil").file(text.getPath());
        assertShows("Foto tidak dapat dibaca. Pilih foto lain.");

        device.type("Nama lengkap", " ").tap("Simpan profil");
        assertShows("Nama lengkap wajib diisi.");
        device.type("Nama lengkap", "Budi Santoso").type("Nomor rekening", "").tap("Simpan profil");
        assertShows("Lengkapi nama bank, nomor rekening dan nama pemilik rekening.");
        // Both refused saves left the version at 3.
        assertEquals(3, stored().getInt("version"));

        // Saved meanwhile on another device: the stale version gets 409 and a reload.
        stored().put("version", 4).put("phone", "0812-9999-0000");
        // The app still holds version 3 while the row is at 4, so this save gets the conflict
        // message and saving is disabled until a reload.
        device.type("Nomor rekening", "1270009876543").tap("Simpan profil");
        assertShows("Profil sudah diubah di perangkat lain. Muat ulang profil sebelum menyimpan.");
        assertShows("(disabled)");
        device.tap("Muat ulang profil");
        // Reloading brings in the phone number written by the other device and enables saving
        // again.
        assertShows("0812-9999-0000");
        assertFalse(device.show().contains("(disabled)"));

        // A client has no staff profile: no row, and the portal refuses it.
        device.back().tap("Keluar").tap("Keluar").restart();
        signIn("andi.wijaya@sejahtera.example");
        device.tap("Akun");
        assertFalse(device.show().contains("Profil staf"));
        // Starting the activity directly, past the hidden menu row, makes the portal's refusal
        // appear with a retry button.
        device.activity().startActivity(new Intent(device.activity(), StaffProfileActivity.class));
        device.idle();
        assertShows("Akun Anda tidak memiliki akses untuk tindakan ini.");
        assertShows("Coba lagi");
    }
}
