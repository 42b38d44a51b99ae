package app.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.ads.AdUtils;
import app.log.AdLog;

import cn.soldarel.BidEntity;

import java.util.List;

public class AdRequester {

	/** Sends the bid request for the current AdParams on a worker; the answer goes to handler as msg.obj. */
	public static void startRequest(final Context context, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; the handler's thread gets the raw response string.
				String response = AdUtils.requestAd(context, 1, 1, context.getPackageName(),
						AdParams.sspId, AdParams.mediumId, AdParams.madsId);
				Message msg = handler.obtainMessage();
				msg.obj = response;
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static void handleResponse(Context context, String data) {
		// Only the number of bids is logged here.
		List<BidEntity> bidList = AdUtils.parseBidList(data);
		AdLog.log("bids==" + bidList.size());
	}
}
