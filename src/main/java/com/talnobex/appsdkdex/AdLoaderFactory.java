package com.talnobex.appsdkdex;

import android.content.Context;

import com.talnobex.common.IAdLoader;

/**
 * Hands out the ad module's loader.
 */
public class AdLoaderFactory {

    /**
     * @return the module's loader, or null before {@link WmDexLoader#initWMADModule} ran
     */
    public static IAdLoader getAdLoader(Context context, String appToken, String appKey) {
        // The context, token and key are ignored; every caller gets the same loader.
        return WmDexLoader.adLoader;
    }
}
