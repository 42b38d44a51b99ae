/*
 * Requests a rewarded video ad for an activity. The constructor keeps the activity, ids,
 * orientation, user id, extra-parameter map and listener. It adds a device identifier to the map
 * when one is available, then hands this object to the loader's fetchReword. The getters expose
 * the stored values. onLoad, onShow, onDestroy and isReady forward to the delegate from
 * setImplement, and do nothing until it is set. The three void methods also swallow any Throwable
 * the delegate raises.
 */
package com.talnobex.appsdkdex.reward;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talnobex.appsdkdex.AdLoaderFactory;
import com.talnobex.common.IAdLoader;
import com.talnobex.common.IRewordInterface;
import com.talnobex.common.IRewordParameter;
import com.talnobex.common.XAdRewardVideoListener;
import com.talnobex.miit.MiitHelperFactory;

import java.util.HashMap;
import java.util.Map;

public class WMRewardVideoAd implements IRewordInterface, IRewordParameter {

    /**
     * Null until setImplement runs; the forwarding methods skip the call while it is null.
     */
    private IRewordInterface rewordInterface;
    private Activity activity;
    private String mAppToken;
    private String mAppKey;
    private String adslotId;
    private int orientation;
    private String userId;
    /**
     * Caller's map kept by reference; the miitId entry put below is written into that same map.
     */
    private Map mapRewordDrop;
    private IAdLoader iAdLoader;
    private XAdRewardVideoListener wmRewardListener;

    public WMRewardVideoAd(Activity activity, String appToken, String appId, String adslotId, int orientation, String userId,
                           Map mapRewordDrop, XAdRewardVideoListener wmRewardListener) {
        try {
            if (wmRewardListener == null) {
                Log.d("WMRewardVideoAd", "监听器不能为空");
            } else {
                this.activity = activity;
                this.mAppToken = appToken;
                this.mAppKey = appId;
                this.adslotId = adslotId;
                this.orientation = orientation;
                this.userId = userId;
                this.wmRewardListener = wmRewardListener;
                if (mapRewordDrop != null) {
                    this.mapRewordDrop = mapRewordDrop;
                }
                String miitId = "";
                try {
                    // Any Throwable here, including one from a null activity, is absorbed and
                    // leaves miitId empty.
                    miitId = MiitHelperFactory.getMiitID(activity.getApplicationContext());
                } catch (Throwable t) {

                }
                if (!TextUtils.isEmpty(miitId)) {
                    Log.d("WMRewardVideoAd", "miitId----" + miitId);
                    if (this.mapRewordDrop == null) {
                        this.mapRewordDrop = new HashMap<>();
                    }
                    // Overwrites any miitId the caller already put in the map; a fresh HashMap is
                    // used only when the caller passed none.
                    this.mapRewordDrop.put("miitId", miitId);
                }

                // A null loader yields onNoAD with the 10001 message and no fetch.
                iAdLoader = AdLoaderFactory.getAdLoader(activity.getApplicationContext(), this.mAppToken, this.mAppKey);
                if (iAdLoader != null) {
                    iAdLoader.fetchReword(this);
                } else {
                    this.wmRewardListener.onNoAD("10001广告初始化失败");
                }
            }
        } catch (Throwable t) {
            // A failure here is reported through onNoAD with the exception text appended.
            this.wmRewardListener.onNoAD("10001广告初始化失败" + t.toString());
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy, onLoad and onShow all wrap the delegate call, so a failing delegate never
        // surfaces an exception to the caller.
        try {
            if (rewordInterface != null) {
                rewordInterface.onDestroy();
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLoad() {
        try {
            if (rewordInterface != null) {
                rewordInterface.onLoad();
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public void onShow(Context context) {
        try {
            if (rewordInterface != null) {
                rewordInterface.onShow(context);
            }
        } catch (Throwable t) {

        }

    }

    @Override
    public boolean isReady() {
        // False while no delegate is set; otherwise the delegate's own answer.
        return rewordInterface != null && rewordInterface.isReady();
    }

    @Override
    public void setImplement(IRewordInterface implement) {
        this.rewordInterface = implement;
    }

    @Override
    public Activity getRewordAct() {
        return activity;
    }

    @Override
    public String getAppToken() {
        return mAppToken;
    }

    @Override
    public String getAppId() {
        // Returns the value passed as appId to the constructor.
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
    public Map getMapRewordDrop() {
        return mapRewordDrop;
    }

    @Override
    public XAdRewardVideoListener getRewardListener() {
        return wmRewardListener;
    }
}
