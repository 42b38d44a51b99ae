/*
 * Loads a rewarded video ad in one call and shows it in a later one. loadAD resets the state,
 * writes the stored ids into AdParams, starts LocalService and requests bids on a worker thread; a
 * valid, non-empty bid list starts a VideoAdLoader whose listener picks a web ad, or an app ad
 * with a valid package that is not installed and not in today's shown list. On success the ad goes
 * onto the first bid with source 1 and isReadyOK is set before the listener hears onLoadSuccess.
 * showAD then hands the bid and listener to the ManageUtil singleton, passes the package to
 * AdUtil.recordShownPackage and starts TxRewardVideoActivity, so loadAD must succeed first. Each
 * failure after the context check sets mBidEntity to null and calls onLoadFail.
 */
package cn.soldarel;

import app.ad.AdParams;
import app.ads.AdUtil;
import app.ads.AdUtils;
import app.device.DeviceUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import ad.coin.CoinTaskController;
import ad.coin.VideoAdLoader;

import ad.listener.AdLoadListener;

import cn.view.TxRewardVideoActivity;

import com.tmsdk.module.ad.StyleAdEntity;

import java.util.List;

/**
 * 视频广告
 *
 *
 */
public class ManageVideoAd implements View.OnClickListener {
    public Context mContext;
    /**
     * 请求的数据
     */
    public VideoRewardListener requestDataListener = null;
    /*是否已准备好*/
    public boolean isReadyOK = false;
    /*作用是否已经显示*/
    public boolean hasShownOK = false;

    /**
     * Non-null only while a chosen ad is ready to show; each failure path and each new loadAD
     * reset it.
     */
    public BidEntity mBidEntity = null;

    /**
     * Kept so each loadAD writes them back into the static AdParams fields, which
     * ManageAppAd.showAd also overwrites.
     */
    public int SSPID;
    public int MediumID;
    public int Madsid;


    public ManageVideoAd(Context context, int ssp, int medium, int mads, VideoRewardListener listener) {
        mContext = context;
        requestDataListener = listener;
        this.SSPID = ssp;
        this.MediumID = medium;
        this.Madsid = mads;

        // Both flags start false, and loadAD clears them again on every load.
        isReadyOK = false;
        hasShownOK = false;

    }



    public boolean hasShown() {
        // Set in showAD just before the package is recorded and the activity started; only loadAD
        // clears it.
        return hasShownOK;
    }


    /**
     * 广告是否已准备好
     */
    public boolean isAdReady() {
        return isReadyOK;
    }

    /**
     * 加载广告
     */
    public void loadAD() {
        // Unlike ManageAppAd.showAd, a missing context is reported to the listener as a failure.
        if (mContext == null) {
            if (requestDataListener != null) {
                requestDataListener.onLoadFail();
            }
            return;
        }




        // Clearing first means isAdReady is false and showAD fails while this load runs, even if
        // an earlier load had succeeded.
        mBidEntity = null;
        isReadyOK = false;
        hasShownOK = false;

        AdParams.sspId = SSPID;
        AdParams.mediumId = MediumID;
        AdParams.madsId = Madsid;


        try {
            mContext.startService(new Intent(mContext, LocalService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeviceUtil.init(mContext);

        new Thread() {
            @Override
            public void run() {
                try {
                    String packageName = mContext.getPackageName();
                    String response = AdUtils.requestAd(mContext, 3, 1, packageName,
                            SSPID, MediumID, Madsid);
                    //是否成功
                    if (AdUtil.isValid(response)) {
                        // An empty list fails at once without starting the loader.
                        List<BidEntity> bidList = AdUtils.parseBidList(response);
                        //是否列表有数据
                        if (bidList.size() > 0) {
                            CoinTaskController taskManager = new CoinTaskController(mContext, AdUtil.getDeviceParams(mContext));
                            //设置广告返回监听
                            AdLoadListener listener = new AdLoadListener() {
                                @Override
                                public void onLoadEmpty(String errStr) {
                                    mBidEntity = null;

                                    if (requestDataListener != null) {
                                        requestDataListener.onLoadFail();
                                    }
                                }

                                @Override
                                public void onLoadFail(String errType, String errMsg) {
                                    mBidEntity = null;

                                    if (requestDataListener != null) {
                                        requestDataListener.onLoadFail();
                                    }

                                }

                                @Override
                                public void onLoadSuccess(List<StyleAdEntity> adList, String requestId) {
                                    //是否有广告数据
                                    if (adList != null && adList.size() > 0) {

                                        // Stays empty unless the stored date equals today, so an
                                        // older list stops filtering; any error reading the
                                        // preferences also leaves it empty and filters nothing.
                                        String hasshowPkgs = "";
                                        //取出显示过的广告
                                        try {
                                            Context context = mContext.getApplicationContext();
                                            SharedPreferences sp = context.getSharedPreferences("adpkgs", Context.MODE_PRIVATE);
                                            String oldDay = sp.getString("date", "");
                                            String today = AdUtil.getToday();
                                            if (today.equals(oldDay)) {
                                                // Names are stored each followed by a comma, so
                                                // the check looks for the whole name between commas.
                                                hasshowPkgs = sp.getString("hasshowPkgs", "");
                                            }

                                        } catch (Exception e) {

                                        }




                                        /*列表遍历*/                                        StyleAdEntity adItem = null;
                                        for (int i = 0; i < adList.size(); i++) {
                                            try {
                                                adItem = adList.get(i);
                                                StyleAdEntity.AD_TYPE mAdType = adItem.mAdType;



                                                /**app广告，判断条件1、有包名，2、未安装，3、未显示过*/
                                                if ((StyleAdEntity.AD_TYPE.APP.equals(mAdType) && AdUtil.isValid(adItem.mPkgName)
                                                        && !AdUtil.isInstalled(mContext, adItem.mPkgName)
                                                        && !("," + hasshowPkgs).contains("," + adItem.mPkgName + ","))) {
                                                    // Example: a stored "a.b,c.d," becomes ",a.b,c.d,",
                                                    // which contains ",c.d," but not ",c,", so package
                                                    // c.d is skipped while c can be chosen.
                                                    break;
                                                }
                                                else /*h5*/

                                                    if (StyleAdEntity.AD_TYPE.H5.equals(mAdType)) {
                                                        // H5 ads are taken with no package or shown-today
                                                        // check.
                                                        break;
                                                    }



                                            } catch (Exception e) {
                                                // An exception on one item is printed and falls
                                                // through to the reset below, so that item is
                                                // skipped and the loop goes on.
                                                e.printStackTrace();
                                            }
                                            // Reached by each item that did not break the loop;
                                            // this reset is why adItem is null after a full pass
                                            // with no match.
                                            adItem = null;

                                        }

                                        //选择广告成功
                                        if (adItem != null) {
                                            // As in ManageAppAd, only the first bid is used;
                                            // source 1 picks a reporting branch in
                                            // LocalService.dealWithData if this bid is in
                                            // ManageUtil.beginInstallList.
                                            BidEntity bidItem = bidList.get(0);
                                            bidItem.setAdEntity(adItem);
                                            bidItem.setSource(1);
                                            mBidEntity = bidItem;
                                            // Set before onLoadSuccess, so a showAD called from
                                            // inside that callback finds the ad ready.
                                            isReadyOK = true;

                                            if (requestDataListener != null) {
                                                requestDataListener.onLoadSuccess();
                                            }

                                        } else {
                                            mBidEntity = null;
                                            if (requestDataListener != null) {
                                                requestDataListener.onLoadFail();
                                            }
                                        }




                                    } else {//列表数据为空
                                        mBidEntity = null;
                                        if (requestDataListener != null) {
                                            requestDataListener.onLoadFail();
                                        }
                                    }
                                }
                            };


                            VideoAdLoader coinLoader = new VideoAdLoader(taskManager, listener);
                            coinLoader.start();

                        } else {//bid为空
                            mBidEntity = null;
                            if (requestDataListener != null) {
                                requestDataListener.onLoadFail();
                            }
                        }
                    } else {//请求数据无效

                        mBidEntity = null;
                        if (requestDataListener != null) {
                            requestDataListener.onLoadFail();
                        }
                    }

                } catch (Exception e) {
                    mBidEntity = null;
                    if (requestDataListener != null) {
                        requestDataListener.onLoadFail();
                    }
                }
            }
        }.start();

    }

    /**
     * Clicks do nothing in this class; the empty body only satisfies View.OnClickListener.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * 显示广告视频
     */
    public void showAD() {
        // Without a ready ad, showing fails through onLoadFail instead of starting anything.
        if (mBidEntity == null || !isReadyOK) {
            if (requestDataListener != null) {
                requestDataListener.onLoadFail();
            }
        } else {
            try {
                // The singleton carries the listener and bid to the activity, whose intent has no
                // extras; a later showAD from another instance replaces both.
                ManageUtil.getSingleton().setVideoRewardListener(requestDataListener);

                ManageUtil.getSingleton().setBidEntity(mBidEntity);

                hasShownOK = true;

                try {
                    StyleAdEntity adEntity = mBidEntity.getAdEntity();
                    String pkgName = adEntity.mPkgName;
                    // A failure here only skips recording the package; the activity still starts.
                    AdUtil.recordShownPackage(mContext,pkgName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(mContext, TxRewardVideoActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                // activity, such as an application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
                requestDataListener.onLoadFail();
            }

        }
    }


}
