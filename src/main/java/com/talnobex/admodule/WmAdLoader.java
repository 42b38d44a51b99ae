/*
 * Builds the implementation for each kind of front class and hands it back through that
 * parameter's setImplement: VideoAd for both reward kinds, and AppAd for interstitial, splash and
 * native ads. Each fetch reads the activity or context, the three ids and the listener from the
 * parameter at the time of the call. The native path needs an adapter, because its listener names
 * the no-ad call onNoAD while AppAd reports through XAdInterstitialListener.
 */
package com.talnobex.admodule;

import com.talnobex.common.IAdLoader;
import com.talnobex.common.IInterstitialParameter;
import com.talnobex.common.INativePotParameter;
import com.talnobex.common.IRewardOrdinaryParameter;
import com.talnobex.common.IRewordParameter;
import com.talnobex.common.ISplashParameter;
import com.talnobex.common.XAdInterstitialListener;
import com.talnobex.common.XAdNativePotListener;

/**
 * The ad module's loader. Its ads run through the Soldarel SDK: reward videos through
 * ManageVideoAd, interstitial, splash and native ads through ManageAppAd's dialog. The app token
 * is the SSP id, the app key the medium id and the slot id the mads id.
 */
public class WmAdLoader implements IAdLoader {

    @Override
    public void fetchReword(IRewordParameter parameter) {
        // Both reward kinds share VideoAd; the ordinary listener extends the reward listener, so
        // it is passed unchanged.
        parameter.setImplement(new VideoAd(parameter.getRewordAct(), parameter.getAppToken(), parameter.getAppId(),
                parameter.getAdslotId(), parameter.getRewardListener()));
    }

    @Override
    public void fetchRewordOrdinary(IRewardOrdinaryParameter parameter) {
        parameter.setImplement(new VideoAd(parameter.getRewardOrdinaryAct(), parameter.getAppToken(), parameter.getAppId(),
                parameter.getAdslotId(), parameter.getWmRewardOrdinalListener()));
    }

    @Override
    public void fetchInterstitial(IInterstitialParameter parameter) {
        parameter.setImplement(new AppAd(parameter.getInterstitialAct(), parameter.getAppToken(), parameter.getAppId(),
                parameter.getAdslotId(), parameter.getInterstitialListener()));
    }

    @Override
    public void fetchSplash(ISplashParameter parameter) {
        // XAdSplashListener extends XAdInterstitialListener, so the splash listener is passed as
        // it is.
        parameter.setImplement(new AppAd(parameter.getSplashAct(), parameter.getAppToken(), parameter.getAppId(),
                parameter.getAdslotId(), parameter.getSplashListener()));
    }

    @Override
    public void fetchNativePot(INativePotParameter parameter) {
        // Read once and captured as final; the adapter below forwards each call unchanged and only
        // maps onNoAd to onNoAD.
        final XAdNativePotListener listener = parameter.getNativePotListener();
        parameter.setImplement(new AppAd(parameter.getNativePotAct(), parameter.getAppToken(), parameter.getAppId(),
                parameter.getAdslotId(), new XAdInterstitialListener() {
            @Override
            public void onAdRequest() {
                listener.onAdRequest();
            }

            @Override
            public void onNoAd(String errorMsg) {
                listener.onNoAD(errorMsg);
            }

            @Override
            public void onAdReady() {
                listener.onAdReady();
            }

            @Override
            public void onExposure() {
                listener.onExposure();
            }

            @Override
            public void onClick() {
                listener.onClick();
            }

            @Override
            public void onAdClose() {
                listener.onAdClose();
            }
        }));
    }
}
