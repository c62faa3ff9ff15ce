/*
 * Fetches a bookkeeping snapshot from one admin endpoint, rebuilds a native view tree inside a
 * replaceable container, and hands data entry to a separate forms helper. Control runs from show,
 * a filter change or a refresh into load, which sends a GET built by path(); the success callback
 * stores the snapshot and calls render, while failure draws an error screen with retry options. A
 * monotonic request ticket and the closed flag let each callback and posted scroll restore drop
 * work that a newer load or close() has superseded. Filter state (section, month, project, source,
 * kind, page) lives in fields, survives saveState/restoreState, and any change resets the page and
 * reloads.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coordinates the native bookkeeping screen and its dialogs.
 */
public final class NativeBookkeepingWorkspace {
    /** Saves the bookkeeping report for the given month and project filters. */
    public interface Export {
        /**
         * An empty string for either argument means that filter is off, matching how render passes
         * the current month and projectId.
         */
        void save(String month, String projectId);
    }
    /**
     * path() appends the section, page and active filters to this base as query parameters.
     */
    private static final String ENDPOINT = "/api/admin/pembukuan/mobile";
    /**
     * Parallel to TITLES by index; index() falls back to 0, so an unknown key resolves to
     * "results" and its title.
     */
    private static final String[] SECTIONS = {
            "results", "journal", "taxes", "reimbursements", "allocations", "basis"
    };
    private static final String[] TITLES = {
            "Laba proyek", "Buku transaksi", "Faktur pajak", "Reimbursement", "Alokasi biaya", "Dasar pembagian"
    };
    /**
     * Parallel to SOURCE_LABELS; the leading empty entry means no source filter and is also what
     * index() falls back to for unknown values.
     */
    private static final String[] SOURCES = {"", "manual", "payroll", "reimbursement"};
    private static final String[] SOURCE_LABELS = {
            "Semua sumber", "Input manual", "Gaji karyawan", "Reimbursement"
    };
    /**
     * Parallel to KIND_LABELS with the same leading empty "all kinds" entry and fallback.
     */
    private static final String[] KINDS = {
            "", "revenue", "direct_cost", "payroll", "building", "office", "other_shared", "cash_in", "cash_out"
    };
    private static final String[] KIND_LABELS = {
            "Semua jenis", "Pendapatan proyek", "Beban langsung", "Gaji dan imbalan kerja",
            "IPL gedung", "Biaya kantor", "Biaya bersama lainnya", "Uang masuk", "Uang keluar"
    };
    /**
     * Indonesian formatting used by money, decimal and percent, which groups thousands with dots
     * and uses a decimal comma.
     */
    private static final Locale ID = new Locale("id", "ID");

    /** Receives the value chosen in a single-choice dialog. */
    private interface Selection {
        void pick(String value);
    }

    private final Activity activity;
    private final ApiClient api;
    private final LinearLayout container;
    private final Runnable back;
    private final Runnable openPayroll;
    private final Runnable openReimbursements;
    private final Export export;
    private final NativeBookkeepingForms forms;
    /**
     * Projects keyed by id in server order, rebuilt after each successful load; it drives project
     * titles, the project picker and the basis buttons.
     */
    private final LinkedHashMap<String, JSONObject> projects = new LinkedHashMap<>();

    private LinearLayout root;
    /**
     * Last successful response; render reads it without a null check, so render must only run
     * after it has been set.
     */
    private JSONObject snapshot;
    private JSONArray projectList = new JSONArray();
    /**
     * Only the most recently opened dialog is tracked here; back handling and quiet refreshes
     * consult it.
     */
    private AlertDialog picker;
    /**
     * Draft form state staged by restoreState; it is handed to forms after the next successful
     * load, and saveState writes it back while it is still pending.
     */
    private Bundle restoreForms;
    private String section = "results";
    private String month = "";
    private String projectId = "";
    private String source = "";
    private String kind = "";
    private int page = 1;
    /**
     * Ticket counter incremented by every load and by close(), so callbacks can tell whether they
     * still belong to the latest request.
     */
    private int request;
    /**
     * Horizontal offset of the tab strip, updated by its scroll listener and reapplied after each
     * render.
     */
    private int tabOffset;
    /**
     * Vertical scroll from restored state, used by the next load that does not keep the live
     * position, then reset to 0.
     */
    private int savedScroll;
    private boolean closed;
    /**
     * True from the start of a load until its current callback runs; quiet loads skip while it is
     * set.
     */
    private boolean loading;

    /**
     * Creates the workspace around a single replaceable native-view container.
     */
    public NativeBookkeepingWorkspace(
            Activity activity,
            ApiClient api,
            LinearLayout container,
            Runnable back,
            Runnable openPayroll,
            Runnable openReimbursements,
            Export export
    ) {
        this.activity = activity;
        this.api = api;
        this.container = container;
        this.back = back;
        this.openPayroll = openPayroll;
        this.openReimbursements = openReimbursements;
        this.export = export;
        // The callback handed to forms reloads the screen non-quietly while keeping the current
        // scroll position.
        forms = new NativeBookkeepingForms(activity, api, () -> load(false, true));
    }

    /** Opens the saved bookkeeping section and loads the selected page. */
    public void show() {
        // Clearing closed first is required because load returns immediately while closed is set.
        closed = false;
        load(false, false);
    }

    /** Invalidates every outstanding request and dismisses open dialogs. */
    public void close() {
        closed = true;
        // Bumping the ticket makes every in-flight callback and pending scroll restore fail
        // valid().
        request++;
        forms.close();
        if (picker != null) picker.dismiss();
    }

    /** Closes nested UI before allowing the navigation host to leave bookkeeping. */
    public void handleBack() {
        // Dismisses the innermost layer first: an open form, then a picker, and only then leaves
        // the workspace.
        if (forms.isOpen()) {
            forms.close();
            return;
        }
        if (picker != null && picker.isShowing()) {
            picker.dismiss();
            return;
        }
        close();
        back.run();
    }

    /** Refreshes only when the current idle screen is safely visible and readable. */
    public void refreshReadOnly() {
        // Requires an idle, attached screen with window focus, so a background refresh never
        // rebuilds views under the user's dialog.
        if (!closed && !loading && !forms.isOpen() && !pickerOpen()
                && activity.hasWindowFocus() && root != null && root.isAttachedToWindow()) {
            load(true, true);
        }
    }

    /** Saves enough state to preserve navigation, filters, scroll, and draft inputs. */
    public void saveState(Bundle out) {
        out.putString("books.section", section);
        out.putString("books.month", month);
        out.putString("books.project", projectId);
        out.putString("books.source", source);
        out.putString("books.kind", kind);
        out.putInt("books.page", page);
        // Reads the enclosing ScrollView's position, or 0 when the container has no ScrollView
        // ancestor.
        out.putInt("books.scroll", scrollY());
        out.putInt("books.tabs", tabOffset);
        // A still-pending staged draft wins because forms has not received it yet; saving the live
        // forms state here would lose it.
        if (restoreForms != null) out.putBundle("books.draft", restoreForms);
        else {
            Bundle draft = new Bundle();
            forms.saveState(draft);
            out.putBundle("books.draft", draft);
        }
    }

    /** Stages restored state until the next successful project-aware render. */
    public void restoreState(Bundle in) {
        if (in == null) return;
        // Unknown or missing values go through index() and fall back to the first entry: "results"
        // for the section and the empty "all" filter for source and kind.
        section = SECTIONS[index(SECTIONS, in.getString("books.section"))];
        month = in.getString("books.month", "");
        projectId = in.getString("books.project", "");
        source = SOURCES[index(SOURCES, in.getString("books.source"))];
        kind = KINDS[index(KINDS, in.getString("books.kind"))];
        // Page is clamped to at least 1, so a stored 0 or negative value becomes 1.
        page = Math.max(1, in.getInt("books.page", 1));
        // getInt returns 0 when the key is absent, which means the top of the list and the start
        // of the tab strip.
        savedScroll = in.getInt("books.scroll");
        tabOffset = in.getInt("books.tabs");
        restoreForms = in.getBundle("books.draft");
    }

    private boolean pickerOpen() {
        return picker != null && picker.isShowing();
    }

    private boolean valid(int ticket) {
        // Besides the ticket match, the activity must be alive and the current root must still be
        // the container's child before a callback touches the views.
        return !closed && ticket == request && !activity.isFinishing() && !activity.isDestroyed()
                && root != null && root.getParent() == container;
    }

    private String path() {
        // For example, section "journal", page 2 and source "manual" with no month or project give
        // "/api/admin/pembukuan/mobile?section=journal&page=2&source=manual".
        String value = ENDPOINT + "?section=" + section + "&page=" + page;
        if (!month.isEmpty()) value += "&month=" + encode(month);
        if (!projectId.isEmpty()) value += "&projectId=" + encode(projectId);
        // Source and kind stay in state across sections but are sent only for the journal section.
        if ("journal".equals(section)) {
            if (!source.isEmpty()) value += "&source=" + encode(source);
            if (!kind.isEmpty()) value += "&kind=" + encode(kind);
        }
        return value;
    }

    private void load(boolean quiet, boolean keepScroll) {
        // A quiet load yields to one already running, while a non-quiet load always starts and
        // supersedes the older request through the ticket.
        if (closed || (quiet && loading)) return;
        loading = true;
        int ticket = ++request;
        // keepScroll captures the live position now, before clearView can reset it; otherwise the
        // restored savedScroll is used.
        int preservedScroll = keepScroll ? scrollY() : savedScroll;
        // A quiet load keeps the current screen visible, while a visible load replaces it with a
        // loading message.
        if (!quiet) {
            clearView();
            text(root, "Memuat pembukuan…", false);
        }
        api.request("GET", path(), null, new ApiClient.Callback() {
            @Override
            public void success(JSONObject data) {
                // Stale or closed responses return before changing loading, since a newer request
                // owns that flag.
                if (!valid(ticket)) return;
                loading = false;
                // A quiet result is discarded if the user opened a form or dialog, or the window
                // lost focus, while it was in flight.
                if (quiet
                        && (forms.isOpen() || pickerOpen() || !activity.hasWindowFocus())) return;
                // An identical JSON text means nothing changed, so the screen is not rebuilt and
                // the scroll position does not jump.
                if (quiet && snapshot != null
                        && snapshot.toString().equals(data.toString())) return;
                // A quiet refresh reads the position now because the user may have scrolled while
                // the request was pending.
                int scroll = quiet ? scrollY() : preservedScroll;
                snapshot = data;
                projectList = array(data, "projects");
                forms.setProjects(projectList);
                projects.clear();
                for (int i = 0; i < projectList.length(); i++) {
                    JSONObject project = projectList.optJSONObject(i);
                    // Projects are keyed by their "id" string; a later duplicate id replaces the
                    // earlier entry.
                    if (project != null) projects.put(str(project, "id"), project);
                }
                // The server's page number wins when present, and is clamped to at least 1.
                page = Math.max(1, data.optInt("page", page));
                render();
                // savedScroll is consumed once, so later visible loads do not jump back to the
                // restored position.
                savedScroll = 0;
                restoreScroll(scroll);
                // The staged draft is applied only after setProjects and render, so the restored
                // forms receive the fresh project list.
                if (restoreForms != null) {
                    Bundle saved = restoreForms;
                    restoreForms = null;
                    forms.restoreState(saved);
                }
            }

            @Override
            public void failure(int status, String error) {
                if (!valid(ticket)) return;
                loading = false;
                // 401 and 403 are treated as lost admin access: project data and any staged draft
                // are discarded along with open forms.
                boolean unauthorized = status == 401 || status == 403;
                // A quiet refresh failing for other reasons keeps the last good screen instead of
                // showing an error.
                if (quiet && !unauthorized && snapshot != null) return;
                if (unauthorized) {
                    forms.close();
                    projectList = new JSONArray();
                    projects.clear();
                    forms.setProjects(projectList);
                    restoreForms = null;
                }
                snapshot = null;
                clearView();
                text(root, unauthorized
                        ? "Masuk dengan akun administrator untuk membuka pembukuan." : error, true);
                button(root, "Coba lagi", () -> load(false, false));
                // Clearing filters is offered only when month or project is set; source and kind
                // are left unchanged.
                if (!month.isEmpty() || !projectId.isEmpty()) button(root, "Hapus filter", () -> {
                    month = "";
                    projectId = "";
                    page = 1;
                    load(false, false);
                });
            }
        });
    }

    private void clearView() {
        // Every rebuild discards all children and starts a fresh root with the back button at the
        // top.
        container.removeAllViews();
        root = NativeUi.column(activity);
        container.addView(root);
        root.addView(NativeUi.smallButton(activity, "Kembali", this::handleBack));
    }

    private void render() {
        clearView();
        LinearLayout filters = card();
        text(filters, "Filter laporan", true);
        button(filters, month.isEmpty() ? "Periode · Semua bulan" : "Periode · " + month, this::pickMonth);
        button(filters, projectId.isEmpty() ? "Proyek · Semua proyek" : projectTitle(projectId), this::pickProject);
        filters.addView(NativeUi.smallButton(activity, "Unduh Excel", () -> export.save(month, projectId)));

        HorizontalScrollView tabsScroll = new HorizontalScrollView(activity);
        LinearLayout tabs = new LinearLayout(activity);
        tabsScroll.addView(tabs);
        root.addView(tabsScroll);
        // Tabs come from the parallel SECTIONS and TITLES arrays; the current section is both
        // passed as selected and set with setSelected.
        for (int i = 0; i < SECTIONS.length; i++) {
            String key = SECTIONS[i];
            Button tab = NativeUi.button(activity, TITLES[i], () -> setSection(key), key.equals(section));
            // The cast relies on the button already carrying LinearLayout layout parameters, which
            // are then widened to wrap content.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (i > 0) params.setMarginStart(NativeUi.dp(activity, 6));
            tab.setSelected(key.equals(section));
            tabs.addView(tab, params);
        }
        tabsScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> tabOffset = x);
        // Copying the offset first keeps the pre-rebuild value even if the listener overwrites
        // tabOffset before the posted scroll runs.
        int restoredTabOffset = tabOffset;
        // Posting defers the scroll until the strip has been laid out and has a width to scroll.
        tabsScroll.post(() -> tabsScroll.scrollTo(restoredTabOffset, 0));

        root.addView(NativeUi.text(
                activity, TITLES[index(SECTIONS, section)], 21, NativeUi.INK, true));
        switch (section) {
            case "results":
                summary();
                allocationWarnings();
                button(root, "Tambah transaksi", () -> journal("revenue", null));
                break;
            case "journal":
                LinearLayout totalsCard = card();
                JSONObject totals = object(snapshot, "totals");
                moneyLine(totalsCard, "Uang masuk", totals, "cashIn");
                moneyLine(totalsCard, "Uang keluar", totals, "cashOut");
                moneyLine(totalsCard, "Arus kas bersih", totals, "netCash");
                button(root, "Tambah transaksi", () -> journal("revenue", null));
                button(root, "Sumber · " + SOURCE_LABELS[index(SOURCES, source)],
                        () -> choose("Sumber pencatatan", SOURCES, SOURCE_LABELS, source, value -> {
                            source = value;
                            changeFilter();
                        }));
                button(root, "Jenis · " + KIND_LABELS[index(KINDS, kind)],
                        () -> choose("Jenis transaksi", KINDS, KIND_LABELS, kind, value -> {
                            kind = value;
                            changeFilter();
                        }));
                break;
            case "taxes":
                button(root, "Tambah faktur pajak", () -> journal("tax_out", null));
                break;
            case "reimbursements":
                button(root, "Kelola reimbursement", openReimbursements);
                break;
            case "allocations":
                allocationWarnings();
                button(root, "Tambah biaya bersama", () -> journal("building", null));
                root.addView(NativeUi.smallButton(activity, "Gaji karyawan", openPayroll));
                break;
            case "basis":
                basisGuide();
                break;
        }

        // Rows share one loop and are rendered by the card builder that matches the section; null
        // entries are skipped.
        JSONArray rows = array(snapshot, "rows");
        if (rows.length() == 0) text(root, "Belum ada data untuk pilihan ini.", false);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            switch (section) {
                case "results":
                    profit(item);
                    break;
                case "journal":
                case "taxes":
                    journalCard(item);
                    break;
                case "reimbursements":
                    reimbursement(item);
                    break;
                case "allocations":
                    allocation(item);
                    break;
                case "basis":
                    basis(item);
                    break;
            }
        }

        // The pager appears when the user is past page 1 or the server reports more rows.
        if (page > 1 || snapshot.optBoolean("hasMore")) {
            LinearLayout pager = card();
            text(pager, "Halaman " + page + " · " + snapshot.optInt("total") + " catatan", false);
            if (page > 1) button(pager, "Sebelumnya", () -> {
                page--;
                load(false, false);
            });
            if (snapshot.optBoolean("hasMore")) button(pager, "Berikutnya", () -> {
                page++;
                load(false, false);
            });
        }
    }

    private void summary() {
        JSONObject totals = object(snapshot, "totals");
        LinearLayout card = card();
        moneyLine(card, "Pendapatan diakui", totals, "revenue");
        moneyLine(card, "Beban langsung", totals, "directCost");
        moneyLine(card, "Biaya bersama", totals, "totalShared");
        // The provisional flag switches the label between provisional and net profit.
        strong(card, (snapshot.optBoolean("provisional") ? "Laba sementara · " : "Laba bersih · ")
                + money(totals, "netProfit"));
    }

    private void allocationWarnings() {
        // optLong returns 0 for a missing key, so the warning shows only for a nonzero unallocated
        // amount.
        if (snapshot.optLong("unallocated") != 0L) {
            LinearLayout card = card();
            strong(card, "Biaya tanpa proyek aktif");
            text(card, money(snapshot, "unallocated")
                    + " belum teralokasi. Periksa periode proyek pada Dasar pembagian.", false);
        }
        if (snapshot.optBoolean("provisional")) {
            LinearLayout card = card();
            strong(card, "Pembagian menunggu data kontrak");
            text(card, money(snapshot, "pendingAllocation") + " biaya perusahaan menunggu "
                    + "klasifikasi. Laba proyek terdampak masih sementara.", false);
            // Collects missing project ids from every pending period and from the monthly basis,
            // removing duplicates in first-seen order; periods [a, b] and [b] plus basis [c] give
            // buttons for a, b and c.
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            JSONArray periods = array(snapshot, "pendingPeriods");
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.optJSONObject(i);
                if (period == null) continue;
                text(card, str(period, "period") + " · " + money(period, "totalShared"), false);
                collectIds(ids, array(period, "missingProjectIds"));
            }
            collectIds(ids, array(object(snapshot, "monthlyBasis"), "missingProjectIds"));
            for (String id : ids) {
                JSONObject project = projects.get(id);
                // Ids that are not in the current projects map get no button.
                if (project != null) button(card, "Lengkapi " + str(project, "code"),
                        () -> forms.projectBasis(project));
            }
            // With no project ids to list, the fallback clears the project filter and opens the
            // basis section.
            if (ids.isEmpty()) button(card, "Tinjau dasar pembagian", () -> {
                projectId = "";
                setSection("basis");
            });
        }
    }

    private void profit(JSONObject row) {
        LinearLayout card = card();
        strong(card, projectTitle(str(row, "id")));
        moneyLine(card, "Pendapatan", row, "revenue");
        moneyLine(card, "Beban langsung", row, "directCost");
        moneyLine(card, "Alokasi biaya bersama", row, "totalShared");
        strong(card, (row.optBoolean("provisional") ? "Laba sementara · " : "Laba bersih · ")
                + money(row, "netProfit"));
        // Drills down by setting the project filter and switching section; setSection also resets
        // the page and reloads.
        button(card, "Lihat alokasi", () -> {
            projectId = str(row, "id");
            setSection("allocations");
        });
    }

    private void allocation(JSONObject row) {
        LinearLayout card = card();
        String id = str(row, "projectId");
        String status = str(row, "status");
        // An empty projectId shows "waiting for contract data" when the status is "pending" and
        // "no active project" otherwise.
        strong(card, str(row, "period") + " · "
                + (id.isEmpty() ? ("pending".equals(status) ? "Menunggu data kontrak" : "Tanpa proyek aktif")
                : projectTitle(id)));
        // Group, weight and share lines are shown only for allocated rows.
        if ("allocated".equals(status)) {
            line(card, "Kelompok", str(row, "group"));
            line(card, "Bobot proyek / total bobot aktif",
                    decimal(row, "factor") + " / " + decimal(row, "totalFactor"));
            line(card, "Porsi biaya", percent(row, "shareRatio"));
        }
        moneyLine(card, "Gaji", row, "payroll");
        moneyLine(card, "IPL gedung", row, "building");
        moneyLine(card, "Biaya kantor", row, "office");
        moneyLine(card, "Biaya bersama lainnya", row, "otherShared");
        strong(card, "Jumlah · " + money(row, "totalShared"));
        if (projects.containsKey(id)) button(card, "Lihat dasar proyek", () -> {
            projectId = id;
            setSection("basis");
        });
    }

    private void basisGuide() {
        LinearLayout card = card();
        text(card, "Faktor proyek adalah rata-rata skor nilai kontrak dan skor durasi. "
                + "Bagian biaya setiap bulan mengikuti faktor proyek dibagi total faktor proyek aktif.", false);
        button(card, "Lihat kriteria kelompok", () -> {
            StringBuilder groups = new StringBuilder();
            JSONArray scale = array(snapshot, "groupScale");
            for (int i = 0; i < scale.length(); i++) {
                JSONObject item = scale.optJSONObject(i);
                if (item != null) groups.append("\n").append(str(item, "group"))
                        .append(" · ").append(decimal(item, "factor")).append("×");
            }
            // Stored in picker so back handling and quiet refreshes treat this dialog as open.
            picker = new AlertDialog.Builder(activity)
                    .setTitle("Bobot pembagian biaya")
                    .setMessage("Nilai kontrak sebelum PPN\n"
                            + "Skor 1 · Di bawah Rp200 juta\n"
                            + "Skor 2 · Rp200 juta hingga di bawah Rp750 juta\n"
                            + "Skor 3 · Rp750 juta ke atas\n\n"
                            + "Durasi kontrak\nSkor 1 · 1–90 hari\nSkor 2 · 91–180 hari\n"
                            + "Skor 3 · 181 hari ke atas\n\nFaktor kelompok" + groups)
                    .setPositiveButton("Tutup", null)
                    .show();
        });
    }

    private void basis(JSONObject row) {
        LinearLayout card = card();
        strong(card, projectTitle(str(row, "id")));
        line(card, "Nilai kontrak sebelum PPN", money(row, "contractValue"));
        String valueSource = str(row, "contractValueSource");
        line(card, "Sumber nilai",
                "PO disetujui".equals(valueSource) && !str(row, "approvedPoNumber").isEmpty()
                        ? valueSource + " · " + str(row, "approvedPoNumber") : valueSource);
        // isNull is true for both a missing key and an explicit JSON null.
        line(card, "Durasi kontrak", row.isNull("durationDays") ? "Belum tersedia" : str(row, "durationDays") + " hari");
        line(card, "Sumber durasi", str(row, "durationSource"));
        if (!str(row, "scheduledStartDate").isEmpty()) {
            line(card, "Jadwal proyek", range(row, "scheduledStartDate", "scheduledEndDate"));
        }
        line(card, "Kelompok", value(row, "group", "Belum lengkap"));
        line(card, "Faktor", decimal(row, "factor"));
        // A monthly share is meaningful only for one month, so without a month filter the line
        // asks the user to pick one.
        line(card, "Porsi bulan terpilih", month.isEmpty() ? "Pilih bulan" : percent(row, "shareRatio"));
        line(card, "Periode alokasi", range(row, "startDate", "endDate"));
        button(card, "Ubah dasar", () -> forms.projectBasis(row));
        button(card, "Ubah periode", () -> forms.projectDates(row));
    }

    private void journalCard(JSONObject row) {
        LinearLayout card = card();
        String type = str(row, "kind");
        // Tax kinds swap the reference label and add the DPP, PPN and PPh lines; DPP repeats the
        // row amount.
        boolean tax = "tax_in".equals(type) || "tax_out".equals(type);
        strong(card, str(row, "kindLabel") + " · " + money(row, "amount"));
        line(card, "Tanggal", str(row, "date"));
        line(card, "Proyek", projectTitle(str(row, "projectId")));
        line(card, "Uraian", str(row, "description"));
        optional(card, tax ? "Nomor faktur pajak" : "Nomor bukti", str(row, "reference"));
        optional(card, "Pihak terkait", str(row, "counterparty"));
        if (tax) {
            moneyLine(card, "DPP", row, "amount");
            moneyLine(card, "PPN", row, "vat");
            moneyLine(card, "PPh", row, "withholding");
        }
        optional(card, "Sumber", str(row, "sourceLabel"));
        JSONObject reimbursement = row.optJSONObject("reimbursement");
        if (reimbursement != null) {
            line(card, "Reimbursement", str(reimbursement, "statusLabel"));
            button(card, "Kelola reimbursement", openReimbursements);
        }
        // Only manual entries can be edited here; payroll entries link to the payroll screen
        // instead.
        if ("manual".equals(str(row, "source"))) button(card,
                tax ? "Ubah faktur" : "Ubah transaksi", () -> journal(type, row));
        if ("payroll".equals(str(row, "source"))) {
            button(card, "Gaji karyawan", openPayroll);
        }
    }

    private void reimbursement(JSONObject row) {
        LinearLayout card = card();
        JSONObject reimbursement = object(row, "reimbursement");
        strong(card, str(reimbursement, "statusLabel") + " · " + money(row, "amount"));
        line(card, "Proyek", projectTitle(str(row, "projectId")));
        line(card, "Staf", str(row, "counterparty"));
        line(card, "Uraian", str(row, "description"));
        line(card, "Tanggal biaya", str(row, "date"));
        line(card, "Diajukan", str(reimbursement, "submittedDate"));
        optional(card, "Ditinjau", str(reimbursement, "reviewedDate"));
        optional(card, "Dibatalkan", str(reimbursement, "cancelledDate"));
        optional(card, "Dibayar", str(reimbursement, "paidDate"));
    }

    private void journal(String type, JSONObject editing) {
        // The forms helper receives the current project list plus the active month and project
        // filters along with the entry being edited, or null for a new one.
        forms.journal(type, editing, projectList, month, projectId);
    }

    private void changeFilter() {
        // The page resets because a later page of the old filter may not exist, and savedScroll is
        // cleared so the reload starts at the top.
        page = 1;
        savedScroll = 0;
        load(false, false);
    }

    private void setSection(String value) {
        section = value;
        changeFilter();
    }

    private void pickMonth() {
        EditText field = NativeUi.field(activity, "YYYY-MM", InputType.TYPE_CLASS_DATETIME, month);
        field.setSingleLine(true);
        LinearLayout content = NativeUi.column(activity);
        int padding = NativeUi.dp(activity, 20);
        content.setPadding(padding, 0, padding, 0);
        content.addView(field);
        // Locale.ROOT keeps ASCII digits in the "this month" value, and the Jakarta time zone
        // decides which month counts as current.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        content.addView(NativeUi.smallButton(activity, "Bulan ini",
                () -> field.setText(format.format(new Date()))));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Periode laporan")
                .setView(content)
                .setNegativeButton("Batal", null)
                .setNeutralButton("Semua bulan", (dialogInterface, which) -> {
                    month = "";
                    changeFilter();
                })
                .setPositiveButton("Terapkan", null)
                .create();
        picker = dialog;
        // The positive button's handler is replaced after showing, so invalid input leaves the
        // dialog open; the builder's default handler would dismiss it.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String value = field.getText().toString().trim();
                    // An empty value means all months; otherwise the value needs four digits, a
                    // dash and a month from 01 to 12, so a month part of 13 or a year of 0000 is
                    // rejected.
                    if (!value.isEmpty()
                            && (!value.matches("[0-9]{4}-(0[1-9]|1[0-2])") || value.startsWith("0000"))) {
                        field.setError("Gunakan format YYYY-MM, misalnya 2026-12.");
                        return;
                    }
                    month = value;
                    dialog.dismiss();
                    changeFilter();
                }));
        dialog.show();
    }

    private void pickProject() {
        // Parallel lists whose first entry is the empty "all projects" value, followed by projects
        // in map order.
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        values.add("");
        labels.add("Semua proyek");
        for (String id : projects.keySet()) {
            values.add(id);
            labels.add(projectTitle(id));
        }
        choose("Pilih proyek", values.toArray(new String[0]), labels.toArray(new String[0]), projectId,
                value -> {
                    projectId = value;
                    changeFilter();
                });
    }

    /**
     * index() returns 0 when the selected value is not found, so the first option is checked;
     * picking an item dismisses the dialog before calling back, and cancel changes nothing.
     */
    private void choose(String title, String[] values, String[] labels, String selected, Selection callback) {
        picker = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(labels, index(values, selected), (dialog, which) -> {
                    dialog.dismiss();
                    callback.pick(values[which]);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private LinearLayout card() {
        // The card is appended to root at once, so the order of calls in render decides the order
        // on screen.
        LinearLayout card = NativeUi.card(activity, Color.WHITE);
        root.addView(card);
        return card;
    }

    private void strong(LinearLayout parent, String value) {
        parent.addView(NativeUi.text(activity, value, 17, NativeUi.INK, true));
    }

    private void text(LinearLayout parent, String value, boolean title) {
        parent.addView(NativeUi.text(activity, value, 14, title ? NativeUi.INK : NativeUi.MUTED, title));
    }

    private void line(LinearLayout parent, String label, String value) {
        // Empty values display as an em dash.
        text(parent, label + " · " + (value.isEmpty() ? "—" : value), false);
    }

    private void optional(LinearLayout parent, String label, String value) {
        if (!value.isEmpty()) line(parent, label, value);
    }

    private void moneyLine(LinearLayout parent, String label, JSONObject row, String key) {
        line(parent, label, money(row, key));
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        parent.addView(NativeUi.button(activity, label, action, false));
    }

    private String projectTitle(String id) {
        JSONObject project = projects.get(id);
        // An unknown non-empty id is shown as the raw id, and an empty id as the office/general
        // label.
        if (project == null) return id.isEmpty() ? "Kantor / umum" : id;
        return str(project, "code") + " · " + str(project, "title");
    }

    private static int index(String[] values, String value) {
        // A null or unmatched value returns 0, because equals never matches null.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return 0;
    }

    private static void collectIds(LinkedHashSet<String> ids, JSONArray values) {
        for (int i = 0; i < values.length(); i++) ids.add(values.optString(i));
    }

    private ScrollView parentScroll() {
        // Walks up the container's ancestors and returns the first ScrollView, which holds the
        // vertical position that is saved and restored.
        ViewParent parent = container.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    private int scrollY() {
        ScrollView scroll = parentScroll();
        return scroll == null ? 0 : scroll.getScrollY();
    }

    private void restoreScroll(int value) {
        // The ticket is captured now so that a newer load or close() cancels this posted scroll.
        int ticket = request;
        ScrollView scroll = parentScroll();
        if (scroll != null) scroll.post(() -> {
            if (valid(ticket)) scroll.scrollTo(0, value);
        });
    }

    private static JSONObject object(JSONObject source, String key) {
        JSONObject value = source.optJSONObject(key);
        // Missing keys become empty objects or arrays, so callers can read them without null
        // checks.
        return value == null ? new JSONObject() : value;
    }

    private static JSONArray array(JSONObject source, String key) {
        JSONArray value = source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static String str(JSONObject source, String key) {
        // A null source, a missing key or a JSON null all yield an empty string.
        return source == null || source.isNull(key) ? "" : source.optString(key);
    }

    private static String value(JSONObject source, String key, String fallback) {
        String result = str(source, key);
        return result.isEmpty() ? fallback : result;
    }

    private static String range(JSONObject source, String start, String end) {
        return value(source, start, "—") + " – " + value(source, end, "Terbuka");
    }

    private static String money(JSONObject source, String key) {
        // optLong drops any fraction; 1250000 formats as "Rp1.250.000", and a missing or null
        // value shows an em dash.
        return source.isNull(key) ? "—" : "Rp" + NumberFormat.getIntegerInstance(ID).format(source.optLong(key));
    }

    private static String decimal(JSONObject source, String key) {
        // A factor of 1.5 formats as "1,5" in the Indonesian locale.
        return source.isNull(key) ? "—" : NumberFormat.getNumberInstance(ID).format(source.optDouble(key));
    }

    private static String percent(JSONObject source, String key) {
        if (source.isNull(key)) return "—";
        NumberFormat format = NumberFormat.getPercentInstance(ID);
        // The percent format multiplies by 100, and at most two fraction digits are kept, so 0.125
        // formats as "12,5%".
        format.setMaximumFractionDigits(2);
        return format.format(source.optDouble(key));
    }

    private static String encode(String value) {
        try {
            // UTF-8 support is guaranteed on the platform, so the catch only turns an impossible
            // checked exception into an error; spaces encode as "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }
}
