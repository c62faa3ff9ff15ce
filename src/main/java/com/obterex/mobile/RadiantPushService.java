/*
 * Filters web notifications handed to this delegation service before anything is displayed, and
 * posts none itself, since super is never called. A tag or text carrying a "rei-device-probe-" id
 * is consumed and may store that id for enrollment. Other notifications start a notification sync
 * at once and also queue a sync job, when notifications are allowed and wanted. The method returns
 * true on every path.
 */
package com.obterex.mobile;

import android.app.Notification;
import android.content.ComponentName;

import com.google.androidbrowserhelper.trusted.DelegationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Swallows device-probe notifications and turns wake notifications into notification sync work. */
public final class RadiantPushService extends DelegationService {
    /**
     * The 12 hex digits must be followed by the end of the input or a non-hex character, so
     * "rei-device-probe-0123456789ab" matches with group "0123456789ab" but a 13-digit run does
     * not match.
     */
    private static final Pattern PROBE_TAG = Pattern.compile("rei-device-probe-([0-9a-f]{12})(?:$|[^0-9a-f])");
    private static final int WAKE_JOB = 72_402;
    @Override public boolean onNotifyNotificationWithChannel(String tag, int id, Notification notification, String channel) {
        String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        Matcher probe = PROBE_TAG.matcher(tag + " " + text);
        if (probe.find()) {
            // The probe id is stored only when RadiantPushEnrollment.current accepts the pending
            // value saved under PENDING; the notification is swallowed either way.
            if (RadiantPushEnrollment.current(this, NativeNotifications.state(this).getString(
                    RadiantPushEnrollment.PENDING, ""))) NativeNotifications.state(this).edit()
                    .putString(RadiantPushEnrollment.PROBE, probe.group(1)).apply();
            return true;
        }
        if (NativeNotifications.allowed(this) && NativeNotifications.wanted(this)) {
            // Wake-tagged notifications need an active enrollment; every other tag triggers a
            // sync.
            if (!tag.contains("rei-device-wake-") || RadiantPushEnrollment.active(this)) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(
                        () -> NotificationSync.start(getApplicationContext(), null));
                android.app.job.JobScheduler scheduler = getSystemService(android.app.job.JobScheduler.class);
                // Expedited jobs need API 31; if scheduling fails or throws, it falls through to
                // the plain job below, which reuses the same job id and so replaces any pending
                // one.
                if (android.os.Build.VERSION.SDK_INT >= 31) try {
                    if (scheduler.schedule(wakeJob().setExpedited(true).build()) == android.app.job.JobScheduler.RESULT_SUCCESS) return true;
                } catch (IllegalStateException | SecurityException ignored) {}
                try {
                    scheduler.schedule(wakeJob().setOverrideDeadline(0).build());
                } catch (IllegalStateException | SecurityException ignored) {}
            }
        }
        return true;
    }

    /**
     * Both scheduling attempts share this builder, so they use one job id and one network rule.
     */
    private android.app.job.JobInfo.Builder wakeJob() {
        return new android.app.job.JobInfo.Builder(WAKE_JOB, new ComponentName(this, NotificationSyncJob.class))
                .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY);
    }
}
