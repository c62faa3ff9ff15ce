/*
 * Stand-in for the phone: drives the app under Robolectric the way a user would. It launches
 * MainActivity, runs the app until it is idle (main looper drained, ApiClient's queued calls
 * answered), reads the screen, taps, types, picks spinner items, answers the system pickers,
 * camera and save-as requests with files, answers permission dialogs, plays the browser's part in
 * push pairing, and opens posted notifications. Must be used inside a
 * Robolectric sandbox (a Robolectric test, or the console of Start).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.androidbrowserhelper.trusted.DelegationService;
import com.obterex.mobile.MainActivity;

public final class Device {
    /** The activities on screen, the top one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent outside itself (browser, settings ...), newest last. */
    public final List<Intent> outside = new ArrayList<>();
    private ShadowActivity.IntentForResult pending;
    private Activity pendingFrom;
    /**
     * Whether the browser hands the verified origin's web pushes to the app (a TWA browser such as
     * Chrome does; without one the library falls back to a Custom Tab, which does not).
     */
    public boolean browserDelegates = true;
    private static final String PUSH_PAGE = "https://portal.example/mobile/push-device/setup.html";
    /** The system permission dialogs answered, and how often each permission was denied. */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, Integer> denials = new HashMap<>();

    private Device() {}

    /** Launches MainActivity as the launcher would and waits until it is idle. */
    public static Device launch() {
        prepareJvm();
        Device device = new Device();
        device.push(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())));
        device.idle();
        return device;
    }

    /**
     * What Android has and this JVM lacks: the AndroidKeyStore provider, PATCH on
     * HttpURLConnection (Android's OkHttp-backed connection takes it) and the documents provider
     * that answers pickers and save-as.
     */
    static void prepareJvm() {
        // The phone is set to the firm's time zone, as a phone in Jakarta is.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Jakarta"));
        keystore.AndroidKeyStoreProvider.install();
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            boolean has = false;
            for (String name : names) has |= name.equals("PATCH");
            if (!has) for (int i = 0; i < names.length; i++) if (names[i].equals("TRACE")) names[i] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Run with --add-opens java.base/java.net=ALL-UNNAMED", e);
        }
        Documents.install();
    }

    private void push(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) top().pause();
        stack.add(controller);
        controller.setup();
    }

    private ActivityController<? extends Activity> top() { return stack.get(stack.size() - 1); }

    /** The activity on screen. */
    public Activity activity() { return top().get(); }

    // ---- running until idle ----------------------------------------------------------------

    /** Runs the app until nothing is left to do now: main looper tasks and queued work. */
    public Device idle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waited = false;
            for (Executor executor : executors()) waited |= drain(executor);
            // Answers that arrived meanwhile may queue more work: another round then.
            waited |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = followStartedActivities();
            moved |= focus();
            if (!waited && !moved && shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        return this;
    }

    /** The window on top has the focus: the activity's, or the open dialog's. */
    private boolean focus() {
        boolean want = dialog() == null;
        Activity activity = top().get();
        if (activity.isFinishing() || activity.hasWindowFocus() == want) return false;
        for (ActivityController<? extends Activity> below : stack)
            if (below != top() && below.get().hasWindowFocus()) below.windowFocusChanged(false);
        top().windowFocusChanged(want);
        return true;
    }

    /** The holds on the app's line of requests, oldest first: each {started, go}. */
    private final ArrayDeque<CountDownLatch[]> holds = new ArrayDeque<>();
    private Executor heldLine;

    /** From here on the app's requests wait in line, unanswered, until release(). */
    public Device hold() throws ReflectiveOperationException {
        CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
        heldLine = requestLine();
        heldLine.execute(() -> {
            started.countDown();
            try { go.await(); } catch (InterruptedException ignored) { }
        });
        holds.add(new CountDownLatch[] {started, go});
        return this;
    }

    /** Answers the requests of the oldest hold (up to the next hold), then idles. */
    public Device release() throws InterruptedException {
        holds.remove()[1].countDown();
        if (!holds.isEmpty()) holds.peek()[0].await(90, TimeUnit.SECONDS);
        return idle();
    }

    /** Lets time pass on the device (the app's timers and polls run), then idles. */
    public Device pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return idle();
    }

    private List<Executor> executors() {
        List<Executor> out = new ArrayList<>();
        try {
            Executor line = requestLine();
            if (line != null) out.add(line);
            out.add((Executor) field(Class.forName("com.obterex.mobile.ReceiptGallery"), null, "IO"));
        } catch (ReflectiveOperationException ignored) { }
        for (ActivityController<? extends Activity> controller : stack) collectExecutors(controller.get(), out, 2);
        if (!holds.isEmpty()) out.removeIf(executor -> executor == heldLine);
        return out;
    }

    /** Executors held in fields of object, and of its fields' objects down to depth. */
    private static void collectExecutors(Object object, List<Executor> out, int depth) {
        if (object == null || depth < 0) return;
        for (Class<?> type = object.getClass(); type != null && type.getName().startsWith("com.obterex"); type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(object);
                    if (value instanceof ExecutorService) out.add((Executor) value);
                    else if (value != null && value.getClass().getName().startsWith("com.obterex")) collectExecutors(value, out, depth - 1);
                } catch (ReflectiveOperationException | RuntimeException ignored) { }
            }
        }
    }

    /** Waits for every task queued on executor before now; true when it had some. */
    private static boolean drain(Executor executor) {
        if (executor instanceof ExecutorService && ((ExecutorService) executor).isShutdown()) return false;
        long start = System.nanoTime();
        java.util.concurrent.FutureTask<Void> barrier = new java.util.concurrent.FutureTask<>(() -> null);
        try {
            executor.execute(barrier);
            barrier.get(90, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return false;
        }
        return System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(2);
    }

    /** The app's line of requests (ApiClient's shared executor), or null before the app made one. */
    private static Executor requestLine() throws ReflectiveOperationException {
        Class<?> api = Class.forName("com.obterex.mobile.ApiClient");
        Object shared = field(api, null, "shared");
        return shared == null ? null : (Executor) field(api, shared, "executor");
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the app's own activities that were asked for; notes the rest. */
    private boolean followStartedActivities() {
        boolean moved = false;
        List<Uri> pages = new ArrayList<>();
        for (int i = 0; i < stack.size(); i++) {
            Activity activity = stack.get(i).get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            Intent started = forResult != null ? forResult.intent : null;
            // The permission dialog is the system's: Robolectric's shadows grant or deny.
            if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) continue;
            if (forResult != null && forResult.requestCode >= 0 && !ours(started)) {
                pending = forResult;
                // Robolectric records started activities app-wide: the asker is the one on screen.
                pendingFrom = top().get();
                moved = true;
                continue;
            }
            if (started == null) continue;
            moved = true;
            if (ours(started)) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                    if (type == MainActivity.class && stack.get(0).get() instanceof MainActivity) {
                        while (stack.size() > 1) finishTop();
                        stack.get(0).newIntent(started);
                        stack.get(0).resume();
                    } else {
                        push(Robolectric.buildActivity(type, started));
                    }
                } catch (ClassNotFoundException e) {
                    outside.add(started);
                }
            } else {
                outside.add(started);
                Uri page = started.getData();
                if (page != null && page.toString().startsWith(PUSH_PAGE + "#")) pages.add(page);
            }
        }
        while (stack.size() > 1 && top().get().isFinishing()) finishTop();
        for (Uri page : pages) pushSetupPage(page);
        return moved;
    }

    /**
     * The browser's part in push pairing, as the setup page does it: it subscribes with the
     * ticket, the probe push it asks for reaches the app's delegation service tagged
     * rei-device-probe- and the first 6 bytes of SHA-256 of the ticket in hex, and the page then
     * opens the confirm deep link.
     */
    private void pushSetupPage(Uri page) {
        java.util.regex.Matcher ticket = java.util.regex.Pattern.compile("(?:^|&)ticket=([^&]*)").matcher(page.getEncodedFragment());
        if (!browserDelegates || !ticket.find()) return;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ticket.group(1).getBytes(StandardCharsets.US_ASCII));
            StringBuilder probe = new StringBuilder();
            for (int i = 0; i < 6; i++) probe.append(String.format("%02x", digest[i] & 0xff));
            delegate("rei-device-probe-" + probe, "Perangkat ini siap menerima notifikasi langsung.");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        openLink("rei-konsultan-push://confirm/" + ticket.group(1));
    }

    /**
     * A web push of the verified origin, as the browser hands it to the app's notification
     * delegation service (TRUSTED_WEB_ACTIVITY_SERVICE); true when the app took it over.
     */
    public boolean delegate(String tag, String text) {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Notification web = new Notification.Builder(app, "web").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("portal.example").setContentText(text).build();
        boolean taken = ((DelegationService.Delegate) service.get().onBind(bind)).notify(tag, 1, web, "portal.example");
        service.destroy();
        idle();
        return taken;
    }

    /** A link opened from outside the app (a browser page), delivered as Android resolves it. */
    public Device openLink(String uri) {
        Context app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(link, 0);
        if (info == null) { outside.add(link); return this; }
        link.setClassName(app.getPackageName(), info.activityInfo.name);
        try {
            push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), link));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return idle();
    }

    /** The activity whose system permission dialog is open, or null. */
    private Activity asking() {
        for (ActivityController<? extends Activity> controller : stack) {
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            if (request != null && !answered.contains(request) && !controller.get().isFinishing()) return controller.get();
        }
        return null;
    }

    /**
     * Answers the system permission dialog as the user does; Robolectric's shadows grant or deny.
     * As on Android 11+, after the first denial the app may ask again, after the second not.
     */
    private void answer(Activity from, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(from).getLastRequestedPermission();
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
            int denied = denials.merge(permission, allow ? 0 : 1, Integer::sum);
            shadowOf(from.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow && denied == 1);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static boolean ours(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private void finishTop() {
        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
        gone.pause().stop().destroy();
        top().resume();
    }

    // ---- reading the screen ----------------------------------------------------------------

    /** The open dialog on top (the latest shown that is still open), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Every visible text, input, button, checkbox and spinner on screen, the open dialog last. */
    public String show() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity().getClass().getSimpleName()).append(" ==\n");
        dump(activity().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog ==\n");
            if (dialog instanceof AlertDialog) {
                org.robolectric.shadows.ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                if (alert.getTitle() != null && alert.getTitle().length() > 0) out.append("title: ").append(alert.getTitle()).append('\n');
                if (alert.getMessage() != null && alert.getMessage().length() > 0) out.append("message: ").append(alert.getMessage()).append('\n');
                CharSequence[] items = items((AlertDialog) dialog);
                if (items != null) for (CharSequence item : items) out.append("item: ").append(item).append('\n');
            }
            dump(dialog.getWindow().getDecorView(), out);
        }
        if (pending != null) out.append("(waiting for a file: ").append(pending.intent.getAction()).append(")\n");
        Activity asking = asking();
        if (asking != null) out.append("== system dialog ==\nIzinkan ").append(asking.getApplicationInfo().loadLabel(asking.getPackageManager()))
                .append(": ").append(String.join(", ", shadowOf(asking).getLastRequestedPermission().requestedPermissions).replace("android.permission.", ""))
                .append("?\n[Izinkan]\n[Jangan izinkan]\n");
        return out.toString();
    }

    private static CharSequence[] items(AlertDialog dialog) {
        return dialog.getListView() == null || dialog.getListView().getAdapter() == null ? null
                : shadowOf(dialog).getItems();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append("[spinner: ").append(spinner.getSelectedItem()).append(" | ");
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
                out.append(i == 0 ? "" : ", ").append(spinner.getAdapter().getItem(i));
            out.append("]\n");
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("[input ").append(edit.getHint() != null ? edit.getHint() : edit.getContentDescription())
                    .append(": ").append(edit.getText()).append(edit.getError() != null ? "  ! " + edit.getError() : "")
                    .append(edit.isEnabled() ? "" : " (disabled)").append("]\n");
            return;
        }
        if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
            return;
        }
        if (view instanceof android.widget.Button) {
            out.append("[").append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append("]\n");
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(clickable(view) ? "> " : "").append(text).append('\n');
            else if (view.getContentDescription() != null && clickable(view)) out.append("[").append(view.getContentDescription()).append("]\n");
            return;
        }
        if (view instanceof ViewGroup) {
            if (!(view instanceof AdapterView) && view.getContentDescription() != null && clickable(view) && !hasText(view))
                out.append("[").append(view.getContentDescription()).append("]\n");
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), out);
        } else if (view.getContentDescription() != null && clickable(view)) {
            out.append("[").append(view.getContentDescription()).append("]\n");
        }
    }

    private static boolean hasText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    private static boolean clickable(View view) { return view.isClickable() && view.hasOnClickListeners(); }

    // ---- acting ----------------------------------------------------------------------------

    /** Taps the button, row or dialog item whose text equals, else contains, text. */
    public Device tap(String text) {
        Activity asking = asking();
        if (asking != null && (text.equals("Izinkan") || text.equals("Jangan izinkan"))) {
            answer(asking, text.equals("Izinkan"));
            return idle();
        }
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            CharSequence[] items = items((AlertDialog) dialog);
            for (int pass = 0; items != null && pass < 2; pass++)
                for (int i = 0; i < items.length; i++)
                    if (matches(items[i], text, pass)) { shadowOf((AlertDialog) dialog).clickOnItem(i); return idle(); }
        }
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) {
            View found = findTappable(root, text, pass);
            if (found != null) {
                if (found.getParent() instanceof ListView) {
                    ListView list = (ListView) found.getParent();
                    int position = list.getPositionForView(found);
                    list.performItemClick(found, position, list.getItemIdAtPosition(position));
                } else {
                    found.performClick();
                }
                return idle();
            }
        }
        throw new IllegalArgumentException("Nothing to tap with the text \"" + text + "\" on screen:\n" + show());
    }

    private static boolean matches(CharSequence value, String text, int pass) {
        if (value == null) return false;
        String v = value.toString().trim();
        return pass == 0 ? v.equals(text) : v.contains(text);
    }

    private static View findTappable(View view, String text, int pass) {
        if (view.getVisibility() != View.VISIBLE) return null;
        boolean hit = (view instanceof TextView && matches(((TextView) view).getText(), text, pass))
                || matches(view.getContentDescription(), text, pass);
        if (hit) {
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (!at.isEnabled()) return null;
                if (clickable(at) || at instanceof CompoundButton && at.isClickable() || at.getParent() instanceof ListView) return at;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTappable(group.getChildAt(i), text, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types value into the input found by its hint, its description or the label above it. */
    public Device type(String field, String value) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) {
            EditText edit = findInput(root, field, pass, new TextView[1]);
            if (edit != null) {
                edit.requestFocus();
                edit.setText(value);
                return idle();
            }
        }
        throw new IllegalArgumentException("No input \"" + field + "\" on screen:\n" + show());
    }

    private static EditText findInput(View view, String field, int pass, TextView[] label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            if (matches(edit.getHint(), field, pass) || matches(edit.getContentDescription(), field, pass)
                    || (label[0] != null && matches(label[0].getText(), field, pass))) return edit;
            label[0] = null;
            return null;
        }
        if (view instanceof TextView) { label[0] = (TextView) view; return null; }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findInput(group.getChildAt(i), field, pass, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Selects the spinner item whose text equals, else contains, text. */
    public Device pick(String text) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        List<Spinner> spinners = new ArrayList<>();
        collect(root, Spinner.class, spinners);
        for (int pass = 0; pass < 2; pass++)
            for (Spinner spinner : spinners)
                for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
                    if (matches(String.valueOf(spinner.getAdapter().getItem(i)), text, pass)) {
                        spinner.setSelection(i);
                        return idle();
                    }
        throw new IllegalArgumentException("No spinner offers \"" + text + "\":\n" + show());
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    /** The system back: closes the open dialog, else goes back in the app. */
    public Device back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel();
        else activity().onBackPressed();
        idle();
        if (stack.size() > 1 && top().get().isFinishing()) finishTop();
        return idle();
    }

    /**
     * Answers the app's pending picker, camera or save-as request with the file at path: the
     * camera gets it copied into its output Uri, a picker gets a readable Uri of it, save-as gets
     * a writable Uri that writes to path.
     */
    public Device file(String path) throws Exception {
        if (pending == null) throw new IllegalStateException("The app is not waiting for a file.");
        Intent asked = pending.intent;
        Activity from = pendingFrom;
        int code = pending.requestCode;
        pending = null;
        Intent result = new Intent();
        String action = asked.getAction();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (InputStream in = Files.newInputStream(new File(path).toPath());
                 OutputStream out = from.getContentResolver().openOutputStream(output)) { in.transferTo(out); }
            result = null;
        } else {
            result.setData(Documents.uri(new File(path)));
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        shadowOf(from).receiveResult(asked, Activity.RESULT_OK, result);
        return idle();
    }

    /** Cancels the app's pending picker, camera or save-as request. */
    public Device cancelFile() {
        if (pending == null) throw new IllegalStateException("The app is not waiting for a file.");
        shadowOf(pendingFrom).receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
        pending = null;
        return idle();
    }

    /** The system notifications the app has posted, numbered from 1. */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        List<Notification> all = posted();
        for (int i = 0; i < all.size(); i++) {
            Notification n = all.get(i);
            out.append(i + 1).append(". [").append(n.getChannelId()).append("] ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.length() == 0 ? "(no notifications)\n" : out.toString();
    }

    public List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps notification n (from 1), as the system would send its content intent. */
    public Device open(int n) {
        Notification notification = posted().get(n - 1);
        ShadowPendingIntent pendingIntent = shadowOf(notification.contentIntent);
        Intent intent = pendingIntent.getSavedIntent();
        Intent started = new Intent(intent);
        if (stack.get(0).get() instanceof MainActivity && !stack.get(0).get().isFinishing()) {
            while (stack.size() > 1) finishTop();
            top().pause();
            stack.get(0).newIntent(started);
            stack.get(0).resume();
        } else {
            push(Robolectric.buildActivity(MainActivity.class, started));
        }
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            shadowOf(manager).getActiveNotifications();
            for (android.service.notification.StatusBarNotification s : manager.getActiveNotifications())
                if (s.getNotification() == notification) manager.cancel(s.getTag(), s.getId());
        }
        return idle();
    }

    /** Rotates the device: the activity on screen is recreated with its saved state. */
    public Device recreate() {
        top().recreate();
        return idle();
    }

    /** The app's process dies and the launcher starts it again (only the keystore survives). */
    public Device restart() throws Exception {
        close();
        Class<?> api = Class.forName("com.obterex.mobile.ApiClient");
        Field shared = api.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
        Field references = api.getDeclaredField("references");
        references.setAccessible(true);
        references.setInt(null, 0);
        pending = null;
        outside.clear();
        push(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())));
        return idle();
    }

    /** Closes every activity (the user swipes the app away). */
    public void close() {
        for (CountDownLatch[] hold : holds) hold[1].countDown();
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            try { gone.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen into a PNG file. */
    public void shot(String path) throws Exception {
        View root = activity().getWindow().getDecorView();
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate(Math.max(0, (width - decor.getWidth()) / 2f), Math.max(0, (height - decor.getHeight()) / 2f));
            decor.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device's documents: a content provider that hands the app readable and writable Uris
     * of files on this machine, as the system pickers and save-as do.
     */
    public static final class Documents extends android.content.ContentProvider {
        static final String AUTHORITY = "device.documents";
        private static final List<File> FILES = new ArrayList<>();

        static void install() {
            if (RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(AUTHORITY, 0) != null) return;
            Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        }

        static synchronized Uri uri(File file) {
            FILES.add(file.getAbsoluteFile());
            return new Uri.Builder().scheme("content").authority(AUTHORITY)
                    .appendPath(String.valueOf(FILES.size() - 1)).appendPath(file.getName()).build();
        }

        private static synchronized File file(Uri uri) throws FileNotFoundException {
            try { return FILES.get(Integer.parseInt(uri.getPathSegments().get(0))); }
            catch (RuntimeException e) { throw new FileNotFoundException(uri.toString()); }
        }

        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            if (mode.contains("w") && file.getParentFile() != null) file.getParentFile().mkdirs();
            int flags = ParcelFileDescriptor.parseMode(mode);
            if (mode.contains("w") && !mode.contains("a")) flags |= ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE;
            return ParcelFileDescriptor.open(file, flags);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file;
            try { file = file(uri); } catch (FileNotFoundException e) { return null; }
            String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment().toLowerCase(java.util.Locale.ROOT);
            if (name.endsWith(".pdf")) return "application/pdf";
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
            if (name.endsWith(".png")) return "image/png";
            if (name.endsWith(".webp")) return "image/webp";
            if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            return "application/octet-stream";
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
