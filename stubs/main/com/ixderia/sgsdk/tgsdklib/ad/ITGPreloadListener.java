package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's preload listener, implemented by the app that uses the host.
 */
public interface ITGPreloadListener {
    void onInterstitialLoaded(String name);

    void onAwardVideoLoaded(String name);
}
