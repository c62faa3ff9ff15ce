/*
 * Runs a native screen where staff record project expenses with a receipt image and submit
 * reimbursement requests, and where admins review those requests and mark them paid, all against
 * the server API. show() fetches the user and project list, then loadOperations() fetches pages of
 * expenses and reimbursements into two id-keyed maps that overview() and expenseForm() rebuild
 * into the host container. Every screen() call bumps a generation counter, and each asynchronous
 * callback compares its captured ticket through valid(), so responses for a replaced screen are
 * dropped. A write whose outcome is unknown stays in pendingExpense or pendingAction and is resent
 * unchanged, with the same requestId. The host must forward onActivityResult, saveState,
 * restoreState, handleBack and close.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reimbursement and expense workspace. */
public final class NativeFinanceWorkspace {
  /**
   * Request codes that onActivityResult matches; it returns true for these three and false for any
   * other code.
   */
  public static final int PICK_RECEIPT = 6141;
  public static final int SAVE_RECEIPT = 6142;
  public static final int CAPTURE_RECEIPT = 6143;

  /**
   * ARGB colours used by text(), error(), metric(), statusPill() and divider().
   */
  private static final int INK = 0xff172b35;
  private static final int MUTED = 0xff5f707a;
  private static final int LINE = 0xffe5ebee;
  private static final int SOFT = 0xffecf4f1;
  private static final int GREEN = 0xff174f46;
  private static final int MINT = 0xffcde4d9;
  private static final int RED = 0xffb94d52;
  private static final int WHITE = 0xffffffff;
  /**
   * Spinner values for the category field. captureDraft stores the selected string, and
   * expenseForm matches a stored category by exact text, so an unknown value reselects index 0.
   */
  private static final String[] CATEGORIES = {
      "Transportasi", "Konsumsi", "Akomodasi", "Laboratorium", "Perizinan & administrasi",
      "Cetak dokumen", "Peralatan lapangan", "Lainnya"};

  private final Activity activity;
  private final ApiClient api;
  private final LinearLayout container;
  private final Runnable back;
  /**
   * Only "admin" and "staff" reach the ledger in show(); "admin" also unlocks team scope, review
   * buttons and payment recording.
   */
  private final String role;
  private LinearLayout root;
  private LinearLayout body;
  /**
   * Incremented by screen() and close(); each request captures it as a ticket and ignores its
   * result once the value has moved on.
   */
  private int generation;
  /**
   * True while a load, operation or upload is in flight; it blocks new loads, mutations, scope
   * changes and silent refreshes.
   */
  private boolean busy;
  /**
   * Set by the first successful operations load; activity results and gallery imports redraw the
   * form only once this is true.
   */
  private boolean ready;
  private boolean closed;
  /**
   * Number of pages loaded so far. loadOperations fetches only this page and merges it;
   * refreshReadOnly refetches pages 1 through this value.
   */
  private int page = 1;
  /**
   * Either "mine" or "team", sent as the scope query parameter; restoreState accepts "team" only
   * for admins.
   */
  private String scope = "mine";
  private String actorEmail = "";
  /**
   * Server day from todayWib as a zero-padded year-month-day string, compared as text with
   * payout_date and used as the default expense date.
   */
  private String today = "";
  /**
   * One message shown at the top of both the overview and the form; scope changes and new forms
   * clear it.
   */
  private String notice = "";
  private JSONArray projects = new JSONArray();
  /**
   * Keyed by row id in insertion order, so a reloaded page overwrites rows in place and later
   * pages append new ones.
   */
  private final LinkedHashMap<String, JSONObject> expenses = new LinkedHashMap<>();
  private final LinkedHashMap<String, JSONObject> reimbursements = new LinkedHashMap<>();
  private boolean moreExpenses;
  private boolean moreReimbursements;

  /**
   * Expense body, including its requestId, sent to /api/expenses with no confirmed outcome yet;
   * while set, the form is locked to these values and confirm resends them.
   */
  private JSONObject pendingExpense;
  /**
   * Body of the last POST to /api/staff/operations with no confirmed outcome; canMutate refuses
   * further changes until it is resent successfully or cleared.
   */
  private JSONObject pendingAction;
  /**
   * Set after a plain expense save so the next successful load can offer a reimbursement dialog
   * for it exactly once.
   */
  private JSONObject newlySavedExpense;
  private boolean formMode;
  /**
   * Snapshot of the form fields (projectId, expenseDate, category, amount, description), taken
   * before each rebuild so input survives screen changes and state saves.
   */
  private JSONObject draft = new JSONObject();
  private EditText amountInput;
  private EditText descriptionInput;
  private Spinner projectInput;
  private Spinner categoryInput;
  private EditText dateInput;
  private TextView feedback;
  /**
   * Local receipt attached to the form, with the display name and MIME type sent in the upload;
   * releaseReceipt clears all three together.
   */
  private Uri receiptUri;
  private String receiptName = "";
  private String receiptMime = "";
  /**
   * Server receipt path waiting for a destination from SAVE_RECEIPT; while it is non-empty, silent
   * refreshes are skipped.
   */
  private String downloadPath = "";
  private String downloadName = "";
  /**
   * Output URI handed to the camera; onActivityResult clears it before deciding whether to keep
   * the photo.
   */
  private Uri cameraOutput;
  /**
   * Gallery URI currently being imported by ReceiptGallery.prepare; while set, the form disables
   * pickers, confirm and the ledger button, and Back stays on the form.
   */
  private Uri gallerySource;
  /**
   * Id passed to ReceiptGallery.prepare for the current import; a new UUID is made for each pick.
   */
  private String galleryImportId = "";
  /**
   * Value returned by ReceiptGallery.prepare and passed back into the next call; it is saved with
   * the instance state.
   */
  private boolean galleryOwnsGrant;
  /**
   * Stops a second prepare call for the same import until its callback clears the flag.
   */
  private boolean galleryReading;
  private String galleryError = "";
  /**
   * True when the form submits a reimbursement claim together with the expense; it chooses titles
   * and labels and adds reimbursementReason to the upload.
   */
  private boolean claimWithExpense;
  /**
   * Project ids in spinner order; index 0 is the empty "Pilih proyek" placeholder.
   */
  private ArrayList<String> projectIds = new ArrayList<>();
  private JSONArray reimbursementWeeks = new JSONArray();
  private String nextPayout = "";
  /**
   * Allow one silent refresh at a time; incrementing refreshSequence invalidates any refresh chain
   * already running.
   */
  private boolean refreshBusy;
  private int refreshSequence;

  public NativeFinanceWorkspace(Activity activity, ApiClient api, LinearLayout container,
      Runnable back, String role) {
    this.activity = activity;
    this.api = api;
    this.container = container;
    this.back = back;
    this.role = role;
    // Admins open on team submissions by default; restoreState may later override this.
    if ("admin".equals(role)) scope = "team";
  }

  /**
   * Resets the lifecycle flags, checks the role, then fetches the workspace for the user email and
   * project list and chains into a full operations load.
   */
  public void show() {
    closed = false;
    busy = false;
    ready = false;
    // An import dropped while the surface was closed restarts here.
    if (gallerySource != null) prepareGalleryReceipt();
    if (!"admin".equals(role) && !"staff".equals(role)) {
      screen("Pembukuan & reimbursement");
      error(body, "Fitur ini tersedia untuk akun staf aktif dan administrator.");
      return;
    }
    screen("Pembukuan & reimbursement");
    text(body, "Memuat proyek dan data akun…", 16, false);
    // Taken after screen() has bumped the generation, so only a response for this loading screen
    // is applied.
    int ticket = generation;
    api.request("GET", "/api/mobile/workspace", null, new ApiClient.Callback() {
      public void success(JSONObject response) {
        if (!valid(ticket)) return;
        JSONObject user = response.optJSONObject("user");
        // Lowercased so own-row checks can compare it with lowercased staff_email values.
        if (user != null) actorEmail = clean(user, "email").toLowerCase(Locale.ROOT);
        JSONArray list = response.optJSONArray("projects");
        // A missing list becomes empty, which later disables saving in the form and shows the
        // no-project message.
        projects = list == null ? new JSONArray() : list;
        loadOperations(true);
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        error(body, message);
        button(body, "Coba lagi", true, NativeFinanceWorkspace.this::show);
      }
    });
  }

  /**
   * Returns true only when this surface consumed Back. A busy or importing form stays visible
   * instead of discarding its receipt and draft state.
   */
  public boolean handleBack() {
    // Only the form consumes Back. screen() nulls projectInput, so a null value means the form
    // views are not currently built.
    if (closed || !formMode || projectInput == null) return false;
    // While busy or importing, Back is still consumed but nothing changes, so the in-flight upload
    // and imported receipt keep their form.
    if (!busy && gallerySource == null) overview();
    return true;
  }

  public void close() {
    // The draft is captured before the closed flag is set, so typing is not lost when the host
    // leaves.
    captureDraft();
    closed = true;
    busy = false;
    refreshBusy = false;
    // Bumping both counters makes valid() and refreshValid() reject every outstanding callback and
    // refresh step.
    refreshSequence++;
    generation++;
  }

  /** Silently reloads the loaded pages while the read-only overview is visible, keeping scroll. */
  public void refreshReadOnly() {
    if (refreshBusy || !readOnlyVisible()) return;
    refreshBusy = true;
    // request identifies this refresh chain; ticket ties it to the current screen.
    int request = ++refreshSequence, ticket = generation;
    // Fresh staging maps collect pages 1..page, so the visible maps change only when the whole set
    // arrives.
    refreshPage(1, page, scope, ticket, request, new LinkedHashMap<>(), new LinkedHashMap<>());
  }

  private boolean readOnlyVisible() {
    // Refreshes only a loaded, idle, attached overview in a focused window with no EditText
    // focused and no save location pending, so a redraw never disrupts typing or a save.
    return valid(generation) && ready && !busy && !formMode && root.isAttachedToWindow()
        && activity.hasWindowFocus() && !(activity.getCurrentFocus() instanceof EditText)
        && downloadPath.isEmpty();
  }

  private boolean refreshValid(int ticket, int request, int pages, String requestedScope) {
    // Also requires the loaded page count and scope to match the values at the start; any change
    // stops the chain.
    return request == refreshSequence && valid(ticket) && readOnlyVisible()
        && page == pages && scope.equals(requestedScope);
  }

  private void refreshPage(int index, int pages, String requestedScope, int ticket, int request,
      LinkedHashMap<String, JSONObject> stagedExpenses,
      LinkedHashMap<String, JSONObject> stagedReimbursements) {
    // Fetches pages one after another by recursion. For example, with page 3 it requests pages 1,
    // 2 and 3, and compares only after page 3 returns.
    api.request("GET", "/api/staff/operations?scope=" + requestedScope + "&page=" + index, null,
        new ApiClient.Callback() {
      public void success(JSONObject response) {
        // An outdated chain stops quietly; finishRefresh clears refreshBusy only if this request
        // is still the current one.
        if (!refreshValid(ticket, request, pages, requestedScope)) { finishRefresh(request); return; }
        merge(stagedExpenses, response.optJSONArray("expenses"));
        merge(stagedReimbursements, response.optJSONArray("reimbursements"));
        if (index < pages) { refreshPage(index + 1, pages, requestedScope, ticket, request, stagedExpenses, stagedReimbursements); return; }
        // Missing identity or day values fall back to the current ones, so their absence alone
        // does not count as a change.
        String identity = clean(response, "actorEmail").toLowerCase(Locale.ROOT);
        if (identity.isEmpty()) identity = actorEmail;
        String serverDay = clean(response, "todayWib");
        if (serverDay.isEmpty()) serverDay = today;
        JSONObject hasMore = response.optJSONObject("hasMore");
        boolean nextMoreExpenses = hasMore != null && hasMore.optBoolean("expenses");
        boolean nextMoreReimbursements = hasMore != null && hasMore.optBoolean("reimbursements");
        // Both states are reduced to canonical strings, so a different key order in the response
        // does not trigger a redraw.
        String before = ledgerSnapshot(expenses, reimbursements, actorEmail, today,
            moreExpenses, moreReimbursements);
        String after = ledgerSnapshot(stagedExpenses, stagedReimbursements, identity, serverDay,
            nextMoreExpenses, nextMoreReimbursements);
        finishRefresh(request);
        // Always stores the new weeks and payout date, even when the ledger itself is unchanged.
        boolean periodsChanged = updatePeriods(response);
        if (before.equals(after) && !periodsChanged) return;
        // The scroll offset is read before overview() replaces the views, so the user's position
        // can be restored.
        ScrollView enclosing = enclosingScroll();
        int restoreX = enclosing == null ? 0 : enclosing.getScrollX();
        int restoreY = enclosing == null ? 0 : enclosing.getScrollY();
        expenses.clear(); expenses.putAll(stagedExpenses);
        reimbursements.clear(); reimbursements.putAll(stagedReimbursements);
        actorEmail = identity; today = serverDay;
        moreExpenses = nextMoreExpenses; moreReimbursements = nextMoreReimbursements;
        overview();
        int current = generation;
        // Posting runs after the new layout; the scroll is not restored if a form opened or focus
        // left in the meantime.
        if (enclosing != null) enclosing.post(() -> {
          if (valid(current) && !formMode && activity.hasWindowFocus()) enclosing.scrollTo(restoreX, restoreY);
        });
      }

      // A failed refresh leaves the visible data as it is and releases the refresh lock.
      public void failure(int status, String message) { finishRefresh(request); }
    });
  }

  /**
   * Combines both maps and the identity, day and has-more flags into one canonical string. Arrays
   * keep map order, so reordered rows also count as a change.
   */
  private static String ledgerSnapshot(LinkedHashMap<String, JSONObject> expenses,
      LinkedHashMap<String, JSONObject> reimbursements, String actorEmail, String today,
      boolean moreExpenses, boolean moreReimbursements) {
    JSONArray expenseArray = new JSONArray();
    JSONArray reimbursementArray = new JSONArray();
    for (JSONObject value : expenses.values()) expenseArray.put(value);
    for (JSONObject value : reimbursements.values()) reimbursementArray.put(value);
    return canonical(json("expenses", expenseArray, "reimbursements", reimbursementArray,
        "actorEmail", actorEmail, "todayWib", today,
        "moreExpenses", moreExpenses, "moreReimbursements", moreReimbursements));
  }

  private void finishRefresh(int request) {
    // An older chain cannot release the lock held by a newer refresh.
    if (request == refreshSequence) refreshBusy = false;
  }

  /**
   * Stores the weekly recap and next payout date from the response and reports whether either
   * differs. A missing array counts as empty, so it clears the recap.
   */
  private boolean updatePeriods(JSONObject response) {
    JSONArray nextWeeks = response.optJSONArray("reimbursementWeeks");
    String nextDate = clean(response, "nextReimbursementPayoutDate");
    if (nextWeeks == null) nextWeeks = new JSONArray();
    boolean changed = !nextDate.equals(nextPayout)
        || !canonical(nextWeeks).equals(canonical(reimbursementWeeks));
    reimbursementWeeks = nextWeeks;
    nextPayout = nextDate;
    return changed;
  }

  /**
   * Walks parents from the container up to the first ScrollView; with none, the scroll is not
   * restored.
   */
  private ScrollView enclosingScroll() {
    View view = container;
    while (view != null) {
      if (view instanceof ScrollView) return (ScrollView) view;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? (View) parent : null;
    }
    return null;
  }

  /**
   * Serialises deterministically: object keys sorted, arrays in order, strings quoted, other
   * values through String.valueOf. For example, {"b":1,"a":[true,"x"]} becomes
   * {"a":[true,"x"],"b":1}, and both null and JSONObject.NULL become null.
   */
  private static String canonical(Object value) {
    if (value == null || value == JSONObject.NULL) return "null";
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      ArrayList<String> keys = new ArrayList<>();
      Iterator<String> source = object.keys();
      while (source.hasNext()) keys.add(source.next());
      Collections.sort(keys);
      StringBuilder out = new StringBuilder("{");
      for (String key : keys) {
        if (out.length() > 1) out.append(',');
        out.append(JSONObject.quote(key)).append(':').append(canonical(object.opt(key)));
      }
      return out.append('}').toString();
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      StringBuilder out = new StringBuilder("[");
      for (int index = 0; index < array.length(); index++) {
        if (index > 0) out.append(',');
        out.append(canonical(array.opt(index)));
      }
      return out.append(']').toString();
    }
    if (value instanceof String) return JSONObject.quote((String) value);
    return String.valueOf(value);
  }

  public void saveState(Bundle out) {
    // Captures the form first so unsaved typing goes into the bundle; null URIs and pending
    // objects are stored as empty strings.
    captureDraft();
    out.putString("finance.scope", scope);
    out.putBoolean("finance.form", formMode);
    out.putString("finance.draft", draft.toString());
    out.putString("finance.receipt", receiptUri == null ? "" : receiptUri.toString());
    out.putString("finance.galleryId", galleryImportId);
    out.putBoolean("finance.galleryOwnsGrant", galleryOwnsGrant);
    out.putString("finance.gallerySource", gallerySource == null ? "" : gallerySource.toString());
    out.putString("finance.camera", cameraOutput == null ? "" : cameraOutput.toString());
    out.putBoolean("finance.claimWithExpense", claimWithExpense);
    out.putString("finance.receiptName", receiptName);
    out.putString("finance.receiptMime", receiptMime);
    out.putString("finance.pendingExpense", pendingExpense == null ? "" : pendingExpense.toString());
    out.putString("finance.pendingAction", pendingAction == null ? "" : pendingAction.toString());
    out.putString("finance.downloadPath", downloadPath);
    out.putString("finance.downloadName", downloadName);
  }

  public void restoreState(Bundle in) {
    if (in == null) return;
    // Scope is rebuilt from the role, so a saved "team" is ignored for non-admins.
    scope = "admin".equals(role) && "team".equals(in.getString("finance.scope")) ? "team" : "mine";
    formMode = in.getBoolean("finance.form", false);
    draft = parse(in.getString("finance.draft", "{}"));
    String saved = in.getString("finance.receipt", "");
    // Only content URIs are restored as the attached receipt.
    if (saved.startsWith("content://")) receiptUri = Uri.parse(saved);
    Uri savedGallery = Uri.parse(in.getString("finance.gallerySource", ""));
    // An empty or invalid saved string fails externalGalleryUri, because Uri.parse of an empty
    // string has no content scheme.
    gallerySource = externalGalleryUri(savedGallery) ? savedGallery : null;
    String importId = in.getString("finance.galleryId", "");
    // A saved id is kept only if it has 36 characters from lowercase hex and hyphens; otherwise a
    // new UUID is made.
    galleryImportId = importId.matches("[a-f0-9-]{36}") ? importId : UUID.randomUUID().toString();
    galleryOwnsGrant = in.getBoolean("finance.galleryOwnsGrant", false);
    String camera = in.getString("finance.camera", "");
    if (!camera.isEmpty()) cameraOutput = Uri.parse(camera);
    claimWithExpense = in.getBoolean("finance.claimWithExpense", false);
    receiptName = in.getString("finance.receiptName", "");
    receiptMime = in.getString("finance.receiptMime", "");
    String pending = in.getString("finance.pendingExpense", "");
    pendingExpense = pending.isEmpty() ? null : parse(pending);
    String action = in.getString("finance.pendingAction", "");
    pendingAction = action.isEmpty() ? null : parse(action);
    downloadPath = in.getString("finance.downloadPath", "");
    downloadName = in.getString("finance.downloadName", "");
    // Resumes a gallery import that was in progress when the state was saved.
    if (gallerySource != null) prepareGalleryReceipt();
  }

  public boolean onActivityResult(int request, int result, Intent data) {
    if (request == CAPTURE_RECEIPT) {
      // Cleared before checking the result, so a repeated delivery cannot reuse the same output.
      Uri output = cameraOutput;
      cameraOutput = null;
      // The grant on the output is revoked whether or not a photo was taken.
      ReceiptCamera.revoke(activity, output);
      // The photo is kept only when the camera reports success and ReceiptCamera.hasPhoto confirms
      // content at the output.
      if (result == Activity.RESULT_OK && ReceiptCamera.hasPhoto(activity, output)) {
        // Replace any previously attached receipt with the new photo.
        releaseReceipt();
        receiptUri = output;
        // The file name shown and uploaded is the last segment of the output URI.
        receiptName = output.getLastPathSegment();
        receiptMime = "image/jpeg";
        galleryError = "";
        notice = "Foto struk terlampir.";
      } else {
        // The unused output is discarded; a cancelled capture shows no message, but a reported
        // success without a photo asks for a retake.
        ReceiptCamera.discard(activity, output);
        if (result == Activity.RESULT_OK) notice = "Foto belum tersimpan. Ambil ulang foto struk.";
      }
      // The form is drawn now only if loaded and open; otherwise the next successful
      // loadOperations draws it because formMode is set.
      formMode = true;
      if (ready && !closed) expenseForm();
      return true;
    }
    if (request == PICK_RECEIPT) {
      // While an unconfirmed expense locks the receipt, or after close, a pick result is ignored.
      if (pendingExpense != null || closed) return true;
      // A new pick is ignored while another import is still running.
      if (result == Activity.RESULT_OK && gallerySource == null) {
        Uri selected = data == null ? null : data.getData();
        // Some pickers return the image only in ClipData; exactly one item is accepted.
        if (selected == null && data != null && data.getClipData() != null
            && data.getClipData().getItemCount() == 1) {
          selected = data.getClipData().getItemAt(0).getUri();
        }
        // Only external content URIs start an import; anything else shows the re-pick message.
        if (externalGalleryUri(selected)) {
          gallerySource = selected;
          galleryImportId = UUID.randomUUID().toString();
          galleryOwnsGrant = false;
          galleryError = "";
          prepareGalleryReceipt();
        } else galleryError = "Foto galeri belum dapat dibaca. Pilih foto kembali.";
      }
      formMode = true;
      if (ready && !closed) expenseForm();
      return true;
    }
    if (request == SAVE_RECEIPT) {
      // Acts only when a destination was chosen and a download path is pending; the path is
      // cleared before the async download so a second result cannot repeat it.
      if (result == Activity.RESULT_OK && data != null && data.getData() != null && !downloadPath.isEmpty()) {
        String path = downloadPath;
        downloadPath = "";
        downloadName = "";
        int ticket = generation;
        api.download(path, data.getData(), new ApiClient.Callback() {
          public void success(JSONObject response) {
            // The confirmation is appended below whatever the body currently shows.
            if (valid(ticket)) text(body, "Bukti biaya tersimpan.", 16, false);
          }

          public void failure(int status, String message) { if (valid(ticket)) error(body, message); }
        });
      } else {
        // A cancelled or empty result drops the pending download.
        downloadPath = "";
        downloadName = "";
      }
      return true;
    }
    return false;
  }

  /**
   * Loads one page into the maps, or page 1 after clearing them when reset is true, then redraws
   * the form or the overview.
   */
  private void loadOperations(boolean reset) {
    // Prevents overlapping loads; the retry and load-more buttons do nothing until the current
    // load finishes.
    if (busy) return;
    if (reset) {
      page = 1;
      expenses.clear();
      reimbursements.clear();
    }
    // Replaces the whole screen, so even "Muat lainnya" shows the loading text until the merged
    // view is rebuilt.
    screen("Pembukuan & reimbursement");
    text(body, "Memuat catatan biaya…", 16, false);
    busy = true;
    int ticket = generation;
    api.request("GET", "/api/staff/operations?scope=" + scope + "&page=" + page, null,
        new ApiClient.Callback() {
      public void success(JSONObject response) {
        if (!valid(ticket)) return;
        busy = false;
        ready = true;
        merge(expenses, response.optJSONArray("expenses"));
        merge(reimbursements, response.optJSONArray("reimbursements"));
        // Keeps the previous identity when the response omits it.
        if (!clean(response, "actorEmail").isEmpty()) actorEmail =
            clean(response, "actorEmail").toLowerCase(Locale.ROOT);
        // Overwritten even when empty; the form then falls back to currentDate() for the default
        // date.
        today = clean(response, "todayWib");
        updatePeriods(response);
        JSONObject more = response.optJSONObject("hasMore");
        moreReimbursements = more != null && more.optBoolean("reimbursements");
        moreExpenses = more != null && more.optBoolean("expenses");
        // Redraws whichever surface the user was on before the load began.
        if (formMode) expenseForm(); else overview();
        // Taken and cleared before the dialog, so the prompt appears only once per save.
        if (newlySavedExpense != null) {
          JSONObject saved = newlySavedExpense;
          newlySavedExpense = null;
          new AlertDialog.Builder(activity).setTitle("Biaya tersimpan")
              .setMessage("Ajukan penggantian untuk biaya " + rupiah(saved.optLong("amount"))
                  + " ini?")
              .setNegativeButton("Nanti", null)
              .setPositiveButton("Ajukan reimbursement", (dialog, button) ->
                  submitReimbursement(saved)).show();
        }
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        busy = false;
        error(body, message);
        // The retry repeats the same mode: a full reset, or the same page.
        button(body, "Coba lagi", true, () -> loadOperations(reset));
      }
    });
  }

  private void overview() {
    // Captures the form before formMode is cleared; afterwards captureDraft would do nothing.
    captureDraft();
    formMode = false;
    screen("Pembukuan & reimbursement");
    text(body, "Biaya proyek dan penggantian biaya tim.", 16, false);
    if (!notice.isEmpty()) text(body, notice, 16, false);
    if ("admin".equals(role)) {
      ButtonRow scopes = ButtonRow.in(body);
      button(scopes, "Biaya saya", "mine".equals(scope), () -> changeScope("mine"));
      button(scopes, "Pengajuan tim", "team".equals(scope), () -> changeScope("team"));
    }
    // An unconfirmed expense gets a card that reopens the locked form instead of allowing a new
    // entry.
    if (pendingExpense != null) {
      LinearLayout card = card(body);
      text(card, "Pencatatan biaya belum terkonfirmasi", 18, true);
      text(card, "Jangan mencatat ulang biaya yang sama. Coba kirim kembali dengan nomor permintaan"
          + " yang sama untuk memeriksa hasilnya.", 16, false);
      button(card, "Periksa biaya", true, () -> {
        formMode = true;
        expenseForm();
      });
    }
    // Resending pendingAction sends the same body and requestId again.
    if (pendingAction != null) {
      LinearLayout card = card(body);
      text(card, "Tindakan reimbursement belum terkonfirmasi", 18, true);
      text(card, "Periksa kembali dengan permintaan yang sama agar tidak menggandakan pengajuan atau"
          + " pencatatan.", 16, false);
      button(card, "Periksa tindakan", true, () -> sendOperation(pendingAction));
    }

    // Totals cover only loaded rows. For example, a submitted 125000 and a paid 50000 show
    // Diajukan Rp 125.000 and Tercatat dibayar Rp 50.000; rejected and cancelled amounts are in no
    // total.
    long knownExpense = 0;
    for (JSONObject item : expenses.values()) knownExpense += item.optLong("amount");
    long submitted = 0, approved = 0, paid = 0;
    for (JSONObject item : reimbursements.values()) {
      if ("submitted".equals(clean(item, "status"))) submitted += item.optLong("amount");
      if ("approved".equals(clean(item, "status"))) approved += item.optLong("amount");
      if ("paid".equals(clean(item, "status"))) paid += item.optLong("amount");
    }
    LinearLayout metrics = NativeUi.column(activity);
    LinearLayout.LayoutParams filled = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    filled.setMargins(0, dp(12), 0, dp(8));
    body.addView(metrics, filled);
    LinearLayout row = row(metrics);
    metric(row, "Biaya tercatat", knownExpense, false);
    metric(row, "Diajukan", submitted, false);
    row = row(metrics);
    metric(row, "Disetujui", approved, false);
    metric(row, "Tercatat dibayar", paid, true);
    // When more pages exist, a note says the totals reflect only loaded records.
    if (moreReimbursements || moreExpenses) text(body,
        "Ringkasan sesuai catatan yang sudah dimuat.", 14, false);

    ButtonRow actions = ButtonRow.in(body);
    button(actions, "Ajukan reimbursement", true, () -> openExpenseForm(true));
    button(actions, "Catat biaya", false, () -> openExpenseForm(false));
    button(body, "Muat ulang", false, () -> loadOperations(true));

    text(body, "Rekap per Jumat pembayaran", 22, true);
    text(body, "Batas pengajuan Jumat pukul 00.00 WIB. Pengajuan mulai waktu tersebut masuk "
        + "Jumat berikutnya.", 14, false);
    if (!nextPayout.isEmpty()) text(body, "Pengajuan saat ini untuk Jumat " + nextPayout, 16, true);
    if (reimbursementWeeks.length() == 0) text(body, "Belum ada rekap mingguan.", 14, false);
    for (int index = 0; index < reimbursementWeeks.length(); index++) {
      JSONObject week = reimbursementWeeks.optJSONObject(index);
      if (week == null) continue;
      LinearLayout card = card(body);
      text(card, "Jumat " + clean(week, "payout_date"), 16, true);
      text(card, week.optInt("count") + " pengajuan · " + rupiah(week.optLong("submitted_total")),
          18, true);
      text(card, "Sudah dibayar " + rupiah(week.optLong("paid_total")), 14, false);
    }

    text(body, "Pengajuan reimbursement", 22, true);
    if (reimbursements.isEmpty()) {
      text(body, "Belum ada pengajuan pada ruang kerja ini.", 16, false);
    }
    for (JSONObject reimbursement : reimbursements.values()) reimbursementCard(reimbursement);

    text(body, "Catatan biaya proyek", 22, true);
    if (expenses.isEmpty()) {
      text(body, "Belum ada biaya tercatat. Simpan biaya beserta bukti sebelum mengajukan "
          + "penggantian.", 16, false);
    }
    for (JSONObject expense : expenses.values()) expenseCard(expense);
    // Incrementing the page before loading makes loadOperations fetch the next page and merge it
    // into the existing maps.
    if (moreReimbursements || moreExpenses) {
      button(body, "Muat lainnya", false, () -> {
        page++;
        loadOperations(false);
      });
    }
  }

  /**
   * Opens the claim form or the plain expense form. Switching between the two discards the draft
   * and receipt; reopening the same kind keeps them.
   */
  private void openExpenseForm(boolean reimbursement) {
    if (!canMutate()) return;
    // While an expense is unconfirmed, the mode and notice stay as they were so the locked form
    // matches the pending request.
    if (pendingExpense == null) {
      if (claimWithExpense != reimbursement) {
        draft = new JSONObject();
        releaseReceipt();
      }
      galleryError = "";
      claimWithExpense = reimbursement;
      notice = "";
    }
    formMode = true;
    expenseForm();
  }

  /**
   * Changing scope reloads from page 1 and is ignored during a load.
   */
  private void changeScope(String nextScope) {
    if (busy) return;
    scope = nextScope;
    notice = "";
    loadOperations(true);
  }

  /**
   * Renders one expense card and offers "Ajukan biaya" only on the user's own expenses that have
   * no linked request.
   */
  private void expenseCard(JSONObject expense) {
    LinearLayout card = card(body);
    String project = clean(expense, "project_code") + " · " + clean(expense, "project_title");
    text(card, project, 16, true);
    text(card, rupiah(expense.optLong("amount")), 20, true);
    text(card, clean(expense, "expense_date") + " · " + clean(expense, "category"), 14, false);
    text(card, clean(expense, "description"), 16, false);
    if ("team".equals(scope)) text(card, clean(expense, "staff_name") + " · "
        + clean(expense, "staff_email"), 14, false);
    // The newest loaded reimbursement for this expense decides the status shown.
    JSONObject request = reimbursementFor(clean(expense, "id"));
    boolean own = actorEmail.equals(clean(expense, "staff_email").toLowerCase(Locale.ROOT));
    String status = request == null ? clean(expense, "reimbursement_status") : clean(request, "status");
    // Any loaded request, reimbursement_id or status counts as requested, so a cancelled request
    // also hides the submit button.
    boolean requested = request != null || !clean(expense, "reimbursement_id").isEmpty()
        || !status.isEmpty();
    if (requested) statusPill(card, status);
    ButtonRow actions = ButtonRow.in(card);
    button(actions, "Simpan bukti", false, () -> saveReceipt(expense))
        .setContentDescription("Simpan bukti biaya");
    if (own && !requested) button(actions, "Ajukan biaya", true, () -> submitReimbursement(expense))
        .setContentDescription("Ajukan reimbursement untuk catatan biaya ini");
  }

  private void reimbursementCard(JSONObject reimbursement) {
    LinearLayout card = card(body);
    statusPill(card, clean(reimbursement, "status"));
    text(card, rupiah(reimbursement.optLong("amount")), 20, true);
    // Uses the loaded expense when present; otherwise falls back to the description copied onto
    // the reimbursement.
    JSONObject expense = expenses.get(clean(reimbursement, "expense_id"));
    if (expense != null) text(card, clean(expense, "project_code") + " · "
        + clean(expense, "description"), 16, false);
    else if (!clean(reimbursement, "expense_description").isEmpty()) {
      text(card, clean(reimbursement, "expense_description"), 16, false);
    }
    String payout = clean(reimbursement, "payout_date");
    if (!payout.isEmpty()) text(card, "Jadwal pembayaran · Jumat " + payout, 16, true);
    text(card, "Diajukan: " + displayDate(clean(reimbursement, "created_at")), 14, false);
    text(card, clean(reimbursement, "staff_email"), 14, false);
    if (!clean(reimbursement, "reason").isEmpty()) {
      text(card, "Keperluan: " + clean(reimbursement, "reason"), 16, false);
    }
    if (!clean(reimbursement, "decision_reason").isEmpty()) {
      text(card, "Catatan keputusan: " + clean(reimbursement, "decision_reason"), 16, false);
    }
    ButtonRow actions = ButtonRow.in(card);
    button(actions, "Riwayat", false, () -> history(reimbursement))
        .setContentDescription("Lihat riwayat status reimbursement");
    String status = clean(reimbursement, "status");
    boolean own = actorEmail.equals(clean(reimbursement, "staff_email").toLowerCase(Locale.ROOT));
    // Owners may cancel only while the request is still submitted; expectedVersion carries the
    // version the card was drawn from.
    if (own && "submitted".equals(status)) {
      button(actions, "Batalkan", false, () -> {
        if (!canMutate()) return;
        new AlertDialog.Builder(activity).setTitle("Batalkan pengajuan?")
            .setMessage("Pengajuan " + rupiah(reimbursement.optLong("amount")) + " akan ditandai "
                + "dibatalkan. Catatan biaya dan buktinya tetap disimpan.")
            .setNegativeButton("Kembali", null)
            .setPositiveButton("Batalkan pengajuan", (dialog, button) -> sendOperation(json(
                "action", "cancel_reimbursement", "id", clean(reimbursement, "id"),
                "expectedVersion", reimbursement.optInt("version"),
                "requestId", UUID.randomUUID().toString()))).show();
      });
    }
    // Admins review only other people's submitted requests; own requests show the notice at the
    // end of the card instead.
    if ("admin".equals(role) && !own && "submitted".equals(status)) {
      ButtonRow decisions = ButtonRow.in(card);
      button(decisions, "Setujui", true, () -> decision(reimbursement, "approved"));
      button(decisions, "Tolak", false, () -> decision(reimbursement, "rejected"));
    }
    if ("admin".equals(role) && !own && "approved".equals(status)) {
      button(actions, "Catat bayar", true, () -> decision(reimbursement, "paid"))
          .setEnabled(payout.isEmpty() || today.compareTo(payout) >= 0);
    }
    if (!clean(reimbursement, "receipt_url").isEmpty()) {
      button(card, "Simpan struk", false, () -> {
        // saveReceipt needs only id, receipt_name and receipt_content_type, so the proxy copies
        // those from the reimbursement when the expense is not loaded.
        if (expense != null) saveReceipt(expense);
        else {
          // The expense is not loaded; build the fields saveReceipt needs from the reimbursement.
          JSONObject proxy = json("id", clean(reimbursement, "expense_id"), "receipt_name",
              clean(reimbursement, "receipt_name"), "receipt_content_type",
              clean(reimbursement, "receipt_content_type"));
          saveReceipt(proxy);
        }
      });
    }
    if ("admin".equals(role) && own) text(card,
        "Pengajuan sendiri memerlukan peninjau admin lain.", 14, false);
  }

  /**
   * Returns the linked reimbursement with the greatest updated_at by string comparison; on a tie
   * the first in map order stays, and with no match it returns null.
   */
  private JSONObject reimbursementFor(String expenseId) {
    JSONObject selected = null;
    for (JSONObject candidate : reimbursements.values()) {
      if (!expenseId.equals(clean(candidate, "expense_id"))) continue;
      if (selected == null || clean(candidate, "updated_at")
          .compareTo(clean(selected, "updated_at")) > 0) selected = candidate;
    }
    return selected;
  }

  /**
   * Shows a dialog with the status history in reverse array order, or a summary built from the
   * row's own timestamps when there are no events.
   */
  private void history(JSONObject reimbursement) {
    ScrollView scroll = new ScrollView(activity);
    LinearLayout content = NativeUi.column(activity);
    content.setPadding(dp(20), dp(4), dp(20), dp(12));
    scroll.addView(content);
    JSONArray events = reimbursement.optJSONArray("events");
    int shown = 0;
    if (events != null) for (int index = events.length() - 1; index >= 0; index--) {
      JSONObject event = events.optJSONObject(index);
      if (event == null) continue;
      // A divider goes before every shown event except the first, so skipped null entries leave no
      // stray lines.
      if (shown++ > 0) divider(content);
      text(content, displayDate(clean(event, "created_at")), 14, false);
      statusPill(content, clean(event, "after_status"));
      text(content, clean(event, "actor_email"), 14, false);
      if (!clean(event, "reason").isEmpty()) text(content, clean(event, "reason"), 16, false);
    }
    // Without events, the timeline is rebuilt from the row's own reviewed and paid timestamps.
    if (shown == 0) {
      statusPill(content, clean(reimbursement, "status"));
      text(content, "Diajukan · " + displayDate(clean(reimbursement, "created_at")), 14, false);
      if (!clean(reimbursement, "reviewed_at").isEmpty()) {
        divider(content);
        text(content, "Ditinjau · " + displayDate(clean(reimbursement, "reviewed_at")), 14, false);
        text(content, clean(reimbursement, "reviewed_by"), 16, false);
      }
      if (!clean(reimbursement, "paid_at").isEmpty()) {
        divider(content);
        text(content, "Pembayaran dicatat · " + displayDate(clean(reimbursement, "paid_at")),
            14, false);
        text(content, clean(reimbursement, "paid_by"), 16, false);
      }
    }
    new AlertDialog.Builder(activity).setTitle("Riwayat reimbursement").setView(scroll)
        .setPositiveButton("Tutup", null).show();
  }

  /**
   * Asks for a required reason, then sends submit_reimbursement for the saved expense with a new
   * requestId.
   */
  private void submitReimbursement(JSONObject expense) {
    if (!canMutate()) return;
    EditText reason = dialogInput("Keperluan penggantian biaya (wajib)", 2000);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Ajukan reimbursement")
        .setMessage(clean(expense, "project_title") + "\n"
            + rupiah(expense.optLong("amount")) + "\n"
            + "Pengajuan memakai nominal dan bukti biaya yang sudah tersimpan.")
        .setView(reason).setNegativeButton("Batal", null).setPositiveButton("Ajukan", null).create();
    // The positive button is rewired after show so that an empty reason only sets an error; the
    // builder's own click handling would close the dialog.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          String text = reason.getText().toString().trim();
          if (text.isEmpty()) {
            reason.setError("Isi keperluan penggantian biaya");
            return;
          }
          dialog.dismiss();
          sendOperation(json("action", "submit_reimbursement", "expenseId", clean(expense, "id"),
              "reason", text, "requestId", UUID.randomUUID().toString()));
        }));
    dialog.show();
  }

  /**
   * Shares one dialog for approve, reject and record paid; each requires a non-empty note, which
   * is sent as decisionReason with the card's version.
   */
  private void decision(JSONObject reimbursement, String decision) {
    if (!canMutate()) return;
    boolean payment = "paid".equals(decision);
    boolean rejection = "rejected".equals(decision);
    EditText note = dialogInput(payment ? "Referensi / catatan pembayaran"
        : rejection ? "Alasan penolakan" : "Catatan persetujuan (wajib)", 2000);
    String title = payment ? "Catat pembayaran?" : rejection ? "Tolak pengajuan?"
        : "Setujui pengajuan?";
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
        .setMessage(clean(reimbursement, "staff_email") + "\n"
            + rupiah(reimbursement.optLong("amount"))
            + (payment ? "\nTindakan ini hanya mencatat pembayaran yang sudah dilakukan. "
                + "Aplikasi tidak mentransfer uang." : "\nKeputusan disimpan dalam riwayat pengajuan."))
        .setView(note).setNegativeButton("Batal", null)
        .setPositiveButton(payment ? "Catat sudah dibayar" : rejection ? "Tolak" : "Setujui", null)
        .create();
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          String text = note.getText().toString().trim();
          if (text.isEmpty()) {
            note.setError(payment ? "Isi referensi atau catatan pembayaran"
                : rejection ? "Isi alasan penolakan" : "Isi catatan persetujuan");
            return;
          }
          dialog.dismiss();
          sendOperation(json("action", "review_reimbursement", "id", clean(reimbursement, "id"),
              "decision", decision, "decisionReason", text,
              "expectedVersion", reimbursement.optInt("version"),
              "requestId", UUID.randomUUID().toString()));
        }));
    dialog.show();
  }

  /**
   * Refuses while busy; while an action is unconfirmed, it also redraws the overview with a prompt
   * to check that action first.
   */
  private boolean canMutate() {
    if (busy) return false;
    if (pendingAction != null) {
      notice = "Selesaikan pemeriksaan tindakan terakhir sebelum membuat perubahan lain.";
      overview();
      return false;
    }
    return true;
  }

  /**
   * Posts an operation, reloads everything on success, and on failure keeps or drops the body
   * depending on the status.
   */
  private void sendOperation(JSONObject body) {
    if (busy || body == null) return;
    // Stored before the request, so the exact body and requestId survive a failure and a saved
    // state.
    pendingAction = body;
    busy = true;
    // Disables every view on the screen so nothing else can be tapped while the request runs.
    setEnabled(this.body, false);
    int ticket = generation;
    text(this.body, "Menyimpan tindakan…", 16, false);
    api.request("POST", "/api/staff/operations", body, new ApiClient.Callback() {
      public void success(JSONObject response) {
        if (!valid(ticket)) return;
        busy = false;
        pendingAction = null;
        notice = "Tindakan reimbursement tersimpan.";
        loadOperations(true);
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        busy = false;
        // A 4xx other than 429 is treated as a definite rejection and cleared; 429, 5xx and other
        // statuses keep the body for "Periksa tindakan".
        if (status >= 400 && status < 500 && status != 429) pendingAction = null;
        notice = message + (pendingAction == null
            ? " Muat ulang untuk memeriksa status terbaru."
            : " Hasil belum terkonfirmasi; gunakan pemeriksaan tindakan terakhir.");
        overview();
      }
    });
  }

  /**
   * Builds the expense form from pendingExpense when locked, else from the draft, with project and
   * category spinners and receipt controls, then disables controls while a request is unconfirmed
   * or an import runs.
   */
  private void expenseForm() {
    // Captures the current inputs before screen() discards the views they live in.
    captureDraft();
    formMode = true;
    screen(claimWithExpense ? "Ajukan reimbursement" : "Catat biaya proyek");
    if (claimWithExpense) text(body, "Lampirkan struk untuk mengajukan penggantian biaya. "
        + "Batas pengajuan Jumat 00.00 WIB.", 16, false);
    if (!notice.isEmpty()) text(body, notice, 16, false);
    // Showing the pending values means the locked fields match exactly what a retry will resend.
    JSONObject values = pendingExpense == null ? draft : pendingExpense;
    projectIds = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    projectIds.add("");
    labels.add("Pilih proyek");
    int selectedProject = 0;
    for (int index = 0; index < projects.length(); index++) {
      JSONObject project = projects.optJSONObject(index);
      if (project == null) continue;
      projectIds.add(clean(project, "id"));
      labels.add(clean(project, "code") + " · " + clean(project, "title"));
      // Picks the saved project's spinner position; an id no longer listed falls back to the
      // placeholder.
      if (clean(values, "projectId").equals(clean(project, "id"))) selectedProject = projectIds.size() - 1;
    }
    LinearLayout card = card(body);
    text(card, "Detail biaya", 18, true);
    label(card, "Proyek");
    projectInput = spinner(card, labels.toArray(new String[0]));
    projectInput.setSelection(selectedProject);
    label(card, "Tanggal biaya (YYYY-MM-DD)");
    // A saved date wins; otherwise the server day, or the device date in Asia/Jakarta when that is
    // empty.
    dateInput = field(card, "YYYY-MM-DD", values.optString("expenseDate",
        today.isEmpty() ? currentDate() : today), InputType.TYPE_CLASS_DATETIME, 10, false);
    Button dateButton = button(card, "Pilih tanggal", false, () -> pickDate(dateInput));
    label(card, "Kategori");
    categoryInput = spinner(card, CATEGORIES);
    int categorySelection = 0;
    for (int index = 0; index < CATEGORIES.length; index++) {
      if (CATEGORIES[index].equals(clean(values, "category"))) categorySelection = index;
    }
    categoryInput.setSelection(categorySelection);
    label(card, "Nominal (Rp, tanpa titik/koma)");
    amountInput = field(card, "Contoh: 125000", clean(values, "amount"),
        InputType.TYPE_CLASS_NUMBER, 15, false);
    label(card, "Penjelasan biaya");
    descriptionInput = field(card, "Kegiatan dan keperluan biaya", clean(values, "description"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 800, true);

    LinearLayout receiptCard = card(body);
    text(receiptCard, "Bukti biaya", 18, true);
    text(receiptCard, receiptUri == null ? "Belum ada bukti dipilih." : receiptName, 16, false);
    text(receiptCard, "JPG, PNG atau WebP · Maks. 8 MB. Hanya berkas pilihan Anda yang diunggah.",
        14, false);
    Button camera = button(receiptCard, "Foto struk", true, this::takeReceiptPhoto);
    Button choose = button(receiptCard, "Pilih dari galeri", false, this::pickReceipt);
    if (!galleryError.isEmpty()) error(receiptCard, galleryError);
    if (gallerySource != null) text(receiptCard, "Menyiapkan foto galeri…", 14, false);
    feedback = text(body, "", 16, false);
    ButtonRow action = ButtonRow.in(body);
    Button confirm = button(action, pendingExpense == null
        ? (claimWithExpense ? "Kirim pengajuan" : "Simpan biaya") : "Periksa ulang", true,
        this::confirmExpense);
    // Every input and receipt control is disabled, so a retry cannot change the data sent under
    // the same requestId.
    if (pendingExpense != null) {
      error(body, "Hasil pencatatan sebelumnya belum terkonfirmasi. Data dikunci agar percobaan "
          + "ulang tidak membuat biaya ganda.");
      projectInput.setEnabled(false);
      dateInput.setEnabled(false);
      categoryInput.setEnabled(false);
      amountInput.setEnabled(false);
      descriptionInput.setEnabled(false);
      dateButton.setEnabled(false);
      choose.setEnabled(false);
      camera.setEnabled(false);
    }
    // Without projects nothing can be saved.
    if (projects.length() == 0) {
      confirm.setEnabled(false);
      error(body, "Belum ada proyek yang dapat dipilih. Hubungi administrator untuk penugasan proyek.");
    }
    // Calls handleBack, so it does nothing while busy or importing.
    Button ledger = button(action, "Pembukuan", false, this::handleBack);
    // During an import, the confirm and ledger buttons are disabled so the form is not left or
    // submitted before the receipt arrives.
    if (gallerySource != null) {
      choose.setEnabled(false);
      camera.setEnabled(false);
      confirm.setEnabled(false);
      ledger.setEnabled(false);
    }
  }

  /**
   * Does nothing unless all form views exist; screen() nulls them, so calls made after leaving the
   * form keep the last captured draft.
   */
  private void captureDraft() {
    if (!formMode || projectInput == null || amountInput == null || descriptionInput == null
        || dateInput == null || categoryInput == null) return;
    int index = projectInput.getSelectedItemPosition();
    // An out-of-range spinner position saves an empty project id, which confirmExpense rejects.
    draft = json("projectId", index >= 0 && index < projectIds.size() ? projectIds.get(index) : "",
        "expenseDate", dateInput.getText().toString().trim(),
        "category", String.valueOf(categoryInput.getSelectedItem()),
        "amount", amountInput.getText().toString().trim(),
        "description", descriptionInput.getText().toString().trim());
  }

  /**
   * Captures the draft, creates a camera output and launches the capture; if anything throws, the
   * output is discarded and a message suggests the gallery instead.
   */
  private void takeReceiptPhoto() {
    if (busy || pendingExpense != null) return;
    captureDraft();
    try {
      cameraOutput = ReceiptCamera.create(activity);
      activity.startActivityForResult(ReceiptCamera.intent(cameraOutput), CAPTURE_RECEIPT);
    } catch (Exception error) {
      ReceiptCamera.discard(activity, cameraOutput);
      cameraOutput = null;
      error(body, "Kamera belum tersedia. Anda dapat memilih foto struk dari perangkat.");
    }
  }

  /**
   * A receipt that ReceiptCamera resolves is discarded as a camera file; otherwise, if
   * ReceiptGallery.discard returns false, the code releases a persisted read grant and ignores the
   * SecurityException thrown when none is held.
   */
  private void releaseReceipt() {
    if (receiptUri != null) {
      if (ReceiptCamera.resolve(activity, receiptUri) != null) ReceiptCamera.discard(activity, receiptUri);
      else if (!ReceiptGallery.discard(activity, receiptUri))
        try { activity.getContentResolver().releasePersistableUriPermission(receiptUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { }
    }
    receiptUri = null;
    receiptName = "";
    receiptMime = "";
  }

  /**
   * Accepts only content URIs with a non-empty authority other than this app's receipt-camera
   * authority, so file URIs and camera outputs are refused.
   */
  private boolean externalGalleryUri(Uri value) {
    return value != null && "content".equals(value.getScheme()) && value.getHost() != null
        && !value.getHost().isEmpty()
        && !(activity.getPackageName() + ".receipt-camera").equalsIgnoreCase(value.getHost());
  }

  /**
   * Starts importing gallerySource through ReceiptGallery.prepare; the callback swaps in the
   * imported receipt and clears the import state.
   */
  private void prepareGalleryReceipt() {
    // Prevents a second import for the same source while one is still reading.
    if (galleryReading || gallerySource == null) return;
    galleryReading = true;
    Uri source = gallerySource;
    galleryOwnsGrant = ReceiptGallery.prepare(activity, galleryImportId, source, receiptUri,
        galleryOwnsGrant, (gallery, error) -> {
      // A late result for a replaced source is dropped. A closed surface drops it too, and show()
      // runs the import again.
      if (!source.equals(gallerySource)) return;
      // Reading is cleared before the closed check, but the source is kept, so the next show()
      // runs the import again.
      galleryReading = false;
      if (closed) return;
      galleryOwnsGrant = false;
      gallerySource = null;
      // An error string from prepare is shown in the receipt card on the next form draw.
      galleryError = error;
      if (gallery != null) {
        // The previous receipt is released only once the imported replacement is available.
        releaseReceipt();
        receiptUri = gallery.uri;
        receiptName = safeName(gallery.name, gallery.mime);
        receiptMime = gallery.mime;
        notice = "";
      }
      // Redraws only a loaded form; otherwise the next load or form draw shows the result.
      if (ready && formMode) expenseForm();
    });
  }

  /**
   * Picks one image, first through the system photo picker and otherwise through a document picker
   * limited to JPEG, PNG and WebP.
   */
  private void pickReceipt() {
    if (busy || pendingExpense != null || gallerySource != null) return;
    captureDraft();
    try {
      Intent photoPicker = new ActivityResultContracts.PickVisualMedia()
          .createIntent(activity, new PickVisualMediaRequest.Builder()
              .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
      // When the photo-picker contract falls back to ACTION_OPEN_DOCUMENT, the explicit document
      // intent below is used instead, with its MIME list.
      if (!Intent.ACTION_OPEN_DOCUMENT.equals(photoPicker.getAction())) {
        activity.startActivityForResult(photoPicker, PICK_RECEIPT);
        return;
      }
    } catch (ActivityNotFoundException | SecurityException ignored) { }
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("image/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"})
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // If no picker can be opened, the message is shown by redrawing the form.
    try { activity.startActivityForResult(picker, PICK_RECEIPT); }
    catch (ActivityNotFoundException | SecurityException error) {
      galleryError = "Galeri belum dapat dibuka. Gunakan kamera atau coba lagi.";
      expenseForm();
    }
  }

  /**
   * Validates the draft in order, stopping at the first error, then confirms in a dialog before
   * creating pendingExpense and uploading.
   */
  private void confirmExpense() {
    if (busy) return;
    // With an unconfirmed expense, the button resends it unchanged instead of validating new
    // input.
    if (pendingExpense != null) { uploadExpense(); return; }
    captureDraft();
    String amount = clean(draft, "amount");
    String expenseDate = clean(draft, "expenseDate");
    if (clean(draft, "projectId").isEmpty()) {
      feedback.setText("Pilih proyek terlebih dahulu.");
      return;
    }
    if (!validDate(expenseDate)) {
      dateInput.setError("Gunakan tanggal yang valid, YYYY-MM-DD");
      return;
    }
    // Allows 1 to 15 digits only. For example, "125000" passes, while "1.250" and "125 000" fail.
    if (!amount.matches("[0-9]{1,15}")) {
      amountInput.setError("Isi nominal rupiah bulat tanpa titik/koma");
      return;
    }
    long rupiah;
    try { rupiah = Long.parseLong(amount); } catch (Exception error) {
      amountInput.setError("Nominal belum valid");
      return;
    }
    // Catches all-zero input such as "000", which passes the digit check but parses to 0.
    if (rupiah <= 0 || rupiah > 9_007_199_254_740_991L) {
      amountInput.setError("Nominal harus lebih besar dari nol dan dalam batas yang didukung");
      return;
    }
    if (clean(draft, "description").isEmpty()) {
      descriptionInput.setError("Jelaskan keperluan biaya");
      return;
    }
    // The receipt must still be attached and have one of the three accepted MIME types.
    if (receiptUri == null || !validMime(receiptMime)) {
      feedback.setText("Pilih bukti JPG, PNG atau WebP terlebih dahulu.");
      return;
    }
    // Copied through its JSON text so adding requestId and reimbursementReason does not change the
    // draft.
    JSONObject next = parse(draft.toString());
    new AlertDialog.Builder(activity)
        .setTitle(claimWithExpense ? "Kirim pengajuan reimbursement?" : "Simpan catatan biaya?")
        .setMessage(rupiah(rupiah) + "\n" + clean(next, "category") + "\n"
            + clean(next, "description") + "\nBukti: " + receiptName)
        .setNegativeButton("Periksa lagi", null)
        .setPositiveButton(claimWithExpense ? "Kirim" : "Simpan", (dialog, button) -> {
          // The requestId is created once per confirmed expense; every retry of pendingExpense
          // reuses it.
          put(next, "requestId", UUID.randomUUID().toString());
          // For a claim, the expense description also serves as the reimbursement reason.
          if (claimWithExpense) put(next, "reimbursementReason", clean(next, "description"));
          pendingExpense = next;
          uploadExpense();
        }).show();
  }

  /**
   * Uploads pendingExpense with the attached receipt. On success it clears the form state and
   * reloads; on failure it keeps or drops the pending body depending on the status.
   */
  private void uploadExpense() {
    if (busy || pendingExpense == null) return;
    // After a restore the receipt may be missing or untyped; the locked request cannot be resent
    // without it.
    if (receiptUri == null || !validMime(receiptMime)) {
      error(body, "Bukti dari permintaan sebelumnya tidak dapat dibaca. Periksa catatan biaya "
          + "sebelum membuat pengajuan baru.");
      return;
    }
    busy = true;
    setEnabled(body, false);
    feedback.setText("Mengunggah bukti dan menyimpan biaya…");
    int ticket = generation;
    api.uploadReceipt("/api/expenses", pendingExpense, receiptUri, receiptName, receiptMime,
        new ApiClient.Callback() {
      public void success(JSONObject response) {
        if (!valid(ticket)) return;
        busy = false;
        pendingExpense = null;
        draft = new JSONObject();
        // The local receipt is released only after the server has confirmed the expense.
        releaseReceipt();
        formMode = false;
        JSONObject expense = response.optJSONObject("expense");
        // Takes expenseId from the response, or else the id of the returned expense.
        String expenseId = response.optString("expenseId", expense == null ? "" : clean(expense, "id"));
        if (claimWithExpense) {
          claimWithExpense = false;
          JSONObject reimbursement = response.optJSONObject("reimbursement");
          // A claim whose response has no reimbursement id tells the user to submit from the
          // expense list.
          if (clean(reimbursement, "id").isEmpty()) notice = "Biaya dan struk tersimpan. "
              + "Buka Catatan biaya proyek untuk melihat status atau pilih Ajukan biaya.";
          else {
            String dueDate = clean(reimbursement, "payout_date");
            notice = "Pengajuan dan struk tersimpan."
                + (dueDate.isEmpty() ? "" : " Jadwal pembayaran Jumat " + dueDate + ".");
          }
        } else {
          claimWithExpense = false;
          notice = "Biaya berhasil dicatat. Anda dapat mengajukan reimbursement dari catatan biaya tersebut.";
          // Arms the post-load prompt only when the response contains the expense and an id.
          if (expense != null && !expenseId.isEmpty()) newlySavedExpense = expense;
        }
        loadOperations(true);
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        busy = false;
        // A 4xx other than 409 or 429 drops the pending body; for example, a 422 lets the user
        // edit, while a 409 or 5xx keeps the form locked for a same-request retry.
        if (status >= 400 && status < 500 && status != 409 && status != 429) {
          pendingExpense = null;
        }
        notice = message + (pendingExpense == null
            ? " Periksa data sebelum mencoba kembali."
            : " Hasil belum terkonfirmasi. Coba kembali dengan permintaan yang sama.");
        expenseForm();
      }
    });
  }

  /**
   * Stores the receipt's server path and a safe file name, then asks for a destination;
   * onActivityResult starts the download.
   */
  private void saveReceipt(JSONObject expense) {
    downloadPath = "/api/expenses/" + clean(expense, "id") + "/receipt";
    downloadName = safeName(clean(expense, "receipt_name"), clean(expense, "receipt_content_type"));
    // The suggested type falls back to image/jpeg when the stored content type is not one of the
    // three accepted types.
    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(validMime(clean(expense, "receipt_content_type"))
            ? clean(expense, "receipt_content_type") : "image/jpeg")
        .putExtra(Intent.EXTRA_TITLE, downloadName);
    try { activity.startActivityForResult(save, SAVE_RECEIPT); }
    catch (Exception error) { downloadPath = ""; error(body, "Pemilih lokasi penyimpanan tidak tersedia."); }
  }

  /**
   * Seeds the date picker from the field in the Asia/Jakarta zone; text that does not split into
   * three numbers leaves the current date.
   */
  private void pickDate(EditText target) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
    String[] parts = target.getText().toString().split("-");
    // Calendar months start at zero, hence the minus one here and the plus one when writing the
    // picked date back.
    if (parts.length == 3) try { calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
        Integer.parseInt(parts[2])); } catch (NumberFormatException ignored) { }
    new DatePickerDialog(activity, (picker, year, month, day) -> target.setText(String.format(
        Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
  }

  /**
   * Clears the container and builds a fresh root with a back button and a title. Bumping
   * generation and refreshSequence invalidates pending callbacks and refreshes, and nulling the
   * form fields makes captureDraft ignore the discarded views.
   */
  private void screen(String title) {
    generation++;
    refreshBusy = false;
    refreshSequence++;
    container.removeAllViews();
    root = NativeUi.column(activity);
    container.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    body = root;
    dateInput = null;
    amountInput = null;
    descriptionInput = null;
    projectInput = null;
    categoryInput = null;
    // Lets the form consume Back first; only otherwise does it close and hand control to the host.
    button(body, "Kembali", false, () -> { if (!handleBack()) { close(); back.run(); } });
    text(body, title, 22, true);
  }

  private boolean valid(int ticket) {
    // A result applies only to the screen it was requested for, on an open surface and a live
    // activity, while the root is still in the container.
    return !closed && ticket == generation && !activity.isFinishing()
        && !activity.isDestroyed() && root != null && root.getParent() == container;
  }

  private LinearLayout row(LinearLayout parent) {
    LinearLayout row = new LinearLayout(activity);
    // Above a font scale of 1.2, paired metrics stack vertically instead of sharing a row.
    boolean large = activity.getResources().getConfiguration().fontScale > 1.2f;
    row.setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    if (row.getOrientation() == LinearLayout.HORIZONTAL) row.setWeightSum(2f);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(4), 0, dp(4));
    parent.addView(row, params);
    return row;
  }

  private LinearLayout card(LinearLayout parent) {
    LinearLayout card = NativeUi.card(activity, WHITE);
    parent.addView(card);
    return card;
  }

  private TextView text(LinearLayout parent, String value, int size, boolean bold) {
    TextView view = NativeUi.text(activity, value, size,
        bold || size >= 16 ? INK : MUTED, bold);
    view.setPadding(0, dp(4), 0, dp(4));
    parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

  private void label(LinearLayout parent, String value) {
    text(parent, value, 14, true);
  }

  private void error(LinearLayout parent, String message) {
    TextView view = text(parent, message, 16, false);
    view.setTextColor(RED);
    // A polite live region makes accessibility services announce the error when it appears.
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  }

  private Button button(LinearLayout parent, String caption, boolean primary, Runnable action) {
    Button button = primary ? NativeUi.button(activity, caption, action, true)
        : NativeUi.smallButton(activity, caption, action);
    parent.addView(button);
    return button;
  }

  /**
   * Adds a full-width input with a character limit; multiline fields get at least three lines and
   * top-aligned text.
   */
  private EditText field(LinearLayout parent, String hint, String value, int type,
      int maxCharacters, boolean multiline) {
    EditText input = NativeUi.field(activity, hint, type, value);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharacters)});
    input.setSingleLine(!multiline);
    if (multiline) {
      input.setMinLines(3);
      input.setGravity(Gravity.TOP);
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(4), 0, dp(10));
    parent.addView(input, params);
    return input;
  }

  /**
   * Builds an input for dialogs; it is not added to any parent here because the dialog takes it
   * through setView.
   */
  private EditText dialogInput(String hint, int maxCharacters) {
    EditText input = NativeUi.field(activity, hint,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
    input.setSingleLine(false);
    input.setMinLines(2);
    input.setGravity(Gravity.TOP);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharacters)});
    return input;
  }

  private Spinner spinner(LinearLayout parent, String[] values) {
    Spinner spinner = NativeUi.spinner(activity, values);
    parent.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return spinner;
  }

  /**
   * Equal weights share a horizontal row; the first card gets a right margin and the second a left
   * margin, leaving an 8dp gap, while stacked cards get bottom spacing.
   */
  private void metric(LinearLayout row, String title, long amount, boolean highlighted) {
    LinearLayout card = NativeUi.card(activity, highlighted ? SOFT : WHITE);
    boolean horizontal = row.getOrientation() == LinearLayout.HORIZONTAL;
    LinearLayout.LayoutParams params = horizontal
        ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int existing = row.getChildCount();
    params.setMargins(horizontal && existing > 0 ? dp(4) : 0, 0,
        horizontal && existing == 0 ? dp(4) : 0, horizontal ? 0 : dp(8));
    row.addView(card, params);
    text(card, title, 14, false);
    TextView money = text(card, rupiah(amount), 20, true);
    if (highlighted) money.setTextColor(GREEN);
  }

  /**
   * Rejected requests show red on a pale background, cancelled ones muted, and paid ones on mint.
   */
  private void statusPill(LinearLayout parent, String status) {
    boolean rejected = "rejected".equals(status);
    boolean cancelled = "cancelled".equals(status);
    TextView pill = NativeUi.text(activity, statusLabel(status), 14,
        rejected ? RED : cancelled ? MUTED : GREEN, true);
    pill.setPadding(dp(10), dp(5), dp(10), dp(5));
    pill.setBackground(NativeUi.shape(activity, rejected ? 0xfffcf0f0
        : "paid".equals(status) ? MINT : SOFT, 9, 0));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(6), 0, dp(6));
    parent.addView(pill, params);
  }

  private void divider(LinearLayout parent) {
    View view = new View(activity);
    view.setBackgroundColor(LINE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    params.setMargins(0, dp(12), 0, dp(8));
    parent.addView(view, params);
  }

  private int dp(int value) {
    return NativeUi.dp(activity, value);
  }

  /**
   * Applies the state to the view and, recursively, to every descendant.
   */
  private void setEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        setEnabled(group.getChildAt(index), enabled);
      }
    }
  }

  /**
   * Rows without an id are skipped; a row whose id is already present replaces the stored one.
   */
  private static void merge(LinkedHashMap<String, JSONObject> target, JSONArray rows) {
    if (rows == null) return;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row != null && !clean(row, "id").isEmpty()) target.put(clean(row, "id"), row);
    }
  }

  private static String clean(JSONObject object, String key) {
    // A missing object, missing key or JSON null all give an empty string, never the text "null";
    // values are trimmed.
    return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
  }

  private static JSONObject parse(String value) {
    // Malformed or null input gives an empty object instead of an exception.
    try { return new JSONObject(value); } catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * Reads arguments as key and value pairs; an unpaired trailing key is ignored, so json("a", 1,
   * "b") gives {"a":1}.
   */
  private static JSONObject json(Object... values) {
    JSONObject object = new JSONObject();
    for (int index = 0; index + 1 < values.length; index += 2) {
      put(object, String.valueOf(values[index]), values[index + 1]);
    }
    return object;
  }

  private static void put(JSONObject object, String key, Object value) {
    // Turns the checked JSONException, for example from a non-finite double, into an unchecked
    // exception.
    try { object.put(key, value); } catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  private static String rupiah(long amount) {
    // Groups digits with the id-ID locale's separator, so 125000 is shown as "Rp 125.000".
    return "Rp " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(amount);
  }

  private static String statusLabel(String status) {
    switch (status) {
      case "submitted": return "Diajukan";
      case "approved": return "Disetujui";
      case "rejected": return "Ditolak";
      case "paid": return "Pembayaran dicatat";
      case "cancelled": return "Dibatalkan";
      // An unknown status is shown as is; an empty one reads as not yet submitted.
      default: return status.isEmpty() ? "Belum diajukan" : status;
    }
  }

  /**
   * Parses an ISO-style timestamp with an offset and formats it in Asia/Jakarta; input that cannot
   * be parsed is returned unchanged.
   */
  private static String displayDate(String value) {
    if (value.isEmpty()) return "—";
    try {
      // Accept a space instead of T and pad or truncate the fraction to milliseconds.
      String instant = value.trim().replace(' ', 'T');
      // Matches a fraction only when a Z or numeric offset follows it; without a zone the later
      // pattern fails and the raw text is returned.
      Matcher fraction = Pattern
          .compile("\\.([0-9]+)(?=Z|[+-][0-9]{2}:?[0-9]{2}$)").matcher(instant);
      if (fraction.find()) {
        // Pads or cuts the fraction to three digits, so ".5" becomes ".500" and ".123456" becomes
        // ".123".
        String millis = (fraction.group(1) + "000").substring(0, 3);
        instant = instant.substring(0, fraction.start()) + "." + millis + instant.substring(fraction.end());
      }
      // A compact offset such as +0700 gets a colon, which the XXX pattern needs.
      instant = instant.replaceFirst("([+-][0-9]{2})([0-9]{2})$", "$1:$2");
      String pattern = instant.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
          : "yyyy-MM-dd'T'HH:mm:ssXXX";
      SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.ROOT);
      // Enforce real calendar dates; a lenient parser would roll 31 Feb into March.
      parser.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date date = parser.parse(instant, position);
      // Rejects a parse that did not consume the whole string.
      if (date == null || position.getIndex() != instant.length()) return value;
      SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm 'WIB'",
          new Locale("id", "ID"));
      formatter.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
      return formatter.format(date);
    } catch (Exception ignored) {
      return value;
    }
  }

  private static String currentDate() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
    return format.format(new Date());
  }

  /**
   * Requires the exact digit layout, then round-trips through a strict parser, so a month of 13 or
   * a day 30 in February is rejected.
   */
  private static boolean validDate(String value) {
    if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setLenient(false);
      return format.format(format.parse(value)).equals(value);
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean validMime(String value) {
    return "image/jpeg".equals(value) || "image/png".equals(value) || "image/webp".equals(value);
  }

  private static String extension(String mime) {
    return "image/png".equals(mime) ? ".png" : "image/webp".equals(mime) ? ".webp" : ".jpg";
  }

  /**
   * Replaces control characters and both slash characters with underscores, uses a default name
   * with the MIME type's extension when nothing is left, and keeps at most 160 characters.
   */
  static String safeName(String value, String mime) {
    String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
    if (cleaned.isEmpty()) cleaned = "bukti-biaya" + extension(mime);
    return cleaned.substring(0, Math.min(160, cleaned.length()));
  }
}
