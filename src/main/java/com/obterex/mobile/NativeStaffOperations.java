package com.obterex.mobile;

import android.app.Activity;
import android.widget.LinearLayout;

/** Staff attendance and leave ("Cuti & absensi"). */
public final class NativeStaffOperations {
  private final Activity activity;
  private final ApiClient api;
  private final LinearLayout container;
  private final Runnable back;
  private final String role;

  public NativeStaffOperations(Activity activity, ApiClient api, LinearLayout container, Runnable back, String role) {
    this.activity = activity;
    this.api = api;
    this.container = container;
    this.back = back;
    this.role = role;
  }

  public void show() {}

  public void close() {}

  public void refreshReadOnly() {}
}
