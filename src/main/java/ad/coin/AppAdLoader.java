/*
 * Fetches one ad list on its own thread: run asks the controller's AdModule for the ads of kind
 * and gives the listener exactly one outcome, either a failure with the exception's class and
 * message, an empty result, or success with a new random request id.
 */
package ad.coin;

import ad.listener.AdLoadListener;

import com.tmsdk.module.ad.StyleAdEntity;

import java.util.List;
import java.util.UUID;

/** Loads the ads of one kind from the ad module on its own thread and answers the listener. */
public class AppAdLoader extends Thread {
    public final CoinTaskController controller;
    public final AdLoadListener listener;
    /**
     * Subclasses change kind in their constructor, before the thread starts, so run reads the new
     * value.
     */
    public String kind = "app";

    public AppAdLoader(CoinTaskController controller, AdLoadListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<StyleAdEntity> adList;
        try {
            adList = controller.adListener.loadAds(kind);
        } catch (Exception e) {
            listener.onLoadFail(e.getClass().getSimpleName(), e.getMessage());
            return;
        }
        if (adList.isEmpty()) {
            listener.onLoadEmpty("no " + kind + " ad");
        } else {
            listener.onLoadSuccess(adList, UUID.randomUUID().toString());
        }
    }
}
