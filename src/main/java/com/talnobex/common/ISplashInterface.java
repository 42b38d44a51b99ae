/*
 * Splash ad implementation: load, show with a context, readiness check and destroy.
 */
package com.talnobex.common;

import android.content.Context;

public interface ISplashInterface {
    void onLoad();

    void onShow(Context context);

    boolean isReady();

    void wmSplashOnDestroy();
}
