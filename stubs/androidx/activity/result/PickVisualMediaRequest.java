/*
 * Stand-in for androidx.activity's PickVisualMediaRequest, which no registry here serves: only the
 * builder the app calls.
 */
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

public final class PickVisualMediaRequest {
    private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
            ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() { return mediaType; }

    public static final class Builder {
        private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
                ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            PickVisualMediaRequest request = new PickVisualMediaRequest();
            request.mediaType = mediaType;
            return request;
        }
    }
}
