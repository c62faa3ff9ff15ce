/*
 * Builds and runs a screen for client work items (data or action requests and compliance
 * obligations) inside a host container, fed by a paged JSON endpoint. load fetches a snapshot, and
 * render rebuilds the whole view from that snapshot plus local state: section, filter, month,
 * selection and form. Each user action either changes that state and re-renders, or sends a
 * request through change, the form save handler or the attachment upload and then reloads. A
 * generation counter makes callbacks from replaced views do nothing, and refreshReadOnly polls
 * quietly but skips whenever the user is editing. The host forwards onActivityResult, saveState
 * and restoreState.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClientWork {
  /**
   * Request codes passed to startActivityForResult. onActivityResult only handles results that
   * carry one of these two codes and returns false for any other code.
   */
  public static final int PICK_ATTACHMENT = 7151;
  public static final int SAVE_ATTACHMENT = 7152;
  /**
   * Every date string here is computed in this zone: today, the month key, calendar cells and the
   * 30-day limit. The calendar day therefore follows this zone, not the device's own zone.
   */
  private static final TimeZone WIB = TimeZone.getTimeZone("Asia/Jakarta");
  private final Activity activity;
  private final ApiClient api;
  private final LinearLayout container;
  private final Runnable back;
  private final String role;
  private final String email;
  private final String view;
  private final Runnable openReviews;
  /**
   * root is the current shell column. valid() checks that its parent is still container to tell
   * whether the view a callback was started for is still on screen.
   */
  private LinearLayout root, body;
  private AlertDialog dialog;
  /**
   * busy blocks a second write while one is in flight, and loading makes picker results wait in a
   * queue. closed silences callbacks after close(). dirty means the response text was typed
   * locally, so neither a refresh nor a load may replace it.
   */
  private boolean canManage, busy, loading, closed, calendarVisible, formVisible, dirty;
  /**
   * month is "yyyy-MM" and selectedDate is "yyyy-MM-dd" or empty. matches() and the calendar
   * compare these as plain strings, which works only because their width is fixed.
   */
  private String projectId, section, filter = "all", month = today().substring(0, 7),
      selectedDate = "", selectedId = "", notice = "";
  /**
   * generation goes up on every shell() and close(). refreshTicket lets only the newest quiet
   * refresh apply its result, and loadTicket only the newest load. queuedPickerRequest is -1 when
   * no picker result is waiting.
   */
  private int page = 1, generation = 0, refreshTicket = 0, loadTicket = 0, pendingReviewCount = 0, queuedPickerRequest = -1,
      queuedPickerResult = Activity.RESULT_CANCELED, calendarScrollOffset = 0;
  /**
   * snapshot is the last list response. pendingMutation is a form payload whose send failed with
   * status 0, kept so a retry resends it unchanged. attachmentRow and attachmentFields belong to a
   * picked file that has not been uploaded yet.
   */
  private JSONObject snapshot = new JSONObject(), selectedRow, formDraft = new JSONObject(), pendingMutation, attachmentRow, attachmentFields;
  private String formKind = "", formRequestId = "", formItemId = "", responseDraft = "",
      downloadPath = "", downloadName = "", attachmentName = "", attachmentMime = "";
  private EditText responseInput;
  private Spinner projectInput, typeInput;
  /**
   * Maps formDraft keys to the EditTexts of the form on screen. It is cleared on every renderForm
   * and whenever the form is left.
   */
  private final Map<String, EditText> fields = new HashMap<>();
  private JSONArray pendingReviews = new JSONArray();
  private boolean refreshBusy = false;
  private Intent queuedPickerData;
  private Uri attachmentUri;

  /**
   * Null email or project become empty strings. section is "action" unless "obligation" was asked
   * for. view is "client" if it was requested or the role is "visitor", so a visitor asking for
   * "internal" still gets "client".
   */
  public NativeClientWork(Activity activity, ApiClient api, LinearLayout container, Runnable back,
      String role, String userEmail, String project, String requestedSection,
      String requestedView, Runnable openReviews) {
    this.activity = activity; this.api = api; this.container = container; this.back = back;
    this.role = role; email = userEmail == null ? "" : userEmail; projectId = project == null ? "" : project;
    section = "obligation".equals(requestedSection) ? "obligation" : "action";
    view = !"client".equals(requestedView) && !"visitor".equals(role) ? "internal" : "client";
    this.openReviews = openReviews;
  }
  /**
   * Resets closed, so an instance that was closed earlier can load again.
   */
  public void show() { closed = false; load(false); loadReviewCount(); }
  /**
   * Captures typed text before closing. Bumping generation and refreshTicket makes in-flight list
   * callbacks fail their checks, and refreshBusy is reset because the refresh that held it will no
   * longer clear it.
   */
  public void close() { capture(); closed = true; generation++; refreshTicket++;
    refreshBusy = false;
    if (dialog != null) { dialog.dismiss(); dialog = null; } }
  /**
   * Back steps out one level at a time: from the form to the list or detail, from the detail to
   * the list, and only then off the screen. The form draft is captured first, so formDraft still
   * holds the typed values.
   */
  public void handleBack() {
    if (formVisible) { captureForm(); formVisible = false; formKind = ""; fields.clear(); render(); return; }
    if (!selectedId.isEmpty()) { capture(); selectedId = ""; selectedRow = null; responseInput = null; dirty = false; render(); return; }
    close(); back.run();
  }

  /**
   * A callback passes only if no shell() ran since it was started. For example, a refresh started
   * at generation 4 is dropped once opening a detail re-renders at generation 5.
   */
  private boolean valid(int expected) {
    return !closed && expected == generation && !activity.isFinishing() && !activity.isDestroyed()
        && root != null && root.getParent() == container;
  }
  /**
   * Builds the list query. For view "client", page 2 and projectId "p 1", it gives
   * "?view=client&page=2&projectId=p+1".
   */
  private String query() {
    return "?view=" + view + "&page=" + page + (projectId.isEmpty() ? "" : "&projectId=" + encode(projectId));
  }
  /**
   * Drops every child view, so widget references from the previous pass, such as responseInput and
   * projectInput, go stale. This is why render captures their text before calling shell.
   */
  private void shell(String title) {
    generation++; container.removeAllViews(); root = NativeUi.column(activity); container.addView(root);
    root.addView(NativeUi.smallButton(activity, "Kembali", this::handleBack));
    root.addView(NativeUi.text(activity, title, 23, NativeUi.INK, true));
    body = NativeUi.column(activity); root.addView(body);
  }
  /**
   * Returns at once while a write is in flight, so a reload never races a save. With preserveForm
   * false it shows a placeholder shell, and on failure it offers a retry button.
   */
  private void load(boolean preserveForm) {
    if (busy || closed) return;
    loading = true;
    String requested = "/api/client-work" + query();
    if (!preserveForm) {
      capture(); shell("obligation".equals(section) ? "Kalender kepatuhan" : "Menunggu Anda");
      text(body, "Memuat permintaan dan jadwal…", NativeUi.MUTED);
    }
    // Read after shell() has run, so the placeholder view is the one a failure replaces.
    int expected = generation, ticket = ++loadTicket;
    api.request("GET", requested, null, new ApiClient.Callback() {
      @Override public void success(JSONObject value) {
        // The newest load applies even when a render has rebuilt the view since, as going back
        // from a detail does. loading is cleared before render so that render, and a queued
        // picker replay, see the finished state.
        if (ticket != loadTicket || !valid(generation)) return; loading = false; snapshot = value; canManage = value.optBoolean("canManage");
        if (!selectedId.isEmpty()) {
          JSONObject current = findRow(selectedId);
          // If the selected row is gone from the new page, the detail is dropped and a notice says
          // so.
          if (current == null) { selectedId = ""; selectedRow = null; notice = "Item sudah tidak tersedia untuk akun ini."; }
          else { selectedRow = current; if (!dirty) { responseInput = null; responseDraft = clean(current, "response"); } }
        }
        render();
        // Replay a picker result that arrived while the list was loading.
        if (queuedPickerRequest != -1) {
          // The queue is cleared before the replay. Because loading is now false, onActivityResult
          // processes the result instead of queuing it again.
          int request = queuedPickerRequest, result = queuedPickerResult; Intent data = queuedPickerData;
          queuedPickerRequest = -1; queuedPickerData = null; onActivityResult(request, result, data);
        }
      }
      @Override public void failure(int status, String message) {
        if (ticket == loadTicket) loading = false;
        if (valid(expected)) {
          if (!preserveForm) { body.removeAllViews(); text(body, message, NativeUi.DANGER);
            button(body, "Coba lagi", true, () -> load(false)); }
        }
      }
    });
  }
  /**
   * Quiet poll that fetches the same query without a placeholder. It skips whenever the user might
   * lose input: while loading, saving, editing, with a text field focused, with a dialog open, or
   * while the window is in the background.
   */
  public void refreshReadOnly() {
    if (refreshBusy || closed || busy || loading || formVisible || dirty || root == null
        || !root.isAttachedToWindow() || !activity.hasWindowFocus()) return;
    if (activity.getCurrentFocus() instanceof EditText) return;
    if (dialog != null && dialog.isShowing()) return;
    // Each poll takes a new ticket, and only a reply whose ticket is still the newest may apply.
    int expected = generation, ticket = ++refreshTicket;
    String requested = query();
    refreshBusy = true;
    api.request("GET", "/api/client-work" + requested, null, new ApiClient.Callback() {
      @Override public void success(JSONObject value) {
        // Only the newest ticket releases refreshBusy. close() resets it itself because it bumps
        // the ticket.
        if (ticket == refreshTicket) refreshBusy = false;
        // The checks run again on reply because the state may have changed while waiting. A reply
        // for a page or project the user has since left fails the query comparison.
        if (!valid(expected) || ticket != refreshTicket || !requested.equals(query())
            || dirty || formVisible || busy || activity.getCurrentFocus() instanceof EditText) return;
        // An identical reply causes no re-render, so scroll position and focus stay put.
        if (snapshot.toString().equals(value.toString())) return;
        // The scroll offset is read before render, because shell() rebuilds the view and resets
        // the scroll.
        int scroll = scrollPosition(); snapshot = value; canManage = value.optBoolean("canManage");
        if (!selectedId.isEmpty()) {
          // Unlike load, this overwrites responseDraft without a dirty check. That is allowed
          // because the reply is already dropped when dirty is true.
          selectedRow = findRow(selectedId); if (selectedRow != null) { responseInput = null; responseDraft = clean(selectedRow, "response"); }
        }
        render(); restoreScroll(scroll);
      }
      @Override public void failure(int status, String message) {
        if (ticket == refreshTicket) refreshBusy = false;
      }
    });
    // The review count is refreshed on every poll, whatever the list ticket is.
    loadReviewCount();
  }
  /**
   * Counts pending review rounds for the review button. In client view it keeps active pending
   * rounds whose client_email matches the user's email, ignoring case. In internal view it keeps
   * rounds marked can_manage. The server's pending count field wins when present, and the local
   * count is only a fallback.
   */
  private void loadReviewCount() {
    String requestedProject = projectId;
    api.request("GET", "/api/document-reviews" + (projectId.isEmpty() ? ""
        : "?projectId=" + encode(projectId)), null, new ApiClient.Callback() {
      @Override public void success(JSONObject value) {
        // Relies on the project id, not on generation, so a reply for a project the user has since
        // left is ignored.
        if (closed || !requestedProject.equals(projectId)) return;
        JSONArray all = rows(value, "rounds"), open = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
          JSONObject row = all.optJSONObject(index);
          // A round without is_active counts as active. For example, of three rounds where two are
          // pending and one of those has this email, the client count falls back to 1.
          if (row != null && row.optBoolean("is_active", true) && "pending".equals(clean(row, "decision"))
              && ("client".equals(view) ? email.equalsIgnoreCase(clean(row, "client_email"))
                  : row.optBoolean("can_manage"))) open.put(row);
        }
        pendingReviews = open;
        pendingReviewCount = value.optInt("client".equals(view) ? "pendingClientCount"
            : "pendingInternalCount", open.length());
        // Re-renders only on the plain list, so an open detail, an open form or a running load is
        // never rebuilt under the user.
        if (!loading && !formVisible && !dirty && selectedId.isEmpty()) render();
      }
      @Override public void failure(int status, String message) {}
    });
  }
  /**
   * Picks one view: the form, then the detail, then the list. Typed text is captured first because
   * shell() discards the widgets that hold it.
   */
  private void render() {
    if (closed) return; capture(); responseInput = null;
    shell("obligation".equals(section) ? "Kalender kepatuhan" : "Menunggu Anda");
    if (!notice.isEmpty()) text(body, notice, NativeUi.PRIMARY);
    ButtonRow tabs = ButtonRow.in(body);
    tabs.addView(NativeUi.smallButton(activity, "Permintaan data", () -> switchSection("action")));
    tabs.addView(NativeUi.smallButton(activity, "Kepatuhan", () -> switchSection("obligation")));
    if (formVisible) { renderForm(); return; }
    if (!selectedId.isEmpty() && selectedRow != null) { renderDetail(selectedRow); return; }
    // A missing summary becomes an empty object, so every count shows 0.
    JSONObject summary = object(snapshot, "summary");
    LinearLayout summaryCard = NativeUi.card(activity, NativeUi.SOFT);
    summaryCard.addView(NativeUi.text(activity, summary.optInt("open") + " terbuka · "
        + summary.optInt("submitted") + " menunggu verifikasi", 16, NativeUi.PRIMARY, true));
    summaryCard.addView(NativeUi.text(activity, summary.optInt("overdue") + " lewat tenggat · "
        + summary.optInt("upcoming") + " jatuh tempo 30 hari", 14, NativeUi.MUTED, false));
    body.addView(summaryCard);
    if (openReviews != null) {
      body.addView(NativeUi.button(activity, pendingReviewCount > 0
          ? pendingReviewCount + " draft menunggu review" : "Buka review dokumen PDF",
          openReviews, false));
    }
    LinearLayout filterBox = NativeUi.column(activity);
    String[] labels = {"Semua status", "Terbuka", "Menunggu verifikasi", "Selesai", "Dibatalkan",
        "Lewat tenggat", "30 hari mendatang"};
    String[] values = {"all", "open", "submitted", "completed", "cancelled", "overdue", "upcoming"};
    // An unknown filter value maps to index 0, which is "Semua status" ("all").
    Spinner filterInput = NativeUi.spinner(activity, labels); filterInput.setSelection(index(values, filter));
    filterBox.addView(filterInput); body.addView(filterBox);
    // The first selection event comes from setSelection above, not from the user.
    final boolean[] first = {true}; filterInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Changing the filter only re-renders; nothing is fetched, so the filter works only on the
        // rows already loaded.
        if (first[0]) { first[0] = false; return; } filter = values[position]; render(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {} });
    // Only users who can manage the items get the create button.
    if (canManage) button(body, "obligation".equals(section) ? "Tambah kewajiban" : "Minta data / tindakan",
        true, () -> startForm(section, null));
    if ("obligation".equals(section)) {
      text(body, "Jadwal mengikuti kewajiban proyek yang diperiksa tim Sentosa.", NativeUi.MUTED);
      ButtonRow calendarMode = ButtonRow.in(body);
      calendarMode.addView(NativeUi.smallButton(activity, "Daftar jadwal", () -> { calendarVisible = false; selectedDate = ""; render(); }));
      calendarMode.addView(NativeUi.smallButton(activity, "Tampilan bulan", () -> { calendarVisible = true; selectedDate = ""; render(); }));
      // The calendar sits above the list, and its chosen month or day also narrows the list
      // through matches().
      if (calendarVisible) renderCalendar();
    }
    // The list shows only the rows of the current section, and matches() drops those outside the
    // filter.
    JSONArray items = rows(snapshot, "obligation".equals(section) ? "obligations" : "actions");
    int shown = 0;
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index); if (item == null || !matches(item)) continue; shown++; renderCard(item);
    }
    if (shown == 0) { LinearLayout empty = NativeUi.card(activity, 0xFFFFFFFF);
      empty.addView(NativeUi.text(activity, "Tidak ada item pada pilihan ini", 17, NativeUi.INK, true));
      text(empty, "Permintaan atau jadwal baru akan muncul setelah disimpan tim Sentosa.", NativeUi.MUTED);
      body.addView(empty); }
    // The page footer and its buttons appear only when the response has a page field.
    if (snapshot.has("page")) { text(body, "Halaman " + page + " · penyaring berlaku pada halaman ini", NativeUi.MUTED);
      ButtonRow nav = ButtonRow.in(body);
      if (page > 1) nav.addView(NativeUi.smallButton(activity, "Sebelumnya", () -> { page--; load(false); }));
      // hasMore is read either as a single boolean or as an object with one flag per section, and
      // either form enables "Berikutnya".
      if (snapshot.optBoolean("hasMore") || object(snapshot, "hasMore").optBoolean("actions") || object(snapshot, "hasMore").optBoolean("obligations"))
        nav.addView(NativeUi.smallButton(activity, "Berikutnya", () -> { page++; load(false); })); }
  }
  /**
   * Switching section clears the selection, the form and dirty. The page, filter and month are
   * kept.
   */
  private void switchSection(String value) { capture(); section = value; selectedId = ""; selectedRow = null; formVisible = false; dirty = false; selectedDate = ""; render(); }
  /**
   * Status filters compare directly with the row's status. "overdue" takes open or submitted rows
   * whose due date is before today. "upcoming" takes open or submitted rows due from today up to
   * 30 days ahead, both ends included.
   */
  private boolean matches(JSONObject item) {
    String status = clean(item, "status"), due = clean(item, "due_date");
    if ("overdue".equals(filter)) { if (!("open".equals(status) || "submitted".equals(status)) || due.compareTo(today()) >= 0) return false; }
    else if ("upcoming".equals(filter)) {
      Calendar limit = Calendar.getInstance(WIB); limit.add(Calendar.DATE, 30);
      if (!("open".equals(status) || "submitted".equals(status)) || due.compareTo(today()) < 0 || due.compareTo(formatDate("yyyy-MM-dd", limit.getTime())) > 0) return false;
    } else if (!"all".equals(filter) && !filter.equals(status)) return false;
    // In month view the list is narrowed further to the selected day if there is one, or otherwise
    // to the shown month by prefix.
    if ("obligation".equals(section) && calendarVisible) {
      if (!selectedDate.isEmpty()) return selectedDate.equals(due);
      return due.startsWith(month);
    } return true;
  }
  /**
   * Opening a card stores the row object as selectedRow and loads its saved response into the
   * draft, with dirty cleared.
   */
  private void renderCard(JSONObject item) {
    LinearLayout card = NativeUi.card(activity, 0xFFFFFFFF);
    card.addView(NativeUi.badge(activity, label(clean(item, "status")), NativeUi.PRIMARY, NativeUi.SOFT));
    card.addView(NativeUi.text(activity, clean(item, "title"), 18, NativeUi.INK, true));
    text(card, clean(item, "project_code") + " · " + clean(item, "project_title"), NativeUi.MUTED);
    text(card, "Tenggat " + clean(item, "due_date") + " · " + clean(item, "assignee_email"), isOverdue(item) ? NativeUi.DANGER : NativeUi.MUTED);
    button(card, "Buka detail", false, () -> { selectedId = clean(item, "id"); selectedRow = item; responseDraft = clean(item, "response"); dirty = false; render(); });
    body.addView(card);
  }
  /**
   * Draws a Monday-first month grid for the month key, marking days with a dot when obligations
   * fall due on them.
   */
  private void renderCalendar() {
    Calendar base = monthCalendar();
    LinearLayout box = NativeUi.card(activity, 0xFFFFFFFF);
    LinearLayout nav = new LinearLayout(activity); nav.setGravity(Gravity.CENTER_VERTICAL);
    Button previous = NativeUi.smallButton(activity, "‹", () -> { shiftMonth(-1); });
    previous.setContentDescription("Bulan sebelumnya");
    nav.addView(previous);
    TextView label = NativeUi.text(activity, formatDate("MMMM yyyy", base.getTime()), 17, NativeUi.INK, true);
    label.setGravity(Gravity.CENTER); nav.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button next = NativeUi.smallButton(activity, "›", () -> { shiftMonth(1); });
    next.setContentDescription("Bulan berikutnya");
    nav.addView(next);
    box.addView(nav);
    HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setFillViewport(true);
    LinearLayout grid = NativeUi.column(activity); scroller.addView(grid); box.addView(scroller);
    String[] names = {"Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min"}; LinearLayout header = new LinearLayout(activity);
    // The grid's minimum width starts at 48dp per column and grows to the widest label measured.
    // On narrow screens the HorizontalScrollView then scrolls instead of squeezing the cells.
    int cellWidth = dp(48);
    for (String day : names) { TextView cell = NativeUi.text(activity, day, 12, NativeUi.MUTED, true); cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(dp(36)); cellWidth = Math.max(cellWidth, (int) Math.ceil(cell.getPaint().measureText(day))); header.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
    // Weeks start on Monday, so shift Calendar's Sunday-based weekday.
    grid.addView(header); int leading = (base.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    // Number of days in the shown month, taken from the same calendar as the weekday offset.
    int daysInMonth = base.getActualMaximum(Calendar.DAY_OF_MONTH);
    JSONArray items = rows(snapshot, "obligations");
    // Rows are added until leading blanks plus days are covered. For example, with 2 leading
    // blanks and 31 days there are 33 cells, which gives 5 rows.
    for (int week = 0; week * 7 < leading + daysInMonth; week++) {
      LinearLayout row = new LinearLayout(activity);
      for (int column = 0; column < 7; column++) {
        // Day number for this cell. With 2 leading blanks, week 0 column 0 gives day -1 and stays
        // an empty cell.
        int day = week * 7 + column - leading + 1;
        TextView cell = NativeUi.text(activity, "", 14, NativeUi.INK, false);
        cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(dp(48)); row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (day < 1 || day > daysInMonth) continue;
        String dayText = String.valueOf(day); cellWidth = Math.max(cellWidth, (int) Math.ceil(cell.getPaint().measureText(dayText)));
        // The key is built from the month string, so it matches due_date only when both use the
        // same "yyyy-MM-dd" form.
        String ymd = month + String.format(Locale.US, "-%02d", day); int count = 0;
        // The count covers every obligation in the snapshot, whatever the status filter, but only
        // the rows of the loaded page.
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null && ymd.equals(clean(item, "due_date"))) count++; }
        cell.setText(dayText + (count > 0 ? "\n•" : "")); cell.setContentDescription(ymd + ", " + count + " kewajiban");
        // A selected day gets the strong outline. Today gets a lighter one only when it is not
        // selected.
        cell.setSelected(ymd.equals(selectedDate));
        if (cell.isSelected()) { cell.setBackground(NativeUi.shape(activity, NativeUi.MINT, 8, NativeUi.PRIMARY)); }
        else if (ymd.equals(today())) { cell.setBackground(NativeUi.shape(activity, NativeUi.SOFT, 8, NativeUi.LINE)); }
        // Tapping a day narrows the list below to that date through matches().
        cell.setOnClickListener(v -> { selectedDate = ymd; render(); });
      }
      grid.addView(row);
    }
    grid.setMinimumWidth(cellWidth * 7);
    // The saved offset is copied now, because the new listener overwrites calendarScrollOffset as
    // soon as the fresh view reports a scroll.
    int restoredScroll = calendarScrollOffset;
    scroller.setOnScrollChangeListener((v, x, y, ox, oy) -> calendarScrollOffset = x);
    // The scroll is posted so it runs after layout, when the grid has its width.
    scroller.post(() -> scroller.scrollTo(restoredScroll, 0));
    box.addView(NativeUi.smallButton(activity, selectedDate.isEmpty() ? "Tampilkan seluruh tanggal" : "Hapus pilihan " + selectedDate,
        () -> { selectedDate = ""; render(); }));
    body.addView(box);
  }
  /**
   * The month is moved through Calendar, so December plus one becomes January of the next year.
   * Any selected day is cleared.
   */
  private void shiftMonth(int delta) {
    Calendar updated = monthCalendar(); updated.add(Calendar.MONTH, delta);
    month = formatDate("yyyy-MM", updated.getTime()); selectedDate = ""; render();
  }
  /**
   * Returns the first day of the month key. A month that cannot be parsed falls back to the first
   * day of the current month in the zone.
   */
  private Calendar monthCalendar() {
    Calendar result = Calendar.getInstance(WIB);
    try {
      String[] parts = month.split("-");
      result.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
    } catch (Exception ignored) { result.set(Calendar.DAY_OF_MONTH, 1); }
    return result;
  }
  /**
   * Shows one item, with a response card for actions, management controls, and the event history.
   */
  private void renderDetail(JSONObject item) {
    LinearLayout summary = NativeUi.card(activity, 0xFFFFFFFF);
    summary.addView(NativeUi.badge(activity, label(clean(item, "status")), NativeUi.PRIMARY, NativeUi.SOFT));
    summary.addView(NativeUi.text(activity, clean(item, "title"), 21, NativeUi.INK, true));
    text(summary, clean(item, "project_title"), NativeUi.MUTED);
    text(summary, clean(item, "description"), NativeUi.INK);
    text(summary, "Tenggat: " + clean(item, "due_date"), isOverdue(item) ? NativeUi.DANGER : NativeUi.MUTED);
    text(summary, "Penanggung jawab: " + clean(item, "assignee_email"), NativeUi.MUTED);
    if ("obligation".equals(section)) {
      text(summary, "Kategori: " + clean(item, "category"), NativeUi.MUTED);
      text(summary, "Dasar kewajiban: " + clean(item, "basis"), NativeUi.MUTED);
      // remind_days is printed as its JSON array text, and recurrence_months shows 0 when missing.
      text(summary, "Pengingat H-" + rows(item, "remind_days").toString() + " · ulang " + item.optInt("recurrence_months") + " bulan", NativeUi.MUTED);
    } body.addView(summary);
    // A per-row can_manage flag overrides the screen-wide canManage when the row has one.
    boolean manage = item.optBoolean("can_manage", canManage),
        done = "completed".equals(clean(item, "status")) || "cancelled".equals(clean(item, "status"));
    if ("action".equals(section)) {
      LinearLayout response = NativeUi.card(activity, 0xFFFFFFFF);
      text(response, "Tanggapan dan kelengkapan", NativeUi.PRIMARY);
      responseInput = NativeUi.field(activity, "Tanggapan untuk tim Sentosa", InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_FLAG_MULTI_LINE, responseDraft); responseInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) }); responseInput.setMinLines(3);
      response.addView(responseInput); responseInput.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // Any edit marks the draft dirty, which stops refreshes and loads from replacing it.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { dirty = true; responseDraft = s.toString(); }
        @Override public void afterTextChanged(Editable s) {} });
      // Only managers or the assignee, matched ignoring case, may respond, and only while the item
      // is neither completed nor cancelled.
      boolean owner = manage || email.equalsIgnoreCase(clean(item, "assignee_email")); responseInput.setEnabled(!done && owner);
      if (!done && owner) {
        button(response, "Pilih lampiran", false, () -> pickAttachment(item));
        // The upload button appears only when the picked file was chosen for this same item.
        if (attachmentUri != null && attachmentRow != null && clean(attachmentRow, "id").equals(clean(item, "id"))) {
          text(response, "Dipilih: " + attachmentName, NativeUi.MUTED);
          button(response, "Unggah lampiran", true, this::uploadAttachment);
        }
        // Sends the draft the text watcher keeps up to date. On success, change clears dirty and
        // reloads.
        button(response, "Kirim untuk diverifikasi", true, () -> change(item, "submit", responseDraft));
      }
      JSONArray attachments = rows(item, "attachments");
      // Each download button keeps its own attachment row for saveAttachment.
      for (int index = 0; index < attachments.length(); index++) { JSONObject file = attachments.optJSONObject(index); if (file != null) button(response, "Unduh " + clean(file, "file_name"), false, () -> saveAttachment(file)); }
      body.addView(response);
    }
    if (manage) { LinearLayout controls = NativeUi.card(activity, 0xFFFFFFFF);
      // Open items can be completed, edited or cancelled, and finished ones can only be reopened.
      // Completing and cancelling ask for confirmation first.
      if (!done) { button(controls, "Tandai selesai", true, () -> confirmChange(item, "complete", "Tandai item selesai setelah kelengkapan diperiksa?"));
        button(controls, "Edit rincian", false, () -> startForm(section, item));
        button(controls, "Batalkan item", false, () -> confirmChange(item, "cancel", "Batalkan item ini? Riwayat tetap tersimpan."));
      } else button(controls, "Buka kembali", false, () -> confirmChange(item, "reopen", "Buka kembali item ini?"));
      body.addView(controls); }
    JSONArray history = rows(item, "events"); if (history.length() > 0) { LinearLayout timeline = NativeUi.card(activity, 0xFFFFFFFF);
      timeline.addView(NativeUi.text(activity, "Riwayat", 17, NativeUi.INK, true));
      for (int index = 0; index < history.length(); index++) { JSONObject event = history.optJSONObject(index); if (event == null) continue;
        text(timeline, clean(event, "created_at") + " · " + clean(event, "actor_email"), NativeUi.MUTED);
        text(timeline, clean(event, "action") + " " + clean(event, "note"), NativeUi.INK); }
      body.addView(timeline); }
    // Does the same as the detail step of handleBack.
    button(body, "Kembali ke daftar", false, () -> { capture(); selectedId = ""; selectedRow = null; responseInput = null; dirty = false; render(); });
  }
  /**
   * The dialog is kept in the field so close() can dismiss it. The operation is sent with an empty
   * response.
   */
  private void confirmChange(JSONObject item, String operation, String prompt) {
    dialog = new AlertDialog.Builder(activity).setTitle(prompt).setNegativeButton("Batal", null)
        .setPositiveButton("Simpan", (d, i) -> change(item, operation, "")).create(); dialog.show();
  }
  /**
   * Each call sends a fresh requestId and the row's updated_at as expectedUpdatedAt. A 409 reply
   * adds a hint to reload.
   */
  private void change(JSONObject item, String operation, String response) {
    if (busy) return; JSONObject payload = json("kind", section, "operation", operation, "expectedUpdatedAt",
        clean(item, "updated_at"), "response", response, "requestId", UUID.randomUUID().toString());
    mutate("PATCH", "/api/client-work/" + encode(clean(item, "id")), payload, () -> { dirty = false; responseInput = null; load(false); });
  }
  /**
   * Only one write runs at a time. The callbacks check only closed, not generation, so a finished
   * write still runs done after the view was rebuilt. On failure, the state is kept and the
   * message is shown in a dialog.
   */
  private void mutate(String method, String path, JSONObject payload, Runnable done) {
    if (busy) return; busy = true; notice = "Menyimpan…";
    api.request(method, path, payload, new ApiClient.Callback() {
      @Override public void success(JSONObject value) { busy = false; if (closed) return; pendingMutation = null; notice = "Perubahan tersimpan."; done.run(); }
      @Override public void failure(int status, String message) { busy = false; if (closed) return; notice = message; if (status == 409) notice += " Muat ulang rincian terbaru sebelum mencoba kembali."; alert(notice); }
    });
  }
  /**
   * A requestId is made once each time the form opens and is reused by retries of the same save. A
   * new item starts with the current project, today's date, type "data", no recurrence and
   * reminders 30,14,7,0. An edit copies the row's values.
   */
  private void startForm(String kind, JSONObject item) {
    capture(); formKind = kind; formItemId = item == null ? "" : clean(item, "id");
    formRequestId = UUID.randomUUID().toString();
    formDraft = item == null ? json("projectId", projectId, "dueDate", today(), "actionType", "data",
        "recurrenceMonths", "0", "remindDays", "30,14,7,0") : json("projectId", clean(item, "project_id"),
        "title", clean(item, "title"), "description", clean(item, "description"), "dueDate",
        clean(item, "due_date"), "assigneeEmail", clean(item, "assignee_email"), "actionType", clean(item, "action_type"),
        "category", clean(item, "category"), "basis", clean(item, "basis"),
        "recurrenceMonths", String.valueOf(item.optInt("recurrence_months")), "remindDays", join(rows(item, "remind_days")));
    // The previous form's widgets are dropped, so render's capture does not copy them into this draft.
    fields.clear(); projectInput = null; typeInput = null;
    formVisible = true; pendingMutation = null; render();
  }
  private void renderForm() {
    fields.clear(); LinearLayout box = NativeUi.card(activity, 0xFFFFFFFF);
    box.addView(NativeUi.text(activity, formItemId.isEmpty() ? "Tambah item" : "Edit item", 19, NativeUi.INK, true));
    // Only projects the user may manage are offered. ids and labels are built in the same order,
    // so a spinner position indexes ids directly.
    JSONArray allProjects = rows(snapshot, "projects"); ArrayList<String> ids = new ArrayList<>(), labels = new ArrayList<>();
    for (int index = 0; index < allProjects.length(); index++) { JSONObject project = allProjects.optJSONObject(index);
      if (project != null && project.optBoolean("can_manage", canManage)) { ids.add(clean(project, "id"));
        labels.add(clean(project, "code") + " · " + clean(project, "title")); } }
    projectInput = NativeUi.spinner(activity, labels.isEmpty() ? new String[] { "Tidak ada proyek" } : labels.toArray(new String[0]));
    // A draft project that is not offered gives indexOf -1, which becomes the first entry.
    projectInput.setSelection(Math.max(0, ids.indexOf(clean(formDraft, "projectId"))));
    // The project cannot be changed when editing an existing item.
    box.addView(projectInput); projectInput.setEnabled(formItemId.isEmpty());
    formField(box, "title", "Judul", 180, 1); formField(box, "description", "Penjelasan / data yang diminta", 4000, 3);
    // The field cannot take focus, so the date picker is the only way to set it.
    EditText date = formField(box, "dueDate", "Tanggal jatuh tempo", 10, 1); date.setFocusable(false); date.setOnClickListener(v -> chooseDate(date));
    formField(box, "assigneeEmail", "Email PIC (kosong: client proyek)", 254, 1);
    if ("action".equals(formKind)) { String[] values = {"data", "review", "schedule", "task"};
      typeInput = NativeUi.spinner(activity, new String[] { "Permintaan data", "Review", "Konfirmasi jadwal", "Tindakan" });
      typeInput.setSelection(index(values, clean(formDraft, "actionType"))); box.addView(typeInput);
    } else { formField(box, "category", "Kategori kewajiban", 100, 1); formField(box, "basis", "Dasar / rujukan kewajiban", 2000, 3);
      EditText recurrence = formField(box, "recurrenceMonths", "Ulang setiap berapa bulan? 0 = sekali", 3, 1); recurrence.setInputType(InputType.TYPE_CLASS_NUMBER);
      formField(box, "remindDays", "Pengingat hari sebelumnya: 30,14,7,0", 50, 1); }
    TextView message = NativeUi.text(activity, "", 14, NativeUi.DANGER, false); box.addView(message);
    Button save = NativeUi.button(activity, "Simpan item", null, true); box.addView(save);
    // Checks run in order and stop at the first error, which is shown on that field: a project
    // must exist, then a title, a valid date, and an email if one was given.
    save.setOnClickListener(v -> { captureForm(); if (ids.isEmpty()) { message.setText("Belum ada proyek untuk dikelola."); return; }
      String title = clean(formDraft, "title"), due = clean(formDraft, "dueDate");
      if (title.isEmpty()) { fields.get("title").setError("Judul wajib diisi"); return; }
      if (!validDate(due)) { fields.get("dueDate").setError("Pilih tanggal yang valid"); return; }
      String assignee = clean(formDraft, "assigneeEmail");
      if (!assignee.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(assignee).matches()) { fields.get("assigneeEmail").setError("Email belum valid"); return; }
      // A pending payload is resent unchanged so the server can deduplicate it by requestId.
      JSONObject payload = pendingMutation != null ? pendingMutation : json("kind", formKind,
          "requestId", formRequestId, "projectId", ids.get(projectInput.getSelectedItemPosition()),
          "title", title, "description", clean(formDraft, "description"),
          "dueDate", due, "assigneeEmail", assignee); if (pendingMutation == null) { if ("action".equals(formKind)) {
            // The type is read from the spinner position, using the same value order as the
            // spinner labels.
            String[] values = {"data", "review", "schedule", "task"}; put(payload, "actionType", values[typeInput.getSelectedItemPosition()]);
        } else { String category = clean(formDraft, "category"); if (category.isEmpty()) { fields.get("category").setError("Kategori wajib diisi"); return; }
            // A recurrence that is not a number stays at -1 and fails the 0 to 120 check, for
            // example "abc".
            int months = -1; try { months = Integer.parseInt(clean(formDraft, "recurrenceMonths")); } catch (Exception ignored) {}
            if (months < 0 || months > 120) { fields.get("recurrenceMonths").setError("Isi 0 sampai 120 bulan"); return; }
            // A reminder list that is null means the list was rejected, and the error lists the
            // allowed day values.
            JSONArray remind = parseReminders(clean(formDraft, "remindDays"));
            if (remind == null) { fields.get("remindDays").setError("Pilih angka 0,1,3,7,14,30,60,90 dipisahkan koma"); return; }
            put(payload, "category", category); put(payload, "basis", clean(formDraft, "basis"));
            put(payload, "remindDays", remind); put(payload, "recurrenceMonths", months); }
      // Edits add the update operation and the updated_at of the opened row, so a stale edit gets
      // a 409.
      if (!formItemId.isEmpty()) { put(payload, "operation", "update");
        // The payload is kept as pendingMutation before it is sent, so a failed send can resend
        // exactly the same body.
        put(payload, "expectedUpdatedAt", selectedRow == null ? "" : clean(selectedRow, "updated_at")); } } pendingMutation = payload; busy = true; save.setEnabled(false); message.setText("Menyimpan…");
      // Copied so the URL and method do not change if formItemId changes before the reply comes
      // back.
      String savedItem = formItemId;
      api.request(savedItem.isEmpty() ? "POST" : "PATCH", "/api/client-work" + (savedItem.isEmpty() ? "" : "/" + encode(savedItem)), payload,
        new ApiClient.Callback() {
          // On success the form is closed, the draft request is forgotten and the list reloads.
          @Override public void success(JSONObject value) { busy = false; if (closed) return; pendingMutation = null; formVisible = false; formKind = ""; fields.clear(); notice = "Item tersimpan."; load(false); }
          @Override public void failure(int status, String messageText) { busy = false; if (closed) return; save.setEnabled(true);
            message.setText(messageText + (status == 409
                ? " Muat ulang rincian untuk memakai versi terbaru." : status == 0
                ? " Coba ulang pengiriman yang sama atau periksa daftar terlebih dahulu." : ""));
            // Status 0 leaves the outcome unknown, so the payload is kept and the fields are
            // locked: the retry must send the same requestId and values. Any other status drops
            // the payload, so the next save builds a new one from the fields.
            if (status == 0) { for (EditText field : fields.values()) field.setEnabled(false);
              projectInput.setEnabled(false); if (typeInput != null) typeInput.setEnabled(false);
              save.setText("Coba ulang pengiriman yang sama"); } else pendingMutation = null; }
        });
    });
    if (ids.isEmpty()) save.setEnabled(false);
    // After a re-render or a restore, a pending payload locks the form again, so only the
    // identical retry can be sent.
    if (pendingMutation != null) { for (EditText field : fields.values()) field.setEnabled(false);
      projectInput.setEnabled(false); if (typeInput != null) typeInput.setEnabled(false);
      save.setText("Coba ulang pengiriman yang sama"); } body.addView(box);
    // Leaving the form drops any pending payload, so reopening it starts a new request.
    button(body, "Kembali tanpa menyimpan", false, () -> { formVisible = false; formKind = ""; fields.clear(); pendingMutation = null; render(); });
  }
  /**
   * key must be a formDraft key. The field is filled from the draft, and the hint is also shown as
   * a label above it.
   */
  private EditText formField(LinearLayout parent, String key, String hint, int max, int lines) {
    text(parent, hint, NativeUi.MUTED); EditText input = NativeUi.field(activity, hint, InputType.TYPE_CLASS_TEXT |
        (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0), clean(formDraft, key));
    input.setMinLines(lines); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
    fields.put(key, input); parent.addView(input); return input;
  }
  /**
   * Copies every field into formDraft. The project id is found by walking projects with the same
   * manageable filter as renderForm, so the spinner position lines up with the list.
   */
  private void captureForm() {
    if (!formVisible) return; for (Map.Entry<String, EditText> field : fields.entrySet()) put(formDraft, field.getKey(), field.getValue().getText().toString());
    JSONArray allProjects = rows(snapshot, "projects"); int visibleIndex = 0;
    if (projectInput != null) { int selected = projectInput.getSelectedItemPosition();
      for (int index = 0; index < allProjects.length(); index++) { JSONObject project = allProjects.optJSONObject(index); if (project == null || !project.optBoolean("can_manage", canManage)) continue;
        if (visibleIndex++ == selected) put(formDraft, "projectId", clean(project, "id")); } }
    if (typeInput != null && "action".equals(formKind)) {
      // This array must keep the same order as the type spinner's labels in renderForm.
      put(formDraft, "actionType", new String[] { "data", "review", "schedule", "task" }[typeInput.getSelectedItemPosition()]);
    }
  }
  /**
   * Run before any rebuild or state save, so text in the detail box and the form is never lost.
   */
  private void capture() { if (responseInput != null) responseDraft = responseInput.getText().toString(); captureForm(); }
  /**
   * Starts the picker at the field's date, or at today when the text cannot be parsed. The
   * picker's month is 0-based, so 1 is added when writing "yyyy-MM-dd".
   */
  private void chooseDate(EditText input) {
    Calendar current = Calendar.getInstance(WIB); try { String[] parts = input.getText().toString().split("-");
      current.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); } catch (Exception ignored) {}
    new DatePickerDialog(activity, (picker, year, month, day) -> input.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
        current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
  }
  private void pickAttachment(JSONObject item) {
    // The target item is remembered before the picker opens. A persistable read grant is asked
    // for, so the URI can be used again after restoreState.
    capture(); attachmentRow = item; Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/pdf", "image/jpeg", "image/png", "image/webp" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try { activity.startActivityForResult(picker, PICK_ATTACHMENT); } catch (Exception exception) { alert("Pemilih berkas tidak tersedia."); }
  }
  /**
   * Returns true for both request codes. While a load runs, the result is queued, and only the
   * latest one is kept. The success handler of load replays it.
   */
  public boolean onActivityResult(int request, int result, Intent data) {
    if (request != PICK_ATTACHMENT && request != SAVE_ATTACHMENT) return false;
    if (loading) { queuedPickerRequest = request; queuedPickerResult = result; queuedPickerData = data; return true; }
    if (request == SAVE_ATTACHMENT) {
      if (result == Activity.RESULT_OK && data != null && data.getData() != null && !downloadPath.isEmpty()) {
        // downloadPath is cleared before the download starts, so a repeated result does nothing.
        String path = downloadPath; downloadPath = "";
        api.download(path, data.getData(), new ApiClient.Callback() {
          @Override public void success(JSONObject value) { if (!closed) alert("Lampiran berhasil disimpan."); }
          @Override public void failure(int status, String message) { if (!closed) alert(message); } });
      } return true;
    }
    if (request != PICK_ATTACHMENT) return false;
    if (result == Activity.RESULT_OK && data != null && data.getData() != null && attachmentRow != null) {
      // Only content URIs with one of the four allowed MIME types are accepted. A rejection is
      // thrown and shown as an alert.
      try { Uri uri = data.getData(); if (!"content".equals(uri.getScheme())) throw new IllegalArgumentException("Pilih berkas dari penyimpanan Android.");
        String mime = activity.getContentResolver().getType(uri); if (!validMime(mime)) throw new IllegalArgumentException("Gunakan PDF, JPG, PNG, atau WebP.");
        // The name falls back to "lampiran", and the size stays -1 when the provider does not
        // report it.
        String name = "lampiran"; long size = -1;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) { int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME), sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex); }
        }
        // 15 MB upload limit; an unknown size (-1) is allowed through.
        if (size == 0 || size > 15728640L) throw new IllegalArgumentException("Lampiran maksimal 15 MB dan tidak boleh kosong.");
        // Keeping the permission is best effort, and a provider that refuses does not stop the
        // pick.
        try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        attachmentUri = uri; attachmentName = name; attachmentMime = mime;
        // The row's updated_at is recorded at pick time, so an item changed before the upload gets
        // a 409.
        attachmentFields = json("kind", section, "expectedUpdatedAt", clean(attachmentRow, "updated_at"), "requestId", UUID.randomUUID().toString());
        // The re-render shows the picked name and the upload button.
        notice = "Lampiran dipilih. Tekan Unggah lampiran untuk menyimpan."; render();
      } catch (Exception exception) { alert(exception.getMessage() == null ? "Lampiran belum dapat dibaca." : exception.getMessage()); }
    } return true;
  }
  private void uploadAttachment() {
    // Does nothing without a picked file and its item. busy blocks other writes until the reply
    // comes.
    if (busy || attachmentRow == null || attachmentUri == null) return; busy = true; String id = clean(attachmentRow, "id");
    api.uploadWorkAttachment("/api/client-work/" + encode(id) + "/attachments", attachmentFields, attachmentUri, attachmentName, attachmentMime,
        new ApiClient.Callback() {
          // On success the picked file is forgotten and the list reloads.
          @Override public void success(JSONObject value) { busy = false; if (closed) return; attachmentUri = null; attachmentRow = null; attachmentFields = null; notice = "Lampiran tersimpan."; load(false); }
          @Override public void failure(int status, String message) { busy = false; if (closed) return; alert(message + (status == 409 ? " Pilih ulang berkas setelah memuat rincian terbaru." : "")); } });
  }
  private void saveAttachment(JSONObject attachment) {
    // The path and name wait in fields until the user chooses where to save. The SAVE_ATTACHMENT
    // branch of onActivityResult uses them.
    downloadPath = "/api/client-work/attachments/" + encode(clean(attachment, "id"));
    downloadName = clean(attachment, "file_name");
    Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(clean(attachment, "content_type")).putExtra(Intent.EXTRA_TITLE, downloadName);
    try { activity.startActivityForResult(picker, SAVE_ATTACHMENT); }
    catch (Exception exception) { alert("Pemilih lokasi penyimpanan tidak tersedia."); }
  }

  /**
   * Saves all screen state under "work." keys, including the owner email. restoreState ignores a
   * bundle saved under another account.
   */
  public void saveState(Bundle outState) {
    capture();
    outState.putString("work.owner", email); outState.putString("work.projectId", projectId);
    outState.putString("work.section", section); outState.putString("work.filter", filter);
    outState.putString("work.month", month); outState.putString("work.selectedDate", selectedDate);
    outState.putInt("work.page", page); outState.putString("work.selectedId", selectedId);
    outState.putString("work.response", responseDraft); outState.putBoolean("work.dirty", dirty);
    outState.putBoolean("work.calendarVisible", calendarVisible);
    outState.putBoolean("work.formVisible", formVisible); outState.putString("work.formKind", formKind);
    outState.putString("work.formItemId", formItemId); outState.putString("work.formRequestId", formRequestId);
    outState.putString("work.formDraft", formDraft.toString()); outState.putString("work.pendingMutation",
        pendingMutation == null ? "" : pendingMutation.toString());
    outState.putString("work.attachmentRow", attachmentRow == null ? "" : attachmentRow.toString());
    outState.putString("work.attachmentFields", attachmentFields == null ? "" : attachmentFields.toString());
    outState.putString("work.attachmentUri", attachmentUri == null ? "" : attachmentUri.toString());
    outState.putString("work.attachmentName", attachmentName); outState.putString("work.attachmentMime", attachmentMime);
    outState.putString("work.downloadPath", downloadPath); outState.putString("work.downloadName", downloadName);
    outState.putInt("work.queuedPickerRequest", queuedPickerRequest); outState.putInt("work.queuedPickerResult", queuedPickerResult);
    // Keeps a queued picker result, so it can still be replayed after the activity is recreated.
    outState.putParcelable("work.queuedPickerData", queuedPickerData);
  }
  /**
   * Does nothing for a missing bundle or one saved for another email. It should run before show,
   * because show starts the load with projectId and page.
   */
  public void restoreState(Bundle state) {
    if (state == null || !email.equalsIgnoreCase(state.getString("work.owner", ""))) return;
    projectId = state.getString("work.projectId", projectId); section = state.getString("work.section", section);
    filter = state.getString("work.filter", "all"); month = state.getString("work.month", month);
    selectedDate = state.getString("work.selectedDate", ""); page = state.getInt("work.page", 1);
    selectedId = state.getString("work.selectedId", ""); responseDraft = state.getString("work.response", "");
    dirty = state.getBoolean("work.dirty"); calendarVisible = state.getBoolean("work.calendarVisible");
    formVisible = state.getBoolean("work.formVisible"); formKind = state.getString("work.formKind", "");
    formItemId = state.getString("work.formItemId", ""); formRequestId = state.getString("work.formRequestId", "");
    formDraft = parse(state.getString("work.formDraft", "{}"));
    String pending = state.getString("work.pendingMutation", ""); pendingMutation = pending.isEmpty() ? null : parse(pending);
    String row = state.getString("work.attachmentRow", ""); attachmentRow = row.isEmpty() ? null : parse(row);
    String fieldsValue = state.getString("work.attachmentFields", ""); attachmentFields = fieldsValue.isEmpty() ? null : parse(fieldsValue);
    // Only content URIs are restored, and any other saved value leaves no attachment picked.
    String uri = state.getString("work.attachmentUri", ""); attachmentUri = uri.startsWith("content://") ? Uri.parse(uri) : null;
    attachmentName = state.getString("work.attachmentName", ""); attachmentMime = state.getString("work.attachmentMime", "");
    downloadPath = state.getString("work.downloadPath", ""); downloadName = state.getString("work.downloadName", "");
    queuedPickerRequest = state.getInt("work.queuedPickerRequest", -1); queuedPickerResult = state.getInt("work.queuedPickerResult", Activity.RESULT_CANCELED);
    queuedPickerData = state.getParcelable("work.queuedPickerData");
  }

  /**
   * Looks in actions first, then obligations, and returns the first row with that id, or null.
   */
  private JSONObject findRow(String id) {
    for (String key : new String[] { "actions", "obligations" }) { JSONArray rows = rows(snapshot, key);
      for (int index = 0; index < rows.length(); index++) { JSONObject row = rows.optJSONObject(index);
        if (row != null && id.equals(clean(row, "id"))) return row; } } return null;
  }
  /**
   * Returns 0 when no ScrollView encloses the container.
   */
  private int scrollPosition() {
    ScrollView scroll = enclosingScroll();
    return scroll == null ? 0 : scroll.getScrollY();
  }
  /**
   * The scroll is posted so it runs after the rebuilt view has been laid out, and it is skipped if
   * the screen closed in the meantime.
   */
  private void restoreScroll(int y) {
    ScrollView scroll = enclosingScroll();
    if (scroll != null) scroll.post(() -> { if (!closed) scroll.scrollTo(0, y); });
  }
  /**
   * Walks up from the container through its parents to the nearest ScrollView.
   */
  private ScrollView enclosingScroll() {
    View current = container;
    while (current != null) {
      if (current instanceof ScrollView) return (ScrollView) current;
      current = current.getParent() instanceof View ? (View) current.getParent() : null;
    } return null;
  }
  /**
   * Null or empty values add no view, so missing fields leave no blank lines.
   */
  private void text(LinearLayout parent, String value, int color) { if (value != null && !value.isEmpty()) parent.addView(NativeUi.text(activity, value, 14, color, false)); }
  /**
   * Buttons are disabled while a write is in flight, but only when created; a later change to busy
   * does not update them.
   */
  private void button(LinearLayout parent, String label, boolean primary, Runnable action) { Button button = NativeUi.button(activity, label, action, primary); button.setEnabled(!busy); parent.addView(button); }
  /**
   * Keeps the dialog in the field so refreshReadOnly can see it and close() can dismiss it.
   */
  private void alert(String message) { if (!closed) dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Tutup", null).show(); }
  private int dp(int value) { return NativeUi.dp(activity, value); }
  /**
   * Missing keys and JSON null both become an empty string, never "null".
   */
  private static String clean(JSONObject item, String key) { return item == null || item.isNull(key) ? "" : item.optString(key, ""); }
  private static JSONObject object(JSONObject item, String key) { JSONObject value = item.optJSONObject(key); return value == null ? new JSONObject() : value; }
  private static JSONArray rows(JSONObject item, String key) { JSONArray values = item.optJSONArray(key); return values == null ? new JSONArray() : values; }
  private static JSONObject json(Object... values) { JSONObject result = new JSONObject();
    // Reads arguments as key-value pairs, and an odd trailing key is ignored.
    for (int index = 0; index + 1 < values.length; index += 2) put(result, String.valueOf(values[index]), values[index + 1]); return result; }
  /**
   * Failures from put are ignored, and the key is left unset.
   */
  private static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (Exception ignored) {} }
  private static JSONObject parse(String value) { try { return new JSONObject(value); } catch (Exception exception) { return new JSONObject(); } }
  /**
   * Spaces become "+". If encoding fails, the result is an empty string.
   */
  private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception exception) { return ""; } }
  /**
   * Returns 0 when the value is not found, so unknown values select the first entry.
   */
  private static int index(String[] values, String value) { for (int index = 0; index < values.length; index++) if (values[index].equals(value)) return index; return 0; }
  private static String formatDate(String pattern, Date date) {
    // The Indonesian locale gives Indonesian month names in the calendar header.
    SimpleDateFormat output = new SimpleDateFormat(pattern, new Locale("id", "ID"));
    output.setTimeZone(WIB); return output.format(date);
  }
  private static String today() {
    // Locale.US keeps ASCII digits, so the result compares as a plain string against due dates.
    SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.US); output.setTimeZone(WIB); return output.format(new Date());
  }
  /**
   * The regex checks the shape. A strict parse and re-format must give the same text, which
   * rejects impossible days such as month 02 day 31. The date must also be within the fixed range.
   */
  static boolean validDate(String value) {
    if (value == null || !value.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
    try { SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US); parser.setLenient(false);
      return parser.format(parser.parse(value)).equals(value) && value.compareTo("2000-01-01") >= 0 && value.compareTo("2200-12-31") <= 0;
    } catch (Exception exception) { return false; }
  }
  /**
   * Empty input gives an empty array, meaning no reminders. Any value outside the allowed set, or
   * any non-number, gives null. Duplicates collapse and keep their first order, so "7, 7,30" gives
   * [7,30] and "5" gives null.
   */
  static JSONArray parseReminders(String value) {
    JSONArray result = new JSONArray(); Set<Integer> values = new LinkedHashSet<>();
    if (value.trim().isEmpty()) return result;
    try { for (String part : value.split(",")) { int day = Integer.parseInt(part.trim());
        if (!Arrays.asList(0, 1, 3, 7, 14, 30, 60, 90).contains(day)) return null; values.add(day); }
      if (values.size() > 8) return null; for (Integer day : values) result.put(day); return result;
    } catch (Exception exception) { return null; }
  }
  /**
   * Turns a JSON array back into the comma text the reminder field edits, for example [30,7] gives
   * "30,7".
   */
  private static String join(JSONArray values) { StringBuilder output = new StringBuilder();
    for (int index = 0; index < values.length(); index++) { if (index > 0) output.append(','); output.append(values.optInt(index)); } return output.toString(); }
  /**
   * A null MIME type is not in the list, so it is rejected.
   */
  private static boolean validMime(String value) { return Arrays.asList("application/pdf", "image/jpeg", "image/png", "image/webp").contains(value); }
  /**
   * Open or submitted rows with a due date before today. Rows with no due date are never marked
   * overdue.
   */
  private static boolean isOverdue(JSONObject item) { String status = clean(item, "status"), due = clean(item, "due_date");
    return ("open".equals(status) || "submitted".equals(status)) && !due.isEmpty() && due.compareTo(today()) < 0; }
  /**
   * Maps known statuses to Indonesian labels and shows any other status as it is.
   */
  private static String label(String status) {
    switch (status) {
      case "open": return "Terbuka";
      case "submitted": return "Menunggu verifikasi";
      case "completed": return "Selesai";
      case "cancelled": return "Dibatalkan";
      default: return status;
    }
  }
}
