/*
 * Reward video implementation: load, show with a context, readiness check and destroy.
 */
package com.talnobex.common;

import android.content.Context;

public interface IRewordInterface {
    void onLoad();

    void onShow(Context context);

    boolean isReady();

    void onDestroy();
}
