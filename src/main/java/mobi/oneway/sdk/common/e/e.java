package mobi.oneway.sdk.common.e;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.callback.CallbackStatus;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.init.SdkInitializer;
import mobi.oneway.sdk.webview.WebViewManager;

/**
 * The bridge the web app calls, added to the web view by WebViewManager. SdkSelfCheck looks it up
 * by this name.
 */
public class e {

    /**
     * A call from the web app: a JSON array of the call's name and its arguments,
     * ["initialized"], ["setPlacementId", adType, placementId],
     * ["setPlacementState", placementId, state] or ["adClose", placementId, adId, closeType].
     */
    @JavascriptInterface
    public void handleInvocation(String data) {
        try {
            JSONArray call = new JSONArray(data);
            String method = call.getString(0);
            if ("initialized".equals(method)) {
                SdkInitializer.markInitialized();
            } else if ("setPlacementId".equals(method)) {
                PlacementRegistry.setPlacementId(call.getInt(1), call.getString(2));
            } else if ("setPlacementState".equals(method)) {
                PlacementRegistry.setPlacementState(call.getString(1), call.getString(2));
            } else if ("adClose".equals(method)) {
                final AdMonitor monitor = PlacementRegistry.getMonitorByPlacement(call.getString(1));
                final String adId = call.getString(2);
                final OnewayAdCloseType closeType = OnewayAdCloseType.valueOf(call.getString(3));
                if (monitor != null) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            monitor.onAdClose(adId, closeType);
                        }
                    });
                }
            } else {
                Logger.warn("Unknown call from the web app: " + data);
            }
        } catch (Exception ex) {
            Logger.debug("Bad call from the web app: " + data, ex);
        }
    }

    /**
     * The web app's answer to a call that WebViewManager.invoke sent.
     */
    @JavascriptInterface
    public void handleCallback(String callbackId, String status, String data) {
        try {
            WebViewManager.getInstance().handleCallback(callbackId, CallbackStatus.valueOf(status));
        } catch (Exception ex) {
            Logger.debug("Bad callback from the web app: " + callbackId, ex);
        }
    }
}
