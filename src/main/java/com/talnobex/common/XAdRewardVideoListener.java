package com.talnobex.common;

/**
 * Implemented by the app: hears the reward video's request, load, no ad, exposure, click, video
 * complete, reward and close.
 */
public interface XAdRewardVideoListener {
    void onAdRequest();

    void onAdLoad();

    void onNoAD(String errorMsg);

    void onExposure();

    void onClick();

    /**
     * VideoAd reports this just before onRewarded.
     */
    void onVideoComplete();

    void onRewarded(String rewardInfo);

    void onAdClose();
}
