/*
 * Reads the device's Android ID, model name and API level into static fields when init is called
 * with a context, and logs them at debug level. Until then the fields stay null or zero.
 */
package mobi.oneway.sdk.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import mobi.oneway.sdk.common.utils.Logger;

/**
 * Facts about the device, read once when the SDK configures.
 */
public class DeviceInfo {
    private static String androidId;
    private static String model;
    private static int osVersion;

    public static void init(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        model = Build.MODEL;
        osVersion = Build.VERSION.SDK_INT;
        Logger.debug("Device " + model + ", Android " + osVersion + ", id " + androidId);
    }
}
