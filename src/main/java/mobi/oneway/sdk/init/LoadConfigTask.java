/*
 * Runnable that loads the remote SDK config and then hands it to a LoadWebViewTask, trying at most
 * three times in all. Each retry is a new task with the count raised by one.
 */
package mobi.oneway.sdk.init;

import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.config.SdkConfig;

public class LoadConfigTask implements Runnable {
  private final int retryCount;

  public LoadConfigTask(int retryCount) {
    this.retryCount = retryCount;
  }

  public void run() {
    Logger.debug("Load config task started.");
    try {
      // 从远程拉取配置信息
      SdkConfig config = new SdkConfig().load();

      ThreadUtils.execute(new LoadWebViewTask(config, 0), 0);
    } catch (Throwable throwable) {
      Logger.debug("Load config task exception.", throwable);
      // Counts 0 and 1 schedule another attempt, and a failure at count 2 stops with only a log
      // line.
      if (retryCount < 2) {
        ThreadUtils.execute(new LoadConfigTask(retryCount + 1), 0);
      }
    }
  }
}
