/*
 * Pairs the device for push delivery in two server requests, both tied to the current notification
 * session. open posts a begin request, checks the formats of the returned ticket and key, records
 * the session under PENDING and launches RadiantPushLauncher with both. confirm checks that the
 * stored PROBE equals probe(ticket), posts a confirm request and on success moves the session into
 * READY. active reports whether READY equals the live session. revoke clears all three keys and
 * sends a DELETE to the push endpoint.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class RadiantPushEnrollment {
  static final String PAGE = "https://portal.example/mobile/push-device/setup.html";
  static final String API = "/api/mobile/push/enroll";
  /**
   * Preference keys: PENDING holds the session an enrollment began under, PROBE the digest to
   * match, and READY the confirmed session.
   */
  static final String PENDING = "pushPairGeneration";
  static final String PROBE = "pushDelegationProbe";
  private static final String READY = "pushConfirmedGeneration";

  private RadiantPushEnrollment() {}

  /**
   * An empty session is never active, so an absent session cannot match an absent READY value.
   */
  static boolean active(Context context) {
    String generation = NativeNotifications.session(context);
    return !generation.isEmpty()
        && generation.equals(NativeNotifications.state(context).getString(READY, ""));
  }

  /**
   * Callbacks call this again after the reply, so a session change, opt-out or lost permission
   * during a request prevents any later state change.
   */
  static boolean current(Context context, String generation) {
    return generation != null && !generation.isEmpty()
        && generation.equals(NativeNotifications.session(context))
        && NativeNotifications.wanted(context)
        && NativeNotifications.allowed(context);
  }

  static void open(Activity activity) {
    String generation = NativeNotifications.session(activity);
    if (!current(activity, generation)) return;
    ApiClient client = ApiClient.acquire(activity);
    // The client acquired here is released first in both callbacks, before any early return.
    client.request("POST", API, payload("begin", null), new ApiClient.Callback() {
      @Override public void success(JSONObject body) {
        ApiClient.release(client);
        // Stops if the activity is finishing or destroyed, so no toast or launch is attempted from
        // it.
        if (activity.isFinishing() || activity.isDestroyed() || !current(activity, generation)) return;
        String ticket = body.optString("ticket");
        String key = body.optString("publicKey");
        // The ticket must be 64 lowercase hex characters and the key 87 characters of letters,
        // digits, '_' or '-'; anything else aborts before any state is written.
        if (!ticket.matches("[0-9a-f]{64}") || !key.matches("[A-Za-z0-9_-]{87}")) {
          notice(activity, "Gagal menyiapkan aktivasi. Coba lagi.");
          return;
        }
        // Clearing PROBE means confirm keeps failing until a probe for this attempt is stored.
        NativeNotifications.state(activity).edit()
            .putString(PENDING, generation)
            .remove(PROBE)
            .apply();
        try {
          activity.startActivity(new Intent(activity, RadiantPushLauncher.class)
              .putExtra("pair", "ticket=" + ticket + "&key=" + key));
        } catch (RuntimeException ignored) {
          notice(activity, "Browser pendukung notifikasi langsung belum tersedia.");
        }
      }

      @Override public void failure(int status, String message) {
        ApiClient.release(client);
        if (current(activity, generation)) notice(activity, "Aktivasi belum tersedia. Coba lagi.");
      }
    });
  }

  static void confirm(Activity activity, String ticket) {
    // The session comes from PENDING rather than the live value, so confirm proceeds only while
    // the session that began enrollment is still current.
    String generation = NativeNotifications.state(activity).getString(PENDING, "");
    if (!current(activity, generation) || ticket == null
        || !ticket.matches("[0-9a-f]{64}")) {
      activity.finish();
      return;
    }
    // A missing PROBE reads as empty and never equals the 12-character digest, so confirmation
    // stops until a probe is stored.
    if (!probe(ticket).equals(NativeNotifications.state(activity).getString(PROBE, ""))) {
      notice(activity,
          "Browser belum meneruskan notifikasi ke aplikasi. Izinkan notifikasi dan coba dengan Chrome.");
      activity.finish();
      return;
    }
    ApiClient client = ApiClient.acquire(activity);
    client.request("POST", API, payload("confirm", ticket), new ApiClient.Callback() {
      @Override public void success(JSONObject body) {
        ApiClient.release(client);
        // If ok is false, PENDING and PROBE stay in place and the activity just closes.
        if (body.optBoolean("ok") && current(activity, generation)) {
          NativeNotifications.state(activity).edit()
              .remove(PENDING)
              .remove(PROBE)
              .putString(READY, generation)
              .apply();
          notice(activity, "Notifikasi langsung aktif.");
          // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance instead of
          // stacking a new one.
          activity.startActivity(new Intent(activity, MainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        activity.finish();
      }

      @Override public void failure(int status, String message) {
        ApiClient.release(client);
        if (current(activity, generation)) {
          notice(activity, "Aktivasi belum selesai. Mulai kembali dari aplikasi.");
        }
        activity.finish();
      }
    });
  }

  /**
   * Returns the first 6 bytes of the SHA-256 of the ASCII ticket as 12 lowercase hex characters.
   * Each byte is masked to 0..255 and padded to two digits, so bytes 0x0a and 0xff give "0aff".
   * Locale.ROOT keeps the digits ASCII.
   */
  static String probe(String ticket) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(ticket.getBytes(StandardCharsets.US_ASCII));
      StringBuilder result = new StringBuilder(12);
      for (int index = 0; index < 6; index++) result.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this only wraps the checked exception.
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Local keys are cleared before the request, so active turns false even if the DELETE fails. Its
   * result is used only to release the client.
   */
  static void revoke(Context context) {
    NativeNotifications.state(context).edit()
        .remove(PENDING)
        .remove(PROBE)
        .remove(READY)
        .apply();
    ApiClient client = ApiClient.acquire(context);
    client.request("DELETE", "/api/mobile/push", null, new ApiClient.Callback() {
      @Override public void success(JSONObject body) { ApiClient.release(client); }
      @Override public void failure(int status, String message) { ApiClient.release(client); }
    });
  }

  /**
   * confirm is added only when non-null, so a begin request carries just the action.
   */
  private static JSONObject payload(String action, String confirm) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", action);
      if (confirm != null) body.put("confirm", confirm);
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    return body;
  }

  private static void notice(Context context, String text) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
  }
}
