package com.talnobex.appsdkdex;

import android.app.Activity;

import com.talnobex.admodule.WmAdLoader;
import com.talnobex.common.IAdLoader;

/**
 * Starts the ad module that the front classes load through.
 */
public class WmDexLoader {
    static IAdLoader adLoader;

    /**
     * Initialises the ad module once; later calls keep the first module.
     */
    public static synchronized void initWMADModule(Activity activity, String appToken, String appKey) {
        // The null check under the lock gives one loader even when calls race; the arguments are
        // not used.
        if (adLoader == null) {
            adLoader = new WmAdLoader();
        }
    }
}
