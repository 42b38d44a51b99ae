/*
 * Requests a splash ad shown in a parent view group. The constructor stores the activity, parent
 * view, ids, extra-parameter map and listener. It adds a device identifier to the map when one is
 * found, then passes this object to the loader's fetchSplash. The getters return those stored
 * values. onLoad, onShow, isReady and wmSplashOnDestroy forward to the delegate installed by
 * setImplement, and setup failures are reported through onNoAd.
 */
package com.talnobex.appsdkdex.splash;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.talnobex.appsdkdex.AdLoaderFactory;
import com.talnobex.common.IAdLoader;
import com.talnobex.common.ISplashInterface;
import com.talnobex.common.ISplashParameter;
import com.talnobex.common.XAdSplashListener;
import com.talnobex.miit.MiitHelperFactory;

import java.util.HashMap;
import java.util.Map;

public class WMSplashad implements ISplashInterface, ISplashParameter {
    /**
     * Delegate from setImplement; onLoad, onShow and isReady check it for null before forwarding.
     */
    private ISplashInterface splashInterface;
    private XAdSplashListener adListener;
    private Activity activity;
    private ViewGroup mAdsParent;
    private String mAppToken;
    private String mAppKey;
    private String adslotId;
    /**
     * Held by reference, so the miitId entry added below lands in the caller's map.
     */
    private Map mapSplashDrop;
    private IAdLoader iAdLoader;

    public WMSplashad(Activity activity, ViewGroup adsParent, String appToken, String appId, String adslotId, Map mapSplashDrop, XAdSplashListener adListener) {
        try {
            if (adListener == null) {
                Log.d("WMSplashadDex", "监听器不能为空");
            } else {
                this.activity = activity;
                this.mAdsParent = adsParent;
                this.mAppToken = appToken;
                this.mAppKey = appId;
                this.adslotId = adslotId;
                this.adListener = adListener;
                if (mapSplashDrop != null) {
                    this.mapSplashDrop = mapSplashDrop;
                }

                // Stays empty if the lookup throws, which the empty catch absorbs, and then the
                // map is left unchanged.
                String miitId = "";
                try {
                    miitId = MiitHelperFactory.getMiitID(activity.getApplicationContext());
                } catch (Throwable t) {

                }
                if (!TextUtils.isEmpty(miitId)) {
                    Log.d("WMSplashadDex", "miitId----" + miitId);
                    if (this.mapSplashDrop == null) {
                        this.mapSplashDrop = new HashMap<>();
                    }
                    // Replaces any existing miitId key; the map is created only when an identifier
                    // is actually present.
                    this.mapSplashDrop.put("miitId", miitId);

                }

                // Takes the appToken argument directly, which equals the stored mAppToken; a null
                // loader is reported as the 10001 message.
                iAdLoader = AdLoaderFactory.getAdLoader(activity.getApplicationContext(), appToken, this.mAppKey);
                if (iAdLoader != null) {
                    iAdLoader.fetchSplash(this);
                } else {
                    adListener.onNoAd("10001广告初始化失败");
                }
            }
        }catch (Throwable t){
            // Only reachable after the null-listener check, so adListener is non-null; the
            // exception text follows the failure code.
            adListener.onNoAd("10001广告初始化失败" + t.toString());
        }

    }

    @Override
    public void onLoad() {

        if (splashInterface != null) {
            splashInterface.onLoad();
        }
    }

    @Override
    public void onShow(Context context) {
        if (splashInterface != null) {
            splashInterface.onShow(context);
        }
    }

    @Override
    public boolean isReady() {
        // Returns false until a delegate has been installed.
        return splashInterface != null && splashInterface.isReady();
    }

    @Override
    public void wmSplashOnDestroy() {
        try {
            // There is no null check here: with no delegate, the NullPointerException is caught
            // along with any Exception from the delegate, while Errors still propagate.
            splashInterface.wmSplashOnDestroy();
        } catch (Exception ex) {

        }
    }

    @Override
    public void setImplement(ISplashInterface implement) {
        this.splashInterface = implement;
    }

    @Override
    public Activity getSplashAct() {
        return activity;
    }

    @Override
    public ViewGroup getSplashViewGroup() {
        return mAdsParent;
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
    public Map getMapSplashDrop() {
        return mapSplashDrop;
    }

    @Override
    public XAdSplashListener getSplashListener() {
        return adListener;
    }
}
