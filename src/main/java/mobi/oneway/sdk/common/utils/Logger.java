/*
 * Static wrappers over android.util.Log, one per level. String.valueOf turns a null message into
 * the text null instead of failing.
 */
package mobi.oneway.sdk.common.utils;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under one tag.
 */
public class Logger {
    private static final String TAG = "OnewaySdk";

    /**
     * Takes any Object, so numbers or objects are logged through their toString.
     */
    public static void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg, Throwable throwable) {
        Log.d(TAG, String.valueOf(msg), throwable);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
