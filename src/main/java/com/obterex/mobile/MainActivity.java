/*
 * Builds the whole signed-in client in code and routes between its screens. shell() creates a
 * fixed frame of header, scrolling content column and bottom tab bar; each screen method sets
 * screen, calls begin() to close the previous screen's helpers, raise epoch and clear content,
 * then fills content and sends requests whose callbacks drop their answer when epoch has moved on.
 * Sign-in goes from an email form to a code form, and loadWorkspace() then fetches the workspace
 * JSON whose role and view decide which tabs, menus and finance screens appear. A 20-second poller
 * drives refreshForeground(), which refreshes the live helper or compares fresh workspace, project
 * and document answers with the last rendered text and repaints only on change. Screen state and
 * activity results are saved with the instance state and reapplied after loadWorkspace confirms
 * the same account email.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Opaque ARGB colors for the code-built views: MINT fills the active tab pill, SOFT backs
     * icons, avatars and the user's own chat bubbles, LINE draws dividers and progress tracks, and
     * DANGER marks error text and the sign-out row.
     */
    private static final int MINT = 0xffcde4d9;
    private static final int SOFT = 0xffecf4f1;
    private static final int GREEN = 0xff174f46;
    private static final int INK = 0xff172b35;
    private static final int MUTED = 0xff5f707a;
    private static final int LINE = 0xffe5ebee;
    private static final int BG = 0xfff4f7f8;
    private static final int WHITE = 0xffffffff;
    private static final int DANGER = 0xffb94d52;

    /**
     * Obtained with ApiClient.acquire in onCreate and handed back with ApiClient.release in
     * onDestroy; it is passed to every workspace helper and used for this activity's own requests
     * and session checks.
     */
    private ApiClient api;
    /**
     * View tree built once by shell(): root stacks the header, a one-pixel divider, the scroll
     * view holding content, and the horizontal tab bar; screens only replace the children of
     * content and the title text.
     */
    private LinearLayout root;
    private LinearLayout header;
    private ScrollView scroll;
    private LinearLayout content;
    private HorizontalScrollView navScroll;
    private LinearLayout bar;
    private TextView titleView;
    /**
     * composer and messageList exist only while a conversation is open; begin() nulls them, and
     * saveDraft and renderMessages return early when they are null, so a late chat answer cannot
     * draw into another screen.
     */
    private EditText composer;
    private LinearLayout messageList;
    /**
     * Project id (empty for all projects) and section of the last client-work or document-review
     * screen, saved with the instance state so loadWorkspace can rebuild that screen after the
     * activity is recreated.
     */
    private String clientWorkProject = "", clientWorkSection = "action";
    private NativeClientWork clientWork;
    private NativeDocumentReview documentReview;
    /**
     * Bundles read from the saved instance state that wait until the matching screen is
     * constructed; clientWork() and documentReview() hand them to the new helper once and then
     * null them, so a second opening starts fresh.
     */
    private Bundle restoredWorkState, restoredReviewState;
    /**
     * A result for request code 7151 or 7152 that reached onActivityResult while the client-work
     * helper did not exist; -1 means nothing is pending, and clientWork() replays it into the new
     * helper and clears it.
     */
    private int deferredWorkRequest = -1;
    private Intent deferredWorkData;
    private int deferredWorkResult;
    private String currentProjectId = "";
    /**
     * Screen name from the saved instance state; loadWorkspace reopens it after the workspace
     * loads and then empties it, and onSaveInstanceState keeps writing it while the user is still
     * signed out.
     */
    private String restoredScreen = "";
    /**
     * Email of the account that owned the restored state; loadWorkspace drops every restored
     * bundle and pending result when the signed-in email differs from it, compared without regard
     * to case.
     */
    private String restoredOwnerEmail = "";
    /**
     * JSON text of the last project detail and document list rendered; the background refreshes
     * compare the new answer's text against them and repaint only when something changed.
     */
    private String lastProjectSnapshot = "";
    private String lastDocumentsSnapshot = "";
    /**
     * Empty when the document screen lists every document, otherwise the project id whose
     * documents it shows; the background refresh filters by it and picks its Back target from it.
     */
    private String documentScope = "";
    private NativeFinanceWorkspace financeWorkspace;
    private NativeCommerceWorkspace commerceWorkspace;
    private Bundle restoredFinanceState, restoredCommerceState;
    /**
     * Same pending-result scheme as the client-work fields, for request codes 6141 to 6143 and the
     * finance helper, replayed by finance().
     */
    private int deferredFinanceRequest = -1;
    private Intent deferredFinanceData;
    private int deferredFinanceResult;
    /**
     * Last answer of /api/mobile/workspace; its user, projects, views and notifications entries
     * feed the dashboard, the project list, the tab bar and the account screen, and many screens
     * draw from it with no request of their own.
     */
    private JSONObject workspace = new JSONObject();
    /**
     * tab is the active bottom-bar key; a non-empty screen names a sub-screen shown over that tab
     * and makes begin() add a back button; selectedView is the workspace view sent as ?view=, and
     * role is the role the server returned.
     */
    private String tab = "dashboard", screen = "", selectedView = "", role = "visitor", conversationId = "";
    /**
     * API path and file name of a PDF waiting for the user to pick a save location; kept in the
     * instance state so a recreated activity can still finish the download when the picker
     * returns.
     */
    private String pendingDocumentPath, pendingDocumentName;
    /**
     * Cursor for the next page of older messages in the open conversation, or null when the server
     * reported none; the older-messages button is drawn only while it is non-empty.
     */
    private String messageCursor = null;
    /**
     * loginStep is empty once signed in, email on the address form and otp on the code form;
     * together with loginEmail it lets onCreate reopen the code form after recreation without a
     * request.
     */
    private String loginEmail = "", loginStep = "", resendLabel = "";
    /**
     * The button whose label shows the code-request cooldown, and the one-second task that keeps
     * updating it; begin() unhooks both so no old screen's button is updated.
     */
    private Button resendControl;
    private Runnable resendTicker;
    // Client message ids keyed by conversation and text, so a retried send reuses the same id.
    private final Map<String, String> retryMessageIds = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Bumped on every screen change; callbacks compare it to drop responses for a replaced screen.
    private int epoch = 0;
    /**
     * Wall-clock milliseconds before which no new login code may be requested; 0 means a request
     * is allowed right away. It is saved with the instance state, so the cooldown survives
     * recreation.
     */
    private long resendAvailableAt;
    /**
     * resumed gates the poller and background repaints; authenticated becomes true only after a
     * workspace load succeeds; openingVerifiedSession marks the load right after a verified code
     * so its failure can show a specific message.
     */
    private boolean resumed = false, authenticated = false, openingVerifiedSession = false, verifyingCode = false;
    /**
     * Single-flight guards: busy for mutate(), chatLoading for message polls, syncInFlight for the
     * workspace refresh, and syncDetailInFlight shared by the project and document snapshot
     * refreshes. Each is cleared in the request callback before any epoch check.
     */
    private boolean requestingCode = false, busy = false, chatLoading = false, syncInFlight = false, syncDetailInFlight = false;
    /**
     * Serialized messages array of the newest page last rendered, so an unchanged poll answer
     * skips the rebuild of the list.
     */
    private String lastMessages = "";
    /**
     * Every message fetched for the open conversation, keyed by id, so newest-page polls and older
     * pages merge without duplicates; openThread clears it.
     */
    private final Map<String, JSONObject> loadedMessages = new HashMap<>();
    /**
     * fetchedInitialMessages marks that the first page has arrived; olderLoading stops a second
     * older-page request while one is running.
     */
    private boolean fetchedInitialMessages = false, olderLoading = false;
    /**
     * Unsent composer text per conversation id, filled by saveDraft, read back by openThread and
     * emptied by clearAccount.
     */
    private final Map<String, String> drafts = new HashMap<>();
    private NativeBookkeepingExport bookkeepingExport;
    private NativeBookkeepingWorkspace bookkeepingWorkspace;
    private NativePayrollWorkspace payrollWorkspace;
    private Bundle restoredBookkeepingState, restoredPayrollState;
    private boolean returnToBookkeeping;
    private NativeMailWorkspace mailWorkspace;
    private NativeStaffOperations staffOperations;
    /**
     * Set only by projects() to re-run the list filter in place; begin() clears it, so
     * refreshWorkspace can tell the project list is still the screen on show.
     */
    private Runnable projectListRenderer;
    /**
     * Foreground refresh loop: each run calls refreshForeground and reposts itself 20 seconds
     * later, and it stops on the first run after onPause has cleared resumed.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            refreshForeground();
            handler.postDelayed(this, 20000);
        }
    };

    /**
     * Order matters: the export helper and the saved fields are restored before shell() builds the
     * views, and the first screen is chosen only after that, since begin() needs content and
     * titleView.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        api = ApiClient.acquire(this);
        // The export helper reads the signed-in email through this supplier, which yields an empty
        // string unless the admin finance view is active at the moment of the call.
        bookkeepingExport = new NativeBookkeepingExport(this, api,
                () -> adminFinanceAllowed()
                        ? object(workspace, "user").optString("email", "")
                        : "",
                this::alert);
        bookkeepingExport.restoreState(state);
        if (state != null) {
            restoredBookkeepingState = state.getBundle("bookkeepingState");
            restoredPayrollState = state.getBundle("payrollState");
            returnToBookkeeping = state.getBoolean("returnToBookkeeping");
        }
        // Missing keys fall back to defaults: -1 for no pending activity result, RESULT_CANCELED
        // for its result code, action for the client-work section and the dashboard tab.
        if (state != null) {
            tab = state.getString("tab", "dashboard");
            selectedView = state.getString("view", "");
            loginEmail = state.getString("loginEmail", "");
            loginStep = state.getString("loginStep", "");
            resendAvailableAt = state.getLong("resendAvailableAt", 0);
            pendingDocumentPath = state.getString("pendingDocumentPath");
            pendingDocumentName = state.getString("pendingDocumentName");
            restoredScreen = state.getString("screen", "");
            restoredOwnerEmail = state.getString("ownerEmail", "");
            restoredFinanceState = state.getBundle("financeState");
            restoredCommerceState = state.getBundle("commerceState");
            currentProjectId = state.getString("currentProjectId", "");
            deferredFinanceRequest = state.getInt("deferredFinanceRequest", -1);
            deferredFinanceResult = state.getInt("deferredFinanceResult", Activity.RESULT_CANCELED);
            deferredFinanceData = state.getParcelable("deferredFinanceData");
            restoredWorkState = state.getBundle("workState");
            restoredReviewState = state.getBundle("reviewState");
            clientWorkProject = state.getString("clientWorkProject", "");
            clientWorkSection = state.getString("clientWorkSection", "action");
            deferredWorkRequest = state.getInt("deferredWorkRequest", -1);
            deferredWorkResult = state.getInt("deferredWorkResult", Activity.RESULT_CANCELED);
            deferredWorkData = state.getParcelable("deferredWorkData");
        }
        shell();
        // Without a session and with a saved code step and email, the code form reopens with no
        // request; otherwise the workspace is loaded, and a 401 or 403 from that boot request
        // shows the login form.
        if (!api.hasSession() && loginStep.equals("otp") && !loginEmail.isEmpty()) showOtp(loginEmail);
        else loadWorkspace();
    }

    /**
     * Writes every restorable value; for each helper the live instance wins over a bundle still
     * waiting to be restored, so state survives repeated recreation before a screen is rebuilt.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("tab", tab);
        state.putString("view", selectedView);
        state.putString("loginEmail", loginEmail);
        state.putString("loginStep", loginStep);
        state.putLong("resendAvailableAt", resendAvailableAt);
        state.putString("pendingDocumentPath", pendingDocumentPath);
        state.putString("pendingDocumentName", pendingDocumentName);
        state.putString("screen", screen);
        // While signed out the current email is unknown, so the email that owned the restored
        // state is carried forward for the next ownership check.
        state.putString("ownerEmail", authenticated
                ? object(workspace, "user").optString("email") : restoredOwnerEmail);
        state.putString("currentProjectId", currentProjectId);
        // While signed out, the screen written above holds no restorable screen, so a restore
        // still pending from an earlier recreation overwrites it.
        if (!authenticated && !restoredScreen.isEmpty()) state.putString("screen", restoredScreen);
        // The bookkeeping and payroll bundles stay null when neither a live workspace nor a
        // pending restore exists.
        Bundle saved = restoredBookkeepingState;
        if (bookkeepingWorkspace != null) {
            saved = new Bundle();
            bookkeepingWorkspace.saveState(saved);
        }
        state.putBundle("bookkeepingState", saved);
        Bundle savedPayroll = restoredPayrollState;
        if (payrollWorkspace != null) {
            savedPayroll = new Bundle();
            payrollWorkspace.saveState(savedPayroll);
        }
        state.putBundle("payrollState", savedPayroll);
        state.putBoolean("returnToBookkeeping", returnToBookkeeping);
        bookkeepingExport.saveState(state);
        // Finance, commerce, client-work and review each always get a bundle, empty when nothing
        // is live or pending.
        Bundle finance = new Bundle();
        if (financeWorkspace != null) financeWorkspace.saveState(finance);
        else if (restoredFinanceState != null) finance.putAll(restoredFinanceState);
        state.putBundle("financeState", finance);
        Bundle commerce = new Bundle();
        if (commerceWorkspace != null) commerceWorkspace.saveState(commerce);
        else if (restoredCommerceState != null) commerce.putAll(restoredCommerceState);
        state.putBundle("commerceState", commerce);
        Bundle work = new Bundle();
        if (clientWork != null) clientWork.saveState(work);
        else if (restoredWorkState != null) work.putAll(restoredWorkState);
        state.putBundle("workState", work);
        Bundle review = new Bundle();
        if (documentReview != null) documentReview.saveState(review);
        else if (restoredReviewState != null) review.putAll(restoredReviewState);
        state.putBundle("reviewState", review);
        state.putString("clientWorkProject", clientWorkProject);
        state.putString("clientWorkSection", clientWorkSection);
        state.putInt("deferredWorkRequest", deferredWorkRequest);
        state.putInt("deferredWorkResult", deferredWorkResult);
        state.putParcelable("deferredWorkData", deferredWorkData);
        state.putInt("deferredFinanceRequest", deferredFinanceRequest);
        state.putInt("deferredFinanceResult", deferredFinanceResult);
        state.putParcelable("deferredFinanceData", deferredFinanceData);
    }

    /**
     * A top-level account screen is rebuilt so its notification rows reflect permission changes
     * made while paused. The poller is removed before posting so only one chain runs; its first
     * run comes after 500 ms when signed in, otherwise after 20 s.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (authenticated) {
            NativeNotifications.reconcile(this);
            if ("account".equals(tab) && screen.isEmpty()) account();
        }
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, authenticated ? 500 : 20000);
    }

    /**
     * Stops the refresh loop and keeps the composer text before the activity leaves the
     * foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(poller);
        saveDraft();
    }

    /**
     * Raising epoch makes callbacks that arrive after destruction skip their UI work; removing all
     * handler messages stops the poller and the resend ticker.
     */
    @Override protected void onDestroy() {
        closeAdminWorkspaces();
        bookkeepingExport.close();
        if (mailWorkspace != null) mailWorkspace.close();
        if (staffOperations != null) staffOperations.close();
        if (financeWorkspace != null) financeWorkspace.close();
        if (commerceWorkspace != null) commerceWorkspace.close();
        if (clientWork != null) clientWork.close();
        if (documentReview != null) documentReview.close();
        epoch++;
        ApiClient.release(api);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back is routed by precedence: code form to email form, then the live helper (commerce,
     * bookkeeping, payroll, expenses, client work, document review), then a sub-screen to its tab,
     * then any other tab to the dashboard, and only then the default finish.
     */
    @Override public void onBackPressed() {
        if (!authenticated && loginStep.equals("otp")) showLogin("");
        else if (screen.equals("commerce") && commerceWorkspace != null) commerceWorkspace.handleBack();
        else if (bookkeepingWorkspace != null) bookkeepingWorkspace.handleBack();
        else if (payrollWorkspace != null) {
            // When payroll does not consume Back itself, the user returns to bookkeeping if
            // payroll was opened from there, otherwise to the tab.
            if (!payrollWorkspace.handleBack()) leaveFinanceChild();
        } else if (screen.equals("finance")) leaveExpenses();
        else if (clientWork != null) clientWork.handleBack();
        else if (documentReview != null) documentReview.handleBack();
        else if (!screen.isEmpty()) go(tab);
        else if (!tab.equals("dashboard") && authenticated) go("dashboard");
        else super.onBackPressed();
    }

    /**
     * Builds the persistent frame once; later screens change only content, titleView and the tab
     * bar.
     */
    private void shell() {
        root = column(); root.setBackgroundColor(BG);
        root.setFitsSystemWindows(true);
        setContentView(root);
        // System bar insets become root padding and are consumed, so header and tab bar sit inside
        // the bars and no child applies the insets a second time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(12), dp(12), dp(12));
        header.setBackgroundColor(WHITE);
        root.addView(header);
        View brand = brandMark(34);
        header.addView(brand, new LinearLayout.LayoutParams(dp(34), dp(34)) {{ rightMargin = dp(11); }});
        LinearLayout titles = column();
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titles.addView(text("Meridian Advisory", 12, GREEN, true));
        titleView = text("Dashboard", 22, INK, true); titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(titleView);
        // The refresh button reloads whatever the current screen shows through refresh(), or shows
        // login when signed out.
        View refresh = iconButton("refresh", "Muat ulang data layar", () -> refresh());
        header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));

        View divider = new View(this); divider.setBackgroundColor(LINE);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll view take all space between header and tab
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = column(); content.setPadding(dp(20), dp(18), dp(20), dp(24));
        scroll.addView(content);
        // The tab bar scrolls sideways so every tab stays reachable when the labels do not fit the
        // screen width.
        navScroll = new HorizontalScrollView(this);
        navScroll.setFillViewport(true);
        navScroll.setBackgroundColor(WHITE);
        navScroll.setElevation(dp(3));
        root.addView(navScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar = new LinearLayout(this);
        bar.setPadding(dp(4), dp(5), dp(4), dp(5));
        navScroll.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nav();
    }

    /**
     * Rebuilt by every begin() so the highlight follows tab and the finance tab follows the
     * current role and view; while signed out the bar is hidden and empty.
     */
    private void nav() {
        bar.removeAllViews();
        navScroll.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        if (!authenticated) return;
        addTab("dashboard", "Beranda", "Dashboard");
        addTab("projects", "Proyek", "Proyek");
        if (financeTabAllowed()) addTab("finance", "Keuangan", "Keuangan");
        addTab("services", "Jasa", "Jasa dan Purchase Order");
        addTab("chat", "Chat", "Konsultasi");
        addTab("account", "Akun", "Akun");
    }

    /**
     * Each tab is an icon pill over a caption; the active tab gets the mint fill, green ink and a
     * bold caption, and is marked selected for accessibility.
     */
    private void addTab(String key, String label, String description) {
        boolean active = tab.equals(key);
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(3), 0, dp(3));
        item.setMinimumHeight(dp(56));

        FrameLayout pill = new FrameLayout(this);
        pill.setBackground(shape(active ? MINT : WHITE, 16, active ? MINT : WHITE));
        pill.addView(new Icon(key, active ? GREEN : MUTED),
                new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        item.addView(pill, new LinearLayout.LayoutParams(dp(48), dp(28)));

        TextView caption = text(label, 12, active ? GREEN : MUTED, active);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        caption.setPadding(dp(2), dp(3), dp(2), 0);
        item.addView(caption);
        item.setContentDescription(description);
        item.setSelected(active);
        item.setOnClickListener(view -> go(key));
        ripple(item);

        // Width is the measured caption text plus its compound padding, at least 48dp; weight 1
        // then shares any spare bar width, so a few tabs stretch across and many tabs overflow and
        // scroll.
        int labelWidth = (int) Math.ceil(Layout.getDesiredWidth(label, caption.getPaint()))
                + caption.getCompoundPaddingLeft() + caption.getCompoundPaddingRight();
        bar.addView(item, new LinearLayout.LayoutParams(
                Math.max(dp(48), labelWidth), ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // After layout the active tab asks its ancestors to bring its rectangle into view, which
        // scrolls the bar to it without animation.
        if (active) {
            item.post(() -> item.requestRectangleOnScreen(
                    new Rect(0, 0, item.getWidth(), item.getHeight()), true));
        }
    }

    /**
     * Closes the bookkeeping and payroll helpers; payroll state is kept for a later restore only
     * while the admin finance view is still allowed, and bookkeeping is closed without saving
     * here.
     */
    private void closeAdminWorkspaces() {
        if (bookkeepingWorkspace != null) {
            bookkeepingWorkspace.close();
            bookkeepingWorkspace = null;
        }
        if (payrollWorkspace != null) {
            if (adminFinanceAllowed()) {
                restoredPayrollState = new Bundle();
                payrollWorkspace.saveState(restoredPayrollState);
            }
            payrollWorkspace.close();
            payrollWorkspace = null;
        }
    }

    /**
     * Forgets all admin finance state, including the export helper's, so none of it survives a
     * sign-out or a change of account or view.
     */
    private void clearAdminFinance() {
        restoredBookkeepingState = null;
        restoredPayrollState = null;
        returnToBookkeeping = false;
        bookkeepingExport.clear();
    }

    /**
     * Common teardown for every screen; callers set screen before calling, because the back button
     * at the end appears only for a non-empty screen.
     */
    private void begin(String title) {
        closeAdminWorkspaces();
        if (resendTicker != null) handler.removeCallbacks(resendTicker);
        resendControl = null;
        saveDraft();
        if (mailWorkspace != null) {
            mailWorkspace.close();
            mailWorkspace = null;
        }
        if (staffOperations != null) {
            staffOperations.close();
            staffOperations = null;
        }
        // Finance and commerce save their state and owner email before closing, so reopening those
        // screens resumes where the user left; mail, staff operations, client work and document
        // review are closed without saving.
        if (financeWorkspace != null) {
            Bundle financeState = new Bundle();
            financeWorkspace.saveState(financeState);
            restoredFinanceState = financeState;
            restoredOwnerEmail = object(workspace, "user").optString("email");
            financeWorkspace.close();
            financeWorkspace = null;
        }
        if (commerceWorkspace != null) {
            Bundle commerceState = new Bundle();
            commerceWorkspace.saveState(commerceState);
            restoredCommerceState = commerceState;
            restoredOwnerEmail = object(workspace, "user").optString("email");
            commerceWorkspace.close();
            commerceWorkspace = null;
        }
        if (clientWork != null) {
            clientWork.close();
            clientWork = null;
        }
        if (documentReview != null) {
            documentReview.close();
            documentReview = null;
        }
        // Raising epoch makes every pending request callback from the previous screen discard its
        // answer.
        epoch++;
        projectListRenderer = null;
        content.removeAllViews();
        titleView.setText(title);
        // Chat state is reset so renderMessages and saveDraft ignore the old conversation and the
        // next thread starts with an empty comparison text.
        composer = null; messageList = null; lastMessages = ""; chatLoading = false;
        scroll.smoothScrollTo(0, 0);
        nav();
        if (!screen.isEmpty()) content.addView(smallButton("Kembali", () -> go(tab)));
    }

    /**
     * Leaving a sub-screen while signed in drops the saved bookkeeping state and the
     * return-to-bookkeeping flag, so later Back presses no longer lead there.
     */
    private void go(String nextTab) {
        if (authenticated && !screen.isEmpty()) {
            restoredBookkeepingState = null;
            returnToBookkeeping = false;
        }
        // The finance tab falls back to the dashboard when the current role and view do not allow
        // it, such as after a view switch.
        if ("finance".equals(nextTab) && !financeTabAllowed()) nextTab = "dashboard";
        // The draft is saved before conversationId is cleared, since saveDraft keys by it.
        saveDraft(); tab = nextTab; screen = ""; conversationId = "";
        switch (nextTab) {
            case "projects": projects(); break;
            case "finance": financeHome(); break;
            case "chat": chats(); break;
            case "services": commerce(false, false); break;
            case "activity": activity(null, false); break;
            case "account": account(); break;
            default: dashboard(); break;
        }
    }

    /**
     * Live admin finance helpers refresh in place; the other cases reload the open thread or
     * project, refresh the matching helper, rebuild expenses, or reload the whole workspace.
     */
    private void refresh() {
        if (!authenticated) { showLogin(""); return; }
        if (bookkeepingWorkspace != null) { bookkeepingWorkspace.refreshReadOnly(); return; }
        if (payrollWorkspace != null) { payrollWorkspace.refreshReadOnly(); return; }
        if (screen.equals("thread")) openThread(conversationId);
        else if (screen.equals("project") && !currentProjectId.isEmpty()) project(currentProjectId);
        else if (screen.equals("commerce") && commerceWorkspace != null)
            commerceWorkspace.refreshReadOnly();
        else if (clientWork != null) clientWork.refreshReadOnly();
        else if (documentReview != null) documentReview.refreshReadOnly();
        else if (screen.equals("staff-operations") && staffOperations != null) staffOperations.show();
        else if (screen.equals("finance") && financeWorkspace != null) {
            // Expenses state is saved first so the rebuilt screen reopens at the same place
            // instead of its start.
            Bundle state = new Bundle();
            financeWorkspace.saveState(state);
            restoredFinanceState = state;
            finance();
        }
        else loadWorkspace();
    }

    /**
     * Boot request for the workspace; on success it signs the activity in, checks restored state
     * against the account, rebuilds the tab and any restored sub-screen, and then handles a
     * launching notification tap.
     */
    private void loadWorkspace() {
        begin("Dashboard");
        loading("Menghubungkan ruang kerja…");
        // An empty selectedView sends no view parameter and leaves the choice to the server.
        String query = selectedView.isEmpty() ? "" : "?view=" + encode(selectedView);
        get("/api/mobile/workspace" + query, value -> {
            workspace = value;
            role = value.optString("role", "visitor");
            // Without a view in the answer, visitors get client and other roles their own role
            // name.
            selectedView = value.optString("view", role.equals("visitor") ? "client" : role);
            authenticated = true;
            openingVerifiedSession = false;
            loginStep = ""; loginEmail = "";
            String previousAccount = restoredOwnerEmail;
            String account = object(value, "user").optString("email");
            // Restored state belongs to one account: if a different email signs in, every restored
            // bundle and pending activity result is dropped. With state saved for one email and a
            // second email signing in, only the plain tab opens.
            if ((!restoredScreen.isEmpty() || restoredFinanceState != null
                    || restoredCommerceState != null) && !account.equalsIgnoreCase(restoredOwnerEmail)) {
                restoredScreen = "";
                restoredFinanceState = null;
                restoredCommerceState = null;
                restoredWorkState = null;
                restoredReviewState = null;
                deferredWorkRequest = -1;
                deferredWorkData = null;
                deferredFinanceRequest = -1;
                deferredFinanceData = null;
            }
            restoredOwnerEmail = account;
            // previousAccount was captured before the owner email was overwritten, so admin
            // finance state is cleared when the view no longer allows it or the account changed.
            if (!adminFinanceAllowed() || !account.equalsIgnoreCase(previousAccount)) {
                clearAdminFinance();
            }
            bookkeepingExport.onWorkspaceReady();
            // A restored finance tab that the current role and view may not use restores no
            // sub-screen at all.
            String destination = "finance".equals(tab) && !financeTabAllowed()
                    ? "" : restoredScreen;
            restoredScreen = "";
            // Commerce is rebuilt through its restoring path instead of the tab; for every other
            // destination go(tab) builds the tab first and the sub-screen opens on top, so Back
            // returns to that tab.
            if (destination.equals("commerce")) {
                tab = "services";
                commerce(false, true);
            } else go(tab);
            if (destination.equals("bookkeeping") && adminFinanceAllowed()) bookkeeping();
            else if (destination.equals("payroll") && adminFinanceAllowed()) payroll();
            else if (destination.equals("finance") && financeWorkspace == null
                    && !role.equals("visitor")) finance();
            else if (destination.equals("staff-operations") && !role.equals("visitor"))
                staffOperations();
            else if (destination.equals("project") && !currentProjectId.isEmpty())
                project(currentProjectId);
            else if (destination.equals("client-work"))
                clientWork(clientWorkProject, clientWorkSection);
            else if (destination.equals("document-review")) documentReview(clientWorkProject);
            // The launching intent may carry a notification tap that arrived before sign-in
            // finished; it is handled only now that the account is known.
            NativeNotifications.signedIn(this, account);
            openSystemNotification(getIntent());
        }, true);
    }

    /**
     * Signs the activity out locally and shows the email form; info appears as an error line under
     * the field and may be empty.
     */
    private void showLogin(String info) {
        clearAdminFinance();
        NativeNotifications.clear(this);
        authenticated = false;
        screen = "";
        loginStep = "email";
        begin("Masuk");
        nav();
        gap(12);
        content.addView(text("Ruang kerja Meridian", 24, INK, true));
        copy("Pantau proyek dan konsultasi bersama tim Anda.");
        gap(14);
        LinearLayout card = card(WHITE);
        card.addView(text("Masuk ke akun Anda", 18, INK, true));
        card.addView(text("Gunakan email akun Meridian yang terdaftar.", 14, MUTED, false));
        gap(card, 12);
        card.addView(text("Email akun", 13, INK, true));
        EditText email = field("nama@email.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, loginEmail);
        email.setContentDescription("Email akun");
        card.addView(email);
        TextView status = text(info, 14, DANGER, false); card.addView(status);
        // The send button becomes the cooldown control, so it counts down and stays disabled while
        // a new code may not be requested.
        Button send = button("Kirim kode verifikasi", null, true); card.addView(send); bindResend(send, "Kirim kode verifikasi");
        send.setOnClickListener(view -> {
            String cleanEmail = email.getText().toString().trim();
            loginEmail = cleanEmail;
            // The entered email is stored even when invalid, so a recreated form shows it again.
            if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) { email.setError("Masukkan email yang valid"); return; }
            requestLoginCode(cleanEmail, status, () -> showOtp(cleanEmail));
        });
        content.addView(card);
        gap(12);
        TextView note = text("Meridian Advisory Group", 12, MUTED, false);
        note.setGravity(Gravity.CENTER);
        content.addView(note);
        Button policy = smallButton("Kebijakan privasi", () -> external("/privasi"));
        LinearLayout.LayoutParams policyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        policyLayout.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(policy, policyLayout);
    }

    /**
     * Code form; verify posts the email and code, and a success loads the workspace with
     * openingVerifiedSession set so a failed load explains that the code itself was accepted.
     */
    private void showOtp(String email) {
        loginEmail = email; loginStep = "otp"; begin("Verifikasi email");
        content.addView(text("Periksa kotak masuk", 22, INK, true));
        copy("Masukkan kode verifikasi yang dikirim ke " + email + ".");
        gap(8);
        LinearLayout card = card(WHITE);
        card.addView(text("Kode verifikasi", 13, INK, true));
        EditText token = field("Kode verifikasi", InputType.TYPE_CLASS_NUMBER, "");
        // Input is limited to 8 digits, and at least 6 are required before any request is sent.
        token.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        card.addView(token);
        TextView status = text("", 14, DANGER, false); card.addView(status);
        Button verify = button("Masuk", null, true); card.addView(verify);
        verify.setOnClickListener(view -> {
            // No verify starts while a code request or another verify is running.
            if (requestingCode || verifyingCode) return;
            String code = token.getText().toString().trim();
            if (code.length() < 6) { token.setError("Masukkan kode lengkap"); return; }
            verifyingCode = true; verify.setEnabled(false); updateResend();
            status.setText("Memverifikasi…");
            // The epoch at send time; an answer that arrives after another screen was opened only
            // clears the flag and changes nothing on screen.
            int generation = epoch;
            api.request("POST", "/auth/verify-code", json("email", email, "token", code, "returnTo", "/mobile"),
                    new ApiClient.Callback() {
                        @Override public void success(JSONObject value) {
                            verifyingCode = false;
                            if (generation != epoch) return;
                            openingVerifiedSession = true;
                            loadWorkspace();
                        }
                        @Override public void failure(int http, String message) {
                            verifyingCode = false;
                            if (generation != epoch) return;
                            verify.setEnabled(true); updateResend();
                            // A 400 answer gets extra guidance appended to the server message;
                            // other statuses show the message alone.
                            status.setText(http == 400
                                    ? message + " Gunakan kode dari email terbaru, atau kirim ulang setelah waktu tunggu selesai."
                                    : message);
                        }
                    });
        });
        // The resend button, not the verify button, is the cooldown control on this form; a
        // successful resend clears the code field.
        Button resend = button("Kirim ulang kode", null, false); card.addView(resend); bindResend(resend, "Kirim ulang kode");
        resend.setOnClickListener(view -> requestLoginCode(email, status, () -> {
            token.setText("");
            status.setText("Kode baru dikirim. Gunakan kode dari email yang paling baru.");
            updateResend();
        }));
        content.addView(card);
        content.addView(smallButton("Gunakan email lain", () -> showLogin("")));
    }

    /**
     * Requests a login code unless one is in flight or the cooldown is running; success runs only
     * while the same screen is shown and the activity is not finishing.
     */
    private void requestLoginCode(
            String email, TextView status, Runnable success) {
        if (requestingCode || verifyingCode) return;
        if (System.currentTimeMillis() < resendAvailableAt) {
            status.setText("Tunggu hitung mundur sebelum meminta kode baru.");
            return;
        }
        requestingCode = true;
        updateResend();
        status.setText("Mengirim kode…");
        int generation = epoch;
        api.request("POST", "/auth/request-code",
                json("email", email, "returnTo", "/mobile"), new ApiClient.Callback() {
                    @Override public void success(JSONObject value) {
                        requestingCode = false;
                        // Success and a 429 answer both start a 60-second cooldown; other failures
                        // leave it unchanged so the user can retry at once.
                        resendAvailableAt = System.currentTimeMillis() + 60_000;
                        if (generation == epoch && !isFinishing()) success.run();
                    }

                    @Override public void failure(int http, String message) {
                        // Flags are cleared before the epoch check so they never stay set after a
                        // screen change.
                        requestingCode = false;
                        if (http == 429) {
                            resendAvailableAt = System.currentTimeMillis() + 60_000;
                        }
                        if (generation != epoch) return;
                        status.setText(message);
                        updateResend();
                    }
                });
    }

    private void bindResend(Button button, String label) {
        resendControl = button;
        resendLabel = label;
        updateResend();
    }

    /**
     * Refreshes the cooldown button label and enabled state, then schedules itself every second
     * while a cooldown or request is pending.
     */
    private void updateResend() {
        if (resendTicker != null) handler.removeCallbacks(resendTicker);
        if (resendControl == null) return;
        // Remaining time rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and zero
        // or less gives 0, which enables the button.
        long seconds = Math.max(0,
                (resendAvailableAt - System.currentTimeMillis() + 999) / 1000);
        resendControl.setText(seconds > 0
                ? resendLabel + " (" + seconds + " dtk)"
                : (requestingCode ? "Mengirim…" : resendLabel));
        resendControl.setEnabled(seconds == 0 && !requestingCode && !verifyingCode);
        if (seconds <= 0 && !requestingCode && !verifyingCode) return;
        // The ticker captures epoch so it stops once another screen is shown; begin() also removes
        // it directly.
        int generation = epoch;
        resendTicker = () -> {
            if (generation == epoch) updateResend();
        };
        handler.postDelayed(resendTicker, 1000);
    }

    /**
     * Builds the home screen from the cached workspace with no request: greeting, view switcher,
     * counts, shortcuts, admin entries and up to three projects.
     */
    private void dashboard() {
        begin("Dashboard");
        JSONObject user = workspace.optJSONObject("user");
        String userName = user != null ? user.optString("name", "") : "";
        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = column();
        hero.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Greets by the first space-separated word of the name, or by a generic word when the name
        // is empty.
        labels.addView(text("Halo, " + (userName.isEmpty() ? "Anda" : userName.split(" ")[0]) + ".", 24, INK, true));
        labels.addView(text("Ringkasan pekerjaan Anda hari ini.", 14, MUTED, false));
        TextView initials = avatar(userName, 42);
        FrameLayout avatarButton = new FrameLayout(this);
        avatarButton.addView(initials, new FrameLayout.LayoutParams(dp(42), dp(42),
                Gravity.CENTER));
        avatarButton.setContentDescription("Buka akun Anda");
        avatarButton.setOnClickListener(view -> go("account"));
        ripple(avatarButton);
        hero.addView(avatarButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(hero);
        gap(14);
        JSONArray views = workspace.optJSONArray("views");
        // The view switcher appears only when the server offers more than one view.
        if (views != null && views.length() > 1) {
            boolean stackedControl = stackActions();
            LinearLayout viewBox = new LinearLayout(this);
            viewBox.setOrientation(stackedControl
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            viewBox.setGravity(Gravity.CENTER_VERTICAL);
            viewBox.addView(text("Ruang kerja", 12, MUTED, false),
                    stackedControl
                            ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String[] codes = new String[views.length()];
            String[] labelsForViews = new String[views.length()];
            // Falls back to the first entry when selectedView is not among the offered views.
            int selected = 0;
            for (int i = 0; i < views.length(); i++) {
                codes[i] = views.optString(i); labelsForViews[i] = roleLabel(codes[i]);
                if (codes[i].equals(selectedView)) selected = i;
            }
            Spinner roleSpinner = spinner(labelsForViews); roleSpinner.setSelection(selected);
            viewBox.addView(roleSpinner, new LinearLayout.LayoutParams(
                    stackedControl ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(viewBox); gap(10);
            // The spinner reports its initial selection once; only later changes switch the view.
            boolean[] ignoreFirst = {true};
            roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                    if (ignoreFirst[0]) { ignoreFirst[0] = false; return; }
                    // Choosing another view reloads the whole workspace with that view, which can
                    // change role-based tabs and menus.
                    if (!selectedView.equals(codes[position])) { selectedView = codes[position]; loadWorkspace(); }
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        JSONArray projects = array(workspace, "projects");
        int active = 0;
        // Counts every project whose status is anything but completed.
        for (int i = 0; i < projects.length(); i++) if (!projects.optJSONObject(i).optString("status").equals("completed")) active++;
        LinearLayout stats = new LinearLayout(this);
        stat(stats, "Proyek berjalan", String.valueOf(active));
        // The unread count is replaced by a dash when the workspace says notifications are
        // unavailable; a missing flag counts as available.
        stat(stats, "Perlu dibaca", workspace.optBoolean("notificationsAvailable", true)
                ? String.valueOf(object(workspace, "notifications").optInt("unread")) : "—");
        content.addView(stats); gap(12);
        LinearLayout quick = menuGroup();
        menuRow(quick, "activity", "Menunggu Anda",
                "Permintaan data dan tindakan proyek",
                () -> clientWork("", "action"));
        menuRow(quick, "calendar", "Kalender kepatuhan",
                "Jadwal kewajiban dan tindak lanjut",
                () -> clientWork("", "obligation"));
        menuRow(quick, "document", "Review draft PDF",
                "Komentar dan persetujuan dokumen",
                () -> documentReview(""));
        content.addView(quick);
        gap(12); section("Akses cepat");
        // Narrow or large-text screens list the shortcuts as rows instead of three tiles side by
        // side.
        if (stackActions()) {
            LinearLayout quickActions = menuGroup();
            menuRow(quickActions, "services", "Jasa", "", () -> go("services"));
            menuRow(quickActions, "document", "PO saya", "",
                    () -> commerce(true, false));
            menuRow(quickActions, "chat", "Konsultasi", "", () -> go("chat"));
            content.addView(quickActions);
        } else {
            LinearLayout action = new LinearLayout(this);
            action.addView(quickAction("services", "Jasa", () -> go("services")),
                    quickParams(true));
            action.addView(quickAction("document", "PO saya",
                    () -> commerce(true, false)), quickParams(true));
            action.addView(quickAction("chat", "Konsultasi", () -> go("chat")), quickParams(false));
            content.addView(action);
        }
        // Any view other than client adds the management entry and, for admins in the admin view,
        // the finance menus.
        if (!selectedView.equals("client")) {
            gap(12);
            LinearLayout adminActions = menuGroup();
            menuRow(adminActions, "settings", "Pengelolaan", "Tim, pekerjaan, dan operasional",
                    () -> management());
            adminFinanceMenus(adminActions);
            content.addView(adminActions);
        }
        gap(12);
        boolean stackedHeading = stackActions();
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(stackedHeading
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(text("Proyek terkini", 18, INK, true),
                stackedHeading
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heading.addView(smallButton("Lihat semua", () -> go("projects")));
        content.addView(heading); gap(6);
        if (projects.length() == 0) empty("Belum ada proyek", "Proyek yang ditautkan ke akun Anda akan muncul di sini.");
        // Shows the first three projects in the order the server sent them.
        for (int i = 0; i < Math.min(3, projects.length()); i++) projectCard(projects.optJSONObject(i));
    }

    /**
     * Project list with a live search; the filter runs on the cached workspace, so typing sends no
     * request.
     */
    private void projects() {
        begin("Proyek"); copy("Progres dan jadwal pekerjaan Anda.");
        if (array(workspace, "projects").length() == 0) { empty("Belum ada proyek", "Hubungi tim Meridian untuk menautkan proyek Anda."); return; }
        EditText search = field("Cari nama atau kode proyek", InputType.TYPE_CLASS_TEXT, "");
        content.addView(search);
        LinearLayout list = column();
        content.addView(list);
        Runnable render = () -> {
            list.removeAllViews();
            // Case-insensitive substring match on title and code joined by a space; an empty query
            // matches every project.
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            JSONArray source = array(workspace, "projects");
            for (int i = 0; i < source.length(); i++) {
                JSONObject project = source.optJSONObject(i);
                String searchable = (project.optString("title") + " " + project.optString("code")).toLowerCase(Locale.ROOT);
                if (searchable.contains(query)) projectCard(list, project);
            }
            if (list.getChildCount() == 0) list.addView(text("Belum ada proyek yang sesuai.", 16, MUTED, false));
        };
        // Stored so a background refresh can re-run the filter on new data without rebuilding the
        // screen and losing the typed query.
        projectListRenderer = render;
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { render.run(); }
            public void afterTextChanged(Editable text) {}
        });
        render.run();
    }

    private void projectCard(JSONObject project) { projectCard(content, project); }
    /**
     * Card with code, status pill, title, client, progress and date range; a tap opens the project
     * detail.
     */
    private void projectCard(LinearLayout parent, JSONObject project) {
        LinearLayout box = card(WHITE);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(project.optString("code"), 12, MUTED, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(statusPill(project.optString("status")));
        box.addView(top); gap(box, 6);
        TextView title = text(project.optString("title"), 17, INK, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); box.addView(title);
        box.addView(text(project.optString("client_name"), 14, MUTED, false)); gap(box, 10);
        progress(box, project.optInt("progress"));
        box.addView(text(date(project.optString("start_date")) + " – " + date(project.optString("end_date")), 12, MUTED, false));
        box.setContentDescription("Buka proyek " + project.optString("title"));
        box.setOnClickListener(view -> project(project.optString("id")));
        ripple(box); parent.addView(box);
    }

    /**
     * Remembers the project id for refresh and restore, then fetches its detail.
     */
    private void project(String id) {
        currentProjectId = id;
        screen = "project"; begin("Detail proyek"); loading("Memuat proyek…");
        get("/api/mobile/projects/" + encode(id), value -> {
            // The raw answer is kept for refreshProjectSnapshot to compare against.
            lastProjectSnapshot = value.toString();
            renderProject(id, value);
        }, false);
    }

    /**
     * Draws the detail from a fetched answer; the background refresh calls it directly without
     * begin(), so it clears content itself.
     */
    private void renderProject(String id, JSONObject value) {
        content.removeAllViews();
        content.addView(smallButton("Kembali ke proyek", () -> go("projects")));
        JSONObject project = object(value, "project");
        JSONArray visibleProjects = array(workspace, "projects");
        // The fresh project replaces its entry in the cached workspace list, so the dashboard and
        // project list show the new values without another request.
        for (int index = 0; index < visibleProjects.length(); index++) {
            if (visibleProjects.optJSONObject(index).optString("id")
                    .equals(project.optString("id"))) {
                try { visibleProjects.put(index, project); } catch (Exception ignored) {}
                break;
            }
        }

        LinearLayout projectCard = card(WHITE);
        projectCard.addView(text(project.optString("code"), 12, MUTED, true));
        projectCard.addView(text(project.optString("title"), 22, INK, true));
        projectCard.addView(text(project.optString("client_name"), 14, MUTED, false));
        content.addView(projectCard);
        gap(12); progress(content, project.optInt("progress"));
        copy(status(project.optString("status")) + " · " + project.optString("location"));
        copy(date(project.optString("start_date")) + " – " + date(project.optString("end_date")));
        if (!project.optString("description").isEmpty()) copy(project.optString("description"));
        NativePoTimeline.addTo(content, value.optJSONObject("timeline"));

        // Both permissions come from the server answer; canEdit enables client linking and task
        // editing, canManage the settings dialog.
        boolean canEdit = value.optBoolean("canEdit"), canManage = value.optBoolean("canManage");
        if (canEdit) {
            content.addView(button("Daftarkan / tautkan client", () -> registerClient(project), false));
            content.addView(button("Tambah tahap pekerjaan", () -> editTask(id, null, canManage), false));
        }
            if (canManage) content.addView(button("Pengaturan proyek", () -> projectSettings(project, value), false));
            content.addView(button("Dokumen proyek", () -> projectDocuments(id), false));
            content.addView(button("Tindakan & data proyek",
                () -> clientWork(id, "action"), false));
            content.addView(button("Kalender kepatuhan proyek",
                () -> clientWork(id, "obligation"), false));
            content.addView(button("Review draft PDF",
                () -> documentReview(id), false));
            gap(20);
        JSONArray tasks = array(value, "tasks");
        // The Gantt view gets the tasks, the canEdit flag and a callback that opens the task
        // editor for a given task.
        content.addView(new NativeGanttView(this, tasks, canEdit, task -> editTask(id, task, canManage)));
            gap(20); section("Tahapan pekerjaan");
        if (tasks.length() == 0) empty("Belum ada tahap", "Tahap pekerjaan akan ditambahkan oleh tim.");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            LinearLayout taskCard = card(WHITE);
            taskCard.addView(text(task.optString("title"), 17, INK, true));
            taskCard.addView(text(task.optString("phase"), 13, MUTED, false));
            taskCard.addView(text(date(task.optString("start_date")) + " – "
                    + date(task.optString("end_date")), 14, MUTED, false));
            progress(taskCard, task.optInt("progress"));
            taskCard.addView(text(status(task.optString("status")), 13, MUTED, true));
            if (canEdit) {
                if (!task.optString("notes").isEmpty()) {
                    taskCard.addView(text(task.optString("notes"), 14, MUTED, false));
                }
                taskCard.addView(smallButton("Perbarui tahap", () -> editTask(id, task, canManage)));
            }
            content.addView(taskCard);
        }
    }

    /**
     * Create or edit dialog for one task; a null task means create, and the form starts from an
     * empty object.
     */
    private void editTask(String projectId, JSONObject task, boolean manage) {
        boolean creating = task == null;
        JSONObject data = creating ? new JSONObject() : task;
        LinearLayout box = column(); box.setPadding(dp(20), 0, dp(20), 0);
        EditText title = field("Judul tahap", InputType.TYPE_CLASS_TEXT, data.optString("title")); box.addView(title);
        EditText phase = field("Fase", InputType.TYPE_CLASS_TEXT, data.optString("phase")); box.addView(phase);
        EditText start = dateField(box, "Mulai", data.optString("start_date"));
        EditText end = dateField(box, "Target selesai", data.optString("end_date"));
        EditText progress = field("Progres 0–100", InputType.TYPE_CLASS_NUMBER, String.valueOf(data.optInt("progress"))); box.addView(progress);
        String[] choices = {"todo", "progress", "review", "done"};
        Spinner choice = spinner(choices); choice.setSelection(index(choices, data.optString("status", "todo"))); box.addView(choice);
        EditText notes = field("Catatan pekerjaan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, data.optString("notes")); notes.setMinLines(2); box.addView(notes);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(creating ? "Tambah tahap" : "Perbarui tahap")
                .setView(wrap(box)).setNegativeButton("Batal", null).setPositiveButton("Simpan", null).create();
        // The positive button's listener is replaced after showing, so a failed check or a running
        // request keeps the dialog open instead of closing it.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            int percent;
            // Non-numeric text and values outside 0 to 100 are rejected before sending.
            try { percent = Integer.parseInt(progress.getText().toString()); }
            catch (Exception error) { progress.setError("Angka 0–100"); return; }
            if (percent < 0 || percent > 100) { progress.setError("Angka 0–100"); return; }
            JSONObject payload = json("action", creating ? "create" : "update", "title", title.getText().toString(),
                    "phase", phase.getText().toString(), "startDate", start.getText().toString(), "endDate", end.getText().toString(),
                    "progress", percent, "status", choice.getSelectedItem().toString(), "notes", notes.getText().toString());
            // Updates also send the task id and its last known updated_at as expectedUpdatedAt.
            if (!creating) { put(payload, "taskId", data.optString("id")); put(payload, "expectedUpdatedAt", data.optString("updated_at")); }
            // Disabled while the request runs to stop double submits; re-enabled on failure, while
            // success closes the dialog and reloads the project.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            api.request("PATCH", "/api/projects/" + encode(projectId), payload, new ApiClient.Callback() {
                public void success(JSONObject value) { dialog.dismiss(); project(projectId); }
                public void failure(int status, String message) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); alert(message); }
            });
        }));
        dialog.show();
    }

    /**
     * Dialog to link a client email to the project; it sends the project's updated_at as
     * expectedUpdatedAt and reloads the project on success.
     */
    private void registerClient(JSONObject project) {
        LinearLayout box = column(); box.setPadding(dp(20), 0, dp(20), 0);
        box.addView(text("Client akan masuk menggunakan kode verifikasi ke email miliknya.", 15, MUTED, false));
        EditText email = field("Email client", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                project.optString("client_email").equals("null") ? "" : project.optString("client_email")); box.addView(email);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Tautkan client").setView(box)
                .setNegativeButton("Batal", null).setPositiveButton("Simpan", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) { email.setError("Email tidak valid"); return; }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            api.request("POST", "/api/staff/project-client", json("projectId", project.optString("id"),
                    "clientEmail", email.getText().toString().trim(), "expectedUpdatedAt", project.optString("updated_at")),
                    new ApiClient.Callback() { public void success(JSONObject value) { dialog.dismiss(); project(project.optString("id")); }
                    public void failure(int status, String message) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); alert(message); } });
        }));
        dialog.show();
    }

    /**
     * Project settings dialog: status, location, client email, assigned staff and publish flag,
     * sent in one PATCH.
     */
    private void projectSettings(JSONObject project, JSONObject detail) {
        LinearLayout box = column(); box.setPadding(dp(20), 0, dp(20), 0);
        String[] statuses = {"planned", "active", "review", "on_hold", "completed"};
        box.addView(text("Status proyek", 14, MUTED, true));
        Spinner status = spinner(statuses); status.setSelection(index(statuses, project.optString("status"))); box.addView(status);
        EditText location = field("Lokasi proyek", InputType.TYPE_CLASS_TEXT, project.optString("location")); box.addView(location);
        EditText client = field("Email client", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                project.isNull("client_email") ? "" : project.optString("client_email")); box.addView(client);

        JSONArray staff = array(detail, "staff"); String[] labels = new String[staff.length()]; boolean[] checked = new boolean[staff.length()];
        // Assigned staff arrive as one comma-separated string; emails are trimmed and lowercased
        // so the check against staff rows ignores case and spaces.
        String assigned = project.optString("staff_emails", ""); Set<String> emails = new HashSet<>();
        for (String email : assigned.split(",")) emails.add(email.trim().toLowerCase(Locale.ROOT));
        for (int i = 0; i < staff.length(); i++) {
            JSONObject member = staff.optJSONObject(i);
            labels[i] = member.optString("display_name") + " (" + member.optString("email") + ")";
            checked[i] = emails.contains(member.optString("email").trim().toLowerCase(Locale.ROOT));
        }
        box.addView(button("Pilih staf / PIC", () -> new AlertDialog.Builder(this).setTitle("Staf proyek")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Selesai", null).show(), false));
        CheckBox publish = new CheckBox(this); publish.setText("Tampilkan pada pengalaman website");
        publish.setChecked(project.optBoolean("publish_experience")); box.addView(publish);

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pengaturan proyek").setView(wrap(box))
                .setNegativeButton("Batal", null).setPositiveButton("Simpan", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONArray selected = new JSONArray();
            // Only the checked staff emails are sent, in staff list order.
            for (int i = 0; i < checked.length; i++) if (checked[i]) selected.put(staff.optJSONObject(i).optString("email"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            api.request("PATCH", "/api/admin/projects/" + encode(project.optString("id")), json("status", status.getSelectedItem().toString(),
                    "assignedStaff", selected, "clientEmail", client.getText().toString().trim(), "location", location.getText().toString(),
                    "publishExperience", publish.isChecked(), "expectedUpdatedAt", project.optString("updated_at")), new ApiClient.Callback() {
                        public void success(JSONObject value) { dialog.dismiss(); project(project.optString("id")); }
                        public void failure(int code, String message) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); alert(message); } });
        }));
        dialog.show();
    }

    /**
     * Conversation list; staff and admins outside the client view read the admin endpoint and its
     * conversations key, everyone else the client endpoint and its threads key.
     */
    private void chats() {
        begin("Konsultasi"); copy("Percakapan langsung dengan tim dan client Meridian.");
        if (selectedView.equals("client")) content.addView(button("Konsultasi baru", () -> newConsultation(), true));
        LinearLayout list = column(); content.addView(list); loading(list, "Memuat percakapan…");
        get(internalChat() ? "/api/admin/consultations" : "/api/consultations", value -> {
            list.removeAllViews();
            JSONArray items = array(value, internalChat() ? "conversations" : "threads");
            if (items.length() == 0) { list.addView(text("Belum ada percakapan. Konsultasi yang terhubung dengan akun Anda muncul di sini.", 16, MUTED, false)); return; }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); LinearLayout row = card(WHITE);
                row.addView(text(internalChat() ? item.optString("name") : item.optString("service", "Konsultasi"), 17, INK, true));
                row.addView(text(item.optString("company"), 13, MUTED, false));
                TextView last = text(item.optString("last_message", "Buka percakapan"), 14, INK, false);
                last.setMaxLines(2); last.setEllipsize(TextUtils.TruncateAt.END); row.addView(last);
                row.addView(text(status(item.optString("status")) + " · " + date(item.optString("updated_at")), 12, MUTED, false));
                row.setOnClickListener(view -> openThread(item.optString("id"))); ripple(row); list.addView(row);
            }
        }, false);
    }

    /**
     * True when the role is not visitor and the view is not client; decides endpoints, payload
     * shape and which senders count as the user's own.
     */
    private boolean internalChat() { return !selectedView.equals("client") && !role.equals("visitor"); }
    /**
     * Form for a new consultation; checks trimmed lengths (name at least 2, phone at least 6,
     * message at least 4) and opens the created conversation on success.
     */
    private void newConsultation() {
        screen = "new-chat"; begin("Konsultasi baru");
        EditText name = field("Nama", InputType.TYPE_CLASS_TEXT, object(workspace, "user").optString("name")); content.addView(name);
        EditText phone = field("Nomor WhatsApp", InputType.TYPE_CLASS_PHONE, ""); content.addView(phone);
        EditText company = field("Perusahaan", InputType.TYPE_CLASS_TEXT, ""); content.addView(company);
        EditText service = field("Topik konsultasi", InputType.TYPE_CLASS_TEXT, ""); content.addView(service);
        EditText message = field("Pesan Anda", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, ""); message.setMinLines(4); content.addView(message);
        Button send = button("Mulai konsultasi", null, true); content.addView(send);
        send.setOnClickListener(view -> {
            if (name.getText().toString().trim().length() < 2) { name.setError("Tuliskan nama lengkap"); return; }
            if (phone.getText().toString().trim().length() < 6) { phone.setError("Nomor WhatsApp tidak lengkap"); return; }
            if (message.getText().toString().trim().length() < 4) { message.setError("Pesan minimal 4 karakter"); return; }
            send.setEnabled(false);
            api.request("POST", "/api/consultations", json("name", name.getText().toString(), "phone", phone.getText().toString(),
                    "company", company.getText().toString(), "service", service.getText().toString(), "message", message.getText().toString()),
                    new ApiClient.Callback() { public void success(JSONObject value) { openThread(object(value, "conversation").optString("id")); }
                    public void failure(int status, String messageText) { send.setEnabled(true); alert(messageText); } });
        });
    }

    /**
     * Opens one conversation: saves the previous draft first, resets paging and the merged message
     * map, builds the composer from any saved draft, and starts the first poll.
     */
    private void openThread(String threadId) {
        saveDraft(); composer = null; screen = "thread"; conversationId = threadId; begin("Percakapan");
        messageCursor = null;
        loadedMessages.clear();
        fetchedInitialMessages = false;
        olderLoading = false;
        messageList = column(); content.addView(messageList); loading(messageList, "Memuat pesan…");
        composer = field("Tulis pesan…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE , drafts.containsKey(threadId) ? drafts.get(threadId) : "");
        composer.setMaxLines(5);
        boolean stackedComposer = stackActions();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(stackedComposer
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.BOTTOM);
        box.addView(composer, stackedComposer
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) {{ rightMargin = dp(8); }});
        Button send = button("Kirim", null, true); box.addView(send, new LinearLayout.LayoutParams(stackedComposer ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); content.addView(box);
        send.setOnClickListener(view -> {
            String text = composer.getText().toString().trim(); if (text.isEmpty()) return;
            // Messages over 2000 characters are rejected locally.
            if (text.length() > 2000) { composer.setError("Maksimal 2.000 karakter"); return; }
            send.setEnabled(false);
            String path = internalChat() ? "/api/admin/consultations/" + encode(threadId) : "/api/consultations/messages";
            // The client endpoint gets a clientMessageId that stays the same when identical text
            // is retried in the same thread, because the id is kept until a success removes it;
            // the internal endpoint gets only the text.
            JSONObject payload = internalChat() ? json("message", text)
                    : json("conversationId", threadId, "message", text, "clientMessageId",
                    retryMessageIds.computeIfAbsent(threadId + "\n" + text,
                            key -> UUID.randomUUID().toString()));
            int generation = epoch;
            api.request("POST", path, payload, new ApiClient.Callback() {
                public void success(JSONObject value) {
                    retryMessageIds.remove(threadId + "\n" + text);
                    if (generation != epoch) return;
                    send.setEnabled(true);
                    // The composer is cleared only if it still holds the sent text, so anything
                    // typed during the request is kept.
                    if (composer.getText().toString().trim().equals(text)) {
                        composer.setText("");
                        drafts.remove(threadId);
                    }
                    // The answer is rendered as the newest page, merging into the current list.
                    renderMessages(value, false);
                    hideKeyboard();
                }
                public void failure(int status, String message) {
                    if (generation != epoch) return;
                    send.setEnabled(true);
                    alert(message);
                }
            });
        });
        pollMessages();
    }

    /**
     * Fetches the newest page; only one poll runs at a time and only while a thread is shown.
     */
    private void pollMessages() {
        if (chatLoading || !screen.equals("thread")) return; chatLoading = true;
        int generation = epoch;
        api.request("GET", threadPath(null), null, new ApiClient.Callback() {
            public void success(JSONObject value) {
                chatLoading = false;
                if (generation != epoch) return;
                renderMessages(value, false);
            }
            public void failure(int status, String message) {
                chatLoading = false; if (generation != epoch) return;
                // A 401 returns to login; any other error replaces the list with the message and a
                // retry button only when nothing has been rendered yet, otherwise the shown
                // messages stay.
                if (status == 401) showLogin("Sesi berakhir. Masuk kembali.");
                else if (lastMessages.isEmpty()) { messageList.removeAllViews(); messageList.addView(text(message, 15, MUTED, false)); messageList.addView(smallButton("Coba lagi", () -> pollMessages())); }
            }
        });
    }

    /**
     * Builds the thread URL: for a client with id 42 and cursor c1 it is
     * /api/consultations?id=42&before=c1, for internal chat /api/admin/consultations/42?before=c1.
     */
    private String threadPath(String before) {
        String base = (internalChat() ? "/api/admin/consultations/"
                : "/api/consultations?id=") + encode(conversationId);
        return before == null ? base : base + (base.contains("?") ? "&" : "?")
                + "before=" + encode(before);
    }

    /**
     * Merges one page into the conversation and redraws the whole list in time order; older marks
     * a page fetched through the cursor.
     */
    private void renderMessages(JSONObject value, boolean older) {
        if (messageList == null) return;
        JSONArray items = array(value, "messages"); String serialized = items.toString();
        // An unchanged newest page after the first fetch skips the redraw.
        if (!older && fetchedInitialMessages && serialized.equals(lastMessages))
            return;
        if (!older) lastMessages = serialized;
        // Only the first page and older pages move the cursor; later polls of the newest page
        // leave it where paging reached.
        if (older || !fetchedInitialMessages) {
            messageCursor = value.isNull("nextCursor")
                    ? null : value.optString("nextCursor", null);
        }
        fetchedInitialMessages = true;
        // Messages without an id are not kept; a message with a known id replaces the stored copy.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && !item.optString("id").isEmpty()) {
                loadedMessages.put(item.optString("id"), item);
            }
        }
        List<JSONObject> messages = new ArrayList<>(loadedMessages.values());
        // Orders by created_at compared as text, then by id, so messages with equal timestamps
        // keep a stable order.
        Collections.sort(messages, (a, b) -> {
            int time = a.optString("created_at").compareTo(b.optString("created_at"));
            return time == 0 ? a.optString("id").compareTo(b.optString("id")) : time;
        });
        messageList.removeAllViews();
        if (messageCursor != null && !messageCursor.isEmpty()) {
            messageList.addView(smallButton("Pesan sebelumnya", () -> olderMessages()));
        }
        for (JSONObject item : messages) {
            // Internal chat counts admin and staff messages as the user's own; client chat counts
            // visitor messages.
            String sender = item.optString("sender"); boolean mine = internalChat()
                    ? (sender.equals("admin") || sender.equals("staff")) : sender.equals("visitor");
            // A JSON null author_label falls back to a label by sender: the assistant label for
            // ai, the own label for own messages, the team label otherwise.
            String label = item.isNull("author_label")
                    ? (sender.equals("ai") ? "Asisten Meridian" : (mine ? "Anda" : "Tim Meridian"))
                    : item.optString("author_label");
            LinearLayout bubble = card(mine ? SOFT : WHITE); bubble.setPadding(dp(14), dp(11), dp(14), dp(11));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.leftMargin = mine ? dp(26) : 0; layout.rightMargin = mine ? 0 : dp(26); layout.bottomMargin = dp(9); bubble.setLayoutParams(layout);
            bubble.addView(text(label, 12, MUTED, true));
            bubble.addView(text(item.optString("body"), 16, INK, false));
            bubble.addView(text(date(item.optString("created_at")), 12, MUTED, false));
            messageList.addView(bubble);
        }
        if (messages.isEmpty()) messageList.addView(text("Belum ada pesan.", 16, MUTED, false));
    }

    /**
     * Loads the page before the cursor; the older-messages button, the first child of the list, is
     * disabled meanwhile and re-enabled on failure.
     */
    private void olderMessages() {
        if (messageCursor == null || olderLoading) return;
        olderLoading = true;
        int generation = epoch;
        if (messageList.getChildCount() > 0) messageList.getChildAt(0).setEnabled(false);
        api.request("GET", threadPath(messageCursor), null, new ApiClient.Callback() {
            public void success(JSONObject value) {
                olderLoading = false;
                if (generation != epoch) return;
                renderMessages(value, true);
            }

            public void failure(int status, String message) {
                olderLoading = false;
                if (generation != epoch) return;
                if (messageList.getChildCount() > 0) {
                    messageList.getChildAt(0).setEnabled(true);
                }
                alert(message);
            }
        });
    }

    /**
     * Notification feed; more=false starts a fresh screen, more=true appends the page before the
     * given cursor below the existing rows.
     */
    private void activity(String before, boolean more) {
        if (!more) {
            begin("Aktivitas"); copy("Pembaruan proyek dan percakapan yang terhubung ke akun Anda.");
            content.addView(smallButton("Tandai semua dibaca", () -> mutate("POST", "/api/mobile/notifications", json("all", true), () -> activity(null, false)))); loading("Memuat aktivitas…"); }
        get("/api/mobile/notifications" + (before == null ? "" : "?before=" + encode(before)), value -> {
            // A first page replaces the loading row but keeps the mark-all-read button at the top.
            if (!more) { content.removeAllViews(); content.addView(smallButton("Tandai semua dibaca", () -> mutate("POST", "/api/mobile/notifications", json("all", true), () -> activity(null, false)))); }
            JSONArray items = array(value, "items");
            if (items.length() == 0 && !more) empty("Semua sudah terbaca", "Pembaruan terbaru akan muncul di sini.");
            for (int i = 0; i < items.length(); i++) {
                // Unread items, those with a null read_at, get a tinted card.
                JSONObject item = items.optJSONObject(i); LinearLayout row = card(item.isNull("read_at") ? 0xfff1f7f4 : WHITE);
                row.addView(text(item.optString("title"), 16, INK, true)); row.addView(text(item.optString("body"), 14, MUTED, false));
                row.addView(text(date(item.optString("created_at")), 12, MUTED, false));
                // A tap marks the item read and only then opens its target.
                row.setOnClickListener(view -> mutate("POST", "/api/mobile/notifications", json("id", item.optString("id")), () -> openNotification(item)));
                ripple(row); content.addView(row);
            }
            if (value.optBoolean("hasMore") && items.length() > 0) {
                JSONObject last = items.optJSONObject(items.length() - 1);
                // The next cursor joins the last item's created_at and id with a bar.
                String next = last.optString("created_at") + "|" + last.optString("id");
                Button load = button("Aktivitas sebelumnya", null, false); content.addView(load);
                // The button hides itself so the next page appears in its place.
                load.setOnClickListener(view -> { load.setVisibility(View.GONE); activity(next, true); });
            }
        }, false);
    }

    /**
     * The new intent becomes the current one; while signed out, loadWorkspace checks it after
     * sign-in.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (authenticated) openSystemNotification(intent);
    }

    /**
     * Handles a tapped system notification: the item is fetched, checked, dismissed, marked read
     * and opened.
     */
    private void openSystemNotification(Intent sourceIntent) {
        String openedNotificationId = NativeNotifications.validTap(this, sourceIntent);
        if (openedNotificationId == null) return;
        // Replacing the intent keeps a later loadWorkspace from handling the same tap again.
        setIntent(new Intent(this, MainActivity.class));
        // The account and device session at tap time, compared again when the answer arrives.
        String accountEmail = object(workspace, "user").optString("email");
        String installation = NativeNotifications.session(this);
        api.request("GET", "/api/mobile/notifications?id=" + encode(openedNotificationId),
                null, new ApiClient.Callback() {
                    // The tap only counts if the same account and device session are still signed in.
                    private boolean current() {
                        return authenticated && !isDestroyed()
                                && installation.equals(NativeNotifications.session(MainActivity.this))
                                && accountEmail.equalsIgnoreCase(object(workspace, "user")
                                        .optString("email"));
                    }

                    @Override public void success(JSONObject value) {
                        JSONObject item = value.optJSONObject("item");
                        // Ignored unless the same account and session are still signed in and the
                        // returned item has the requested id.
                        if (!current() || item == null
                                || !openedNotificationId.equals(item.optString("id"))) return;
                        // Cancels the system notification that has the item id as tag and 1 as id.
                        getSystemService(NotificationManager.class)
                                .cancel(openedNotificationId, 1);
                        // Marks the item read; both outcomes are ignored.
                        api.request("POST", "/api/mobile/notifications",
                                json("id", openedNotificationId), new ApiClient.Callback() {
                                    @Override public void success(JSONObject ignored) {}
                                    @Override public void failure(int status, String message) {}
                                });
                        openNotification(item);
                    }

                    @Override public void failure(int status, String message) {
                        if (current()) {
                            go("activity");
                            alert(message);
                        }
                    }
                });
    }

    /**
     * For request code 7201 while signed in, notification state is reconciled and a top-level
     * account screen is rebuilt.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7201 && authenticated) {
            NativeNotifications.reconcile(this);
            if ("account".equals(tab) && screen.isEmpty()) account();
        }
    }

    /**
     * Shows whether notifications are active (wanted and allowed by the system); enabling and
     * disabling rebuild the account screen to show the new state.
     */
    private void notificationSettings() {
        boolean active = NativeNotifications.wanted(this)
                && NativeNotifications.allowed(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Notifikasi perangkat")
                .setMessage(active
                        ? "Pemberitahuan chat, akun, PO dan pembaruan pekerjaan aktif untuk akun ini."
                        : "Izinkan pemberitahuan chat, akun, PO dan pembaruan pekerjaan di perangkat ini.")
                .setNegativeButton("Tutup", null);
        if (active) {
            dialog.setPositiveButton("Pengaturan Android",
                    (ignored, which) -> NativeNotifications.openSettings(this));
            dialog.setNeutralButton("Nonaktifkan", (ignored, which) -> {
                NativeNotifications.disable(this);
                account();
            });
        } else {
            dialog.setPositiveButton("Aktifkan", (ignored, which) -> {
                NativeNotifications.enable(this);
                account();
            });
        }
        dialog.show();
    }

    /**
     * Routes a notification item by its kind to a screen, using resource_id as the target id;
     * unknown kinds, and kinds the role may not open, go to the activity feed.
     */
    private void openNotification(JSONObject item) {
        String type = item.optString("kind");
        String relatedId = item.optString("resource_id");
        switch (type) {
            case "chat_internal":
            case "chat_client":
                // Sets the view before opening so internalChat picks the matching endpoint:
                // internal chats use admin for admins and staff otherwise, client chats the client
                // view.
                selectedView = type.equals("chat_internal")
                        ? (role.equals("admin") ? "admin" : "staff")
                        : "client";
                tab = "chat";
                openThread(relatedId);
                break;
            case "project":
                tab = "projects"; project(relatedId); break;
            case "mail":
                if (!role.equals("visitor")) mail();
                else go("activity");
                break;
            case "document":
                documents(); break;
            case "account_new":
                if (role.equals("admin")) { tab = "account"; accounts(1, ""); }
                else go("activity");
                break;
            case "purchase_order":
                // A purchase order opens the commerce helper directly on that order, with its Back
                // going to the services tab.
                tab = "services"; screen = "commerce"; begin("Jasa & PO");
                commerceWorkspace = new NativeCommerceWorkspace(this, api, content,
                        () -> go("services"), role,
                        object(workspace, "user").optString("email"), this::savePdf);
                commerceWorkspace.showOrder(relatedId);
                break;
            default:
                go("activity"); break;
        }
    }

    /**
     * Account screen built from the cached workspace; staff entries appear for any non-visitor
     * role, and the finance and management entries follow the view.
     */
    private void account() {
        begin("Akun"); JSONObject user = object(workspace, "user");
        LinearLayout row = card(WHITE); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView initials = avatar(user.optString("name"), 48);
        LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
        avatarLayout.rightMargin = dp(14); row.addView(initials, avatarLayout);
        LinearLayout details = column();
        boolean notificationsActive = NativeNotifications.wanted(this)
                && NativeNotifications.allowed(this);
        details.addView(text(user.optString("name"), 20, INK, true));
        details.addView(text(user.optString("email"), 14, MUTED, false));
        details.addView(text(roleLabel(role), 12, GREEN, true));
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); content.addView(row); gap(10);
        section("Ruang kerja");
        LinearLayout workspaceMenu = menuGroup();
        menuRow(workspaceMenu, "activity", "Menunggu Anda",
                "Data dan tindakan yang perlu ditindaklanjuti",
                () -> clientWork("", "action"));
        menuRow(workspaceMenu, "calendar", "Kalender kepatuhan",
                "Kewajiban, tenggat dan pengingat",
                () -> clientWork("", "obligation"));
        menuRow(workspaceMenu, "document", "Review draft PDF",
                "Komentar per halaman dan persetujuan",
                () -> documentReview(""));
        menuRow(workspaceMenu, "services", "Jasa & PO",
                "Katalog dan pemesanan jasa", () -> go("services"));
        menuRow(workspaceMenu, "activity", "Aktivitas",
                "Pembaruan proyek dan percakapan", () -> go("activity"));
        menuRow(workspaceMenu, "document", "Dokumen saya",
                "Hasil pekerjaan dan dokumen proyek", () -> documents());
        if (!role.equals("visitor")) {
            menuRow(workspaceMenu, "mail", "Email perusahaan",
                    "Kotak masuk dan pesan terkirim", () -> mail());
            menuRow(workspaceMenu, "calendar", "Cuti & absensi",
                    "Kehadiran dan permohonan cuti", () -> staffOperations());
            menuRow(workspaceMenu, "finance", "Pengeluaran & reimburse",
                    "Biaya proyek dan penggantian dana", () -> finance());
        }
        if (!role.equals("visitor")) {
            menuRow(workspaceMenu, "account", "Profil staf",
                    "Data diri, foto dan rekening pembayaran",
                    () -> startActivity(new Intent(this, StaffProfileActivity.class)));
        }
        adminFinanceMenus(workspaceMenu);
        if (!selectedView.equals("client"))
            menuRow(workspaceMenu, "settings", "Pengelolaan pekerjaan",
                    "Tim, proyek, dan operasional", () -> management());
        content.addView(workspaceMenu);
        gap(10); section("Informasi");
        LinearLayout infoMenu = menuGroup();
        menuRow(infoMenu, "activity", "Notifikasi perangkat", notificationsActive
                ? "Aktif · Kelola pemberitahuan" : "Aktifkan pemberitahuan Android",
                this::notificationSettings);
        if (notificationsActive) {
            // The live-push row is offered only while notifications are active.
            boolean realtimePush = RadiantPushEnrollment.active(this);
            menuRow(infoMenu, "activity", realtimePush
                            ? "Notifikasi langsung aktif"
                            : "Aktifkan notifikasi langsung",
                    realtimePush ? "Hubungkan ulang perangkat"
                            : "Hubungkan perangkat untuk menerima pemberitahuan saat ada aktivitas",
                    () -> RadiantPushEnrollment.open(this));
        }
        menuRow(infoMenu, "shield", "Kebijakan privasi", "Penggunaan dan perlindungan data", () -> external("/privasi"));
        menuRow(infoMenu, "account", "Penghapusan akun", "Ajukan permintaan penghapusan", () -> deleteAccount());
        menuRow(infoMenu, "globe", "Website Meridian", "Informasi Meridian Advisory Group", () -> external("/"));
        content.addView(infoMenu);
        LinearLayout accountMenu = menuGroup();
        menuRow(accountMenu, "logout", "Keluar", "Akhiri sesi pada perangkat ini",
                () -> new AlertDialog.Builder(this)
                .setTitle("Keluar dari akun?")
                .setMessage("Sesi yang tersimpan di perangkat ini akan dihapus.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Keluar", (ignored, which) -> logout()).show(), DANGER);
        content.addView(accountMenu);
        TextView version = text("Meridian Advisory 1.9.2 · Meridian Advisory Group", 12, MUTED, false); version.setGravity(Gravity.CENTER);
        version.setPadding(0, dp(12), 0, dp(6)); content.addView(version);
    }

    /**
     * Local state is cleared before the request, and either answer ends in clearAccount, so
     * sign-out completes even when the server call fails.
     */
    private void logout() {
        clearAdminFinance();
        authenticated = false;
        NativeNotifications.clear(this);
        begin("Keluar");
        loading("Mengakhiri sesi…");
        api.request("POST", "/api/mobile/logout", json(), new ApiClient.Callback() {
            public void success(JSONObject value) { clearAccount(); }
            public void failure(int status, String message) { api.clearSession(); clearAccount(); }
        });
    }

    /**
     * Closes the account-bound helpers and resets all restore, pending, chat and workspace state
     * before showing the login form.
     */
    private void clearAccount() {
        if (clientWork != null) { clientWork.close(); clientWork = null; }
        if (documentReview != null) { documentReview.close(); documentReview = null; }
        restoredWorkState = null;
        restoredReviewState = null;
        deferredWorkRequest = -1;
        deferredWorkData = null;
        clientWorkProject = "";
        if (financeWorkspace != null) { financeWorkspace.close(); financeWorkspace = null; }
        restoredOwnerEmail = "";
        restoredScreen = "";
        restoredFinanceState = null;
        restoredCommerceState = null;
        if (commerceWorkspace != null) { commerceWorkspace.close(); commerceWorkspace = null; }
        deferredFinanceRequest = -1;
        deferredFinanceData = null;
        currentProjectId = "";
        busy = false;
        api.clearSession();
        workspace = new JSONObject(); selectedView = ""; role = "visitor"; drafts.clear(); retryMessageIds.clear(); conversationId = ""; tab = "dashboard";
        showLogin("");
    }

    /**
     * Account deletion request; the typed email must equal the account email after trimming and
     * lowercasing, the checkbox must be ticked, and a confirmation dialog comes before the
     * request.
     */
    private void deleteAccount() {
        screen = "deletion";
        begin("Penghapusan akun");
        copy("Permintaan akan ditinjau administrator. Data proyek dan catatan yang wajib disimpan perusahaan dapat dipertahankan sesuai kebijakan privasi.");

        String expectedEmail = object(workspace, "user").optString("email").toLowerCase(Locale.ROOT);
        copy("Ketik email akun Anda untuk mengonfirmasi: " + expectedEmail);
        EditText confirmEmail = field("Email konfirmasi",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
        content.addView(confirmEmail);

        CheckBox understood = new CheckBox(this);
        understood.setText("Saya memahami proses dan ketentuan penghapusan akun.");
        understood.setTextSize(15);
        content.addView(understood);
        content.addView(button("Ajukan penghapusan akun", () -> {
            String typed = confirmEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (!typed.equals(expectedEmail)) {
                confirmEmail.setError("Email harus sama dengan akun Anda");
                return;
            }
            if (!understood.isChecked()) {
                alert("Setujui penjelasan penghapusan terlebih dahulu.");
                return;
            }
            new AlertDialog.Builder(this).setTitle("Ajukan penghapusan?")
                    .setMessage("Administrator akan meninjau permintaan untuk akun Anda.")
                    .setNegativeButton("Batal", null)
                    .setPositiveButton("Ajukan", (dialog, which) ->
                            mutate("POST", "/api/account/deletion",
                                    json("confirmation", expectedEmail, "understood", true),
                                    () -> {
                                        alert("Permintaan penghapusan berhasil diajukan.");
                                        go("account");
                                    })).show();
        }, true));
    }

    /**
     * The mail helper draws into content; its Back returns to the account tab.
     */
    private void mail() {
        screen = "mail";
        begin("Email perusahaan");
        mailWorkspace = new NativeMailWorkspace(this, api, content, () -> go("account"));
        mailWorkspace.show();
    }

    /**
     * Management menu; operations appear for any non-visitor role and administration only for
     * admins in the admin view.
     */
    private void management() {
        screen = "management"; begin("Pengelolaan");
        copy("Kelola pekerjaan sesuai hak akses akun Anda.");
        gap(4);
        if (!role.equals("visitor")) {
            section("Operasional");
            LinearLayout operations = menuGroup();
            menuRow(operations, "mail", "Email perusahaan",
                    "Kirim dan baca email", () -> mail());
            menuRow(operations, "calendar", "Cuti & absensi",
                    "Kehadiran dan permohonan staf", () -> staffOperations());
            menuRow(operations, "finance", "Pengeluaran & reimburse",
                    "Pencatatan dan persetujuan biaya", () -> finance());
            content.addView(operations);
        }
        section("Proyek & konsultasi");
        LinearLayout menu = menuGroup();
        menuRow(menu, "projects", "Proyek & jadwal",
                "Tahapan, progres, dan Gantt",
                () -> go("projects"));
        menuRow(menu, "document", "Dokumen proyek",
                "Berkas hasil pekerjaan",
                () -> documents());
        menuRow(menu, "chat", "Konsultasi",
                "Percakapan dengan tim dan client",
                () -> go("chat"));
        content.addView(menu);
        if (role.equals("admin") && selectedView.equals("admin")) {
            section("Administrasi");
            LinearLayout admin = menuGroup();
            menuRow(admin, "account", "Manajemen akun",
                    "Role dan hak akses pengguna",
                    () -> accounts(1, ""));
            menuRow(admin, "people", "Staf",
                    "Status dan akun staf",
                    () -> staff());
            content.addView(admin);
        }
    }

    /**
     * Paged account list for admins; each search or page change rebuilds the screen and requests
     * that page.
     */
    private void accounts(int page, String query) {
        screen = "accounts"; begin("Manajemen akun");
        EditText search = field("Cari nama atau email", InputType.TYPE_CLASS_TEXT, query); content.addView(search);
        content.addView(smallButton("Cari", () -> accounts(1, search.getText().toString())));
        loading("Memuat akun…");
        get("/api/admin/accounts?page=" + page + "&q=" + encode(query), value -> {
            // Keep the back button, search field and search button; drop the loading row.
            content.removeViews(3, content.getChildCount() - 3);
            JSONArray accounts = array(value, "accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i); LinearLayout row = card(WHITE);
                row.addView(text(account.optString("display_name"), 18, INK, true));
                row.addView(text(account.optString("email"), 15, MUTED, false));
                row.addView(text(roleLabel(account.optString("role")), 14, GREEN, true));
                // Protected accounts and the viewer's own account get no role button.
                if (!account.optBoolean("is_protected") && !account.optBoolean("is_self")) row.addView(smallButton("Ubah role", () -> chooseRole(account, page, query)));
                content.addView(row);
            }
            if (accounts.length() == 0) empty("Akun tidak ditemukan", "Coba kata pencarian lain.");
            LinearLayout pages = new LinearLayout(this); pages.setOrientation(stackActions()
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            if (page > 1) pages.addView(smallButton("Sebelumnya", () -> accounts(page - 1, query)));
            // Next appears while pageSize times page is below the total, with a default page size
            // of 25: page 2 of 60 accounts gives 50, below 60, so Next shows; page 3 gives 75, so
            // it does not.
            int pageSize = value.optInt("pageSize", 25); if (pageSize * page < value.optInt("total")) pages.addView(smallButton("Berikutnya", () -> accounts(page + 1, query)));
            content.addView(pages);
        }, false);
    }

    /**
     * Picks a role by list position mapped to its code, then asks to confirm before the PATCH; the
     * same page and query reload afterwards.
     */
    private void chooseRole(JSONObject account, int page, String query) {
        String[] values = {"visitor", "staff", "admin"};
        new AlertDialog.Builder(this).setTitle("Role " + account.optString("email"))
                .setItems(new String[]{"Client", "Staf", "Admin"}, (dialog, which) -> new AlertDialog.Builder(this)
                        .setTitle("Simpan role " + roleLabel(values[which]) + "?")
                        .setMessage("Hak akses akun akan berubah.").setNegativeButton("Batal", null)
                        .setPositiveButton("Simpan", (confirm, ok) -> mutate("PATCH", "/api/admin/accounts", json("email", account.optString("email"), "role", values[which]), () -> accounts(page, query)))
                        .show()).show();
    }

    /**
     * Staff list for admins; non-admin rows can be switched active or inactive after a confirm,
     * sending the opposite of the current flag.
     */
    private void staff() {
        screen = "staff"; begin("Staf"); loading("Memuat staf…");
        get("/api/admin/staff", value -> {
            content.removeAllViews();
            content.addView(smallButton("Kembali", () -> management()));
            JSONArray rows = array(value, "staff");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject person = rows.optJSONObject(i); LinearLayout row = card(WHITE);
                row.addView(text(person.optString("display_name"), 18, INK, true));
                row.addView(text(person.optString("email"), 15, MUTED, false));
                row.addView(text(person.optString("company_email"), 14, MUTED, false));
                row.addView(text(person.optInt("active") == 1 ? "Aktif" : "Nonaktif", 14, GREEN, true));
                if (person.optInt("is_admin") == 0) row.addView(smallButton(person.optInt("active") == 1 ? "Nonaktifkan" : "Aktifkan", () -> new AlertDialog.Builder(this)
                        .setTitle("Ubah status staf?").setNegativeButton("Batal", null)
                        .setPositiveButton("Simpan", (dialog, ok) -> mutate("PATCH", "/api/admin/staff", json("email", person.optString("email"), "active", person.optInt("active") != 1), () -> staff())).show()));
                content.addView(row);
            }
        }, false);
    }

    private void clientWork(String projectId, String section) {
        // Project and section are remembered for saving and for a restore through loadWorkspace.
        clientWorkProject = projectId;
        clientWorkSection = section;
        screen = "client-work";
        begin("Tindak lanjut");
        // The helper gets a callback that opens document review for the same project.
        clientWork = new NativeClientWork(this, api, content, () -> go(tab), role,
                object(workspace, "user").optString("email"), projectId, section,
                selectedView, () -> documentReview(clientWorkProject));
        if (restoredWorkState != null) {
            clientWork.restoreState(restoredWorkState);
            restoredWorkState = null;
        }
        clientWork.show();
        // Replay an activity result that arrived before this screen was rebuilt.
        int requestCode = deferredWorkRequest;
        if (requestCode != -1) {
            int resultCode = deferredWorkResult;
            Intent data = deferredWorkData;
            deferredWorkRequest = -1;
            deferredWorkData = null;
            clientWork.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Document review for one project or, with an empty id, for all; a pending restored state is
     * applied once.
     */
    private void documentReview(String projectId) {
        clientWorkProject = projectId;
        screen = "document-review";
        begin("Review dokumen");
        documentReview = new NativeDocumentReview(this, api, content, () -> go(tab), role,
                object(workspace, "user").optString("email"), projectId);
        if (restoredReviewState != null) {
            documentReview.restoreState(restoredReviewState);
            restoredReviewState = null;
        }
        documentReview.show();
    }

    /**
     * Visitors cannot open this screen; its Back leads to the account tab.
     */
    private void staffOperations() {
        if (role.equals("visitor")) return;
        screen = "staff-operations";
        begin("Cuti & absensi");
        staffOperations = new NativeStaffOperations(this, api, content,
                () -> go("account"), role);
        staffOperations.show();
    }

    /**
     * Finance tab rule: a staff or admin role in the staff view, or an admin in the admin view. An
     * admin in the client view gets no finance tab.
     */
    private boolean financeTabAllowed() {
        return authenticated && (("staff".equals(selectedView)
                && ("staff".equals(role) || "admin".equals(role)))
                || adminFinanceAllowed());
    }

    /**
     * Admins in the admin view get a finance hub; everyone else goes straight to expenses.
     */
    private void financeHome() {
        if (!adminFinanceAllowed()) {
            finance();
            return;
        }
        begin("Keuangan");
        LinearLayout menu = menuGroup();
        adminFinanceMenus(menu);
        menuRow(menu, "finance", "Pengeluaran & reimburse",
                "Pencatatan biaya dan pengajuan tim", this::finance);
        content.addView(menu);
    }

    /**
     * The expenses helper handles Back first; otherwise the user returns to bookkeeping if it
     * opened expenses, to the dashboard if the finance tab is no longer allowed, or to the tab.
     */
    private void leaveExpenses() {
        if (financeWorkspace != null && financeWorkspace.handleBack()) return;
        if (returnToBookkeeping) leaveFinanceChild();
        else if ("finance".equals(tab) && !adminFinanceAllowed()) go("dashboard");
        else go(tab);
    }

    /**
     * Admin finance needs a signed-in admin role with the admin view selected.
     */
    private boolean adminFinanceAllowed() {
        return authenticated && "admin".equals(role) && "admin".equals(selectedView);
    }

    private void adminFinanceMenus(LinearLayout menu) {
        if (!adminFinanceAllowed()) return;
        menuRow(menu, "finance", "Pembukuan",
                "Laba per proyek, jurnal, pajak, dan Excel", this::bookkeeping);
        menuRow(menu, "people", "Gaji Karyawan",
                "Payroll bulanan dan pembayaran gaji", this::payroll);
    }

    /**
     * Opens bookkeeping, applying any saved state once; its child callbacks open payroll or
     * expenses with a way back.
     */
    private void bookkeeping() {
        if (!adminFinanceAllowed()) return;
        returnToBookkeeping = false;
        screen = "bookkeeping";
        begin("Pembukuan");
        bookkeepingWorkspace = new NativeBookkeepingWorkspace(this, api, content,
                () -> go(tab), () -> openBookkeepingChild(true),
                () -> openBookkeepingChild(false), bookkeepingExport::save);
        if (restoredBookkeepingState != null) {
            bookkeepingWorkspace.restoreState(restoredBookkeepingState);
            restoredBookkeepingState = null;
        }
        bookkeepingWorkspace.show();
    }

    /**
     * Saves the bookkeeping state and sets the return flag before switching, because begin() in
     * payroll() or finance() closes the bookkeeping helper.
     */
    private void openBookkeepingChild(boolean openPayrollChild) {
        if (!adminFinanceAllowed() || bookkeepingWorkspace == null) return;
        restoredBookkeepingState = new Bundle();
        bookkeepingWorkspace.saveState(restoredBookkeepingState);
        returnToBookkeeping = true;
        if (openPayrollChild) payroll();
        else finance();
    }

    /**
     * Back target for payroll and expenses: bookkeeping when they were opened from it and still
     * allowed, else the tab.
     */
    private void leaveFinanceChild() {
        if (returnToBookkeeping && adminFinanceAllowed()) {
            bookkeeping();
        } else {
            go(tab);
        }
    }

    /**
     * Admin-only payroll screen; its Back goes through leaveFinanceChild.
     */
    private void payroll() {
        if (!adminFinanceAllowed()) return;
        screen = "payroll";
        begin("Gaji Karyawan");
        payrollWorkspace = new NativePayrollWorkspace(this, api, content, this::leaveFinanceChild, role);
        if (restoredPayrollState != null) {
            payrollWorkspace.restoreState(restoredPayrollState);
            restoredPayrollState = null;
        }
        payrollWorkspace.show();
    }

    /**
     * Expenses screen for non-visitors; it runs as staff in the staff view and with the account
     * role otherwise, then applies saved state and replays a deferred activity result.
     */
    private void finance() {
        if (role.equals("visitor")) return;
        screen = "finance";
        begin("Keuangan");
        financeWorkspace = new NativeFinanceWorkspace(this, api, content, this::leaveExpenses,
                "staff".equals(selectedView) ? "staff" : role);
        if (restoredFinanceState != null) {
            financeWorkspace.restoreState(restoredFinanceState);
            restoredFinanceState = null;
        }
        financeWorkspace.show();
        // Replay an activity result that arrived before this screen was rebuilt.
        int requestCode = deferredFinanceRequest;
        if (requestCode != -1) {
            int resultCode = deferredFinanceResult;
            Intent data = deferredFinanceData;
            deferredFinanceRequest = -1;
            deferredFinanceData = null;
            financeWorkspace.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * restoring is the restore path: show() continues from the restored state. Otherwise it opens
     * the order list or the catalogue.
     */
    private void commerce(boolean ordersOnly, boolean restoring) {
        tab = "services";
        screen = "commerce";
        begin("Jasa & PO");
        // Back from the helper returns to the dashboard; PDFs it saves go through savePdf.
        commerceWorkspace = new NativeCommerceWorkspace(this, api, content,
                () -> go("dashboard"), role, object(workspace, "user").optString("email"),
                this::savePdf);
        if (restoredCommerceState != null) {
            commerceWorkspace.restoreState(restoredCommerceState);
            restoredCommerceState = null;
        }
        if (restoring) commerceWorkspace.show();
        else if (ordersOnly) commerceWorkspace.showOrders();
        else commerceWorkspace.showCatalogue();
    }

    /**
     * All documents for the account; the answer text is kept for the snapshot refresh.
     */
    private void documents() {
        documentScope = "";
        screen = "documents";
        begin("Dokumen");
        loading("Memuat dokumen…");
        get("/api/mobile/documents", value -> {
            lastDocumentsSnapshot = value.toString();
            content.removeAllViews();
            content.addView(smallButton("Kembali", () -> go(tab)));
            renderDocuments(array(value, "documents"));
        }, false);
    }

    /**
     * The same list filtered on the device to one project_id; Back returns to that project.
     */
    private void projectDocuments(String projectId) {
        documentScope = projectId;
        screen = "documents";
        begin("Dokumen proyek");
        loading("Memuat dokumen…");
        get("/api/mobile/documents", value -> {
            lastDocumentsSnapshot = value.toString();
            content.removeAllViews();
            content.addView(smallButton("Kembali ke proyek", () -> project(projectId)));
            JSONArray source = array(value, "documents");
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject document = source.optJSONObject(i);
                if (document.optString("project_id").equals(projectId)) {
                    filtered.put(document);
                }
            }
            renderDocuments(filtered);
        }, false);
    }

    /**
     * Document cards; the second line prefers the project title over the file name, and a missing
     * version shows as 1.
     */
    private void renderDocuments(JSONArray documents) {
        if (documents.length() == 0) {
            empty("Belum ada dokumen", "Dokumen yang tersedia untuk akun Anda akan muncul di sini.");
        }
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            LinearLayout row = card(WHITE);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout icon = new FrameLayout(this);
            icon.setBackground(shape(SOFT, 10, SOFT));
            icon.addView(new Icon("document", GREEN),
                    new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
            LinearLayout.LayoutParams iconLayout =
                    new LinearLayout.LayoutParams(dp(38), dp(38));
            iconLayout.rightMargin = dp(11);
            header.addView(icon, iconLayout);
            header.addView(text(document.optString("title"), 16, INK, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(header);
            gap(row, 7);
            row.addView(text(document.optString("project_title", document.optString("file_name")),
                    13, MUTED, false));
            row.addView(text("Versi " + document.optInt("version_number", 1)
                    + " · " + status(document.optString("status")), 12, MUTED, false));
            row.addView(smallButton("Simpan PDF", () -> saveDocument(document)));
            content.addView(row);
        }
    }

    /**
     * Asks where to save the document's file; a missing file name gets a default name.
     */
    private void saveDocument(JSONObject document) {
        String path = "/api/project-documents/" + encode(document.optString("id"))
                + "/file?download=1";
        savePdf(path, document.optString("file_name", "Dokumen-Meridian.pdf"));
    }

    /**
     * Opens the system save dialog for a PDF with request code 401; onActivityResult then
     * downloads into the chosen location.
     */
    private void savePdf(String path, String fileName) {
        pendingDocumentPath = path;
        pendingDocumentName = fileName;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("application/pdf");
        create.putExtra(Intent.EXTRA_TITLE, pendingDocumentName);
        startActivityForResult(create, 401);
    }

    /**
     * Results go first to the export helper and the live client-work and expenses helpers; codes
     * for a helper that is not built yet are stored for replay; what remains is the PDF save.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (bookkeepingExport.onActivityResult(request, result, data)) return;
        if (clientWork != null && clientWork.onActivityResult(request, result, data)) return;
        // Kept when the client-work screen is shown or still waiting to be restored, since the
        // helper may not exist yet.
        if ((request == 7151 || request == 7152)
                && (screen.equals("client-work") || restoredScreen.equals("client-work"))) {
            deferredWorkRequest = request;
            deferredWorkResult = result;
            deferredWorkData = data;
            return;
        }
        if (financeWorkspace != null && financeWorkspace.onActivityResult(request, result, data))
            return;
        if ((request == 6141 || request == 6142 || request == 6143)
                && (screen.equals("finance") || restoredScreen.equals("finance"))) {
            deferredFinanceRequest = request;
            deferredFinanceResult = result;
            deferredFinanceData = data;
            return;
        }
        // Only a successful 401 result with a target and a pending path downloads; the path is
        // cleared first so the same file is not fetched twice.
        if (request != 401 || result != Activity.RESULT_OK || data == null
                || data.getData() == null || pendingDocumentPath == null) return;
        String path = pendingDocumentPath;
        pendingDocumentPath = null;
        api.download(path, data.getData(), new ApiClient.Callback() {
            public void success(JSONObject value) { alert("PDF berhasil disimpan."); }
            public void failure(int status, String message) { alert(message); }
        });
    }

    /**
     * Run by the poller: starts notification sync, then, unless a mutation runs or the window
     * lacks focus, refreshes the live helper plus the workspace without repaint, polls an open
     * thread, or refreshes the workspace and any project or document snapshot.
     */
    private void refreshForeground() {
        if (!resumed || !authenticated) return;
        NotificationSync.start(this, null);
        if (busy || !hasWindowFocus()) return;
        if (bookkeepingWorkspace != null) {
            bookkeepingWorkspace.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (payrollWorkspace != null) {
            payrollWorkspace.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (clientWork != null) {
            clientWork.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (documentReview != null) {
            documentReview.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (commerceWorkspace != null) {
            commerceWorkspace.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (financeWorkspace != null) {
            financeWorkspace.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (staffOperations != null) {
            staffOperations.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (mailWorkspace != null) {
            mailWorkspace.refreshReadOnly();
            refreshWorkspace(false);
            return;
        }
        if (screen.equals("thread") && !conversationId.isEmpty()) {
            pollMessages();
            return;
        }
        // A repaint is allowed only at a top-level tab.
        refreshWorkspace(screen.isEmpty());
        if (screen.equals("project")) refreshProjectSnapshot();
        else if (screen.equals("documents")) refreshDocumentSnapshot();
    }

    /**
     * True while a text field has focus; repaints are skipped then so typing is not lost.
     */
    private boolean editorFocused() {
        return getCurrentFocus() instanceof EditText;
    }

    /**
     * Posted so the scroll happens after the rebuilt content is laid out.
     */
    private void restoreScroll(int position) {
        scroll.post(() -> scroll.scrollTo(0, position));
    }

    /**
     * Background workspace refresh; a different account signs out, a changed role or view restarts
     * at the dashboard, and a changed answer repaints the top-level tab when allowed.
     */
    private void refreshWorkspace(boolean shouldRepaint) {
        if (syncInFlight) return;
        syncInFlight = true;
        int generation = epoch;
        String query = selectedView.isEmpty() ? "" : "?view=" + encode(selectedView);
        api.request("GET", "/api/mobile/workspace" + query, null,
                new ApiClient.Callback() {
                    @Override public void success(JSONObject value) {
                        syncInFlight = false;
                        if (generation != epoch || !resumed || !authenticated || isFinishing())
                            return;
                        // Compares account emails ignoring case; a different account means the
                        // session changed, so all local state is cleared and login shows.
                        if (!object(value, "user").optString("email")
                                .equalsIgnoreCase(object(workspace, "user").optString("email"))) {
                            clearAccount();
                            return;
                        }
                        // Change is judged on the full JSON text before workspace is replaced.
                        boolean changed = !value.toString().equals(workspace.toString());
                        String previousRole = role, previousView = selectedView;
                        workspace = value;
                        role = value.optString("role", "visitor");
                        selectedView = value.optString("view",
                                role.equals("visitor") ? "client" : role);
                        if (!role.equals(previousRole) || !selectedView.equals(previousView)) {
                            if (!adminFinanceAllowed()) clearAdminFinance();
                            go("dashboard");
                            return;
                        }
                        if (!changed || !shouldRepaint || !screen.isEmpty()
                                || !hasWindowFocus()) return;
                        int position = scroll.getScrollY();
                        // The project tab re-runs its filter in place, keeping the search text;
                        // other tabs rebuild only when no field has focus.
                        if (tab.equals("projects") && projectListRenderer != null) {
                            projectListRenderer.run();
                        } else if (!editorFocused()) {
                            go(tab);
                        }
                        restoreScroll(position);
                    }

                    @Override public void failure(int status, String error) {
                        syncInFlight = false;
                        if (generation == epoch && status == 401) {
                            api.clearSession();
                            showLogin("Sesi berakhir. Masuk kembali.");
                        }
                    }
                });
    }

    /**
     * Background refresh of the open project detail; it redraws only when the answer text differs
     * and the user is not typing.
     */
    private void refreshProjectSnapshot() {
        if (syncDetailInFlight || currentProjectId.isEmpty()) return;
        syncDetailInFlight = true;
        int generation = epoch;
        // The id is captured so a late answer still redraws the project it was requested for.
        String projectId = currentProjectId;
        api.request("GET", "/api/mobile/projects/" + encode(projectId), null,
                new ApiClient.Callback() {
                    @Override public void success(JSONObject value) {
                        syncDetailInFlight = false;
                        if (generation != epoch || !resumed
                                || !screen.equals("project") || editorFocused()
                                || !hasWindowFocus()
                                || value.toString().equals(lastProjectSnapshot)) return;
                        lastProjectSnapshot = value.toString();
                        int position = scroll.getScrollY();
                        renderProject(projectId, value);
                        restoreScroll(position);
                    }

                    @Override public void failure(int status, String error) {
                        syncDetailInFlight = false;
                        // A 401 shows login; a 403 or 404 returns to the project list.
                        if (generation == epoch && (status == 401 || status == 403
                                || status == 404)) {
                            if (status == 401) showLogin("Sesi berakhir. Masuk kembali.");
                            else go("projects");
                        }
                    }
                });
    }

    /**
     * Background refresh of the document list; it shares the detail single-flight flag with the
     * project refresh.
     */
    private void refreshDocumentSnapshot() {
        if (syncDetailInFlight) return;
        syncDetailInFlight = true;
        int generation = epoch;
        api.request("GET", "/api/mobile/documents", null, new ApiClient.Callback() {
            @Override public void success(JSONObject value) {
                syncDetailInFlight = false;
                if (generation != epoch || !resumed
                        || !screen.equals("documents") || editorFocused()
                        || !hasWindowFocus()
                        || value.toString().equals(lastDocumentsSnapshot)) return;
                lastDocumentsSnapshot = value.toString();
                int position = scroll.getScrollY();
                content.removeAllViews();
                content.addView(smallButton("Kembali", () -> {
                    if (documentScope.isEmpty()) go(tab);
                    else project(documentScope);
                }));
                JSONArray source = array(value, "documents");
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                    JSONObject document = source.optJSONObject(i);
                    // An empty scope keeps every document, otherwise only those of that project.
                    if (documentScope.isEmpty()
                            || documentScope.equals(document.optString("project_id"))) {
                        filtered.put(document);
                    }
                }
                renderDocuments(filtered);
                restoreScroll(position);
            }

            @Override public void failure(int status, String error) {
                syncDetailInFlight = false;
                if (generation == epoch && status == 401) {
                    showLogin("Sesi berakhir. Masuk kembali.");
                }
            }
        });
    }

    /**
     * Callback type for get(), run only on success.
     */
    private interface Success { void run(JSONObject value); }
    /**
     * GET helper for screen loads: success reaches the caller only if the screen is unchanged and
     * the activity is not finishing. boot marks the workspace request.
     */
    private void get(String path, Success success, boolean boot) {
        int generation = epoch;
        api.request("GET", path, null, new ApiClient.Callback() {
            public void success(JSONObject value) { if (generation == epoch && !isFinishing()) success.run(value); }
            public void failure(int status, String message) {
                if (generation != epoch || isFinishing()) return;
                // A 401, or a 403 on boot, clears the session and shows login; the message is the
                // verified-code notice right after a code check, empty on boot, else the server
                // text.
                if (status == 401 || (boot && status == 403)) {
                    api.clearSession();
                    showLogin(openingVerifiedSession
                            ? "Kode berhasil diverifikasi, tetapi sesi belum dapat dibaca. Silakan coba masuk kembali."
                            : boot ? "" : message);
                    openingVerifiedSession = false;
                } else {
                    // Other errors replace the screen with the message and a retry that repeats
                    // the boot load or the current screen's refresh.
                    content.removeAllViews();
                    empty("Data belum dapat dimuat", message);
                    content.addView(button("Coba lagi", () -> { if (boot) loadWorkspace(); else refresh(); }, true));
                }
            }
        });
    }

    /**
     * Single-flight write: a call while another runs is ignored; done runs on success, a 401 shows
     * login and other failures show the message.
     */
    private void mutate(String method, String path, JSONObject body, Runnable done) {
        if (busy) return; busy = true;
        api.request(method, path, body, new ApiClient.Callback() {
            public void success(JSONObject value) { busy = false; done.run(); }
            public void failure(int status, String message) {
                busy = false;
                if (status == 401) showLogin("Sesi berakhir. Masuk kembali.");
                else alert(message);
            }
        });
    }

    /**
     * Stores the composer text under the open conversation id.
     */
    private void saveDraft() {
        if (composer != null && !conversationId.isEmpty())
            drafts.put(conversationId, composer.getText().toString());
    }

    /**
     * Opens a path on the public website in the default viewer.
     */
    private void external(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meridian-advisory.example" + path)));
    }

    /**
     * Dialogs are skipped while the activity is finishing.
     */
    private void alert(String message) {
        if (!isFinishing()) new AlertDialog.Builder(this).setTitle("Meridian Advisory").setMessage(message)
                .setPositiveButton("Tutup", null).show();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * Vertical layouts are used at 350dp width or less or with a font scale above 1.15; a 360dp
     * screen at scale 1.3 stacks, at scale 1.0 it does not.
     */
    private boolean stackActions() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.screenWidthDp <= 350 || configuration.fontScale > 1.15f;
    }

    /**
     * Short wrappers passing this activity to the NativeUi factories.
     */
    private int dp(float value) { return NativeUi.dp(this, value); }
    private LinearLayout column() { return NativeUi.column(this); }
    private LinearLayout card(int color) { return NativeUi.card(this, color); }
    private GradientDrawable shape(int color, int radius, int stroke) {
        return NativeUi.shape(this, color, radius, stroke);
    }
    private TextView text(String value, int size, int color, boolean bold) {
        return NativeUi.text(this, value, size, color, bold);
    }
    private EditText field(String hint, int type, String value) {
        return NativeUi.field(this, hint, type, value);
    }
    private Button button(String label, Runnable action, boolean primary) {
        return NativeUi.button(this, label, action, primary);
    }
    private Button smallButton(String label, Runnable action) {
        return NativeUi.smallButton(this, label, action);
    }
    private Spinner spinner(String[] values) {
        return NativeUi.spinner(this, values);
    }
    /**
     * Stroked line icon drawn by kind; accessibility ignores it because its parent carries the
     * description.
     */
    private final class Icon extends View {
        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Icon(String kind, int color) {
            super(MainActivity.this); this.kind = kind;
            // Stroke width is in the 24-unit grid, so it scales with the view size.
            paint.setColor(color); paint.setStrokeWidth(1.8f);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // Paths are drawn on a 24x24 grid scaled to the view size.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Path path = new Path();
            // Kinds without a case, such as account, draw the default: a circle above a half arc.
            switch (kind) {
                case "dashboard":
                    path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10);
                    path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(19, 21); path.lineTo(19, 9);
                    path.moveTo(10, 21); path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 21);
                    canvas.drawPath(path, paint);
                    break;
                case "projects":
                    canvas.drawRoundRect(new RectF(3, 6, 21, 21), 3, 3, paint);
                    path.moveTo(8, 6); path.lineTo(8, 3); path.lineTo(16, 3); path.lineTo(16, 6);
                    path.moveTo(3, 12); path.lineTo(21, 12); canvas.drawPath(path, paint); break;
                case "chat":
                    path.moveTo(5, 3); path.lineTo(20, 3); path.quadTo(22, 3, 22, 6); path.lineTo(22, 16);
                    path.quadTo(22, 18, 19, 18); path.lineTo(9, 18); path.lineTo(3, 22); path.lineTo(3, 6);
                    path.quadTo(3, 3, 5, 3); canvas.drawPath(path, paint);
                    canvas.drawLine(7, 8, 18, 8, paint); canvas.drawLine(7, 13, 15, 13, paint); break;
                case "finance":
                    canvas.drawRoundRect(new RectF(3, 5, 21, 20), 3, 3, paint);
                    canvas.drawRoundRect(new RectF(14, 10, 22, 16), 2, 2, paint);
                    canvas.drawCircle(17, 13, .6f, paint); canvas.drawLine(6, 5, 17, 2, paint); break;
                case "mail":
                    canvas.drawRoundRect(new RectF(3, 5, 21, 19), 3, 3, paint);
                    path.moveTo(4, 7); path.lineTo(12, 13); path.lineTo(20, 7);
                    canvas.drawPath(path, paint); break;
                case "settings":
                    canvas.drawLine(3, 6, 21, 6, paint); canvas.drawLine(3, 12, 21, 12, paint);
                    canvas.drawLine(3, 18, 21, 18, paint); canvas.drawCircle(8, 6, 2, paint);
                    canvas.drawCircle(16, 12, 2, paint); canvas.drawCircle(10, 18, 2, paint); break;
                case "document":
                    path.moveTo(5, 3); path.lineTo(14, 3); path.lineTo(19, 8); path.lineTo(19, 21);
                    path.lineTo(5, 21); path.close(); path.moveTo(14, 3); path.lineTo(14, 8); path.lineTo(19, 8);
                    path.moveTo(8, 12); path.lineTo(16, 12); path.moveTo(8, 16); path.lineTo(14, 16);
                    canvas.drawPath(path, paint); break;
                case "globe":
                    canvas.drawCircle(12, 12, 9, paint); canvas.drawOval(new RectF(8, 3, 16, 21), paint);
                    canvas.drawLine(3, 12, 21, 12, paint); canvas.drawArc(new RectF(3, 6, 21, 18), 0, 360, false, paint); break;
                case "people":
                    canvas.drawCircle(9, 7, 3, paint); canvas.drawCircle(17, 8, 2.5f, paint);
                    canvas.drawArc(new RectF(2, 12, 16, 24), 180, 180, false, paint);
                    canvas.drawArc(new RectF(12, 13, 23, 23), 210, 150, false, paint); break;
                case "calendar":
                    canvas.drawRoundRect(new RectF(3, 5, 21, 21), 3, 3, paint);
                    canvas.drawLine(3, 10, 21, 10, paint); canvas.drawLine(8, 3, 8, 7, paint); canvas.drawLine(16, 3, 16, 7, paint);
                    canvas.drawLine(8, 14, 10, 14, paint); canvas.drawLine(14, 14, 16, 14, paint);
                    canvas.drawLine(8, 18, 10, 18, paint); break;
                case "shield":
                    path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(19, 15); path.quadTo(16, 20, 12, 22);
                    path.quadTo(7, 19, 5, 15); path.lineTo(3, 6); path.close();
                    path.moveTo(8, 12); path.lineTo(11, 15); path.lineTo(16, 9); canvas.drawPath(path, paint); break;
                case "chevron": path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18); canvas.drawPath(path, paint); break;
                case "services":
                    canvas.drawRoundRect(new RectF(3, 3, 10, 10), 1.5f, 1.5f, paint);
                    canvas.drawRoundRect(new RectF(14, 3, 21, 10), 1.5f, 1.5f, paint);
                    canvas.drawRoundRect(new RectF(3, 14, 10, 21), 1.5f, 1.5f, paint);
                    canvas.drawRoundRect(new RectF(14, 14, 21, 21), 1.5f, 1.5f, paint); break;
                case "refresh":
                    canvas.drawArc(new RectF(5, 5, 19, 19), 35, 290, false, paint);
                    path.moveTo(19, 3); path.lineTo(19, 8); path.lineTo(14, 8); canvas.drawPath(path, paint); break;
                case "activity":
                    path.moveTo(4, 17); path.lineTo(6, 14); path.lineTo(6, 9); path.cubicTo(6, 1, 18, 1, 18, 9);
                    path.lineTo(18, 14); path.lineTo(20, 17); path.close(); canvas.drawPath(path, paint);
                    canvas.drawArc(new RectF(9, 17, 15, 23), 0, 180, false, paint); break;
                case "logout":
                    path.moveTo(11, 3); path.lineTo(4, 3); path.lineTo(4, 21); path.lineTo(11, 21);
                    path.moveTo(10, 12); path.lineTo(22, 12); path.moveTo(17, 7); path.lineTo(22, 12);
                    path.lineTo(17, 17); canvas.drawPath(path, paint); break;
                default:
                    canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(new RectF(4, 13, 20, 27), 180, 180, false, paint); break;
            }
            canvas.restore();
        }
    }

    /**
     * The brand drawable is looked up by name at runtime; a result of 0 means it is not packaged,
     * and a letter is shown instead.
     */
    private View brandMark(int size) {
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(shape(SOFT, 10, SOFT));
        int resource = getResources().getIdentifier("rei_brand", "drawable", getPackageName());
        if (resource != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(resource);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.addView(image, new FrameLayout.LayoutParams(
                    dp(size - 4), dp(size - 4), Gravity.CENTER));
        } else {
            TextView letter = text("R", 20, GREEN, true);
            letter.setGravity(Gravity.CENTER);
            mark.addView(letter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mark.setContentDescription("Meridian Advisory");
        return mark;
    }

    /**
     * Initials come from the first and last words: a three-word name gives its first and third
     * initials, one word gives one letter, and an empty or null name gives R.
     */
    private TextView avatar(String name, int size) {
        String cleaned = name == null ? "" : name.trim();
        String label;
        if (cleaned.isEmpty()) {
            label = "R";
        } else {
            String[] parts = cleaned.split("\\s+");
            String initials = parts[0].substring(0, 1);
            if (parts.length > 1) {
                initials += parts[parts.length - 1].substring(0, 1);
            }
            label = initials.toUpperCase(Locale.ROOT);
        }
        // A radius of half the size rounds the background; sizes of 48 and more use 18-point text.
        TextView view = text(label, size >= 48 ? 18 : 16, GREEN, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, 0);
        view.setBackground(shape(SOFT, size / 2, SOFT));
        return view;
    }

    /**
     * Icon inside a 36dp soft square, centered in a frame the caller sizes for the touch target.
     */
    private View iconButton(String kind, String description, Runnable action) {
        FrameLayout frame = new FrameLayout(this);
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(shape(SOFT, 12, SOFT));
        mark.addView(new Icon(kind, GREEN), new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.CENTER));
        frame.addView(mark, new FrameLayout.LayoutParams(
                dp(36), dp(36), Gravity.CENTER));
        frame.setContentDescription(description);
        frame.setOnClickListener(view -> action.run());
        ripple(frame);
        return frame;
    }

    /**
     * Wraps the current background as the ripple content, so it must run after that background is
     * set.
     */
    private void ripple(View view) {
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x14174f46), view.getBackground(), null));
        view.setFocusable(true);
    }

    private TextView statusPill(String value) {
        int foreground = GREEN;
        int background = SOFT;
        if (value.equals("review")) {
            foreground = 0xff8a6a2f;
            background = 0xfffaf4e8;
        } else if (value.equals("planned") || value.equals("todo")) {
            foreground = MUTED;
            background = 0xfff0f3f5;
        } else if (value.equals("on_hold")) {
            foreground = DANGER;
            background = 0xfffbeef0;
        }
        TextView pill = text(status(value), 12, foreground, true);
        pill.setPadding(dp(8), dp(3), dp(8), dp(3));
        pill.setMaxLines(1);
        pill.setBackground(shape(background, 16, background));
        return pill;
    }

    /**
     * Card with no padding that clips children to its outline, so rows and dividers follow its
     * rounded corners.
     */
    private LinearLayout menuGroup() {
        LinearLayout group = card(WHITE);
        group.setPadding(0, 0, 0, 0);
        group.setClipToOutline(true);
        return group;
    }

    private void menuRow(LinearLayout group, String kind, String title,
                         String subtitle, Runnable action) {
        menuRow(group, kind, title, subtitle, action, GREEN);
    }

    /**
     * Adds one menu row; rows after the first get a divider indented 66dp. A DANGER accent also
     * tints the icon background and title.
     */
    private void menuRow(LinearLayout group, String kind, String title,
                         String subtitle, Runnable action, int accent) {
        if (group.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams dividerLayout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            dividerLayout.leftMargin = dp(66);
            group.addView(divider, dividerLayout);
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(11), dp(12), dp(11));
        row.setMinimumHeight(dp(64));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(shape(accent == DANGER ? 0xfffbeef0 : SOFT,
                10, accent == DANGER ? 0xfffbeef0 : SOFT));
        icon.addView(new Icon(kind, accent), new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.CENTER));
        LinearLayout.LayoutParams iconLayout =
                new LinearLayout.LayoutParams(dp(36), dp(36));
        iconLayout.rightMargin = dp(12);
        row.addView(icon, iconLayout);
        LinearLayout labels = column();
        labels.addView(text(title, 15, accent == DANGER ? DANGER : INK, true));
        if (!subtitle.isEmpty()) labels.addView(text(subtitle, 12, MUTED, false));
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new Icon("chevron", MUTED), new LinearLayout.LayoutParams(
                dp(16), dp(16)));
        // The description joins title and subtitle, so screen readers announce both.
        row.setContentDescription(title + ". " + subtitle);
        row.setOnClickListener(view -> action.run());
        ripple(row);
        group.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Tile with an icon over a caption, used when shortcuts sit side by side.
     */
    private View quickAction(String kind, String title, Runnable action) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(8), dp(13), dp(8), dp(13));
        item.setMinimumHeight(dp(84));
        item.setBackground(shape(WHITE, 14, LINE));
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(shape(SOFT, 10, SOFT));
        icon.addView(new Icon(kind, GREEN), new FrameLayout.LayoutParams(
                dp(21), dp(21), Gravity.CENTER));
        item.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView caption = text(title, 13, INK, true);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, dp(7), 0, 0);
        item.addView(caption);
        item.setContentDescription(title);
        item.setOnClickListener(view -> action.run());
        ripple(item);
        return item;
    }

    /**
     * Equal-width tile params; all but the last tile get a 9dp right gap.
     */
    private LinearLayout.LayoutParams quickParams(boolean rightGap) {
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.rightMargin = rightGap ? dp(9) : 0;
        return layout;
    }

    /**
     * Date field that opens a picker instead of the keyboard; an unparsable value starts the
     * picker at today, and the pick is written back zero-padded as year, month and day.
     */
    private EditText dateField(LinearLayout parent, String label, String initial) {
        parent.addView(text(label, 13, MUTED, true));
        EditText input = field("YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME, initial);
        input.setFocusable(false);
        input.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            try {
                String[] parts = input.getText().toString().split("-");
                // Calendar months count from 0, so the stored month is reduced by one here and
                // raised by one on output.
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {}
            new DatePickerDialog(this, (picker, year, month, day) ->
                    input.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        parent.addView(input);
        return input;
    }

    /**
     * Scroll wrapper so tall dialog forms stay reachable.
     */
    private ScrollView wrap(View child) { ScrollView view = new ScrollView(this); view.addView(child); return view; }

    private void section(String value) { content.addView(text(value, 18, INK, true)); gap(8); }
    private void copy(String value) { content.addView(text(value, 14, MUTED, false)); gap(8); }
    private void gap(int height) { gap(content, height); }
    /**
     * Spacer of the given height in dp and 1 pixel wide.
     */
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    private void empty(String title, String body) { LinearLayout box = card(WHITE); box.addView(text(title, 17, INK, true)); box.addView(text(body, 14, MUTED, false)); content.addView(box); }
    private void loading(String label) { loading(content, label); }
    /**
     * Spinner row with a caption; callers remove it when their data arrives.
     */
    private void loading(LinearLayout parent, String label) { LinearLayout row = new LinearLayout(this); row.setPadding(0, dp(24), 0, dp(24)); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(28), dp(28))); TextView caption = text(label, 15, MUTED, false); caption.setPadding(dp(12), 0, 0, 0); row.addView(caption); parent.addView(row); }
    /**
     * Stat card; the first one in a row gets a 10dp right margin to separate the pair.
     */
    private void stat(LinearLayout parent, String label, String value) { LinearLayout box = card(WHITE); box.setPadding(dp(15), dp(13), dp(15), dp(13)); box.addView(text(value, 27, INK, true)); box.addView(text(label, 12, MUTED, false)); box.setContentDescription(label + ": " + value); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); layout.rightMargin = parent.getChildCount() == 0 ? dp(10) : 0; parent.addView(box, layout); }
    /**
     * The label shows the raw value while the bar clamps it: 120 gives a full bar labeled 120%.
     */
    private void progress(LinearLayout parent, int value) { LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(text("Progres", 12, MUTED, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(text(value + "%", 13, GREEN, true)); parent.addView(top); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress(Math.max(0, Math.min(100, value))); bar.setProgressTintList(ColorStateList.valueOf(GREEN)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE)); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)); layout.topMargin = dp(5); layout.bottomMargin = dp(9); parent.addView(bar, layout); }

    /**
     * Builds an object from alternating keys and values; a trailing key without a value is
     * dropped, so json("a", 1, "b") gives {"a":1}.
     */
    private static JSONObject json(Object... pairs) { JSONObject object = new JSONObject(); for (int i = 0; i + 1 < pairs.length; i += 2) put(object, String.valueOf(pairs[i]), pairs[i + 1]); return object; }
    private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) {} }
    /**
     * Missing or non-object entries yield a new empty object that is not attached to root, so
     * writes to it are lost.
     */
    private static JSONObject object(JSONObject root, String name) { JSONObject value = root.optJSONObject(name); return value == null ? new JSONObject() : value; }
    private static JSONArray array(JSONObject root, String name) { JSONArray value = root.optJSONArray(name); return value == null ? new JSONArray() : value; }
    /**
     * Position of value, or 0 when absent.
     */
    private static int index(String[] values, String value) { for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i; return 0; }
    /**
     * Form-encodes for URLs, so a space becomes +; a failure yields an empty string.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception error) { return ""; } }
    /**
     * Formats API dates for display in Indonesian: date-only text as day, short month and year,
     * timestamps with the time of day; null, empty or the text null give the not-set label, and
     * unparsable text is returned unchanged.
     */
    private static String date(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return "Belum ditentukan";
        try {
            Locale indonesian = new Locale("id", "ID");
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) return new SimpleDateFormat("dd MMM yyyy", indonesian).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value));
            // Trim fractional seconds to milliseconds so SimpleDateFormat can parse them.
            String normalized = value.replaceFirst("(\\.\\d{3})\\d+", "$1");
            Date parsed = null;
            // Tries the pattern with milliseconds first, then the one without.
            for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
                try { parsed = new SimpleDateFormat(pattern, Locale.US).parse(normalized); break; }
                catch (ParseException ignored) {}
            }
            if (parsed == null) return value;
            return new SimpleDateFormat("dd MMM yyyy, HH:mm", indonesian).format(parsed);
        } catch (Exception error) { return value; }
    }
    /**
     * Any role other than admin or staff is labeled Client.
     */
    private static String roleLabel(String value) { return value.equals("admin") ? "Admin" : value.equals("staff") ? "Staf" : "Client"; }
    /**
     * Maps status codes to Indonesian labels; unknown codes are shown as they are.
     */
    private static String status(String value) { switch (value) { case "review": return "Dalam review"; case "completed": return "Selesai"; case "active": return "Berjalan"; case "planned": return "Direncanakan"; case "on_hold": return "Ditunda"; case "progress": return "Dikerjakan"; case "done": return "Selesai"; case "todo": return "Belum dimulai"; case "open": return "Aktif"; case "closed": return "Ditutup"; case "draft": return "Draft"; case "published": return "Dipublikasikan"; default: return value; } }
}
