/*
 * Builds the staff attendance and leave screens inside the given container and talks to one portal
 * endpoint: GET loads the overview for the current scope and page, and POST sends one action body
 * (check in, check out, request, cancel or decide a leave). Every screen is rebuilt from scratch
 * by screen(), which bumps generation. Each request captures that number, and its callbacks pass
 * through valid(), so answers that arrive after a redraw or close() are dropped. The last GET
 * result is kept in response and feeds overview(), leaveCard() and the form defaults. The flags
 * busy, formMode and refreshBusy stop double submits and unwanted background redraws, and notice
 * carries a failure message onto the next screen that is drawn.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Staff attendance and leave: arrival and departure, leave requests and their review. */
public final class NativeStaffOperations {
  /**
   * Queried with ?scope=&page= for the overview, and used as the target of every POST action.
   */
  private static final String PATH = "/api/staff/operations";
  private static final int RED = 0xffb94d52;
  /**
   * TYPES and TYPE_LABELS are parallel arrays: spinner position i is sent as TYPES[i], and
   * typeLabel maps TYPES[i] back to TYPE_LABELS[i], so both must keep the same order.
   */
  private static final String[] TYPES = {"annual", "sick", "permit"};
  private static final String[] TYPE_LABELS = {"Cuti tahunan", "Sakit", "Izin"};

  private final Activity activity;
  private final ApiClient api;
  private final LinearLayout container;
  private final Runnable back;
  private final String role;
  private LinearLayout root;
  private LinearLayout body;
  /**
   * Every screen change and close() bumps this, so callbacks of earlier screens are dropped.
   */
  private int generation;
  /**
   * True while a POST is in flight; send() and switchScope() ignore taps then, and background
   * results are not drawn.
   */
  private boolean busy;
  private boolean closed;
  /**
   * True while the leave form is shown, so background reloads cannot wipe what is being typed.
   */
  private boolean formMode;
  /**
   * Marks a silent reload in flight so refreshReadOnly does not stack another.
   */
  private boolean refreshBusy;
  private int page = 1;
  /**
   * Either "mine" or "team"; only admins are offered the switch to "team".
   */
  private String scope = "mine";
  /**
   * The last action's failure message, shown in red on the next overview or in the form's
   * feedback; it is cleared on success, on a scope switch, or once the form takes it.
   */
  private String notice = "";
  /**
   * The last successful GET result; it is null until the first load, and refreshReadOnly waits for
   * it.
   */
  private JSONObject response;
  /**
   * The open confirmation, if any; its dismiss listener sets this back to null.
   */
  private AlertDialog dialog;
  /**
   * The red message line of the leave form; it is only meaningful while formMode is true.
   */
  private TextView feedback;

  /**
   * Nothing is drawn or requested until show() is called.
   */
  public NativeStaffOperations(Activity activity, ApiClient api, LinearLayout container,
      Runnable back, String role) {
    this.activity = activity;
    this.api = api;
    this.container = container;
    this.back = back;
    this.role = role;
  }

  /**
   * Resets the flags so an instance reopened after close() works again. Any role other than
   * "admin" or "staff" gets an error screen with a back button and no request.
   */
  public void show() {
    closed = false;
    busy = false;
    formMode = false;
    if (!"admin".equals(role) && !"staff".equals(role)) {
      screen();
      error(body, "Fitur ini tersedia untuk akun staf aktif dan administrator.");
      button(body, "Kembali", false, back);
      return;
    }
    load(false);
  }

  /**
   * Bumping generation makes every pending callback fail valid(), so no answer can draw into a
   * closed screen.
   */
  public void close() {
    closed = true;
    busy = false;
    refreshBusy = false;
    generation++;
    if (dialog != null) dialog.dismiss();
    dialog = null;
  }

  /**
   * Reloads silently and redraws only when something changed, while the overview is idle and
   * nothing is being typed.
   */
  public void refreshReadOnly() {
    // Skips when a foreground load or POST is running, a form or dialog is open, a text field has
    // focus, the view is detached or the window is unfocused, or no first load has finished.
    if (closed || busy || formMode || refreshBusy || response == null || dialog != null
        || root == null || !root.isAttachedToWindow() || !activity.hasWindowFocus()
        || activity.getCurrentFocus() instanceof EditText) return;
    load(true);
  }

  private void load(boolean background) {
    // A foreground load shows a loading screen, which starts a new generation; a background load
    // keeps the current screen.
    if (!background) {
      screen();
      text(body, "Memuat kehadiran dan cuti…", 16, false);
    }
    // Set after screen(), because screen() clears refreshBusy.
    refreshBusy = background;
    int ticket = generation;
    api.request("GET", PATH + "?scope=" + scope + "&page=" + page, null, new ApiClient.Callback() {
      public void success(JSONObject result) {
        if (!valid(ticket)) return;
        refreshBusy = false;
        // A background result is dropped if the user is in the form, is posting, or if its
        // snapshot matches the current one. A foreground load always redraws.
        if (background && (formMode || busy || snapshot(result).equals(snapshot(response)))) return;
        response = result;
        overview();
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        refreshBusy = false;
        // A failed silent reload leaves the current screen as it is.
        if (background) return;
        screen();
        error(body, message);
        button(body, "Coba lagi", true, () -> load(false));
        button(body, "Kembali", false, back);
      }
    });
  }

  /**
   * Joins the string forms of four fields. Fields left out, such as actorEmail, never trigger a
   * redraw. A null result gives empty text, which never equals a real snapshot, because each
   * missing field adds the text null.
   */
  private static String snapshot(JSONObject result) {
    if (result == null) return "";
    return "" + result.opt("attendance") + result.opt("leaveRequests") + result.opt("todayWib")
        + result.opt("hasMore");
  }

  /**
   * Draws only from the cached response and makes no request. It is also where the form's "Batal"
   * returns and where a server failure lands.
   */
  private void overview() {
    screen();
    formMode = false;
    button(body, "Kembali", false, back);
    text(body, "Cuti & absensi", 22, true);
    if ("admin".equals(role)) {
      // The last argument of the button marks the current scope's button.
      ButtonRow scopes = ButtonRow.in(body);
      scopes.addView(NativeUi.button(activity, "Data saya", () -> switchScope("mine"),
          scope.equals("mine")));
      scopes.addView(NativeUi.button(activity, "Tim", () -> switchScope("team"),
          scope.equals("team")));
    }
    if (!notice.isEmpty()) {
      TextView note = text(body, notice, 14, false);
      note.setTextColor(RED);
    }
    String today = clean(response, "todayWib");
    JSONArray attendance = array(response, "attendance");
    // The today card and the leave button appear only in the own scope.
    if (scope.equals("mine")) {
      JSONObject todayRow = null;
      for (int i = 0; i < attendance.length(); i++) {
        JSONObject row = attendance.optJSONObject(i);
        // Keeps the last row whose date equals todayWib. With no match, todayRow stays null and
        // both times read as empty.
        if (row != null && clean(row, "date").equals(today)) todayRow = row;
      }
      LinearLayout card = NativeUi.card(activity, 0xffffffff);
      body.addView(card);
      text(card, "Kehadiran hari ini", 18, true);
      text(card, dateText(today), 14, false);
      String in = todayRow == null ? "" : clean(todayRow, "check_in_at");
      String out = todayRow == null ? "" : clean(todayRow, "check_out_at");
      text(card, in.isEmpty() ? "Belum absen masuk" : "Masuk " + time(in), 15, true);
      if (!in.isEmpty()) text(card, out.isEmpty() ? "Belum absen pulang" : "Pulang " + time(out), 15, true);
      ButtonRow actions = ButtonRow.in(card);
      // action() runs on each tap, so every tap gets a fresh requestId.
      View arrive = NativeUi.button(activity, "Absen masuk", () -> send(action("check_in")), true);
      // No check-in enables only arrival. A check-in without a check-out enables only departure.
      // With both set, neither is enabled.
      arrive.setEnabled(in.isEmpty());
      actions.addView(arrive);
      View leave = NativeUi.button(activity, "Absen pulang", () -> send(action("check_out")), false);
      leave.setEnabled(!in.isEmpty() && out.isEmpty());
      actions.addView(leave);
      button(body, "Ajukan cuti", true, this::leaveForm);
    }
    text(body, scope.equals("team") ? "Kehadiran tim" : "Riwayat kehadiran", 18, true);
    if (attendance.length() == 0) text(body, "Belum ada catatan kehadiran.", 14, false);
    for (int i = 0; i < attendance.length(); i++) {
      JSONObject row = attendance.optJSONObject(i);
      if (row == null) continue;
      String in = clean(row, "check_in_at"), out = clean(row, "check_out_at");
      // Team rows are prefixed with the staff name, since they mix several people.
      String who = scope.equals("team") ? clean(row, "staff_name") + " · " : "";
      text(body, who + dateText(clean(row, "date")) + "  •  " + (in.isEmpty() ? "—" : time(in))
          + " – " + (out.isEmpty() ? "—" : time(out)), 14, false);
    }
    text(body, scope.equals("team") ? "Permohonan cuti tim" : "Permohonan cuti saya", 18, true);
    JSONArray leaves = array(response, "leaveRequests");
    if (leaves.length() == 0) text(body, "Belum ada permohonan cuti.", 14, false);
    // Used by leaveCard to tell the viewer's own requests from other people's.
    String me = clean(response, "actorEmail");
    for (int i = 0; i < leaves.length(); i++) {
      JSONObject leave = leaves.optJSONObject(i);
      if (leave != null) leaveCard(leave, me);
    }
    JSONObject more = response.optJSONObject("hasMore");
    // hasMore holds two flags; either one being true offers a next page.
    boolean hasMore = more != null
        && (more.optBoolean("attendance") || more.optBoolean("leaveRequests"));
    if (page > 1 || hasMore) {
      text(body, "Halaman " + page, 13, false);
      // Changing page always does a full foreground load; "previous" exists only above page 1.
      if (page > 1) button(body, "Halaman sebelumnya", false, () -> { page--; load(false); });
      if (hasMore) button(body, "Halaman berikutnya", false, () -> { page++; load(false); });
    }
  }

  /**
   * Only pending requests get buttons. The owner, matched by email ignoring case, may cancel. An
   * admin may approve or reject other people's requests. A non-admin viewing someone else's
   * request sees no buttons.
   */
  private void leaveCard(JSONObject leave, String me) {
    LinearLayout card = NativeUi.card(activity, 0xffffffff);
    body.addView(card);
    String status = clean(leave, "status");
    if (scope.equals("team")) text(card, clean(leave, "staff_name"), 16, true);
    text(card, typeLabel(clean(leave, "type")) + " · " + statusLabel(status), 15, true);
    text(card, dateText(clean(leave, "start_date")) + " – " + dateText(clean(leave, "end_date")), 14, false);
    text(card, clean(leave, "reason"), 14, false);
    if (!status.equals("pending")) return;
    boolean own = clean(leave, "staff_email").equalsIgnoreCase(me);
    String id = clean(leave, "id");
    if (own) {
      // The body is built when the button is tapped and handed to confirm(), which sends it only
      // on the positive choice.
      button(card, "Batalkan permohonan", false, () -> confirm("Batalkan permohonan cuti?",
          "Batalkan", action("cancel_leave").put("id", id)));
    } else if ("admin".equals(role)) {
      ButtonRow decide = ButtonRow.in(card);
      decide.addView(NativeUi.button(activity, "Setujui", () -> confirm("Setujui permohonan cuti?",
          "Setujui", action("review_leave").put("id", id).put("decision", "approved")), true));
      decide.addView(NativeUi.button(activity, "Tolak", () -> confirm("Tolak permohonan cuti?",
          "Tolak", action("review_leave").put("id", id).put("decision", "rejected")), false));
    }
  }

  private void leaveForm() {
    screen();
    // Set right after screen(), so background refreshes stay out while the form is open.
    formMode = true;
    text(body, "Ajukan cuti", 22, true);
    text(body, "Jenis cuti", 14, true);
    Spinner type = NativeUi.spinner(activity, TYPE_LABELS);
    body.addView(type);
    text(body, "Tanggal mulai", 14, true);
    EditText start = field("YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    // Both dates default to the server's todayWib. Their format is not checked here, so the portal
    // decides whether they are valid.
    start.setText(clean(response, "todayWib"));
    text(body, "Tanggal selesai", 14, true);
    EditText end = field("YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    end.setText(clean(response, "todayWib"));
    text(body, "Alasan", 14, true);
    EditText reason = field("Alasan cuti", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Shows any pending notice, then clears it so it does not reappear on the overview.
    feedback = text(body, notice, 14, false);
    feedback.setTextColor(RED);
    notice = "";
    button(body, "Kirim permohonan", true, () -> {
      // The only check on this side: a reason of blanks is refused without a request.
      if (reason.getText().toString().trim().isEmpty()) {
        feedback.setText("Alasan cuti wajib diisi.");
        return;
      }
      send(action("request_leave").put("type", TYPES[type.getSelectedItemPosition()])
          .put("startDate", start.getText().toString().trim())
          .put("endDate", end.getText().toString().trim())
          .put("reason", reason.getText().toString().trim()));
    });
    // Returns to the cached overview without reloading; overview() sets formMode back to false.
    button(body, "Batal", false, this::overview);
  }

  private EditText field(String hint, int type) {
    EditText input = NativeUi.field(activity, hint, type, "");
    body.addView(input);
    return input;
  }

  /**
   * Storing the dialog keeps refreshReadOnly idle while it is open. The negative button only
   * dismisses it.
   */
  private void confirm(String title, String positive, Body request) {
    dialog = new AlertDialog.Builder(activity).setTitle(title)
        .setNegativeButton("Batal", null)
        .setPositiveButton(positive, (d, w) -> send(request))
        .setOnDismissListener(d -> dialog = null)
        .show();
  }

  /** A mutation body with its action and a fresh requestId, kept for a resend. */
  private static final class Body {
    final JSONObject json = new JSONObject();

    /**
     * Returns this so calls can be chained.
     */
    Body put(String key, Object value) {
      try { json.put(key, value); } catch (Exception ignored) { }
      return this;
    }
  }

  /**
   * Each call draws a new UUID. A retry reuses the same Body and so keeps its requestId, while a
   * new tap makes a new one.
   */
  private static Body action(String name) {
    return new Body().put("action", name).put("requestId", UUID.randomUUID().toString());
  }

  /** A failure keeps the same body, so "Coba lagi" resends the same requestId. */
  private void send(Body request) {
    // Drops a second submit while the first is in flight.
    if (busy) return;
    busy = true;
    // Captured now because formMode can change before the answer arrives.
    boolean fromForm = formMode;
    int ticket = generation;
    api.request("POST", PATH, request.json, new ApiClient.Callback() {
      public void success(JSONObject result) {
        if (!valid(ticket)) return;
        busy = false;
        notice = "";
        formMode = false;
        // Reloads so the result of the action shows on fresh data.
        load(false);
      }

      public void failure(int status, String message) {
        if (!valid(ticket)) return;
        busy = false;
        notice = message;
        // A failure from the form keeps the form and its inputs and shows the message in feedback.
        if (fromForm) {
          feedback.setText(message);
          return;
        }
        // Status 0 (no answer) or 5xx redraws the cached overview with the notice and a retry that
        // sends the identical body. Any other status reloads, so the notice appears over current
        // data.
        if (status == 0 || status >= 500) {
          overview();
          button(body, "Coba lagi", true, () -> send(request));
        } else {
          load(false);
        }
      }
    });
  }

  private void switchScope(String next) {
    // Ignored while a POST runs or when the scope is already current. A switch always goes back to
    // page 1.
    if (busy || scope.equals(next)) return;
    scope = next;
    page = 1;
    notice = "";
    load(false);
  }

  /**
   * Bumps generation first, so replies meant for the previous screen are dropped, then replaces
   * everything in the container with a fresh column.
   */
  private void screen() {
    generation++;
    refreshBusy = false;
    container.removeAllViews();
    root = NativeUi.column(activity);
    container.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    body = root;
  }

  /**
   * A reply counts only if nothing closed or redrew since its request, the activity is still
   * alive, and this root is still the container's child.
   */
  private boolean valid(int ticket) {
    return !closed && ticket == generation && !activity.isFinishing()
        && !activity.isDestroyed() && root != null && root.getParent() == container;
  }

  private TextView text(LinearLayout parent, String value, int size, boolean bold) {
    // Bold text or text of size 16 and up uses INK; anything else uses MUTED. For example, 14 and
    // not bold is muted, while 16 and not bold is ink.
    TextView view = NativeUi.text(activity, value, size, bold || size >= 16 ? NativeUi.INK : NativeUi.MUTED, bold);
    parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

  private void error(LinearLayout parent, String message) {
    TextView view = text(parent, message, 16, false);
    view.setTextColor(RED);
    // A polite live region lets accessibility services announce the error without a tap.
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  }

  private void button(LinearLayout parent, String caption, boolean primary, Runnable action) {
    parent.addView(primary ? NativeUi.button(activity, caption, action, true)
        : NativeUi.smallButton(activity, caption, action));
  }

  /**
   * Never returns null, so callers can loop without checks; a missing key gives an empty array.
   */
  private static JSONArray array(JSONObject object, String key) {
    JSONArray array = object == null ? null : object.optJSONArray(key);
    return array == null ? new JSONArray() : array;
  }

  /**
   * A missing key or the text null becomes empty, and other values are trimmed, so callers only
   * need to test isEmpty().
   */
  private static String clean(JSONObject object, String key) {
    String value = object == null ? "" : object.optString(key, "");
    return value.equals("null") ? "" : value.trim();
  }

  private static String typeLabel(String type) {
    // An unknown type is shown as the raw value.
    for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return TYPE_LABELS[i];
    return type;
  }

  private static String statusLabel(String status) {
    // An unknown status is shown as the raw value.
    switch (status) {
      case "pending": return "Menunggu";
      case "approved": return "Disetujui";
      case "rejected": return "Ditolak";
      case "cancelled": return "Dibatalkan";
      default: return status;
    }
  }

  /** "2026-12-16" becomes "16 Des 2026"; anything else is shown as it is. */
  private static String dateText(String date) {
    String[] months = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};
    // parseInt drops a leading zero, so a day of 05 prints as 5. A month of 00 or 13 fails the
    // range check and returns the raw text.
    if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return date;
    int month = Integer.parseInt(date.substring(5, 7));
    if (month < 1 || month > 12) return date;
    return Integer.parseInt(date.substring(8, 10)) + " " + months[month - 1] + " " + date.substring(0, 4);
  }

  /** The HH:mm of an ISO-8601 time (sent in WIB). */
  private static String time(String iso) {
    // Needs at least 16 characters with T at index 10; "T08:05:00+07:00" after the date gives
    // "08:05". Anything else comes back lowercased.
    return iso.length() >= 16 && iso.charAt(10) == 'T' ? iso.substring(11, 16) : iso.toLowerCase(Locale.ROOT);
  }
}
