/*
 * Front class the app builds for an interstitial. The constructor stores the slot data, adds a
 * device id to the drop map and asks the module's loader to supply the implementation through
 * setImplement. Load, show and destroy then forward to that implementation and do nothing when
 * none was set. The module must be initialised before construction, because without a loader the
 * listener is only told of the failure.
 */
package com.talnobex.appsdkdex.inster;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.talnobex.appsdkdex.AdLoaderFactory;
import com.talnobex.common.IAdLoader;
import com.talnobex.common.IInterstitialInterface;
import com.talnobex.common.IInterstitialParameter;
import com.talnobex.common.XAdInterstitialListener;
import com.talnobex.miit.MiitHelperFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Interstitial ad; it keeps the slot parameters and forwards load, show and destroy to the
 * implementation set by the loader.
 */
public class InterstitialWmAD implements IInterstitialInterface, IInterstitialParameter {

    private IInterstitialInterface interstitialInterface;
    private Activity activity;
    private String mAppToken;
    private String mAppKey;
    private String adslotId;
    private Map mapInterstitialDrop;
    private IAdLoader iAdLoader;
    private XAdInterstitialListener interstitialListener;

    public InterstitialWmAD(Activity activity, String appToken, String appId, String adslotId, Map mapInterstitialDrop,
                            XAdInterstitialListener interstitialListener) {
        try {
            // With a null listener nothing is stored or fetched, and every later call is a no-op
            // because no implementation is ever set.
            if (interstitialListener == null) {
                Log.d("InterstitialWmAD", "监听器不能为空");
            } else {
                this.activity = activity;
                this.mAppToken = appToken;
                this.mAppKey = appId;
                this.adslotId = adslotId;
                this.interstitialListener = interstitialListener;
                // A null map from the caller stays null here and is created only if a device id
                // must be added.
                if (mapInterstitialDrop != null) {
                    this.mapInterstitialDrop = mapInterstitialDrop;
                }
                String miitId = "";
                try {
                    // Any failure while getting the id, an Error included, is ignored and leaves
                    // the id empty.
                    miitId = MiitHelperFactory.getMiitID(activity.getApplicationContext());
                } catch (Throwable t) {

                }
                // The id is stored under the key miitId in the caller's own map, replacing any
                // value already there; a map that rejects put throws into the outer catch.
                if (!TextUtils.isEmpty(miitId)) {
                    Log.d("InterstitialWmAD", "miitId----" + miitId);
                    if (this.mapInterstitialDrop == null) {
                        this.mapInterstitialDrop = new HashMap<>();
                    }
                    this.mapInterstitialDrop.put("miitId", miitId);
                }

                // Null until the module is initialised; otherwise fetchInterstitial calls
                // setImplement before this constructor returns.
                iAdLoader = AdLoaderFactory.getAdLoader(activity.getApplicationContext(), this.mAppToken, this.mAppKey);
                if (iAdLoader != null) {
                    iAdLoader.fetchInterstitial(this);
                } else {
                    this.interstitialListener.onNoAd("10001广告初始化失败");
                }
            }
        } catch (Throwable t) {
            // Any throw from the steps above, such as a null activity, is reported with its text
            // appended; the listener is set by this point, because the null-listener branch throws
            // nothing.
            this.interstitialListener.onNoAd("10001广告初始化失败" + t.toString());
        }
    }

    @Override
    public void LoadAd() {
        // Each forwarding method swallows any Throwable, so a failure inside the ad code never
        // reaches the caller.
        try {
            if (interstitialInterface != null) {
                interstitialInterface.LoadAd();
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void showAd(Activity activity) {
        try {
            if (interstitialInterface != null) {
                interstitialInterface.showAd(activity);
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void destroyAd() {
        try {
            if (interstitialInterface != null) {
                interstitialInterface.destroyAd();
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void setImplement(IInterstitialInterface implement) {
        // Called by the loader during construction; a later call replaces the target.
        this.interstitialInterface = implement;
    }

    @Override
    public Activity getInterstitialAct() {
        return activity;
    }

    @Override
    public String getAppToken() {
        return mAppToken;
    }

    @Override
    public String getAppId() {
        return mAppKey;
    }

    @Override
    public String getAdslotId() {
        return adslotId;
    }

    @Override
    public Map getMapInterstitialDrop() {
        return mapInterstitialDrop;
    }

    @Override
    public XAdInterstitialListener getInterstitialListener() {
        return interstitialListener;
    }
}
