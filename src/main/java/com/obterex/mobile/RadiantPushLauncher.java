package com.obterex.mobile;

import android.net.Uri;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/** Opens the push-device setup page inside this TWA, passing the pairing data as the URL fragment. */
public final class RadiantPushLauncher extends LauncherActivity {
    @Override protected Uri getLaunchingUrl() {
        // The pairing extra is inserted as an already-encoded fragment, so it is not escaped
        // again.
        return Uri.parse(RadiantPushEnrollment.PAGE).buildUpon()
                .encodedFragment(getIntent().getStringExtra("pair")).build();
    }
}
