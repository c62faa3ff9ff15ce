/*
 * Exports a bookkeeping spreadsheet in steps. save checks the account and filters, then opens the
 * system create-document picker. onActivityResult keeps the chosen content URI. onWorkspaceReady
 * builds the query and hands the URI to Download. pendingOwner marks an export in progress, and
 * generation makes callbacks from cleared exports do nothing. saveState and restoreState carry a
 * not-yet-running export across activity recreation. onWorkspaceReady may need calling again once
 * the account is known.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class NativeBookkeepingExport {
  interface Download { void save(String path, Uri destination, ApiClient.Callback callback); }
  interface Owner { String email(); }
  interface Notice { void show(String message); }

  /**
   * The request code that onActivityResult uses to claim its own result.
   */
  static final int SAVE_WORKBOOK = 6184;
  static final String ENDPOINT = "/api/admin/pembukuan/export";
  static final String MIME =
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  private final Activity activity;
  private final Download download;
  private final Owner owner;
  private final Notice notice;
  /**
   * The email of the account that started the export. An empty value means nothing is pending.
   */
  private String pendingOwner = "";
  private String month = "";
  private String projectId = "";
  private Uri picked;
  /**
   * clear increments this, so a download callback holding an older ticket is ignored.
   */
  private int generation;
  private boolean busy;
  private boolean closed;

  NativeBookkeepingExport(Activity activity, Download download, Owner owner, Notice notice) {
    this.activity = activity;
    this.download = download;
    this.owner = owner;
    this.notice = notice;
  }

  NativeBookkeepingExport(Activity activity, ApiClient client, Owner owner, Notice notice) {
    this(activity, client::download, owner, notice);
  }

  void save(String selectedMonth, String selectedProject) {
    if (closed) return;
    String expectedOwner = owner.email();
    if (expectedOwner == null || expectedOwner.isEmpty()) {
      notice.show("Ekspor pembukuan memerlukan akun admin.");
      return;
    }
    // A picker or download for an earlier export blocks a new one until clear runs.
    if (busy || !pendingOwner.isEmpty()) {
      notice.show("Ekspor sebelumnya masih berlangsung.");
      return;
    }
    this.month = selectedMonth == null ? "" : selectedMonth;
    this.projectId = selectedProject == null ? "" : selectedProject;
    if (!validFilters()) {
      clear();
      notice.show("Periksa kembali filter laporan.");
      return;
    }
    pendingOwner = expectedOwner;
    // For example, an empty month with a project set gives
    // Pembukuan_Radiant_Proyek_Semua_Periode.xlsx.
    String scope = projectId.isEmpty() ? "" : "Proyek_";
    String subject = month.isEmpty() ? "Semua_Periode" : month;
    String fileName = "Pembukuan_Radiant_" + scope + subject + ".xlsx";
    Intent destination = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(MIME)
        .putExtra(Intent.EXTRA_TITLE, fileName);
    try {
      // If the picker can't be launched, clear resets the state so a later save is not blocked.
      activity.startActivityForResult(destination, SAVE_WORKBOOK);
    } catch (ActivityNotFoundException | SecurityException unavailable) {
      clear();
      notice.show("Pemilih lokasi penyimpanan tidak tersedia.");
    }
  }

  boolean onActivityResult(int request, int result, Intent data) {
    if (request != SAVE_WORKBOOK) return false;
    // The result is still reported as handled when nothing is pending, so the caller does not pass
    // it on.
    if (closed || pendingOwner.isEmpty()) return true;

    Uri destination = data == null ? null : data.getData();
    if (result != Activity.RESULT_OK || destination == null) {
      clear();
    } else if (!"content".equals(destination.getScheme())
        || destination.getAuthority() == null) {
      clear();
      notice.show("Pilih lokasi penyimpanan dari Android.");
    } else {
      picked = destination;
      String email = owner.email();
      // The download starts now only if an account email is available. Otherwise onWorkspaceReady
      // must run later.
      if (email != null && !email.isEmpty()) onWorkspaceReady();
    }
    return true;
  }

  void onWorkspaceReady() {
    if (closed || pendingOwner.isEmpty()) return;
    // equalsIgnoreCase returns false for a null email, so a signed-out or different account drops
    // the export.
    if (!pendingOwner.equalsIgnoreCase(owner.email()) || !validFilters()) {
      clear();
      return;
    }
    if (picked == null || busy) return;

    Uri.Builder endpoint = Uri.parse(ENDPOINT).buildUpon();
    if (!month.isEmpty()) endpoint.appendQueryParameter("month", month);
    if (!projectId.isEmpty()) endpoint.appendQueryParameter("projectId", projectId);
    final int ticket = generation;
    final String startedBy = pendingOwner;
    final Uri destination = picked;
    busy = true;
    download.save(endpoint.build().toString(), destination, new ApiClient.Callback() {
      @Override public void success(JSONObject ignored) { finish("Laporan Excel berhasil disimpan."); }
      @Override public void failure(int ignored, String message) { finish(message); }

      // Ignores results from an export that was cleared or superseded meanwhile.
      private void finish(String message) {
        if (closed || ticket != generation) return;
        clear();
        if (startedBy.equalsIgnoreCase(owner.email())) notice.show(message);
      }
    });
  }

  void saveState(Bundle state) {
    // A running download is not saved, so it is not resumed after recreation.
    if (closed || busy || pendingOwner.isEmpty()) return;
    state.putString("bookExport.owner", pendingOwner);
    state.putString("bookExport.month", month);
    state.putString("bookExport.project", projectId);
    if (picked != null) state.putString("bookExport.destination", picked.toString());
  }

  void restoreState(Bundle state) {
    if (state == null) return;
    pendingOwner = state.getString("bookExport.owner", "");
    month = state.getString("bookExport.month", "");
    projectId = state.getString("bookExport.project", "");
    String savedDestination = state.getString("bookExport.destination", "");
    picked = savedDestination.startsWith("content://")
        ? Uri.parse(savedDestination) : null;
    if (!validFilters()) clear();
  }

  private boolean validFilters() {
    // && binds tighter than ||. The month is either empty or a four-digit year other than 0000
    // with a month from 01 to 12, and the project id is at most 160 characters.
    return (month.isEmpty() || month.matches("[0-9]{4}-(0[1-9]|1[0-2])") && !month.startsWith("0000"))
        && projectId.length() <= 160;
  }

  void clear() {
    generation++;
    busy = false;
    pendingOwner = "";
    month = "";
    projectId = "";
    picked = null;
  }

  void close() {
    closed = true;
    clear();
  }

  static boolean accepts(String mime) {
    // Parameters after ";" are ignored, so the MIME type followed by "; charset=binary" is
    // accepted.
    return mime != null && MIME.equalsIgnoreCase(mime.split(";", 2)[0].trim());
  }

  static void verifyWorkbook(File file) throws IOException {
    // A file that is not a zip makes ZipFile throw. Each required entry must exist, must not be a
    // directory and must have a positive size, so an unknown size of -1 also fails.
    try (ZipFile workbook = new ZipFile(file)) {
      for (String required : new String[] { "[Content_Types].xml", "xl/workbook.xml", "xl/worksheets/sheet1.xml" }) {
        ZipEntry entry = workbook.getEntry(required);
        if (entry == null || entry.isDirectory() || entry.getSize() <= 0) {
          throw new IOException("Invalid Excel package");
        }
      }
    }
  }
}
