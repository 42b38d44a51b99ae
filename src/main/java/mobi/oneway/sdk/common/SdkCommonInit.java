/*
 * Registers a new NetworkMonitor for connectivity broadcasts on the given context. Each call adds
 * another receiver, so its listeners then hear every change once per call.
 */
package mobi.oneway.sdk.common;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import mobi.oneway.sdk.common.utils.NetworkMonitor;

public class SdkCommonInit {

    /**
     * Registers the network monitor for Android's connectivity broadcasts.
     */
    public static void init(Context context) {
        context.registerReceiver(new NetworkMonitor(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
