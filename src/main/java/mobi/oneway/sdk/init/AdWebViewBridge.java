/*
 * Static bridge that runs the web app's "fetchAd" and "show" calls and blocks the caller until the
 * matching static callback fires or the timeout passes. Each call returns true if its callback
 * opened the latch in time.
 */
package mobi.oneway.sdk.init;

import android.os.ConditionVariable;

import java.lang.reflect.Method;

import org.json.JSONObject;

import mobi.oneway.sdk.common.callback.CallbackStatus;
import mobi.oneway.sdk.core.CacheDir;
import mobi.oneway.sdk.webview.WebViewManager;

public class AdWebViewBridge {
  /**
   * The latches are static, so each call replaces the previous one and a callback opens only the
   * latest.
   */
  private static ConditionVariable showLatch;
  private static ConditionVariable fetchLatch;

  // showLatch callback
  @SuppressWarnings("unused") public static void a(CallbackStatus status) {
    // Only an OK status opens the show latch, so any other status makes showAd return false after
    // the timeout.
    if (showLatch != null && CallbackStatus.OK.equals(status)) {
      showLatch.open();
    }
  }

  public static boolean fetchAd(String adPlacementId) throws NoSuchMethodException {
    Method method = AdWebViewBridge.class.getMethod("b", CallbackStatus.class);
    fetchLatch = new ConditionVariable();
    WebViewManager.getInstance().invoke("webview", "fetchAd", method, adPlacementId);
    // Blocks the calling thread for up to the timeout.
    return fetchLatch.block(CacheDir.getTimeoutMillis());
  }

  public static boolean showAd(String adPlacementId, JSONObject extras,
      String playChapter, boolean download) throws NoSuchMethodException {

    // async callback.
    Method method = AdWebViewBridge.class.getMethod("a", CallbackStatus.class);

    // A fresh latch is made per call because a ConditionVariable stays open once opened.
    showLatch = new ConditionVariable();
    WebViewManager.getInstance()
        .invoke("webview", "show", method, adPlacementId, download, playChapter, extras);
    return showLatch.block(CacheDir.getTimeoutMillis());
  }

  // fetchLatch callback
  @SuppressWarnings("unused") public static void b(CallbackStatus status) {
    // Unlike a, this opens on any status, so fetchAd returns true whenever a callback arrives in
    // time.
    if (fetchLatch != null) {
      fetchLatch.open();
    }
  }
}
