/*
 * Turns ad lifecycle events for a BidEntity into tracking-URL pings, listener callbacks and
 * controller reports. Each report method pings the bid's URL list for that stage through AdUtil,
 * stores the bid's StyleAdEntity as currentAd on one shared CoinTaskController, calls the matching
 * adListener callback and calls reportEvent with a stage label. handleClick starts from a user
 * click: it reports the click, then either starts an APK download or opens a landing page,
 * depending on the ad type. The controller and the reporter are both process-wide statics created
 * on first use.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import ad.coin.CoinTaskChecker;
import ad.coin.CoinTaskController;

import cn.soldarel.BidEntity;
import cn.soldarel.ManageUtil;
import cn.view.AdWebViewActivity;

import com.tmsdk.module.ad.StyleAdEntity;

import app.log.AdLog;

public class AdEventReporter {
	public Context context;
	/**
	 * Shared by every report method and created lazily by getAdManager, so all events land on the
	 * same controller and each one overwrites its currentAd.
	 */
	public static CoinTaskController adManager;
	/**
	 * Volatile, so the double-checked locking in getInstance sees a fully built instance.
	 */
	public volatile static AdEventReporter instance;

	public AdEventReporter(Context context) {
		this.context = context;
	}

	/**
	 * Builds the controller with device parameters on the first call only; later calls ignore the
	 * context passed in.
	 */
	public static CoinTaskController getAdManager(Context context) {
		if (adManager == null) {
			adManager = new CoinTaskController(context,
					AdUtil.getDeviceParams(context));
		}
		return adManager;
	}

	/**
	 * The first caller's context is kept for the life of the process, and later contexts are
	 * ignored.
	 */
	public static AdEventReporter getInstance(Context context) {
		if (instance == null) {
			synchronized (AdEventReporter.class) {
				if (instance == null) {
					instance = new AdEventReporter(context);
				}
			}
		}
		return instance;
	}
	
	public void handleClick(final BidEntity entity, final StyleAdEntity.AD_TYPE type, final String downloadUrl, final String jumpUrl) {
		AdLog.log(type+"  "+downloadUrl);
		// Failures anywhere below are printed and swallowed, and steps already done are not
		// undone.
		try {
			// Goes through the singleton, so the click is reported with the singleton's context
			// even when this object was built directly.
			getInstance(context).reportClick(entity);//点击回调
			if (StyleAdEntity.AD_TYPE.APP.equals(type)) {
				if(AdUtil.isNotEmpty(downloadUrl)) {
					// A URL already in the shared downloading list is not fetched again, and the
					// user only sees a toast.
					if(!ManageUtil.downloadingApkList.contains(downloadUrl)) {
						Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
						// The download runs off the calling thread and is given this reporter and
						// the bid.
						new ApkDownloadThread(this,downloadUrl,entity).start();
					} else {
						AdLog.log("正在下载中==");
						Toast.makeText(context, "正在下载中", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (StyleAdEntity.AD_TYPE.H5.equals(type)) {
				// If the in-app web view cannot be started, the same URL goes to an outside app
				// through AdUtils.openUrl. Other ad types get only the click report.
				try {
					Intent intent = new Intent(context, AdWebViewActivity.class);
					intent.putExtra("url", jumpUrl);
					// Needed when context is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					AdUtils.openUrl(context, jumpUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * For a click the order is URLs, currentAd, reportEvent, listener, then a CoinTaskChecker
	 * thread. An exception, such as a null adListener, stops the remaining steps, but pings
	 * already sent stay sent.
	 */
	public void reportClick(BidEntity bidEntity) {
		try {
			AdLog.log("onAppAdClick");
			AdUtil.reportUrls(bidEntity.getClick_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
			mAdManager.reportEvent(mAdManager.currentAd, "点击");
            mAdManager.adListener.onAdClick(adEntity);
            Log.d("TAG", "点击");
        	// A fresh checker thread is started for each click, all sharing the same controller.
        	new Thread(new CoinTaskChecker(mAdManager)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportShow(BidEntity bidEntity) {
		try {
			AdLog.log("onAppAdShow");
			// Show pings go through reportShowUrls, while the other stages use reportUrls.
			AdUtil.reportShowUrls(bidEntity.getShow_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
            mAdManager.adListener.onAdDisplay(mAdManager.currentAd);
            mAdManager.reportEvent(mAdManager.currentAd, "展示");
            Log.d("TAG", "展示");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportActivate(BidEntity bidEntity) {
		try {
			AdLog.log("onAppAdActivate");
			AdUtil.reportUrls(bidEntity.getActivate_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
			mAdManager.adListener.onAdAppActive(adEntity);
			mAdManager.reportEvent(mAdManager.currentAd, "激活");
			Log.d("TAG", "激活");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportDownloadStart(BidEntity bidEntity) {
		try {
			AdLog.log("onAppAdDownStart");
			AdUtil.reportUrls(bidEntity.getDownStart_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
            mAdManager.adListener.onAdAppDownloadStart(mAdManager.currentAd);
            mAdManager.reportEvent(mAdManager.currentAd, "下载开始");
            Log.d("TAG", "下载开始");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportDownloadSuccess(BidEntity bidEntity,String sdPath) {
		try {
			AdLog.log("onAppAdDownSuccess");
			AdUtil.reportUrls(bidEntity.getDown_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
            mAdManager.adListener.onAdAppDownloadSucceed(mAdManager.currentAd,sdPath);
            mAdManager.reportEvent(mAdManager.currentAd, "下载成功");
            Log.d("TAG", "下载成功");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only pings the URLs and leaves the controller untouched; with no try block, an exception
	 * here reaches the caller.
	 */
	public void reportInstallStart(BidEntity bidEntity) {
		AdLog.log("onAppAdInstallStart");
		AdUtil.reportUrls(bidEntity.getInstallStart_url());
	}

	public void reportInstallSuccess(BidEntity bidEntity) {
		try {
			AdLog.log("onAppAdInstallSuccess");
			AdUtil.reportUrls(bidEntity.getInstall_url());
			StyleAdEntity adEntity = bidEntity.getAdEntity();
			CoinTaskController mAdManager = getAdManager(context);
			mAdManager.currentAd = adEntity;
            // Install reports the event before the callback, the reverse of the download stages.
            mAdManager.reportEvent(mAdManager.currentAd, "安装");
            mAdManager.adListener.onAdAppInstall(mAdManager.currentAd);
            Log.d("TAG", "安装");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
