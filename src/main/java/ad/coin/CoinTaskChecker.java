package ad.coin;

import app.ads.AdUtil;

import com.tmsdk.module.ad.StyleAdEntity;

/**
 * Run after a click: the clicked ad's coin task is done when its page was opened (H5) or its
 * app is installed (APP); then it is reported done.
 */
public class CoinTaskChecker implements Runnable {
    public final CoinTaskController controller;

    public CoinTaskChecker(CoinTaskController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        StyleAdEntity ad = controller.currentAd;
        // There is nothing to check when no ad is current.
        if (ad == null) {
            return;
        }
        // An H5 ad counts as done as soon as it was clicked; any other type needs its package
        // installed.
        if (StyleAdEntity.AD_TYPE.H5.equals(ad.mAdType) || AdUtil.isInstalled(controller.context, ad.mPkgName)) {
            controller.reportEvent(ad, "完成");
        }
    }
}
