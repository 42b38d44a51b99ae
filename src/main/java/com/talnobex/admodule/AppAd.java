/*
 * Serves interstitial, splash and native requests with one ManageAppAd per load and reports to a
 * single XAdInterstitialListener. A load builds a new ManageAppAd, keeps its original handler and
 * swaps in one that only sets ready and reports onAdReady; a show then calls the kept handler
 * itself. The ready flag orders the calls: a show succeeds only once after each load message, and
 * destroy clears both the flag and the ManageAppAd.
 */
package com.talnobex.admodule;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talnobex.common.IInterstitialInterface;
import com.talnobex.common.INativePotInterface;
import com.talnobex.common.ISplashInterface;
import com.talnobex.common.XAdInterstitialListener;

import cn.soldarel.InterstitialADListener;
import cn.soldarel.ManageAppAd;

/**
 * An interstitial, splash or native ad shown in ManageAppAd's dialog. ManageAppAd opens its
 * dialog as soon as an ad has loaded; here that message only makes the ad ready, and the show
 * hands it to ManageAppAd's own handler, which reports the show and opens the dialog.
 */
class AppAd implements IInterstitialInterface, ISplashInterface, INativePotInterface, InterstitialADListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int sspId;
    private final int mediumId;
    private final int madsId;
    private final XAdInterstitialListener listener;
    private ManageAppAd manageAppAd;
    private Handler showHandler;
    private boolean ready;

    /**
     * All three ids are parsed as integers, so a non-numeric string throws NumberFormatException
     * from the constructor.
     */
    AppAd(Context context, String appToken, String appId, String adslotId, XAdInterstitialListener listener) {
        this.context = context;
        this.sspId = Integer.parseInt(appToken);
        this.mediumId = Integer.parseInt(appId);
        this.madsId = Integer.parseInt(adslotId);
        this.listener = listener;
    }

    @Override
    public void onLoad() {
        // Cleared first so that a show arriving before the new ad's message is refused.
        ready = false;
        manageAppAd = new ManageAppAd(context, this);
        // Kept before it is replaced, because onShow later calls it to run ManageAppAd's own show
        // step.
        showHandler = manageAppAd.mHandler;
        manageAppAd.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message counts as loaded; its contents are not read.
                ready = true;
                listener.onAdReady();
            }
        };
        listener.onAdRequest();
        manageAppAd.showAd(sspId, mediumId, madsId);
    }

    @Override
    public void onShow(Context context) {
        // Refuses a show with no ad loaded, and refuses a second show of the same ad, because the
        // flag is cleared on each show.
        if (!ready) {
            listener.onNoAd("广告未就绪");
            return;
        }
        ready = false;
        if (context != null) {
            // A non-null context replaces the one ManageAppAd opens its dialog with.
            manageAppAd.mContext = context;
        }
        // Called directly rather than sent, so it runs on the caller's thread before onExposure is
        // reported.
        showHandler.handleMessage(Message.obtain());
        listener.onExposure();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void wmSplashOnDestroy() {
        ready = false;
        if (manageAppAd != null) {
            // Clears ManageAppAd's listener field and closes any dialog it still holds before the
            // reference is dropped.
            manageAppAd.requestDataListener = null;
            if (manageAppAd.myMainDialog != null) {
                manageAppAd.myMainDialog.dismiss();
            }
            manageAppAd = null;
        }
    }

    /**
     * The interstitial methods only forward to the shared load, show and destroy.
     */
    @Override
    public void LoadAd() {
        onLoad();
    }

    @Override
    public void showAd(Activity activity) {
        onShow(activity);
    }

    @Override
    public void destroyAd() {
        wmSplashOnDestroy();
    }

    @Override
    public void onLoadSuccess() {
    }

    @Override
    public void onLoadFail() {
        // Posted through the main handler, so the listener hears the failure on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAd("无广告");
            }
        });
    }

    @Override
    public void onAdClick() {
        listener.onClick();
    }

    @Override
    public void onAdClosed() {
        listener.onAdClose();
    }
}
