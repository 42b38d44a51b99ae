/*
 * Static state shared by the splash-ad code: a weak reference to the container, a finished flag
 * checked after initialization waits, a ready flag and a fixed timeout value. reportError removes
 * the shared web view from its parent and then notifies the monitor, both inside one runnable
 * posted through ThreadUtils.
 */
package mobi.oneway.sdk.init.splash;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.webview.WebViewManager;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.util.ViewUtils;

public class SplashContainer {
	private static long timeout = 3500;
	private static boolean ready = false;
	/**
	 * Volatile because it is written from other code paths and read by the SplashAdTask worker
	 * thread after awaitInit returns.
	 */
	private static volatile boolean finished = false;

	private static WeakReference<ViewGroup> container;

	public static void reportError(final AdMonitor monitor, final OnewaySdkError code, final String msg) {
		ThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				// 移除可能仍然存在的开屏广告视图
				WebViewManager manager = WebViewManager.getInstance();
				if (manager != null) {
					// Detaching first means the failed splash leaves no web view in the container
					// before the monitor hears of the error.
					ViewUtils.remove(manager.getWebView());
				}
				monitor.onSdkError(code, msg);
			}
		});
	}

	public static void setReady(boolean actionReady) {
		ready = actionReady;
	}

	/**
	 * 判断container是否为一个已attach的广告容器
	 */
	public static boolean isContainerValid() {
		// A container that was never set or has been collected is passed to ViewUtils.isAttached
		// as null.
		return ViewUtils.isAttached(getContainer());
	}

	public static void setContainer(ViewGroup actionContainer) {
		container = new WeakReference<>(actionContainer);
	}

	public static void setFinished(boolean actionFinished) {
		finished = actionFinished;
	}

	public static boolean isFinished() {
		return finished;
	}

	public static ViewGroup getContainer() {
		// Null both before setContainer and once the container has been collected.
		return (container==null)?null:container.get();
	}

	public static long getTimeout() {
		return timeout;
	}

	public enum SplashState {
		inited, loading, showing, closed
	}
}
