/*
 * Runs the app's HTTP calls against one fixed HTTPS origin and keeps the login cookies for it,
 * encrypted on the device between runs. Each public call checks its path and runs on one
 * background thread. Under cookieLock it attaches stored cookies, sends the request, then captures
 * the Set-Cookie headers and re-encrypts the cookie jar. Results are posted to the main thread. A
 * generation counter stamps every call when it is queued, and clearSession or close bumps it, so
 * stale work can neither touch cookies nor deliver callbacks. acquire and release reference-count
 * one shared instance, and close ends it for good.
 */
package com.obterex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient implements AutoCloseable {
    /**
     * Results from request, download and the two upload calls arrive on the main thread, and only
     * while the client is open and the session that queued the call is still current. Status 0
     * means the request never got a usable HTTP response.
     */
    public interface Callback {
        void success(JSONObject data);
        void failure(int status, String message);
    }

    /**
     * Used only by readPrivateFile; success hands over a cache file that the receiver then owns
     * and may delete.
     */
    public interface FileCallback {
        void success(File file);
        void failure(int status, String message);
    }

    /**
     * Cap on a JSON or error body read into memory by read(); 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    /**
     * Alias of the AndroidKeyStore AES key made by key(); persist and restore must use the same
     * alias or saved cookies can no longer be decrypted.
     */
    private static final String KEY_ALIAS = "rei.konsultan.session.v1";
    /**
     * Associated data bound into each GCM encryption; restore feeds the same bytes, so a
     * ciphertext made with other associated data fails authentication and is wiped.
     */
    private static final byte[] AAD =
            "com.obterex.mobile/session/v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Only origin requests may reach: checkedUri rejects any other scheme, host or explicit port,
     * and restore keeps only cookies whose domain matches this host.
     */
    private static final URI ORIGIN = URI.create("https://portal.example");
    private static final String USER_AGENT = "REIKonsultan/1.9.2 Android";
    /**
     * Process-wide instance handed out by acquire; it and references are only touched while
     * holding the class lock.
     */
    private static ApiClient shared;
    /**
     * Number of acquire calls not yet balanced by release, plus one for each bookkeeping export
     * that download is running.
     */
    private static int references;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Cookie jar with the default in-memory store, accepting cookies only from the server that
     * sent them. It is read and written under cookieLock.
     */
    private final CookieManager cookies =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Guards the cookie store, the expiry map and the check-then-act on generation, so
     * clearSession cannot slip between a request's generation check and its cookie capture.
     */
    private final Object cookieLock = new Object();
    /**
     * One worker thread, so calls run one at a time in the order they were queued. close
     * interrupts the running task and drops the queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts every callback onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once by close; public calls then return at once without queuing work or calling back.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Session epoch. Each call stores the value seen when it was queued and gives up quietly, or
     * suppresses its callback, once the value has moved on.
     */
    private final AtomicLong generation = new AtomicLong(0);
    /**
     * Keyed by "name|path|domain", it remembers the value and absolute expiry in milliseconds last
     * persisted for each cookie, so saving again does not push a cookie's expiry later.
     */
    private final Map<String, CookieExpiry> expiry = new HashMap<>();

    /**
     * Keeps the application context so the client does not hold an Activity. It empties the
     * private download caches left from earlier runs before restoring the saved cookie jar.
     */
    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("rei_native_session", Context.MODE_PRIVATE);
        clearPrivateFileCache();
        restore();
    }

    /**
     * Lazily creates the shared client and counts one more holder; every call must be balanced by
     * release with the returned instance.
     */
    static synchronized ApiClient acquire(Context context) {
        if (shared == null) shared = new ApiClient(context);
        references++;
        return shared;
    }

    /**
     * Ignores clients that are not the current shared one. Otherwise it counts down, and only when
     * the count reaches exactly zero does it clear the slot and close the client; for example two
     * acquires need two releases.
     */
    static synchronized void release(ApiClient client) {
        if (shared != client || --references != 0) return;
        shared = null;
        client.close();
    }

    /**
     * Sends a JSON request and delivers the parsed object. Allowed methods are GET, POST, PATCH,
     * PUT and DELETE, in any case. A body is sent only for non-GET methods, and an empty response
     * body parses as an empty object.
     */
    public void request(String method, String path, JSONObject body, Callback callback) {
        if (closed.get()) return;
        long requestGeneration = generation.get();
        // Everything below runs on the worker thread, so path and method errors also surface as a
        // failure callback, not as an exception to the caller.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URI uri = checkedUri(path);
                String normalized = method.toUpperCase(Locale.ROOT);
                if (!normalized.equals("GET") && !normalized.equals("POST") &&
                        !normalized.equals("PATCH") && !normalized.equals("PUT") &&
                        !normalized.equals("DELETE")) {
                    throw new IllegalArgumentException("Metode permintaan tidak didukung.");
                }
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod(normalized);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                // Redirects are not followed, so cookies are never sent to another location; a 3xx
                // is reported as a failure further down.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Origin", ORIGIN.toString());
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Checking the generation under the lock means a request queued before
                // clearSession never sends the cookies of the old session.
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    // Multiple values for one header name are joined with "; ", which is the form
                    // a Cookie header needs.
                    Map<String, List<String>> headers = NativeCookies.headers(cookies, uri);
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), join(header.getValue()));
                    }
                }
                if (body != null && !normalized.equals("GET")) {
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    // The exact UTF-8 byte length is fixed up front, so the body is streamed
                    // rather than buffered by the connection.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(bytes);
                    }
                }
                int status = connection.getResponseCode();
                // Response cookies are stored and encrypted to disk before any status handling, so
                // a refreshed session survives even when the call itself fails.
                synchronized (cookieLock) {
                    // Returning here drops both the cookies and the callback of a response that
                    // arrived after the session was cleared.
                    if (generation.get() != requestGeneration) return;
                    NativeCookies.capture(cookies, uri, connection.getHeaderFields());
                    persist();
                }
                if (status >= 300 && status < 400) {
                    fail(callback, status, "Sesi atau alamat layanan berubah. Silakan masuk kembali.", requestGeneration);
                    return;
                }
                // Status 400 and above is read from the error stream, which may be null, and then
                // counts as an empty body.
                InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String text;
                try {
                    text = source == null ? "" : read(source);
                } finally {
                    if (source != null) source.close();
                }
                JSONObject parsed;
                try {
                    // A body that is not JSON becomes a failure with the status kept; a 401 gets a
                    // sign-in-again message.
                    parsed = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception ignored) {
                    fail(callback, status, status == 401
                            ? "Sesi berakhir. Silakan masuk kembali."
                            : "Layanan belum dapat dimuat. Coba kembali.", requestGeneration);
                    return;
                }
                if (status >= 200 && status < 300) {
                    // The generation is checked again on the main thread because clearSession may
                    // run after the response was parsed.
                    main.post(() -> {
                        if (!closed.get() && generation.get() == requestGeneration) callback.success(parsed);
                    });
                } else {
                    // The server's own "error" field wins; otherwise the message is chosen by
                    // status, with 401, 403 and 429 having their own texts.
                    fail(callback, status, parsed.optString("error",
                            status == 401 ? "Sesi berakhir. Silakan masuk kembali." :
                            status == 403 ? "Akun Anda tidak memiliki akses untuk tindakan ini." :
                            status == 429 ? "Terlalu banyak permintaan. Tunggu sebentar lalu coba kembali." :
                            "Permintaan belum berhasil. Coba kembali."), requestGeneration);
                }
            } catch (IllegalArgumentException invalid) {
                // Raised by checkedUri or by the method check before any network traffic, and
                // reported with status 0.
                fail(callback, 0, "Alamat layanan tidak valid.", requestGeneration);
            } catch (Exception network) {
                fail(callback, 0, "Tidak dapat terhubung. Periksa koneksi internet lalu coba kembali.", requestGeneration);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Downloads a document through the native cookie session into a content URI. Bookkeeping
     * exports are staged in private cache and verified as a workbook before they are copied out.
     */
    public void download(String path, Uri destination, Callback callback) {
        // A call on a closed client is ignored without a callback.
        if (closed.get()) return;
        long requestGeneration = generation.get();
        // Only the bookkeeping export path, with or without a query string, takes an extra
        // reference on the shared client, so release by the screen cannot close the client
        // mid-export.
        boolean acquiredForExport = path != null &&
                (path.equals("/api/admin/pembukuan/export") ||
                        path.startsWith("/api/admin/pembukuan/export?"));
        // The closed check sits inside the class lock because release closes the client under that
        // lock; after it passes, the increment cannot race with a final release.
        if (acquiredForExport) synchronized (ApiClient.class) {
            if (closed.get()) return;
            if (shared == this) {
                references++;
            } else {
                // A client that is not the shared instance is not reference-counted, so the worker
                // must not release it.
                acquiredForExport = false;
            }
        }
        // Effectively-final copy for the lambda; when true, the finally block gives the reference
        // back through release.
        boolean exportReference = acquiredForExport;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            File staged = null;
            boolean destinationOpened = false;
            try {
                URI uri = checkedUri(path);
                // Decided from the resolved path, so a query string still counts as an export.
                boolean bookkeepingExport = "/api/admin/pembukuan/export".equals(uri.getPath());
                // Only content URIs are written, through the ContentResolver.
                if (destination == null || !"content".equals(destination.getScheme()))
                    throw new IllegalArgumentException("Invalid destination");
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Origin", ORIGIN.toString());
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Export requests ask for an xlsx workbook; other downloads send no Accept header.
                if (bookkeepingExport) connection.setRequestProperty("Accept",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    Map<String, List<String>> headers = NativeCookies.headers(cookies, uri);
                    for (Map.Entry<String, List<String>> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), join(header.getValue()));
                }
                int status = connection.getResponseCode();
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    NativeCookies.capture(cookies, uri, connection.getHeaderFields());
                    persist();
                }
                // Anything but 200 fails. 401 and 403 share an access message, and 422 on an
                // export means the report is too large for export.
                if (status != 200) {
                    String message = status == 401 || status == 403
                            ? "Dokumen tidak tersedia untuk akun ini. Silakan periksa akses Anda."
                            : (bookkeepingExport && status == 422
                                ? "Laporan melebihi kapasitas ekspor. Persempit filter bulan atau proyek."
                                : "Dokumen belum dapat diunduh. Coba kembali.");
                    fail(callback, status, message, requestGeneration);
                    return;
                }
                // Rejects a declared length over 40 MiB (41,943,040 bytes). An unknown length is
                // -1 and passes here, so copyDownload enforces the same cap while streaming.
                if (connection.getContentLengthLong() > 40 * 1024 * 1024) {
                    fail(callback, 413, "Ukuran dokumen melebihi batas unduhan 40 MB.",
                            requestGeneration);
                    return;
                }
                // An export is written to a private temp file and verified as a workbook before
                // the destination is touched, so a bad or cut-off export never reaches the user's
                // file.
                if (bookkeepingExport) {
                    if (!NativeBookkeepingExport.accepts(connection.getContentType())) {
                        fail(callback, 0,
                                "Server tidak mengirim berkas Excel. Muat ulang pembukuan lalu coba lagi.",
                                requestGeneration);
                        return;
                    }
                    File cacheDir = new File(context.getCacheDir(), "bookkeeping-export");
                    // A cache folder that cannot be created counts as an I/O failure, and the
                    // caller gets the generic download failure.
                    if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("Cache unavailable");
                    staged = File.createTempFile("laporan-", ".xlsx", cacheDir);
                    try (InputStream source = connection.getInputStream();
                         OutputStream output = new FileOutputStream(staged)) {
                        copyDownload(source, output, 40 * 1024 * 1024, requestGeneration);
                    }
                    NativeBookkeepingExport.verifyWorkbook(staged);
                }
                InputStream source;
                // Non-export downloads stream straight from the connection into the destination.
                if (staged == null) {
                    source = connection.getInputStream();
                } else {
                    source = new FileInputStream(staged);
                }
                // The destination is opened only while the originating session is still current.
                OutputStream output;
                // Closing source also closes the connection stream or the staged file, even when
                // the session check throws.
                try (source) {
                    if (closed.get() || generation.get() != requestGeneration)
                        throw new IOException("Session changed");
                    // Mode "wt" truncates the destination, so a shorter file does not leave old
                    // bytes behind its end.
                    output = context.getContentResolver().openOutputStream(destination, "wt");
                    if (output == null) throw new IOException("Output unavailable");
                    // From here on a failure must empty the destination, since partial bytes may
                    // already be written.
                    destinationOpened = true;
                    try (output) {
                        copyDownload(source, output, 40L * 1024 * 1024, requestGeneration);
                    }
                }
                // Success carries only {"ok": true}; the bytes are in the destination.
                JSONObject success = new JSONObject().put("ok", true);
                main.post(() -> {
                    if (!closed.get() && generation.get() == requestGeneration) callback.success(success);
                });
            } catch (Exception failure) {
                // Reopening with "wt" and closing at once leaves the destination empty rather than
                // half written.
                if (destinationOpened) try {
                    OutputStream truncate = context.getContentResolver().openOutputStream(destination, "wt");
                    if (truncate != null) truncate.close();
                } catch (Exception cleanupError) {
                    // Truncating a partial destination is best effort.
                }
                // Every failure after the status checks, including a session change or a failed
                // workbook check, gets this one message with status 0.
                fail(callback, 0, "Unduhan belum selesai. Periksa koneksi internet lalu unduh kembali.",
                        requestGeneration);
            } finally {
                // The staged copy is always removed, whether the export succeeded or failed.
                if (staged != null) staged.delete();
                if (connection != null) connection.disconnect();
                // Gives back the export reference taken above; if every other holder has already
                // released, this closes the client.
                if (exportReference) release(this);
            }
        });
    }

    /**
     * Copies in 16 KiB chunks and stops with an IOException on close, a session change, thread
     * interruption, or once more than limit bytes have been read. With a 40 MiB limit, reaching
     * 41,943,041 bytes throws before that chunk is written.
     */
    private void copyDownload(InputStream source, OutputStream output, long limit, long requestGeneration)
            throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0L;
        int count;
        while ((count = source.read(buffer)) != -1) {
            if (closed.get() || generation.get() != requestGeneration ||
                    Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
            total += count;
            if (total > limit) {
                throw new IOException("File too large");
            }
            output.write(buffer, 0, count);
        }
        // A final check catches a session change after the last chunk, before flushing and
        // reporting success.
        if (closed.get() || generation.get() != requestGeneration)
            throw new IOException("Session changed");
        output.flush();
    }

    /**
     * Presence-only session check: reports whether an unexpired, non-empty auth-token cookie
     * (the base cookie or a numbered chunk) is stored. Cookie values are never returned.
     */
    public boolean hasSession() {
        // Runs under cookieLock so it sees the store as the workers left it, never halfway through
        // an update.
        synchronized (cookieLock) {
            for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                // The startsWith test is a cheap filter before the regex; names such as
                // "sb-x-auth-token" or "sb-x-auth-token.3" match.
                if (!cookie.hasExpired() && cookie.getName().startsWith("sb-") &&
                        cookie.getName().matches("sb-.+-auth-token(?:\\.\\d+)?") &&
                        !cookie.getValue().isEmpty()) return true;
            }
            return false;
        }
    }

    /**
     * Uploads an expense receipt as multipart form data through the native cookie session; the
     * body is streamed with a fixed length.
     */
    public void uploadReceipt(
            String path, JSONObject values, Uri file, String filename,
            String type, Callback callback) {
        // As with the other calls, a closed client ignores the call and never calls back.
        if (closed.get()) return;
        long requestGeneration = generation.get();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URI uri = checkedUri(path);
                // Only the expense endpoint with no query, and only a content URI, are accepted.
                // These errors are reported as status 400 with this message.
                if (!"/api/expenses".equals(uri.getPath()) || uri.getQuery() != null ||
                        file == null || !"content".equals(file.getScheme()))
                    throw new IllegalArgumentException("Pilih bukti pengeluaran dari perangkat.");
                // Called before the bytes are read, so the size check below applies to whatever
                // the file holds after this call.
                ReceiptCamera.fitUploadLimit(context, file);
                byte[] receiptBytes;
                try (InputStream input = context.getContentResolver().openInputStream(file)) {
                    if (input == null) throw new IOException("Receipt unavailable");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // A session change while reading ends the task without any callback.
                        if (closed.get() || generation.get() != requestGeneration)
                            return;
                        // Caps the in-memory receipt at 8 MiB (8,388,608 bytes). This error is a
                        // 400 whose message is the text shown to the user.
                        if (bytes.size() + count > 8 * 1024 * 1024)
                            throw new IllegalArgumentException("Ukuran bukti maksimal 8 MB.");
                        bytes.write(buffer, 0, count);
                    }
                    receiptBytes = bytes.toByteArray();
                }
                // LinkedHashMap keeps the JSON key order, and every value is sent as a string
                // through optString.
                Map<String, String> fields = new LinkedHashMap<>();
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fields.put(key, values.optString(key));
                }
                ReceiptMultipart body = new ReceiptMultipart(
                        fields, filename, type, receiptBytes);
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", ORIGIN.toString());
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + body.boundary);
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    Map<String, List<String>> headers = NativeCookies.headers(cookies, uri);
                    for (Map.Entry<String, List<String>> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), join(header.getValue()));
                }
                // Total length is prefix plus file plus suffix; the three writes below must match
                // it exactly or the connection fails the upload.
                connection.setFixedLengthStreamingMode(
                        body.prefix.length + receiptBytes.length + body.suffix.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.prefix);
                    output.write(receiptBytes);
                    output.write(body.suffix);
                }
                int status = connection.getResponseCode();
                // Cookies are captured before the status is looked at, so an auth refresh from a
                // failed upload is still saved.
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    NativeCookies.capture(cookies, uri, connection.getHeaderFields());
                    persist();
                }
                InputStream source = status >= 400 ? connection.getErrorStream()
                        : connection.getInputStream();
                String text;
                try {
                    text = source == null ? "" : read(source);
                } finally {
                    if (source != null) source.close();
                }
                JSONObject result;
                try {
                    // An empty or non-JSON reply fails with a message to check the books first,
                    // since the expense may already have been saved.
                    result = new JSONObject(text);
                } catch (Exception ignored) {
                    fail(callback, status,
                            "Respons penyimpanan belum dapat dibaca. Periksa pembukuan sebelum mengirim kembali.",
                            requestGeneration);
                    return;
                }
                if (status >= 200 && status < 300) main.post(() -> {
                    if (!closed.get() && generation.get() == requestGeneration)
                        callback.success(result);
                });
                else fail(callback, status,
                        result.optString("error", "Pengeluaran belum dapat disimpan."),
                        requestGeneration);
            } catch (IllegalArgumentException invalid) {
                // Path, file or size errors carry their own message. A response over
                // MAX_RESPONSE_BYTES also arrives here, since read throws
                // IllegalArgumentException.
                fail(callback, 400, invalid.getMessage(), requestGeneration);
            } catch (Exception network) {
                // Network errors cannot tell whether the server stored the expense; the message
                // points to retrying with the same submission number.
                fail(callback, 0,
                        "Penyimpanan belum terkonfirmasi. Periksa koneksi dan pembukuan; percobaan ulang memakai nomor pengajuan yang sama.",
                        requestGeneration);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Uploads a Client Work attachment (PDF or image from a content URI, up to 15 MB) as
     * multipart form data through the native cookie session.
     */
    public void uploadWorkAttachment(String path, JSONObject values, Uri file,
            String filename, String type, Callback callback) {
        // Returns silently when the client is closed.
        if (closed.get()) return;
        long requestGeneration = generation.get();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URI uri = checkedUri(path);
                // Matches one 36-character id made of hex digits and hyphens. The normalized path
                // is tested, so dot segments cannot move the match onto another endpoint.
                java.util.regex.Pattern attachmentPath = java.util.regex.Pattern.compile(
                    "/api/client-work/[a-fA-F0-9-]{36}/attachments");
                if (!attachmentPath.matcher(uri.normalize().getPath()).matches() ||
                        uri.getQuery() != null || file == null ||
                        !"content".equals(file.getScheme()))
                    throw new IllegalArgumentException("Pilih lampiran dari penyimpanan Android.");
                // Only PDF, JPEG, PNG and WebP are allowed, and the same string becomes the file
                // part's Content-Type.
                if (!Arrays.asList("application/pdf", "image/jpeg", "image/png", "image/webp")
                        .contains(type))
                    throw new IllegalArgumentException("Gunakan PDF, JPG, PNG, atau WebP.");
                byte[] attachmentBytes;
                try (InputStream input = context.getContentResolver().openInputStream(file)) {
                    if (input == null) throw new IOException("Attachment unavailable");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // A session change while reading ends the task with no callback.
                        if (closed.get() || generation.get() != requestGeneration) return;
                        // Cap of 15 MiB (15,728,640 bytes) held in memory.
                        if (bytes.size() + count > 15 * 1024 * 1024)
                            throw new IllegalArgumentException("Lampiran maksimal 15 MB.");
                        bytes.write(buffer, 0, count);
                    }
                    attachmentBytes = bytes.toByteArray();
                }
                // A zero-byte attachment is refused before any network traffic.
                if (attachmentBytes.length == 0)
                    throw new IllegalArgumentException("Lampiran tidak boleh kosong.");
                // A random UUID boundary is very unlikely to occur inside the file bytes.
                String boundary = "rei-work-" + UUID.randomUUID();
                StringBuilder fields = new StringBuilder();
                // Always sends these three fields, with "" for a missing key. CR and LF are
                // stripped so a value cannot open a new multipart header.
                for (String name : new String[] {"kind", "expectedUpdatedAt", "requestId"}) {
                    fields.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"")
                            .append(name).append("\"\r\n\r\n")
                            .append(values.optString(name).replaceAll("[\\r\\n]", ""))
                            .append("\r\n");
                }
                // CR, LF, double quote and backslash become "_", so the name stays inside its
                // quoted header; for example a"b.pdf becomes a_b.pdf. A null name becomes
                // "lampiran".
                String safeName = filename == null ? "lampiran"
                        : filename.replaceAll("[\\r\\n\\\"\\\\]", "_");
                // The name is cut to 150 UTF-16 chars, so a long name cannot inflate the header.
                if (safeName.length() > 150) safeName = safeName.substring(0, 150);
                fields.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(safeName).append("\"\r\n")
                        .append("Content-Type: ").append(type).append("\r\n\r\n");
                // Prefix holds every field part plus the headers of the file part; the suffix
                // closes the file part and ends the multipart body.
                byte[] prefix = fields.toString().getBytes(StandardCharsets.UTF_8);
                byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", ORIGIN.toString());
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    Map<String, List<String>> headers = NativeCookies.headers(cookies, uri);
                    for (Map.Entry<String, List<String>> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), join(header.getValue()));
                }
                // The declared length must equal the sum of the three writes below.
                connection.setFixedLengthStreamingMode(
                        prefix.length + attachmentBytes.length + suffix.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(prefix);
                    output.write(attachmentBytes);
                    output.write(suffix);
                }
                int status = connection.getResponseCode();
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    NativeCookies.capture(cookies, uri, connection.getHeaderFields());
                    persist();
                }
                InputStream response = status >= 400 ? connection.getErrorStream()
                        : connection.getInputStream();
                String text;
                try { text = response == null ? "" : read(response); }
                finally { if (response != null) response.close(); }
                // A reply that is not JSON throws here and falls into the generic
                // unconfirmed-upload failure.
                JSONObject result = new JSONObject(text);
                if (status >= 200 && status < 300) main.post(() -> {
                    if (!closed.get() && generation.get() == requestGeneration)
                        callback.success(result);
                });
                else fail(callback, status, result.optString("error",
                        "Lampiran belum tersimpan."), requestGeneration);
            } catch (IllegalArgumentException invalid) {
                // Validation errors are reported as 400 with their own message.
                fail(callback, 400, invalid.getMessage(), requestGeneration);
            } catch (Exception ignored) {
                // Also covers network and parse errors, and the message tells the user that a
                // retry reuses the same number.
                fail(callback, 0, "Unggahan belum terkonfirmasi. Periksa lampiran sebelum mencoba kembali; percobaan ulang memakai nomor yang sama.",
                        requestGeneration);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** Downloads a document-review PDF into private cache and checks its %PDF- signature. */
    public void readPrivateFile(String path, FileCallback callback) {
        // Ignored without callback once the client is closed.
        if (closed.get()) return;
        long requestGeneration = generation.get();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            File output = null;
            try {
                URI uri = checkedUri(path);
                // Accepts only a review file path with a 36-character hex-and-hyphen id and no
                // query.
                if (!uri.getPath().matches("/api/document-reviews/[a-fA-F0-9-]{36}/file") ||
                        uri.getQuery() != null)
                    throw new IllegalArgumentException("Invalid review file");
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Origin", ORIGIN.toString());
                connection.setRequestProperty("Accept", "application/pdf");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    Map<String, List<String>> headers = NativeCookies.headers(cookies, uri);
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), join(header.getValue()));
                    }
                }
                int status = connection.getResponseCode();
                synchronized (cookieLock) {
                    if (generation.get() != requestGeneration) return;
                    NativeCookies.capture(cookies, uri, connection.getHeaderFields());
                    persist();
                }
                // Failures post straight to FileCallback because fail() only takes a Callback; the
                // generation check is the same.
                if (status != 200) {
                    main.post(() -> {
                        if (!closed.get() && generation.get() == requestGeneration)
                            callback.failure(status, "PDF tidak tersedia untuk akun atau versi review ini.");
                    });
                    return;
                }
                // A declared length over 40 MiB fails early; an unknown length (-1) relies on the
                // streaming cap below.
                if (connection.getContentLengthLong() > 40 * 1024 * 1024)
                    throw new IOException("File too large");
                File directory = new File(context.getCacheDir(), "document-review");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache unavailable");
                // The file is created only after a 200 with an acceptable length, so failed
                // statuses leave nothing in the cache.
                output = File.createTempFile("review-", ".pdf", directory);
                try (InputStream source = connection.getInputStream();
                        OutputStream target = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    int count;
                    while ((count = source.read(buffer)) != -1) {
                        // Stops on close, a session change or interruption; the catch below
                        // deletes the partial file.
                        if (closed.get() || generation.get() != requestGeneration || Thread.currentThread().isInterrupted()) {
                            throw new IOException("Cancelled");
                        }
                        total += count;
                        if (total > 40 * 1024 * 1024) throw new IOException("File too large");
                        target.write(buffer, 0, count);
                    }
                }
                // Only the first five bytes are checked; the file must begin with "%PDF-".
                try (InputStream reread = new FileInputStream(output)) {
                    byte[] signature = new byte[5];
                    if (reread.read(signature) != 5
                            || !"%PDF-".equals(new String(signature, StandardCharsets.US_ASCII)))
                        throw new IOException("Not a PDF");
                }
                // Clearing output hands the file over, so the catch below no longer deletes it;
                // delivery now owns it.
                File ready = output;
                output = null;
                main.post(() -> {
                    if (!closed.get() && generation.get() == requestGeneration) callback.success(ready);
                    else ready.delete();
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (!closed.get() && generation.get() == requestGeneration)
                        callback.failure(0, "PDF belum dapat dibuka. Periksa koneksi lalu coba lagi.");
                });
                // Deletes a partly written or rejected file. It is null when the failure came
                // before the file existed or after the hand-off.
                if (output != null) output.delete();
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Accepts only paths starting with /api/ or /auth/ with no backslash, CR or LF. The resolved
     * URI must keep the origin's scheme and host, have no port, user info or fragment, and already
     * be in normalized form, so a path with dot segments is rejected. Failures throw
     * IllegalArgumentException.
     */
    private URI checkedUri(String path) {
        if (path == null || (!path.startsWith("/api/") && !path.startsWith("/auth/")) ||
                path.contains("\\") || path.contains("\r") || path.contains("\n")) {
            throw new IllegalArgumentException("Invalid API path");
        }
        URI resolved = ORIGIN.resolve(path);
        if (!ORIGIN.getScheme().equals(resolved.getScheme()) ||
                !ORIGIN.getHost().equals(resolved.getHost()) ||
                resolved.getPort() != -1 || resolved.getUserInfo() != null ||
                resolved.getFragment() != null || !resolved.normalize().equals(resolved)) {
            throw new IllegalArgumentException("Invalid API origin");
        }
        return resolved;
    }

    /**
     * Joins with "; "; an empty list gives "", and one value is returned unchanged.
     */
    private static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) joined.append("; ");
            joined.append(value);
        }
        return joined.toString();
    }

    /**
     * Reads the whole stream as UTF-8 and throws IllegalArgumentException as soon as the next
     * chunk would push the total past MAX_RESPONSE_BYTES. The caller closes the stream.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > MAX_RESPONSE_BYTES)
                throw new IllegalArgumentException("Response too large");
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }

    /**
     * A null or blank message becomes a default. Runs of CR, LF and tab collapse to one space, and
     * the text is cut to 500 chars, so a long server error is shortened. Delivery is posted and
     * dropped if the session changed or the client closed.
     */
    private void fail(Callback callback, int status, String message, long requestGeneration) {
        String clean = (message == null || message.trim().isEmpty() ? "Permintaan belum berhasil."
                : message.replaceAll("[\\r\\n\\t]+", " ").trim());
        String shortMessage = clean.substring(0, Math.min(clean.length(), 500));
        main.post(() -> {
            if (!closed.get() && generation.get() == requestGeneration)
                callback.failure(status, shortMessage);
        });
    }

    /**
     * Returns the stored key when the alias exists. Otherwise it creates a 256-bit AES-GCM key
     * inside AndroidKeyStore that requires randomized encryption, so the keystore picks each IV
     * and persist reads it back with getIV.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Callers hold cookieLock. Expired cookies are dropped, and each saved entry carries an
     * absolute expiry: a new value with max-age 3600 seen at time T gets T + 3,600,000 ms, a
     * negative max-age gives -1 (session cookie), and an unchanged value keeps its earlier expiry.
     */
    private void persist() {
        try {
            JSONArray serialized = new JSONArray();
            long observedAt = System.currentTimeMillis();
            for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                if (cookie.hasExpired()) continue;
                JSONObject entry = new JSONObject();
                entry.put("name", cookie.getName());
                entry.put("value", cookie.getValue());
                entry.put("domain", cookie.getDomain());
                entry.put("path", cookie.getPath());
                entry.put("secure", cookie.getSecure());
                entry.put("httpOnly", cookie.isHttpOnly());
                String identity = cookie.getName() + "|" + cookie.getPath() +
                    "|" + cookie.getDomain();
                CookieExpiry previous = expiry.get(identity);
                long expiresAt;
                if (previous != null && previous.value.equals(cookie.getValue()))
                    expiresAt = previous.expiresAt;
                else expiresAt = cookie.getMaxAge() < 0 ? -1L
                    : observedAt + cookie.getMaxAge() * 1000L;
                expiry.put(identity, new CookieExpiry(cookie.getValue(), expiresAt));
                entry.put("expiresAt", expiresAt);
                serialized.put(entry);
            }
            // A new encryption each time, with its keystore-chosen IV stored next to the
            // ciphertext. Both are Base64 with no line wrapping, which restore decodes the same
            // way.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            byte[] encrypted = cipher.doFinal(serialized.toString().getBytes(StandardCharsets.UTF_8));
            preferences.edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .apply();
        } catch (Exception failure) {
            // If encryption fails, the saved session is wiped, so the file never holds a stale
            // jar; the in-memory cookies stay.
            preferences.edit().clear().apply();
        }
    }

    /**
     * Runs from the constructor. It decrypts and rebuilds the jar, skipping entries that have
     * expired and those whose domain, without a leading dot, is not the origin host.
     */
    private void restore() {
        synchronized (cookieLock) {
            try {
                String iv = preferences.getString("iv", null);
                String ciphertext = preferences.getString("ciphertext", null);
                if (iv == null || ciphertext == null) return;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128-bit GCM tag with the saved IV; a changed ciphertext, other associated data
                // or a lost key throws and falls into the wipe below.
                cipher.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
                cipher.updateAAD(AAD);
                byte[] decrypted = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
                JSONArray serialized = new JSONArray(new String(decrypted, StandardCharsets.UTF_8));
                long now = System.currentTimeMillis();
                for (int index = 0; index < serialized.length(); index++) {
                    JSONObject entry = serialized.getJSONObject(index);
                    long expires = entry.getLong("expiresAt");
                    // -1 marks a session cookie, which is kept; any other expiry at or before now
                    // drops the entry.
                    if (expires != -1 && expires <= now) continue;
                    HttpCookie restored = new HttpCookie(entry.getString("name"), entry.getString("value"));
                    String domain = entry.optString("domain", "");
                    // An empty domain or the literal "null" string leaves the cookie without a
                    // domain.
                    if (!domain.isEmpty() && !domain.equals("null")) {
                        String normalized = domain.replaceFirst("^\\.", "");
                        if (!normalized.equals(ORIGIN.getHost())) continue;
                        restored.setDomain(domain);
                    }
                    restored.setPath(entry.optString("path", "/"));
                    // Missing flags default to the stricter setting, true.
                    restored.setSecure(entry.optBoolean("secure", true));
                    restored.setHttpOnly(entry.optBoolean("httpOnly", true));
                    restored.setVersion(0);
                    // Rebuilds max-age from the remaining time, at least 1 second; for example
                    // 90,000 ms left gives 90, and 1,500 ms left gives 1.
                    restored.setMaxAge(expires == -1 ? -1L : Math.max(
                            1L, (expires - now) / 1000L));
                    // Added under ORIGIN, so the store ties the cookie to the one host requests
                    // may use.
                    cookies.getCookieStore().add(ORIGIN, restored);
                    // The expiry map is seeded with the saved absolute expiry, so the next persist
                    // keeps it instead of recomputing from max-age.
                    expiry.put(restored.getName() + "|" + restored.getPath() +
                        "|" + restored.getDomain(),
                        new CookieExpiry(restored.getValue(), expires));
                }
            } catch (Exception failure) {
                // Any failure throws away memory and disk state together, leaving no session.
                cookies.getCookieStore().removeAll();
                expiry.clear();
                preferences.edit().clear().apply();
            }
        }
    }

    /**
     * Logs the session out on this device; the client stays usable for a new sign-in.
     */
    public void clearSession() {
        synchronized (cookieLock) {
            // Invalidate already queued requests before any callback can persist a cookie.
            generation.incrementAndGet();
            // Memory, expiry map and encrypted preferences are cleared in one locked step.
            cookies.getCookieStore().removeAll();
            expiry.clear();
            preferences.edit().clear().apply();
        }
        // Also removes cached review PDFs and staged exports, which may hold the old account's
        // data.
        clearPrivateFileCache();
    }

    /**
     * Deletes only plain files directly inside the two cache folders; subfolders and the folders
     * themselves stay.
     */
    private void clearPrivateFileCache() {
        String[] cacheDirectories = {"document-review", "bookkeeping-export"};
        for (String cacheDirectory : cacheDirectories) {
            File[] children = new File(context.getCacheDir(), cacheDirectory).listFiles();
            if (children != null) for (File child : children)
                if (child.isFile()) child.delete();
        }
    }

    /**
     * Setting closed and bumping the generation under the lock ensures no running task passes a
     * later check and writes cookies. shutdownNow then interrupts the running task, which the copy
     * loops notice, and drops queued ones.
     */
    @Override
    public void close() {
        synchronized (cookieLock) {
            closed.set(true);
            generation.incrementAndGet();
        }
        executor.shutdownNow();
        clearPrivateFileCache();
    }

    /**
     * Last persisted value and absolute expiry in epoch milliseconds, -1 meaning a session cookie;
     * persist reuses the expiry only while the value is unchanged.
     */
    private static final class CookieExpiry {
        final String value;
        final long expiresAt;

        CookieExpiry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
