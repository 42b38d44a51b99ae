/*
 * Requests an ordinary rewarded video ad for an activity and an optional container view. The
 * constructor records the activity, view group, ids, orientation, user id, extra-parameter map and
 * listener. When a device identifier is found, it merges that into the map, then passes this
 * object to the loader's fetchRewordOrdinary. The getters hand back those stored values. onLoad,
 * onShow, isReady and onDestroy forward to the delegate installed through setImplement, and do
 * nothing (isReady returns false) until a delegate exists. Failures while obtaining the loader go
 * to the listener through onNoAD.
 */
package com.talnobex.appsdkdex.ordinary;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.talnobex.appsdkdex.AdLoaderFactory;
import com.talnobex.common.IAdLoader;
import com.talnobex.common.IRewardOrdinaryInterface;
import com.talnobex.common.IRewardOrdinaryParameter;
import com.talnobex.common.XAdRewardVideoOrdinalListener;
import com.talnobex.miit.MiitHelperFactory;

import java.util.HashMap;
import java.util.Map;

public class WMRewardOrdinaryVideoAd implements IRewardOrdinaryInterface, IRewardOrdinaryParameter {

    /**
     * Delegate set by setImplement; every forwarding call checks it for null first.
     */
    private IRewardOrdinaryInterface rewardOrdinaryInterface;
    private Activity activity;
    private String mAppToken;
    private String mAppKey;
    private String adslotId;
    private int orientation;
    private String userId;
    private ViewGroup viewGroup;
    /**
     * Extra parameters from the caller, held by reference, so the miitId entry added below also
     * appears in the caller's map.
     */
    private Map mapRewordOrDrop;
    private IAdLoader iAdLoader;
    private XAdRewardVideoOrdinalListener wmRewardListener;

    public WMRewardOrdinaryVideoAd(Activity activity, ViewGroup viewGroup, String appToken, String appId, String adslotId, int orientation, String userId,
                                   Map mapRewordDrop, XAdRewardVideoOrdinalListener wmRewardListener) {
        try {
            // A null listener means no fields are set and no fetch happens.
            if (wmRewardListener == null) {
                Log.d("WMRewardOrdinaryVideoAd", "监听器不能为空");
            } else {
                this.wmRewardListener = wmRewardListener;
                this.activity = activity;
                this.mAppToken = appToken;
                this.mAppKey = appId;
                this.adslotId = adslotId;
                this.userId = userId;
                this.orientation = orientation;
                this.viewGroup = viewGroup;
                if (mapRewordDrop != null) {
                    this.mapRewordOrDrop = mapRewordDrop;
                }
                // The empty default means a missing or empty identifier adds nothing to the map.
                String miitId = "";
                try {
                    // Throws on a null activity; the catch swallows it, and the loader call below
                    // then fails and is reported.
                    miitId = MiitHelperFactory.getMiitID(activity.getApplicationContext());
                } catch (Throwable t) {

                }
                if (!TextUtils.isEmpty(miitId)) {
                    Log.d("WMRewardOrdinaryVideoAd", "miitId----" + miitId);
                    // A map is created only when there is an identifier to store; with no caller
                    // map and no identifier, getMapRewardOrDrop returns null.
                    if (this.mapRewordOrDrop == null) {
                        this.mapRewordOrDrop = new HashMap<>();
                    }
                    this.mapRewordOrDrop.put("miitId", miitId);
                }

                // Uses the activity's application context; this object is handed over as the
                // source of all request values, and a null loader is reported with the 10001
                // message.
                iAdLoader = AdLoaderFactory.getAdLoader(activity.getApplicationContext(), this.mAppToken, this.mAppKey);
                if (iAdLoader != null) {
                    iAdLoader.fetchRewordOrdinary(this);
                } else {
                    this.wmRewardListener.onNoAD("10001广告初始化失败");
                }
            }
        } catch (Throwable t) {
            // The listener is non-null here because only the else branch can throw; the
            // exception's toString is appended to the failure message.
            this.wmRewardListener.onNoAD("10001广告初始化失败" + t.toString());
        }
    }

    @Override
    public void onLoad() {
        // Unlike onDestroy, this has no try block, so exceptions from the delegate's onLoad reach
        // the caller.
        if (rewardOrdinaryInterface != null) {
            rewardOrdinaryInterface.onLoad();
        }
    }

    @Override
    public void onShow(Context context) {
        if (rewardOrdinaryInterface != null) {
            rewardOrdinaryInterface.onShow(context);
        }
    }

    @Override
    public boolean isReady() {
        return rewardOrdinaryInterface != null && rewardOrdinaryInterface.isReady();
    }

    @Override
    public void onDestroy() {
        // Throwables from the delegate's onDestroy are swallowed, so teardown never propagates an
        // error.
        try {
            if (rewardOrdinaryInterface != null) {
                rewardOrdinaryInterface.onDestroy();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void setImplement(IRewardOrdinaryInterface implement) {
        this.rewardOrdinaryInterface = implement;
    }

    @Override
    public Activity getRewardOrdinaryAct() {
        return activity;
    }

    @Override
    public ViewGroup getRewardOrdinaryGroup() {
        return viewGroup;
    }

    @Override
    public String getAppToken() {
        return mAppToken;
    }

    @Override
    public String getAppId() {
        // Returns the constructor's appId argument.
        return mAppKey;
    }

    @Override
    public String getAdslotId() {
        return adslotId;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public Map getMapRewardOrDrop() {
        return mapRewordOrDrop;
    }

    @Override
    public XAdRewardVideoOrdinalListener getWmRewardOrdinalListener() {
        return wmRewardListener;
    }
}
