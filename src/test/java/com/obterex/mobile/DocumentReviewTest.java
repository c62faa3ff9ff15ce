/*
 * Drives the document-review screens with device taps and typing, and reads or changes the
 * review_rounds and feed tables held by portal to check what the screens show and store. UI tests
 * change rows before or during a flow so the app loads that state. Rule tests call reply directly
 * and check the status codes of the /api/document-reviews endpoints for permissions, validation,
 * stale updated_at stamps and repeated requestIds. touchPage and pageView turn a fractional
 * position into a real touch on the PDF page view, so the stored x and y of a spot comment can be
 * checked.
 */
package com.obterex.mobile;

import static com.obterex.mobile.ClientWorkTest.ANDI;
import static com.obterex.mobile.ClientWorkTest.BUDI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Document review: shared PDF drafts, comments, decisions, sharing and revoking (jobs 14-25). */
public class DocumentReviewTest extends AppTest {
    /**
     * Ids of two review rounds looked up in portal's review_rounds table. R2 carries the comment
     * list and decision the tests change; R1 is copied and revoked.
     */
    static final String R1 = "c71e5a90-2b4d-4e6f-8a1c-9d0e1f2a0001", R2 = "c71e5a90-2b4d-4e6f-8a1c-9d0e1f2a0002";

    /**
     * Adds enough comments and rounds that both lists need a "load next" step, then checks page
     * navigation, zoom, a spot comment with its stored position, and a reply.
     */
    @Test public void clientReadsThePdfAndCommentsOnASpot() throws Exception {
        // This array is the row's own comments list, so entries put here are what the app loads,
        // and the portal's later appends show up in it too.
        JSONArray comments = portal.find("review_rounds", "id", R2).getJSONArray("comments");
        // Twenty comments on page 4 by the staff account, numbered 1 to 20 in their body, make the
        // comment list long enough to page.
        for (int i = 1; i <= 20; i++)
            comments.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("parent_id", "").put("page", 4)
                    .put("resolved", false).put("author_email", BUDI).put("created_at", "2026-12-09T10:00:00.000+07:00").put("body", "Catatan " + i));
        // Ten more rounds, together with R1 and R2, make the twelve "Buka review" buttons counted
        // below once the second page is loaded.
        JSONArray rounds = portal.table("review_rounds");
        for (int i = 0; i < 10; i++)
            rounds.put(new JSONObject(portal.find("review_rounds", "id", R1).toString()).put("id", UUID.randomUUID().toString())
                    .put("created_at", "2026-01-05T09:00:00.000+07:00"));
        signIn(ANDI);
        device.tap("Review draft PDF");
        // The rounds loaded later stay through a background refresh that finds nothing new.
        device.tap("Muat review berikutnya").pass(20_000);
        // Splitting on the button label and subtracting one counts its occurrences; twelve buttons
        // yield thirteen pieces.
        assertEquals(12, device.show().split("\\[Buka review]").length - 1);
        assertShows("Review dokumen");
        assertShows("Versi 2 · 4 halaman");
        assertShows("Batas review 23 Des 2026");
        assertShows("Perlu perbaikan");
        device.tap("Buka review");
        assertShows("Halaman 1 / 4 · 100%");
        assertShows("Ketuk halaman untuk menandai komentar.");
        assertShows("Draft dibagikan · " + BUDI);
        // One step forward and one zoom step take the view from page 1 at 100% to page 2 at 125%.
        device.tap("Berikutnya").tap("Perbesar");
        assertShows("Halaman 2 / 4 · 125%");
        // Touches half-way across and a quarter of the way down the page, which the stored comment
        // must keep as the fractions 0.5 and 0.25.
        touchPage(0.5f, 0.25f);
        assertShows("Komentar halaman 2 · lokasi ditandai");
        device.type("Tulis komentar atau permintaan perbaikan", "Tabel debit belum memuat bulan November.").tap("Kirim komentar");
        assertShows("Komentar tersimpan.");
        assertShows("Halaman 2 · Terbuka");
        // The newest comment is the last entry of the same array obtained at the start.
        JSONObject saved = comments.getJSONObject(comments.length() - 1);
        assertEquals(0.5, saved.getDouble("x"), 0.01);
        assertEquals(0.25, saved.getDouble("y"), 0.01);
        device.tap("Balas").type("Tanggapan untuk komentar ini", "Data November menyusul.").tap("Kirim");
        assertShows("Balasan tersimpan.");
        assertShows("Balasan · Halaman 2");
        // With the page filter off, comments from other pages such as the seeded "Catatan 5"
        // appear, but an older comment stays hidden until the next batch is loaded.
        device.tap("Tampilkan semua halaman");
        assertShows("Catatan 5");
        assertFalse(device.show().contains("Perubahan utama ada di halaman 3 dan 4."));
        // The loaded comments stay through a background refresh that finds nothing new.
        device.tap("Muat komentar berikutnya").pass(20_000);
        assertShows("Perubahan utama ada di halaman 3 dan 4.");
        device.tap("Lihat halaman 1");
        assertShows("Halaman 1 / 4 · 100%");
    }

    /**
     * Walks a decision through "needs changes" with a required note, reopening to pending, and
     * approval, then checks that the feed names R2.
     */
    @Test public void clientComparesVersionsAndDecides() throws Exception {
        signIn(ANDI);
        device.tap("Review draft PDF").tap("Buka review");
        // The comparison loads version 1, which has three pages, read-only beside the current
        // draft.
        device.tap("Bandingkan versi").tap("Versi 1 · Perlu perbaikan");
        assertShows("Versi pembanding · baca saja.");
        assertShows("Halaman 1 / 3 · 100%");
        device.tap("Tutup perbandingan");
        assertFalse(device.show().contains("Versi pembanding"));
        // The first tap only selects the decision and asks for a note; the second tap after typing
        // chooses it again before saving.
        device.tap("Minta perbaikan");
        assertShows("Jelaskan perbaikan yang diperlukan.");
        device.type("Catatan keputusan", "Lengkapi lampiran peta.").tap("Minta perbaikan").tap("Simpan keputusan");
        assertShows("Keputusan review tersimpan.");
        assertShows("Versi 2 · Perlu perbaikan");
        assertShows("Catatan keputusan: Lengkapi lampiran peta.");
        device.tap("Buka kembali review").tap("Simpan keputusan");
        assertShows("Versi 2 · Menunggu review");
        device.tap("Setujui versi ini").tap("Simpan keputusan");
        assertShows("Versi 2 · Disetujui");
        assertShows("Keputusan review · " + ANDI);
        // Matches a raw substring of the serialised feed table, so any feed entry whose
        // resource_id is R2 passes.
        assertTrue(portal.table("feed").toString().contains("\"resource_id\":\"" + R2 + "\""));
    }

    /**
     * As staff, marks a comment resolved while a refresh is held, reopens it, shares another
     * document with the project's client and revokes that share.
     */
    @Test public void staffSharesResolvesAndRevokes() throws Exception {
        signIn(BUDI);
        device.tap("Review draft PDF");
        ClientWorkTest.open(device, "Draft ANDAL Bab I-III", "Buka review");
        // A background refresh that answers, changed, while a write is pending leaves the write to finish.
        device.hold().pass(20_000);
        // Changing R2's note makes the held refresh return changed data while the "Tandai selesai"
        // write is still pending; release then lets both proceed.
        portal.find("review_rounds", "id", R2).put("note", "Catatan baru");
        device.tap("Tandai selesai").release();
        assertShows("Status komentar tersimpan.");
        assertShows("Halaman 1 · Selesai");
        device.tap("Buka tindak lanjut");
        assertShows("Halaman 1 · Terbuka");
        // Picking the project lists its shareable documents; the V1 summary is chosen instead of
        // the preselected V2 draft.
        device.tap("Daftar review").tap("Bagikan draft ke klien").pick("PRJ-2026-001");
        assertShows("Draft ANDAL Bab I-III · V2");
        device.pick("Ringkasan Eksekutif AMDAL · V1").type("Catatan untuk klien", "Mohon tinjau ringkasan.")
                .tap("Bagikan untuk review klien");
        assertShows("Draft dibagikan ke klien proyek.");
        assertShows("Ringkasan Eksekutif AMDAL");
        assertShows("Halaman 1 / 2 · 100%");
        JSONArray rounds = portal.table("review_rounds");
        // The shared round is the last row appended to review_rounds, and its id must appear in a
        // document feed entry.
        String shared = rounds.getJSONObject(rounds.length() - 1).getString("id");
        assertTrue(portal.table("feed").toString().contains("\"kind\":\"document\",\"resource_id\":\"" + shared + "\""));
        // The reason "ok" is refused with a prompt for a reason; a full sentence is accepted.
        device.tap("Cabut akses review").type("Alasan pencabutan akses", "ok").tap("Cabut akses");
        assertShows("Tuliskan alasan pencabutan akses.");
        device.type("Alasan pencabutan akses", "Versi salah dibagikan.").tap("Cabut akses");
        assertShows("Akses review dicabut.");
        assertShows("Akses dicabut");
    }

    /**
     * Client-side rules: a revoked round is closed in both the screen and the API, a stale
     * decision is refused, and comments are validated, deduplicated by requestId and reopen an
     * approved decision.
     */
    @Test public void clientRulesOfReview() throws Exception {
        portal.find("review_rounds", "id", R1).put("status", "revoked");
        signIn(ANDI);
        device.tap("Review draft PDF");
        assertShows("Akses dicabut");
        // A revoked round answers 403 both for its details and for its file.
        assertEquals(403, reply("GET", "/api/document-reviews/" + R1, null).getInt("status"));
        assertEquals(403, reply("GET", "/api/document-reviews/" + R1 + "/file", null).getInt("status"));
        // A stale decision keeps the note and offers a reload.
        ClientWorkTest.open(device, "Draft ANDAL Bab I-III", "Buka review");
        // Moving updated_at forward after the screen loaded makes the stamp the app sends stale.
        portal.find("review_rounds", "id", R2).put("updated_at", "2026-12-15T08:00:00.000+07:00");
        device.type("Catatan keputusan", "Sesuai.").tap("Setujui versi ini").tap("Simpan keputusan");
        assertShows("Muat ulang data sebelum menyimpan keputusan kembali.");
        device.tap("Muat ulang data review");
        // After the reload, the current stamp is the one a direct PATCH must send as
        // expectedUpdatedAt.
        String stamp = portal.find("review_rounds", "id", R2).getString("updated_at");
        JSONObject decide = new JSONObject().put("operation", "decision").put("decision", "changes_requested")
                .put("note", "").put("expectedUpdatedAt", stamp);
        // Requesting changes with an empty note is a 400, matching the screen that demands a note.
        assertEquals(400, reply("PATCH", "/api/document-reviews/" + R2, decide).getInt("status"));
        decide.put("decision", "approved").put("requestId", UUID.randomUUID().toString());
        assertEquals(200, reply("PATCH", "/api/document-reviews/" + R2, decide).getInt("status"));
        // A client cannot revoke, even with the current stamp.
        assertEquals(403, reply("PATCH", "/api/document-reviews/" + R2, new JSONObject().put("operation", "revoke")
                .put("note", "Tidak perlu").put("expectedUpdatedAt", stamp)).getInt("status"));
        // A failed comment is not replayed; a repeated success is, once; a client comment reopens the decision.
        JSONObject comment = new JSONObject().put("operation", "comment").put("page", 9).put("body", "Cek daftar isi.")
                .put("requestId", UUID.randomUUID().toString());
        // Page 9 is outside the four-page draft, so the request fails; the same requestId is then
        // reused with page 1.
        assertEquals(400, reply("PATCH", "/api/document-reviews/" + R2, comment).getInt("status"));
        comment.put("page", 1);
        // A client comment on the approved round sets its decision back to pending.
        assertEquals("pending", reply("PATCH", "/api/document-reviews/" + R2, comment)
                .getJSONObject("body").getJSONObject("round").getString("decision"));
        // The repeat with the same requestId still answers 200, yet the round holds only two
        // comments, so neither the replay nor the failed attempt added one.
        assertEquals(200, reply("PATCH", "/api/document-reviews/" + R2, comment).getInt("status"));
        assertEquals(2, portal.find("review_rounds", "id", R2).getJSONArray("comments").length());
    }

    /**
     * Staff-side rules: staff cannot decide, stale revokes and some shares are refused, project
     * document lists are limited by access, and the review list's pending count leaves out a
     * hidden document.
     */
    @Test public void staffRulesOfReview() throws Exception {
        signIn(BUDI);
        String stamp = portal.find("review_rounds", "id", R2).getString("updated_at");
        assertEquals(403, reply("PATCH", "/api/document-reviews/" + R2, new JSONObject().put("operation", "decision")
                .put("decision", "approved").put("note", "").put("expectedUpdatedAt", stamp)).getInt("status"));
        // The expectedUpdatedAt given here does not match R2's current stamp, and the revoke is
        // refused with 409.
        assertEquals(409, reply("PATCH", "/api/document-reviews/" + R2, new JSONObject().put("operation", "revoke")
                .put("note", "Tidak perlu").put("expectedUpdatedAt", "2026-12-01T00:00:00.000+07:00")).getInt("status"));
        JSONObject share = new JSONObject().put("projectId", ClientWorkTest.P1)
                .put("documentId", "8e4a1c27-5d3b-4f90-a6c8-1b2d3e4f0002").put("note", "");
        // Sharing this document in P1 is refused with 409.
        assertEquals(409, reply("POST", "/api/document-reviews", share).getInt("status"));
        // put changes the same share object and returns it, so both projectId and documentId are
        // replaced for the second call.
        assertEquals(403, reply("POST", "/api/document-reviews", share.put("projectId", "5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0002")
                .put("documentId", "8e4a1c27-5d3b-4f90-a6c8-1b2d3e4f0003")).getInt("status"));
        JSONObject documents = reply("GET", "/api/projects/" + ClientWorkTest.P1 + "/documents", null).getJSONObject("body");
        assertEquals(4, documents.getJSONArray("documents").length());
        assertEquals(403, reply("GET", "/api/projects/5a1c0e44-7b2d-4f6a-8c3e-2d4e6f8a0002/documents", null).getInt("status"));
        JSONObject list = reply("GET", "/api/document-reviews", null).getJSONObject("body");
        assertEquals(1, list.getInt("pendingInternalCount"));
        assertFalse(list.toString().contains("Laporan Temuan Audit PPN"));
    }

    /** The user's finger on the PDF page, at fractions of its width and height. */
    private void touchPage(float fx, float fy) {
        View page = pageView(device.activity().getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        // Fractions become pixels of the page view; a width of 800 and fx 0.5 give x 400.
        float x = fx * page.getWidth(), y = fy * page.getHeight();
        // A down and an up at the same point, 50 ms apart, form a tap with no meta keys.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.idle();
    }

    /**
     * Depth-first search from the given view; the first match in child order wins and null means
     * none was found.
     */
    private static View pageView(View view) {
        // contains rather than equals lets a description that adds more text around "Halaman PDF"
        // still match.
        if (view.getContentDescription() != null && view.getContentDescription().toString().contains("Halaman PDF")) return view;
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = pageView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
