/*
 * Background task that shows a splash ad in a caller-supplied container once SDK initialization
 * finishes. The constructor records the container in SplashContainer. execute waits on
 * SdkInitializer.awaitInit, stops if the splash has already finished, posts a runnable that moves
 * the shared web view into the container, then asks the web bridge to fetch the splash placement.
 * A missing placement, a fetch timeout and any thrown error are all reported through
 * SplashContainer.reportError.
 */
package mobi.oneway.sdk.init.splash;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.webview.WebViewManager;
import mobi.oneway.sdk.common.task.BaseTask;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.util.ViewUtils;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.init.AdWebViewBridge;
import mobi.oneway.sdk.init.SdkInitializer;

public class SplashAdTask extends BaseTask {
    private final AdMonitor monitor;
    private final ViewGroup container;

    public SplashAdTask(AdMonitor monitor, ViewGroup container) {
        this.monitor = monitor;
        this.container = container;
        // Stored in shared static state, so a newer SplashAdTask replaces the container seen by
        // SplashContainer.
        SplashContainer.setContainer(container);
    }

    @Override
    protected void execute() throws InterruptedException, NoSuchMethodException {
        SdkInitializer.awaitInit();

        // while waiting for init task, the splash container may have been closed,
        // if that happens, we finish immediately without conducting remains
        if (SplashContainer.isFinished()) {
            // Returning here skips both the web view attach and the fetch.
            return;
        }

        // attach the web view to the splash container
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                OWebView webView = WebViewManager.getInstance().getWebView();
                // The web view is shared, so it is detached from any previous parent first;
                // addView throws IllegalStateException for a view that still has a parent.
                ViewUtils.remove(webView);
                container.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                webView.setViewListener(new WebViewListener());
            }
        });

        // The attach above is only posted, so this lookup and the fetch can run before the web
        // view is actually in the container.
        String splashActionId = PlacementRegistry.getPlacementId(AdType.splash);
        if (TextUtils.isEmpty(splashActionId)) {
            SplashContainer.reportError(monitor, OnewaySdkError.NOT_INITIALIZED,
                    "No placement found for AdType: splash.");
            return;
        }

        // A false result is treated as a timeout and reported as SHOW_ERROR.
        if(!AdWebViewBridge.fetchAd(splashActionId)){
            SplashContainer.reportError(monitor, OnewaySdkError.SHOW_ERROR,
                    "Show splash ad timeout.");
        }
    }

    @Override
    protected void onError(Throwable err) {
        Logger.debug("Exception to show splash ad.", err);
        // The throwable's message may be null and is passed on as is.
        SplashContainer
                .reportError(monitor, OnewaySdkError.SHOW_ERROR, err.getMessage());
    }
}
