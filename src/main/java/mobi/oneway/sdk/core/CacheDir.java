/*
 * Lazily resolves the SDK cache directory from the stored app context and builds the web app file
 * path inside it. It also keeps a settable timeout and static slots for a web app path and the
 * last loaded config.
 */
package mobi.oneway.sdk.core;

import android.content.Context;

import java.io.File;

import mobi.oneway.sdk.common.utils.FileUtils;
import mobi.oneway.sdk.config.SdkConfig;

/**
 * SDK中文件缓存路径
 *
 */
public class CacheDir {
	public static String webAppPath = null;
	/**
	 * The config last loaded by SdkConfig.load().
	 */
	public static SdkConfig cachedConfig = null;
	/**
	 * Volatile so the double-checked lazy init in resolveCacheDir publishes the directory to other
	 * threads.
	 */
	private static volatile File cacheDir = null;

	private static int timeoutMillis = 5000; // 默认的五秒时间


	public static File getCacheDir() {
		return CacheDir.resolveCacheDir(AppContext.getAppContext());
	}

	/**
	 * 双重检查加锁，延迟创建OnewaySdkCache目录
	 */
	public static File resolveCacheDir(Context context) {
		// With a null context nothing is created and null is returned, so a later call that has a
		// context can still resolve the directory.
		if (CacheDir.cacheDir == null && context != null) {
			synchronized ("OnewaySdkCache") {
				if (CacheDir.cacheDir == null) {
					CacheDir.cacheDir = FileUtils.getDir(context, "OnewaySdkCache", true);
				}
			}
		}
		return CacheDir.cacheDir;
	}

	public static void setTimeoutMillis(int millis) {
		timeoutMillis = millis;
	}

	public static String getWebAppUrl() {
        File cacheDir = getCacheDir();
        // Null when no app context has been stored yet or the directory could not be resolved.
        if (cacheDir == null) {
            return null;
        }

        return cacheDir.getAbsolutePath() + "/OnewaySdkWebApp.html";
    }
	
	/**
	 * 获取timeout时间
	 */
	public static int getTimeoutMillis(){
		return timeoutMillis;
	}
}
