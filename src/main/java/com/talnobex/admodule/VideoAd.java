/*
 * Serves the reward interfaces with one ManageVideoAd, built in the constructor, and maps its
 * VideoRewardListener callbacks onto the XAdRewardVideoListener. Load, show and readiness go
 * straight to that object; after onDestroy it is null, so every later call does nothing and
 * isReady returns false. Load results are posted to the main thread, while exposure, click, reward
 * and close callbacks are passed on from whatever thread they arrive on.
 */
package com.talnobex.admodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnobex.common.IRewardOrdinaryInterface;
import com.talnobex.common.IRewordInterface;
import com.talnobex.common.XAdRewardVideoListener;

import cn.soldarel.ManageVideoAd;
import cn.soldarel.VideoRewardListener;

/**
 * A reward video, or an ordinary reward video, played through ManageVideoAd.
 */
class VideoAd implements IRewordInterface, IRewardOrdinaryInterface, VideoRewardListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final XAdRewardVideoListener listener;
    private ManageVideoAd manageVideoAd;

    VideoAd(Context context, String appToken, String appId, String adslotId, XAdRewardVideoListener listener) {
        this.listener = listener;
        // The ids are parsed here, so a non-numeric id throws NumberFormatException from the
        // constructor.
        manageVideoAd = new ManageVideoAd(context, Integer.parseInt(appToken), Integer.parseInt(appId),
                Integer.parseInt(adslotId), this);
    }

    @Override
    public void onLoad() {
        if (manageVideoAd != null) {
            listener.onAdRequest();
            manageVideoAd.loadAD();
        }
    }

    @Override
    public void onShow(Context context) {
        if (manageVideoAd != null) {
            manageVideoAd.showAD();
        }
    }

    @Override
    public boolean isReady() {
        return manageVideoAd != null && manageVideoAd.isAdReady();
    }

    @Override
    public void onDestroy() {
        if (manageVideoAd != null) {
            // Clears the SDK object's listener field before the reference is dropped.
            manageVideoAd.requestDataListener = null;
            manageVideoAd = null;
        }
    }

    @Override
    public void onLoadSuccess() {
        // Posted so that onAdLoad, like onNoAD below, reaches the listener on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoad();
            }
        });
    }

    @Override
    public void onLoadFail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD("无广告");
            }
        });
    }

    @Override
    public void onAdShow() {
        listener.onExposure();
    }

    @Override
    public void onAdClick() {
        listener.onClick();
    }

    @Override
    public void onReward() {
        // One reward callback becomes two listener calls: video complete, then rewarded with an
        // empty reward string.
        listener.onVideoComplete();
        listener.onRewarded("");
    }

    @Override
    public void onAdClosed() {
        listener.onAdClose();
    }
}
