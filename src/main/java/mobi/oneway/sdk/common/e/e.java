package mobi.oneway.sdk.common.e;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.callback.CallbackStatus;
import mobi.oneway.sdk.common.util.ViewUtils;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.core.AppContext;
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
     * ["setPlacementState", placementId, state], ["open"] when an ad starts, which puts the web
     * view full-window over the showing activity, or ["adClose", placementId, adId, closeType],
     * which takes it off the screen.
     */
    @JavascriptInterface
    public void handleInvocation(String data) {
        // A parse error, a missing index or an unknown closeType is caught below and only logged,
        // and the web app gets no answer.
        try {
            JSONArray call = new JSONArray(data);
            String method = call.getString(0);
            if ("initialized".equals(method)) {
                SdkInitializer.markInitialized();
            } else if ("setPlacementId".equals(method)) {
                PlacementRegistry.setPlacementId(call.getInt(1), call.getString(2));
            } else if ("setPlacementState".equals(method)) {
                PlacementRegistry.setPlacementState(call.getString(1), call.getString(2));
            } else if ("open".equals(method)) {
                // Bridge calls arrive off the main thread, and the view must be moved on the main
                // thread, so the move is posted there.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        OWebView webView = WebViewManager.getInstance().getWebView();
                        // addView throws for a view that already has a parent, so the web view is
                        // first taken from wherever it was.
                        ViewUtils.remove(webView);
                        ((ViewGroup) AppContext.getActivity().getWindow().getDecorView()).addView(webView,
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                });
            } else if ("adClose".equals(method)) {
                // The arguments are read before posting, so bad input fails here and is logged,
                // not on the main thread. A null monitor only skips the report; the web view is
                // still removed.
                final AdMonitor monitor = PlacementRegistry.getMonitorByPlacement(call.getString(1));
                final String adId = call.getString(2);
                // valueOf throws for a name that is not an OnewayAdCloseType constant, which drops
                // the whole call.
                final OnewayAdCloseType closeType = OnewayAdCloseType.valueOf(call.getString(3));
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.remove(WebViewManager.getInstance().getWebView());
                        if (monitor != null) {
                            monitor.onAdClose(adId, closeType);
                        }
                    }
                });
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
            // data is not used. A status other than exactly OK or ERROR throws before
            // WebViewManager is reached, so that call's callback stays registered.
            WebViewManager.getInstance().handleCallback(callbackId, CallbackStatus.valueOf(status));
        } catch (Exception ex) {
            Logger.debug("Bad callback from the web app: " + callbackId, ex);
        }
    }
}
