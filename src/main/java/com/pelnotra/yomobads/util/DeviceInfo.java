/*
 * Collects device identifiers and the user agent, caching each in a static field after a non-empty
 * read. Android ID, IMEI and user agent are read synchronously through AppContext. Each returns ""
 * when the application or activity it needs is missing. The advertising ID loads on a background
 * AsyncTask and is written back in onPostExecute. Until that finishes, getAdvertisingId returns ""
 * and starts another task on each call.
 */
package com.pelnotra.yomobads.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

import mobi.oneway.sdk.init.GoogleAdIdFetcher;

public class DeviceInfo {

    /**
     * An empty or null cached value makes the next call look the value up again.
     */
    private static String androidId;
    private static String imei;
    private static String advertisingId = "";
    private static String userAgentCache;

    /**
     * Get Android ID
     *
     * @return Android ID
     */
    public static String getAndroidId() {
        String deviceId = "";
        if (!TextUtils.isEmpty(androidId)) {
            deviceId = androidId;
        } else {
            Application application = AppContext.getApplication();
            if (application == null) {
                return "";
            }
            // A null result is cached and returned as is. Because null counts as empty, the lookup
            // repeats on the next call.
            deviceId = Settings.System.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidId = deviceId;
        }

        return deviceId;
    }

    public static String getUserAgent() {
        String userAgent;
        if (!TextUtils.isEmpty(userAgentCache)) {
            userAgent = userAgentCache;
        } else {
            Application application = AppContext.getApplication();
            if (application == null) {
                return "";
            }
            userAgent = "";
            // WebSettings.getDefaultUserAgent exists from API 17. Below that, or when it throws,
            // the JVM's "http.agent" property is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(application);
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            } else {
                userAgent = System.getProperty("http.agent");
            }
            StringBuilder sb = null;
            try {
                sb = new StringBuilder();
                for (int i = 0, length = userAgent.length(); i < length; i++) {
                    char c = userAgent.charAt(i);
                    if (c <= '\u001f' || c >= '\u007f') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            } catch (Exception ignored) {
            }

            userAgent = sb != null ? sb.toString() : "";
            userAgentCache = userAgent;
        }
        return userAgent;
    }

    /**
     * Get IMEI
     *
     * @return IMEI
     */
    public static String getImei() {
        String imeiString = "";
        if (!TextUtils.isEmpty(imei)) {
            imeiString = imei;
        } else {
            Activity activity = AppContext.getCurrentActivity();
            try {
                @SuppressLint("WrongConstant")
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Below Android 5.0, getDeviceId is used. From 5.0, getImei(int) is found by
                // reflection and slots 0 then 1 are tried, taking the first non-empty value. A
                // missing activity or permission ends in the outer catch blocks and returns "".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    //If the device is lower than android 5.0, return the deviceId
                    imeiString = telephonyManager.getDeviceId();
                    // A null device ID is cached and "" is returned, so the next call queries the
                    // device again.
                    imei = imeiString;
                    if (imeiString == null) {
                        return "";
                    }
                } else {
                    if (telephonyManager != null) {
                        Class telephonyManagerClass = telephonyManager.getClass();
                        try {
                            Method getImeiMethod = telephonyManagerClass.getDeclaredMethod("getImei", int.class);
                            String slot0 = (String) getImeiMethod.invoke(telephonyManager, 0);
                            String slot1 = (String) getImeiMethod.invoke(telephonyManager, 1);
                            if (!TextUtils.isEmpty(slot0)) {
                                imeiString = slot0;
                                imei = slot0;
                            } else if (!TextUtils.isEmpty(slot1)) {
                                imeiString = slot1;
                                imei = slot1;
                            }
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            } catch (SecurityException ee) {
                ee.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imeiString;
    }

    /**
     * Get the advertising ID; it is loaded in the background while not yet known
     *
     * @return Advertising ID
     */
    public static String getAdvertisingId() {
        // The first call, and any call made while the task is still running, returns "".
        if (TextUtils.isEmpty(advertisingId)) {
            requestAdvertisingId();
        }
        return advertisingId;
    }


    private static void requestAdvertisingId() {
        final Activity activity = AppContext.getCurrentActivity();
        try {
            if (activity != null) {
                // The task keeps the activity for its lifetime. The fetch runs off the main thread
                // and the static field is set in onPostExecute. A failed fetch stores "", so a
                // later call tries again.
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                    private String loadAdvertisingId(Void... voids) {
                        String adId = "";
                        try {
                            GoogleAdIdFetcher.fetchAdInfo(activity.getApplicationContext());
                            adId = GoogleAdIdFetcher.getAdId();
                        } catch (Exception ignored) {
                        }

                        return adId;
                    }

                    private void saveAdvertisingId(String id) {
                        advertisingId = id;
                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        return loadAdvertisingId(voids);
                    }

                    @Override
                    protected void onPostExecute(String id) {
                        saveAdvertisingId(id);
                    }
                };
                task.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
