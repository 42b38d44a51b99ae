/*
 * What an interstitial front class gives the loader: its activity, three ids, drop map and
 * listener, plus setImplement to receive the result.
 */
package com.talnobex.common;

import android.app.Activity;

import java.util.Map;

public interface IInterstitialParameter {
    void setImplement(IInterstitialInterface implement);

    Activity getInterstitialAct();

    String getAppToken();

    String getAppId();

    String getAdslotId();

    Map getMapInterstitialDrop();

    XAdInterstitialListener getInterstitialListener();
}
