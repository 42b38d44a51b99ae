package com.sigmob.volley.toolbox;

import android.os.Looper;

/**
 * Thread checks for the view code.
 */
class ThreadUtils {

    /**
     * Throws when called off the main thread.
     */
    static void assertMainThread() {
        // Compares loopers, so a background thread with its own Looper still throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the main thread.");
        }
    }
}
