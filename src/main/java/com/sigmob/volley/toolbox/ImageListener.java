package com.sigmob.volley.toolbox;

import android.graphics.Bitmap;

/**
 * Puts the result of an image request into its NetworkImageView. Results always arrive in a
 * later main-thread message, never inside the layout pass that asked for them.
 */
class ImageListener {

    private final NetworkImageView view;

    ImageListener(NetworkImageView view, boolean isInLayoutPass) {
        this.view = view;
    }

    void onResponse(Bitmap bitmap) {
        // ImageLoader calls this on the main thread, only when the request was not cancelled.
        view.setImageBitmap(bitmap);
    }

    /**
     * Shows the error image, if one is set.
     */
    void onErrorResponse() {
        // Android never hands out 0 as a resource id, so 0 means no error image.
        if (view.errorImageResId != 0) {
            view.setImageResource(view.errorImageResId);
        }
    }
}
