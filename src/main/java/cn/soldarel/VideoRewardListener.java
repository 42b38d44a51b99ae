package cn.soldarel;

/** Implemented by the app that shows a reward video through ManageVideoAd. */
public interface VideoRewardListener {
    void onLoadSuccess();

    void onLoadFail();

    void onAdShow();

    void onAdClick();

    /** The video played to its end: the reward is earned. */
    void onReward();

    void onAdClosed();
}
