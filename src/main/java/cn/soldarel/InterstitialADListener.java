package cn.soldarel;

/** Implemented by the app that shows an interstitial through ManageAppAd. */
public interface InterstitialADListener {
    void onLoadSuccess();

    void onLoadFail();

    void onAdClick();

    void onAdClosed();
}
