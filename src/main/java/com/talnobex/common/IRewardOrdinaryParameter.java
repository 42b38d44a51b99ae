/*
 * What an ordinary reward video front class gives the loader: its activity, view group, ids,
 * orientation, user id, drop map and listener, plus setImplement to receive the built
 * implementation.
 */
package com.talnobex.common;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public interface IRewardOrdinaryParameter {
    void setImplement(IRewardOrdinaryInterface implement);

    Activity getRewardOrdinaryAct();

    ViewGroup getRewardOrdinaryGroup();

    String getAppToken();

    String getAppId();

    String getAdslotId();

    int getOrientation();

    String getUserId();

    Map getMapRewardOrDrop();

    XAdRewardVideoOrdinalListener getWmRewardOrdinalListener();
}
