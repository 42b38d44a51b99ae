package mobi.oneway.sdk.base;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;

/**
 * Implemented by the host app to hear the SDK's errors and the close of its ads; called on the
 * main thread.
 */
public interface AdMonitor {
    void onSdkError(OnewaySdkError error, String message);

    void onAdClose(String adId, OnewayAdCloseType closeType);
}
