/*
 * Background task that sets up one ad type through the web app. It waits for SDK init, resolves
 * the type's default placement, asks the web view to run "initAd", and then blocks until the
 * callback a reports OK or the timeout passes. Any failure goes through onError, which tells that
 * ad type's monitor on the main thread.
 */
package mobi.oneway.sdk.init;

import android.os.ConditionVariable;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Collections;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.callback.CallbackStatus;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.common.task.BaseTask;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.utils.Logger;

import org.json.JSONArray;

import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.core.CacheDir;
import mobi.oneway.sdk.webview.WebViewManager;

public class AdInitTask extends BaseTask {

  private AdType adType;
  private ConditionVariable initLatch;

  public AdInitTask(AdType adType) {
    this.adType = adType;
  }

  @Override protected void execute() throws InterruptedException, NoSuchMethodException {
    // Throws if init failed or did not finish within its wait, so no web call is made before the
    // SDK is ready.
    SdkInitializer.awaitInit();

    String adPlacementId = PlacementRegistry.getPlacementId(adType);
    // An empty or null placement ends the task before any web call.
    if (TextUtils.isEmpty(adPlacementId)) {
      // sneakyThrow lets a checked Exception leave without adding it to the throws clause;
      // BaseTask routes it to onError.
      throw sneakyThrow(new Exception("Default placement not found for AdType: " + adType));
    } else {
      Logger.debug("Init Ad: " + adType + ", placementId: " + adPlacementId);
    }

    // The web side takes a JSON array of placement ids, here holding exactly one.
    JSONArray adPlacementIds = new JSONArray(Collections.singletonList(adPlacementId));
    // The callback is found by its name, so renaming a breaks this lookup at runtime with
    // NoSuchMethodException.
    Method method = AdInitTask.class.getMethod("a", CallbackStatus.class);
    // The latch is created before invoke so a callback that arrives quickly still finds it.
    initLatch = new ConditionVariable();
    WebViewManager.getInstance().invoke("webview", "initAd", this, method, adType.getValue(), adPlacementIds);
    // A callback with any status other than OK leaves the latch closed, so that case also ends
    // here as a timeout.
    boolean init = initLatch.block(CacheDir.getTimeoutMillis());
    if (!init) {
      throw sneakyThrow(new Exception(adType.name() + " ad init timeout."));
    }
  }

  @Override protected void onError(Throwable error) {
    final String message = error.getMessage();
    Logger.error(message);

    // The monitor is notified on the main thread, while the message is logged on the task's own
    // thread.
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override public void run() {
        AdMonitor adMonitor = PlacementRegistry.getMonitor(adType);
        if (adMonitor != null) {
          adMonitor.onSdkError(OnewaySdkError.INITIALIZE_FAILED, message);
        }
      }
    });
  }

  // Looked up by name through reflection as the initAd callback.
  @SuppressWarnings("unused") public void a(CallbackStatus status) {
    // The null check ignores a callback that arrives before execute has created the latch.
    if (initLatch != null && CallbackStatus.OK.equals(status)) {
      initLatch.open();
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
