package mobi.oneway.sdk.init.splash;

import mobi.oneway.sdk.common.webview.OWebView;

/**
 * Marks the splash ready when its web view shows, and finished when the view goes.
 */
public class WebViewListener implements OWebView.ViewListener {

    @Override
    public void onViewShown() {
        SplashContainer.setReady(true);
    }

    @Override
    public void onViewGone() {
        // Fires on every detach, so a view that is only moved also marks the splash finished.
        SplashContainer.setFinished(true);
    }
}
