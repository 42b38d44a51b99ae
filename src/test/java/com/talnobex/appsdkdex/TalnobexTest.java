/*
 * Runs five ad wrappers through load, show, reward and close under Robolectric: reward video,
 * ordinary reward video, interstitial, splash and native. It does the same for the TGSDKADTalnobex
 * adapter. The ads are fetched from JSON files served locally from example/files. setUp points the
 * bid URL and AdModule's "app" and "video" lists at that server, clears AdEventReporter's static
 * fields and miitId, and initialises the module through WmDexLoader. Every listener is a proxy
 * from rec that records each call in heard, so a test can compare the exact sequence of callbacks.
 * play and complete act for the user in the video player.
 */
package com.talnobex.appsdkdex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.ads.AdConfig;
import app.ads.AdEventReporter;

import cn.view.TxRewardVideoActivity;

import com.adx.mylibrary.R;
import com.ixderia.sgsdk.adsdk.TGSDKADTalnobex;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.talnobex.appsdkdex.inster.InterstitialWmAD;
import com.talnobex.appsdkdex.nativepot.NativePot;
import com.talnobex.appsdkdex.ordinary.WMRewardOrdinaryVideoAd;
import com.talnobex.appsdkdex.reward.WMRewardVideoAd;
import com.talnobex.appsdkdex.splash.WMSplashad;
import com.talnobex.common.XAdInterstitialListener;
import com.talnobex.common.XAdNativePotListener;
import com.talnobex.common.XAdRewardVideoListener;
import com.talnobex.common.XAdRewardVideoOrdinalListener;
import com.talnobex.common.XAdSplashListener;
import com.talnobex.miit.MiitHelperFactory;
import com.tmsdk.module.ad.AdModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.MainLoop.await;

@RunWith(RobolectricTestRunner.class)
public class TalnobexTest {
    StandInServer server;
    Activity activity;
    /**
     * Shared by every proxy from rec. It is a copy-on-write list, so await can read it while
     * callbacks are still being added.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("example/files"));
        AdConfig.bidUrl = server.url("soldarel/bid.json");
        // Both ad lists are served locally, one under the key "app" and one under "video".
        AdModule.adsUrls.put("app", server.url("soldarel/ads-app.json"));
        AdModule.adsUrls.put("video", server.url("soldarel/ads-video.json"));
        // Static fields keep whatever an earlier test left in them, so they are reset before every
        // test.
        AdEventReporter.instance = null;
        AdEventReporter.adManager = null;
        MiitHelperFactory.miitId = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests that need an uninitialised state null adLoader after this call.
        WmDexLoader.initWMADModule(activity, "1", "2");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void beforeInitEachAdTellsItsListener10001() {
        // With adLoader cleared, the factory returns null, as it does before initialisation.
        WmDexLoader.adLoader = null;
        assertNull(AdLoaderFactory.getAdLoader(activity, "1", "2"));
        buildEachAd("1");
        // Each of the five constructors reports code 10001 straight away. The method names differ:
        // the interstitial and splash listeners use onNoAd, while the other three use onNoAD.
        assertEquals(Arrays.asList("onNoAD 10001广告初始化失败", "onNoAD 10001广告初始化失败", "onNoAd 10001广告初始化失败",
                "onNoAd 10001广告初始化失败", "onNoAD 10001广告初始化失败"), heard);
        // Initialising again gives the factory a loader back.
        WmDexLoader.initWMADModule(activity, "1", "2");
        assertTrue(AdLoaderFactory.getAdLoader(activity, "1", "2") != null);
    }

    @Test
    public void isReadyIsFalseBeforeAnImplementationIsSet() {
        WmDexLoader.adLoader = null;
        FrameLayout root = new FrameLayout(activity);
        // The constructors still succeed without a loader, but each ad reports that it is not
        // ready.
        assertFalse(new WMRewardVideoAd(activity, "1", "2", "4", 0, "u", null, rec(XAdRewardVideoListener.class)).isReady());
        assertFalse(new WMRewardOrdinaryVideoAd(activity, root, "1", "2", "4", 0, "u", null,
                rec(XAdRewardVideoOrdinalListener.class)).isReady());
        assertFalse(new WMSplashad(activity, root, "1", "2", "3", null, rec(XAdSplashListener.class)).isReady());
        assertFalse(new NativePot(activity, "1", "2", "3", null, rec(XAdNativePotListener.class)).isReady());
    }

    @Test
    public void aFetchThatThrowsReachesEachListener() {
        buildEachAd("x");
        // The non-numeric token "x" makes number parsing throw. The exception's text is appended
        // to the same 10001 message for each of the five listeners.
        String e = " 10001广告初始化失败java.lang.NumberFormatException: For input string: \"x\"";
        assertEquals(Arrays.asList("onNoAD" + e, "onNoAD" + e, "onNoAd" + e, "onNoAd" + e, "onNoAD" + e), heard);
    }

    @Test
    public void rewardVideoLoadsPlaysRewardsAndCloses() {
        // miitId is set before the ad is built, and the constructor copies it into the map it
        // receives, under the key "miitId".
        MiitHelperFactory.miitId = "m-1";
        Map<String, String> drop = new HashMap<>();
        WMRewardVideoAd ad = new WMRewardVideoAd(activity, "1", "2", "4", 0, "u", drop, rec(XAdRewardVideoListener.class));
        assertEquals("m-1", drop.get("miitId"));
        ad.onLoad();
        // Both must hold: the listener heard onAdLoad, and the ad reports that it is ready.
        assertTrue(await(() -> heard.contains("onAdLoad")) && ad.isReady());
        ad.onShow(activity);
        // onShow starts the player activity. play builds it, which reports the exposure, and
        // complete fires the video's completion, which is followed by the reward and close
        // callbacks.
        complete(play());
        assertEquals(Arrays.asList("onAdRequest", "onAdLoad", "onExposure", "onVideoComplete", "onRewarded ", "onAdClose"), heard);
        // After onDestroy the ad is no longer ready.
        ad.onDestroy();
        assertFalse(ad.isReady());
    }

    @Test
    public void ordinaryRewardVideoLoadsShowsAndIsReleased() {
        WMRewardOrdinaryVideoAd ad = new WMRewardOrdinaryVideoAd(activity, new FrameLayout(activity), "1", "2", "4", 0, "u",
                null, rec(XAdRewardVideoOrdinalListener.class));
        ad.onLoad();
        assertTrue(await(() -> heard.contains("onAdLoad")) && ad.isReady());
        ad.onShow(activity);
        // Here the video is only played, never completed, so nothing follows onExposure.
        play();
        assertEquals(Arrays.asList("onAdRequest", "onAdLoad", "onExposure"), heard);
        ad.onDestroy();
        assertFalse(ad.isReady());
    }

    @Test
    public void interstitialShowsItsDialogOnlyWhenShown() {
        InterstitialWmAD ad = new InterstitialWmAD(activity, "1", "2", "3", null, rec(XAdInterstitialListener.class));
        ad.LoadAd();
        // The interstitial reports onAdReady rather than onAdLoad.
        assertTrue(await(() -> heard.contains("onAdReady")));
        // Loading alone shows no dialog; the dialog appears only in showAd.
        assertNull(ShadowDialog.getLatestDialog());
        ad.showAd(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Star Miner", ((TextView) dialog.findViewById(R.id.item_ad_big_pic_sub_title)).getText());
        // Showing the ad sends a tracking GET to the server with ev=show and price=0.
        assertTrue(await(() -> server.requests.contains("GET /soldarel/track?ev=show&price=0")));
        ad.destroyAd();
        // destroyAd dismisses the dialog it showed.
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onAdRequest", "onAdReady", "onExposure"), heard);
    }

    @Test
    public void splashLoadsShowsAndCloses() {
        WMSplashad ad = new WMSplashad(activity, new FrameLayout(activity), "1", "2", "5", null, rec(XAdSplashListener.class));
        ad.onLoad();
        assertTrue(await(ad::isReady));
        ad.onShow(activity);
        // The splash is shown in a dialog, and clicking its "shut" view closes it, which produces
        // onAdClose and makes isReady false.
        ShadowDialog.getLatestDialog().findViewById(R.id.shut).performClick();
        assertEquals(Arrays.asList("onAdRequest", "onAdReady", "onExposure", "onAdClose"), heard);
        assertFalse(ad.isReady());
    }

    @Test
    public void nativeLoadsShowsAndHearsTheClick() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.soldarel.demo.game";
        // Registers the game's package as installed on the package manager before the click.
        shadowOf(activity.getPackageManager()).installPackage(game);
        NativePot ad = new NativePot(activity, "1", "2", "6", null, rec(XAdNativePotListener.class));
        ad.onLoad();
        assertTrue(await(ad::isReady));
        ad.onShow(activity);
        // A click on the ad_rl view sends a tracking request with ev=click and reaches the
        // listener as onClick.
        ShadowDialog.getLatestDialog().findViewById(R.id.ad_rl).performClick();
        assertTrue(await(() -> server.requests.contains("GET /soldarel/track?ev=click")));
        assertEquals(Arrays.asList("onAdRequest", "onAdReady", "onExposure", "onClick"), heard);
    }

    @Test
    public void noAdAndShowBeforeReadyReachTheListeners() {
        // This bid file holds no ad, so both loads below fail.
        AdConfig.bidUrl = server.url("soldarel/none.json");
        InterstitialWmAD app = new InterstitialWmAD(activity, "1", "2", "3", null, rec(XAdInterstitialListener.class));
        // Showing before any load reaches the listener as an onNoAd whose message differs from the
        // no-ad one.
        app.showAd(activity);
        app.LoadAd();
        WMRewardVideoAd video = new WMRewardVideoAd(activity, "1", "2", "4", 0, "u", null, rec(XAdRewardVideoListener.class));
        video.onLoad();
        // Five calls in all from the two ads; three of them are checked by their text.
        assertTrue(await(() -> heard.size() == 5));
        assertTrue(heard.containsAll(Arrays.asList("onNoAd 广告未就绪", "onNoAd 无广告", "onNoAD 无广告")));
        assertFalse(video.isReady());
        // With no ad, no dialog was ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adapterPreloadsShowsAndRefetchesAfterEachClose() {
        // The adapter gets its context and keys from TGSDK, set in adapter().
        TGSDKADTalnobex adapter = adapter();
        TGSDKAD sdkad = new TGSDKAD();
        // checkParams passes while TalnobexAppKey is present in sgpromo. The next test removes
        // that key to make it fail.
        assertTrue(adapter.checkParams(sdkad));
        TGSDKADConfig cp = new TGSDKADConfig(TGAdType.TGAdType3rdCP, "s");
        TGSDKADConfig award = new TGSDKADConfig(TGAdType.TGAdType3rdAward, "s");
        // One preload for each kind: the interstitial (TGAdType3rdCP) and the award video.
        adapter.preload(activity, sdkad, cp, rec(ITGPreloadListener.class));
        adapter.preload(activity, sdkad, award, rec(ITGPreloadListener.class));
        assertTrue(await(() -> adapter.couldShow(cp) && adapter.couldShow(award)));
        adapter.show(activity, sdkad, cp);
        ShadowDialog.getLatestDialog().findViewById(R.id.shut).performClick();
        // Right after the interstitial closes, the adapter cannot show it until it has fetched
        // again.
        assertFalse(adapter.couldShow(cp));
        adapter.show(activity, sdkad, award);
        complete(play());
        assertFalse(adapter.couldShow(award));
        // The award is shown again before it has reloaded, which is reported as onShowFailed.
        adapter.show(activity, sdkad, award);
        assertTrue(await(() -> adapter.couldShow(cp) && adapter.couldShow(award)));
        // Four bid requests: the two preloads plus one refetch after each of the two closes.
        assertEquals(4, server.requests.stream().filter("POST /soldarel/bid.json"::equals).count());
        assertTrue(heard.containsAll(Arrays.asList("onInterstitialLoaded talnobex", "onAwardVideoLoaded talnobex",
                "onShowSuccess s", "onADClose s", "onADComplete s", "onADAward true", "onShowFailed s")));
    }

    @Test
    public void adapterChecksItsParamsAndReportsNoAd() {
        TGSDKADTalnobex adapter = adapter();
        // Without the app key, checkParams fails.
        TGSDK.getInstance().sgpromo.remove("TalnobexAppKey");
        assertFalse(adapter.checkParams(new TGSDKAD()));
        TGSDK.getInstance().sgpromo.put("TalnobexAppKey", "2");
        AdConfig.bidUrl = server.url("soldarel/none.json");
        TGSDKADConfig cp = new TGSDKADConfig(TGAdType.TGAdType3rdPop, "s");
        adapter.preload(activity, new TGSDKAD(), cp, rec(ITGPreloadListener.class));
        // A no-ad answer reaches the preload listener as onADFetchFailed, and nothing can be
        // shown.
        assertTrue(await(() -> heard.contains("onADFetchFailed talnobex")));
        assertFalse(adapter.couldShow(cp));
        AdConfig.bidUrl = server.url("soldarel/bid.json");
        // With the bid URL pointing at an ad again, a new preload succeeds, so the earlier failure
        // does not block it.
        adapter.preload(activity, new TGSDKAD(), cp, rec(ITGPreloadListener.class));
        assertTrue(await(() -> adapter.couldShow(cp)));
    }

    @Test
    public void adapterShowsOnItsStoredActivityWhenGivenNone() {
        TGSDKADTalnobex adapter = adapter();
        TGSDKADConfig cp = new TGSDKADConfig(TGAdType.TGAdType3rdCP, "s");
        adapter.preload(activity, new TGSDKAD(), cp, rec(ITGPreloadListener.class));
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The second preload passes a different activity, and that activity is the one the adapter
        // keeps.
        adapter.preload(next, new TGSDKAD(), new TGSDKADConfig(TGAdType.TGAdType3rdAward, "s"), rec(ITGPreloadListener.class));
        assertTrue(await(() -> adapter.couldShow(cp)));
        // Given no activity, the adapter builds the dialog on next, the activity from the latest
        // preload. The dialog's context wraps it, so getBaseContext is compared.
        adapter.show(null, new TGSDKAD(), cp);
        assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    /**
     * The five ads are built only for what their listeners report, and the objects are thrown
     * away.
     */
    void buildEachAd(String appToken) {
        FrameLayout root = new FrameLayout(activity);
        new WMRewardVideoAd(activity, appToken, "2", "4", 0, "u", null, rec(XAdRewardVideoListener.class));
        new WMRewardOrdinaryVideoAd(activity, root, appToken, "2", "4", 0, "u", null, rec(XAdRewardVideoOrdinalListener.class));
        new InterstitialWmAD(activity, appToken, "2", "3", null, rec(XAdInterstitialListener.class));
        new WMSplashad(activity, root, appToken, "2", "3", null, rec(XAdSplashListener.class));
        new NativePot(activity, appToken, "2", "3", null, rec(XAdNativePotListener.class));
    }

    TGSDKADTalnobex adapter() {
        // The adapter reads the context and four sgpromo keys: app token "1", app key "2",
        // interstitial position "3" and rewarded-video position "4".
        TGSDK.getInstance().context = activity;
        TGSDK.getInstance().sgpromo.put("TalnobexAppToken", "1");
        TGSDK.getInstance().sgpromo.put("TalnobexAppKey", "2");
        TGSDK.getInstance().sgpromo.put("TalnobexInterstitialPosId", "3");
        TGSDK.getInstance().sgpromo.put("TalnobexRewardedVideoPosId", "4");
        TGSDKADTalnobex adapter = new TGSDKADTalnobex();
        adapter.setADListener(rec(ITGADListener.class));
        adapter.setADMonitorListener(rec(ITGADMonitorListener.class));
        return adapter;
    }

    /** Builds the player that the show started; it reports the exposure. */
    VideoView play() {
        // Builds TxRewardVideoActivity from the intent that the show started. The first child of
        // its content view is the VideoView.
        TxRewardVideoActivity player = Robolectric.buildActivity(TxRewardVideoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    void complete(VideoView video) {
        // The completion listener is called with a null player, as if the video had reached its
        // end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** A listener that records each call with its first argument. */
    <T> T rec(Class<T> type) {
        // Each call adds the method name, followed by a space and the first argument when there
        // are arguments; for example, onShowSuccess("s") is recorded as "onShowSuccess s". Every
        // call returns null, so the proxy fits listener methods that return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            heard.add(method.getName() + (args == null ? "" : " " + args[0]));
            return null;
        }));
    }
}
