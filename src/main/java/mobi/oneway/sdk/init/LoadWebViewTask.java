/*
 * Runnable that brings the local web app file in line with the config's hash, trying at most three
 * times. Each retry is a new task that shares the same config.
 */
package mobi.oneway.sdk.init;

import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.config.SdkConfig;

public class LoadWebViewTask implements Runnable {
  private SdkConfig config;
  private final int retryCount;

  public LoadWebViewTask(SdkConfig config, int retryCount) {
    this.config = config;
    this.retryCount = retryCount;
  }

  public void run() {
    Logger.debug("Load web view task started.");
    try {
      SdkInitializer.ensureWebViewUpToDate(config);
    } catch (Exception e) {
      Logger.debug("Load webView task exception.", e);
      // Only Exceptions are retried; an Error escapes run.
      if (retryCount < 2) {
        ThreadUtils.execute(new LoadWebViewTask(config, retryCount + 1), 0);
      }
    }
  }
}
