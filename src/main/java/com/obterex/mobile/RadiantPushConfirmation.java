package com.obterex.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public final class RadiantPushConfirmation extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    Uri uri = getIntent().getData();
    if (uri == null || !"rei-konsultan-push".equals(uri.getScheme())
        || !"confirm".equals(uri.getHost())) {
      finish();
      return;
    }
    List<String> path = uri.getPathSegments();
    if (path.size() != 1) {
      finish();
      return;
    }
    RadiantPushEnrollment.confirm(this, path.get(0));
  }
}
