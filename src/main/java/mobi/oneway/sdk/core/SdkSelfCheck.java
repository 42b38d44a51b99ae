/*
 * Runs three environment checks before the SDK may be used. The web bridge class must carry the
 * JavascriptInterface annotation on both JavaScript entry methods (API 17 and later), a cache
 * directory must be resolvable, and the manifest must declare OWProvider. The checks short-circuit
 * in that order, so the first failure stops the rest and each failing check logs its own reason.
 */
package mobi.oneway.sdk.core;

import android.os.Build;
import android.webkit.JavascriptInterface;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mobi.oneway.sdk.common.OWProvider;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.util.ManifestUtils;

public class SdkSelfCheck {

	/**
	 * 检查SDK内部执行环境
	 * @return 执行检查后Sdk是否可以执行，如果返回false，则Sdk不该被初始化或使用
	 */
	public static boolean checkEnvironment() {
        // Order matters for side effects: checkCacheDir creates the cache directory, so it only
        // runs after the bridge check passes.
        return checkJsRuntime() && checkCacheDir() && checkManifestProvider();

    }

	/**
	 * 检测是否具有JavascriptInterface注解的方法
	 */
	private static boolean hasJsInterfaceAnnotation(Method method) {
		// Below API 17, WebView exposes public methods without the annotation, so the check passes
		// there unconditionally.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Annotation[] annotations = method.getAnnotations();
			if (annotations != null) {
				for (Annotation a : annotations) {
					if (a instanceof JavascriptInterface) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * 检测Oneway.e的 handleInvocation 和handleCallback方法是否有JavascriptInterface注解
	 * @return true代表校验通过，设备是Android4.2以下或Oneway.e有注解；false代表Oneway.e没有加注解
	 */
	private static boolean checkJsRuntime() {
		try {
			// A missing class or either missing method signature fails the whole check through the
			// catches below.
			Class<?> clazz = Class.forName("mobi.oneway.sdk.common.e.e");
			Method invocation = clazz.getMethod("handleInvocation", String.class);
			Method callback = clazz.getMethod("handleCallback",
			                                  String.class, String.class, String.class);

			if (hasJsInterfaceAnnotation(invocation) && hasJsInterfaceAnnotation(callback)) {
				Logger.debug("check Oneway Sdk JsRuntime  OK");
				return true;
			}
			Logger.error("check Oneway Sdk"
			             + " JsRuntime fail: missing @JavascriptInterface annotations in "
			             + "Oneway Sdk web bridge");
			return false;
		} catch (ClassNotFoundException e) {
			Logger.debug("Check Oneway Sdk JsRuntime fail.", e);
			return false;
		} catch (NoSuchMethodException e) {
			Logger.debug("check Oneway Sdk JsRuntime fail.", e);
			return false;
		} catch (Exception e) {
			// Unlike the two lookup failures above, any other exception is only logged and lets
			// the check pass.
			Logger.debug("check Oneway Sdk JsRuntime fail.", e);
			return true;
		}
	}

	private static boolean checkCacheDir() {
		// getCacheDir resolves lazily from AppContext, so this call may create the directory;
		// config stores the context before running the self-check.
		if (CacheDir.getCacheDir() == null) {
			Logger.error("Check Oneway Sdk"
			             + " cache dir fail: no working cache directory available");
			return false;
		}

		Logger.debug("Check Oneway Sdk cache dir OK");
		return true;
	}

	private static boolean checkManifestProvider() {
		if(!ManifestUtils.hasProvider(OWProvider.class)) {
			Logger.error("Manifest.xml error, OWProvider not found.");
			return false;
		}
		return true;
	}

}
