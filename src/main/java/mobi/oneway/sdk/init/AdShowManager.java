/*
 * Entry point that configures the SDK once and then shows ads. config validates the platform, app
 * id and activity, stores the application context, runs common init and the environment
 * self-check. Only then does it set the one-time configured flag and start ConfigTask; each
 * failure goes to SdkInitializer.onConfigError. show requires the ad type's placement to be READY,
 * stores the activity and queues a ShowVideoThread that asks the web bridge to display the ad.
 * Show failures reach the monitor through ThreadUtils.post as an error followed by an ERROR close.
 */
package mobi.oneway.sdk.init;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.core.AppContext;
import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.core.SdkSelfCheck;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.SdkCommonInit;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.ThreadUtils;

import org.json.JSONObject;

public class AdShowManager {
	/**
	 * Set only after every check passes, so a failed config can be retried; checkConfigured and
	 * PlacementRegistry.initAdType depend on it.
	 */
	private static final AtomicBoolean configured = new AtomicBoolean(false);

	public static long configStartTime = 0L;

	/**
	 * 配置SDK
	 * 
	 * @param activity activity
	 * @param appId appId
	 */
	public static void config(final Activity activity, String appId) {
		// Recorded before any check, so it marks the latest attempt even when that attempt fails.
		configStartTime = System.currentTimeMillis();
		
		if (!AdShowManager.isSupported()) {
			SdkInitializer.onConfigError(OnewaySdkError.INITIALIZE_FAILED, "Not support.");
			return;
		}

		if (TextUtils.isEmpty(appId)) {
			SdkInitializer.onConfigError(OnewaySdkError.INVALID_ARGUMENT, "Empty AppId.");
			return;
		}
		if (activity == null) {
			SdkInitializer.onConfigError(OnewaySdkError.INVALID_ARGUMENT, "Null activity");
			return;
		}

		// Stored before the self-check because checkCacheDir resolves the cache directory from
		// this context.
		AppContext.setAppContext(activity.getApplicationContext());
		
		SdkCommonInit.init(activity.getApplicationContext());

		if (!SdkSelfCheck.checkEnvironment()) {
			SdkInitializer.onConfigError(OnewaySdkError.INIT_SANITY_CHECK_FAIL,
				"Config Oneway Sdk : runtime check failed");
			return;
		}

		// A repeated config returns here after a warning without restarting ConfigTask, though the
		// context store, common init and self-check above have already run again.
		if (!configured.compareAndSet(false, true)) {
			Logger.warn("OnewaySdk config error: config method has been called.");
			return;
		}
		Logger.info("Config Oneway Sdk 2.3.2 with app id "+appId+" in debug mode.");
		AppContext.setAppId(appId);

		new ConfigTask().start();
		
	}

	public static boolean isSupported() {
		// Requires Android 3.0 (API 11) or later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static void show(Activity activity, AdType adType, String placement, boolean shortTime) {
		final AdMonitor monitor = PlacementRegistry.getMonitor(adType);
		
		if (activity == null) {
			handleShowError(monitor, OnewaySdkError.INVALID_ARGUMENT, "Activity must not be null",placement);
			return;
		}
		String placementId = PlacementRegistry.getPlacementId(adType);

		// A type with no registered id looks up the empty id and normally fails here with
		// SHOW_ERROR.
		if (!PlacementRegistry.isPlacementReady(placementId)) {
			handleShowError(monitor, OnewaySdkError.SHOW_ERROR, "AdType [" + adType + "] is not ready",placement);
			return;
		}

		Logger.info("Oneway Sdk showing an campaign video by adType:"+adType);
		// Stored so SDK code running later can reach the showing activity through
		// AppContext.getActivity.
		AppContext.setActivity(activity);

		// Arguments bind by position: the registry placement id fills the thread's placement field
		// and the caller's placement string fills adId, which is what error callbacks report.
		SdkInitializer.execute(new ShowVideoThread(
				activity,
				placementId,
				placement,
				monitor,
				shortTime));
	}

	public static class ShowVideoThread extends Thread {
		private Activity activity;
		private String placement;
		private String adId;
		private AdMonitor monitor;
		private boolean skippable;

		public ShowVideoThread(Activity activity, String placement, String adId, AdMonitor monitor, boolean skippable) {
			this.activity = activity;
			this.placement = placement;
			this.adId = adId;
			this.skippable = skippable;
			this.monitor = monitor;
		}

		@Override
		public void run() {
			try {
				JSONObject options = new JSONObject();
				// Passes the activity's current requested orientation to the bridge under the
				// requestedOrientation key.
				options.put("requestedOrientation", activity.getRequestedOrientation());

				// A false result is treated as a show timeout and reported as INTERNAL_ERROR.
				if(AdWebViewBridge.showAd(placement, options, adId, skippable)) {
				    Logger.debug("open BaseAdShowActivity ok.");
                } else {
                    Logger.error("error on show ad video: webview.show timeout.");

                    handleShowError(monitor, OnewaySdkError.INTERNAL_ERROR, "error while showing ad", adId);
                }
			} catch (Throwable e) {
				// Any throwable, including JSON or bridge errors, is reported as SHOW_ERROR.
				Logger.debug("error on showing ad: ", e);
				handleShowError(monitor, OnewaySdkError.SHOW_ERROR,
					"no such method while showing ad", adId);
			}
		}
	}
   	private static void handleShowError(final AdMonitor monitor, final OnewaySdkError error,
		final String message, final String adId) {
		final String msg = "Oneway Sdk failed: " + message;
		Logger.error(msg);

		// Without a monitor the failure is only logged.
		if (monitor == null) {
			Logger.warn("warning: listener is null on handle show error: " + msg);
			return;
		}
		// Both callbacks run in one posted runnable, so onSdkError always precedes onAdClose.
		ThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				monitor.onSdkError(error, msg);
				monitor.onAdClose(adId,OnewayAdCloseType.ERROR);
			}
		});
	}

	public static boolean isConfigured() {
		return configured.get();
	}

	public static boolean isReady() {
		// Configuration is checked first so each of the two failures logs its own message.
		if (!checkConfigured()) {
			return false;
		}

		if (!SdkInitializer.isInitialized()) {
			Logger.error("OneWay sdk has not been initialized.");
			return false;
		}

		return true;
	}

	public static boolean checkConfigured() {
		if (!isConfigured()) {
			Logger.error("OneWay sdk has not been configured, please invoke OnewaySdk.config() method first.");
			return false;
		}

		return true;
	}
}
