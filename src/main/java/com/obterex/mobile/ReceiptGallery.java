/*
 * Imports a gallery photo by copying it into files/receipt-gallery and returning a content URI on
 * the same ".receipt-camera" authority that ReceiptCamera uses. prepare first takes or counts a
 * persistable read grant on the source, then runs copy on a single background thread. It posts the
 * result back to the main thread, where the grant is released before the callback runs. copy
 * reuses an existing copy for the same importId, prunes old files, and checks size, header bytes
 * and decoded type before renaming the copy into place. OWNED_GRANTS counts how many pending
 * prepare calls hold each source grant.
 */
package com.obterex.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Copies a picked gallery photo into app-private storage served through the receipt FileProvider. */
final class ReceiptGallery {
    /**
     * On success the photo is set and error is ""; on failure the photo is null and error holds
     * the user-facing message.
     */
    interface Callback { void complete(ReceiptGallery photo, String error); }
    /**
     * One thread, so copies run one at a time in submission order and the reuse and pruning pass
     * of one copy never overlaps another.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();
    /**
     * Source URI to the number of prepare calls still relying on its persisted read grant; the
     * grant is released only when this reaches zero.
     */
    private static final Map<Uri, Integer> OWNED_GRANTS = new HashMap<>();
    /**
     * discard requires this as the URI's first path segment.
     */
    private static final String PATH_NAME = "gallery";
    private static final String DIRECTORY = "receipt-gallery";
    // Copies older than this are pruned.
    private static final long MAX_AGE = 30L * 24L * 60L * 60L * 1_000L;

    /**
     * Content URI of the private copy, its cleaned display name without the importId prefix, and
     * its MIME type.
     */
    final Uri uri;
    final String name;
    final String mime;
    private ReceiptGallery(Uri uri, String name, String mime) {
        this.uri = uri;
        this.name = name;
        this.mime = mime;
    }

    /**
     * Its message is shown to the user as is; any other exception falls back to the generic
     * message in prepare.
     */
    private static final class InvalidPhoto extends Exception {
        InvalidPhoto(String message) {
            super(message);
        }
    }

    private static boolean retainGrant(
            ContentResolver resolver, Uri source, Uri currentReceipt, boolean alreadyOwned
    ) {
        // No grant is taken for the URI of the receipt currently attached.
        if (source.equals(currentReceipt)) return false;
        // Already counted: adding a holder needs no resolver call. For two overlapping imports of
        // one source the count goes 1, 2, then back to 1 and 0 as they finish.
        Integer active = OWNED_GRANTS.get(source);
        if (active != null) {
            OWNED_GRANTS.put(source, active + 1);
            return true;
        }
        try {
            boolean preexistingReadGrant = false;
            for (UriPermission held : resolver.getPersistedUriPermissions()) {
                if (held.isReadPermission() && source.equals(held.getUri())) {
                    preexistingReadGrant = true;
                    break;
                }
            }
            // An already persisted read grant is counted as owned only when alreadyOwned is set.
            // Otherwise nothing is retained.
            if (preexistingReadGrant && !alreadyOwned) return false;
            // takePersistableUriPermission throws SecurityException when the picker did not offer
            // a persistable grant; the catch then returns false and the copy still runs with
            // whatever temporary access exists.
            if (!preexistingReadGrant) resolver.takePersistableUriPermission(
                    source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            OWNED_GRANTS.put(source, 1);
            return true;
        } catch (SecurityException | IllegalArgumentException unreadable) {
            return false;
        }
    }

    /**
     * Called only when retainGrant returned true, once per such call.
     */
    private static void releaseGrant(ContentResolver resolver, Uri source) {
        int active = OWNED_GRANTS.get(source);
        if (--active > 0) {
            OWNED_GRANTS.put(source, active);
            return;
        }
        OWNED_GRANTS.remove(source);
        try {
            // When alreadyOwned let a pre-existing persisted grant be counted, this releases that
            // grant as well.
            resolver.releasePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    static boolean prepare(
            Context context, String importId, Uri uri, Uri currentReceipt,
            boolean alreadyOwned, Callback callback
    ) {
        Context app = context.getApplicationContext();
        // Taken synchronously before queuing, so the grant is in place before the background copy
        // opens the source.
        boolean ownsGrant = retainGrant(
                app.getContentResolver(), uri, currentReceipt, alreadyOwned);
        IO.execute(() -> {
            ReceiptGallery copied = null;
            // Kept for any failure that is not InvalidPhoto, such as an IOException or a
            // SecurityException.
            String error = "Foto galeri belum dapat dibaca. Pilih foto kembali.";
            try {
                copied = copy(app, importId, uri, currentReceipt);
                error = "";
            } catch (InvalidPhoto e) {
                error = e.getMessage();
            } catch (Exception ignored) {}
            final ReceiptGallery done = copied;
            final String message = error;
            // Release and callback both run on the main thread, with the release first, so the
            // callback sees the grant count already updated.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ownsGrant) releaseGrant(app.getContentResolver(), uri);
                callback.complete(done, message);
            });
        });
        // True when a persistable read grant on the source is held until the copy finishes.
        return ownsGrant;
    }

    /**
     * Bounds-only decode; a header that decodes but whose type NativeFinanceWorkspace.validMime
     * rejects counts as invalid too.
     */
    private static String imageType(File f) throws InvalidPhoto {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0
                || !NativeFinanceWorkspace.validMime(options.outMimeType)) {
            throw new InvalidPhoto("Foto struk rusak atau tidak dapat dibaca. Pilih foto lain.");
        }
        return options.outMimeType;
    }

    private static ReceiptGallery saved(Context app, File file, String name, String mime) {
        // Uses the camera provider's authority, so the URI is served by the same FileProvider as
        // camera captures.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".receipt-camera", file);
        return new ReceiptGallery(uri, name, mime);
    }

    private static ReceiptGallery copy(
            Context app, String importId, Uri uri, Uri currentReceipt
    ) throws IOException, InvalidPhoto {
        File dir = new File(app.getFilesDir(), DIRECTORY);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage");
        File[] files = dir.listFiles();
        long cutoff = System.currentTimeMillis() - MAX_AGE;
        // Copies are stored as "<importId>_<name>". An existing one is returned as-is instead
        // of copying again.
        String prefix = importId + "_";
        if (files != null) for (File f : files) {
            String fileName = f.getName();
            // The reused copy is checked again with imageType, so a corrupted file throws
            // InvalidPhoto; the early return also skips pruning the remaining files on this pass.
            if (fileName.startsWith(prefix)) return saved(app, f, fileName.substring(prefix.length()), imageType(f));
            // Files past MAX_AGE are pruned, except the one named by the current receipt URI's last
            // segment.
            if (f.lastModified() < cutoff &&
                    (currentReceipt == null || !f.getName().equals(currentReceipt.getLastPathSegment()))) {
                f.delete();
            }
        }
        ContentResolver resolver = app.getContentResolver();
        String requestedName = "";
        long reportedBytes = -1;
        // A missing column or null value leaves name "" and size -1 (unknown); the real limit is
        // enforced while copying.
        try (Cursor meta = resolver.query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null
        )) {
            if (meta != null && meta.moveToFirst()) {
                int nameColumn = meta.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0 && !meta.isNull(nameColumn)) requestedName = meta.getString(nameColumn);
                int sizeColumn = meta.getColumnIndex(OpenableColumns.SIZE);
                if (sizeColumn >= 0 && !meta.isNull(sizeColumn)) reportedBytes = meta.getLong(sizeColumn);
            }
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {}
        // Rejects early only when the provider reports a size; an unreported size still gets the
        // byte count below.
        if (reportedBytes > ReceiptMultipart.MAX_BYTES) throw new InvalidPhoto(
                "Ukuran foto struk maksimal 8 MB.");
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("photo");
            BufferedInputStream source = new BufferedInputStream(input);
            // Marks before sniffing so reset can rewind and the header bytes are copied with the
            // rest.
            source.mark(12);
            byte[] header = new byte[12];
            int headerLength = 0;
            // Reads until 12 bytes or end of stream, since one read may return fewer bytes than
            // asked.
            for (int read; headerLength < header.length
                    && (read = source.read(header, headerLength, header.length - headerLength)) > 0;) {
                headerLength += read;
            }
            if (headerLength == 0) throw new InvalidPhoto("Foto struk kosong. Pilih foto lain.");
            String mime;
            String extension;
            // The header array is always 12 long, so matches' own length check always passes;
            // headerLength keeps zero padding from counting. A 5-byte file that starts like a JPEG
            // passes here but could never pass the PNG check.
            if (headerLength >= 3 && ReceiptMultipart.matches("image/jpeg", header)) {
                mime = "image/jpeg";
                extension = ".jpg";
            } else if (headerLength >= 8 && ReceiptMultipart.matches("image/png", header)) {
                mime = "image/png";
                extension = ".png";
            } else if (headerLength == header.length
                    && ReceiptMultipart.matches("image/webp", header)) {
                mime = "image/webp";
                extension = ".webp";
            } else {
                throw new InvalidPhoto("Pilih foto struk berformat JPG, PNG, atau WebP.");
            }
            source.reset();
            // Created in the target directory so the final renameTo stays on one file system.
            File output = File.createTempFile("struk-", extension, dir);
            String clean = NativeFinanceWorkspace.safeName(requestedName, mime);
            int dot = clean.lastIndexOf('.');
            // The extension is stripped only when the dot is not first, so a name like ".jpg"
            // keeps its whole text as base.
            String base = (dot > 0 ? clean.substring(0, dot) : clean).trim();
            if (base.equals(".") || base.equals("..") || base.isEmpty()) base = "bukti-biaya";
            // Drops one code point at a time, never splitting a surrogate pair, until the UTF-8
            // form fits 190 bytes; 100 three-byte characters (300 bytes) end at 63 characters, or
            // 189 bytes.
            while (base.getBytes(StandardCharsets.UTF_8).length > 190) {
                base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
            }
            // The ".jpeg" spelling survives only for a JPEG whose cleaned name ended that way;
            // otherwise the sniffed extension is used.
            String safe = base + (mime.equals("image/jpeg")
                    && clean.toLowerCase(Locale.ROOT).endsWith(".jpeg") ? ".jpeg" : extension);
            try {
                // Counts the rewound header bytes too, so the total equals the full file size;
                // exceeding MAX_BYTES stops mid-copy even when the provider reported a smaller
                // size.
                int total = 0;
                byte[] chunk = new byte[16384];
                try (FileOutputStream destination = new FileOutputStream(output)) {
                    for (int read; (read = source.read(chunk)) != -1;) {
                        total += read;
                        if (total > ReceiptMultipart.MAX_BYTES) throw new InvalidPhoto(
                                "Ukuran foto struk maksimal 8 MB.");
                        destination.write(chunk, 0, read);
                    }
                }
                // The decoded type must equal the type sniffed from the header bytes.
                if (!mime.equals(imageType(output))) throw new InvalidPhoto("Format foto struk tidak valid.");
                // This prefix is what a later call with the same importId finds and reuses.
                File target = new File(dir, prefix + safe);
                if (!output.renameTo(target)) throw new IOException("storage");
                return saved(app, target, safe, mime);
            } finally {
                // Removes the temporary copy when it was not renamed into place.
                output.delete();
            }
        }
    }

    /**
     * Accepts only this package's gallery URIs with two path segments; it returns true once the
     * shape matches, whether or not the provider deleted anything.
     */
    static boolean discard(Context app, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())
                || !(app.getPackageName() + ".receipt-camera").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 2
                || !PATH_NAME.equals(uri.getPathSegments().get(0))) return false;
        app.getContentResolver().delete(uri, null, null);
        return true;
    }
}
