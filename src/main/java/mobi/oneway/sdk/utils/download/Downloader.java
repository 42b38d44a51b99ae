package mobi.oneway.sdk.utils.download;

import mobi.oneway.sdk.common.utils.Logger;

/**
 * The SDK's downloader; config resumes it when it ends.
 */
public class Downloader {
    /**
     * Called by ConfigTask when config has ended.
     */
    public static void resume() {
        // Only logs this line.
        Logger.debug("Downloads resumed.");
    }
}
