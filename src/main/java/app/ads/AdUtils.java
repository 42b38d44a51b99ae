/*
 * Helper routines for the ad flow: opening a URL in an outside app, making GET connections,
 * posting a bid request, downloading files with resume, and parsing a bid response into BidEntity
 * objects. requestAd and parseBidList form the request side: the first returns the raw response
 * text, and the second turns it into a list of bids that carry only tracking-URL lists.
 * downloadFile probes the total size first, then resumes from any part file already on disk. Each
 * method catches its own exceptions instead of throwing.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.soldarel.BidEntity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.log.AdLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUtils {
	/**
	 * Does nothing for an empty URL; a missing handler app or any other start failure is printed
	 * and ignored.
	 */
	public static void openUrl(Context context, String url) {
		try {
			if (AdUtil.isNotEmpty(url)) {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only creates the connection object, with 10-second timeouts; nothing is sent until a caller
	 * reads from it. Returns null if the URL cannot be parsed.
	 */
	public static HttpURLConnection createGetConnection(String url) {
		HttpURLConnection conn = null;
		try {
			URL newUrl = new URL(url);
			conn = (HttpURLConnection) newUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Returns "" on any failure, since the empty catch leaves str at its start value. The SSP and
	 * medium ids travel as text headers, and the body comes from AdUtil.buildRequestBody.
	 */
	public static String requestAd(Context context, int adWidth, int adHeight, String sn, int sspId, int mediumId, int madsId) {
		String str = "";
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("GType", "GZIP");
			headers.put("SSP_ID", sspId + "");
			headers.put("MediumID", mediumId + "");
			byte[] data = AdUtil.buildRequestBody(context, adWidth, adHeight, sn, sspId, mediumId, madsId);
			HttpPoster http = new HttpPoster();
			str = http.post(AdConfig.bidUrl, headers, data);
		} catch (Exception e) {
		}
		return str;
	}

	public static boolean downloadFile(Context context, String fromUrl, String sdPath, String fileName) {
		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		RandomAccessFile rafFile = null;
		long downloadLen = 0;
		long readLen = 0;
		try {
			HttpURLConnection tmpConn = createGetConnection(fromUrl);
			// Reading the length sends the request. An unknown length (-1) or 0 ends the download
			// with false, and so does a null connection, through the caught exception.
			downloadLen = tmpConn.getContentLength();
			tmpConn.disconnect();
			if (downloadLen <= 0) {
				return false;
			}
			File fileNewDir = new File(sdPath);
			if (!fileNewDir.exists()) {
				fileNewDir.mkdirs();
			}
			String filePath = sdPath + "/" + fileName;
			File file = new File(filePath);
			// An existing file that the package manager can parse and whose size equals the
			// server's length counts as already complete.
			if (file.exists()) {
				boolean isPackage = false;
				if (new File(filePath).exists()) {
					try {
						PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath,
								PackageManager.GET_ACTIVITIES);
						if (info != null) {
							isPackage = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (isPackage && file.length() == downloadLen) {
					return true;
				} else {
					// Otherwise the bytes already on disk become the resume offset.
					readLen = file.length();
				}
			}
			// A part file as long as the server's copy or longer cannot be resumed, so it is
			// deleted and the download restarts at 0.
			if (downloadLen > 0 && readLen >= downloadLen) {
				file = new File(filePath);
				if (file.exists()) {
					file.delete();
					readLen = 0;
				}
			}
			URL url = new URL(fromUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
			conn.setRequestMethod("GET");
			// Example: a total of 5000 with 2000 bytes on disk gives Range bytes=2000-.
			conn.setRequestProperty("Range", "bytes=" + readLen + "-");
			conn.connect();
			int nCode = conn.getResponseCode();
			AdLog.log("code==" + nCode);
			if (nCode == HttpURLConnection.HTTP_PARTIAL || nCode == HttpURLConnection.HTTP_OK) { // 部分下载
				bis = new BufferedInputStream(conn.getInputStream());
				byte[] buffer = new byte[1024];
				int len;
				rafFile = new RandomAccessFile(filePath, "rwd");
				// A 206 means the range was honoured, so writing continues at readLen; a 200 means
				// the whole file is coming, so writing starts at 0. In the example, a 206 writes
				// 3000 bytes from offset 2000 and the file reaches 5000.
				rafFile.seek(nCode == HttpURLConnection.HTTP_PARTIAL ? readLen : 0);
				while ((len = bis.read(buffer)) != -1) {
					rafFile.write(buffer, 0, len);
				}
				// A file still shorter than the total falls through to false but is kept, so the
				// next call resumes from it.
				if (file.exists() && downloadLen != 0) {
					if (file.length() == downloadLen) {
						return true; // 下载完成
					} else if (file.length() > downloadLen) {
						file.delete(); // 文件大小异常，删除
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdLog.log("异常" + e.getMessage());
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (rafFile != null) {
				try {
					rafFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	public static List<BidEntity> parseBidList(String responseStr) {
		List<BidEntity> bidList = new ArrayList<BidEntity>();
		try {
			if (!AdUtil.isNotEmpty(responseStr)) {
				return bidList;
			}
			JSONObject object = new JSONObject(responseStr);
			if (!object.has("bids")) {
				return bidList;
			}
			// The bids value is read as text and parsed again, so it must hold a JSON array.
			String bids = object.getString("bids");
			if (!AdUtil.isNotEmpty(bids)) {
				return bidList;
			}
			JSONArray bidArray = new JSONArray(bids);
			if (bidArray.length() <= 0) {
				return bidList;
			}
			for (int i = 0; i < bidArray.length(); i++) {
				String bid = bidArray.getString(i);
				if (AdUtil.isNotEmpty(bid)) {
					BidEntity bidEntity = new BidEntity();
					// a malformed bid is skipped, the remaining bids are still parsed
					try {
						JSONObject bidObject = new JSONObject(bid);
						if (bidObject.has("show_url")) {
							JSONArray urlArray = bidObject.getJSONArray("show_url");
							bidEntity.setShow_url(parseUrlList(urlArray));
						}
						if (bidObject.has("click_url")) {
							JSONArray urlArray = bidObject.getJSONArray("click_url");
							bidEntity.setClick_url(parseUrlList(urlArray));
						}
						if (bidObject.has("downStart_url")) {
							JSONArray urlArray = bidObject.getJSONArray("downStart_url");
							bidEntity.setDownStart_url(parseUrlList(urlArray));
						}
						if (bidObject.has("down_url")) {
							JSONArray urlArray = bidObject.getJSONArray("down_url");
							bidEntity.setDown_url(parseUrlList(urlArray));
						}
						if (bidObject.has("installStart_url")) {
							JSONArray urlArray = bidObject.getJSONArray("installStart_url");
							bidEntity.setInstallStart_url(parseUrlList(urlArray));
						}
						if (bidObject.has("install_url")) {
							JSONArray urlArray = bidObject.getJSONArray("install_url");
							bidEntity.setInstall_url(parseUrlList(urlArray));
						}
						if (bidObject.has("activate_url")) {
							JSONArray urlArray = bidObject.getJSONArray("activate_url");
							bidEntity.setActivate_url(parseUrlList(urlArray));
						}
						// Only the seven URL lists are set here; a bid missing a key keeps that
						// list at BidEntity's default.
						bidList.add(bidEntity);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		return bidList;
	}

	/**
	 * Empty entries are dropped; if reading fails partway, the URLs gathered so far are returned.
	 */
	public static List<String> parseUrlList(JSONArray urlArray) {
		List<String> urlList = new ArrayList<String>();
		try {
			if (urlArray != null && urlArray.length() > 0) {
				for (int i = 0; i < urlArray.length(); i++) {
					String url = urlArray.getString(i);
					if (AdUtil.isNotEmpty(url)) {
						urlList.add(url);
					}
				}
			}
		} catch (Exception e) {
		}
		return urlList;
	}
}
