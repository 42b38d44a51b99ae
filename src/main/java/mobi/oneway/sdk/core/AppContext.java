/*
 * Holds process-wide static state for the SDK: the application context, the app id and a weak
 * reference to the current activity, which other SDK classes read. isDebuggable reads the
 * debuggable flag of the stored context's package. If that package lookup fails, it falls back to
 * comparing each signing certificate's subject with the standard Android debug certificate
 * subject.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import mobi.oneway.sdk.common.utils.Logger;

/**
 * 保存全局应用信息静态类
 */
public class AppContext {
	/**
	 * Weak, so holding the last shown activity does not keep it reachable after the platform drops
	 * it; getActivity then returns null.
	 */
	private static WeakReference<Activity> activityRef; // Activity信息
	private static Context appContext; // 应用上下文信息
	private static String appId; // appID

	public static Activity getActivity() {
		// Null both before the first setActivity call and once the referenced activity has been
		// collected.
		return (activityRef == null)?null:activityRef.get();
	}

	public static void setActivity(Activity activity) {
		// Each call replaces the previous reference; a null activity gives a reference whose get()
		// is null.
		AppContext.activityRef = new WeakReference<Activity>(activity);
	}

	public static void setAppContext(Context context) {
		AppContext.appContext = context;
	}

	public static void setAppId(String appId) {
		AppContext.appId = appId;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static String getAppId() {
		return appId;
	}

	/**
	 * Subject of the Android debug signing certificate
	 */
	private static final X500Principal debugCertificate = new X500Principal(
			"CN=Android Debug,O=Android,C=US");

	/**
	 * Determine whether the calling context is considered debuggable.
	 * 
	 * @return Whether debug mode is enabled.
	 */
	public static boolean isDebuggable() {
		// Before a context is stored, the method falls through to false.
		Context ctx = AppContext.getAppContext();
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			String packageName = ctx.getPackageName();

			try {
				int flags = pm.getApplicationInfo(packageName, 0).flags;
				// For example, flags that include the FLAG_DEBUGGABLE bit give true whatever the
				// signing certificate is.
				return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			} catch (PackageManager.NameNotFoundException e) {
				Logger.debug("get package name fail", e);

				try {

					// Fallback path: the same package is queried again, this time for its
					// signatures.
					PackageInfo packageinfo = pm.getPackageInfo(
							packageName, PackageManager.GET_SIGNATURES);

					boolean debuggable = false;
					for (Signature signature : packageinfo.signatures) {
						byte[] signatureBytes = signature.toByteArray();
						InputStream in = new ByteArrayInputStream(
								signatureBytes);

						X509Certificate cert = (X509Certificate) CertificateFactory
								.getInstance("X.509").generateCertificate(in);
						X500Principal certSubject = cert.getSubjectX500Principal();
						// Check for the known certificate.
						debuggable = certSubject.equals(debugCertificate);

						// Stops at the first matching certificate so a later non-matching one
						// cannot reset the result to false.
						if (debuggable) {
							break;
						}
					}

					return debuggable;
				} catch (PackageManager.NameNotFoundException | CertificateException e1) {
					// A second lookup failure or an unparsable certificate ends in the false
					// return below.
					e1.printStackTrace();
				}
			}
		}

		return false;
	}

}
