/*
 * Keeps one static, process-wide list of listeners. On each connectivity broadcast it asks
 * ConnectivityManager for the active network and passes one connected flag to every listener, on
 * the thread that delivers the broadcast.
 */
package mobi.oneway.sdk.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears Android's connectivity broadcasts (registered by SdkCommonInit) and tells its listeners.
 */
public class NetworkMonitor extends BroadcastReceiver {
    /**
     * Copy-on-write, so the loop in onReceive walks a snapshot and an add or remove during
     * delivery neither throws nor changes the current round.
     */
    private static final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, a missing service, or a network not yet connected all count as
        // disconnected.
        boolean connected = info != null && info.isConnected();
        Logger.debug("Network connected: " + connected);
        for (ConnectionListener listener : listeners) {
            listener.onConnectionChanged(connected);
        }
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }
}
