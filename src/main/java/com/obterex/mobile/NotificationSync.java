/*
 * Pulls notification pages from the server with a saved cursor and posts their items locally. The
 * static active instance allows at most one sync at a time. start creates that instance and posts
 * next to the main looper; next fetches one page, stores the new cursor, then either calls itself
 * again or ends through finish. Completions that arrive while a sync runs are queued, and finish
 * releases the client and calls every queued completion with the same reschedule flag.
 */
package com.obterex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationSync {
  /**
   * The job passes reschedule on to jobFinished, so true asks for a later retry.
   */
  interface Completion { void done(boolean reschedule); }

  /**
   * The running sync, or null. finish clears it, so a later start builds a new instance with a
   * fresh session snapshot and page count.
   */
  private static NotificationSync active;

  private final Context context;
  /**
   * Session captured at construction. current compares it with the live session to stop a run
   * whose session has changed.
   */
  private final String generation;
  private final ApiClient client;
  private final ArrayList<Completion> callbacks = new ArrayList<>();
  private int pages;

  private NotificationSync(Context source) {
    context = source.getApplicationContext();
    generation = NativeNotifications.session(context);
    client = ApiClient.acquire(context);
  }

  static void start(Context context, Completion completion) {
    if (!NativeNotifications.wanted(context) || !NativeNotifications.allowed(context)) {
      if (completion != null) completion.done(false);
      return;
    }
    if (active == null) {
      active = new NotificationSync(context);
      if (completion != null) active.callbacks.add(completion);
      // next runs on a later main-thread turn rather than inside start, so the completion is
      // queued before any work begins.
      new Handler(Looper.getMainLooper()).post(active::next);
    } else if (completion != null) {
      active.callbacks.add(completion);
    }
  }

  static void cancel() {
    if (active != null) active.finish(false);
  }

  private boolean current() {
    return active == this && NativeNotifications.wanted(context)
        && NativeNotifications.allowed(context)
        && generation.equals(NativeNotifications.session(context));
  }

  private void finish(boolean reschedule) {
    // Ignores stale instances, so a late reply to an old run cannot call its completions a second
    // time.
    if (active != this) return;
    active = null;
    ApiClient.release(client);
    for (Completion callback : callbacks) callback.done(reschedule);
  }

  private void next() {
    if (!current()) {
      finish(false);
      return;
    }
    if (!client.hasSession()) {
      finish(true);
      return;
    }
    SharedPreferences state = NativeNotifications.state(context);
    // An empty cursor marks the first sync; that page only sets the cursor and posts nothing.
    String before = state.getString("cursor", "");
    String path = "/api/mobile/notifications?sync=1"
        + (before.isEmpty() ? "" : "&after=" + Uri.encode(before));
    client.request("GET", path, null, new ApiClient.Callback() {
      @Override public void success(JSONObject body) {
        if (!current()) {
          finish(false);
          return;
        }
        // A different, non-empty account hands over to NativeNotifications.clear instead of
        // finishing here. An empty account is retried later.
        if (!NativeNotifications.owner(context).equalsIgnoreCase(body.optString("account"))) {
          if (!body.optString("account").isEmpty()) NativeNotifications.clear(context);
          else finish(true);
          return;
        }
        String nextCursor = body.optString("nextCursor");
        JSONArray items = body.optJSONArray("items");
        // A missing item list, an empty cursor or a cursor over 12000 characters is retried later,
        // and the saved cursor stays unchanged.
        if (items == null || nextCursor.isEmpty() || nextCursor.length() > 12000) {
          finish(true);
          return;
        }
        try {
          if (!before.isEmpty()) {
            for (int index = 0; index < items.length(); index++) {
              JSONObject item = items.optJSONObject(index);
              if (item != null) NativeNotifications.post(context, item);
            }
          }
        } catch (SecurityException revoked) {
          finish(false);
          return;
        }
        // commit writes synchronously, so the cursor is saved before the next page is requested; a
        // failed write asks for a retry.
        if (!state.edit().putString("cursor", nextCursor).commit()) {
          finish(true);
          return;
        }
        // An unchanged cursor would fetch the same page forever, so the run ends there too.
        if (!body.optBoolean("hasMore") || nextCursor.equals(before)) {
          finish(false);
          return;
        }
        pages++;
        // The 12th page that still reports more sets pages to 12 and ends the run with a
        // reschedule.
        if (pages < 12) next();
        else finish(true);
      }

      @Override public void failure(int status, String message) {
        if (!current()) {
          finish(false);
          return;
        }
        // A 401 hands over to NativeNotifications.clear instead of finishing here.
        if (status == 401) {
          NativeNotifications.clear(context);
          return;
        }
        // Drops the cursor and starts over. The retry runs with an empty cursor, so a second 400
        // falls through to finish(false).
        if (status == 400 && !before.isEmpty()) {
          state.edit().remove("cursor").apply();
          next();
          return;
        }
        // Status 0, 429 and any 5xx ask for a retry; any other status ends without one.
        finish(status == 0 || status == 429 || status >= 500);
      }
    });
  }
}
