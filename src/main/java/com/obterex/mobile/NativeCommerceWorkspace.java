/*
 * Runs a native set of screens for browsing a service catalogue, drafting and submitting a
 * purchase order, and reading order history and order detail. Each screen is built by clearing the
 * supplied container and rebuilding its views. A string mode records the current screen, and show,
 * saveState and restoreState use it with the draft, the locked pending payload and the list
 * filters to bring that screen back later. Each rendered screen raises a generation counter, and
 * every asynchronous reply checks it through valid() plus its own per-request epoch, so replies
 * that arrive after navigation or close are dropped. Submitting takes two steps: preflight
 * re-reads the catalogue and compares a SHA-256 fingerprint of the chosen service and package with
 * the one the user accepted, then sendPending posts a payload whose idempotency key stays locked
 * until a server answer settles it.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields rather than in views, so the same instance can be closed and
 * shown again and still resume the same mode, draft and filters.
 */
public final class NativeCommerceWorkspace {
    /**
     * Receives an API path and a suggested file name. renderOrder passes the PDF endpoint of the
     * order on screen, and it disables the PDF button when no opener was supplied.
     */
    public interface DocumentOpener {
        void open(String apiPath, String downloadName);
    }

    private static final int INK = 0xff172b35;
    private static final int MUTED = 0xff5f707a;
    private static final int PRIMARY = 0xff174f46;
    private static final int DANGER = 0xffb94d52;
    private static final int WHITE = 0xffffffff;
    private static final int SOFT = 0xffecf4f1;
    /**
     * STATUS_VALUES and STATUS_LABELS are parallel arrays, so index i of one matches index i of
     * the other. Index 0 is the empty "all statuses" filter value, which statusLabel skips by
     * requiring an index above zero.
     */
    private static final String[] STATUS_VALUES = {"", "submitted", "review", "approved", "rejected", "cancelled"};
    private static final String[] STATUS_LABELS = {
            "Semua status", "Diajukan", "Dalam review", "Disetujui", "Ditolak", "Dibatalkan"
    };

    private final Activity activity;
    private final ApiClient api;
    private final LinearLayout container;
    private final Runnable back;
    private final String role;
    private final String ownerEmail;
    private final DocumentOpener documents;
    /**
     * Fields of the form on screen, keyed by draft property. captureDraft copies their text back
     * into draft, and screen() clears the map so fields from a discarded screen cannot overwrite a
     * newer draft. A LinkedHashMap keeps the fields in the order the form added them.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();

    private LinearLayout root;
    private LinearLayout body;
    private TextView feedback;
    private TextView totalPreview;
    private TextView canonicalNotice;
    private Spinner packageInput;
    private Button submitButton;
    private Button reviewButton;
    /**
     * Back action of the screen on display. handleBack runs it, and a null value makes handleBack
     * return false so the host handles back itself.
     */
    private Runnable visibleBack;

    /**
     * Last catalogue accepted by acceptCatalogue. It stays empty until the first valid response,
     * and renderCatalogueRows and updateCanonicalNotice use that emptiness to tell "still loading"
     * from "nothing found".
     */
    private JSONArray catalogue = new JSONArray();
    private JSONObject selectedService = new JSONObject();
    /**
     * Copy of the draft's service. acceptCatalogue refreshes it whenever the new catalogue still
     * contains the slug, and formService falls back to it when the live catalogue lacks that
     * service.
     */
    private JSONObject draftService = new JSONObject();
    /**
     * Snapshot built by selection() for the package the user last accepted. acceptedFingerprint is
     * its hash, and preflight and updateCanonicalNotice compare the live catalogue against that
     * hash.
     */
    private JSONObject acceptedSelection = new JSONObject();
    private JSONObject draft = new JSONObject();
    /**
     * Validated payload with an idempotency key, created just before the first POST and kept until
     * a server answer settles it. While it is non-null the form is locked, and each retry resends
     * this same object.
     */
    private JSONObject pendingPayload;
    private JSONObject orderPage = new JSONObject();
    private JSONObject orderDetail = new JSONObject();

    private EditText catalogueSearch;
    private EditText orderSearch;
    private LinearLayout catalogueList;
    /**
     * Revision of the last accepted catalogue. loadCatalogue compares the old and new values to
     * decide whether the catalogue or service screen has to be redrawn.
     */
    private String revision = "";

    private String mode = "catalogue";
    private String currentServiceSlug = "";
    private String selectedPackageName = "";
    private String currentOrderId = "";
    private String acceptedFingerprint = "";
    private String query = "";
    private String status = "";
    private String catalogueQuery = "";
    private String notice = "";
    private int page = 1;
    /**
     * Raised by screen() and close(). Replies and posted runnables capture the value when they
     * start, and valid() rejects them once the value has moved on.
     */
    private int generation;
    private boolean closed;
    private boolean restored;
    private boolean submitting;
    private boolean checkingCatalogue;
    private boolean catalogueLoading;
    private boolean ordersLoading;
    private boolean detailLoading;
    private boolean catalogueReady;
    /**
     * True when a POST may have reached the server without a clear answer. sendPending uses it to
     * keep the idempotency key even after a 4xx reply.
     */
    private boolean pendingUncertain;
    /**
     * Per-request counters. Each new request raises its epoch, and a reply is handled only while
     * its captured value is still current, so an older, slower reply cannot overwrite a newer one.
     */
    private long catalogueRequestEpoch;
    private long orderReadEpoch;
    private long detailReadEpoch;

    /**
     * A null role becomes "visitor". The owner email is trimmed and lower-cased so that
     * restoreState and matchesPending compare it without regard to case or surrounding spaces.
     */
    public NativeCommerceWorkspace(Activity activity, ApiClient api, LinearLayout container,
                                   Runnable back, String role, String ownerEmail, DocumentOpener documents) {
        this.activity = activity;
        this.api = api;
        this.container = container;
        this.back = back;
        this.role = role == null ? "visitor" : role;
        this.ownerEmail = normalize(ownerEmail);
        this.documents = documents;
    }

    /**
     * Resumes the screen recorded in mode. The form resumes only when there is a draft or a
     * pending payload, the service screen only when a service was stored, and detail only with an
     * order id. Every other case falls back to the catalogue. The form and service screens draw
     * from stored copies first and then refresh the catalogue in the background with keepVisible
     * set.
     */
    public void show() {
        closed = false;
        restored = false;
        if (mode.equals("form") && (draft.length() > 0 || pendingPayload != null)) {
            renderForm();
            loadCatalogue(true, null);
        } else if (mode.equals("service") && selectedService.length() > 0) {
            renderService(selectedService);
            loadCatalogue(true, null);
        } else if (mode.equals("detail") && !currentOrderId.isEmpty()) {
            loadOrder(currentOrderId, false);
        } else if (mode.equals("orders")) {
            loadOrders(false);
        } else {
            showCatalogue();
        }
    }

    /**
     * Explicit entry to the catalogue. It draws the screen at once, so the list shows its loading
     * text until the foreground request answers.
     */
    public void showCatalogue() {
        closed = false;
        restored = false;
        mode = "catalogue";
        renderCatalogue();
        loadCatalogue(false, null);
    }

    public void showOrder(String orderId) {
        closed = false;
        restored = false;
        loadOrder(orderId, false);
    }

    /**
     * Opening history from outside always starts at page 1, but it keeps the current text and
     * status filters.
     */
    public void showOrders() {
        closed = false;
        restored = false;
        page = 1;
        mode = "orders";
        loadOrders(false);
    }

    /**
     * Returns false when the workspace is closed or the screen has no back action, so the caller
     * can handle back. The draft is captured before the back action runs, so typed values survive
     * whatever screen comes next.
     */
    public boolean handleBack() {
        if (closed || visibleBack == null) return false;
        captureDraft();
        visibleBack.run();
        return true;
    }

    /**
     * Background refresh. Orders and detail pass silent=true so the visible screen stays up unless
     * the data changed, and every other mode reloads the catalogue with keepVisible set.
     */
    public void refreshReadOnly() {
        if (closed) return;
        captureDraft();
        if (mode.equals("orders")) loadOrders(true);
        else if (mode.equals("detail") && !currentOrderId.isEmpty()) loadOrder(currentOrderId, true);
        else loadCatalogue(true, null);
    }

    /**
     * Drops every in-flight reply by raising generation and all three epochs, and clears the
     * loading flags so a later show() can start fresh requests. A POST still in flight is marked
     * uncertain because its outcome will not be observed here. The pending payload itself is kept
     * for a retry.
     */
    public void close() {
        captureDraft();
        closed = true;
        generation++;
        orderReadEpoch++;
        detailReadEpoch++;
        catalogueRequestEpoch++;
        catalogueLoading = false;
        ordersLoading = false;
        detailLoading = false;
        checkingCatalogue = false;
        if (submitting) pendingUncertain = true;
        submitting = false;
        inputs.clear();
    }

    /**
     * Writes every field that restoreState reads under commerce.* keys. A missing pending payload
     * is stored as an empty string, and "uncertain" is stored as true while a POST is in flight.
     */
    public void saveState(Bundle outState) {
        captureDraft();
        outState.putString("commerce.owner", ownerEmail);
        outState.putString("commerce.mode", mode);
        outState.putString("commerce.draft", draft.toString());
        outState.putString("commerce.pending", pendingPayload == null ? "" : pendingPayload.toString());
        outState.putBoolean("commerce.uncertain", pendingUncertain || submitting);
        outState.putString("commerce.service", selectedService.toString());
        outState.putString("commerce.draftService", draftService.toString());
        outState.putString("commerce.accepted", acceptedSelection.toString());
        outState.putString("commerce.fingerprint", acceptedFingerprint);
        outState.putString("commerce.revision", revision);
        outState.putString("commerce.slug", currentServiceSlug);
        outState.putString("commerce.package", selectedPackageName);
        outState.putString("commerce.order", currentOrderId);
        outState.putString("commerce.query", query);
        outState.putString("commerce.status", status);
        outState.putString("commerce.catalogueQuery", catalogueQuery);
        outState.putInt("commerce.page", page);
    }

    public void restoreState(Bundle saved) {
        // The bundle is ignored unless it was saved for the same normalized owner email, so a
        // draft saved for another account is not restored here.
        if (saved == null || !ownerEmail.equals(normalize(saved.getString("commerce.owner", "")))) return;
        mode = saved.getString("commerce.mode", "catalogue");
        // A mode outside the five known screens falls back to the catalogue, so show() never meets
        // an unknown value.
        if (!mode.matches("catalogue|service|form|orders|detail")) mode = "catalogue";
        draft = parse(saved.getString("commerce.draft", "{}"));
        String savedPending = saved.getString("commerce.pending", "");
        pendingPayload = savedPending.isEmpty() ? null : parse(savedPending);
        // A restored pending payload is dropped unless its idempotencyKey has 16 to 100 characters
        // from letters, digits, '_' or '-'. The 36-character UUID text made by preflight passes
        // this check.
        if (pendingPayload != null && !pendingPayload.optString("idempotencyKey").matches("[A-Za-z0-9_-]{16,100}")) {
            pendingPayload = null;
        }
        // When the flag is missing, uncertain defaults to true, which errs toward keeping the key
        // on the next 4xx. Without a pending payload it is always false.
        pendingUncertain = pendingPayload != null && saved.getBoolean("commerce.uncertain", true);
        selectedService = parse(saved.getString("commerce.service", "{}"));
        draftService = parse(saved.getString("commerce.draftService", "{}"));
        acceptedSelection = parse(saved.getString("commerce.accepted", "{}"));
        acceptedFingerprint = saved.getString("commerce.fingerprint", "");
        revision = saved.getString("commerce.revision", "");
        currentServiceSlug = saved.getString("commerce.slug", "");
        selectedPackageName = saved.getString("commerce.package", "");
        currentOrderId = saved.getString("commerce.order", "");
        query = saved.getString("commerce.query", "");
        status = saved.getString("commerce.status", "");
        if (indexOf(STATUS_VALUES, status) < 0) status = "";
        catalogueQuery = saved.getString("commerce.catalogueQuery", "");
        // Clamps the saved page to between 1 and 1,000,000 before it goes into the orders URL.
        page = Math.max(1, Math.min(1_000_000, saved.getInt("commerce.page", 1)));
        restored = true;
    }

    /**
     * Starts a new screen. It saves the draft from the old fields, raises generation so replies
     * and posted runnables of the previous screen are ignored, clears every cached view reference,
     * and then builds root with an optional back button, a title and an empty body.
     */
    private void screen(String title, Runnable backAction) {
        // This must run before inputs.clear(), otherwise edits on the outgoing form would be lost.
        captureDraft();
        generation++;
        inputs.clear();
        packageInput = null;
        feedback = null;
        totalPreview = null;
        canonicalNotice = null;
        submitButton = null;
        reviewButton = null;
        catalogueSearch = null;
        orderSearch = null;
        catalogueList = null;
        visibleBack = backAction;
        container.removeAllViews();
        root = NativeUi.column(activity);
        container.addView(root, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (backAction != null) root.addView(NativeUi.smallButton(activity, "Kembali", backAction));
        root.addView(text(title, 22, INK, true));
        body = NativeUi.column(activity);
        root.addView(body);
        int token = generation;
        ScrollView outer = outerScroll();
        // The scroll to the top is posted and checked against the token, so it does nothing if
        // another screen replaced this one first.
        if (outer != null) container.post(() -> {
            if (valid(token)) outer.scrollTo(0, 0);
        });
    }

    /**
     * Views may be touched only while this instance is open, no newer screen has been drawn, the
     * activity is neither finishing nor destroyed, and the root built for this screen is still the
     * container's child.
     */
    private boolean valid(int token) {
        return !closed && token == generation && !activity.isFinishing() && !activity.isDestroyed()
                && root != null && root.getParent() == container;
    }

    /**
     * Draws the two tabs at the top of the catalogue and history screens. The flag picks which
     * button gets true as its last argument, and tapping either tab resets mode and starts a
     * foreground load. The history tab also resets to page 1.
     */
    private void tabs(boolean orders) {
        ButtonRow row = ButtonRow.in(body);
        Button catalogueTab = NativeUi.button(activity, "Daftar jasa", () -> {
            mode = "catalogue";
            renderCatalogue();
            loadCatalogue(false, null);
        }, !orders);
        Button historyTab = NativeUi.button(activity, "Riwayat PO", () -> {
            mode = "orders";
            page = 1;
            loadOrders(false);
        }, orders);
        row.addView(catalogueTab);
        row.addView(historyTab);
        gap(body, 8);
    }

    /**
     * Shown only while a pending payload exists. Its button leads to the locked form, where the
     * user can check history or resend the same payload.
     */
    private void pendingBanner() {
        if (pendingPayload == null) return;
        LinearLayout card = card();
        card.addView(text("Pengajuan perlu diperiksa", 16, INK, true));
        card.addView(text("Pengajuan sebelumnya belum terkonfirmasi. Periksa riwayat PO atau lanjutkan pengajuan yang sama.", 14, MUTED, false));
        card.addView(NativeUi.smallButton(activity, "Buka pengajuan", this::renderForm));
        body.addView(card);
    }

    private void draftBanner() {
        // A pending payload takes precedence over an ordinary draft, so at most one of the two
        // banners appears.
        if (pendingPayload != null) { pendingBanner(); return; }
        if (draft.length() == 0) return;
        LinearLayout card = card();
        card.addView(text("Draft Purchase Order", 16, INK, true));
        card.addView(text(clean(draft, "packageName"), 14, MUTED, false));
        card.addView(NativeUi.smallButton(activity, "Lanjutkan draft", this::renderForm));
        body.addView(card);
    }

    /**
     * The search field is seeded with catalogueQuery, and each keystroke stores the text and
     * filters the in-memory list with no network call. Rows go into the separate catalogueList, so
     * typing never rebuilds the search field itself.
     */
    private void renderCatalogue() {
        mode = "catalogue";
        screen("Jasa Radiant", back);
        tabs(false);
        body.addView(text("Pilihan jasa dan informasi harga mengikuti katalog website Radiant.", 14, MUTED, false));
        gap(body, 10);
        draftBanner();
        catalogueSearch = NativeUi.field(activity, "Cari jasa", InputType.TYPE_CLASS_TEXT, catalogueQuery);
        catalogueSearch.setContentDescription("Cari jasa Radiant");
        body.addView(catalogueSearch);
        catalogueList = NativeUi.column(activity);
        body.addView(catalogueList);
        catalogueSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                catalogueQuery = s.toString();
                renderCatalogueRows();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        renderCatalogueRows();
    }

    /**
     * Filters the loaded catalogue by case-insensitive substring. An empty or blank query matches
     * every service because every string contains "". For example, " Audit " becomes "audit" and
     * matches a service whose title contains "Audit".
     */
    private void renderCatalogueRows() {
        if (catalogueList == null) return;
        catalogueList.removeAllViews();
        String needle = catalogueQuery.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int index = 0; index < catalogue.length(); index++) {
            JSONObject service = catalogue.optJSONObject(index);
            if (service == null) continue;
            // Tags are matched through JSONArray.toString, so the searched text also holds the
            // array's brackets, quotes and commas.
            String searchable = (clean(service, "title") + " " + clean(service, "shortTitle") + " " + array(service, "tags").toString())
                    .toLowerCase(Locale.ROOT);
            if (!searchable.contains(needle)) continue;
            shown++;
            LinearLayout card = card();
            card.addView(text(clean(service, "title"), 17, INK, true));
            card.addView(text(clean(service, "description"), 14, MUTED, false));
            gap(card, 8);
            card.addView(text(clean(service, "priceRange"), 16, PRIMARY, true));
            card.addView(text("Estimasi durasi: " + clean(service, "duration"), 13, MUTED, false));
            card.addView(NativeUi.smallButton(activity, "Lihat jasa", () -> renderService(service)));
            catalogueList.addView(card);
        }
        if (shown == 0) {
            // Picks one of three messages: no services and a catalogue already accepted, no
            // services and none accepted yet (still loading), or services present but all filtered
            // out.
            catalogueList.addView(text(catalogue.length() == 0 ? (catalogueReady ? "Belum ada jasa yang tersedia." : "Memuat daftar jasa…") : "Jasa tidak ditemukan. Coba kata pencarian lain.", 15, MUTED, false));
        }
        // notice carries the last catalogue error or preflight message, and it is added below the
        // rows so it stays visible while the user filters.
        if (!notice.isEmpty()) catalogueList.addView(text(notice, 14, DANGER, false));
    }

    /**
     * Stores the slug and a copy of the service so show() and loadCatalogue can draw this screen
     * again after a restore or a catalogue change. Back returns to the catalogue. Each package
     * gets its own order button, and a discussionOnly package shows a note in place of a price.
     */
    private void renderService(JSONObject service) {
        mode = "service";
        currentServiceSlug = clean(service, "slug");
        selectedService = copy(service);
        screen(clean(service, "shortTitle").isEmpty() ? "Detail jasa" : clean(service, "shortTitle"), this::renderCatalogue);
        body.addView(text(clean(service, "title"), 20, INK, true));
        body.addView(text(clean(service, "description"), 15, MUTED, false));
        feedback = text("", 14, DANGER, false);
        body.addView(feedback);
        gap(body, 10);
        LinearLayout price = card();
        price.addView(text(clean(service, "priceRange"), 21, PRIMARY, true));
        price.addView(text("Estimasi durasi: " + clean(service, "duration"), 14, MUTED, false));
        price.addView(text(clean(service, "priceNote"), 14, MUTED, false));
        body.addView(price);

        section("Paket jasa");
        JSONArray packages = array(service, "packages");
        if (packages.length() == 0) {
            body.addView(text("Paket belum tersedia. Muat ulang daftar jasa.", 15, MUTED, false));
        }
        for (int index = 0; index < packages.length(); index++) {
            JSONObject item = packages.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = card();
            card.addView(text(clean(item, "label"), 17, INK, true));
            card.addView(text(item.optBoolean("discussionOnly") ? "Nilai jasa setelah diskusi" : rupiah(item.optLong("basePrice")) + " · estimasi awal", 15, PRIMARY, true));
            card.addView(text(clean(item, "duration"), 13, MUTED, false));
            card.addView(text(clean(item, "note"), 14, MUTED, false));
            card.addView(NativeUi.button(activity, "Buat Purchase Order", () -> startOrder(service, item), true));
            body.addView(card);
        }
        if (!clean(service, "suitableFor").isEmpty()) {
            section("Sesuai untuk");
            body.addView(text(clean(service, "suitableFor"), 15, MUTED, false));
        }
        listSection("Cakupan pekerjaan", array(service, "coverage"));
        listSection("Data awal", array(service, "initialData"));
        listSection("Hasil pekerjaan", array(service, "outputs"));
    }

    /**
     * Checks run in a fixed order. A pending payload blocks any new order and opens the locked
     * form. A draft for the same service and package is resumed. A draft for anything else is
     * replaced only after the user confirms in a dialog.
     */
    private void startOrder(JSONObject service, JSONObject option) {
        captureDraft();
        if (pendingPayload != null) {
            notice = "Selesaikan pemeriksaan pengajuan sebelumnya sebelum membuat PO baru.";
            renderForm();
            return;
        }
        if (draft.length() > 0) {
            if (clean(draft, "serviceSlug").equals(clean(service, "slug")) && clean(draft, "packageName").equals(clean(option, "label"))) {
                renderForm();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Buka draft PO baru?")
                    .setMessage("Draft yang belum dikirim akan diganti dengan paket yang dipilih.")
                    .setNegativeButton("Batal", null)
                    .setPositiveButton("Buka draft baru", (dialog, which) -> newDraft(service, option)).show();
            return;
        }
        newDraft(service, option);
    }

    /**
     * The current selection becomes the fingerprint baseline here, so the user has implicitly
     * accepted the package data as it was displayed. Admins start with an empty client email, and
     * other roles get their own. Scope is filled from the coverage list joined with "; ". Subtotal
     * is filled only when basePrice is above zero, tax starts at "0", and the start date comes
     * from defaultStartDate.
     */
    private void newDraft(JSONObject service, JSONObject option) {
        // renderForm calls captureDraft first, so without this the fields of an older form would
        // write their text over the new draft's values.
        inputs.clear();
        selectedService = copy(service);
        draftService = copy(service);
        currentServiceSlug = clean(service, "slug");
        selectedPackageName = clean(option, "label");
        acceptedSelection = selection(service, option);
        acceptedFingerprint = fingerprint(acceptedSelection);
        draft = json(
                "serviceSlug", currentServiceSlug,
                "packageName", selectedPackageName,
                "clientEmail", role.equals("admin") ? "" : ownerEmail,
                "clientName", "", "clientCompany", "", "clientPhone", "", "clientAddress", "",
                "scope", join(array(service, "coverage")),
                "subtotal", option.optLong("basePrice") > 0 ? String.valueOf(option.optLong("basePrice")) : "",
                "taxPercent", "0", "targetStartDate", defaultStartDate(), "notes", "");
        notice = "";
        pendingUncertain = false;
        renderForm();
    }

    /**
     * With nothing to edit it falls back to the catalogue. With only a pending payload, draft is
     * rebuilt from that payload so the locked fields show exactly what was or will be sent.
     */
    private void renderForm() {
        captureDraft();
        if (draft.length() == 0 && pendingPayload == null) {
            mode = "catalogue";
            renderCatalogue();
            return;
        }
        if (draft.length() == 0 && pendingPayload != null) draft = copy(pendingPayload);
        mode = "form";
        screen("Purchase Order", this::renderCatalogue);
        JSONObject service = formService();
        JSONObject selected = findPackage(service, clean(draft, "packageName"));
        JSONArray packages = array(service, "packages");
        body.addView(text(clean(service, "title"), 18, INK, true));
        body.addView(text("Nilai dan ruang lingkup PO tetap melalui verifikasi serta persetujuan kedua pihak.", 14, MUTED, false));
        gap(body, 8);

        LinearLayout packageCard = card();
        packageCard.addView(text("Paket jasa", 13, INK, true));
        // When the draft's package is missing from the current list, a first entry "<name> · tidak
        // tersedia" is inserted, and offset shifts the real packages by one. For example, three
        // packages and a missing choice give four labels, with package i at position i+1. The
        // array always has at least one slot.
        String[] packageLabels = new String[Math.max(1, packages.length() + (selected == null ? 1 : 0))];
        int selectedIndex = 0;
        final int offset = selected == null ? 1 : 0;
        if (selected == null) {
            packageLabels[0] = clean(draft, "packageName") + " · tidak tersedia";
        }
        for (int index = 0; index < packages.length(); index++) {
            String label = clean(packages.optJSONObject(index), "label");
            packageLabels[index + offset] = label;
            if (label.equals(clean(draft, "packageName"))) selectedIndex = index + offset;
        }
        packageInput = NativeUi.spinner(activity, packageLabels);
        packageInput.setSelection(selectedIndex);
        // The spinner is locked while a pending payload exists and when the service has no
        // packages.
        packageInput.setEnabled(pendingPayload == null && packages.length() > 0);
        packageCard.addView(packageInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        packageCard.addView(text(selected == null ? "Paket perlu diperiksa melalui katalog terbaru."
                : clean(selected, "duration"), 13, MUTED, false));
        if (selected != null) {
            packageCard.addView(text(selected.optBoolean("discussionOnly") ? "Nilai jasa diisi setelah diskusi."
                    : "Harga awal katalog: " + rupiah(selected.optLong("basePrice")), 14, PRIMARY, true));
            packageCard.addView(text(clean(selected, "note"), 14, MUTED, false));
        }
        body.addView(packageCard);
        // A spinner reports its first selection once it is laid out. The flag swallows that first
        // callback so the initial setSelection is not taken as a user change.
        boolean[] suppressInitial = {true};
        packageInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressInitial[0]) { suppressInitial[0] = false; return; }
                int packageIndex = position - offset;
                // Ignores the placeholder position, any out-of-range index, and every change while
                // the payload is locked.
                if (pendingPayload != null || packageIndex < 0 || packageIndex >= packages.length()) return;
                JSONObject changed = packages.optJSONObject(packageIndex);
                if (changed == null || clean(changed, "label").equals(clean(draft, "packageName"))) return;
                captureDraft();
                JSONObject previous = findPackage(service, clean(draft, "packageName"));
                String oldSubtotal = clean(draft, "subtotal");
                put(draft, "packageName", clean(changed, "label"));
                selectedPackageName = clean(changed, "label");
                // Jangan menimpa input yang sudah diubah pengguna secara diam-diam.
                if (oldSubtotal.isEmpty() || previous != null && oldSubtotal.equals(String.valueOf(previous.optLong("basePrice")))) {
                    // This runs only when the subtotal was empty or still equals the old package's
                    // base price. For example, an old base of 5000000 with subtotal "5000000"
                    // takes the new base, while a typed 4500000 is kept. A new base of 0 or less
                    // clears the field.
                    String base = changed.optLong("basePrice") > 0 ? String.valueOf(changed.optLong("basePrice")) : "";
                    put(draft, "subtotal", base);
                    if (inputs.get("subtotal") != null) inputs.get("subtotal").setText(base);
                }
                // Choosing a package in the form counts as accepting its catalogue data as shown,
                // so the fingerprint baseline moves to it before the form is redrawn.
                acceptedSelection = selection(service, changed);
                acceptedFingerprint = fingerprint(acceptedSelection);
                notice = "";
                renderForm();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        canonicalNotice = text("", 14, DANGER, false);
        body.addView(canonicalNotice);
        reviewButton = NativeUi.smallButton(activity, "Tinjau perubahan paket", this::reviewCanonicalChange);
        body.addView(reviewButton);
        // Decides right away whether the change notice and the review button are visible, based on
        // the catalogue loaded so far.
        updateCanonicalNotice();
        if (pendingPayload != null) {
            LinearLayout pending = card();
            pending.addView(text("Pengajuan belum terkonfirmasi", 16, INK, true));
            pending.addView(text("Isi pengajuan dikunci agar percobaan ulang menggunakan data dan identitas yang sama. Memuat ulang halaman tidak mengirim PO.", 14, MUTED, false));
            pending.addView(NativeUi.smallButton(activity, "Periksa riwayat PO", () -> {
                mode = "orders";
                page = 1;
                loadOrders(false);
            }));
            body.addView(pending);
        }

        LinearLayout client = card();
        // An admin may enter any client email. Other roles always use their own, which is written
        // into draft so the saved draft matches what validatedDraft sends.
        if (role.equals("admin")) {
            input(client, "clientEmail", "Email akun client", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, 1);
            client.addView(text("Gunakan email client yang sudah terdaftar pada website Radiant.", 13, MUTED, false));
        } else {
            client.addView(text("Akun client", 13, INK, true));
            client.addView(text(ownerEmail, 15, MUTED, false));
            put(draft, "clientEmail", ownerEmail);
        }
        input(client, "clientName", "Nama PIC / client", InputType.TYPE_CLASS_TEXT, 160, 1);
        input(client, "clientCompany", "Nama perusahaan", InputType.TYPE_CLASS_TEXT, 180, 1);
        input(client, "clientPhone", "Nomor telepon (opsional)", InputType.TYPE_CLASS_PHONE, 50, 1);
        EditText date = input(client, "targetStartDate", "Target mulai pekerjaan", InputType.TYPE_CLASS_DATETIME, 10, 1);
        // The field cannot take focus, so no keyboard opens and the value only comes from the date
        // picker. Clicks are ignored while the payload is locked.
        date.setFocusable(false);
        date.setOnClickListener(view -> {
            if (pendingPayload != null) return;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
            try {
                String[] parts = date.getText().toString().split("-");
                // Calendar months start at zero, hence the -1 here and the +1 when the picked date
                // is written back. Text that does not parse leaves the calendar at today's date in
                // Asia/Jakarta.
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {}
            new DatePickerDialog(activity, (picker, year, month, day) -> {
                date.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
                // The picked date goes into draft at once, without waiting for the next screen
                // change.
                captureDraft();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        input(client, "clientAddress", "Alamat perusahaan (opsional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 600, 2);
        input(client, "scope", "Ruang lingkup awal", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3000, 4);
        EditText subtotal = input(client, "subtotal", "Nilai jasa sebelum pajak (Rp)", InputType.TYPE_CLASS_NUMBER, 12, 1);
        EditText tax = input(client, "taxPercent", "Pajak (%)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 6, 1);
        input(client, "notes", "Catatan tambahan (opsional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2000, 3);
        totalPreview = text("", 20, PRIMARY, true);
        client.addView(totalPreview);
        body.addView(client);
        // Run once before the watchers are attached so the preview matches restored or prefilled
        // values.
        updateTotal();
        TextWatcher totalWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        subtotal.addTextChangedListener(totalWatcher);
        tax.addTextChangedListener(totalWatcher);

        feedback = text(notice, 14, notice.isEmpty() ? MUTED : DANGER, false);
        body.addView(feedback);
        submitButton = NativeUi.button(activity, pendingPayload == null ? "Buat Purchase Order" : "Kirim ulang pengajuan yang sama",
                () -> {
                    if (pendingPayload != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Periksa pengajuan yang sama?")
                                .setMessage("Aplikasi akan memakai identitas pengajuan sebelumnya. Jika PO sudah dibuat, server mengembalikan PO tersebut tanpa membuat duplikat.")
                                .setNegativeButton("Batal", null)
                                .setPositiveButton("Periksa / kirim ulang", (dialog, which) -> preflight(true)).show();
                    } else preflight(false);
                }, true);
        body.addView(submitButton);
        // The busy state is applied again because the form can be redrawn while a catalogue check
        // or POST is still running.
        setFormBusy(submitting || checkingCatalogue);
    }

    /**
     * Adds a label and a field bound to a draft key, caps its length, top-aligns multi-line fields
     * and locks the field while a pending payload exists. Registering it in inputs lets
     * captureDraft write its text back.
     */
    private EditText input(LinearLayout parent, String key, String label, int inputType, int maxLength, int minLines) {
        parent.addView(text(label, 13, INK, true));
        EditText view = NativeUi.field(activity, label, inputType, clean(draft, key));
        view.setText(clean(draft, key));
        view.setContentDescription(label);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (minLines > 1) {
            view.setMinLines(minLines);
            view.setGravity(Gravity.TOP);
        }
        view.setEnabled(pendingPayload == null);
        parent.addView(view);
        inputs.put(key, view);
        return view;
    }

    /**
     * Copies each registered field into draft. Keys with no field on screen keep their stored
     * values, and with no form open nothing changes.
     */
    private void captureDraft() {
        if (inputs.isEmpty()) return;
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            put(draft, entry.getKey(), entry.getValue().getText().toString());
        }
    }

    /**
     * Reads the live field text when the form is showing and falls back to the draft otherwise.
     * For example, subtotal 1000000 and tax 11 give 1100 permyriad, a tax of 110000 and a total of
     * 1110000 in rupiah. Invalid input shows a hint and no total.
     */
    private void updateTotal() {
        if (totalPreview == null) return;
        String subtotalText = inputs.containsKey("subtotal") ? inputs.get("subtotal").getText().toString()
                : clean(draft, "subtotal");
        String taxText = inputs.containsKey("taxPercent") ? inputs.get("taxPercent").getText().toString()
                : clean(draft, "taxPercent");
        try {
            long[] amounts = amounts(subtotalText, taxText);
            totalPreview.setText("Total PO  " + rupiah(amounts[0] + amounts[1]));
        } catch (IllegalArgumentException ignored) {
            totalPreview.setText("Isi nilai jasa dan pajak yang valid.");
        }
    }

    /**
     * Builds the payload first, as a copy of the pending payload on a direct resume or as the
     * validated draft, and only then fetches a fresh catalogue. This fetch shares
     * catalogueRequestEpoch with loadCatalogue, so raising it makes any background catalogue reply
     * be ignored, and checkingCatalogue stops loadCatalogue from starting another until this one
     * ends.
     */
    private void preflight(boolean directResume) {
        if (submitting || checkingCatalogue) return;
        captureDraft();
        final JSONObject payload;
        try {
            payload = directResume && pendingPayload != null ? copy(pendingPayload) : validatedDraft();
        } catch (IllegalArgumentException exception) {
            setFeedback(exception.getMessage());
            return;
        }
        checkingCatalogue = true;
        catalogueLoading = false; // invalidasi refresh katalog yang sedang terbang
        final long requestToken = ++catalogueRequestEpoch;
        setFormBusy(true);
        setFeedback("Memeriksa paket layanan terbaru…");
        int token = generation;
        api.request("GET", "/api/mobile/services", null, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                // checkingCatalogue is cleared before the screen check so a reply for a screen
                // that has gone does not leave later catalogue loads blocked.
                if (requestToken != catalogueRequestEpoch) return;
                checkingCatalogue = false;
                if (!valid(token)) return;
                if (!acceptCatalogue(response)) { setFormBusy(false); setFeedback("Katalog belum dapat dibaca. Coba kembali."); return; }
                JSONObject service = findService(clean(payload, "serviceSlug"));
                JSONObject option = findPackage(service, clean(payload, "packageName"));
                // Nothing is sent when the drafted service or package no longer exists. The draft
                // and any pending payload are kept for the user to review.
                if (service == null || option == null) {
                    setFormBusy(false);
                    setFeedback("Paket ini tidak tersedia pada katalog terbaru. Draft dipertahankan; periksa pilihan jasa.");
                    updateCanonicalNotice();
                    return;
                }
                String latestFingerprint = fingerprint(selection(service, option));
                // Any difference between the live package data and the accepted snapshot stops the
                // flow before the POST and opens the review dialog, so the user has to accept the
                // new data and submit again.
                if (!latestFingerprint.equals(acceptedFingerprint)) {
                    setFormBusy(false);
                    setFeedback("Paket layanan diperbarui. Tinjau perubahan sebelum melanjutkan. Isi draft Anda dipertahankan.");
                    updateCanonicalNotice();
                    reviewCanonicalChange();
                    return;
                }
                // The idempotency key is made only once per pending payload. Every later retry
                // resends the same key, so the server can recognise a repeat.
                if (pendingPayload == null) {
                    put(payload, "idempotencyKey", UUID.randomUUID().toString());
                    pendingPayload = copy(payload);
                    pendingUncertain = false;
                }
                sendPending();
            }

            @Override public void failure(int statusCode, String message) {
                if (requestToken != catalogueRequestEpoch) return;
                checkingCatalogue = false;
                if (!valid(token)) return;
                setFormBusy(false);
                setFeedback(message + " PO belum dikirim. Draft dipertahankan.");
            }
        });
    }

    /**
     * Non-admin users always submit their own email, whatever the draft holds. Each check throws
     * an IllegalArgumentException whose message preflight shows as feedback. Subtotal is sent as a
     * whole number and tax as permyriad divided by 100, so an entry of "11,5" becomes 1150 and
     * then 11.5.
     */
    private JSONObject validatedDraft() {
        String clientEmail = role.equals("admin") ? normalize(clean(draft, "clientEmail")) : ownerEmail;
        String clientName = clean(draft, "clientName");
        String clientCompany = clean(draft, "clientCompany");
        String scope = clean(draft, "scope");
        String targetStartDate = clean(draft, "targetStartDate");
        if (!Patterns.EMAIL_ADDRESS.matcher(clientEmail).matches() || clientEmail.length() > 254) {
            throw new IllegalArgumentException("Masukkan email akun client yang valid.");
        }
        if (clientName.length() < 2 || clientName.length() > 160
                || clientCompany.length() < 2 || clientCompany.length() > 180
                || scope.length() < 10 || scope.length() > 3000) {
            throw new IllegalArgumentException("Lengkapi nama client, perusahaan, dan ruang lingkup minimal 10 karakter.");
        }
        // Any IllegalArgumentException from GanttDateModel.parseDay counts as an invalid start
        // date.
        try { GanttDateModel.parseDay(targetStartDate); }
        catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Pilih tanggal target mulai yang valid."); }
        if (clean(draft, "clientPhone").length() > 50
                || clean(draft, "clientAddress").length() > 600
                || clean(draft, "notes").length() > 2000) {
            throw new IllegalArgumentException("Periksa panjang telepon, alamat, dan catatan PO.");
        }
        long[] amounts = amounts(clean(draft, "subtotal"), clean(draft, "taxPercent"));
        return json(
                "serviceSlug", clean(draft, "serviceSlug"),
                "packageName", clean(draft, "packageName"),
                "clientEmail", clientEmail,
                "clientName", clientName,
                "clientCompany", clientCompany,
                "clientPhone", clean(draft, "clientPhone"),
                "clientAddress", clean(draft, "clientAddress"),
                "scope", scope,
                "subtotal", amounts[0],
                "taxPercent", amounts[2] / 100.0,
                "targetStartDate", targetStartDate,
                "notes", clean(draft, "notes"));
    }

    /**
     * Returns at once when nothing is pending or a POST is already running, so double taps cannot
     * send twice.
     */
    private void sendPending() {
        if (pendingPayload == null || submitting) return;
        submitting = true;
        setFormBusy(true);
        setFeedback("Mengirim Purchase Order…");
        int token = generation;
        // Hasil dianggap belum pasti sampai server menjawab. Hanya penolakan 4xx
        // (selain 408, 409, 429) pada pengajuan yang sebelumnya pasti yang
        // melepaskan identitas pengajuan.
        final JSONObject submittedPayload = copy(pendingPayload);
        final boolean beforeUncertain = pendingUncertain;
        // Set before the request so that a close or saveState during the POST records the outcome
        // as uncertain.
        pendingUncertain = true;
        api.request("POST", "/api/purchase-orders", submittedPayload, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                // submitting is cleared before the screen check, so the flag cannot stay set after
                // the user has left the form.
                submitting = false;
                if (!valid(token)) return;
                String orderId = clean(response, "id");
                // A success with no id does not prove the order was stored, so the payload and its
                // key stay locked and the form is drawn again.
                if (orderId.isEmpty()) {
                    pendingUncertain = true;
                    setFormBusy(false);
                    setFeedback("Respons pengajuan belum lengkap. Periksa riwayat PO atau coba pengajuan yang sama.");
                    renderForm();
                    return;
                }
                // A confirmed order clears every trace of the draft and the pending payload and
                // then opens the new order's detail screen.
                pendingPayload = null;
                pendingUncertain = false;
                inputs.clear();
                draft = new JSONObject();
                acceptedSelection = new JSONObject();
                acceptedFingerprint = "";
                notice = "PO berhasil tersimpan.";
                currentOrderId = orderId;
                loadOrder(orderId, false);
            }

            @Override public void failure(int statusCode, String message) {
                submitting = false;
                if (!valid(token)) return;
                // For example, a 422 on a first, certain attempt releases the payload so the user
                // can edit it. The same 422 after an earlier uncertain attempt keeps the key,
                // because that attempt may already have created the order. A 409, 429 or 500 also
                // keeps it, marked uncertain.
                if (statusCode >= 400 && statusCode < 500 && statusCode != 408 && statusCode != 409
                        && statusCode != 429 && !beforeUncertain) {
                    pendingPayload = null;
                    pendingUncertain = false;
                } else {
                    pendingUncertain = true;
                }
                notice = message + (pendingPayload == null ? " Periksa kembali data pengajuan."
                        : " Hasil belum terkonfirmasi. Periksa riwayat atau kirim ulang pengajuan yang sama.");
                renderForm();
            }
        });
    }

    /**
     * Fields and the package spinner stay disabled while a pending payload exists whatever the
     * busy flag says. The submit and review buttons follow only the busy flag.
     */
    private void setFormBusy(boolean busy) {
        if (submitButton != null) submitButton.setEnabled(!busy);
        if (packageInput != null) packageInput.setEnabled(!busy && pendingPayload == null);
        for (EditText input : inputs.values()) input.setEnabled(!busy && pendingPayload == null);
        if (reviewButton != null) reviewButton.setEnabled(!busy);
    }

    /**
     * The message is also stored in notice, so the next renderForm shows it again. It is always
     * drawn in the danger colour.
     */
    private void setFeedback(String message) {
        notice = message == null ? "" : message;
        if (feedback != null) {
            feedback.setText(notice);
            feedback.setTextColor(DANGER);
        }
    }

    /**
     * A missing service or package counts as changed, as does any fingerprint that differs from
     * the accepted one. When changed, both the notice and the review button become visible, and
     * otherwise both are hidden.
     */
    private void updateCanonicalNotice() {
        if (canonicalNotice == null) return;
        JSONObject service = findService(clean(draft, "serviceSlug"));
        if (service == null && catalogue.length() == 0) {
            // Sebelum katalog termuat, bandingkan dengan salinan jasa milik draft.
            service = formService();
        }
        JSONObject option = findPackage(service, clean(draft, "packageName"));
        boolean changed = service == null || option == null
                || !fingerprint(selection(service, option)).equals(acceptedFingerprint);
        canonicalNotice.setText(changed
                ? "Paket katalog telah berubah atau tidak tersedia. Tinjau informasi terbaru; draft tidak diubah."
                : "");
        canonicalNotice.setVisibility(changed ? View.VISIBLE : View.GONE);
        if (reviewButton != null) reviewButton.setVisibility(changed ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the old and new base price with the latest duration and notes. Accepting moves the
     * baseline to the live selection without touching any draft value, so the user still has to
     * press submit again.
     */
    private void reviewCanonicalChange() {
        captureDraft();
        JSONObject service = findService(clean(draft, "serviceSlug"));
        JSONObject option = findPackage(service, clean(draft, "packageName"));
        if (service == null || option == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Paket tidak tersedia")
                    .setMessage("Paket draft tidak ditemukan pada katalog terbaru. Draft dan pengajuan sebelumnya dipertahankan. Periksa riwayat PO atau pilih kembali jasa setelah hasil pengajuan terkonfirmasi.")
                    .setPositiveButton("Tutup", null).show();
            return;
        }
        // Built before the dialog opens, so accepting stores exactly the data the dialog
        // displayed.
        JSONObject updated = selection(service, option);
        String message = "Paket: " + clean(option, "label")
                + "\nHarga awal sebelumnya: " + rupiah(acceptedSelection.optLong("basePrice"))
                + "\nHarga awal terbaru: " + rupiah(option.optLong("basePrice"))
                + "\nDurasi: " + clean(option, "duration")
                + "\n\n" + clean(option, "note") + "\n" + clean(service, "priceNote")
                + "\n\nNilai jasa dan ruang lingkup yang Anda isi tetap dipertahankan. Periksa kembali sebelum mengirim.";
        new AlertDialog.Builder(activity)
                .setTitle("Tinjau perubahan paket")
                .setMessage(message)
                .setNegativeButton("Kembali", null)
                .setPositiveButton("Sudah ditinjau", (dialog, which) -> {
                    acceptedSelection = updated;
                    acceptedFingerprint = fingerprint(updated);
                    notice = "Paket terbaru sudah ditinjau. Periksa draft lalu tekan tombol pengajuan untuk melanjutkan.";
                    renderForm();
                }).show();
    }

    private void loadCatalogue(boolean keepVisible, Runnable after) {
        // A background load (keepVisible) is skipped while another load is running. A foreground
        // load always starts, and its new epoch makes the older reply be ignored. No load starts
        // while preflight is checking the catalogue.
        if (closed || checkingCatalogue || keepVisible && catalogueLoading) return;
        catalogueLoading = true;
        final long requestToken = ++catalogueRequestEpoch;
        int token = generation;
        api.request("GET", "/api/mobile/services", null, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                if (requestToken != catalogueRequestEpoch) return;
                catalogueLoading = false;
                if (!valid(token)) return;
                // The old revision has to be read before acceptCatalogue overwrites it, or a
                // change could never be detected.
                String oldRevision = revision;
                if (!acceptCatalogue(response)) { catalogueFailure("Daftar jasa belum dapat dibaca."); return; }
                if (after != null) { after.run(); return; }
                // The form only updates its notice and is never redrawn here, so typing is not
                // interrupted. The catalogue list is filtered again after a foreground load or a
                // revision change. The service screen is redrawn only on a revision change, and a
                // background redraw keeps the scroll position.
                if (mode.equals("form")) {
                    updateCanonicalNotice();
                } else if (mode.equals("catalogue")) {
                    if (!keepVisible || !oldRevision.equals(revision)) renderCatalogueRows();
                } else if (mode.equals("service") && !oldRevision.equals(revision)) {
                    JSONObject refreshed = findService(currentServiceSlug);
                    if (refreshed != null) {
                        if (keepVisible) preserveScroll(() -> renderService(refreshed));
                        else renderService(refreshed);
                    } else if (feedback != null) {
                        // PO/draft tidak disentuh; pemilihan layanan baru tersedia di katalog.
                        feedback.setText("Jasa ini tidak tersedia pada katalog terbaru. Kembali ke daftar jasa untuk memilih layanan yang tersedia.");
                    }
                }
            }

            @Override public void failure(int statusCode, String message) {
                if (requestToken != catalogueRequestEpoch) return;
                catalogueLoading = false;
                if (valid(token)) catalogueFailure(message);
            }
        });
    }

    /**
     * Requires a services array and a revision of exactly 64 hex characters. Otherwise the
     * catalogue, revision and notice stay as they were. A success also refreshes draftService from
     * the new data, so the fallback copy follows the latest catalogue.
     */
    private boolean acceptCatalogue(JSONObject response) {
        JSONArray next = response.optJSONArray("services");
        String nextRevision = clean(response, "revision");
        if (next == null || !nextRevision.matches("[a-fA-F0-9]{64}")) return false;
        catalogue = next;
        catalogueReady = true;
        revision = nextRevision;
        notice = "";
        JSONObject selected = findService(clean(draft, "serviceSlug"));
        if (selected != null) draftService = copy(selected);
        return true;
    }

    /**
     * Shows the error on whichever surface the current screen has, in this order: form feedback,
     * catalogue list with a reload button, service feedback, or a plain message and reload button
     * at the end of the body.
     */
    private void catalogueFailure(String message) {
        notice = message;
        if (mode.equals("form")) {
            setFeedback(message + " Draft dipertahankan; katalog akan diperiksa kembali sebelum pengajuan.");
        } else if (catalogueList != null) {
            renderCatalogueRows();
            catalogueList.addView(NativeUi.smallButton(activity, "Muat ulang jasa", () -> loadCatalogue(false, null)));
        } else if (feedback != null) {
            feedback.setText(message);
        } else if (body != null) {
            body.addView(text(message, 14, DANGER, false));
            body.addView(NativeUi.smallButton(activity, "Muat ulang jasa", () -> loadCatalogue(false, null)));
        }
    }

    /**
     * A background refresh is skipped while another is running. A foreground load replaces the
     * screen with a loading line right away. Query and status are URL-encoded, and the page number
     * is appended as a plain integer.
     */
    private void loadOrders(boolean silent) {
        if (closed || silent && ordersLoading) return;
        captureDraft();
        mode = "orders";
        ordersLoading = true;
        final long requestToken = ++orderReadEpoch;
        if (!silent) {
            screen("Purchase Order", back);
            tabs(true);
            pendingBanner();
            body.addView(text("Memuat riwayat PO…", 15, MUTED, false));
        }
        int token = generation;
        String url = "/api/purchase-orders?q=" + encode(query) + "&status=" + encode(status) + "&page=" + page;
        api.request("GET", url, null, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                if (requestToken != orderReadEpoch) return;
                ordersLoading = false;
                if (!valid(token)) return;
                // A reply with no orders array counts as a read failure and offers a foreground
                // retry.
                if (response.optJSONArray("orders") == null) { readFailure("Riwayat PO belum dapat dibaca.", () -> loadOrders(false)); return; }
                String beforeOrders = orderPage.toString();
                orderPage = response;
                // The response is stored even when the screen is not redrawn. A background reply
                // redraws only when the data changed and the search field does not have focus, so
                // text the user is typing is not wiped.
                if (silent && (beforeOrders.equals(response.toString()) || orderSearch != null && orderSearch.hasFocus())) return;
                if (silent) preserveScroll(NativeCommerceWorkspace.this::renderOrders);
                else renderOrders();
            }

            @Override public void failure(int statusCode, String message) {
                if (requestToken != orderReadEpoch) return;
                ordersLoading = false;
                if (!valid(token)) return;
                // A background failure leaves the visible list in place and only records the
                // message.
                if (silent) notice = message;
                else readFailure(message, () -> loadOrders(false));
            }
        });
    }

    /**
     * The filters take effect only through the apply button, which resets to page 1. Paging uses
     * the page and totalPages from the server, and totalPages is at least 1, so the next button
     * disappears on the last page.
     */
    private void renderOrders() {
        mode = "orders";
        screen("Purchase Order", back);
        tabs(true);
        draftBanner();
        orderSearch = NativeUi.field(activity, "Cari nomor PO, perusahaan, atau jasa", InputType.TYPE_CLASS_TEXT, query);
        orderSearch.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        orderSearch.setContentDescription("Cari riwayat Purchase Order");
        body.addView(orderSearch);
        Spinner statusFilter = NativeUi.spinner(activity, STATUS_LABELS);
        // A status missing from STATUS_VALUES gives -1, which is clamped to the "all statuses"
        // entry.
        statusFilter.setSelection(Math.max(0, indexOf(STATUS_VALUES, status)));
        body.addView(statusFilter, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button apply = NativeUi.smallButton(activity, "Terapkan filter", () -> {
            query = orderSearch.getText().toString().trim();
            // The spinner was built from STATUS_LABELS, so its position indexes the parallel
            // STATUS_VALUES directly.
            status = STATUS_VALUES[statusFilter.getSelectedItemPosition()];
            page = 1;
            loadOrders(false);
        });
        body.addView(apply);
        int total = orderPage.optInt("total");
        int currentPage = orderPage.optInt("page", page);
        int totalPages = Math.max(1, orderPage.optInt("totalPages", 1));
        body.addView(text(total + " PO · Halaman " + currentPage + " dari " + totalPages, 13, MUTED, false));
        JSONArray orders = array(orderPage, "orders");
        if (orders.length() == 0) {
            LinearLayout empty = card();
            empty.addView(text("Belum ada Purchase Order", 17, INK, true));
            empty.addView(text("PO yang terhubung ke akun Anda akan muncul di sini.", 14, MUTED, false));
            empty.addView(NativeUi.smallButton(activity, "Pilih jasa", () -> {
                renderCatalogue();
                loadCatalogue(false, null);
            }));
            body.addView(empty);
        }
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (order == null) continue;
            LinearLayout card = card();
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(text(clean(order, "po_number"), 15, INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            top.addView(statusBadge(clean(order, "status")));
            card.addView(top);
            card.addView(text(clean(order, "service_name"), 17, INK, true));
            card.addView(text(clean(order, "client_company"), 14, MUTED, false));
            card.addView(text(rupiah(order.optLong("total_amount")), 17, PRIMARY, true));
            card.addView(text(formatDate(clean(order, "created_at")), 12, MUTED, false));
            card.addView(NativeUi.smallButton(activity, "Lihat PO", () -> loadOrder(clean(order, "id"), false)));
            body.addView(card);
        }
        ButtonRow nav = ButtonRow.in(body);
        if (currentPage > 1) nav.addView(NativeUi.smallButton(activity, "Sebelumnya", () -> { page = currentPage - 1; loadOrders(false); }));
        if (currentPage < totalPages) nav.addView(NativeUi.smallButton(activity, "Berikutnya", () -> { page = currentPage + 1; loadOrders(false); }));
    }

    /**
     * Mode and order id are stored before the request so show() can resume the detail screen even
     * if the reply never arrives. A background success redraws only when the response changed, and
     * it keeps the scroll position.
     */
    private void loadOrder(String orderId, boolean silent) {
        if (closed || silent && detailLoading) return;
        captureDraft();
        mode = "detail";
        currentOrderId = orderId;
        detailLoading = true;
        final long requestToken = ++detailReadEpoch;
        if (!silent) {
            screen("Detail PO", () -> { mode = "orders"; loadOrders(false); });
            body.addView(text("Memuat Purchase Order…", 15, MUTED, false));
        }
        int token = generation;
        api.request("GET", "/api/purchase-orders/" + encode(orderId), null, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                if (requestToken != detailReadEpoch) return;
                detailLoading = false;
                if (!valid(token)) return;
                if (response.optJSONObject("order") == null) { readFailure("Purchase Order tidak tersedia.", () -> loadOrder(orderId, false)); return; }
                String before = orderDetail.toString();
                orderDetail = response;
                if (!silent) renderOrder();
                else if (!before.equals(response.toString())) preserveScroll(NativeCommerceWorkspace.this::renderOrder);
            }

            @Override public void failure(int statusCode, String message) {
                if (requestToken != detailReadEpoch) return;
                detailLoading = false;
                if (!valid(token)) return;
                // A background failure keeps the order on screen unless the status is 401, 403 or
                // 404. In those cases the cached detail is cleared and a failure screen replaces
                // the order.
                if (silent && statusCode != 401 && statusCode != 403 && statusCode != 404) { notice = message; return; }
                orderDetail = new JSONObject();
                readFailure(message, () -> loadOrder(orderId, false));
            }
        });
    }

    private void renderOrder() {
        mode = "detail";
        screen("Detail PO", () -> { mode = "orders"; loadOrders(false); });
        // object() and array() return empty values for missing parts, so a partial response still
        // draws with blank fields and "nothing yet" messages.
        JSONObject order = object(orderDetail, "order");
        JSONObject history = object(orderDetail, "history");
        LinearLayout header = card();
        header.addView(statusBadge(clean(order, "status")));
        header.addView(text(clean(order, "po_number"), 22, INK, true));
        header.addView(text(clean(order, "service_name"), 17, INK, true));
        header.addView(text(clean(order, "package_name"), 14, MUTED, false));
        header.addView(text(formatDate(clean(order, "created_at")), 12, MUTED, false));
        body.addView(header);

        LinearLayout client = card();
        client.addView(text("Client / pemesan", 13, MUTED, true));
        client.addView(text(clean(order, "client_company"), 18, INK, true));
        client.addView(text(clean(order, "client_name"), 15, INK, false));
        client.addView(text(clean(order, "client_email"), 14, MUTED, false));
        if (!clean(order, "client_phone").isEmpty()) client.addView(text(clean(order, "client_phone"), 14, MUTED, false));
        if (!clean(order, "client_address").isEmpty()) client.addView(text(clean(order, "client_address"), 14, MUTED, false));
        body.addView(client);

        LinearLayout summary = card();
        summary.addView(text("Ringkasan PO", 17, INK, true));
        summary.addView(text("Target mulai: " + formatDate(clean(order, "target_start_date")), 14, MUTED, false));
        summary.addView(text("Subtotal: " + rupiah(order.optLong("subtotal")), 15, INK, false));
        summary.addView(text("Pajak " + clean(order, "tax_percent") + "%: " + rupiah(order.optLong("tax_amount")), 15, INK, false));
        summary.addView(text("Total  " + rupiah(order.optLong("total_amount")), 22, PRIMARY, true));
        body.addView(summary);

        NativePoTimeline.addTo(body, orderDetail.optJSONObject("timeline"));

        section("Ruang lingkup awal");
        body.addView(text(clean(order, "scope"), 15, INK, false));
        if (!clean(order, "notes").isEmpty()) {
            section("Catatan");
            body.addView(text(clean(order, "notes"), 15, MUTED, false));
        }
        if (!clean(order, "decision_note").isEmpty()) {
            section("Catatan keputusan");
            body.addView(text(clean(order, "decision_note"), 15, INK, false));
        }
        gap(body, 12);
        Button pdf = NativeUi.button(activity, "Simpan PDF Purchase Order", () -> {
            // The file name comes from the PO number with every character outside letters, digits,
            // '_' and '-' replaced by '-'. For example, "PO/0001" gives "PO-0001.pdf".
            if (documents != null) documents.open("/api/purchase-orders/" + encode(clean(order, "id")) + "/pdf",
                    safeFilename(clean(order, "po_number")) + ".pdf");
        }, true);
        pdf.setEnabled(documents != null);
        body.addView(pdf);
        body.addView(text("PO menjadi dasar verifikasi kontrak. Kontrak efektif setelah ruang lingkup, nilai, termin pembayaran, dan jadwal disetujui kedua pihak.", 13, MUTED, false));

        // Lets the user close an uncertain submission by confirming that this stored order is the
        // one they sent.
        if (matchesPending(order)) {
            LinearLayout match = card();
            match.addView(text("PO sesuai dengan isi pengajuan yang belum terkonfirmasi.", 14, INK, false));
            match.addView(NativeUi.smallButton(activity, "Tandai pengajuan ini sudah tersimpan", () ->
                    new AlertDialog.Builder(activity)
                            .setTitle("Gunakan PO ini?")
                            .setMessage("Nomor " + clean(order, "po_number") + " memiliki isi yang sama dengan pengajuan Anda. Identitas pengajuan sementara akan ditutup pada perangkat ini.")
                            .setNegativeButton("Batal", null)
                            .setPositiveButton("Sudah tersimpan", (dialog, which) -> {
                                // Clearing the pending payload releases the form lock, so new
                                // orders can be started again.
                                pendingPayload = null;
                                pendingUncertain = false;
                                draft = new JSONObject();
                                inputs.clear();
                                notice = "Pengajuan sudah dicocokkan dengan PO tersimpan.";
                                renderOrder();
                            }).show()));
            body.addView(match);
        }

        section("Riwayat keputusan");
        JSONArray decisions = array(history, "events");
        if (decisions.length() == 0) body.addView(text("Belum ada perubahan keputusan.", 14, MUTED, false));
        for (int index = 0; index < decisions.length(); index++) {
            JSONObject item = decisions.optJSONObject(index);
            if (item == null) continue;
            LinearLayout event = card();
            String from = clean(item, "from_status");
            // Shows "from · to" when the event has a previous status, and only the new status
            // otherwise.
            event.addView(text((from.isEmpty() ? "" : statusLabel(from) + " · ") + statusLabel(clean(item, "to_status")), 16, INK, true));
            event.addView(text(clean(item, "note").isEmpty() ? "Status diperbarui" : clean(item, "note"), 14, MUTED, false));
            event.addView(text(clean(item, "actor_email"), 12, MUTED, false));
            event.addView(text(formatDate(clean(item, "created_at")), 12, MUTED, false));
            body.addView(event);
        }

        section("Riwayat pengiriman email");
        JSONArray emails = array(history, "emails");
        if (emails.length() == 0) body.addView(text("Belum ada pengiriman email PO.", 14, MUTED, false));
        for (int index = 0; index < emails.length(); index++) {
            JSONObject item = emails.optJSONObject(index);
            if (item == null) continue;
            LinearLayout email = card();
            email.addView(text(emailStatus(clean(item, "status")), 16, INK, true));
            email.addView(text(clean(item, "recipient_email"), 14, MUTED, false));
            if (!clean(item, "detail").isEmpty()) email.addView(text(clean(item, "detail"), 14, MUTED, false));
            email.addView(text(formatDate(clean(item, "updated_at")), 12, MUTED, false));
            body.addView(email);
        }
    }

    /**
     * Requires a pending payload and an order whose created_by matches the owner. It then compares
     * ten trimmed text fields, camelCase payload keys against snake_case order keys, the subtotal
     * exactly, and the tax percent within 1e-7 to absorb floating-point rounding.
     */
    private boolean matchesPending(JSONObject order) {
        if (pendingPayload == null || !ownerEmail.equals(normalize(clean(order, "created_by")))) return false;
        String[][] pairs = {
                {"serviceSlug", "service_slug"}, {"packageName", "package_name"}, {"clientEmail", "client_email"},
                {"clientName", "client_name"}, {"clientCompany", "client_company"}, {"clientPhone", "client_phone"},
                {"clientAddress", "client_address"}, {"scope", "scope"}, {"targetStartDate", "target_start_date"},
                {"notes", "notes"}};
        for (String[] pair : pairs) {
            if (!clean(pendingPayload, pair[0]).equals(clean(order, pair[1]))) return false;
        }
        return pendingPayload.optLong("subtotal") == order.optLong("subtotal")
                && Math.abs(pendingPayload.optDouble("taxPercent") - order.optDouble("tax_percent")) < 0.0000001;
    }

    /**
     * Replaces the body with the message, a retry button and a link back to the catalogue. Before
     * any screen has been built there is no body, and nothing happens.
     */
    private void readFailure(String message, Runnable retry) {
        if (body == null) return;
        body.removeAllViews();
        body.addView(text(message, 15, DANGER, false));
        body.addView(NativeUi.button(activity, "Coba lagi", retry, true));
        body.addView(NativeUi.smallButton(activity, "Kembali ke jasa", () -> {
            renderCatalogue();
            loadCatalogue(false, null);
        }));
    }

    /**
     * Walks up the view parents to the nearest ScrollView and returns null when the container is
     * not inside one.
     */
    private ScrollView outerScroll() {
        ViewParent parent = container.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * screen() posts a scroll to the top while render runs. The restore is posted afterwards, so
     * it runs later and puts back the saved offsets. Its token is read after render, so it belongs
     * to the newly drawn screen.
     */
    private void preserveScroll(Runnable render) {
        ScrollView scroll = outerScroll();
        int x = scroll == null ? 0 : scroll.getScrollX();
        int y = scroll == null ? 0 : scroll.getScrollY();
        render.run();
        int token = generation;
        if (scroll != null) container.post(() -> { if (valid(token)) scroll.scrollTo(x, y); });
    }

    /**
     * Order of preference: the draft's service in the live catalogue, then the stored draft copy,
     * then the last service opened.
     */
    private JSONObject formService() {
        JSONObject current = findService(clean(draft, "serviceSlug"));
        if (current != null) return current;
        if (draftService.length() > 0) return draftService;
        return selectedService;
    }

    /**
     * Linear search by slug. It returns null while the catalogue is empty.
     */
    private JSONObject findService(String slug) {
        for (int index = 0; index < catalogue.length(); index++) {
            JSONObject service = catalogue.optJSONObject(index);
            if (service != null && clean(service, "slug").equals(slug)) return service;
        }
        return null;
    }

    /**
     * Returns the first package whose trimmed label matches, and null for a null service or no
     * match.
     */
    private static JSONObject findPackage(JSONObject service, String label) {
        if (service == null) return null;
        JSONArray packages = array(service, "packages");
        for (int index = 0; index < packages.length(); index++) {
            JSONObject option = packages.optJSONObject(index);
            if (option != null && clean(option, "label").equals(label)) return option;
        }
        return null;
    }

    /**
     * Gathers every catalogue field the user sees about a package, so a change to any of them
     * changes the fingerprint. A null option gives price 0, discussionOnly false and empty text
     * fields.
     */
    private static JSONObject selection(JSONObject service, JSONObject option) {
        return json(
                "serviceSlug", clean(service, "slug"),
                "serviceTitle", clean(service, "title"),
                "coverage", array(service, "coverage"),
                "packageLabel", clean(option, "label"),
                "basePrice", option == null ? 0L : option.optLong("basePrice"),
                "duration", clean(option, "duration"),
                "note", clean(option, "note"),
                "discussionOnly", option != null && option.optBoolean("discussionOnly"),
                "priceNote", clean(service, "priceNote"),
                "priceOption", matchingLabel(array(service, "priceOptions"), clean(option, "label")),
                "calculatorOption", matchingLabel(array(service, "calculatorOptions"), clean(option, "label")));
    }

    /**
     * Returns an empty object when no label matches, so the selection always has the same keys.
     */
    private static JSONObject matchingLabel(JSONArray values, String label) {
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null && clean(value, "label").equals(label)) return value;
        }
        return new JSONObject();
    }

    /**
     * Hashes the JSON text with SHA-256 and returns it as 64 lowercase hex characters. Any
     * difference in the text, nested entries included, gives a different hash.
     */
    private static String fingerprint(JSONObject value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : hash) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception exception) { throw new IllegalStateException("Pemeriksaan paket tidak tersedia."); }
    }

    /**
     * Returns {subtotal, tax, taxPermyriad}. Subtotal must be whole rupiah from 1 to
     * 100,000,000,000, so "1500000.5" fails longValueExact. Tax accepts a comma as the decimal
     * mark and allows at most two decimals, from 0 to 100%, so "11.125" fails intValueExact. For
     * example, 1234567 at 11% is 1234567 × 1100 / 10000 = 135802.37, rounded half-up to 135802.
     * Every failure, including empty text, becomes the same user-facing IllegalArgumentException.
     */
    private static long[] amounts(String subtotal, String taxPercent) {
        try {
            BigDecimal subtotalValue = new BigDecimal(subtotal.trim());
            long subtotalAmount = subtotalValue.longValueExact();
            if (subtotalAmount < 1 || subtotalAmount > 100_000_000_000L) throw new IllegalArgumentException();
            long taxPermyriad = new BigDecimal(taxPercent.trim().replace(',', '.')).movePointRight(2).intValueExact();
            if (taxPermyriad < 0 || taxPermyriad > 10_000) throw new IllegalArgumentException();
            BigDecimal tax = BigDecimal.valueOf(subtotalAmount).multiply(BigDecimal.valueOf(taxPermyriad))
                    .divide(BigDecimal.valueOf(10_000), 0, java.math.RoundingMode.HALF_UP);
            return new long[]{subtotalAmount, tax.longValueExact(), taxPermyriad};
        } catch (Exception exception) {
            throw new IllegalArgumentException("Nilai jasa harus Rupiah bulat (maksimal Rp100 miliar) dan pajak 0–100% dengan maksimal dua desimal.");
        }
    }

    /**
     * Fourteen days after GanttDateModel.todayWib for the current time, formatted by
     * GanttDateModel.formatDay. newDraft uses it as the first target start date.
     */
    private static String defaultStartDate() {
        return GanttDateModel.formatDay(GanttDateModel.todayWib(System.currentTimeMillis()) + 14);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null object, a missing key, a JSON null and whitespace all become "", so callers can test
     * isEmpty() without null checks.
     */
    private static String clean(JSONObject value, String key) {
        return value == null || value.isNull(key) ? "" : value.optString(key, "").trim();
    }

    private static JSONObject object(JSONObject value, String key) {
        JSONObject result = value == null ? null : value.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    private static JSONArray array(JSONObject value, String key) {
        JSONArray result = value == null ? null : value.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    /**
     * Malformed text gives an empty object, so corrupt bundle strings in restoreState fall back to
     * the defaults.
     */
    private static JSONObject parse(String value) {
        try { return new JSONObject(value); } catch (Exception exception) { return new JSONObject(); }
    }

    /**
     * Copies by serializing and parsing again, so stored copies share no nested objects with
     * catalogue entries.
     */
    private static JSONObject copy(JSONObject value) {
        return value == null ? new JSONObject() : parse(value.toString());
    }

    /**
     * Takes keys and values in alternating order. A trailing key with no value is skipped.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        for (int index = 0; index + 1 < values.length; index += 2) put(result, String.valueOf(values[index]), values[index + 1]);
        return result;
    }

    /**
     * Turns the checked JSONException, such as the one thrown for a non-finite double, into an
     * unchecked IllegalStateException.
     */
    private static void put(JSONObject value, String key, Object item) {
        try { value.put(key, item); } catch (Exception exception) { throw new IllegalStateException("Data belum dapat disiapkan."); }
    }

    private static int indexOf(String[] values, String wanted) {
        for (int index = 0; index < values.length; index++) if (values[index].equals(wanted)) return index;
        return -1;
    }

    /**
     * Skips empty entries and separates the others with "; ". An empty array gives "".
     */
    private static String join(JSONArray values) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < values.length(); index++) {
            String item = values.optString(index, "");
            if (item.isEmpty()) continue;
            if (output.length() > 0) output.append("; ");
            output.append(item);
        }
        return output.toString();
    }

    /**
     * Form-style encoding, so a space becomes '+'. An encoding failure gives "".
     */
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception exception) { return ""; }
    }

    private static String safeFilename(String value) {
        String name = value.replaceAll("[^A-Za-z0-9_-]", "-");
        return name.isEmpty() ? "Purchase-Order" : name;
    }

    /**
     * Indonesian currency format with the ",00" decimal part removed, because every amount here is
     * whole rupiah.
     */
    private static String rupiah(long amount) {
        return NumberFormat.getCurrencyInstance(new Locale("id", "ID")).format(amount).replace(",00", "");
    }

    /**
     * Index 0 (the empty filter value) and unknown codes return the code itself rather than a
     * label.
     */
    private static String statusLabel(String code) {
        int index = indexOf(STATUS_VALUES, code);
        return index > 0 ? STATUS_LABELS[index] : code;
    }

    /**
     * Unknown email status codes are shown as they are.
     */
    private static String emailStatus(String code) {
        switch (code) {
            case "accepted": return "Diterima server email";
            case "partial": return "Sebagian penerima diterima";
            case "failed": return "Ditolak server email";
            case "requested": return "Email sedang diproses";
            case "unknown": return "Perlu pemeriksaan";
            default: return code;
        }
    }

    /**
     * An empty value gives "Belum ditentukan". A bare YYYY-MM-DD is checked by parseDay and
     * formatted in UTC from its day number times MILLIS_PER_DAY, so the shown day cannot shift
     * with time zone. Timestamps are shown in Asia/Jakarta with a " WIB" suffix. Anything that
     * does not parse is returned unchanged.
     */
    static String formatDate(String iso) {
        if (iso.isEmpty()) return "Belum ditentukan";
        try {
            Locale id = new Locale("id", "ID");
            if (iso.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                GanttDateModel.parseDay(iso);
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM yyyy", id);
                dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dayFormat.format(new Date(GanttDateModel.parseDay(iso) * GanttDateModel.MILLIS_PER_DAY));
            }
            // SSS reads exactly three fractional digits, so longer fractions are cut, for example
            // ".123456Z" becomes ".123Z".
            String normalized = iso.replaceFirst("(\\.\\d{3})\\d+", "$1");
            Date parsed = null;
            // The pattern with milliseconds is tried first, then the one without. XXX accepts both
            // 'Z' and offsets such as +07:00.
            for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
                try {
                    parsed = new SimpleDateFormat(pattern, Locale.ROOT).parse(normalized);
                    if (parsed != null) break;
                } catch (Exception ignored) {}
            }
            if (parsed == null) return iso;
            SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy, HH:mm", id);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            return output.format(parsed) + " WIB";
        } catch (Exception ignored) {
            return iso;
        }
    }

    private int dp(float value) { return NativeUi.dp(activity, value); }
    /**
     * A null value is shown as empty text.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = NativeUi.text(activity, value, sp, color, bold);
        view.setText(value == null ? "" : value);
        return view;
    }
    private LinearLayout card() { return NativeUi.card(activity, WHITE); }
    private void section(String title) { gap(body, 14); body.addView(text(title, 18, INK, true)); gap(body, 6); }
    /**
     * Adds nothing, heading included, when the list is empty. Each entry becomes a bulleted line.
     */
    private void listSection(String title, JSONArray items) {
        if (items.length() == 0) return;
        section(title);
        for (int index = 0; index < items.length(); index++) body.addView(text("• " + items.optString(index, ""), 15, MUTED, false));
    }
    /**
     * A spacer view one pixel wide and heightDp tall, converted to pixels by dp().
     */
    private void gap(LinearLayout parent, int heightDp) { parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(heightDp))); }
    /**
     * "review" gets its own colours, "rejected" and "cancelled" keep the danger colours, and every
     * other code, unknown ones included, gets the primary colours.
     */
    private TextView statusBadge(String code) {
        int textColor = DANGER; int background = 0xfffbeef0;
        if (code.equals("review")) { textColor = 0xff8a6a2f; background = 0xfffaf4e8; }
        else if (!code.equals("rejected") && !code.equals("cancelled")) { textColor = PRIMARY; background = SOFT; }
        return NativeUi.badge(activity, statusLabel(code), textColor, background);
    }
}
