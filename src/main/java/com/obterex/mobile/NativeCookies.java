/*
 * Wraps a CookieManager and forces every stored cookie to version 0, both after capturing response
 * headers and before building request headers.
 */
package com.obterex.mobile;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NativeCookies {
  private NativeCookies() {}

  public static void capture(CookieManager manager, URI uri, Map<String, List<String>> headers)
      throws IOException {
    manager.put(uri, headers);
    normalize(manager);
  }

  public static Map<String, List<String>> headers(CookieManager manager, URI uri)
      throws IOException {
    normalize(manager);
    return manager.get(uri, Collections.<String, List<String>>emptyMap());
  }

  private static void normalize(CookieManager manager) {
    // Version 0 makes HttpCookie.toString emit plain name=value pairs instead of the quoted form
    // with $Path attributes.
    for (HttpCookie cookie : manager.getCookieStore().getCookies()) cookie.setVersion(0);
  }
}
