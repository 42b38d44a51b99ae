/*
 * Native ad implementation: load, show with a context, and a readiness check.
 */
package com.talnobex.common;

import android.content.Context;

public interface INativePotInterface {
    void onLoad();

    void onShow(Context context);

    boolean isReady();
}
