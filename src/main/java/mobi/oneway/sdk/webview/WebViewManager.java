package mobi.oneway.sdk.webview;

import android.os.ConditionVariable;

import org.json.JSONArray;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.oneway.sdk.common.callback.CallbackStatus;
import mobi.oneway.sdk.common.e.e;
import mobi.oneway.sdk.common.utils.Logger;
import mobi.oneway.sdk.common.utils.ThreadUtils;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.core.AppContext;
import mobi.oneway.sdk.core.CacheDir;

/**
 * Holds the web view that runs the SDK's web app, and sends calls to the web app.
 */
public class WebViewManager {
    /**
     * Set in create on the main thread once the view exists; null before that.
     */
    private static volatile WebViewManager instance;

    private final Map<String, Callback> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger callbackIds = new AtomicInteger();
    private volatile OWebView webView;

    public static WebViewManager getInstance() {
        return instance;
    }

    /**
     * Builds the web view on the main thread, adds the bridge, loads the installed web app file
     * and waits until that is done; the web app then tells the bridge when it is initialised.
     */
    public static void create(SdkConfig config) throws Exception {
        final WebViewManager manager = new WebViewManager();
        // The view must be built on the main thread, so a caller off it waits here. Called on the
        // main thread, the task runs inline and block returns at once.
        final ConditionVariable created = new ConditionVariable();
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OWebView view = new OWebView(AppContext.getAppContext());
                    view.getSettings().setJavaScriptEnabled(true);
                    view.getSettings().setAllowFileAccess(true);
                    view.addJavascriptInterface(new e(), "nativebridge");
                    manager.webView = view;
                    // Published before the page loads, so the page's bridge calls already find the
                    // instance.
                    instance = manager;
                    // loadUrl only starts the load, so create returns before the page runs; the
                    // web app announces itself later with "initialized".
                    view.loadUrl("file://" + CacheDir.getWebAppUrl());
                } finally {
                    // Opened in finally so that block returns even when building the view throws;
                    // the null check below then reports it.
                    created.open();
                }
            }
        });
        created.block();
        if (manager.webView == null) {
            throw new Exception("The web view could not be created.");
        }
    }

    public OWebView getWebView() {
        return webView;
    }

    public void invoke(String className, String methodName, Method callback, Object... params) {
        invoke(className, methodName, null, callback, params);
    }

    /**
     * Sends the call to the web app; its answer later calls callback on receiver (null for a
     * static callback) with the CallbackStatus the web app gives.
     */
    public void invoke(String className, String methodName, Object receiver, Method callback,
                       Object... params) {
        // Ids start at 1 and grow with each call. The callback is registered before the script is
        // sent, so an answer cannot arrive ahead of it.
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        callbacks.put(callbackId, new Callback(receiver, callback));
        // invoke("c", "m", cb, 1, "x") as call 7 sends ["c","m",[1,"x"],"7"].
        JSONArray call = new JSONArray().put(className).put(methodName)
                .put(new JSONArray(Arrays.asList(params))).put(callbackId);
        final String script = "window.webviewbridge.handleInvocation(" + call + ");";
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript must be called on the main thread. Its result is ignored; the
                // answer comes back through the bridge's handleCallback.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Called by the bridge with the web app's answer to the call of that id.
     */
    public void handleCallback(String callbackId, CallbackStatus status) throws Exception {
        // remove makes each callback fire at most once; a second answer for the same id only logs.
        Callback callback = callbacks.remove(callbackId);
        if (callback == null) {
            Logger.warn("No call waits for callback " + callbackId);
            return;
        }
        // The callback method takes one CallbackStatus; a null receiver works only for a static
        // method. Its exceptions go to the bridge, which logs them.
        callback.method.invoke(callback.receiver, status);
    }

    private static class Callback {
        final Object receiver;
        final Method method;

        Callback(Object receiver, Method method) {
            this.receiver = receiver;
            this.method = method;
        }
    }
}
