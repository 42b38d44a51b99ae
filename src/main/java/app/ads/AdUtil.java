/*
 * Static helpers for the ad flows: string checks, tracking requests that return at once, the
 * gzipped bid body, package checks and app launching, the device id and a daily record of shown
 * packages. The bid body and the device id read DeviceUtil's fields right after calling its init.
 * Only recordShownPackage stores anything, in the "adpkgs" preferences.
 */
package app.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.device.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class AdUtil {
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Also rejects blank strings and the text "null" in any case; for example " NULL " fails and
	 * "0" passes.
	 */
	public static boolean isValid(String str) {
		return isNotEmpty(str) && str.trim().length() > 0 && !"null".equalsIgnoreCase(str.trim());
	}

	public static void reportUrls(List<String> urls) {
		if (urls == null) {
			return;
		}
		// Each URL gets its own thread, so the reports run in parallel and the caller waits for
		// none of them.
		for (final String url : urls) {
			new Thread() {
				@Override
				public void run() {
					requestUrl(url);
				}
			}.start();
		}
	}

	public static void reportShowUrls(List<String> urls) {
		if (urls == null) {
			return;
		}
		for (String url : urls) {
			// Show URLs go through PriceReplaceThread instead of straight to requestUrl.
			new PriceReplaceThread(url).start();
		}
	}

	public static void requestUrl(String url) {
		HttpURLConnection conn = AdUtils.createGetConnection(url);
		try {
			// Only the response code is read and the body is ignored; exceptions are printed and
			// not rethrown, so callers never learn that a report failed.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The bid request: a gzipped JSON body with the slot and the device. */
	public static byte[] buildRequestBody(Context context, int adWidth, int adHeight, String sn, int sspId, int mediumId, int madsId) throws Exception {
		// init refreshes DeviceUtil's static fields just before they are copied into the body.
		DeviceUtil.init(context);
		JSONObject body = new JSONObject();
		body.put("sn", sn);
		body.put("ssp_id", sspId);
		body.put("medium_id", mediumId);
		body.put("mads_id", madsId);
		body.put("width", adWidth);
		body.put("height", adHeight);
		body.put("imei", DeviceUtil.imei);
		body.put("android_id", DeviceUtil.androidId);
		body.put("brand", DeviceUtil.brand);
		body.put("model", DeviceUtil.model);
		body.put("os_version", DeviceUtil.osVersion);
		body.put("screen_width", DeviceUtil.screenWidth);
		body.put("screen_height", DeviceUtil.screenHeight);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(body.toString().getBytes("UTF-8"));
		// Closing the gzip stream writes its trailer; out is read only after close, otherwise the
		// data would be cut short.
		gzip.close();
		return out.toByteArray();
	}

	public static boolean isInstalled(Context context, String packageName) {
		if (!isNotEmpty(packageName)) {
			return false;
		}
		try {
			// A missing package throws NameNotFoundException, which is mapped to false; an empty
			// name returns false without asking the PackageManager.
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Starts the package's launcher activity found by a query, for when no launch intent is given. */
	public static void launchAppFallback(Context context, String packageName) {
		Intent query = new Intent(Intent.ACTION_MAIN);
		query.addCategory(Intent.CATEGORY_LAUNCHER);
		query.setPackage(packageName);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(query, 0);
		ResolveInfo info = list.get(0);
		// The component is set on the query intent itself, so the started intent keeps ACTION_MAIN
		// and the launcher category.
		query.setComponent(new ComponentName(packageName, info.activityInfo.name));
		query.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(query);
	}

	/** The device id: the IMEI where it can be read, else the Android id. */
	public static String getDeviceParams(Context context) {
		DeviceUtil.init(context);
		// Falls back to androidId when the IMEI is blank or "null"; init leaves it empty when it
		// cannot be read.
		return isValid(DeviceUtil.imei) ? DeviceUtil.imei : DeviceUtil.androidId;
	}

	public static String getToday() {
		// Eight digits, year then month then day, in the default time zone; recordShownPackage
		// compares the stored value to it as a plain string.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** Adds the package to today's shown packages, dropping those of earlier days. */
	public static void recordShownPackage(Context context, String packageName) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("adpkgs", Context.MODE_PRIVATE);
		String today = getToday();
		// A stored date other than today drops the old list; each call appends the name and a
		// comma, so a package shown twice in one day is listed twice, e.g. "a,b,a,".
		String pkgs = today.equals(sp.getString("date", "")) ? sp.getString("hasshowPkgs", "") : "";
		sp.edit().putString("date", today).putString("hasshowPkgs", pkgs + packageName + ",").commit();
	}
}
