package standin;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.oneway.sdk.webview.WebViewManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the OneWay H5 web app and the browser engine that would run it (Robolectric's
 * WebView runs no JavaScript). It watches the SDK's web view: when a web-app file is loaded, it
 * reads the placements that the file lists, registers them and says it is initialised; each call
 * that the SDK evaluates in the view (initAd, show, fetchAd) it answers as the web app would,
 * through the bridge object the SDK added to the view; a show it opens first, and lets the ad play
 * to its end once the view is on screen. It answers the last call it sees, so the SDK's calls are
 * to come one at a time.
 */
public class OnewayWebApp implements Runnable {
    private static final Pattern PLACEMENTS = Pattern.compile(
            "<script type=\"application/json\" id=\"placements\">(.*?)</script>", Pattern.DOTALL);

    private final Thread thread = new Thread(this, "oneway-web-app");
    private Object bridge;

    public OnewayWebApp start() {
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        thread.interrupt();
    }

    @Override
    public void run() {
        WebView loaded = null;
        String answered = null;
        try {
            while (!Thread.interrupted()) {
                Thread.sleep(10);
                WebViewManager manager = WebViewManager.getInstance();
                WebView view = manager == null ? null : manager.getWebView();
                if (view == null) {
                    continue;
                }
                ShadowWebView engine = shadowOf(view);
                String url = engine.getLastLoadedUrl();
                if (view != loaded && url != null) {
                    loaded = view;
                    bridge = engine.getJavascriptInterface("nativebridge");
                    load(new File(url.replaceFirst("^file://", "")));
                }
                String script = engine.getLastEvaluatedJavascript();
                if (loaded != null && script != null && !script.equals(answered)) {
                    answered = script;
                    answer(new JSONArray(script.substring(script.indexOf('(') + 1,
                            script.lastIndexOf(')'))), view);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The web app's start: registers its placements, then says it is initialised. */
    private void load(File file) throws Exception {
        Matcher matcher = PLACEMENTS.matcher(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject placements = new JSONObject(matcher.find() ? matcher.group(1) : "{}");
        for (Iterator<String> types = placements.keys(); types.hasNext(); ) {
            String type = types.next();
            call("setPlacementId", Integer.parseInt(type), placements.getString(type));
        }
        call("initialized");
    }

    /** call: [className, methodName, [params], callbackId]. */
    private void answer(JSONArray call, WebView view) throws Exception {
        String method = call.getString(1);
        JSONArray params = call.getJSONArray(2);
        String callbackId = call.getString(3);
        if ("initAd".equals(method)) {
            JSONArray ids = params.getJSONArray(1);
            for (int i = 0; i < ids.length(); i++) {
                call("setPlacementState", ids.getString(i), "READY");
            }
        } else if ("show".equals(method)) {
            call("open");
        } else if (!"fetchAd".equals(method)) {
            callback(callbackId, "ERROR");
            return;
        }
        callback(callbackId, "OK");
        if ("show".equals(method)) {
            // the ad plays to its end: show(placementId, download, adId, extras)
            while (!view.isAttachedToWindow()) {
                Thread.sleep(10);
            }
            call("adClose", params.getString(0), params.getString(2), "COMPLETED");
        }
    }

    private void call(Object... args) throws Exception {
        bridge.getClass().getMethod("handleInvocation", String.class)
                .invoke(bridge, new JSONArray(args).toString());
    }

    private void callback(String callbackId, String status) throws Exception {
        bridge.getClass().getMethod("handleCallback", String.class, String.class, String.class)
                .invoke(bridge, callbackId, status, "[]");
    }
}
