/*
 * Stand-in for androidx.activity's photo-picker contract, which no registry here serves: only the
 * members the app calls. As the library does, it asks for the system photo picker
 * (MediaStore.ACTION_PICK_IMAGES) where the platform has one and falls back to
 * ACTION_OPEN_DOCUMENT otherwise.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    public static class PickVisualMedia {
        public interface VisualMediaType {}

        public static final class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();
            private ImageOnly() {}
        }

        public static final class ImageAndVideo implements VisualMediaType {
            public static final ImageAndVideo INSTANCE = new ImageAndVideo();
            private ImageAndVideo() {}
        }

        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            String type = input.getMediaType() instanceof ImageOnly ? "image/*" : null;
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (type != null) intent.setType(type);
                return intent;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType(type == null ? "*/*" : type);
            if (type == null) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
            return intent;
        }
    }
}
