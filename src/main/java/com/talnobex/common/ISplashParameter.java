/*
 * Splash data the loader reads: the activity, view group, ids, drop map and listener; setImplement
 * receives the built implementation.
 */
package com.talnobex.common;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public interface ISplashParameter {
    void setImplement(ISplashInterface implement);

    Activity getSplashAct();

    ViewGroup getSplashViewGroup();

    String getAppToken();

    String getAppId();

    String getAdslotId();

    Map getMapSplashDrop();

    XAdSplashListener getSplashListener();
}
