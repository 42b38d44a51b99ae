package com.tmsdk.module.ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad module com.tmsdk.module.ad (an outside ad service): its client, which
 * hands out the ads of a kind and is told what became of them. The ads are those of the JSON
 * file the run supplies for the kind (adsUrls), each object with the keys type (APP or H5),
 * pkg, icon, title, subTitle, btn, download, jump and video. Each call it is told is printed
 * and kept in calls.
 */
public class AdModule {
    /** Kind of ad -> address of the run's JSON file with the ads of that kind. */
    public static final Map<String, String> adsUrls = new ConcurrentHashMap<>();

    /** "method title" of each call the module was told, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public final String deviceId;

    public AdModule(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<StyleAdEntity> loadAds(String kind) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(adsUrls.get(kind)).openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("ads of kind " + kind + ": HTTP " + conn.getResponseCode());
        }
        String json;
        try (InputStream in = conn.getInputStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray array = new JSONArray(json);
        List<StyleAdEntity> ads = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            StyleAdEntity ad = new StyleAdEntity();
            ad.mAdType = StyleAdEntity.AD_TYPE.valueOf(o.getString("type"));
            ad.mPkgName = o.optString("pkg", null);
            ad.mIconUrl = o.optString("icon", null);
            ad.mMainTitle = o.optString("title", null);
            ad.mSubTitle = o.optString("subTitle", null);
            ad.mBtnText = o.optString("btn", null);
            ad.mDownloadUrl = o.optString("download", null);
            ad.mJumpUrl = o.optString("jump", null);
            ad.mVideoUrl = o.optString("video", null);
            ads.add(ad);
        }
        return ads;
    }

    public void onAdDisplay(StyleAdEntity ad) {
        told("onAdDisplay", ad);
    }

    public void onAdClick(StyleAdEntity ad) {
        told("onAdClick", ad);
    }

    public void onAdAppDownloadStart(StyleAdEntity ad) {
        told("onAdAppDownloadStart", ad);
    }

    public void onAdAppDownloadSucceed(StyleAdEntity ad, String path) {
        told("onAdAppDownloadSucceed", ad);
    }

    public void onAdAppInstall(StyleAdEntity ad) {
        told("onAdAppInstall", ad);
    }

    public void onAdAppActive(StyleAdEntity ad) {
        told("onAdAppActive", ad);
    }

    private void told(String method, StyleAdEntity ad) {
        String call = method + " " + ad.mMainTitle;
        calls.add(call);
        System.out.println("[ad module] " + call);
    }
}
