/*
 * Binds local notification delivery to one signed-in account and keeps it in step with the user's
 * choice and the system permission. Two preference files hold the state: one stores the bound
 * account, a per-bind session id and a sync cursor, and the other stores per-account enabled flags
 * plus a single "asked" flag. signedIn, enable and reconcile either schedule a persisted periodic
 * job and start a sync, or call suspend, which cancels syncing and removes posted notifications.
 * post turns an unread server record into a notification. Its tap intent carries the session id,
 * which validTap checks, so a tap from an earlier session is ignored.
 */
package com.obterex.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Local state for the server-owned operational notification inbox.
 * There is one preference per signed-in account; disabling or signing
 * out withdraws local delivery.
 */
final class NativeNotifications {
    /**
     * Channel ids; channel() maps server kinds onto these three, and post() and channels() use the
     * same ids.
     */
    static final String CHAT = "rei.consultation";
    static final String BUSINESS = "rei.orders_accounts";
    static final String UPDATES = "rei.updates";
    static final String TAP = "com.obterex.mobile.OPEN_NOTIFICATION";
    /**
     * The same job id is used to schedule and to cancel, so the periodic job cannot be duplicated
     * or left running.
     */
    static final int PERIODIC_JOB = 72401;
    static final int PERMISSION_REQUEST = 7201;
    /**
     * UUID-shaped and case-insensitive; callers use matches(), so the whole string must fit, with
     * no surrounding text.
     */
    static final Pattern ID = Pattern.compile(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * 15 × 60 × 1000 = 900000 ms, the period given to the JobScheduler job.
     */
    private static final long INTERVAL = 15L * 60L * 1000L;

    private NativeNotifications() {}

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("rei_notification_state", Context.MODE_PRIVATE);
    }

    private static SharedPreferences options(Context context) {
        return context.getSharedPreferences("rei_notification_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when no account is bound; the rest of the class treats empty as
     * signed out.
     */
    static String owner(Context context) {
        return state(context).getString("account", "");
    }

    /**
     * A random UUID that is written only when a different account is bound; it becomes the first
     * path segment of every tap URI.
     */
    static String session(Context context) {
        return state(context).getString("generation", "");
    }

    /**
     * When no preference has been stored for the account, it defaults to enabled; with no bound
     * account it is always false.
     */
    static boolean wanted(Context context) {
        final String account = owner(context);
        return !account.isEmpty() && options(context).getBoolean("enabled:" + account, true);
    }

    /**
     * Below API 33 there is no runtime notification permission, so only the app-level switch in
     * system settings decides.
     */
    static boolean allowed(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Safe to call repeatedly: creating a channel whose id already exists does not create a
     * duplicate.
     */
    static void channels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHAT,
                "Chat konsultasi", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(BUSINESS,
                "Akun dan Purchase Order", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(UPDATES,
                "Pembaruan pekerjaan", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Binds the inbox to the signed-in account, starting a new session when the account changes. */
    static void signedIn(Activity activity, String account) {
        // Normalising means " User@X " and "user@x" count as the same account and keep the same
        // session.
        final String normalized = account.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) { clear(activity); return; }
        // Re-signing into the same account keeps the existing generation, so notifications already
        // posted can still be opened.
        if (!normalized.equals(owner(activity))) {
            // clear() wipes the whole state file, so it must run before the new account and
            // generation are written.
            clear(activity);
            state(activity).edit().putString("account", normalized)
                    .putString("generation", UUID.randomUUID().toString()).apply();
        }
        channels(activity);
        // Asks automatically only once per install, because "asked" is not keyed per account.
        if (wanted(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !options(activity).getBoolean("asked", false)) ask(activity);
        reconcile(activity);
    }

    private static void ask(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Recorded before the request, so it counts as asked whatever the user answers.
        options(activity).edit().putBoolean("asked", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                PERMISSION_REQUEST);
    }

    static void enable(Activity activity) {
        // Asks when permission is missing and either it was never asked or the system still allows
        // a rationale; otherwise it syncs if already allowed, or sends the user to settings.
        if (owner(activity).isEmpty()) return;
        options(activity).edit().putBoolean("enabled:" + owner(activity), true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && (!options(activity).getBoolean("asked", false)
                || activity.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS))) ask(activity);
        else if (allowed(activity)) reconcile(activity);
        else openSettings(activity);
    }

    static void openSettings(Activity activity) {
        // API 26+ opens the app's notification page directly; older versions open the general app
        // details screen.
        activity.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    static void disable(Context context) {
        // Stores false only for the current owner, then stops all local delivery.
        RadiantPushEnrollment.revoke(context);
        options(context).edit().putBoolean("enabled:" + owner(context), false).apply();
        suspend(context);
    }

    /** Stops delivery and forgets the bound account and session. */
    static void clear(Context context) {
        // suspend() runs first so the job and notifications are cancelled before the account and
        // session are forgotten.
        suspend(context);
        state(context).edit().clear().apply();
    }

    private static void suspend(Context context) {
        // Cancels the sync, the periodic job, every notification this app posted, and drops the
        // stored cursor.
        NotificationSync.cancel();
        context.getSystemService(JobScheduler.class).cancel(PERIODIC_JOB);
        context.getSystemService(NotificationManager.class).cancelAll();
        state(context).edit().remove("cursor").apply();
    }

    static void reconcile(Context context) {
        // Any failed condition, whether signed out, disabled or permission lost, tears delivery
        // down instead of leaving a stale job.
        if (!wanted(context) || !allowed(context)) { suspend(context); return; }
        final JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Scheduling only when nothing is pending avoids replacing the job, which would restart
        // its period.
        if (jobs.getPendingJob(PERIODIC_JOB) == null) jobs.schedule(new JobInfo.Builder(PERIODIC_JOB,
                new ComponentName(context, NotificationSyncJob.class)).setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(INTERVAL).build());
        // Runs one sync now instead of waiting up to one interval for the first job run.
        NotificationSync.start(context, null);
    }

    /**
     * Unknown, empty or missing kinds fall through to UPDATES.
     */
    static String channel(String kind) {
        if ("chat_internal".equals(kind) || "chat_client".equals(kind)) return CHAT;
        if ("account_new".equals(kind) || "purchase_order".equals(kind)) return BUSINESS;
        return UPDATES;
    }

    /** Returns a validated server id from the fixed internal OPEN action only. */
    static String validTap(Context context, Intent data) {
        if (data == null || !TAP.equals(data.getAction()) || !wanted(context)) return null;
        final Uri uri = data.getData();
        if (uri == null || !"rei-notification".equals(uri.getScheme())
                || !"open".equals(uri.getHost()) || uri.getPathSegments().size() != 2
                || session(context).isEmpty()
                || !session(context).equals(uri.getPathSegments().get(0))) return null;
        final String id = uri.getLastPathSegment();
        return id != null && ID.matcher(id).matches() ? id : null;
    }

    /**
     * Builds the exact URI that validTap expects, so the two must change together.
     */
    static Intent tapIntent(Context context, String id) {
        return new Intent(context, MainActivity.class)
                .setAction(TAP)
                .setData(new Uri.Builder().scheme("rei-notification").authority("open")
                        .appendPath(session(context)).appendPath(id).build())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static void post(Context context, JSONObject notification) {
        // isNull is true both for a missing read_at and for a JSON null, so only unread records
        // are posted.
        if (!wanted(context) || !allowed(context) || !notification.isNull("read_at")) return;
        final String id = notification.optString("id");
        // A missing id gives an empty string here, which fails the pattern.
        if (!ID.matcher(id).matches()) return;
        final String channel = channel(notification.optString("kind"));
        channels(context);
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        // Every PendingIntent uses request code 0; they stay distinct because the intents carry
        // different data URIs.
        final PendingIntent intent = PendingIntent.getActivity(context, 0,
                tapIntent(context, id), PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        final String title = notification.optString("title", "Pembaruan Radiant");
        final String body = notification.optString("body", "Buka aplikasi untuk melihat aktivitas.");
        // The public version shows generic text on a secure lock screen, while the private one
        // shows the title and body.
        final Notification.Builder publicVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        publicVersion.setSmallIcon(R.drawable.ic_stat_radiant)
                .setContentTitle("REI Konsultan")
                .setContentText("Ada aktivitas baru di akun Anda.");
        builder.setSmallIcon(R.drawable.ic_stat_radiant).setColor(0xFF097D73)
                .setContentTitle(title)
                .setContentText(body).setContentIntent(intent).setAutoCancel(true)
                .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion.build());
        // Before API 26 there are no channels, so sound, lights and priority go on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setPriority(CHAT.equals(channel) ? Notification.PRIORITY_HIGH
                            : Notification.PRIORITY_DEFAULT);
        }
        // The server id is the tag with a fixed id of 1, so posting the same record again replaces
        // the notification instead of adding another.
        context.getSystemService(NotificationManager.class).notify(id, 1, builder.build());
    }
}
