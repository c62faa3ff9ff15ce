/*
 * Shows a staff member's editable profile, with six text fields and an optional photo, loaded from
 * and saved to one API endpoint under a version number. load fetches the profile and replaces the
 * screen with either the form or an error page with a retry button. saveProfile posts the draft
 * with the last known version, and a 409 reply offers a reload instead. A picked photo is shrunk,
 * re-encoded as JPEG on a single background thread and kept as Base64 in the draft. The draft,
 * email and version go into the instance state so that a recreated screen can bring back unsaved
 * edits.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Native staff profile form backed by the versioned profile API. */
public final class StaffProfileActivity extends Activity {
    private static final String ENDPOINT = "/api/staff/profile";
    /**
     * KEYS, LABELS, LIMITS and INPUTS are parallel arrays read at the same index by form() and
     * draft(), so a new field needs a matching entry in all four, in the same position.
     */
    private static final String[] KEYS = {
        "name", "phone", "address", "bank", "accountNumber", "accountHolder"
    };
    private static final String[] LABELS = {
        "Nama lengkap", "Nomor telepon", "Alamat domisili", "Nama bank",
        "Nomor rekening", "Nama pemilik rekening"
    };
    /**
     * Maximum character counts, applied through a LengthFilter on the field at the same index; for
     * example, the account number accepts at most 34 characters.
     */
    private static final int[] LIMITS = {120, 30, 500, 100, 34, 120};
    private static final int[] INPUTS = {
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE, InputType.TYPE_CLASS_TEXT,
        InputType.TYPE_CLASS_NUMBER,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
    };
    /**
     * Request code that onActivityResult checks to recognise the photo chooser's result.
     */
    private static final int PICK_PHOTO = 72;

    /**
     * Filled by form(), so every entry stays null until a profile has loaded; draft() and
     * enabled() depend on the form having been built.
     */
    private final EditText[] inputs = new EditText[KEYS.length];
    /**
     * A single worker thread means photo conversions run one at a time, off the UI thread.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private ApiClient api;
    /**
     * Held from onCreate until the first successful load decides whether its draft still applies,
     * then cleared.
     */
    private Bundle restored;
    private LinearLayout content;
    /**
     * Besides being the save button, a non-null value marks that form() has run; onActivityResult
     * and onSaveInstanceState rely on that.
     */
    private Button save;
    private Button pick;
    private Button remove;
    private ImageView picture;
    private TextView status;
    /**
     * A photo result that arrives before the form exists, such as after the activity was recreated
     * while the chooser was open, waits here until load has built the form.
     */
    private Uri pendingPhoto;
    /**
     * Sent back with each save so the server can reject an update based on an older profile.
     */
    private int version;
    private String email = "";
    /**
     * Base64 JPEG of the current photo, or empty when there is none; only showPhoto assigns it.
     */
    private String photo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ApiClient.acquire(this);
        restored = savedInstanceState;
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(NativeUi.BACKGROUND);
        // Pads the scroll view by the system window insets so the form is not drawn under the
        // system bars, then consumes the insets.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(),
                windowInsets.getSystemWindowInsetBottom());
            return windowInsets.consumeSystemWindowInsets();
        });
        content = NativeUi.column(this);
        int padding = NativeUi.dp(this, 18);
        content.setPadding(padding, padding, padding, padding);
        root.addView(content);
        setContentView(root);
        load();
    }

    /**
     * Network and worker callbacks can arrive after the screen is closing; this check keeps them
     * from touching a dismissed UI.
     */
    private boolean open() {
        return !isFinishing() && !isDestroyed();
    }

    private void heading() {
        // Each screen state begins by clearing the column, so the loading, error and form views
        // replace one another rather than stacking.
        content.removeAllViews();
        content.addView(NativeUi.smallButton(this, "Kembali", this::finish));
        content.addView(NativeUi.text(this, "Profil staf", 26, NativeUi.INK, true));
    }

    private void load() {
        heading();
        content.addView(NativeUi.text(this, "Memuat profil…", 15, NativeUi.MUTED, false));
        api.request("GET", ENDPOINT, null, new ApiClient.Callback() {
            @Override
            public void success(JSONObject response) {
                if (!open()) return;
                email = response.optString("email");
                version = response.optInt("version");
                JSONObject remote = response.optJSONObject("profile");
                if (remote == null) {
                    errorPage("Profil belum dapat dibaca.");
                    return;
                }
                // The restored draft replaces the server data only when it belongs to the same
                // account and the same version, meaning the profile has not changed since the
                // draft was stored; otherwise the local edits are dropped.
                JSONObject draft = remote;
                if (restored != null && email.equals(restored.getString("email"))
                    && version == restored.getInt("version")) {
                    try {
                        draft = new JSONObject(restored.getString("draft", "{}"));
                    } catch (JSONException ignored) {
                        // A corrupt recovery draft should still leave the saved profile usable.
                    }
                }
                // Cleared so that a later reload, from retry or after a conflict, shows fresh
                // server data instead of the old draft.
                restored = null;
                form(draft);
                // attachPhoto needs the buttons and status line that form just created, so the
                // parked photo is attached only now.
                if (pendingPhoto != null) {
                    Uri selected = pendingPhoto;
                    pendingPhoto = null;
                    attachPhoto(selected);
                }
            }

            @Override
            public void failure(int statusCode, String message) {
                if (open()) errorPage(message);
            }
        });
    }

    private void errorPage(String message) {
        heading();
        content.addView(NativeUi.text(this, message, 15, NativeUi.DANGER, false));
        content.addView(NativeUi.button(this, "Coba lagi", this::load, true));
    }

    private void form(JSONObject profile) {
        heading();
        LinearLayout identity = NativeUi.card(this, Color.WHITE);
        content.addView(identity);
        identity.addView(NativeUi.text(this, "Data diri", 18, NativeUi.INK, true));
        identity.addView(NativeUi.text(this, email, 14, NativeUi.MUTED, false));
        picture = new ImageView(this);
        picture.setContentDescription("Foto profil");
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int size = NativeUi.dp(this, 90);
        identity.addView(picture, new LinearLayout.LayoutParams(size, size));
        pick = NativeUi.smallButton(this, "Pilih foto profil", this::pickPhoto);
        // Removing the photo only clears it locally; the server sees the change on the next save.
        remove = NativeUi.smallButton(this, "Hapus foto", () -> showPhoto(""));
        identity.addView(pick);
        identity.addView(remove);
        showPhoto(profile.optString("photo"));

        LinearLayout bank = NativeUi.card(this, Color.WHITE);
        bank.addView(NativeUi.text(this, "Rekening pembayaran", 18, NativeUi.INK, true));
        content.addView(bank);
        for (int c = 0; c < KEYS.length; c++) {
            // Indexes 0 to 2 (name, phone, address) go on the identity card, and the remaining
            // three go on the bank card.
            LinearLayout current = c < 3 ? identity : bank;
            current.addView(NativeUi.text(this, LABELS[c], 14, NativeUi.INK, true));
            EditText field = NativeUi.field(this, LABELS[c], INPUTS[c],
                profile.optString(KEYS[c]));
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LIMITS[c])});
            current.addView(field);
            inputs[c] = field;
        }

        status = NativeUi.text(this, "", 14, NativeUi.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        save = NativeUi.button(this, "Simpan profil", this::saveProfile, true);
        content.addView(save);
    }

    private void showPhoto(String encoded) {
        photo = encoded;
        boolean visible = !encoded.isEmpty();
        picture.setVisibility(visible ? View.VISIBLE : View.GONE);
        remove.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // BitmapFactory returns null for bytes it cannot decode, which leaves the image view
            // empty.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            picture.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            picture.setImageDrawable(null);
        }
    }

    private JSONObject draft() throws JSONException {
        // Values are trimmed, so a field holding only spaces is sent as an empty string.
        JSONObject next = new JSONObject().put("photo", photo);
        for (int c = 0; c < KEYS.length; c++) {
            next.put(KEYS[c], inputs[c].getText().toString().trim());
        }
        return next;
    }

    /**
     * Locks every control while a save or photo conversion is pending, so the user cannot edit or
     * resubmit before the result arrives.
     */
    private void enabled(boolean value) {
        for (EditText input : inputs) input.setEnabled(value);
        save.setEnabled(value);
        pick.setEnabled(value);
        remove.setEnabled(value);
    }

    private void saveProfile() {
        JSONObject body;
        try {
            body = new JSONObject().put("version", version).put("profile", draft());
        } catch (JSONException exception) {
            status.setText("Periksa data profil.");
            return;
        }
        enabled(false);
        status.setText("Menyimpan…");
        api.request("POST", ENDPOINT, body, new ApiClient.Callback() {
            @Override
            public void success(JSONObject response) {
                if (!open()) return;
                // If the reply carries no version, the code assumes the server incremented it, so
                // 5 becomes 6.
                version = response.optInt("version", version + 1);
                enabled(true);
                status.setText("Profil tersimpan.");
            }

            @Override
            public void failure(int statusCode, String message) {
                if (!open()) return;
                status.setText(message);
                // On a 409 conflict the controls stay disabled, and the only way forward is the
                // reload button; it rebuilds the form from the server's newer profile and discards
                // the local edits.
                if (statusCode == 409) {
                    content.addView(NativeUi.button(StaffProfileActivity.this,
                        "Muat ulang profil", StaffProfileActivity.this::load, false));
                } else {
                    enabled(true);
                }
            }
        });
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, PICK_PHOTO);
        } catch (ActivityNotFoundException exception) {
            status.setText("Pemilih foto tidak tersedia.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null
            && data.getData() != null) {
            // A null save button means the form has not been built yet, so the URI is parked for
            // load to pick up.
            if (save == null) {
                pendingPhoto = data.getData();
                return;
            }
            attachPhoto(data.getData());
        }
    }

    private void attachPhoto(Uri selected) {
        enabled(false);
        status.setText("Menyiapkan foto…");
        images.execute(() -> {
            try {
                Bitmap original = decode(selected);
                if (original == null) throw new IOException();
                // Caps the longer side at 384 px without ever enlarging: 1536x1024 gives a scale
                // of 0.25 and a 384x256 result, while 300x200 keeps a scale of 1. Math.max(1, …)
                // keeps a very thin image from getting a zero dimension.
                double scale = Math.min(1d, 384d
                    / Math.max(original.getWidth(), original.getHeight()));
                Bitmap resized = Bitmap.createBitmap(
                    Math.max(1, (int) (original.getWidth() * scale)),
                    Math.max(1, (int) (original.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resized);
                // JPEG has no alpha channel, so transparent areas are filled with white rather
                // than left to the encoder.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(original, null, new Rect(0, 0, resized.getWidth(),
                    resized.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
                // Both bitmaps are recycled as soon as they are used, freeing their pixel memory
                // before the next conversion.
                original.recycle();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                boolean compressed = resized.compress(Bitmap.CompressFormat.JPEG, 82, bytes);
                resized.recycle();
                if (!compressed) throw new IOException();
                String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                runOnUiThread(() -> {
                    if (open()) {
                        showPhoto(encoded);
                        enabled(true);
                        status.setText("Foto siap disimpan.");
                    }
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> {
                    if (open()) {
                        enabled(true);
                        status.setText("Foto tidak dapat dibaca. Pilih foto lain.");
                    }
                });
            }
        });
    }

    private Bitmap decode(Uri selected) throws IOException {
        // Only content URIs are accepted; any other scheme is reported as an unreadable photo.
        if (!ContentResolver.SCHEME_CONTENT.equals(selected.getScheme())) throw new IOException();
        // From API 28, ImageDecoder decodes straight to the 384 px target size. The software
        // allocator is required because hardware bitmaps cannot be drawn into the software Canvas
        // in attachPhoto.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                getContentResolver(), selected), (decoder, info, source) -> {
                    double scale = Math.min(1d, 384d / Math.max(
                        info.getSize().getWidth(), info.getSize().getHeight()));
                    decoder.setTargetSize(Math.max(1, (int) (info.getSize().getWidth() * scale)),
                        Math.max(1, (int) (info.getSize().getHeight() * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
        }
        // On older versions, a first pass reads only the image dimensions and allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(selected)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 768) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        try (InputStream input = getContentResolver().openInputStream(selected)) {
            return BitmapFactory.decodeStream(input, null, bounds);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is written only once the form exists, because draft() reads the input fields.
        if (save != null) {
            try {
                outState.putString("draft", draft().toString());
                outState.putString("email", email);
                outState.putInt("version", version);
            } catch (JSONException ignored) {
                // The server-owned profile remains intact on restore.
            }
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts any running conversion, and any result it still posts is dropped
        // by the open() check.
        images.shutdownNow();
        ApiClient.release(api);
        super.onDestroy();
    }
}
