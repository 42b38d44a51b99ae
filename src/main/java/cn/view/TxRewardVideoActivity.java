/*
 * onCreate reads the bid and the listener from ManageUtil's singleton, so the caller must set both
 * there before starting this activity; the intent carries neither. Show tracking and onAdShow fire
 * as soon as playback is started, before any frame has played.
 */
package cn.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import app.ads.AdEventReporter;

import cn.soldarel.BidEntity;
import cn.soldarel.ManageUtil;
import cn.soldarel.VideoRewardListener;

import com.tmsdk.module.ad.StyleAdEntity;

/**
 * Plays the reward video that ManageVideoAd handed over through ManageUtil; a click on it acts
 * as an ad click; when it ends the reward is granted and the activity closes.
 */
public class TxRewardVideoActivity extends Activity {
    public BidEntity bidEntity;
    public VideoRewardListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidEntity = ManageUtil.getSingleton().getBidEntity();
        listener = ManageUtil.getSingleton().getVideoRewardListener();
        final StyleAdEntity adEntity = bidEntity.getAdEntity();

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
                // Clicks are handled by AdEventReporter, which gets the ad's type together with
                // both its download URL and its jump URL.
                AdEventReporter.getInstance(getApplicationContext()).handleClick(bidEntity,
                        adEntity.mAdType, adEntity.mDownloadUrl, adEntity.mJumpUrl);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The listener hears the reward first, then the activity finishes, then onAdClosed
                // is called.
                listener.onReward();
                finish();
                listener.onAdClosed();
            }
        });
        // a video that cannot play closes without the reward
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                listener.onAdClosed();
                // Returning true marks the error as handled, so VideoView does not then call the
                // completion listener and no reward is given.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(adEntity.mVideoUrl));
        videoView.start();
        // The show is reported each time onCreate runs, so recreating the activity, for example on
        // rotation, reports it again.
        AdEventReporter.getInstance(getApplicationContext()).reportShow(bidEntity);
        listener.onAdShow();
    }
}
