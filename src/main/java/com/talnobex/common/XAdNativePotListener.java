package com.talnobex.common;

/**
 * Implemented by the app: hears the native ad's request, no ad, ready, exposure, click and close.
 */
public interface XAdNativePotListener {
    void onAdRequest();

    /**
     * Spelt onNoAD here, unlike the interstitial's onNoAd.
     */
    void onNoAD(String errorMsg);

    void onAdReady();

    void onExposure();

    void onClick();

    void onAdClose();
}
