/*
 * Builds the multipart/form-data framing for an expense upload with one receipt photo. The
 * constructor validates the photo bytes and form fields, then produces prefix bytes (all text
 * fields and the photo part header) and suffix bytes (the closing delimiter). A sender writes
 * prefix, the photo bytes and suffix in that order, declaring boundary in the request's
 * Content-Type. matches is also used by ReceiptGallery to sniff file headers.
 */
package com.obterex.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ReceiptMultipart {
    /**
     * 8 MiB, or 8,388,608 bytes, shared as the photo size limit by the camera and gallery code.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Any field name outside this set rejects the whole form.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "projectId", "expenseDate", "category", "description", "amount", "requestId",
            "reimbursementReason"));
    public final String boundary;
    public final byte[] prefix;
    public final byte[] suffix;

    public ReceiptMultipart(Map<String, String> fields, String displayName, String mime, byte[] photo) {
        // The photo's leading bytes must match the declared MIME type, so mime can only be one of
        // the three accepted types when it is written below.
        if (photo == null || photo.length == 0 || photo.length > MAX_BYTES || !matches(mime, photo))
            throw new IllegalArgumentException("Bukti harus JPG, PNG, atau WebP yang valid, maksimal 8 MB.");
        boundary = "rei_receipt_" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Null values and values over 2,000 characters are rejected; fields are written in the
            // map's iteration order.
            if (!FIELDS.contains(field.getKey()) || field.getValue() == null
                    || field.getValue().length() > 2_000)
                throw new IllegalArgumentException("Data pengeluaran tidak valid.");
            header.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        // Each character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "struk 1.jpg" becomes "struk_1.jpg"; the result is then cut to 160 characters.
        String safe = displayName == null ? "bukti" : displayName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty()) safe = "bukti";
        safe = safe.substring(0, Math.min(160, safe.length()));
        header.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"receipt\"; filename=\"")
                .append(safe).append("\"\r\nContent-Type: ").append(mime).append("\r\n\r\n");
        prefix = header.toString().getBytes(StandardCharsets.UTF_8);
        suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Compares leading signature bytes: JPEG start-of-image, the 8-byte PNG signature, or RIFF
     * with WEBP at offset 8. An unknown MIME type or a too-short array returns false.
     */
    public static boolean matches(String mime, byte[] p) {
        if ("image/jpeg".equals(mime))
            return p.length >= 3 && (p[0] & 0xff) == 0xff && (p[1] & 0xff) == 0xd8 && (p[2] & 0xff) == 0xff;
        if ("image/png".equals(mime))
            return p.length >= 8 && p[0] == (byte) 0x89 && p[1] == 'P' && p[2] == 'N' && p[3] == 'G'
                    && p[4] == 13 && p[5] == 10 && p[6] == 26 && p[7] == 10;
        return "image/webp".equals(mime) && p.length >= 12 && p[0] == 'R' && p[1] == 'I'
                && p[2] == 'F' && p[3] == 'F' && p[8] == 'W' && p[9] == 'E' && p[10] == 'B' && p[11] == 'P';
    }
}
