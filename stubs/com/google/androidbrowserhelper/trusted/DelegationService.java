/*
 * Stand-in for android-browser-helper's DelegationService, which no registry here serves: a
 * Service to which a browser hands the notifications of the verified origin. A binding caller
 * gets a Binder whose notify() passes them to onNotifyNotificationWithChannel.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class DelegationService extends Service {
    /** The Binder a browser gets when it binds TRUSTED_WEB_ACTIVITY_SERVICE. */
    public final class Delegate extends Binder {
        public boolean notify(String tag, int id, Notification notification, String channel) {
            return onNotifyNotificationWithChannel(tag, id, notification, channel);
        }
    }

    private final Delegate delegate = new Delegate();

    @Override public IBinder onBind(Intent intent) { return delegate; }

    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channelName) {
        return false;
    }
}
