package com.ixderia.sgsdk.tgsdklib;

import android.util.Log;

/**
 * Stand-in for the TGSDK host's logger.
 */
public class TGSDKUtil {
    public static void debug(String msg) {
        Log.d("TGSDK", msg);
    }

    public static void warning(String msg) {
        Log.w("TGSDK", msg);
    }
}
