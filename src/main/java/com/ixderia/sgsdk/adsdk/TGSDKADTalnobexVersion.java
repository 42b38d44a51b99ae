/*
 * The contract between the TGSDK host and one ad-network adapter. It covers checks made before
 * use, loading and showing ads for each TGSDKADConfig, the listeners that carry results back to
 * the host, and lifecycle callbacks the host forwards from its activity. The host uses one
 * instance for several configs, so an adapter keeps the state of each config apart.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;

/**
 * What the TGSDK host calls on the Talnobex adapter.
 */
public abstract class TGSDKADTalnobexVersion {

    public abstract void init(TGSDKAD sdkad);

    public abstract boolean checkParams(TGSDKAD sdkad);

    public abstract boolean checkADSDK(TGSDKAD sdkad);

    public abstract String name();

    public abstract String platformId();

    /**
     * The host preloads each config, polls couldShow until it is true, and only then calls show
     * with the same config.
     */
    public abstract void preload(Activity activity, TGSDKAD sdkad, TGSDKADConfig config, ITGPreloadListener listener);

    public abstract void reloadAd(Activity activity, TGSDKAD sdkad);

    public abstract TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config);

    /**
     * Answered per config, so one config can be ready while another is still loading.
     */
    public abstract boolean couldShow(TGSDKADConfig config);

    /**
     * Both listeners are set before preload and show, so their callbacks reach the host.
     */
    public abstract void setADListener(ITGADListener listener);

    public abstract void setADMonitorListener(ITGADMonitorListener listener);

    public abstract void show(Activity activity, TGSDKAD sdkad, TGSDKADConfig config);

    public abstract void back(Activity activity);

    public abstract void closeBanner();

    public abstract void cleanCache();

    /**
     * These callbacks and the ones below are forwarded one to one from the host activity's
     * lifecycle and results.
     */
    public abstract void onStart(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
