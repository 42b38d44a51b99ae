package com.pelnotra.yomobads.ad;

import android.text.TextUtils;

import com.pelnotra.yomobads.util.CacheUtil;
import com.pelnotra.yomobads.util.FileDownloader;

import java.io.File;

/**
 * Downloads a URL to a file through FileDownloader on its own thread. An empty file path means
 * the cache path for the URL. A file that an earlier download left short is resumed with a range.
 */
public class DownloadTask extends Thread {

    private String filePath;
    private final String url;
    private final DownloadCallback callback;

    private long downloadedSize;
    private long endPosition;
    private boolean restarted;

    public DownloadTask(String filePath, String url, DownloadCallback callback) {
        this.filePath = filePath;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
            String name = FileDownloader.getFileName(url);
            String path = CacheUtil.getCachePath(name);
            // The cache path may be a directory or the file itself; for a directory, the URL's
            // file name is appended.
            filePath = new File(path).isDirectory() ? path + File.separator + name : path;
        }
        // The index of the last byte, so a 1000-byte body gives 999.
        endPosition = FileDownloader.getInstance().getContentLength(url) - 1;
        long length = new File(filePath).length();
        // A short file resumes from its length; a file at least as long as the body starts over.
        // With a 1000-byte body, a 400-byte file resumes at 400 and a 1000-byte file starts from
        // 0.
        downloadedSize = length <= endPosition ? length : 0;

        // The callback may be null, and then both results are dropped.
        FileDownloader.getInstance().download(this, new FileDownloader.DownloadListener() {
            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onSuccess(filePath);
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onFailure(url, "Download failed");
                }
            }
        });
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The size downloaded so far, so that a call restarted by the speed limit goes on from there
     */
    public long getStartPosition() {
        return downloadedSize;
    }

    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Lets the downloader record progress, so a restarted call goes on from the size reached.
     */
    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public boolean isRestarted() {
        return restarted;
    }

    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }
}
