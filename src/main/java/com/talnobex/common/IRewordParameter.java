/*
 * Reward video data the loader reads: the activity, ids, orientation, user id, drop map and
 * listener; setImplement receives the implementation.
 */
package com.talnobex.common;

import android.app.Activity;

import java.util.Map;

public interface IRewordParameter {
    void setImplement(IRewordInterface implement);

    Activity getRewordAct();

    String getAppToken();

    String getAppId();

    String getAdslotId();

    int getOrientation();

    String getUserId();

    Map getMapRewordDrop();

    XAdRewardVideoListener getRewardListener();
}
