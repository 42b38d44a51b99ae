package cn.soldarel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** State shared by the ad flows: downloads under way, installs awaited, the video to show. */
public class ManageUtil {
    private static ManageUtil singleton;
    /** Download URLs of the APKs being downloaded. */
    public static List<String> downloadingApkList = new CopyOnWriteArrayList<String>();
    /** Bids whose APK was downloaded and whose install is awaited. */
    public static List<BidEntity> beginInstallList = new CopyOnWriteArrayList<BidEntity>();

    private VideoRewardListener videoRewardListener;
    /**
     * Holds one video at a time: it is set before TxRewardVideoActivity starts and read in its
     * onCreate, and a later set replaces it.
     */
    private BidEntity bidEntity;

    /**
     * Creates the instance lazily; synchronized so two threads get the same one.
     */
    public static synchronized ManageUtil getSingleton() {
        if (singleton == null) {
            singleton = new ManageUtil();
        }
        return singleton;
    }

    public VideoRewardListener getVideoRewardListener() {
        return videoRewardListener;
    }

    public void setVideoRewardListener(VideoRewardListener videoRewardListener) {
        this.videoRewardListener = videoRewardListener;
    }

    public BidEntity getBidEntity() {
        return bidEntity;
    }

    public void setBidEntity(BidEntity bidEntity) {
        this.bidEntity = bidEntity;
    }
}
