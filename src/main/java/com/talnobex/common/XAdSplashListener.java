package com.talnobex.common;

/**
 * Implemented by the app: the splash ad tells what an interstitial tells.
 */
public interface XAdSplashListener extends XAdInterstitialListener {
}
