/*
 * The loader unchanged, except that it asks the ad module for the "video" list.
 */
package ad.coin;

import ad.listener.AdLoadListener;

/** AppAdLoader asking for video ads. */
public class VideoAdLoader extends AppAdLoader {
    public VideoAdLoader(CoinTaskController controller, AdLoadListener listener) {
        super(controller, listener);
        kind = "video";
    }
}
