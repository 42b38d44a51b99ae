/*
 * Runs SDK configuration on its own thread as a chain of steps: each step's next() does its work
 * and returns the following step, or null to stop. Reset first gathers device info and the
 * advertising ID. When there is no cached config and no web app file, it goes on to load the
 * remote config, then download and verify the web app, then create it. Otherwise it creates the
 * web app at once. Load failures retry after 10 seconds, then wait for a network change, and
 * unrecoverable ones go to HaltProcess, which reports the error to SdkInitializer.
 */
package mobi.oneway.sdk.init;

import android.os.ConditionVariable;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.common.utils.FileUtils;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.NetworkMonitor;
import mobi.oneway.sdk.core.AppContext;
import mobi.oneway.sdk.core.CacheDir;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.data.DeviceInfo;
import mobi.oneway.sdk.utils.download.Downloader;
import mobi.oneway.sdk.webview.WebViewManager;

class ConfigTask extends Thread {
  private static void logConfig(String msg) {
    Logger.debug("Oneway Sdk config: " + msg);
  }

  public void run() {
    Logger.debug("ConfigTask running...");
    ConfigProcess process = new ResetProcess(new SdkConfig());
    // The loop stops when a step returns null or the thread is interrupted between steps.
    while (process != null && !isInterrupted()) {
      long start = System.currentTimeMillis();
      // The name is taken before next() replaces process, so the timing log names the step that
      // just ran.
      String processName = process.getClass().getSimpleName();
      process = process.next();

      long step = System.currentTimeMillis() - start;
      Logger.debug("Init process " + processName + " spend time: " + step + "ms");
    }
    long spendTime = System.currentTimeMillis() - AdShowManager.configStartTime;
    Logger.debug("Oneway Sdk config finish, spend time: " + spendTime + " ms");
    // The downloader resumes however the loop ended: success, halt or interrupt.
    Downloader.resume();
    Logger.debug(
        "ConfigTask end, nextProcess: " + process + ", isCancelled: " + isInterrupted());
  }

  private static class ResetProcess extends ConfigProcess {
    private SdkConfig config;

    ResetProcess(SdkConfig config) {
      this.config = config;
    }

    @Override public ConfigProcess next() {
      try {
        DeviceInfo.init(AppContext.getAppContext());
        GoogleAdIdFetcher.fetchAdInfo(AppContext.getAppContext());
        // A cached config or an existing web app file skips the network steps.
        if (CacheDir.cachedConfig == null && !FileUtils.fileExists(CacheDir.getWebAppUrl())) {
          return new LoadConfigProcess(config);
        } else {
          return new CreateWebAppProcess(config);
        }
      } catch (Throwable throwable) {
        // Any failure while gathering device data halts configuration outright, with no retry.
        return new HaltProcess("ConfigProcessReset", throwable);
      }
    }
  }

  static class HaltProcess extends ConfigProcess {
    Throwable cause;
    String stage;

    HaltProcess(String stage, Throwable cause) {
      this.stage = stage;
      this.cause = cause;
    }

    @Override public ConfigProcess next() {
      Logger.error("Oneway Sdk config: halting config in " + stage + ": " + cause);
      // This releases callers blocked in SdkInitializer.awaitInit, which then throw this message.
      SdkInitializer.onConfigError(OnewaySdkError.INITIALIZE_FAILED, "Config failed in " + stage + ": " + cause);
      return null;
    }
  }

  private static class LoadConfigProcess extends ConfigProcess {
    private SdkConfig config;
    private int retryCount = 0;

    LoadConfigProcess(SdkConfig config) {
      this.config = config;
    }

    @Override public ConfigProcess next() {
      logConfig("load configuration from https://ads.sdk.example/webview/2.3.2/release/config.json");
      try {
        // 从远程拉取配置信息
        config.load();
        return new LoadWebProcess(config);
      } catch (Throwable throwable) {
        Logger.debug("Exception on load config.", throwable);
        // The same instance is reused through RetryProcess, so the count persists: failures at
        // counts 0 and 1 retry, the third failure waits for the network, and after that wait every
        // failure waits again because the count stays at 2.
        if (retryCount >= 2) {
          return new WaitNetworkProcess(throwable, this);
        }
        retryCount++;
        return new RetryProcess(this);
      }
    }
  }

  private static class LoadWebProcess extends ConfigProcess {
    private SdkConfig config;
    private int retryCount = 0;

    LoadWebProcess(SdkConfig config) {
      this.config = config;
    }

    @Override public ConfigProcess next() {
      logConfig("loading h5 from " + config.getWebViewUrl());
      try {
        SdkInitializer.ensureWebViewUpToDate(config);
        // Marking the timeout as scheduled stops awaitInit from starting its fallback config
        // reload.
        SdkInitializer.markTimeoutScheduled();
        return new CreateWebAppProcess(config);
      } catch (Throwable throwable) {
        Logger.debug("Exception on config process Load Web.", throwable);
        if (retryCount >= 2) {
          return new WaitNetworkProcess(throwable, this);
        }
        retryCount++;
        return new RetryProcess(this);
      }
    }
  }

  private static class CreateWebAppProcess extends ConfigProcess {
    private SdkConfig config;

    CreateWebAppProcess(SdkConfig config) {
      this.config = config;
    }

    @Override public ConfigProcess next() {
      logConfig("creating h5");
      try {
        WebViewManager.create(config);
        // Returning null ends the loop, and this step has no later one.
        return null;
      } catch (Throwable throwable) {
        Logger.debug("Exception on config process Create.", throwable);
        return new HaltProcess("Create webapp", throwable);
      }
    }
  }

  private static class WaitNetworkProcess extends ConfigProcess {
    private Throwable error;
    private ConfigProcess nextProcess;

    WaitNetworkProcess(Throwable throwable, ConfigProcess retryProcess) {
      this.error = throwable;
      this.nextProcess = retryProcess;
    }

    @Override public ConfigProcess next() {
      Logger.error("Oneway Sdk config error: " + error + ", waiting for connection events");

      final ConditionVariable networkCondition = new ConditionVariable();
      NetworkMonitor.ConnectionListener listener = new NetworkMonitor.ConnectionListener() {
        // Any change, connected or not, opens the condition; the listener is removed after the wait.
        @Override public void onConnectionChanged(boolean isConnected) {
          networkCondition.open();
        }
      };
      NetworkMonitor.addListener(listener);

      // block returns true as soon as any change opens the condition, or false after 60 seconds.
      boolean isConnected = networkCondition.block(60 * 1000);
      NetworkMonitor.removeListener(listener);

      // On a network event the same step that failed runs again, with its retry count kept.
      return isConnected ? nextProcess
          : new HaltProcess("network error", new Exception("No connected events within the timeout!"));
    }
  }

  private static class RetryProcess extends ConfigProcess {
    ConfigProcess nextProcess;

    RetryProcess(ConfigProcess configProcess) {
      this.nextProcess = configProcess;
    }

    @Override public ConfigProcess next() {
      logConfig("retrying in 10 seconds");
      try {
        // An interrupted sleep is only logged, and the retry still goes ahead at once.
        Thread.sleep(10 * 1000);
      } catch (InterruptedException e) {
        Logger.debug("Config retry interrupted", e);
      }

      return nextProcess;
    }
  }

  /**
   * Each step holds whatever state it needs and hands the next step its config.
   */
  private abstract static class ConfigProcess {
    public abstract ConfigProcess next();
  }
}
