/*
 * Loads and shows Talnobex interstitial and rewarded video ads for the TGSDK, holding at most one
 * ad object of each kind. The Talnobex module is set up lazily in preload, which then starts a
 * load for the type given in the config. The two listener objects update the shared ready flags
 * and forward events to the TGSDK listeners. show checks couldShow, records the scene and calls
 * into the loaded ad. Each close callback destroys that ad and builds a replacement with the
 * stored activity, credentials and position id, so preload must have run before show can succeed.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;
import com.talnobex.appsdkdex.WmDexLoader;
import com.talnobex.appsdkdex.inster.InterstitialWmAD;
import com.talnobex.appsdkdex.reward.WMRewardVideoAd;
import com.talnobex.common.XAdInterstitialListener;
import com.talnobex.common.XAdRewardVideoListener;

/**
 * Adapter that drives Talnobex interstitial and rewarded video ads for the TGSDK, preloading one ad
 * of each kind and fetching a replacement each time one closes.
 */
final public class TGSDKADTalnobex extends TGSDKADTalnobexVersion {
    
    /**
     * Each of these three listeners may stay null; every callback checks before calling them, so
     * events fired before the setters run are only logged.
     */
    private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGADMonitorListener monitorListener = null;
    /**
     * Credentials are read in preload only while both fields are still null, then reused by every
     * later fetch.
     */
    private String appToken = null;
    private String appKey = null;
    /**
     * Set by show and reported by the exposure, click, close and completion callbacks of that
     * show.
     */
    private String showScene = null;
    /**
     * Keeps the last non-null activity passed to preload or show; fetches and shows use this copy.
     */
    private Activity activity = null;
    
    private String interstitialPosId = null;
    private InterstitialWmAD interstitialWmAD = null;
    /**
     * True only from onAdReady until the next fetch or onNoAd; couldShow needs both this flag and
     * a non-null ad.
     */
    private boolean interstitialIsReady = false;
    /**
     * One listener instance is handed to every InterstitialWmAD that fetchInterstitialAd builds,
     * so its callbacks act on whatever ad the field holds at that moment.
     */
    private XAdInterstitialListener interstitialListener = new XAdInterstitialListener() {
        @Override
        public void onAdRequest() {
            TGSDKUtil.debug("Talnobex interstitial onAdRequest");
        }
        
        @Override
        public void onNoAd(String errorMsg) {
            String msg = "Talnobex interstitial onNoAd: " + errorMsg;
            TGSDKUtil.warning(msg);
            // Dropping the ad object lets fetchInterstitialAd create a new one later;
            // fetchInterstitialAd only builds when the field is null.
            interstitialWmAD = null;
            interstitialIsReady = false;
            if (monitorListener != null) {
                monitorListener.onADFetchFailed(name(), msg);
            }
        }
    
        @Override
        public void onAdReady() {
            interstitialIsReady = true;
            TGSDKUtil.debug("Talnobex interstitial onAdReady");
            if (preloadListener != null) {
                preloadListener.onInterstitialLoaded(name());
            }
        }
        
        @Override
        public void onExposure() {
            TGSDKUtil.debug("Talnobex interstitial onExposure");
            if (listener != null) {
                listener.onShowSuccess(showScene, name());
            }
        }
        
        @Override
        public void onClick() {
            TGSDKUtil.debug("Talnobex interstitial onClick");
            if (listener != null) {
                listener.onADClick(showScene, name());
            }
        }
        
        @Override
        public void onAdClose() {
            TGSDKUtil.debug("Talnobex interstitial onAdClose");
            // The closed ad is destroyed and nulled before refetching, otherwise
            // fetchInterstitialAd would see a non-null ad and skip the load.
            if (interstitialWmAD != null) {
                interstitialWmAD.destroyAd();
                interstitialWmAD = null;
            }
            // The replacement starts loading before the TGSDK listener is told about the close,
            // using the position id saved by the last preload.
            fetchInterstitialAd();
            if (listener != null) {
                listener.onADClose(showScene, name(), false);
            }
        }
    };
    
    private String rewardedVideoPosId = null;
    private WMRewardVideoAd rewardVideoAd = null;
    /**
     * Same lifecycle as interstitialIsReady, but set true by onAdLoad.
     */
    private boolean rewardedVideoIsReady = false;
    private XAdRewardVideoListener rewardVideoListener = new XAdRewardVideoListener() {
        @Override
        public void onAdRequest() {
            TGSDKUtil.debug("Talnobex rewarded video onAdRequest");
        }
        
        @Override
        public void onAdLoad() {
            rewardedVideoIsReady = true;
            TGSDKUtil.debug("Talnobex rewarded video onAdLoad");
            if (preloadListener != null) {
                preloadListener.onAwardVideoLoaded(name());
            }
        }
        
        @Override
        public void onExposure() {
            TGSDKUtil.debug("Talnobex rewarded video onExposure");
            if (listener != null) {
                listener.onShowSuccess(showScene, name());
            }
        }
        
        @Override
        public void onClick() {
            TGSDKUtil.debug("Talnobex rewarded video onClick");
            if (listener != null) {
                listener.onADClick(showScene, name());
            }
        }
        
        @Override
        public void onAdClose() {
            TGSDKUtil.debug("Talnobex rewarded video onAdClose");
            if (rewardVideoAd != null) {
                // Destroyed and nulled for the same reason as the interstitial close:
                // fetchRewardedVideoAd only builds when the field is null.
                rewardVideoAd.onDestroy();
                rewardVideoAd = null;
            }
            fetchRewardedVideoAd();
            if (listener != null) {
                listener.onADClose(showScene, name(), true);
            }
        }
    
        @Override
        public void onVideoComplete() {
            TGSDKUtil.debug("Talnobex rewarded video onVideoComplete");
            if (monitorListener != null) {
                // Completion and the award are both reported from here, and only to the monitor;
                // onRewarded below only logs.
                monitorListener.onADComplete(showScene, name());
                monitorListener.onADAward(true, name());
            }
        }
        
        @Override
        public void onRewarded(String rewardInfo) {
            TGSDKUtil.debug("Talnobex rewarded video onRewarded: " + rewardInfo);
        }
        
        @Override
        public void onNoAD(String errorMsg) {
            String msg = "Talnobex rewarded video onNoAd: " + errorMsg;
            TGSDKUtil.warning(msg);
            // Nulling allows a rebuild, but nothing here starts one; the next load waits for a
            // later preload call.
            rewardVideoAd = null;
            rewardedVideoIsReady = false;
            if (monitorListener != null) {
                monitorListener.onADFetchFailed(name(), msg);
            }
        }
    };
    
    @Override
    public void init(TGSDKAD sdkad) {
    }
    
    /**
     * Checks the token entry, then the key entry, then the required activities, and stops at the
     * first failure, so at most one problem is checked per failing call.
     */
    @Override
    public boolean checkParams(TGSDKAD sdkad) {
        boolean flag = true;
        if (!TGSDKADSDKFactory.checkADSDKParams(name(), "TalnobexAppToken")) {
            flag = false;
        } else if (!TGSDKADSDKFactory.checkADSDKParams(name(), "TalnobexAppKey")) {
            flag = false;
        } else if (!checkADSDK(sdkad)) {
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean checkADSDK(TGSDKAD sdkad) {
        boolean flag = true;
        if (!TGSDKADSDKFactory.checkADSDKActivity(name(), "cn.view.TxRewardVideoActivity")) {
            flag = false;
        } else if (!TGSDKADSDKFactory.checkADSDKActivity(name(), "cn.view.AdWebViewActivity")) {
            flag = false;
        }
        return flag;
    }
    
    /**
     * Passed to the factory checks and to every listener call as this adapter's identifier.
     */
    @Override
    public String name() {
        return "talnobex";
    }
    
    @Override
    public String platformId() {
        return "50";
    }
    
    private void fetchRewardedVideoAd() {
        // The null check keeps repeated preloads from starting a second load while one ad is
        // loading or loaded; an empty position id means this type was never configured.
        if (rewardVideoAd == null && !TextUtils.isEmpty(rewardedVideoPosId)) {
            rewardVideoAd = new WMRewardVideoAd(activity, appToken, appKey, rewardedVideoPosId, 0, TGSDK.getInstance().tgid, null, rewardVideoListener);
            // Cleared before the load so a flag left over from an earlier ad cannot make couldShow
            // pass before the new ad reports back.
            rewardedVideoIsReady = false;
            rewardVideoAd.onLoad();
        }
    }

    private void fetchInterstitialAd() {
        if (interstitialWmAD == null && !TextUtils.isEmpty(interstitialPosId)) {
            // The interstitial constructor takes no tgid, unlike the rewarded one.
            interstitialWmAD = new InterstitialWmAD(activity, appToken, appKey, interstitialPosId, null, interstitialListener);
            interstitialIsReady = false;
            interstitialWmAD.LoadAd();
        }
    }
    
    /**
     * Can run once per ad type. The first call that finds credentials initializes the module, and
     * each call re-reads the position id for its type.
     */
    @Override
    public void preload(Activity activity, TGSDKAD sdkad, TGSDKADConfig config, ITGPreloadListener listener) {
        // A null activity keeps the earlier one.
        if (activity != null) {
            this.activity = activity;
        }
        preloadListener = listener;
        // If either value came back non-null, this block never runs again, even when the other
        // value is empty.
        if (this.appToken == null && this.appKey == null) {
            this.appToken = sdkad.getFromSGPROMO("TalnobexAppToken");
            this.appKey = sdkad.getFromSGPROMO("TalnobexAppKey");
            if (!TextUtils.isEmpty(this.appToken) && !TextUtils.isEmpty(this.appKey)) {
                // The module is initialized only when both credentials are non-empty, and this
                // happens before either fetch method below builds an ad.
                WmDexLoader.initWMADModule(activity, appToken, appKey);
            }
        }
        if (!TextUtils.isEmpty(this.appToken) && !TextUtils.isEmpty(this.appKey)) {
            // Types other than these three are ignored, so nothing loads for them.
            switch (config.type) {
                case TGAdType3rdCP:
                case TGAdType3rdPop:
                    // Both interstitial types share one position id and one ad object, so a CP
                    // preload also readies the Pop type.
                    this.interstitialPosId = sdkad.getFromSGPROMO("TalnobexInterstitialPosId");
                    fetchInterstitialAd();
                    break;
                case TGAdType3rdAward:
                    this.rewardedVideoPosId = sdkad.getFromSGPROMO("TalnobexRewardedVideoPosId");
                    fetchRewardedVideoAd();
                    break;
            }
        }
    }
    
    @Override
    public void reloadAd(Activity activity, TGSDKAD sdkad) {
    }
    
    @Override
    public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
        return null;
    }
    
    @Override
    public boolean couldShow(TGSDKADConfig config) {
        boolean flag = true;
        switch (config.type) {
            case TGAdType3rdCP:
            case TGAdType3rdPop:
                if (interstitialWmAD == null || !interstitialIsReady) {
                    flag = false;
                }
                break;
            case TGAdType3rdAward:
                if (rewardVideoAd == null || !rewardedVideoIsReady) {
                    flag = false;
                }
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }
    
    @Override
    public void setADListener(ITGADListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        this.monitorListener = listener;
    }
    
    @Override
    public void show(Activity activity, TGSDKAD sdkad, TGSDKADConfig config) {
        if (activity != null) {
            this.activity = activity;
        }
        // The check comes before showScene is updated, so a failed show leaves the previous scene
        // for any callbacks still pending.
        if (couldShow(config)) {
            showScene = config.scene;
            switch (config.type) {
                case TGAdType3rdCP:
                case TGAdType3rdPop:
                    // The stored activity is passed; a null parameter keeps the earlier one.
                    interstitialWmAD.showAd(this.activity);
                    break;
                case TGAdType3rdAward:
                    rewardVideoAd.onShow(this.activity);
                    break;
            }
        } else {
            if (listener != null) {
                // The failure is reported with the scene from this config rather than the stored
                // showScene.
                listener.onShowFailed(config.scene, name(), "Anything not ready");
            }
        }
    }
    
    @Override
    public void back(Activity activity) {
    }
    
    @Override
    public void closeBanner() {
    }
    
    @Override
    public void cleanCache() {
    }
    
    /**
     * These lifecycle hooks do nothing; ad objects are released only in the close callbacks.
     */
    @Override
    public void onStart(Activity activity) {
    }
    
    @Override
    public void onStop(Activity activity) {
    }
    
    @Override
    public void onPause(Activity activity) {
    }
    
    @Override
    public void onResume(Activity activity) {
    }
    
    @Override
    public void onDestroy(Activity activity) {
    }
    
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
