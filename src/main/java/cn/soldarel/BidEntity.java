/*
 * A plain holder for one parsed bid. Each list holds the tracking URLs for one step of the ad's
 * life: show, click, download start and end, install start and end, and activation. Getters return
 * the lists as they were stored, which may be null; AdUtil's report methods return early on a null
 * list.
 */
package cn.soldarel;

import com.tmsdk.module.ad.StyleAdEntity;

import java.util.List;

/**
 * One bid of the bid answer: its tracking URLs, the ad chosen for it and the flow it came from
 * (0 interstitial, 1 reward video).
 */
public class BidEntity {
    /**
     * Show URLs; AdUtil.reportShowUrls sends each one through PriceReplaceThread.
     */
    private List<String> show_url;
    private List<String> click_url;
    private List<String> downStart_url;
    private List<String> down_url;
    private List<String> installStart_url;
    private List<String> install_url;
    private List<String> activate_url;
    /**
     * The ad picked for this bid; TxRewardVideoActivity reads its video URL, ad type, download URL
     * and jump URL from it.
     */
    private StyleAdEntity adEntity;
    /**
     * Which flow took the bid, as the class comment gives; a source that was never set reads 0.
     */
    private int source;

    public List<String> getShow_url() {
        return show_url;
    }

    public void setShow_url(List<String> show_url) {
        this.show_url = show_url;
    }

    public List<String> getClick_url() {
        return click_url;
    }

    public void setClick_url(List<String> click_url) {
        this.click_url = click_url;
    }

    public List<String> getDownStart_url() {
        return downStart_url;
    }

    public void setDownStart_url(List<String> downStart_url) {
        this.downStart_url = downStart_url;
    }

    public List<String> getDown_url() {
        return down_url;
    }

    public void setDown_url(List<String> down_url) {
        this.down_url = down_url;
    }

    public List<String> getInstallStart_url() {
        return installStart_url;
    }

    public void setInstallStart_url(List<String> installStart_url) {
        this.installStart_url = installStart_url;
    }

    public List<String> getInstall_url() {
        return install_url;
    }

    public void setInstall_url(List<String> install_url) {
        this.install_url = install_url;
    }

    public List<String> getActivate_url() {
        return activate_url;
    }

    public void setActivate_url(List<String> activate_url) {
        this.activate_url = activate_url;
    }

    public StyleAdEntity getAdEntity() {
        return adEntity;
    }

    public void setAdEntity(StyleAdEntity adEntity) {
        this.adEntity = adEntity;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
