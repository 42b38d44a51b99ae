package com.talnobex.common;

/**
 * The ad module's loader: each front class hands itself over, and the loader sets the
 * implementation that its load, show and destroy calls go to.
 */
public interface IAdLoader {
    /**
     * Each fetch sets the implementation for the front class; WmAdLoader does so before returning.
     */
    void fetchReword(IRewordParameter parameter);

    void fetchRewordOrdinary(IRewardOrdinaryParameter parameter);

    void fetchInterstitial(IInterstitialParameter parameter);

    void fetchSplash(ISplashParameter parameter);

    void fetchNativePot(INativePotParameter parameter);
}
