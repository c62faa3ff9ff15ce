/*
 * Drives an Android company-email screen that is built in code. It fetches the account state, then
 * shows either an address registration form or a mailbox where the user can list, search, page,
 * sync, read, reply to and compose messages. Each screen method starts with screen(), which
 * rebuilds the views and bumps generation. Each request captures that counter as a ticket, and its
 * callback drops the result through valid() if the screen changed, the workspace closed or the
 * activity is going away. Messages, cursor, folder, query and account JSON are fields shared
 * across screens, so returning to the mailbox redraws from cache. Callers use show() to start,
 * refreshReadOnly() for a quiet first-page update, and close() to stop.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMailWorkspace {
    /**
     * Palette used by the view builders. text() picks INK for bold text and MUTED otherwise,
     * unread cards use SOFT, LINE, GREEN and MINT, and error() and failed status lines use DANGER.
     */
    private static final int BACKGROUND = 0xfff4f7f8;
    private static final int INK = 0xff172b35;
    private static final int MUTED = 0xff5f707a;
    private static final int GREEN = 0xff174f46;
    private static final int LINE = 0xffe5ebee;
    private static final int MINT = 0xffcde4d9;
    private static final int SOFT = 0xffecf4f1;
    private static final int DANGER = 0xffb94d52;

    private final Activity activity;
    private final ApiClient api;
    private final LinearLayout container;
    private final Runnable back;
    /**
     * Messages of the current folder in display order, deduplicated by id in mergeMessages(). The
     * list survives screen changes, so mailbox() can redraw it without a request.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();

    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout messageList;
    private EditText mailboxSearch;
    /**
     * Last response of the account GET or POST. integration(), registrationState() and
     * companyEmail() read nested objects from it.
     */
    private JSONObject accountState;
    /**
     * Shared busy flag for loadMessages(), syncInbox() and verifyConnection(), so only one of them
     * runs at a time. refreshReadOnly() also waits while it is set.
     */
    private boolean loading;
    private boolean closed;
    /**
     * True only while the mailbox screen is the current screen. screen() clears it and mailbox()
     * sets it at the end, which gates background refresh.
     */
    private boolean mailboxMode;
    private boolean refreshBusy;
    /**
     * Monotonic counter bumped by screen() and close(). A request remembers the value at start,
     * and a mismatch on return means its views are gone.
     */
    private int generation;
    private String folder = "inbox";
    /**
     * The applied search term, as opposed to whatever is currently typed in mailboxSearch. It
     * changes only when "Cari" is pressed or after a send.
     */
    private String query = "";
    /**
     * Paging cursor returned by the last load. An empty value means there is no older page, so no
     * load-more button is shown.
     */
    private String nextCursor = "";
    private String notice = "";
    /**
     * Number of pages merged into messages since the last fresh load. Background refresh requires
     * exactly one.
     */
    private int loadedPages;

    public NativeMailWorkspace(Activity activity, ApiClient api, LinearLayout container, Runnable back) {
        this.activity = activity;
        this.api = api;
        this.container = container;
        this.back = back;
    }
    /**
     * Invalidates every pending ticket and blocks valid() through the closed flag. It also clears
     * the busy flags so a later show() can start requests again.
     */
    public void close() { generation++; closed = true; mailboxMode = false; loading = false; refreshBusy = false; }
    /**
     * Entry point: loads the account and routes to registration when no account exists, otherwise
     * to the mailbox. The mailbox path resets paging before loading page one.
     */
    public void show() {
        closed = false;
        screen("Email perusahaan", this::leave);
        text(body, "Memuat akun email…", 16, false);
        // Taken after screen() has bumped generation, so only this screen's callbacks are
        // accepted.
        int ticket = generation;
        api.request("GET", "/api/mail/account", null, new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                accountState = json;
                if (json.optJSONObject("account") == null) registration();
                else { messages.clear(); loadedPages = 0; nextCursor = ""; mailbox(); loadMessages(false); }
            }
            public void failure(int status, String message) {
                if (!valid(ticket)) return;
                screen("Email perusahaan", () -> leave());
                error(message);
                // Retry re-runs the whole show(), which rebuilds the screen and refetches the
                // account.
                button(body, "Coba lagi", true, NativeMailWorkspace.this::show);
            }
        });
    }

    /**
     * Closes first so in-flight callbacks are ignored before control returns to the host through
     * back.
     */
    private void leave() { close(); back.run(); }

    /**
     * Accepts a callback only if the workspace is open, no screen rebuild happened since the
     * ticket was taken, the activity is alive, and this workspace's root is still the view inside
     * container.
     */
    private boolean valid(int ticket) {
        return !closed && ticket == generation && !activity.isFinishing() && !activity.isDestroyed() && root != null && root.getParent() == container;
    }

    /**
     * Never returns null. A missing integration object gives an empty one, so every readiness flag
     * read with optBoolean defaults to false.
     */
    private JSONObject integration() {
        JSONObject object = accountState == null ? null : accountState.optJSONObject("integration");
        return object == null ? new JSONObject() : object;
    }

    /**
     * Same empty-object fallback as integration(), for the registration sub-object.
     */
    private JSONObject registrationState() {
        JSONObject object = accountState == null ? null : accountState.optJSONObject("registration");
        return object == null ? new JSONObject() : object;
    }

    private String companyEmail() {
        JSONObject account = accountState == null ? null : accountState.optJSONObject("account");
        return account == null ? "" : clean(account, "companyEmail");
    }

    /**
     * Builds the address form. When the server already reports a companyEmail, the field is
     * replaced by that address and the button only activates it. A pending status disables both
     * input and button, leaving "Perbarui status" to poll through show().
     */
    private void registration() {
        screen("Aktifkan email", this::leave);
        JSONObject state = registrationState();
        String existing = clean(state, "companyEmail");
        boolean pending = "pending".equals(clean(state, "status"));

        text(body, "Alamat perusahaan Anda", 20, true);
        text(body, "Setiap akun memiliki satu alamat permanen untuk korespondensi perusahaan.", 16, false);

        EditText localPart = null;
        // A local-part field is shown only when no address is reserved yet. It is prefilled with
        // the server's suggestedLocalPart.
        if (existing.isEmpty()) {
            localPart = field(body, "Nama alamat email", clean(state, "suggestedLocalPart"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 64, false);
            text(body, "@" + integration().optString("domain", "obterex.com"), 16, true);
            text(body, "Gunakan huruf kecil, angka, titik, tanda hubung, atau garis bawah. Alamat tidak dapat diganti setelah terdaftar.", 16, false);
        } else {
            text(body, existing, 16, true);
        }
        if (pending) text(body, "Aktivasi sedang diproses. Perbarui status untuk melihat hasilnya.", 16, false);
        String registrationError = clean(state, "error");
        if (!registrationError.isEmpty()) error(registrationError);

        boolean registrationReady = integration().optBoolean("registrationReady");
        // Without registrationReady the button below stays disabled. The error explains why.
        if (!registrationReady) error("Pendaftaran email belum dikonfigurasi. Administrator perlu mengaktifkan layanan pendaftaran email perusahaan.");

        // Effectively-final copy so the click lambda can capture it. It is null when the address
        // already exists.
        EditText localPartInput = localPart;
        button(body, existing.isEmpty() ? "Daftar email perusahaan" : "Aktifkan email", true, () -> {
            // Lower-cased with the root locale so the check and the request use the same form
            // regardless of device language.
            String requested = localPartInput == null ? "" : localPartInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            // Requires lowercase letter/digit runs joined by single '.', '_' or '-'. For example
            // "sales.team" and "a-1" pass, while ".sales", "sales..team" and "sales_" fail. The
            // check is skipped when an address already exists.
            if (existing.isEmpty() && !requested.matches("[a-z0-9]+([._-][a-z0-9]+)*")) {
                error("Nama alamat email belum valid.");
                return;
            }
            // The dialog shows the full address. It is either the typed part plus the integration
            // domain (with the fallback shown) or the reserved address unchanged.
            String target = existing.isEmpty() ? requested + "@" + integration().optString("domain", "obterex.com") : existing;
            new AlertDialog.Builder(activity)
                .setTitle("Aktifkan alamat email?")
                .setMessage(target + "\nAlamat ini akan ditautkan ke akun Anda secara permanen.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Aktifkan", (dialog, which) -> activate(requested))
                .show();
        }).setEnabled(registrationReady && !pending);
        if (localPartInput != null) localPartInput.setEnabled(!pending);
        button(body, "Perbarui status", false, this::show);
    }

    /**
     * Posts the activation. localPart is included only when the registration has no companyEmail,
     * so re-activating an existing reservation sends an empty body.
     */
    private void activate(String requestedLocal) {
        int ticket = generation;
        JSONObject request = new JSONObject();
        if (clean(registrationState(), "companyEmail").isEmpty()) put(request, "localPart", requestedLocal);
        // Disables every button under body, including nested rows, to block a second submit. The
        // failure path re-enables them.
        setButtonsEnabled(body, false);
        api.request("POST", "/api/mail/account", request, new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                accountState = json;
                // Stored so the next mailbox() draw shows the server message, or the default text.
                notice = json.optString("message", "Alamat email berhasil diaktifkan.");
                if (json.optJSONObject("account") == null) registration();
                else { mailbox(); loadMessages(false); }
            }
            public void failure(int status, String message) {
                if (!valid(ticket)) return;
                error(message);
                setButtonsEnabled(body, true);
            }
        });
    }

    /**
     * Rebuilds the mailbox screen from fields alone: address, folder toggle, search row, actions,
     * readiness notes and the cached messages list. Callers that need fresh data call
     * loadMessages(false) right after it.
     */
    private void mailbox() {
        // The rebuild discards the status view of any running load, and screen() invalidates that
        // load's ticket, so its callback can no longer clear the flag. Resetting here lets the
        // next load start.
        loading = false;
        screen("Email perusahaan", this::leave);
        // Moves focus to root so no EditText holds focus after the rebuild. canRefreshMailbox()
        // refuses to run while an EditText is focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        text(body, companyEmail(), 16, true);
        text(body, "Email proyek dan korespondensi tim.", 13, false);
        if (!notice.isEmpty()) text(body, notice, 14, false);

        ButtonRow row = ButtonRow.in(body);
        row.setPadding(dp(3), 0, dp(3), 0);
        row.setBackground(NativeUi.shape(activity, SOFT, 12, 0));
        folderButton(row, "Kotak masuk", "inbox".equals(folder), () -> changeFolder("inbox"));
        folderButton(row, "Terkirim", "sent".equals(folder), () -> changeFolder("sent"));

        LinearLayout search = row(body);
        search.setGravity(Gravity.CENTER_VERTICAL);
        // Prefilled with query, so the typed text matches the applied search until the user edits
        // it.
        EditText entered = NativeUi.field(activity, "Cari seluruh arsip", InputType.TYPE_CLASS_TEXT, query);
        entered.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
        // Keeps the field's text tied to query rather than to saved view state.
        entered.setSaveEnabled(false);
        entered.setContentDescription("Cari seluruh arsip");
        mailboxSearch = entered;
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        searchParams.setMargins(0, dp(6), dp(8), dp(6));
        search.addView(entered, searchParams);
        // Applies the typed term as query and reloads from the first page. The layout params below
        // override button()'s weight of 1 so the field keeps the remaining width.
        button(search, "Cari", false, () -> {
            query = entered.getText().toString().trim();
            messages.clear();
            nextCursor = "";
            mailbox();
            loadMessages(false);
        }).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ButtonRow actions = ButtonRow.in(body);
        // Composing is disabled unless the integration reports sendingReady.
        button(actions, "Tulis email", true, () -> compose(new Draft())).setEnabled(integration().optBoolean("sendingReady"));
        // A manual refresh drops cached pages and the cursor, so the list restarts at page one.
        button(actions, "Segarkan", false, () -> { messages.clear(); nextCursor = ""; mailbox(); loadMessages(false); });

        if (!integration().optBoolean("sendingReady")) error("Pengiriman belum aktif. Hubungi administrator untuk konfigurasi layanan email.");
        // The connection-check button is always added. The sync button is added only when
        // receiving is ready, otherwise a note explains that archived mail can still be read.
        LinearLayout sync = ButtonRow.in(body);
        if (integration().optBoolean("receivingReady")) {
            button(sync, "Sinkronkan", false, this::syncInbox).setContentDescription("Sinkronkan kotak masuk");
        } else {
            text(body, "Penerimaan belum dikonfigurasi. Arsip yang tersedia tetap dapat dibaca.", 13, false);
        }
        button(sync, "Koneksi layanan", false, this::verifyConnection).setContentDescription("Periksa koneksi layanan");

        text(body, "inbox".equals(folder) ? "Kotak masuk" : "Email terkirim", 17, true);
        messageList = new LinearLayout(activity);
        messageList.setOrientation(LinearLayout.VERTICAL);
        body.addView(messageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mailboxMode = true;
        renderMailboxMessages();
    }

    /**
     * Redraws only the message list inside the current screen, without screen(), so generation,
     * the search field and focus stay as they are. refreshReadOnly() depends on this.
     */
    private void renderMailboxMessages() {
        if (messageList == null) return;
        messageList.removeAllViews();
        // The empty text differs depending on whether a search term is applied.
        if (messages.isEmpty()) text(messageList, query.isEmpty() ? "Belum ada email di folder ini." : "Tidak ada email yang cocok dengan pencarian.", 14, false);
        for (JSONObject item : messages) {
            LinearLayout card = card(messageList);
            // A card counts as unread only for incoming mail with no read_at value. Sent mail is
            // never highlighted.
            boolean incomingUnread = "inbox".equals(clean(item, "direction")) && clean(item, "read_at").isEmpty();
            if (incomingUnread) card.setBackground(NativeUi.shape(activity, SOFT, 16, LINE));
            LinearLayout headerRow = row(card);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView peer = text(headerRow, peer(item), 15, incomingUnread);
            peer.setTextColor(incomingUnread ? GREEN : INK);
            peer.setMaxLines(1);
            peer.setEllipsize(android.text.TextUtils.TruncateAt.END);
            peer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (incomingUnread) {
                TextView badge = NativeUi.text(activity, "Baru", 12, GREEN, true);
                badge.setPadding(dp(8), dp(3), dp(8), dp(3));
                badge.setBackground(NativeUi.shape(activity, MINT, 7, 0));
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                badgeParams.setMarginStart(dp(8));
                headerRow.addView(badge, badgeParams);
            }
            String subjectText = clean(item, "subject").isEmpty() ? "Tanpa subjek" : clean(item, "subject");
            TextView subject = text(card, subjectText, 16, true);
            subject.setMaxLines(2); subject.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // Line breaks are collapsed to single spaces, then at most 140 characters are kept. A
            // 300-character body shows its first 140, and the two-line limit may cut further.
            String rawPreview = clean(item, "text_body").replaceAll("[\\r\\n]+", " ");
            String previewText = rawPreview.isEmpty() ? "Email tanpa isi teks" : rawPreview.substring(0, Math.min(140, rawPreview.length()));
            TextView preview = text(card, previewText, 14, false);
            preview.setMaxLines(2); preview.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text(card, date(clean(item, "created_at")), 12, false);
            card.setFocusable(true);
            // One spoken summary for the whole card, since the card itself is the focusable click
            // target.
            card.setContentDescription((incomingUnread ? "Belum dibaca. " : "") + peer(item) + ". " + subjectText + ". " + previewText + ". " + date(clean(item, "created_at")) + ". Ketuk untuk membaca email.");
            card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x16174f46), null, NativeUi.shape(activity, android.graphics.Color.WHITE, 16, 0)));
            // Opens the detail with read marking allowed. The same JSONObject stays in messages,
            // so the detail's local read_at update shows here on return.
            card.setOnClickListener(view -> detail(item, true));
        }
        // Shown only while the server returned a cursor. It appends the next page instead of
        // replacing the list.
        if (!nextCursor.isEmpty()) button(messageList, "Muat email lebih lama", false, () -> loadMessages(true));
    }

    /** Background refresh is deliberately limited to the visible first loaded page of the current folder. */
    public void refreshReadOnly() {
        // Does nothing unless the mailbox is idle on a single page, or while a previous refresh is
        // still in flight.
        if (!canRefreshMailbox() || refreshBusy) return;
        int ticket = generation;
        // Folder, query, list view and raw search text are captured so the response can be
        // discarded if any of them changed meanwhile.
        String requestedFolder = folder;
        String requestedQuery = query;
        LinearLayout requestedList = messageList;
        String requestedSearchText = mailboxSearch.getText().toString();
        refreshBusy = true;
        // Same list endpoint as loadMessages() but never with a cursor, so it only ever covers the
        // first page.
        String path = "/api/mail?folder=" + encode(requestedFolder) + (requestedQuery.isEmpty() ? "" : "&q=" + encode(requestedQuery));
        api.request("GET", path, null, new ApiClient.Callback() {
            public void success(JSONObject json) {
                // A stale ticket returns without touching refreshBusy. screen() and close() reset
                // that flag themselves when they bump generation.
                if (ticket != generation) return;
                refreshBusy = false;
                if (!canRefreshMailbox()) return;
                // Drops the result if the user switched list, folder or query, or typed into the
                // search box since the request started.
                if (messageList != requestedList || !folder.equals(requestedFolder) || !query.equals(requestedQuery) || !mailboxSearch.getText().toString().equals(requestedSearchText)) return;
                LinkedHashMap<String, JSONObject> deduped = new LinkedHashMap<>();
                JSONArray array = json.optJSONArray("messages");
                if (array == null) return;
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    // Keeps only items of the requested folder, keyed by id. A repeated id
                    // replaces the value but keeps its first position, as LinkedHashMap preserves
                    // insertion order.
                    if (item != null && requestedFolder.equals(clean(item, "direction"))) deduped.put(clean(item, "id"), item);
                }
                ArrayList<JSONObject> freshMessages = new ArrayList<>(deduped.values());
                String freshCursor = clean(json, "nextCursor");
                // Compares key-sorted JSON of the old and new lists plus the cursor. Identical
                // data causes no redraw, so the list does not flicker or lose position.
                if (canonicalMessages(messages).equals(canonicalMessages(freshMessages)) && nextCursor.equals(freshCursor)) return;
                // The scroll position is read before the redraw because replacing the cards can
                // change the scroll offset.
                ScrollView scrollView = mailboxScroll();
                int scrollX = scrollView == null ? 0 : scrollView.getScrollX();
                int scrollY = scrollView == null ? 0 : scrollView.getScrollY();
                messages.clear();
                messages.addAll(freshMessages);
                nextCursor = freshCursor;
                renderMailboxMessages();
                // Restoring is posted so it runs after the new cards are laid out. The state is
                // rechecked because the user may have navigated away in between.
                if (scrollView != null) messageList.post(() -> {
                    if (canRefreshMailbox() && valid(ticket) && messageList == requestedList && folder.equals(requestedFolder) && query.equals(requestedQuery)) scrollView.scrollTo(scrollX, scrollY);
                });
            }
            public void failure(int status, String message) {
                if (ticket == generation) refreshBusy = false;
            }
        });
    }

    /**
     * Uses valid(generation), which skips the ticket comparison but still checks closed, activity
     * and parenting. It then requires a visible, idle mailbox with exactly one loaded page, an
     * unchanged search term, window focus and no focused EditText, so a refresh never replaces
     * content the user is paging through or typing into.
     */
    private boolean canRefreshMailbox() {
        return valid(generation) && root.isAttachedToWindow() && mailboxMode && !loading
                && loadedPages == 1 && messageList != null && mailboxSearch != null
                && mailboxSearch.getText().toString().trim().equals(query)
                && activity.hasWindowFocus() && !(activity.getCurrentFocus() instanceof EditText);
    }

    /**
     * Walks up from root to the nearest ScrollView ancestor. It returns null when there is none,
     * and scroll restoring is then skipped.
     */
    private ScrollView mailboxScroll() {
        android.view.ViewParent parent = root == null ? null : root.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Wraps the list in a JSONArray so the whole list gets one canonical string for equality
     * checks.
     */
    private static String canonicalMessages(ArrayList<JSONObject> values) {
        JSONArray array = new JSONArray();
        for (JSONObject value : values) array.put(value);
        return canonicalJson(array);
    }

    /**
     * Serialises recursively with object keys sorted by TreeSet, so field order from the server
     * does not matter. Array order is kept. For example {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     * Null and JSONObject.NULL give "null", strings are quoted through JSONObject.quote, and other
     * values use String.valueOf.
     */
    private static String canonicalJson(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.TreeSet<String> keys = new java.util.TreeSet<>();
            for (java.util.Iterator<String> iterator = object.keys(); iterator.hasNext();) keys.add(iterator.next());
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                if (builder.length() > 1) builder.append(',');
                builder.append(JSONObject.quote(key)).append(':').append(canonicalJson(object.opt(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) builder.append(',');
                builder.append(canonicalJson(array.opt(index)));
            }
            return builder.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * Switching folder also clears notice, so a sync or send message does not carry over to the
     * other folder.
     */
    private void changeFolder(String next) {
        folder = next; messages.clear(); nextCursor = ""; notice = ""; mailbox(); loadMessages(false);
    }

    /**
     * Loads one page for the current folder and query. With append, the request carries nextCursor
     * and the results are merged after the existing ones. The status line is appended to the
     * current body and is later replaced by mailbox() on success.
     */
    private void loadMessages(boolean append) {
        if (loading) return;
        loading = true;
        int ticket = generation;
        TextView status = text(body, "Memuat email…", 16, false);
        // The cursor is added only for an append with a non-empty cursor. Otherwise the request
        // returns the first page.
        String path = "/api/mail?folder=" + folder + (query.isEmpty() ? "" : "&q=" + encode(query)) + (append && !nextCursor.isEmpty() ? "&cursor=" + encode(nextCursor) : "");
        api.request("GET", path, null, new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                loading = false;
                if (!append) messages.clear();
                // A fresh load sets 1, and each append adds one: 1 → 2 → 3. max(1, …) makes an
                // append from 0 count as page two.
                loadedPages = append ? 1 + Math.max(1, loadedPages) : 1;
                mergeMessages(json.optJSONArray("messages"));
                nextCursor = clean(json, "nextCursor");
                mailbox();
            }
            public void failure(int statusCode, String message) {
                if (!valid(ticket)) return;
                loading = false;
                status.setText(message);
                status.setTextColor(DANGER);
                // Retry repeats the same kind of load, append or fresh.
                button(body, "Coba muat lagi", false, () -> loadMessages(append));
            }
        });
    }

    /**
     * Asks the server to sync the inbox. On success it shows a notice and reloads page one from
     * scratch. The status line reports failure in place.
     */
    private void syncInbox() {
        if (loading) return;
        loading = true;
        int ticket = generation;
        TextView status = text(body, "Menyinkronkan email…", 16, false);
        api.request("POST", "/api/mail/sync", new JSONObject(), new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                loading = false;
                notice = "Sinkronisasi selesai.";
                messages.clear();
                nextCursor = "";
                mailbox();
                loadMessages(false);
            }
            public void failure(int statusCode, String message) {
                if (!valid(ticket)) return;
                loading = false;
                status.setText(message);
                status.setTextColor(DANGER);
            }
        });
    }

    /**
     * Checks both mail services. The result replaces the status line and the screen is not
     * rebuilt. It shares the loading guard with loads and sync.
     */
    private void verifyConnection() {
        if (loading) return;
        loading = true;
        int ticket = generation;
        TextView status = text(body, "Memeriksa koneksi SMTP dan IMAP…", 16, false);
        api.request("POST", "/api/mail/verify", new JSONObject(), new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                loading = false;
                status.setText(serviceStatus("Pengiriman", json.optJSONObject("sending")) + "\n" + serviceStatus("Penerimaan", json.optJSONObject("receiving")));
            }
            public void failure(int statusCode, String message) {
                if (!valid(ticket)) return;
                loading = false;
                status.setText(message);
                status.setTextColor(DANGER);
            }
        });
    }

    /**
     * Maps the service object to one line. connected means verified, configured without connected
     * means not yet working, and neither means not configured. A non-empty error adds a second
     * line, and a null object means not checked.
     */
    private String serviceStatus(String name, JSONObject service) {
        if (service == null) return name + ": belum diperiksa";
        return name + ": " + (service.optBoolean("connected") ? "Koneksi terverifikasi" : service.optBoolean("configured") ? "Koneksi belum berhasil" : "Belum dikonfigurasi") + (clean(service, "error").isEmpty() ? "" : "\n" + clean(service, "error"));
    }

    /**
     * Shows one message. Back returns to mailbox(), which redraws the cached list without a
     * request. allowRead controls whether an unread incoming message is marked read on the server.
     */
    private void detail(JSONObject message, boolean allowRead) {
        screen("Baca email", this::mailbox);
        String subjectText = clean(message, "subject").isEmpty() ? "Tanpa subjek" : clean(message, "subject");
        text(body, subjectText, 20, true);
        text(body, "Dari: " + clean(message, "from_name") + " <" + clean(message, "from_email") + ">", 14, false);
        text(body, "Kepada: " + recipients(clean(message, "to_json")), 14, false);
        String carbonCopy = recipients(clean(message, "cc_json"));
        if (!carbonCopy.isEmpty()) text(body, "CC: " + carbonCopy, 14, false);
        text(body, date(clean(message, "created_at")), 12, false);
        String bodyText = clean(message, "text_body");
        TextView bodyView = text(card(body), bodyText.isEmpty() ? "Email ini tidak memiliki versi teks." : bodyText, 16, false);
        bodyView.setTextColor(INK);
        bodyView.setTextIsSelectable(true);

        String status = clean(message, "status");
        // Only messages whose status is deferred or attachment_error offer loading the full
        // content through hydrate().
        if ("deferred".equals(status) || "attachment_error".equals(status)) {
            button(body, "Muat isi pesan", false, () -> hydrate(message));
        }

        // attachments_json is parsed leniently. Bad or empty JSON gives an empty array and hides
        // the section, and only filenames are listed.
        JSONArray attachments = array(clean(message, "attachments_json"));
        if (attachments.length() > 0) {
            text(body, "Lampiran", 16, true);
            for (int index = 0; index < attachments.length(); index++) {
                JSONObject attachment = attachments.optJSONObject(index);
                if (attachment != null) text(body, clean(attachment, "filename"), 16, false);
            }
            text(body, "Daftar nama lampiran dari pesan ini.", 12, false);
        }

        button(body, "Balas email", true, () -> {
            Draft draft = new Draft();
            // Replies go to the sender for incoming mail, or to the first original recipient for
            // sent mail.
            draft.to = "inbox".equals(clean(message, "direction")) ? clean(message, "from_email") : firstRecipient(clean(message, "to_json"));
            String original = clean(message, "subject");
            // The prefix is added only if the subject does not already start with "re:" in any
            // case. For example "RE: Plan" stays, and "Plan" becomes "Re: Plan".
            draft.subject = original.toLowerCase(Locale.ROOT).startsWith("re:") ? original : "Re: " + original;
            draft.body = "\n\n---\nPada " + date(clean(message, "created_at")) + ", " + peer(message) + " menulis:\n" + clean(message, "text_body");
            compose(draft);
        }).setEnabled(integration().optBoolean("sendingReady"));

        // Ticket taken after screen(), so leaving the detail before the PATCH returns skips both
        // the local update and the error.
        if (allowRead && "inbox".equals(clean(message, "direction")) && clean(message, "read_at").isEmpty()) {
            int ticket = generation;
            JSONObject patch = new JSONObject();
            put(patch, "messageId", clean(message, "id"));
            api.request("PATCH", "/api/mail", patch, new ApiClient.Callback() {
                // Mutates the shared message object so the list card loses its unread styling on
                // return, without a reload.
                public void success(JSONObject json) { if (valid(ticket)) put(message, "read_at", "read"); }
                public void failure(int statusCode, String failureMessage) {
                    if (valid(ticket)) error("Status baca belum tersimpan. " + failureMessage);
                }
            });
        }
    }

    /**
     * Fetches full content for one message. It merges the first returned item into messages (only
     * if it belongs to the current folder) and reopens the detail with read marking off, so the
     * PATCH is not sent again.
     */
    private void hydrate(JSONObject message) {
        int ticket = generation;
        TextView status = text(body, "Memuat isi pesan…", 16, false);
        api.request("POST", "/api/mail/messages/" + encode(clean(message, "id")) + "/content", new JSONObject(), new ApiClient.Callback() {
            public void success(JSONObject json) {
                if (!valid(ticket)) return;
                JSONArray updated = json.optJSONArray("messages");
                JSONObject item = updated == null ? null : updated.optJSONObject(0);
                if (item == null) { status.setText("Isi pesan belum tersedia."); return; }
                mergeMessages(updated);
                detail(item, false);
            }
            public void failure(int statusCode, String message) {
                if (!valid(ticket)) return;
                status.setText(message);
                status.setTextColor(DANGER);
            }
        });
    }

    /**
     * Draws the compose form from the Draft. Text is copied back into the Draft only when Send is
     * pressed. Back is ignored while sending, otherwise it asks before discarding.
     */
    private void compose(Draft draft) {
        screen("Tulis email", () -> {
            if (draft.sending) return;
            new AlertDialog.Builder(activity)
                .setTitle("Tutup email ini?")
                .setMessage("Isi email yang belum dikirim akan dibuang.")
                .setNegativeButton("Lanjut menulis", null)
                .setPositiveButton("Tutup", (dialog, which) -> mailbox())
                .show();
        });
        String sender = clean(integration(), "senderAddress");
        text(body, "Dari: " + (sender.isEmpty() ? "mailbox utama perusahaan" : sender), 14, true);
        text(body, "Balasan diarahkan ke " + companyEmail(), 13, false);
        EditText to = field(body, "Kepada", draft.to, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 10000, false);
        EditText cc = field(body, "CC (opsional)", draft.cc, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 10000, false);
        text(body, "Pisahkan beberapa alamat dengan koma atau titik koma.", 12, false);
        EditText subject = field(body, "Subjek", draft.subject, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 300, false);
        EditText messageBody = field(body, "Isi email", draft.body, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 200000, true);
        TextView status = text(body, "", 16, false);
        Button send = button(body, "Kirim email", true, null);
        // A draft marked uncertain by an earlier failure can never be sent again from this form.
        boolean canSend = integration().optBoolean("sendingReady") && !draft.uncertain;
        send.setEnabled(canSend);
        send.setOnClickListener(view -> {
            if (draft.sending || draft.uncertain) return;
            draft.to = to.getText().toString().trim();
            draft.cc = cc.getText().toString().trim();
            draft.subject = subject.getText().toString().replaceAll("[\\r\\n]+", " ").trim();
            draft.body = messageBody.getText().toString().trim();
            int recipientCount = recipientCount(draft.to) + (draft.cc.isEmpty() ? 0 : recipientCount(draft.cc));
            if (draft.to.isEmpty() || recipientCount < 1 || recipientCount > 50 || !validRecipients(draft.to) || !validRecipients(draft.cc)) {
                status.setText("Periksa alamat penerima. Maksimal 50 penerima."); return;
            }
            if (draft.subject.isEmpty() || draft.body.isEmpty()) { status.setText("Subjek dan isi email wajib diisi."); return; }
            new AlertDialog.Builder(activity)
                .setTitle("Kirim email sekarang?")
                .setMessage("Kepada: " + draft.to + (draft.cc.isEmpty() ? "" : "\nCC: " + draft.cc) + "\nSubjek: " + draft.subject)
                .setNegativeButton("Periksa lagi", null)
                .setPositiveButton("Kirim", (dialog, which) -> {
                    // Guards a second tap on the dialog while a send is already running.
                    if (draft.sending) return;
                    // The fingerprint covers all four fields, so any edit is detected.
                    String fingerprint = draft.to + "\n" + draft.cc + "\n" + draft.subject + "\n" + draft.body;
                    // An edited message gets a fresh idempotency key; an unchanged retry reuses the old one.
                    if (!draft.fingerprint.isEmpty() && !draft.fingerprint.equals(fingerprint)) draft.key = UUID.randomUUID().toString();
                    // On the first send the fingerprint is empty, so the Draft's initial key is
                    // kept. An identical resend reuses that key, and an edited one gets a new key.
                    draft.fingerprint = fingerprint;
                    // Locks the form for the whole request. The back handler and the Send click
                    // both check sending.
                    draft.sending = true;
                    send.setEnabled(false); send.setText("Mengirim…");
                    to.setEnabled(false); cc.setEnabled(false); subject.setEnabled(false); messageBody.setEnabled(false);
                    status.setText("Menunggu konfirmasi server email…");
                    JSONObject request = new JSONObject();
                    put(request, "to", draft.to); put(request, "cc", draft.cc); put(request, "subject", draft.subject); put(request, "body", draft.body); put(request, "idempotencyKey", draft.key);
                    int ticket = generation;
                    api.request("POST", "/api/mail/send", request, new ApiClient.Callback() {
                        public void success(JSONObject json) {
                            // Cleared before the ticket check so the flag is reset even when the
                            // result arrives after navigation.
                            draft.sending = false;
                            if (!valid(ticket)) return;
                            JSONObject delivery = json.optJSONObject("delivery");
                            // Counts come from the delivery arrays. A missing delivery or array
                            // counts as 0.
                            int accepted = delivery == null || delivery.optJSONArray("accepted") == null ? 0 : delivery.optJSONArray("accepted").length();
                            int rejected = delivery == null || delivery.optJSONArray("rejected") == null ? 0 : delivery.optJSONArray("rejected").length();
                            String warning = clean(json, "warning");
                            notice = warning.isEmpty() ? (delivery == null ? "Server email telah menerima pesan untuk dikirim." : "Server menerima pesan untuk " + accepted + " penerima." + (rejected > 0 ? " Ditolak: " + recipients(delivery.optJSONArray("rejected").toString()) : "")) : warning;
                            // After a send the view switches to the Sent folder with no search and
                            // reloads page one, so the new message can appear.
                            folder = "sent"; query = ""; messages.clear(); nextCursor = ""; mailbox(); loadMessages(false);
                        }
                        public void failure(int statusCode, String message) {
                            draft.sending = false;
                            if (!valid(ticket)) return;
                            // A 502 status, or a message containing the phrase tested here, marks
                            // the outcome unknown. The draft is then locked so it is not sent
                            // twice.
                            draft.uncertain = statusCode == 502 || message.toLowerCase(Locale.ROOT).contains("jangan kirim ulang");
                            // Status 0 gets an extra note to check the Sent folder first, since
                            // delivery is unconfirmed.
                            status.setText(statusCode == 0 ? message + " Status kirim belum terkonfirmasi. Periksa folder Terkirim sebelum mencoba lagi." : message);
                            status.setTextColor(DANGER);
                            send.setText(draft.uncertain ? "Periksa status dengan administrator" : "Coba kirim kembali");
                            send.setEnabled(!draft.uncertain && integration().optBoolean("sendingReady"));
                            // After a status-0 failure the fields stay locked while Send stays
                            // enabled. The retry therefore has the same fingerprint and reuses the
                            // idempotency key.
                            boolean editable = !draft.uncertain && statusCode != 0;
                            to.setEnabled(editable); cc.setEnabled(editable); subject.setEnabled(editable); messageBody.setEnabled(editable);
                        }
                    });
                })
                .show();
        });
    }

    /**
     * Appends new items of the current folder after the existing ones, keyed by id. An id already
     * present keeps its position but takes the newer object. Null input changes nothing.
     */
    private void mergeMessages(JSONArray values) {
        if (values == null) return;
        LinkedHashMap<String, JSONObject> deduped = new LinkedHashMap<>();
        for (JSONObject item : messages) deduped.put(clean(item, "id"), item);
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item != null && folder.equals(clean(item, "direction"))) deduped.put(clean(item, "id"), item);
        }
        messages.clear(); messages.addAll(deduped.values());
    }

    /**
     * Label for a message: the sender's name, or its address when the name is empty, for incoming
     * mail, and the joined To list otherwise.
     */
    private String peer(JSONObject message) {
        return "inbox".equals(clean(message, "direction")) ? (clean(message, "from_name").isEmpty() ? clean(message, "from_email") : clean(message, "from_name")) : recipients(clean(message, "to_json"));
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null. Other values come back as
     * strings through optString, so numbers are returned as text.
     */
    private static String clean(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return ""; return object.optString(key, "");
    }

    /**
     * JSON put errors are swallowed, so a failed put just leaves the key out.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception ignored) { }
    }

    /**
     * Parses a JSON array string. Any parse failure, including empty input, gives an empty array.
     */
    private static JSONArray array(String value) {
        try { return new JSONArray(value); } catch (Exception ignored) { return new JSONArray(); }
    }

    private static String recipients(String value) {
        JSONArray array = array(value); StringBuilder builder = new StringBuilder();
        for (int index = 0; index < array.length(); index++) { if (builder.length() > 0) builder.append(", "); builder.append(array.optString(index)); }
        return builder.toString();
    }

    /**
     * First entry of a JSON address array, or "" when there is none.
     */
    private static String firstRecipient(String value) { return array(value).optString(0, ""); }

    private static int recipientCount(String value) { return value.trim().isEmpty() ? 0 : value.split("[;,]").length; }

    /**
     * Empty input counts as valid, so an empty CC passes. Each ',' or ';' entry must match the
     * single-@ address pattern after trimming.
     */
    private static boolean validRecipients(String value) {
        if (value.trim().isEmpty()) return true;
        for (String item : value.split("[;,]")) if (!item.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) return false;
        return true;
    }

    /**
     * Form-encodes a value for use in a query string. Spaces become '+', so "rapat tim" becomes
     * "rapat+tim".
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return ""; } }

    /**
     * Reformats an ISO-8601 timestamp into Jakarta time with a WIB suffix. Fractions longer than
     * three digits are cut first so SimpleDateFormat can parse them, for example ".123456Z"
     * becomes ".123Z". Input with and without milliseconds is tried, and the raw value is returned
     * when neither parses. Empty input gives "".
     */
    private static String date(String value) {
        if (value.isEmpty()) return "";
        String safe = value.replaceAll("(\\.\\d{3})\\d+", "$1");
        for (String format : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" }) {
            try { Date parsed = new SimpleDateFormat(format, Locale.ROOT).parse(safe); SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy, HH:mm 'WIB'", new Locale("id", "ID")); out.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta")); return out.format(parsed); } catch (Exception ignored) { }
        }
        return value;
    }

    /**
     * Starts every screen. It bumps generation, drops mailbox references so refresh and render
     * skip, replaces container's child with a new root, and adds a header with a back button that
     * runs action. body is then the parent for that screen's content.
     */
    private void screen(String title, Runnable action) {
        generation++;
        mailboxMode = false;
        refreshBusy = false;
        messageList = null;
        mailboxSearch = null;
        container.removeAllViews();
        root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BACKGROUND); container.addView(root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(activity); header.setPadding(0, 0, 0, dp(8)); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(BACKGROUND); root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button back = button(header, "Kembali", false, action); back.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); back.setContentDescription("Kembali dari " + title);
        TextView heading = text(header, title, 18, true); heading.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); heading.setPadding(dp(12), 0, 0, 0);
        body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, dp(12), 0, dp(20)); root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView text(LinearLayout parent, String value, int sp, boolean bold) {
        // Null values are shown as empty text. Bold text uses INK and other text uses MUTED.
        TextView view = NativeUi.text(activity, value, sp, bold ? INK : MUTED, bold); view.setText(value == null ? "" : value);
        view.setLineSpacing(dp(2), 1); view.setPadding(0, dp(3), 0, dp(5));
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = primary ? NativeUi.button(activity, label, action, true) : NativeUi.smallButton(activity, label, action);
        // In a horizontal parent, buttons get width 0 with weight 1 so they share the row equally.
        // In a vertical parent they fill the width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            params.weight = 1;
            params.setMargins(dp(3), dp(2), dp(3), dp(2));
        } else {
            params.setMargins(0, dp(3), 0, dp(5));
        }
        parent.addView(button, params);
        return button;
    }

    /**
     * Selected state is shown through the text colour, a white rounded background and the spoken
     * ", dipilih" suffix. The background is inset vertically so the toggle sits inside the row's
     * SOFT band.
     */
    private void folderButton(LinearLayout parent, String label, boolean selected, Runnable action) {
        Button button = NativeUi.smallButton(activity, label, action);
        button.setTextColor(selected ? GREEN : MUTED);
        button.setBackground(new android.graphics.drawable.InsetDrawable(new RippleDrawable(ColorStateList.valueOf(0x16174f46), NativeUi.shape(activity, selected ? android.graphics.Color.WHITE : 0, 9, 0), null), 0, dp(4), 0, dp(4)));
        button.setSelected(selected);
        button.setContentDescription(label + (selected ? ", dipilih" : ""));
        parent.addView(button);
    }

    /**
     * Adds a bold label and then an input limited to maxLength characters. Multiline inputs show
     * at least nine lines aligned to the top. View-state saving is off so the value always comes
     * from the value argument.
     */
    private EditText field(LinearLayout parent, String label, String value, int type, int maxLength, boolean multiline) {
        text(parent, label, 13, true);
        EditText edit = NativeUi.field(activity, label, type, value);
        edit.setSingleLine(!multiline);
        edit.setSaveEnabled(false);
        edit.setContentDescription(label);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        if (multiline) { edit.setMinLines(9); edit.setGravity(Gravity.TOP | Gravity.START); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(8));
        parent.addView(edit, params);
        return edit;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return row;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = NativeUi.card(activity, android.graphics.Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(4), 0, dp(8));
        parent.addView(card, params);
        return card;
    }

    /**
     * Appends a red line to body. The polite live region has accessibility services announce it
     * without moving focus.
     */
    private void error(String message) { TextView view = text(body, message, 14, false); view.setTextColor(DANGER); view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); }

    /**
     * Recurses only into nested LinearLayouts. Buttons inside other container types are not
     * reached.
     */
    private void setButtonsEnabled(LinearLayout parent, boolean enabled) { for (int index = 0; index < parent.getChildCount(); index++) { View view = parent.getChildAt(index); if (view instanceof Button) view.setEnabled(enabled); else if (view instanceof LinearLayout) setButtonsEnabled((LinearLayout) view, enabled); } }

    private int dp(int value) { return NativeUi.dp(activity, value); }

    /**
     * Mutable state of one compose session. It survives failed sends because the listeners keep
     * the same instance.
     */
    private static final class Draft {
        String to = "";
        String cc = "";
        String subject = "";
        String body = "";
        /**
         * Idempotency key sent with each attempt. It is replaced only when the content fingerprint
         * changes between attempts.
         */
        String key = UUID.randomUUID().toString();
        String fingerprint = "";
        boolean sending;
        /**
         * Set after a failure whose outcome is unknown. It permanently disables sending for this
         * draft.
         */
        boolean uncertain;
    }
}
