/*
 * Runs a native Android screen where users review shared PDF drafts: a list of review rounds, a
 * detail view of one round, and a form for staff to share a draft. Reads fill the `collection` and
 * `detail` JSON objects, and `renderList` or `renderDetail` then rebuilds the whole view tree
 * under `root` through `screen`. Writes go through `mutate` or the share button, tagged with
 * reusable request ids. Each `PagePane` downloads one PDF version and renders pages on a single
 * background thread into a `PageView`. The `generation` and `readSequence` counters let each
 * callback tell whether its screen or read is still current, and the `loading`, `refreshBusy` and
 * `mutating` flags keep requests from overlapping. The host constructs it, may call
 * `restoreState`, then calls `show`, and calls `close` when done.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native screen for reviewing shared PDF drafts, their comments and decisions. */
public final class NativeDocumentReview {
    /**
     * Base path for the list, the single-round read, the PATCH writes, the share POST and each
     * version's file download.
     */
    private static final String ENDPOINT = "/api/document-reviews";
    /**
     * ARGB colours with full alpha, passed straight to text, badge, card and marker painting.
     */
    private static final int GREEN = 0xFF174F46, INK = 0xFF172B35, MUTED = 0xFF5F707A, RED = 0xFFB94D52,
            WHITE = 0xFFFFFFFF;

    private final Activity activity;
    private final ApiClient api;
    private final LinearLayout container;
    private final Runnable back;
    private final String role;
    private final String ownerEmail;
    /**
     * One thread renders every pane's pages, so at most one page render runs at a time. `close`
     * shuts it down for good, so this object cannot be shown again after closing.
     */
    private final ExecutorService rendererExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps a write's fingerprint (round id plus payload, or "share|" plus payload) to the UUID
     * sent as `requestId`. An entry stays until that write succeeds, so a retry after a failure or
     * a restart sends the same id. It is saved in the Bundle, and restoring it stops at 100
     * entries.
     */
    private final Map<String, String> requestIds = new HashMap<>();
    /**
     * Last server responses for the list and the open round. Loading more rounds or comments
     * appends to their arrays in place, and `renderDetail` may overwrite permission flags in
     * `detail`.
     */
    private JSONObject collection = new JSONObject(), detail = new JSONObject();
    /**
     * The list and the detail as last read, before later pages were appended, so a background
     * refresh compares its first page with them.
     */
    private String collectionRead = "", detailRead = "";
    /**
     * Empty means every project. Otherwise the list is filtered and the share form preselects this
     * project.
     */
    private String projectId;
    /**
     * Id of the open round; empty means the list is shown. Callbacks compare their target with it
     * to drop responses for a round the user has left.
     */
    private String roundId = "";
    /**
     * One of "list", "detail" or "share". `refreshReadOnly` and the read callbacks use it to skip
     * results for a screen that is no longer shown.
     */
    private String mode = "list";
    /**
     * Success message that `screen` prints at the top of each rebuilt body while it is non-empty.
     */
    private String notice = "";
    /**
     * Id of the version shown beside the primary pane; empty means no comparison.
     */
    private String comparisonId = "";
    /**
     * Text kept across rebuilds and process death: comment and decision drafts, plus the share
     * note and due date while browsing document pages.
     */
    private String draftComment = "", draftDecision = "", shareNote = "", shareDate = "";
    /**
     * One-based page used as the current page while no primary pane exists, and as the start page
     * of a new primary pane.
     */
    private int restoredPage = 1;
    private boolean commentsOnlyPage = true;
    /**
     * Bumped by `screen` and `close`. Every callback captures it, and `valid` drops the callback
     * once it has moved on.
     */
    private int generation;
    /**
     * Bumped by each full list or detail read, so only the newest read's response is applied.
     * `loadMoreComments` captures it without bumping it.
     */
    private int readSequence;
    /**
     * Offset for the next comment page, or -1 when the server reported none.
     */
    private int commentOffset;
    private boolean loading;
    /**
     * Set while a background refresh is in flight, so another refresh or a "load more" call waits.
     */
    private boolean refreshBusy;
    /**
     * Set while a write is in flight. It blocks other writes, back navigation, refreshes and
     * marker taps, and the callback clears it.
     */
    private boolean mutating;
    /**
     * True only while the share form is on screen. It stops refreshes from replacing the form.
     */
    private boolean shareVisible;
    /**
     * Most recently created dialog. An open dialog pauses refreshes, and `close` dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Views rebuilt by each `screen` call; `commentList` is refilled by `renderComments` without a
     * full rebuild.
     */
    private LinearLayout root, body, commentList;
    private TextView feedback, commentPosition;
    private EditText commentInput, decisionInput;
    /**
     * Pending comment location as fractions 0 to 1 of the page width and height, so it survives
     * zoom changes. Null means no location is marked.
     */
    private Double markerX, markerY;
    private PagePane primaryPane, comparisonPane;
    /**
     * Set by `close`. After that, `show` does nothing and `valid` rejects every callback.
     */
    private boolean closed;

    public NativeDocumentReview(Activity activity, ApiClient api, LinearLayout container, Runnable back,
            String role, String ownerEmail, String projectId) {
        this.activity = activity;
        this.api = api;
        this.container = container;
        this.back = back;
        // A null role becomes "visitor". The share form then uses this as the fallback that hides
        // projects without an explicit `can_manage` flag.
        this.role = role == null ? "visitor" : role;
        // Normalised (trimmed, lower case in the root locale) so the owner saved in `saveState`
        // matches on restore regardless of case or spacing.
        this.ownerEmail = ownerEmail == null ? "" : ownerEmail.trim().toLowerCase(Locale.ROOT);
        this.projectId = projectId == null ? "" : projectId;
    }

    /**
     * A round id restored by `restoreState` reopens that round directly; otherwise the list loads.
     */
    public void show() {
        if (closed) return;
        if (!roundId.isEmpty()) loadDetail(roundId, false);
        else loadCollection(false);
    }

    /**
     * Ends the screen. Drafts are copied out and then cleared, so only the page survives. Bumping
     * both counters makes every in-flight read, write and render callback fail its checks. The
     * renderer thread is stopped and its pending work discarded.
     */
    public void close() {
        rememberDraft();
        closed = true;
        generation++; readSequence++; releasePanes();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        rendererExecutor.shutdownNow();
        requestIds.clear();
        draftComment = ""; draftDecision = "";
    }

    /**
     * Ignored while a write is running, so its callback still finds the screen it expects. From
     * detail or share it returns to the list, dropping the comparison and marker but keeping
     * drafts. From the list it closes and hands control to `back`.
     */
    public void handleBack() {
        if (mutating) return;
        if (!mode.equals("list")) { rememberDraft(); roundId = ""; comparisonId = ""; mode = "list"; markerX = null; markerY = null; releasePanes(); loadCollection(false); }
        else { close(); back.run(); }
    }

    /**
     * Saves under "review." keys, including the owner, so another account never gets these drafts.
     * Pending request ids are stored as one JSON object string, and the marker is saved only when
     * both coordinates are set.
     */
    public void saveState(Bundle out) {
        rememberDraft();
        out.putString("review.owner", ownerEmail);
        out.putString("review.round", roundId);
        out.putString("review.project", projectId);
        out.putString("review.comment", draftComment);
        out.putString("review.decision", draftDecision);
        out.putString("review.compare", comparisonId);
        out.putInt("review.page", currentPage());
        out.putBoolean("review.onlyPage", commentsOnlyPage);
        JSONObject keys = new JSONObject();
        for (Map.Entry<String, String> item : requestIds.entrySet()) put(keys, item.getKey(), item.getValue());
        out.putString("review.requests", keys.toString());
        if (markerX != null && markerY != null) { out.putDouble("review.x", markerX); out.putDouble("review.y", markerY); }
    }

    /**
     * Does nothing unless the saved owner equals this user, so drafts and request ids never cross
     * accounts. A saved page below 1 becomes 1; for example a saved 0 opens page 1.
     */
    public void restoreState(Bundle in) {
        if (in == null || !ownerEmail.equals(in.getString("review.owner", ""))) return;
        roundId = in.getString("review.round", "");
        projectId = in.getString("review.project", projectId);
        draftComment = in.getString("review.comment", "");
        draftDecision = in.getString("review.decision", "");
        comparisonId = in.getString("review.compare", "");
        restoredPage = Math.max(1, in.getInt("review.page", 1));
        commentsOnlyPage = in.getBoolean("review.onlyPage", true);
        // A corrupt or non-string entry stops the copy where it fails, and the entries read so far
        // are kept. At most 100 ids are taken, and an id already present is overwritten.
        try { JSONObject saved = new JSONObject(in.getString("review.requests", "{}")); Iterator<String> keys = saved.keys();
            while (keys.hasNext() && requestIds.size() < 100) { String key = keys.next(); requestIds.put(key, saved.getString(key)); } } catch (Exception ignored) {}
        // Restored coordinates are clamped into 0 to 1; a NaN becomes 0.
        if (in.containsKey("review.x") && in.containsKey("review.y")) { markerX = clamp(in.getDouble("review.x")); markerY = clamp(in.getDouble("review.y")); }
    }

    /**
     * Background poll entry point. It does nothing while anything is loading or being written,
     * while the share form, a dialog or a focused text field is active, while a draft has text, or
     * while the window lacks focus. Only the list and detail modes refresh.
     */
    public void refreshReadOnly() {
        if (closed || loading || mutating || refreshBusy || shareVisible || root == null
                || root.getParent() != container || !activity.hasWindowFocus()
                || activity.getCurrentFocus() instanceof EditText
                || (dialog != null && dialog.isShowing()) || hasDraft()) return;
        if (mode.equals("detail")) loadDetail(roundId, true);
        else if (mode.equals("list")) loadCollection(true);
    }

    /**
     * Text that is only whitespace does not count as a draft, so a refresh can still run.
     */
    private boolean hasDraft() {
        return commentInput != null && !commentInput.getText().toString().trim().isEmpty()
                || decisionInput != null && !decisionInput.getText().toString().trim().isEmpty();
    }

    /**
     * Copies live field text (untrimmed) and the primary pane's page into fields before a rebuild
     * throws the views away, so the next screen can restore them.
     */
    private void rememberDraft() {
        if (commentInput != null) draftComment = commentInput.getText().toString();
        if (decisionInput != null) draftDecision = decisionInput.getText().toString();
        if (primaryPane != null) restoredPage = primaryPane.page + 1;
    }

    /**
     * Shared callback guard. It also fails when the host has replaced `root` inside `container`,
     * so late responses never draw into a detached tree.
     */
    private boolean valid(int expected) {
        return !closed && expected == generation && !activity.isFinishing() && !activity.isDestroyed()
                && root != null && root.getParent() == container;
    }

    /**
     * Starts a fresh screen. Bumping `generation` here makes callbacks from the previous screen
     * drop their results, and field references are nulled so stale widgets are never read.
     * `shareVisible` is reset, so `shareForm` must set it again after calling this.
     */
    private void screen(String title) {
        generation++; commentInput = null; decisionInput = null; feedback = null; shareVisible = false;
        root = NativeUi.column(activity); container.removeAllViews(); container.addView(root);
        root.addView(NativeUi.text(activity, title, 23, INK, true));
        body = NativeUi.column(activity); root.addView(body);
        if (!notice.isEmpty()) body.addView(NativeUi.text(activity, notice, 14, GREEN, false));
    }

    /**
     * The project id is URL-encoded; for example "a b" gives "?projectId=a+b".
     */
    private String collectionPath() {
        return ENDPOINT + (projectId.isEmpty() ? "" : "?projectId=" + encode(projectId));
    }

    /**
     * A foreground load shows a loading screen and clears `loading` when done. A background load
     * keeps the current screen and only sets `refreshBusy`.
     */
    private void loadCollection(boolean preserveWhenUnchanged) {
        if (preserveWhenUnchanged) refreshBusy = true;
        else { loading = true; mode = "list"; releasePanes(); screen("Review dokumen"); copy(body, "Memuat draft yang dibagikan…"); }
        // Captured after any `screen` call above, so `expected` matches the loading screen. The
        // new sequence number makes an older read's response lose.
        final int expected = generation; final int sequence = ++readSequence;
        api.request("GET", collectionPath(), null, new ApiClient.Callback() { public void success(JSONObject data) {
            if (!valid(expected) || sequence != readSequence) return;
            loading = false;
            refreshBusy = false;
            // Busy flags are cleared first. A background result is then dropped if the user
            // started typing, opened the share form or left the list. It is applied only if it
            // differs from the last read.
            if (preserveWhenUnchanged && (hasDraft() || shareVisible || !mode.equals("list"))) return;
            // The whole response is compared as text, so any change on the server triggers a
            // re-render.
            String read = data.toString();
            if (preserveWhenUnchanged && collectionRead.equals(read)) return;
            collection = data; collectionRead = read; renderList(); }
            // Background failures stay silent and keep the current list. Foreground failures show
            // the message with a retry button.
            public void failure(int status, String message) { if (valid(expected) && sequence == readSequence) { loading = false; refreshBusy = false; if (!preserveWhenUnchanged) { screen("Review dokumen"); error(body, message); button(body, "Coba lagi", true, () -> loadCollection(false)); } } }});
    }

    /**
     * Draws from `collection` alone. The share button needs the server's `canManage`, and the
     * "whole project" button clears the project filter and reloads.
     */
    private void renderList() {
        mode = "list"; screen("Review dokumen");
        copy(body, "Tinjau PDF, tandai halaman, dan sampaikan keputusan untuk versi yang dibagikan.");
        if (collection.optBoolean("canManage")) button(body, "Bagikan draft ke klien", true, this::shareForm);
        if (!projectId.isEmpty()) button(body, "Lihat seluruh proyek", false, () -> { projectId = ""; loadCollection(false); });
        JSONArray rounds = array(collection, "rounds");
        if (rounds.length() == 0) empty(body, "Belum ada draft untuk ditinjau", "Draft akan muncul setelah staf membagikan versi dokumen kepada akun klien yang ditautkan.");
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject round = rounds.optJSONObject(i); if (round == null) continue;
            LinearLayout card = NativeUi.card(activity, WHITE);
            card.addView(NativeUi.badge(activity, roundLabel(round), GREEN, NativeUi.SOFT));
            card.addView(NativeUi.text(activity, round.optString("title", "Dokumen proyek"), 18, INK, true));
            copy(card, round.optString("project_code") + " · " + round.optString("project_title"));
            copy(card, "Versi " + round.optInt("version_number", 1) + " · " + round.optInt("page_count") + " halaman");
            if (!clean(round, "due_date").isEmpty()) copy(card, "Batas review " + date(clean(round, "due_date")));
            if (!clean(round, "note").isEmpty()) copy(card, clean(round, "note"));
            String id = clean(round, "id");
            // Opening a round starts with empty drafts on page 1. Without this, text from the last
            // round could carry into this one.
            button(card, "Buka review", true, () -> { draftComment = ""; draftDecision = ""; restoredPage = 1; loadDetail(id, false); });
            body.addView(card);
        }
        // The button shows only for a non-null, non-negative `nextOffset`; a JSON null or a
        // missing key hides it.
        if (!collection.isNull("nextOffset") && collection.optInt("nextOffset", -1) >= 0) button(body, "Muat review berikutnya", false, this::loadMoreRounds);
    }

    /**
     * Appends the next page of rounds to `collection` in place without touching `collectionRead`.
     * A background refresh therefore compares only first pages, and a changed first page replaces
     * the appended list.
     */
    private void loadMoreRounds() {
        if (loading || refreshBusy || mutating) return;
        int offset = collection.optInt("nextOffset", -1); if (offset < 0) return;
        loading = true; final int expected = generation;
        // With a project filter the URL becomes "?projectId=…&offset=20"; without one,
        // "?offset=20".
        final String separator = collectionPath().contains("?") ? "&" : "?";
        api.request("GET", collectionPath() + separator + "offset=" + offset, null, new ApiClient.Callback() { public void success(JSONObject data) {
            // Dropped when the user has left the list or the screen was rebuilt.
            if (!valid(expected) || !mode.equals("list")) return;
            loading = false; JSONArray all = array(collection, "rounds"), more = array(data, "rounds");
            for (int i = 0; i < more.length(); i++) all.put(more.opt(i));
            // The new `nextOffset` replaces the old one, so a null from the server hides the
            // button after this render.
            put(collection, "rounds", all); put(collection, "nextOffset", data.opt("nextOffset")); renderList(); }
            public void failure(int status, String message) { if (valid(expected)) { loading = false; error(body, message); } }});
    }

    /**
     * Reads one round with its document, permissions, versions, comments and events. A foreground
     * call switches to that round and shows a loading screen; a background call keeps the current
     * view.
     */
    private void loadDetail(String target, boolean preserveWhenUnchanged) {
        if (target == null || target.isEmpty()) return;
        if (preserveWhenUnchanged) refreshBusy = true;
        else { rememberDraft(); roundId = target; mode = "detail"; loading = true; releasePanes(); screen("Review PDF"); copy(body, "Memuat dokumen dan komentar…"); }
        final int expected = generation;
        final int sequence = ++readSequence;
        api.request("GET", ENDPOINT + "/" + encode(target), null, new ApiClient.Callback() { public void success(JSONObject data) {
            // Also dropped when the open round changed while the read was in flight.
            if (!valid(expected) || sequence != readSequence || !target.equals(roundId)) return;
            loading = false; refreshBusy = false;
            // A background result is dropped while the user types, shares or waits for a write,
            // and applies only if it differs from the last read.
            if (preserveWhenUnchanged && (hasDraft() || shareVisible || mutating || !mode.equals("detail"))) return;
            String read = data.toString();
            if (preserveWhenUnchanged && detailRead.equals(read)) return;
            // Drafts are saved first because `renderDetail` rebuilds every input. A null
            // `commentsNextOffset` becomes -1, which hides the "load more comments" button.
            rememberDraft(); detail = data; detailRead = read; commentOffset = data.isNull("commentsNextOffset") ? -1 : data.optInt("commentsNextOffset", -1); renderDetail(); }
            public void failure(int status, String message) { if (!valid(expected) || sequence != readSequence) return;
                loading = false; refreshBusy = false;
                // On a background refresh, these statuses mean access to the round ended, so the
                // PDF is closed and the stale detail is discarded rather than left on screen.
                // Other background failures keep the current view untouched.
                if (preserveWhenUnchanged && (status == 401 || status == 403 || status == 404 || status == 410)) { releasePanes(); detail = new JSONObject(); detailRead = ""; screen("Review PDF"); error(body, message); button(body, "Kembali ke daftar", false, () -> { roundId = ""; loadCollection(false); }); return; }
                if (preserveWhenUnchanged) return;
                screen("Review PDF"); error(body, message); button(body, "Coba lagi", true, () -> loadDetail(target, false)); button(body, "Daftar review", false, () -> { roundId = ""; loadCollection(false); }); }});
    }

    /**
     * Rebuilds the whole detail screen from `detail`. For an inactive round or a withdrawn
     * document, it sets the file, comment and decision permission flags to false, and
     * `renderComments` and `PageView` later read those flags too.
     */
    private void renderDetail() {
        rememberDraft(); releasePanes(); mode = "detail"; screen("Review PDF");
        JSONObject round = object(detail, "round"), document = object(detail, "document"), permissions = object(detail, "permissions");
        boolean active = activeRound(round) && !clean(document, "status").equals("withdrawn");
        if (!active) { put(permissions, "canReadFile", false); put(permissions, "canComment", false); put(permissions, "canDecide", false); }
        LinearLayout header = NativeUi.card(activity, WHITE);
        header.addView(NativeUi.text(activity, document.optString("title", round.optString("title", "Dokumen")), 19, INK, true));
        copy(header, round.optString("project_code") + " · " + round.optString("project_title"));
        header.addView(NativeUi.badge(activity, "Versi " + document.optInt("version_number", round.optInt("version_number", 1)) + " · " + roundLabel(round), GREEN, NativeUi.SOFT));
        if (!clean(round, "note").isEmpty()) copy(header, clean(round, "note"));
        if (!clean(round, "due_date").isEmpty()) copy(header, "Batas review: " + date(clean(round, "due_date")));
        if (!clean(round, "decision_note").isEmpty()) copy(header, "Catatan keputusan: " + clean(round, "decision_note"));
        button(header, "Daftar review", false, () -> { rememberDraft(); roundId = ""; comparisonId = ""; releasePanes(); loadCollection(false); });
        // The compare control appears only when the round has more than one version; in compare
        // mode it closes the comparison instead.
        if (array(detail, "versions").length() > 1) button(header, comparisonId.isEmpty() ? "Bandingkan versi" : "Tutup perbandingan", false, () -> {
            if (!comparisonId.isEmpty()) { rememberDraft(); comparisonId = ""; renderDetail(); } else chooseComparison(); });
        body.addView(header);

        if (permissions.optBoolean("canReadFile", false)) {
            // Pane width in dp: screen pixels divided by the integer density ratio, minus 72, at
            // least 260. For example, 1080 px at 480 dpi gives 1080 / 3 - 72 = 288 dp; at 420 dpi
            // the ratio truncates to 2, giving 468 dp.
            int paneWidth = Math.max(260, activity.getResources().getDisplayMetrics().widthPixels
                    / Math.max(1, activity.getResources().getDisplayMetrics().densityDpi / 160) - 72);
            JSONObject right = version(comparisonId);
            // A comparison id whose version is missing or inactive is dropped, so the single-pane
            // view is shown instead.
            if (!comparisonId.isEmpty() && right == null) comparisonId = "";
            if (!comparisonId.isEmpty()) {
                copy(body, "Geser mendatar untuk membandingkan. Halaman setiap versi dapat dipindahkan sendiri.");
                HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(true);
                LinearLayout pair = new LinearLayout(activity); scroller.addView(pair);
                // `restoredPage` is one-based and a pane's page is zero-based, hence the minus
                // one. Only the primary pane takes markers; the comparison pane always starts on
                // its first page.
                primaryPane = new PagePane(roundId, "Versi " + round.optInt("version_number", 1), true, restoredPage - 1);
                comparisonPane = new PagePane(comparisonId, "Versi " + right.optInt("version_number", 1), false, 0);
                LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(dp(paneWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                first.rightMargin = dp(12); pair.addView(primaryPane.card, first);
                pair.addView(comparisonPane.card, new LinearLayout.LayoutParams(dp(paneWidth), LinearLayout.LayoutParams.WRAP_CONTENT));
                body.addView(scroller); primaryPane.open(); comparisonPane.open();
            } else { primaryPane = new PagePane(roundId, "Dokumen yang ditinjau", true, restoredPage - 1); body.addView(primaryPane.card); primaryPane.open(); }
        } else error(body, "Akses berkas review ini telah berakhir.");

        LinearLayout comments = NativeUi.card(activity, WHITE);
        comments.addView(NativeUi.text(activity, "Komentar & tindak lanjut", 18, INK, true));
        // Toggling the filter refills only the comment list, so the PDF panes keep their page and
        // zoom.
        button(comments, commentsOnlyPage ? "Tampilkan semua halaman" : "Hanya halaman aktif", false, () -> { commentsOnlyPage = !commentsOnlyPage; renderComments(); });
        commentList = NativeUi.column(activity); comments.addView(commentList); renderComments();
        // The input controls appear only with comment permission. The field is refilled from
        // `draftComment` and capped at 4000 characters.
        if (permissions.optBoolean("canComment")) { commentPosition = NativeUi.text(activity, "", 14, GREEN, true);
            comments.addView(commentPosition); updatePosition();
            copy(comments, "Ketuk halaman PDF untuk menandai lokasi komentar, atau tulis komentar untuk halaman aktif.");
            commentInput = NativeUi.field(activity, "Tulis komentar atau permintaan perbaikan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, draftComment);
            commentInput.setMinLines(3); commentInput.setTag("review.comment");
            commentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) }); comments.addView(commentInput);
            feedback = NativeUi.text(activity, "", 14, RED, false); comments.addView(feedback);
            button(comments, "Kirim komentar", true, this::sendComment);
            // Clearing the marker repaints the primary pane so the green dot disappears at once.
            button(comments, "Hapus penanda lokasi", false, () -> { markerX = null; markerY = null; updatePosition(); if (primaryPane != null) primaryPane.view.invalidate(); });
        }
        body.addView(comments);

        if (permissions.optBoolean("canDecide")) {
            LinearLayout decision = NativeUi.card(activity, NativeUi.SOFT);
            decision.addView(NativeUi.text(activity, "Keputusan untuk versi ini", 18, GREEN, true));
            copy(decision, "Persetujuan hanya berlaku untuk versi PDF yang sedang dibuka. Komentar baru dapat mengembalikan keputusan menjadi menunggu review.");
            decisionInput = NativeUi.field(activity, "Catatan keputusan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, draftDecision);
            decisionInput.setTag("review.decision.note"); decisionInput.setMinLines(2); decisionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
            decision.addView(decisionInput);
            button(decision, "Setujui versi ini", true, () -> confirmDecision("approved"));
            button(decision, "Minta perbaikan", false, () -> confirmDecision("changes_requested"));
            // Reopening is offered only when the round already has a decision other than pending.
            if (!round.optString("decision").equals("pending")) button(decision, "Buka kembali review", false, () -> confirmDecision("pending"));
            body.addView(decision);
        }
        // Revocation needs both manage permission and an active round.
        if (permissions.optBoolean("canManage") && active) { LinearLayout access = NativeUi.card(activity, WHITE);
            access.addView(NativeUi.text(activity, "Akses review klien", 17, INK, true));
            copy(access, "Pencabutan akses menutup PDF dan komentar versi ini bagi klien.");
            button(access, "Cabut akses review", false, this::confirmRevoke); body.addView(access); }
        JSONArray events = array(detail, "events");
        if (events.length() > 0) { LinearLayout history = NativeUi.card(activity, WHITE);
            history.addView(NativeUi.text(activity, "Riwayat review", 17, INK, true));
            // At most the first 30 events are listed, and non-object entries are skipped.
            for (int i = 0; i < Math.min(events.length(), 30); i++) { JSONObject event = events.optJSONObject(i); if (event == null) continue;
                copy(history, eventLabel(clean(event, "operation")) + " · " + clean(event, "actor_email"));
                copy(history, date(clean(event, "created_at")) + (clean(event, "note").isEmpty() ? "" : "\n" + clean(event, "note"))); }
            body.addView(history); }
    }

    /**
     * Shows replies as flat cards marked with a prefix rather than nested. With the page filter
     * on, only comments whose page equals `currentPage()` are listed, and a comment without a page
     * counts as page 1.
     */
    private void renderComments() {
        if (commentList == null) return; commentList.removeAllViews();
        JSONArray comments = array(detail, "comments"); int shown = 0;
        for (int i = 0; i < comments.length(); i++) { JSONObject item = comments.optJSONObject(i); if (item == null) continue;
            if (commentsOnlyPage && item.optInt("page", 1) != currentPage()) continue; shown++;
            LinearLayout card = NativeUi.card(activity, NativeUi.BACKGROUND); String parent = clean(item, "parent_id");
            card.addView(NativeUi.text(activity, (parent.isEmpty() ? "" : "Balasan · ") + "Halaman " + item.optInt("page", 1) + (item.optBoolean("resolved") ? " · Selesai" : " · Terbuka"), 14, GREEN, true));
            copy(card, (clean(item, "author_label").isEmpty() ? clean(item, "author_email") : clean(item, "author_label")) + " · " + date(clean(item, "created_at")));
            card.addView(NativeUi.text(activity, clean(item, "body"), 16, INK, false));
            if (object(detail, "permissions").optBoolean("canComment")) {
                button(card, "Balas", false, () -> reply(item));
                // Resolve toggles exist only on top-level comments. The item's `can_resolve` wins,
                // with manage permission as the fallback, and the payload sends the opposite of
                // the current resolved state.
                if (parent.isEmpty() && item.optBoolean("can_resolve", object(detail, "permissions").optBoolean("canManage"))) button(card, item.optBoolean("resolved") ? "Buka tindak lanjut" : "Tandai selesai", false, () ->
                        mutate(json("operation", "resolve", "commentId", clean(item, "id"), "resolved", !item.optBoolean("resolved")), "Status komentar tersimpan.", null)); }
            // `move` clears the marker when it changes page, and the marker is set from the
            // comment afterwards, so the comment's own location ends up shown. A comment without
            // coordinates leaves no marker.
            button(card, "Lihat halaman " + item.optInt("page", 1), false, () -> { if (primaryPane != null) { primaryPane.move(item.optInt("page", 1) - 1); markerX = nullableDouble(item, "x"); markerY = nullableDouble(item, "y"); updatePosition(); } });
            commentList.addView(card); }
        if (shown == 0) copy(commentList, commentsOnlyPage ? "Belum ada komentar pada halaman ini." : "Belum ada komentar untuk versi ini.");
        if (commentOffset >= 0) button(commentList, "Muat komentar berikutnya", false, this::loadMoreComments);
        // The primary pane is repainted because its markers come from the same comment list.
        if (primaryPane != null) primaryPane.view.invalidate();
    }

    private void loadMoreComments() {
        // Appends the next page to the comments held in memory. A response for a round the user
        // left is dropped. loading is cleared even then, unless a full read has taken it over.
        if (loading || mutating || commentOffset < 0) return;
        // `readSequence` is captured without being bumped. A full read started meanwhile owns
        // `loading`, and this callback leaves the flag alone.
        loading = true; final int expected = generation, sequence = readSequence; final String target = roundId;
        api.request("GET", ENDPOINT + "/" + encode(target) + "?commentOffset=" + commentOffset, null, new ApiClient.Callback() { public void success(JSONObject data) {
            if (sequence == readSequence) loading = false;
            if (!valid(expected) || !target.equals(roundId)) return;
            // Appends in place to `detail`; `detailRead` keeps the first page only, so background
            // refreshes compare like with like.
            JSONArray all = array(detail, "comments"), more = array(data, "comments"); for (int i = 0; i < more.length(); i++) all.put(more.opt(i));
            put(detail, "comments", all); commentOffset = data.isNull("commentsNextOffset") ? -1 : data.optInt("commentsNextOffset", -1); renderComments(); }
            public void failure(int status, String message) { if (sequence == readSequence) loading = false; if (valid(expected)) showFailure(message); }});
    }

    /**
     * Posts a comment for the current page. The location is attached only when both coordinates
     * are set. On success the draft text and marker are cleared before the screen rebuilds.
     */
    private void sendComment() {
        if (commentInput == null || mutating) return; String text = commentInput.getText().toString().trim();
        if (text.isEmpty()) { commentInput.setError("Tuliskan komentar sebelum mengirim."); return; }
        JSONObject payload = json("operation", "comment", "page", currentPage(), "body", text);
        if (markerX != null && markerY != null) { put(payload, "x", markerX); put(payload, "y", markerY); }
        // This callback runs before `mutate` calls `rememberDraft`, so the emptied field is stored
        // as the draft.
        mutate(payload, "Komentar tersimpan.", () -> { draftComment = ""; if (commentInput != null) commentInput.setText(""); markerX = null; markerY = null; });
    }

    /**
     * A reply uses the parent comment's page and id, not the page currently shown.
     */
    private void reply(JSONObject comment) {
        if (mutating) return; EditText field = NativeUi.field(activity, "Tanggapan untuk komentar ini", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
        field.setMinLines(3); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
        LinearLayout content = NativeUi.card(activity, WHITE); copy(content, clean(comment, "body")); content.addView(field);
        dialog = new AlertDialog.Builder(activity).setTitle("Balas komentar").setView(content).setNegativeButton("Batal", null).setPositiveButton("Kirim", null).create();
        // The positive button's listener is replaced after the dialog shows, so empty text shows
        // an error without the dialog closing. The dialog closes only when the write succeeds.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = field.getText().toString().trim(); if (text.isEmpty()) { field.setError("Tuliskan tanggapan."); return; }
            mutate(json("operation", "comment", "page", comment.optInt("page", 1), "body", text, "parentId", clean(comment, "id")), "Balasan tersimpan.", () -> { if (dialog != null) dialog.dismiss(); }); }));
        dialog.show();
    }

    /**
     * A change request needs a note, while approve and reopen accept an empty one.
     * `expectedUpdatedAt` carries the round's last known update time, and a 409 from `mutate`
     * offers a reload with the note kept.
     */
    private void confirmDecision(String value) {
        if (mutating) return; draftDecision = decisionInput == null ? "" : decisionInput.getText().toString().trim();
        if (value.equals("changes_requested") && draftDecision.isEmpty()) { decisionInput.setError("Jelaskan perbaikan yang diperlukan."); return; }
        dialog = new AlertDialog.Builder(activity).setTitle(decisionLabel(value)).setMessage("Simpan keputusan untuk versi PDF ini?").setNegativeButton("Batal", null)
                .setPositiveButton("Simpan keputusan", (d, w) -> mutate(json("operation", "decision", "decision", value, "note", draftDecision,
                        "expectedUpdatedAt", clean(object(detail, "round"), "updated_at")), "Keputusan review tersimpan.", () -> { draftDecision = ""; if (decisionInput != null) decisionInput.setText(""); })).create();
        dialog.show();
    }

    /**
     * A note shorter than three characters after trimming is refused inside the dialog. On success
     * `roundId` is cleared, so `mutate` reloads the list instead of this round.
     */
    private void confirmRevoke() {
        if (mutating) return; EditText note = NativeUi.field(activity, "Alasan pencabutan akses", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
        note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
        dialog = new AlertDialog.Builder(activity).setTitle("Cabut akses review?").setView(note).setNegativeButton("Batal", null).setPositiveButton("Cabut akses", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = note.getText().toString().trim(); if (text.length() < 3) { note.setError("Tuliskan alasan pencabutan akses."); return; }
            mutate(json("operation", "revoke", "note", text, "expectedUpdatedAt", clean(object(detail, "round"), "updated_at")), "Akses review dicabut.", () -> { if (dialog != null) dialog.dismiss(); roundId = ""; releasePanes(); }); }));
        dialog.show();
    }

    /**
     * Common write path. It refuses rounds that are no longer active, disables the whole screen
     * while the PATCH runs, and routes the result to a rebuild or a reload.
     */
    private void mutate(JSONObject payload, String successNotice, Runnable done) {
        if (mutating || closed) return; JSONObject round = object(detail, "round"), document = object(detail, "document");
        if (!activeRound(round) || clean(document, "status").equals("withdrawn")) { showFailure("Review sudah tidak aktif. Muat ulang daftar review."); return; }
        // An identical retry reuses its request id so the server can deduplicate it.
        final String fingerprint = roundId + "|" + payload.toString(); String requestId = requestIds.get(fingerprint);
        if (requestId == null) {
            requestId = UUID.randomUUID().toString(); requestIds.put(fingerprint, requestId);
        }
        // Disabling every view under `root` blocks double taps until the callback re-enables it.
        put(payload, "requestId", requestId); mutating = true; setEnabled(root, false); final int expected = generation; final String target = roundId;
        api.request("PATCH", ENDPOINT + "/" + encode(target), payload, new ApiClient.Callback() { public void success(JSONObject data) {
            // The id is removed only on success, so a later identical submission counts as a new
            // request. `done` runs before `rememberDraft`, so cleared inputs are not saved back as
            // drafts.
            if (!valid(expected)) return; mutating = false; setEnabled(root, true); requestIds.remove(fingerprint); notice = successNotice; if (done != null) done.run(); rememberDraft();
            // With no open round (after revocation) the list reloads. A response carrying a full
            // round and permissions is shown directly. Anything else triggers a fresh read.
            if (roundId.isEmpty()) loadCollection(false);
            else if (data.has("round") && data.has("permissions")) { detail = data; detailRead = data.toString(); commentOffset = data.isNull("commentsNextOffset") ? -1 : data.optInt("commentsNextOffset", -1); renderDetail(); }
            else loadDetail(roundId, false); }
            // On failure the request id stays in `requestIds`, so resending the same content
            // reuses it.
            public void failure(int status, String message) { if (!valid(expected)) return; mutating = false; setEnabled(root, true);
                showFailure(status == 409 ? message + " Isian Anda tetap tersedia. Muat ulang data sebelum menyimpan keputusan kembali." : message);
                // Access statuses close the PDF panes and offer a fresh read. A 409 keeps the
                // panes and offers a reload, so the user's input stays available.
                if (status == 401 || status == 403 || status == 404 || status == 410) { releasePanes(); button(body, "Periksa ulang akses", false, () -> loadDetail(target, false)); }
                else if (status == 409) button(body, "Muat ulang data review", false, () -> loadDetail(target, false)); }});
    }

    /**
     * Offers only active versions other than the open round, labelled with version number and
     * decision.
     */
    private void chooseComparison() {
        JSONArray versions = array(detail, "versions"); final ArrayList<JSONObject> choices = new ArrayList<>(); final ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < versions.length(); i++) { JSONObject item = versions.optJSONObject(i); if (item == null || !activeRound(item) || clean(item, "id").equals(roundId)) continue;
            choices.add(item); labels.add("Versi " + item.optInt("version_number", 1) + " · " + decisionLabel(item.optString("decision"))); }
        dialog = new AlertDialog.Builder(activity).setTitle("Bandingkan dengan versi").setItems(labels.toArray(new String[0]), (d, which) -> {
            rememberDraft(); comparisonId = clean(choices.get(which), "id"); renderDetail(); }).setNegativeButton("Batal", null).create(); dialog.show();
    }

    /**
     * Returns null for an empty id, an unknown id or an inactive version, and `renderDetail` then
     * drops the comparison.
     */
    private JSONObject version(String id) {
        if (id == null || id.isEmpty()) return null;
        JSONArray versions = array(detail, "versions");
        for (int i = 0; i < versions.length(); i++) { JSONObject item = versions.optJSONObject(i);
            if (item != null && activeRound(item) && clean(item, "id").equals(id)) return item; }
        return null;
    }

    /**
     * Builds the share form from `collection`'s projects. Projects without `can_manage` count as
     * manageable unless the role is "visitor". When several projects match `projectId`, the last
     * match is preselected. Documents load from the spinner's selection listener.
     */
    private void shareForm() {
        rememberDraft(); releasePanes(); mode = "share"; screen("Bagikan draft"); shareVisible = true;
        copy(body, "Pilih versi PDF yang boleh dibaca klien. Draft lain tetap mengikuti pengaturan aksesnya.");
        JSONArray all = array(collection, "projects"), managed = new JSONArray();
        for (int i = 0; i < all.length(); i++) { JSONObject project = all.optJSONObject(i); if (project != null && project.optBoolean("can_manage", !role.equals("visitor"))) managed.put(project); }
        if (managed.length() == 0) { empty(body, "Belum ada proyek yang dapat dikelola", "Periksa penugasan proyek Anda."); return; }
        String[] names = new String[managed.length()]; for (int i = 0; i < names.length; i++) { JSONObject item = managed.optJSONObject(i); names[i] = item == null ? "Proyek" : item.optString("code") + " · " + item.optString("title"); }
        LinearLayout card = NativeUi.card(activity, WHITE); card.addView(NativeUi.text(activity, "Proyek", 14, INK, true));
        final Spinner project = NativeUi.spinner(activity, names); card.addView(project);
        final LinearLayout versions = NativeUi.column(activity); card.addView(versions); body.addView(card);
        int preferred = 0; for (int i = 0; i < managed.length(); i++) if (clean(managed.optJSONObject(i), "id").equals(projectId)) preferred = i;
        project.setSelection(preferred); project.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { JSONObject selected = managed.optJSONObject(position); if (selected != null) loadShareDocuments(selected, versions, null); }
            public void onNothingSelected(AdapterView<?> parent) { }});
    }

    /**
     * Loads one page of a project's document versions, `before` being the server's cursor. Setting
     * `projectId` first means a late response for a previously selected project fails the check
     * below.
     */
    private void loadShareDocuments(JSONObject project, LinearLayout target, String before) {
        target.removeAllViews(); copy(target, "Memuat versi dokumen…"); final int expected = generation; final String selectedProject = clean(project, "id");
        projectId = selectedProject;
        api.request("GET", "/api/projects/" + encode(selectedProject) + "/documents" + (before == null ? "" : "?before=" + encode(before)), null, new ApiClient.Callback() { public void success(JSONObject data) {
            // Dropped when the form was left or another project was selected meanwhile.
            if (!valid(expected) || !shareVisible || !selectedProject.equals(projectId)) return; target.removeAllViews(); JSONArray documents = array(data, "documents");
            final ArrayList<JSONObject> choices = new ArrayList<>();
            // Withdrawn documents cannot be shared, so they are left out of the choices.
            for (int i = 0; i < documents.length(); i++) { JSONObject item = documents.optJSONObject(i); if (item != null && !clean(item, "status").equals("withdrawn")) choices.add(item); }
            if (choices.isEmpty()) { copy(target, "Belum ada PDF yang dapat dibagikan."); return; }
            String[] labels = new String[choices.size()]; for (int i = 0; i < labels.length; i++) { JSONObject item = choices.get(i); labels[i] = item.optString("title") + " · V" + item.optInt("version_number", 1); }
            copy(target, "Versi dokumen"); final Spinner files = NativeUi.spinner(activity, labels); target.addView(files);
            final EditText note = NativeUi.field(activity, "Catatan untuk klien", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, shareNote);
            note.setMinLines(2); note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) }); target.addView(note);
            final EditText dueDate = NativeUi.field(activity, "Batas review (opsional)", InputType.TYPE_CLASS_DATETIME, shareDate);
            // The date field is not focusable, so typing is replaced by the date picker.
            dueDate.setFocusable(false); dueDate.setOnClickListener(view -> chooseDate(dueDate)); target.addView(dueDate);
            final TextView localError = NativeUi.text(activity, "", 14, RED, false); target.addView(localError);
            button(target, "Bagikan untuk review klien", true, () -> {
                if (mutating) return; shareNote = note.getText().toString().trim(); shareDate = dueDate.getText().toString().trim();
                // The spinner position indexes `choices`, which holds only the non-withdrawn
                // documents whose labels were built above.
                JSONObject payload = json("projectId", selectedProject, "documentId", clean(choices.get(files.getSelectedItemPosition()), "id"), "note", shareNote);
                if (!shareDate.isEmpty()) put(payload, "dueDate", shareDate);
                // Same idempotency scheme as `mutate`, with a "share|" prefix so share keys never
                // collide with round keys.
                final String fingerprint = "share|" + payload.toString();
                String requestId = requestIds.get(fingerprint);
                if (requestId == null) {
                    requestId = UUID.randomUUID().toString(); requestIds.put(fingerprint, requestId);
                }
                put(payload, "requestId", requestId); mutating = true; setEnabled(root, false);
                api.request("POST", ENDPOINT, payload, new ApiClient.Callback() { public void success(JSONObject result) {
                    // Both branches below rebuild `root` through `screen`, so the disabled tree is
                    // discarded rather than re-enabled.
                    if (!valid(expected)) return; mutating = false; requestIds.remove(fingerprint); notice = "Draft dibagikan ke klien proyek."; shareNote = ""; shareDate = "";
                    JSONObject round = object(result, "round");
                    // When the server returns the new round, it opens straight away on page 1 with
                    // empty drafts; otherwise the list reloads.
                    if (round.has("id")) { roundId = clean(round, "id"); detail = result; detailRead = result.toString(); restoredPage = 1; draftComment = ""; draftDecision = ""; renderDetail(); }
                    else { roundId = ""; loadCollection(false); } }
                    public void failure(int status, String message) { if (valid(expected)) { mutating = false; setEnabled(root, true); localError.setText(message); }}});});
            // The next page replaces the current choices rather than adding to them. Note and date
            // text are saved first so the rebuilt fields keep them.
            if (!clean(data, "nextCursor").isEmpty()) button(target, "Versi dokumen berikutnya", false, () -> { shareNote = note.getText().toString(); shareDate = dueDate.getText().toString(); loadShareDocuments(project, target, clean(data, "nextCursor")); }); }
            public void failure(int status, String message) { if (valid(expected) && selectedProject.equals(projectId)) { target.removeAllViews(); error(target, message); button(target, "Coba lagi", false, () -> loadShareDocuments(project, target, before)); }}});
    }

    /**
     * Starts the picker at the field's yyyy-MM-dd value; text that fails to parse leaves today in
     * the Asia/Jakarta zone. The picker's zero-based month is shifted back, so month index 2 is
     * written as "03".
     */
    private void chooseDate(EditText input) {
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        try { String[] parts = input.getText().toString().split("-"); current.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); } catch (Exception ignored) {}
        new DatePickerDialog(activity, (picker, year, month, day) ->
                input.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Adds the "location marked" suffix when the X coordinate is set.
     */
    private void updatePosition() { if (commentPosition != null) commentPosition.setText("Komentar halaman " + currentPage() + (markerX == null ? "" : " · lokasi ditandai")); }
    /**
     * Gives a one-based page: the primary pane's zero-based page plus one, or `restoredPage` while
     * no pane exists.
     */
    private int currentPage() { return primaryPane == null ? restoredPage : primaryPane.page + 1; }
    /**
     * Prefers the feedback line under the comment box; without it the message is appended to the
     * body.
     */
    private void showFailure(String message) { if (feedback != null) feedback.setText(message); else error(body, message); }
    /**
     * Closing a pane deletes its file and recycles its bitmap; nulling the fields makes
     * `currentPage` fall back to `restoredPage`.
     */
    private void releasePanes() { if (primaryPane != null) { primaryPane.close(); primaryPane = null; } if (comparisonPane != null) { comparisonPane.close(); comparisonPane = null; }}

    /**
     * One PDF version: download, page navigation, zoom and rendering. `lock` guards the file,
     * descriptor and renderer shared between the UI thread and the render thread. `rendering`
     * counts requests so only the newest result is shown. `page` is zero-based.
     */
    private final class PagePane {
        final String id, label; final boolean annotatable; final LinearLayout card; final TextView pageLabel, state; final PageView view;
        final Object lock = new Object(); boolean opening, disposed; int rendering;
        File file; ParcelFileDescriptor descriptor; PdfRenderer renderer; int pageCount; int page; float zoom = 1f;
        PagePane(String id, String label, boolean annotatable, int startPage) {
            this.id = id; this.label = label; this.annotatable = annotatable; this.page = Math.max(0, startPage);
            card = NativeUi.card(activity, WHITE); card.addView(NativeUi.text(activity, label, 16, GREEN, true));
            pageLabel = NativeUi.text(activity, "Memuat halaman…", 14, MUTED, true); card.addView(pageLabel);
            ButtonRow nav = ButtonRow.in(card); nav.addView(NativeUi.smallButton(activity, "Sebelumnya", () -> move(page - 1)));
            nav.addView(NativeUi.smallButton(activity, "Berikutnya", () -> move(page + 1)));
            ButtonRow size = ButtonRow.in(card); size.addView(NativeUi.smallButton(activity, "Perkecil", () -> resize(-0.25f)));
            size.addView(NativeUi.smallButton(activity, "Perbesar", () -> resize(0.25f)));
            state = NativeUi.text(activity, "Mengunduh PDF melalui akun Anda…", 14, MUTED, false); card.addView(state);
            view = new PageView(this); view.setContentDescription(label + ". Halaman PDF; ketuk untuk memberi lokasi komentar.");
            HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setFillViewport(true);
            scroller.addView(view); card.addView(scroller);
        }
        /**
         * `opening` prevents a second download while one is running. A download that arrives after
         * disposal or a screen change is deleted rather than kept.
         */
        void open() { if (opening || disposed) return; opening = true; final int expected = generation;
            api.readPrivateFile(ENDPOINT + "/" + encode(id) + "/file", new ApiClient.FileCallback() {
                public void success(File downloaded) { if (!valid(expected) || disposed) { downloaded.delete(); return; } opening = false;
                    try { synchronized (lock) { file = downloaded; descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); renderer = new PdfRenderer(descriptor); pageCount = renderer.getPageCount(); }
                        // An empty PDF is treated as an error. A restored page beyond the end is
                        // clamped; for example page index 11 in an 8-page file becomes 7.
                        if (pageCount < 1) throw new IllegalArgumentException("PDF empty"); page = Math.max(0, Math.min(page, pageCount - 1)); render(); }
                    catch (Exception error) { closeFile(); state.setText("PDF belum dapat ditampilkan. Periksa berkas atau coba buka review kembali."); }}
                // Each failure appends another reload button to the card.
                public void failure(int status, String message) { if (!valid(expected) || disposed) return; opening = false; state.setText(message); card.addView(NativeUi.button(activity, "Muat ulang PDF", PagePane.this::open, false)); }});
        }
        /**
         * Out-of-range targets are ignored, so paging stops at the first and last page. On the
         * primary pane a page change also records the page, drops the marker and re-filters the
         * comments.
         */
        void move(int next) { if (disposed || pageCount == 0 || next < 0 || next >= pageCount) return; page = next; if (annotatable) { restoredPage = page + 1; markerX = null; markerY = null; updatePosition(); renderComments(); } render(); }
        /**
         * Zoom moves in steps of 0.25 within 0.75 to 2.0; from 2.0 a further zoom-in stays at 2.0.
         */
        void resize(float delta) { zoom = Math.max(.75f, Math.min(2f, zoom + delta)); render(); }
        /**
         * Page, zoom and request number are captured on the UI thread, so the background render
         * works on a fixed request.
         */
        void render() { if (disposed || renderer == null || pageCount == 0 || closed) return; final int expected = generation;
            final int targetPage = page;
            final int request = ++rendering;
            final float targetZoom = zoom;
            pageLabel.setText("Halaman " + (page + 1) + " / " + pageCount + " · " + Math.round(zoom * 100) + "%");
            state.setText("Memuat halaman…");
            // The target width follows the card once it is laid out (minus 32 dp), otherwise the
            // screen width minus 104 dp, and never drops below 240 px. For example, a 900 px card
            // at density 3 gives 804 px, and at zoom 1.5 that becomes 1206 px.
            int reference = card.getWidth() > 0 ? card.getWidth() : activity.getResources().getDisplayMetrics().widthPixels; int baseline = Math.max(240, reference - dp(card.getWidth() > 0 ? 32 : 104));
            // Clamped to 240 to 2048 px. It is held in an array so the lambda can shrink it.
            final int[] fitted = { Math.max(240, Math.min(2048, Math.round(baseline * zoom))) };
            rendererExecutor.execute(() -> { Bitmap target = null;
                try { synchronized (lock) { if (disposed || renderer == null) return;
                    PdfRenderer.Page pdfPage = renderer.openPage(targetPage);
                    // The height keeps the page's aspect ratio. Height is then capped at 3072 px
                    // and area at 4,000,000 px. For example, a 2048 px width on a page 1.414 times
                    // taller gives 2896 px, which is 5,931,008 px in area. It is scaled by
                    // sqrt(4,000,000 / 5,931,008), about 0.821, to 1681 by 2378.
                    try { int height = Math.max(1, Math.round(fitted[0] * (float) pdfPage.getHeight() / pdfPage.getWidth()));
                        if (height > 3072) { fitted[0] = Math.max(1, Math.round(fitted[0] * 3072f / height)); height = 3072; }
                        if ((long) fitted[0] * height > 4_000_000L) { double shrink = Math.sqrt(4_000_000d / ((double) fitted[0] * height));
                            fitted[0] = Math.max(1, (int) (fitted[0] * shrink)); height = Math.max(1, (int) (height * shrink)); }
                        target = Bitmap.createBitmap(fitted[0], height, Bitmap.Config.ARGB_8888);
                        // The bitmap is filled white first because the renderer draws only the
                        // page content onto it.
                        target.eraseColor(WHITE); pdfPage.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally { pdfPage.close(); } }
                    // The result is shown only if it is still the newest request for the page now
                    // on screen; otherwise the bitmap is recycled at once.
                    final Bitmap ready = target; activity.runOnUiThread(() -> { if (!valid(expected) || disposed || request != rendering || page != targetPage) { if (ready != null) ready.recycle(); return; }
                        view.setPage(ready, targetZoom); state.setText(annotatable ? "Ketuk halaman untuk menandai komentar." : "Versi pembanding · baca saja."); updatePosition(); });
                } catch (Exception | OutOfMemoryError error) { if (target != null) target.recycle(); activity.runOnUiThread(() -> { if (valid(expected) && !disposed && request == rendering) state.setText("Halaman belum dapat ditampilkan. Coba halaman lain atau perkecil tampilan."); }); }});
        }
        /**
         * Runs under `lock`, so it never closes the renderer during a page render. The downloaded
         * temp file is deleted along with the handles.
         */
        void closeFile() { synchronized (lock) { if (renderer != null) { try { renderer.close(); } catch (Exception ignored) {} renderer = null; }
            if (descriptor != null) { try { descriptor.close(); } catch (Exception ignored) {} descriptor = null; }
            if (file != null) { file.delete(); file = null; } } }
        /**
         * Bumping `rendering` invalidates any render in flight, and clearing the view recycles its
         * bitmap.
         */
        void close() { disposed = true; rendering++; closeFile(); view.setPage(null, 1f); }
    }

    /** Touch-marker PDF canvas that preserves markers as normalized coordinates. */
    private final class PageView extends View {
        /**
         * `scale` is the zoom the bitmap was rendered at, and it sizes the view during
         * measurement.
         */
        final PagePane pane; Bitmap bitmap; float scale = 1f; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PageView(PagePane pane) { super(activity); this.pane = pane; setFocusable(true); setClickable(true); }
        /**
         * The replaced bitmap is recycled unless it is the same object, and a new layout pass
         * picks up the new size.
         */
        void setPage(Bitmap next, float nextScale) { Bitmap old = bitmap; bitmap = next; scale = nextScale; if (old != null && old != next && !old.isRecycled()) old.recycle(); requestLayout(); invalidate(); }
        /**
         * When the parent gives no width, the screen width minus 104 dp is used instead.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) { int available = MeasureSpec.getSize(widthSpec); if (available == 0) available = activity.getResources().getDisplayMetrics().widthPixels - dp(104);
            // Width is the available width times the zoom, at least 220 dp. Height keeps the
            // bitmap's aspect, or is 180 dp while no page is loaded. For example, 300 px available
            // at zoom 1.5 gives 450 px.
            int width = Math.max(dp(220), Math.round(available * scale)); int height = bitmap == null ? dp(180) : Math.max(1, Math.round(width * (float) bitmap.getHeight() / bitmap.getWidth())); setMeasuredDimension(width, height); }
        /**
         * The bitmap is stretched to the view's bounds, so fractional coordinates map to the same
         * page spot at any zoom. The primary pane also draws every comment on this page that has
         * coordinates, muted when resolved, plus the pending marker on top.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (bitmap == null || bitmap.isRecycled()) return; paint.setStyle(Paint.Style.FILL); canvas.drawBitmap(bitmap, null, new RectF(0, 0, getWidth(), getHeight()), paint);
            if (pane.annotatable) { JSONArray comments = array(detail, "comments");
                for (int i = 0; i < comments.length(); i++) { JSONObject item = comments.optJSONObject(i); if (item == null || item.optInt("page", 1) != pane.page + 1 || item.isNull("x") || item.isNull("y")) continue;
                    drawMarker(canvas, item.optDouble("x"), item.optDouble("y"), item.optBoolean("resolved") ? MUTED : NativeUi.GOLD, false); }
                if (markerX != null && markerY != null) drawMarker(canvas, markerX, markerY, GREEN, true); }}
        private void drawMarker(Canvas canvas, double xFraction, double yFraction, int color, boolean current) {
            // Fractions are clamped before scaling, so bad server coordinates are drawn on the
            // page edge instead of off the view.
            float x = (float) clamp(xFraction) * getWidth(), y = (float) clamp(yFraction) * getHeight();
            // The pending marker has a 10 dp radius and saved comments 7 dp, each with a 2 dp
            // white ring. The style is set back to fill for the next caller.
            paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawCircle(x, y, dp(current ? 10 : 7), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(WHITE); canvas.drawCircle(x, y, dp(current ? 10 : 7), paint); paint.setStyle(Paint.Style.FILL); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // A tap records a location only on the primary pane, with a page shown, comment
            // permission and no write running. The position is stored as a fraction of the view;
            // for example, x = 150 in a 600 px wide view gives 0.25.
            if (event.getAction() == MotionEvent.ACTION_UP && bitmap != null && pane.annotatable && object(detail, "permissions").optBoolean("canComment") && !mutating) {
                markerX = clamp(event.getX() / Math.max(1, getWidth())); markerY = clamp(event.getY() / Math.max(1, getHeight())); updatePosition(); invalidate(); performClick(); return true; }
            return super.onTouchEvent(event); }
        /**
         * Overridden so the click that follows a marker tap is still reported to accessibility
         * services.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    private void button(LinearLayout parent, String text, boolean primary, Runnable action) { parent.addView(NativeUi.button(activity, text, action, primary)); }
    private void copy(LinearLayout parent, String text) { parent.addView(NativeUi.text(activity, text, 14, MUTED, false)); }
    private void error(LinearLayout parent, String text) { parent.addView(NativeUi.text(activity, text, 14, RED, false)); }
    private void empty(LinearLayout parent, String title, String detail) { LinearLayout card = NativeUi.card(activity, WHITE); card.addView(NativeUi.text(activity, title, 17, INK, true)); copy(card, detail); parent.addView(card); }
    private int dp(float value) { return NativeUi.dp(activity, value); }
    /**
     * Clamps to 0 to 1 and turns NaN or infinity into 0, so every stored marker is a valid
     * fraction.
     */
    private static double clamp(double value) { return Double.isNaN(value) || Double.isInfinite(value) ? 0 : Math.max(0, Math.min(1, value)); }
    /**
     * Missing or JSON-null keys give null, meaning "no location", rather than 0.
     */
    private static Double nullableDouble(JSONObject item, String name) { return item == null || item.isNull(name) || !item.has(name) ? null : clamp(item.optDouble(name)); }
    /**
     * Walks the whole subtree, because disabling a parent alone would leave its child buttons
     * clickable.
     */
    private static void setEnabled(View view, boolean enabled) { view.setEnabled(enabled); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled); } }
    /**
     * `optString` returns the text "null" for a JSON null, which is mapped to an empty string here
     * like a missing key.
     */
    private static String clean(JSONObject source, String key) { if (source == null) return ""; String value = source.optString(key, ""); return value.equals("null") ? "" : value; }
    private static JSONObject object(JSONObject source, String key) { JSONObject value = source == null ? null : source.optJSONObject(key); return value == null ? new JSONObject() : value; }
    private static JSONArray array(JSONObject source, String key) { JSONArray value = source == null ? null : source.optJSONArray(key); return value == null ? new JSONArray() : value; }
    /**
     * Takes alternating key and value arguments; an odd trailing key is ignored.
     */
    private static JSONObject json(Object... values) { JSONObject result = new JSONObject(); for (int i = 0; i + 1 < values.length; i += 2) put(result, String.valueOf(values[i]), values[i + 1]); return result; }
    /**
     * JSON errors such as non-finite numbers are swallowed, so that key is left unset.
     */
    private static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (Exception ignored) {} }
    /**
     * A failed encoding gives an empty string, so the request path ends without an id.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception error) { return ""; }}
    /**
     * Formats a 10-character yyyy-MM-dd value as a date, and anything else as an ISO timestamp
     * with offset, giving date and time in Indonesian. Both are read and written in the
     * Asia/Jakarta zone. Fractional seconds before the zone are removed first, so "10:00:00.123Z"
     * parses as "10:00:00Z". Text that fails strict parsing is returned unchanged.
     */
    private static String date(String raw) {
        if (raw == null || raw.isEmpty()) return "Belum ditentukan";
        try {
            SimpleDateFormat input = new SimpleDateFormat(raw.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            input.setLenient(false); input.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            SimpleDateFormat output = new SimpleDateFormat(raw.length() == 10 ? "dd MMM yyyy" : "dd MMM yyyy, HH:mm", new Locale("id", "ID"));
            output.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta")); return output.format(input.parse(raw.replaceFirst("\\.\\d+(?=Z|[+-])", ""))); }
        catch (Exception error) { return raw; }
    }
    /**
     * A round is active unless `is_active` is false, its status is "revoked" or its document is
     * withdrawn; a missing `is_active` counts as active.
     */
    private static boolean activeRound(JSONObject round) { return round != null && round.optBoolean("is_active", true)
            && !clean(round, "status").equals("revoked") && !clean(round, "document_status").equals("withdrawn"); }
    /**
     * Revocation takes precedence over withdrawal, which takes precedence over other inactivity;
     * only an active round shows its decision.
     */
    private static String roundLabel(JSONObject round) {
        if (clean(round, "status").equals("revoked")) return "Akses dicabut";
        if (clean(round, "document_status").equals("withdrawn")) return "Dokumen ditarik";
        if (!activeRound(round)) return "Review tidak aktif";
        return decisionLabel(clean(round, "decision"));
    }
    /**
     * Any decision other than the two named ones, including an empty one, is labelled as awaiting
     * review.
     */
    private static String decisionLabel(String value) { if (value.equals("approved")) return "Disetujui"; if (value.equals("changes_requested")) return "Perlu perbaikan"; return "Menunggu review"; }
    /**
     * Unknown operations are shown as their raw text.
     */
    private static String eventLabel(String operation) { switch (operation) { case "decision": return "Keputusan review"; case "comment": return "Komentar baru"; case "resolve": return "Status komentar diubah"; case "revoke": return "Akses dicabut"; case "share": return "Draft dibagikan"; default: return operation; }}
}
