/*
 * Stand-in for android-browser-helper's LauncherActivity, which no registry here serves. No
 * Trusted Web Activity host can be had, so it opens getLaunchingUrl() in a browser with
 * ACTION_VIEW (the library's own fallback) and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl())
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // No browser on the device: nothing to open.
        }
        finish();
    }

    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }
}
