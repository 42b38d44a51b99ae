/*
 * Tests the SDK's configuration, ad-init, show, splash and ad-id flows end to end under
 * Robolectric. Each test serves config.json and webview.html from a local StandInServer over
 * example/files, while OnewayWebApp polls the SDK's web view on its own thread and answers each
 * call evaluated there through the view's bridge. Tests drive AdShowManager, PlacementRegistry and
 * SdkInitializer, then pump the main looper with MainLoop.await until state changes or the monitor
 * speaks. Every monitor event and view attach change is written as a string into heard, so tests
 * can assert their exact order. The SDK holds its state in statics, so reset() clears it by
 * reflection both before and after each test.
 */
package mobi.oneway.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.common.utils.HashUtils;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.core.AppContext;
import mobi.oneway.sdk.core.CacheDir;
import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.init.AdShowManager;
import mobi.oneway.sdk.init.GoogleAdIdFetcher;
import mobi.oneway.sdk.init.SdkInitializer;
import mobi.oneway.sdk.init.splash.SplashAdTask;
import mobi.oneway.sdk.init.splash.SplashContainer;
import mobi.oneway.sdk.webview.WebViewManager;
import standin.OnewayWebApp;
import standin.PlayServicesAdIdService;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static support.MainLoop.await;

@RunWith(RobolectricTestRunner.class)
public class OnewaySdkTest {
    /**
     * Relative to the working directory; the copy installed in the cache must hash to the same
     * value as this file.
     */
    private static final File WEB_APP = new File("example/files/oneway/webview.html");

    /**
     * A thread-safe list, so the test thread can poll its size and contents while entries are
     * still being added.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final AdMonitor monitor = new AdMonitor() {
        @Override
        public void onSdkError(OnewaySdkError error, String message) {
            // Recorded as "NAME: message", e.g. "NOT_CONFIGURED: The OnewaySdk has not been
            // configured.", which is the form the assertions compare against.
            heard.add(error + ": " + message);
        }

        @Override
        public void onAdClose(String adId, OnewayAdCloseType closeType) {
            // Recorded as e.g. "close chapter-1 COMPLETED" or "close chapter-2 ERROR".
            heard.add("close " + adId + " " + closeType);
        }
    };
    private StandInServer server;
    private OnewayWebApp webApp;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Also run here so that each test starts from cleared SDK statics even if earlier code
        // left some behind.
        reset();
        server = new StandInServer(new File("example/files"));
        // Points the SDK at the local server, so config and web app downloads appear in
        // server.requests.
        SdkConfig.setConfigUrl(server.url("oneway/config.json"));
        // Started before any config so that it is already polling when the SDK loads its web view.
        webApp = new OnewayWebApp().start();
        // Binds the Play services ad-id action to a local binder answering "ad-id-1" with tracking
        // limited; adIdFetchReadsPlayServices asserts both values.
        PlayServicesAdIdService.install(RuntimeEnvironment.getApplication(), "ad-id-1", true);
        // setup() takes the activity through create, start and resume, so it has a window that the
        // show test can attach the web view to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        webApp.stop();
        server.stop();
        reset();
    }

    @Test
    public void configInstallsWebAppAndIsInitialisedByIt() throws Exception {
        configure();
        File installed = new File(CacheDir.getWebAppUrl());
        assertEquals(HashUtils.hash(WEB_APP), HashUtils.hash(installed));
        assertEquals("file://" + installed,
                shadowOf(WebViewManager.getInstance().getWebView()).getLastLoadedUrl());
        // "ow-rewarded" reaches the registry only through OnewayWebApp.load, which reads the
        // placements block of the installed file and calls setPlacementId.
        assertEquals("ow-rewarded", PlacementRegistry.getPlacementId(AdType.rewarded));
        // Exactly two requests, config first, then the web app.
        assertEquals(Arrays.asList("GET /oneway/config.json", "GET /oneway/webview.html"),
                server.requests);
    }

    @Test
    public void laterConfigWithWebAppPresentGoesStraightToWebView() throws Exception {
        // Set by hand because CacheDir must resolve its path before config has run.
        AppContext.setAppContext(activity.getApplicationContext());
        Files.copy(WEB_APP.toPath(), Paths.get(CacheDir.getWebAppUrl()));
        configure();
        // With the web app already in place, neither the config nor the web app is fetched.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void configRefusesBadArgumentsAndRepeats() throws Exception {
        AdShowManager.config(activity, "");
        // Bad arguments are not thrown; they surface as the error the next splash task reports.
        assertEquals("SHOW_ERROR: Empty AppId.", splashError());
        AdShowManager.config(null, "app-1");
        assertEquals("SHOW_ERROR: Null activity", splashError());
        assertFalse(AdShowManager.isConfigured());

        configure();
        WebViewManager first = WebViewManager.getInstance();
        AdShowManager.config(activity, "app-1");
        // This wait is expected to time out: 500 ms gives a repeated config time to replace the
        // manager, and assertSame then confirms it did not.
        await(() -> WebViewManager.getInstance() != first, 500);
        assertSame(first, WebViewManager.getInstance());
    }

    @Test
    public void webAppWithWrongHashIsNotKept() throws Exception {
        Path root = Files.createTempDirectory("oneway");
        Path dir = Files.createDirectories(root.resolve("oneway"));
        Files.copy(Paths.get("example/files/oneway/config.json"), dir.resolve("config.json"));
        // The copied config still carries the real web app's hash, so this changed page cannot
        // match it.
        Files.write(dir.resolve("webview.html"), "<html>changed</html>".getBytes());
        server.stop();
        server = new StandInServer(root.toFile());
        SdkConfig.setConfigUrl(server.url("oneway/config.json"));
        AppContext.setAppContext(activity.getApplicationContext());
        try {
            // Called directly rather than through config so the hash failure arrives as an
            // exception the test can read.
            SdkInitializer.ensureWebViewUpToDate(new SdkConfig().load());
            fail();
        } catch (Exception e) {
            assertEquals("Invalid webViewHash.", e.getMessage());
        }
        // The mismatched download must not be left in the cache.
        assertFalse(new File(CacheDir.getWebAppUrl()).exists());
    }

    @Test
    public void adInitMakesPlacementReady() throws Exception {
        configure();
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        await(() -> PlacementRegistry.isAdTypeReady(AdType.rewarded));
        assertTrue(PlacementRegistry.isAdTypeReady(AdType.rewarded));
        // An empty list means init produced no error.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void adInitRefusedBeforeConfigAndOnSecondCall() throws Exception {
        // Before configure this is refused with NOT_CONFIGURED; of the two calls after configure,
        // the first is accepted and only the second is refused.
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        configure();
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        assertEquals(Arrays.asList(
                "NOT_CONFIGURED: The OnewaySdk has not been configured.",
                "INITIALIZE_FAILED: The init method only can be invoke one time."), heard);
    }

    @Test
    public void showPutsWebViewInTheWindowWhileTheAdPlays() throws Exception {
        configure();
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        await(() -> PlacementRegistry.isAdTypeReady(AdType.rewarded));
        OWebView view = WebViewManager.getInstance().getWebView();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Comparing root views shows the web view sits in the activity's own window rather
                // than elsewhere.
                heard.add("in the activity's window " + (v.getRootView() == activity.getWindow().getDecorView()));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                heard.add("off the screen");
            }
        });
        AdShowManager.show(activity, AdType.rewarded, "chapter-1", false);
        // OnewayWebApp sends adClose only once the view is attached, so the three entries are
        // attach, detach, close.
        await(() -> heard.size() == 3);
        assertEquals(Arrays.asList("in the activity's window true", "off the screen",
                "close chapter-1 COMPLETED"), heard);
        assertNull(view.getParent());
    }

    @Test
    public void showOfTypeNotReadyGivesErrorThenErrorClose() throws Exception {
        configure();
        PlacementRegistry.initAdType(AdType.interstitialimage, monitor);
        // Waiting for the init error first fixes its place as the first of the three entries.
        await(() -> !heard.isEmpty());
        AdShowManager.show(activity, AdType.interstitialimage, "chapter-2", false);
        await(() -> heard.size() == 3);
        assertEquals(Arrays.asList(
                "INITIALIZE_FAILED: Default placement not found for AdType: interstitialimage",
                "SHOW_ERROR: Oneway Sdk failed: AdType [interstitialimage] is not ready",
                "close chapter-2 ERROR"), heard);
    }

    @Test
    public void splashPutsWebViewInContainerAndFetchesAd() throws Exception {
        configure();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SdkInitializer.execute(new SplashAdTask(monitor, container));
        OWebView view = WebViewManager.getInstance().getWebView();
        // String.valueOf covers the null that is returned before anything has been evaluated.
        await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("fetchAd"));
        assertSame(container, view.getParent());
        // Evaluated calls are arrays of class, method, params and callback id, the form
        // OnewayWebApp parses.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript()
                .contains("[\"webview\",\"fetchAd\",[\"ow-splash\"],"));
    }

    @Test
    public void splashWithoutPlacementReportsError() throws Exception {
        configure();
        // An empty id counts as no placement for splash.
        PlacementRegistry.setPlacementId(AdType.splash.getValue(), "");
        assertEquals("NOT_INITIALIZED: No placement found for AdType: splash.", splashError());
    }

    @Test
    public void adIdFetchReadsPlayServices() throws Exception {
        // Runs on its own thread so the test thread stays free to pump the main looper through
        // await until the fetch returns.
        Thread fetch = new Thread(() -> GoogleAdIdFetcher.fetchAdInfo(activity));
        fetch.start();
        await(() -> !fetch.isAlive());
        assertEquals("ad-id-1", GoogleAdIdFetcher.getAdId());
        assertTrue(GoogleAdIdFetcher.isAdTrackingLimited());
    }

    @Test
    public void isDebuggableFollowsTheAppsFlag() {
        AppContext.setAppContext(activity.getApplicationContext());
        assertFalse(AppContext.isDebuggable());
        // Sets the debuggable flag on Robolectric's package info; the next assertion passes only
        // if isDebuggable reads the flag on each call.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppContext.isDebuggable());
    }

    private void configure() throws Exception {
        AdShowManager.config(activity, "app-1");
        // await only returns a boolean; the assertTrue below is what turns a 20-second timeout
        // into a failure.
        await(SdkInitializer::isInitialized);
        assertTrue(SdkInitializer.isInitialized());
    }

    /** What the monitor hears when a splash task runs now. */
    private String splashError() throws Exception {
        heard.clear();
        SdkInitializer.execute(new SplashAdTask(monitor, new FrameLayout(activity)));
        await(() -> !heard.isEmpty());
        // Null when nothing arrives within 20 seconds, so the caller's assertEquals reports the
        // silence.
        return heard.isEmpty() ? null : heard.get(0);
    }

    /** The declared field of that name, made accessible. */
    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The SDK keeps its state in statics for the life of the app: each test starts afresh. */
    private static void reset() throws Exception {
        ((AtomicBoolean) field(AdShowManager.class, "configured").get(null)).set(false);
        // A fresh latch with a count of one, so anything waiting on initialization blocks until
        // the next run completes.
        field(SdkInitializer.class, "initLatch").set(null, new CountDownLatch(1));
        field(SdkInitializer.class, "initialized").set(null, false);
        field(SdkInitializer.class, "initErrorMessage").set(null, null);
        // Cleared so the cache location is resolved again from the new test's context.
        field(CacheDir.class, "cacheDir").set(null, null);
        field(WebViewManager.class, "instance").set(null, null);
        field(GoogleAdIdFetcher.class, "instance").set(null, null);
        CacheDir.cachedConfig = null;
        SplashContainer.setFinished(false);
        for (String map : new String[] {"placementStates", "placementIds", "monitors"}) {
            ((Map<?, ?>) field(PlacementRegistry.class, map).get(null)).clear();
        }
        // Flags are set back to false rather than removed, so the map keeps its entries.
        for (Object flag : ((Map<?, ?>) field(PlacementRegistry.class, "initFlags").get(null))
                .values()) {
            ((AtomicBoolean) flag).set(false);
        }
    }
}
