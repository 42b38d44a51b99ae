/*
 * Reports how a download ended: the saved path, or the failing URL and a message.
 */
package com.pelnotra.yomobads.ad;

public interface DownloadCallback {

    void onSuccess(String path);

    void onFailure(String url, String eMsg);
}
