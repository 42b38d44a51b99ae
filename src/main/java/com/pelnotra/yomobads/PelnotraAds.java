package com.pelnotra.yomobads;

/**
 * Created on the first call; every later call returns that same object.
 */
public class PelnotraAds {

    private static PelnotraAds instance;

    /**
     * Download speed limit in KB per second, -1 for none
     */
    public int downloadSpeedLimit = -1;

    public static PelnotraAds getInstance() {
        if (instance == null) {
            instance = new PelnotraAds();
        }
        return instance;
    }
}
