/*
 * Runs one APK download on its own thread. The constructor adds the URL to
 * ManageUtil.downloadingApkList, and run removes it in finally whatever happens. On success run
 * reports each step through AdEventReporter, queues the bid in beginInstallList and opens the
 * system installer on the saved file.
 */
package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.log.AdLog;

import cn.soldarel.BidEntity;
import cn.soldarel.ManageUtil;

import java.io.File;

/** Downloads an ad's APK, reports each step and opens the installer on it. */
public class ApkDownloadThread extends Thread {
	public final AdEventReporter reporter;
	public final String downloadUrl;
	public final BidEntity bidEntity;

	public ApkDownloadThread(AdEventReporter reporter, String downloadUrl, BidEntity bidEntity) {
		this.reporter = reporter;
		this.downloadUrl = downloadUrl;
		this.bidEntity = bidEntity;
		ManageUtil.downloadingApkList.add(downloadUrl);
	}

	@Override
	public void run() {
		try {
			reporter.reportDownloadStart(bidEntity);
			String sdPath = reporter.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
			// The file name is the URL's last path segment; for example a URL ending in
			// /pelnotra/game.apk is saved as game.apk in the app's external Downloads folder.
			String fileName = Uri.parse(downloadUrl).getLastPathSegment();
			if (!AdUtils.downloadFile(reporter.context, downloadUrl, sdPath, fileName)) {
				AdLog.log("下载失败==" + downloadUrl);
				return;
			}
			File apk = new File(sdPath, fileName);
			reporter.reportDownloadSuccess(bidEntity, apk.getPath());
			reporter.reportInstallStart(bidEntity);
			// The bid is queued before the installer starts, so anything watching beginInstallList
			// sees it as soon as the installer intent goes out.
			ManageUtil.beginInstallList.add(bidEntity);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			reporter.context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ManageUtil.downloadingApkList.remove(downloadUrl);
		}
	}
}
