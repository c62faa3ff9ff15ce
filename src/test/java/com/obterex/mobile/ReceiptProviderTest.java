/*
 * Checks one FileProvider authority serving two folders. Camera capture files live in the cache
 * dir's receipt-camera folder behind receipts/ paths. Gallery copies live in the files dir's
 * receipt-gallery folder behind gallery/ paths. ReceiptCamera.create hands out a content URI that
 * the test writes through the content resolver. resolve maps that URI back to its file, and
 * ReceiptGallery.discard deletes gallery copies but not capture files.
 */
package com.obterex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S8: the receipt provider serves the camera's capture files and the gallery copies. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptProviderTest {
    @Test public void cameraAndGalleryFilesAreServedAndOnlyGalleryCopiesDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Uri capture = ReceiptCamera.create(app);
        assertTrue(capture.toString(), capture.toString().matches(
                "content://com\\.obterex\\.mobile\\.receipt-camera/receipts/struk-[0-9a-f-]{36}\\.jpg"));
        byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
        try (OutputStream camera = app.getContentResolver().openOutputStream(capture)) { camera.write(photo); }
        File file = ReceiptCamera.resolve(app, capture);
        assertEquals(new File(app.getCacheDir(), "receipt-camera/" + capture.getLastPathSegment()), file);
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
        // A receipts URI for a file that create did not hand out resolves to null.
        assertNull(ReceiptCamera.resolve(app, Uri.parse("content://com.obterex.mobile.receipt-camera/receipts/lain.jpg")));

        File copy = new File(app.getFilesDir(), "receipt-gallery/pick_struk.jpg");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), photo);
        Uri gallery = androidx.core.content.FileProvider.getUriForFile(app, "com.obterex.mobile.receipt-camera", copy);
        assertEquals("content://com.obterex.mobile.receipt-camera/gallery/pick_struk.jpg", gallery.toString());
        try (InputStream in = app.getContentResolver().openInputStream(gallery)) { assertArrayEquals(photo, in.readAllBytes()); }
        // Discarding a camera URI returns false and leaves the capture file in place; only the
        // gallery copy is deleted.
        assertFalse(ReceiptGallery.discard(app, capture));
        assertTrue(file.exists());
        assertTrue(ReceiptGallery.discard(app, gallery));
        assertFalse(copy.exists());
    }
}
