/*
 * Tracks SDK init state for waiting tasks and keeps the local web app file matched to the
 * configured hash. initLatch opens once, when markInitialized or onConfigError runs first.
 * awaitInit then returns or throws the stored error. On its first call awaitInit may also schedule
 * a fallback config reload.
 */
package mobi.oneway.sdk.init;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.common.net.WebRequest;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.utils.FileUtils;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.HashUtils;
import mobi.oneway.sdk.core.CacheDir;
import mobi.oneway.sdk.config.SdkConfig;

public class SdkInitializer {
  private static final ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * volatile so that waiting threads see the flag set by markInitialized.
   */
  private static volatile boolean initialized = false;
  /**
   * Counted down by success or error, and once open every later awaitInit returns at once.
   */
  private static CountDownLatch initLatch = new CountDownLatch(1);

  /**
   * Shared with LoadWebProcess, and whichever sets it first stops scheduleTimeout from posting the
   * fallback.
   */
  private static final AtomicBoolean timeoutScheduled = new AtomicBoolean(false);

  private static String initErrorMessage;
  private static OnewaySdkError initError;

  public static void markTimeoutScheduled() {
    timeoutScheduled.set(true);
  }

  public static void awaitInit() throws InterruptedException {
    // The result of await is ignored, so after 60 seconds the code falls through to the checks
    // below just as it does when the latch opens.
    initLatch.await(60, TimeUnit.SECONDS);

    // Runs on every path, including success, before the result is checked.
    scheduleTimeout();

    // Success is checked first, so it wins even if an error message was also stored.
    if (initialized) {
      return;
    }

    if (initErrorMessage != null) {
      throw sneakyThrow(new Exception(initErrorMessage));
    }

    throw sneakyThrow(new Exception("WebView init timed out."));
  }

  private static void scheduleTimeout() {
    // compareAndSet lets only the first caller post the delayed reload, which runs 15 seconds
    // later.
    if (timeoutScheduled.compareAndSet(false, true)) {
      ThreadUtils.postDelayed(new Runnable() {
        @Override public void run() {
          ThreadUtils.execute(new LoadConfigTask(0), 0);
        }
      }, 15000);
    }
  }

  public static String ensureWebViewUpToDate(SdkConfig config) throws Exception {
    String embeddedHash = config.getWebViewHash();

    String installedWebViewPath = CacheDir.getWebAppUrl();
    // A null path fails before any hashing or download.
    if (installedWebViewPath == null) {
      throw new Exception("Local webView file is null.");
    }

    File installedWebView = new File(installedWebViewPath);
    // 本地H5文件的hash
    String installedWebViewHash =
        (FileUtils.fileExists(installedWebView)) ? HashUtils.hash(installedWebView) : null;

    // Skip the download when the installed file already matches the expected hash.
    if (embeddedHash != null && embeddedHash.equals(installedWebViewHash)) {
      Logger.debug("WebView is latest.");
    } else {
      // The download is hashed before anything replaces the installed file.
      String newWebViewPath = new WebRequest(config.getWebViewUrl()).download();

      String newWebViewHash = HashUtils.hash(newWebViewPath);

      // A null expected hash always ends here after downloading, so config without a hash can
      // never install a web app.
      if (embeddedHash == null || !embeddedHash.equals(newWebViewHash)) {
        throw new Exception("Invalid webViewHash.");
      } else {
        // The installed file is overwritten only after the new file's hash matches.
        FileUtils.save(installedWebView, newWebViewPath);
        Logger.debug("WebView is up to date.");
      }
    }

    // The path is the same on both branches; only the file's contents may have changed.
    return installedWebViewPath;
  }

  public static void execute(Runnable task) {
    executor.execute(task);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void markInitialized() {
    initialized = true;
    // Wakes every thread blocked in awaitInit.
    initLatch.countDown();
    Logger.info("OnewaySdk is inited.");
  }

  public static void onConfigError(OnewaySdkError error, String message) {
    Logger.error("OnewaySdk config error, " + error + " : " + message);
    initError = error;
    initErrorMessage = message;
    // The error fields are written before the countdown, so released waiters see the message.
    initLatch.countDown();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception is thrown as it is, and the return
    // type only lets callers write throw in front of the call.
    throw (T) thrown;
  }
}
