/*
 * Manages receipt photos taken with an external camera app, stored in the app cache under
 * receipt-camera and exposed through a FileProvider content URI. create makes an empty file and
 * its URI, and intent hands that URI to a camera app with read and write grants. Later calls map
 * the URI back to the file through resolve, which rejects any other URI. hasPhoto checks that a
 * JPEG was written, fitUploadLimit shrinks it under the upload limit, and discard or revoke end
 * the grant.
 */
package com.obterex.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Owns camera-scoped receipt URIs; only URIs naming a capture file in the
 * receipt camera cache resolve to a file.
 */
final class ReceiptCamera {
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private ReceiptCamera() {}

    /**
     * Accepts only content URIs on the package's ".receipt-camera" authority with exactly two path
     * segments, the first "receipts", and a last segment shaped like "struk-" plus a 36-character
     * UUID plus ".jpg", which is what create produces; anything else yields null.
     */
    static File resolve(Context c, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())
                || !(c.getPackageName() + ".receipt-camera").equals(uri.getAuthority())) return null;
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 2 || !"receipts".equals(uri.getPathSegments().get(0))
                || name == null || !name.matches("struk-[a-f0-9-]{36}\\.jpg")) return null;
        return new File(c.getCacheDir(), "receipt-camera/" + name);
    }

    static Uri create(Context c) throws IOException {
        File dir = new File(c.getCacheDir(), "receipt-camera");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Penyimpanan kamera tidak tersedia.");
        File[] stale = dir.listFiles();
        // Seven days in milliseconds (604,800,000); each create prunes capture files older than
        // that.
        long cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
        if (stale != null) for (File f : stale) if (f.isFile() && f.lastModified() < cutoff) f.delete();
        File file = new File(dir, "struk-" + java.util.UUID.randomUUID() + ".jpg");
        // createNewFile returns false if the name already exists, which is treated as a failure.
        if (!file.createNewFile()) throw new IOException("Gagal menyiapkan foto.");
        return FileProvider.getUriForFile(c, c.getPackageName() + ".receipt-camera", file);
    }

    static Intent intent(Uri output) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        // URI grant flags apply to an intent's data and ClipData URIs, so putting the output URI
        // in ClipData lets the write grant reach the camera app.
        i.setClipData(android.content.ClipData.newRawUri("Struk", output));
        i.addFlags(GRANTS);
        return i;
    }

    static void revoke(Context c, Uri uri) {
        if (resolve(c, uri) != null) c.revokeUriPermission(uri, GRANTS);
    }

    /**
     * An empty file means the camera wrote nothing; otherwise only a header that decodes as JPEG
     * with positive dimensions counts.
     */
    static boolean hasPhoto(Context c, Uri uri) {
        File f = resolve(c, uri);
        if (f == null || f.length() == 0) return false;
        BitmapFactory.Options o = bounds(f);
        return "image/jpeg".equals(o.outMimeType) && o.outWidth > 0 && o.outHeight > 0;
    }

    /**
     * Reads only the header, filling outWidth, outHeight and outMimeType without allocating
     * pixels.
     */
    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        return o;
    }

    static void fitUploadLimit(Context c, Uri uri) throws IOException {
        File f = resolve(c, uri);
        // Only oversized photos are re-encoded; the original EXIF orientation is carried over.
        if (f == null || f.length() <= ReceiptMultipart.MAX_BYTES) return;
        BitmapFactory.Options o = bounds(f);
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IllegalArgumentException(
                "Foto tidak terbaca. Ambil foto kembali.");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / decode.inSampleSize > 3200) decode.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), decode);
        if (bitmap == null) throw new IllegalArgumentException("Foto tidak terbaca. Ambil foto kembali.");
        File scaled = null;
        try {
            // The temporary file sits in the same directory so renameTo can replace the original
            // in place.
            scaled = File.createTempFile("resized-", ".jpg", f.getParentFile());
            String orientation = new ExifInterface(f.getAbsolutePath())
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(scaled)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 83, out)) throw new IOException("Gagal menyiapkan foto struk.");
            }
            if (orientation != null) {
                ExifInterface savedExif = new ExifInterface(scaled.getAbsolutePath());
                savedExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                savedExif.saveAttributes();
            }
            // Still too large after re-encoding: the temporary file is removed in finally and the
            // original stays as it was.
            if (scaled.length() > ReceiptMultipart.MAX_BYTES) throw new IllegalArgumentException(
                    "Foto masih melebihi 8 MB. Ambil ulang atau pilih foto yang lebih kecil.");
            if (!scaled.renameTo(f)) throw new IOException("Gagal menyiapkan foto struk.");
        } finally {
            bitmap.recycle();
            // After a successful rename the temporary file no longer exists, so only a failed
            // attempt leaves something to delete.
            if (scaled != null && scaled.exists()) scaled.delete();
        }
    }

    /**
     * Revokes before deleting, and does nothing for a URI that does not resolve.
     */
    static void discard(Context c, Uri uri) {
        File f = resolve(c, uri);
        if (f == null) return;
        revoke(c, uri);
        f.delete();
    }
}
