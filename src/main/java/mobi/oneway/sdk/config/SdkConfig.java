package mobi.oneway.sdk.config;

import org.json.JSONObject;

import mobi.oneway.sdk.common.net.WebRequest;
import mobi.oneway.sdk.core.CacheDir;

/**
 * The SDK's remote config: where the web app is and the hash its file must have.
 */
public class SdkConfig {
    /**
     * Where the config JSON is fetched from; a run may point it elsewhere.
     */
    private static String configUrl = "https://ads.sdk.example/webview/2.3.2/release/config.json";

    private String webViewUrl;
    private String webViewHash;

    /**
     * Only loads made after this call use the new URL.
     */
    public static void setConfigUrl(String url) {
        configUrl = url;
    }

    /**
     * Fetches the config JSON and keeps it as CacheDir.cachedConfig.
     */
    public SdkConfig load() throws Exception {
        JSONObject json = new JSONObject(new WebRequest(configUrl).makeRequest());
        webViewUrl = json.getString("webViewUrl");
        // webViewHash may be absent, which gives null. A missing webViewUrl throws before the
        // cache is set.
        webViewHash = json.optString("webViewHash", null);
        // Set only after both fields are read, so a failed load leaves the previous cached config
        // in place.
        CacheDir.cachedConfig = this;
        return this;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public String getWebViewHash() {
        return webViewHash;
    }
}
