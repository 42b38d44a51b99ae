/*
 * Receives a loaded bitmap on success, or an error message on failure.
 */
package com.pelnotra.yomobads.net;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void onSuccess(Bitmap bitmap);

    void onFailure(String eMsg);
}
