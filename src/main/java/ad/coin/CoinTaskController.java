package ad.coin;

import android.content.Context;

import app.log.AdLog;

import com.tmsdk.module.ad.AdModule;
import com.tmsdk.module.ad.StyleAdEntity;

/** Holds the ad module's client for this device and the ad whose coin task runs now. */
public class CoinTaskController {
    public Context context;
    /**
     * Despite its name, this holds the AdModule client built for this device.
     */
    public AdModule adListener;
    public StyleAdEntity currentAd;

    public CoinTaskController(Context context, String deviceId) {
        this.context = context;
        this.adListener = new AdModule(deviceId);
    }

    /** Logs a step of the ad's coin task. */
    public void reportEvent(StyleAdEntity ad, String name) {
        // The ad may be null; the title is then logged as null.
        AdLog.log("coin task " + name + ": " + (ad == null ? null : ad.mMainTitle));
    }
}
