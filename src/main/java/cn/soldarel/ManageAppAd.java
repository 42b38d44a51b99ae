/*
 * Loads one app or web ad and shows it in a dialog, then handles taps on it. showAd sets the
 * shared AdParams fields, starts LocalService and requests bids on a worker thread; a valid,
 * non-empty bid list starts an AppAdLoader whose listener picks the first ad that is a web ad or
 * an app ad for which AdUtil.isInstalled returns false. The chosen ad is put on the first bid and
 * stored in mBidEntity, onLoadSuccess is called, and mHandler is messaged so the show report and
 * dialog run on that handler's looper thread. Failures after the null-context check end in
 * onLoadFail. Taps on the dialog either launch an already installed app or pass the click to
 * AdEventReporter.
 */
package cn.soldarel;

import app.ad.AdParams;
import app.ads.AdEventReporter;
import app.ads.AdUtil;
import app.ads.AdUtils;
import app.device.DeviceUtil;
import app.log.AdLog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ad.coin.AppAdLoader;
import ad.coin.CoinTaskController;

import ad.listener.AdLoadListener;

import cn.view.BitmapUtil;
import cn.view.DialogWeight;

import com.adx.mylibrary.R;
import com.tmsdk.module.ad.StyleAdEntity;

import java.util.List;

/**
 * 应用广告
 *
 *
 */
public class ManageAppAd implements View.OnClickListener {
    public Context mContext;
    /**
     * 请求的数据
     */
    public InterstitialADListener requestDataListener = null;

    /**
     * Created by showView and set to null after a tap on the ad dismisses it; the close button
     * dismisses it without clearing the field.
     */
    public DialogWeight myMainDialog;
    /**
     * Null until a load succeeds; showView and onClick read it without a check, so they depend on
     * mHandler's message having come after a successful load.
     */
    public BidEntity mBidEntity;


    public ManageAppAd(Context context, InterstitialADListener listener) {
        mContext = context;
        requestDataListener = listener;
    }

    /**
     * 显示view
     */
    private void showView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent because the view is handed to the dialog, so the layout's root
        // layout params are not applied here.
        View view = inflater.inflate(R.layout.act_tx_down_layout, null);

        ImageView iconGrid = view.findViewById(R.id.item_ad_big_pic_middle_icon);
        TextView titleGrid = view.findViewById(R.id.item_ad_big_pic_sub_middle_title);
        TextView descriptionGrid = view.findViewById(R.id.item_ad_big_pic_middle_title);
        TextView ctaGrid = view.findViewById(R.id.item_ad_big_pic_middle_btn);

        ImageView icon = view.findViewById(R.id.item_ad_big_pic_icon);
        TextView title = view.findViewById(R.id.item_ad_big_pic_sub_title);
        TextView description = view.findViewById(R.id.item_ad_big_pic_title);
        ImageView close = view.findViewById(R.id.shut);

        StyleAdEntity adEntity = mBidEntity.getAdEntity();
        String mIconUrl = adEntity.mIconUrl;
        String mMainTitle = adEntity.mMainTitle;
        String mSubTitle = adEntity.mSubTitle;
        String mBtnText = adEntity.mBtnText;

        // The same icon and texts fill two sets of views; the "" + prefix turns a null field into
        // the text "null" instead of passing null to setText.
        BitmapUtil.with().load(iconGrid, mIconUrl);
        titleGrid.setText("" + mMainTitle);
        descriptionGrid.setText("" + mSubTitle);
        ctaGrid.setText("" + mBtnText);

        BitmapUtil.with().load(icon, mIconUrl);
        title.setText("" + mMainTitle);
        description.setText("" + mSubTitle);

        RelativeLayout viewLayout = view.findViewById(R.id.fl_view_layout);
        // Both areas route taps to this object's onClick, which tells them apart by id.
        viewLayout.setOnClickListener(this);
        RelativeLayout adLayout = view.findViewById(R.id.ad_rl);
        adLayout.setOnClickListener(this);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports onAdClosed only; no click is reported and myMainDialog keeps its
                // reference.
                myMainDialog.dismiss();
                if (requestDataListener != null){
                    requestDataListener.onAdClosed();
                }
            }
        });

        myMainDialog = new DialogWeight(mContext, view);
        myMainDialog.show();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fl_view_layout||view.getId() == R.id.ad_rl) {

            // The check stops a second tap, or a tap after the dialog was closed, from dismissing
            // again; the reference is then dropped.
            if (myMainDialog != null && myMainDialog.isShowing()) {
                myMainDialog.dismiss();
                myMainDialog = null;
            }

            StyleAdEntity.AD_TYPE mAdType = mBidEntity.getAdEntity().mAdType;

            StyleAdEntity adEntity = mBidEntity.getAdEntity();
            String mDownloadUrl = adEntity.mDownloadUrl;
            String mJumpUrl = adEntity.mJumpUrl;
            String mPkgName = adEntity.mPkgName;



            /*判断广告已安装，*/
            if (StyleAdEntity.AD_TYPE.APP.equals(mAdType)  && AdUtil.isInstalled(mContext, mPkgName)) {
                // In this branch neither onAdClick nor a click report is sent.
                AdUtil.launchApp(mContext, mPkgName);
            }else {
                // For a web ad, or an app ad not yet installed, the listener hears the click
                // first, then AdEventReporter gets the ad type and both URLs.
                if (requestDataListener != null) {
                    requestDataListener.onAdClick();
                }

                AdEventReporter.getInstance(mContext).handleClick(mBidEntity, mAdType, mDownloadUrl, mJumpUrl);
            }
        }

    }

    /**
     * 显示广告
     *
     * @param sspId    广告源id
     * @param mediumId 广告id
     * @param madsId   Madsid
     */
    public void showAd(final int sspId, final int mediumId, final int madsId) {
        // Without a context the call returns and the listener is not told.
        if (mContext == null) {
            return;
        }

        // These are static and shared, so a later showAd or loadAD from another manager overwrites
        // them; madsId is only passed to the request here, unlike in ManageVideoAd.loadAD, which
        // also stores it.
        AdParams.sspId = sspId;//代表广告源id
        AdParams.mediumId = mediumId;//代表广告id
        DeviceUtil.init(mContext);


        try {
            // Each call starts LocalService again, which triggers its request and makes sure its
            // package receiver is registered; a failure to start is printed and the load
            // continues.
            mContext.startService(new Intent(mContext, LocalService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    //请求接口
                    String packageName = mContext.getPackageName();
                    // The request runs on this worker thread, not on the caller's.
                    String response = AdUtils.requestAd(mContext, 1, 1, packageName,
                            sspId, mediumId, madsId);
                    AdLog.log("response==" + response);
                    if (AdUtil.isValid(response)) {//校验
                        List<BidEntity> bidList = AdUtils.parseBidList(response);//bid解析
                        // An empty bid list fails at once without starting the loader.
                        if (bidList.size() > 0) {

                            CoinTaskController taskManager = new CoinTaskController(mContext, AdUtil.getDeviceParams(mContext));
                            AdLoadListener listener = new AdLoadListener() {

                                @Override
                                public void onLoadEmpty(String errStr) {
                                    if (requestDataListener != null) {
                                        requestDataListener.onLoadFail();
                                    }
                                }

                                @Override
                                public void onLoadFail(String errType, String errMsg) {
                                    if (requestDataListener != null) {
                                        requestDataListener.onLoadFail();
                                    }
                                }

                                @Override
                                public void onLoadSuccess(List<StyleAdEntity> adList, String requestId) {
                                    AdLog.log("onLoadSuccess");
                                    // A null or empty ad list is treated like onLoadEmpty and
                                    // reported as a failure.
                                    if (adList==null||adList.size()<=0){
                                        if (requestDataListener != null) {
                                            requestDataListener.onLoadFail();
                                        }
                                        return;
                                    }
                                    StyleAdEntity adItem = null;
                                    // Example: for [installed app, H5, uninstalled app], item 0 is
                                    // reset to null and item 1 breaks the loop, so the H5 ad is
                                    // chosen; if no item qualifies, the reset after the last one
                                    // leaves adItem null.
                                    for (int i = 0; i < adList.size(); i++) {//遍历广告
                                        adItem = adList.get(i);
                                        StyleAdEntity.AD_TYPE mAdType = adItem.mAdType;
                                        /*判断广告未安装，或者是h5，*/
                                        if ((StyleAdEntity.AD_TYPE.APP.equals(mAdType) && !AdUtil.isInstalled(mContext, adItem.mPkgName)) ||
                                                StyleAdEntity.AD_TYPE.H5.equals(mAdType)) {
                                            break;
                                        }
                                        adItem = null;
                                    }
                                    //返回成功
                                    if (adItem != null) {
                                        // Only the first bid is used, whatever the number of bids;
                                        // it is given the chosen ad and source 0 so install
                                        // reports go through AdEventReporter.
                                        BidEntity bidItem = bidList.get(0);
                                        bidItem.setAdEntity(adItem);
                                        bidItem.setSource(0);
                                        mBidEntity = bidItem;

                                        if (requestDataListener != null) {
                                            // onLoadSuccess is called before the dialog exists;
                                            // the show report and showView only run once mHandler
                                            // handles the message.
                                            requestDataListener.onLoadSuccess();
                                        }
                                        // Posting to mHandler moves the show report and the view
                                        // work onto mHandler's looper thread, whatever thread this
                                        // callback runs on.
                                        mHandler.sendEmptyMessage(0);


                                    } else {//没数据
                                        if (requestDataListener != null) {
                                            requestDataListener.onLoadFail();
                                        }
                                    }

                                }
                            };

                            AppAdLoader coinLoader = new AppAdLoader(taskManager, listener);
                            coinLoader.start();
                        } else {//bid为空
                            if (requestDataListener != null) {
                                requestDataListener.onLoadFail();
                            }
                        }
                    }else {
                        if (requestDataListener != null) {
                            requestDataListener.onLoadFail();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the request, the parse or starting the loader ends here
                    // as a single onLoadFail.
                    if (requestDataListener != null) {
                        requestDataListener.onLoadFail();
                    }
                }
            }
        }.start();
    }


    /**
     * Built in a field initializer with the no-argument constructor, so it binds to the looper of
     * the thread that constructs this object, which must have one.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The message's what value is ignored; the show is reported before the dialog is
            // built, so a failure in showView still leaves the report sent.
            AdEventReporter.getInstance(mContext).reportShow(mBidEntity);
            /*显示view*/
            showView();


        }

    };


}
