/*
 * Wraps a native ad request. The constructor stores the caller's context, ids, extra-parameter map
 * and listener. When a device identifier is available, it adds it to that map, then passes this
 * object to the loader from AdLoaderFactory via fetchNativePot. The getters expose the stored
 * values. onLoad, onShow and isReady forward to whatever delegate setImplement last installed, and
 * do nothing until one is set. Setup failures reach the listener as onNoAD.
 */
package com.talnobex.appsdkdex.nativepot;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talnobex.appsdkdex.AdLoaderFactory;
import com.talnobex.common.IAdLoader;
import com.talnobex.common.INativePotInterface;
import com.talnobex.common.INativePotParameter;
import com.talnobex.common.XAdNativePotListener;
import com.talnobex.miit.MiitHelperFactory;

import java.util.HashMap;
import java.util.Map;

public class NativePot implements INativePotInterface, INativePotParameter {

    /**
     * Delegate installed by setImplement; null until then, so onLoad and onShow do nothing and
     * isReady returns false.
     */
    private INativePotInterface nativePotInterface;
    private Context mContext;
    private String mAppToken;
    private String mAppKey;
    private String adslotId;
    private XAdNativePotListener wmNativeListener;
    /**
     * Caller-supplied extra parameters, kept by reference; stays null when the caller passed null
     * and no device identifier was found.
     */
    private Map mapNativePotDrop;
    private IAdLoader iAdLoader;

    public NativePot(Context context, String appToken, String appId, String adslotId, Map mapNativePotDrop,
                     XAdNativePotListener wmNativeListener) {
        try {
            // A null listener leads only to a log line, so every field stays unset and each getter
            // returns null or its default.
            if (wmNativeListener == null) {
                Log.d("NativePot", "监听器不能为空");
            } else {
                this.mContext = context;
                this.mAppToken = appToken;
                this.mAppKey = appId;
                this.adslotId = adslotId;
                this.wmNativeListener = wmNativeListener;
                if (mapNativePotDrop != null) {
                    this.mapNativePotDrop = mapNativePotDrop;
                }
                // Starts empty, so a lookup that throws leaves it empty; any Throwable from the
                // lookup is swallowed and the map is left untouched.
                String miitId = "";
                try {
                    miitId = MiitHelperFactory.getMiitID(context.getApplicationContext());
                } catch (Throwable t) {

                }

                if (!TextUtils.isEmpty(miitId)) {
                    Log.d("NativePot", "miitId----" + miitId);
                    if (this.mapNativePotDrop == null) {
                        this.mapNativePotDrop = new HashMap<>();
                    }
                    // Writes into the caller's own map when one was passed, replacing any existing
                    // miitId entry; e.g. a caller map {slot=a} ends as {slot=a, miitId=<id>}.
                    this.mapNativePotDrop.put("miitId", miitId);
                }

                // Built from the token and key just stored; a null loader is reported with the
                // same 10001 message the outer catch uses.
                iAdLoader = AdLoaderFactory.getAdLoader(context, mAppToken, mAppKey);
                if (iAdLoader != null) {
                    iAdLoader.fetchNativePot(this);
                } else {
                    this.wmNativeListener.onNoAD("10001广告初始化失败");
                }
            }
        } catch (Throwable t) {
            // Reachable only after the listener check passed, so the listener is non-null here;
            // the exception's toString is appended to the message.
            this.wmNativeListener.onNoAD("10001广告初始化失败" + t.toString());
        }
    }

    @Override
    public void onLoad() {
        if (nativePotInterface != null) {
            nativePotInterface.onLoad();
        }
    }

    @Override
    public void onShow(Context context) {
        if (nativePotInterface != null) {
            nativePotInterface.onShow(context);
        }
    }

    @Override
    public boolean isReady() {
        return nativePotInterface != null && nativePotInterface.isReady();
    }

    @Override
    public void setImplement(INativePotInterface implement) {
        this.nativePotInterface = implement;
    }

    @Override
    public Context getNativePotAct() {
        return mContext;
    }

    @Override
    public String getAppToken() {
        return mAppToken;
    }

    @Override
    public String getAppId() {
        // Returns the value given as appId to the constructor.
        return mAppKey;
    }

    @Override
    public String getAdslotId() {
        return adslotId;
    }

    @Override
    public Map getMapNativePotDrop() {
        return mapNativePotDrop;
    }

    @Override
    public XAdNativePotListener getNativePotListener() {
        return wmNativeListener;
    }
}
