package com.talnobex.common;

/**
 * Implemented by the app: hears the interstitial's request, no ad, ready, exposure, click and
 * close.
 */
public interface XAdInterstitialListener {
    void onAdRequest();

    /**
     * The message says why no ad came.
     */
    void onNoAd(String errorMsg);

    void onAdReady();

    void onExposure();

    void onClick();

    void onAdClose();
}
