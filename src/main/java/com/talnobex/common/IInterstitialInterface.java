/*
 * Interstitial actions the front class forwards: load, show on an activity, and destroy.
 */
package com.talnobex.common;

import android.app.Activity;

public interface IInterstitialInterface {
    void LoadAd();

    void showAd(Activity activity);

    void destroyAd();
}
