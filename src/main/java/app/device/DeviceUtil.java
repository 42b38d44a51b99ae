/*
 * Static fields that init fills and AdUtil reads directly. Brand, model and OS version are set
 * from Build when the class loads; the IMEI, the Android id and the screen size are set only by
 * init.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/** Facts about the device that go into the bid request. */
public class DeviceUtil {
    public static String imei = "";
    public static String androidId = "";
    public static String brand = Build.BRAND;
    public static String model = Build.MODEL;
    public static String osVersion = Build.VERSION.RELEASE;
    public static int screenWidth;
    public static int screenHeight;

    public static void init(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            // not readable without the phone permission
            imei = "";
        }
        // Read again on every init; the screen size comes from the current display metrics, so it
        // follows the current orientation.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
