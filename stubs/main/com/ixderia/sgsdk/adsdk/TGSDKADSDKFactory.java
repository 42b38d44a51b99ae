package com.ixderia.sgsdk.adsdk;

import android.content.ComponentName;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

/**
 * Stand-in for the TGSDK host's adapter checks: a promo setting is given, an activity is
 * declared in the app's manifest.
 */
public class TGSDKADSDKFactory {
    public static boolean checkADSDKParams(String name, String key) {
        if (TextUtils.isEmpty(TGSDK.getInstance().sgpromo.get(key))) {
            TGSDKUtil.warning(name + ": " + key + " is not set");
            return false;
        }
        return true;
    }

    public static boolean checkADSDKActivity(String name, String className) {
        try {
            TGSDK.getInstance().context.getPackageManager()
                    .getActivityInfo(new ComponentName(TGSDK.getInstance().context, className), 0);
            return true;
        } catch (Exception e) {
            TGSDKUtil.warning(name + ": " + className + " is not declared");
            return false;
        }
    }
}
