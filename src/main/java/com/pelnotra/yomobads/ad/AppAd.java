package com.pelnotra.yomobads.ad;

/**
 * An app ad whose APK is downloaded and installed, handed in by the caller. Its key is the
 * package name of the app.
 */
public interface AppAd {

    String getKey();

    String getDownloadUrl();

    void onDownloadFinished();

    void onInstalled();
}
