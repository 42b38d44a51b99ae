/*
 * Native ad data the loader reads, namely the context, ids, drop map and listener, plus
 * setImplement to receive the built implementation.
 */
package com.talnobex.common;

import android.content.Context;

import java.util.Map;

public interface INativePotParameter {
    void setImplement(INativePotInterface implement);

    Context getNativePotAct();

    String getAppToken();

    String getAppId();

    String getAdslotId();

    Map getMapNativePotDrop();

    XAdNativePotListener getNativePotListener();
}
