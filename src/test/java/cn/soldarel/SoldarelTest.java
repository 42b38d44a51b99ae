/*
 * Robolectric tests that drive the interstitial and reward-video flows end to end against a local
 * HTTP server serving files from a temporary folder. Each test writes the ad list JSON it needs
 * and triggers a load or a show. It then checks the views shown, the listener callbacks collected
 * in heard, the requests the server logged, the calls AdModule recorded and the intents Android
 * was asked to start. setUp resets static state in those collaborators so one test cannot leak
 * into the next.
 */
package cn.soldarel;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import app.ads.AdConfig;
import app.ads.AdEventReporter;

import cn.view.AdWebViewActivity;
import cn.view.TxRewardVideoActivity;

import com.adx.mylibrary.R;
import com.tmsdk.module.ad.AdModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.MainLoop.await;

/**
 * RobolectricTestRunner supplies simulated framework classes, so dialogs, toasts, started intents
 * and the package manager can be inspected through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class SoldarelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StandInServer server;
    Activity activity;
    Application app;
    /**
     * Every proxy built by listener() appends each called method's name here. Tests poll it with
     * await, so it must tolerate adds from other threads while it is read.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the example's files: bid answer, icon, APK, video
        File dir = folder.newFolder("soldarel");
        // Copying into the temp folder lets tests write extra files, such as ad lists or
        // nobids.json, without touching the example folder.
        for (File f : new File("example/files/soldarel").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The server is rooted at the temp folder, so url("soldarel/x") serves the copied file x,
        // and requests logs each hit as METHOD /path.
        server = new StandInServer(folder.getRoot());
        AdConfig.bidUrl = server.url("soldarel/bid.json");
        AdModule.adsUrls.put("app", server.url("soldarel/ads-app.json"));
        AdModule.adsUrls.put("video", server.url("soldarel/ads-video.json"));
        // Static state left by earlier tests is cleared here: recorded AdModule calls, the
        // reporter fields, and the downloading and pending-install lists that several asserts
        // expect to start empty.
        AdModule.calls.clear();
        AdEventReporter.instance = null;
        AdEventReporter.adManager = null;
        ManageUtil.downloadingApkList.clear();
        ManageUtil.beginInstallList.clear();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume so it can host dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void interstitialShowsFirstFittingAdAndReportsTheShow() {
        // The first ad is for the test app's own, installed package, so it is passed over and B is
        // shown ahead of the H5 ad C.
        Dialog dialog = showInterstitial(ad("APP", app.getPackageName(), "Installed"), ad("APP", "p.b", "B"), ad("H5", null, "C"));
        assertEquals("B", text(dialog, R.id.item_ad_big_pic_sub_title));
        assertEquals("B", text(dialog, R.id.item_ad_big_pic_sub_middle_title));
        assertEquals("B sub", text(dialog, R.id.item_ad_big_pic_title));
        assertEquals("B btn", text(dialog, R.id.item_ad_big_pic_middle_btn));
        assertEquals(Arrays.asList("onLoadSuccess"), heard);
        assertEquals("POST /soldarel/bid.json", server.requests.get(0));
        // The show is reported off the test thread, hence await rather than a direct check.
        assertTrue(await(() -> server.requests.contains("GET /soldarel/track?ev=show&price=0")));
        assertTrue(await(() -> server.requests.stream().filter("GET /soldarel/icon.png"::equals).count() == 2));
        assertEquals(Arrays.asList("onAdDisplay B"), AdModule.calls);
        // Showing an ad also starts LocalService, read here as the next started service.
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dialogClickDownloadsTheAppOnce() {
        Dialog dialog = showInterstitial(ad("APP", "p.b", "B"));
        // The click on ad_rl closes the dialog and starts the download. The later click on
        // fl_view_layout hits an app already downloading and only raises a toast.
        dialog.findViewById(R.id.ad_rl).performClick();
        assertFalse(dialog.isShowing());
        dialog.findViewById(R.id.fl_view_layout).performClick();
        assertEquals("正在下载中", ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> !ManageUtil.beginInstallList.isEmpty()
                && server.requests.contains("GET /soldarel/track?ev=installStart")));
        // The download ends by opening the system installer on the saved APK. The length 22
        // matches the copied example game.apk, so the file was fully written.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(22, new File(installer.getData().getPath()).length());
        // A finished download leaves downloadingApkList and appears in beginInstallList.
        assertTrue(ManageUtil.downloadingApkList.isEmpty());
        assertEquals("B", ManageUtil.beginInstallList.get(0).getAdEntity().mMainTitle);
        // Both clicks reach the listener even though only one download runs.
        assertEquals(Arrays.asList("onLoadSuccess", "onAdClick", "onAdClick"), heard);
        // Sorted so the check does not depend on the order these calls arrive in.
        assertEquals(Arrays.asList("onAdAppDownloadStart B", "onAdAppDownloadSucceed B", "onAdClick B", "onAdClick B",
                "onAdDisplay B"), AdModule.calls.stream().sorted().collect(Collectors.toList()));
        for (String ev : new String[] {"click", "downStart", "down"}) {
            assertTrue(ev, server.requests.contains("GET /soldarel/track?ev=" + ev));
        }
        // downStart is reported once although the ad was clicked twice.
        assertEquals(1, server.requests.stream().filter("GET /soldarel/track?ev=downStart"::equals).count());
    }

    @Test
    public void rewardVideoLoadsPlaysRewardsAndCloses() {
        ads("video", ad("APP", "p.a", "A"), ad("APP", "p.b", "B"));
        ManageVideoAd videoAd = new ManageVideoAd(activity, 1, 2, 3, listener(VideoRewardListener.class));
        videoAd.loadAD();
        assertTrue(await(videoAd::isAdReady));
        // A load makes exactly these two requests, the bid first and then the video ad list.
        assertEquals(Arrays.asList("POST /soldarel/bid.json", "GET /soldarel/ads-video.json"), server.requests);
        videoAd.showAD();
        TxRewardVideoActivity player = startVideo();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The player streams the ad's video URL straight from the server.
        assertEquals(server.url("soldarel/video.mp4"), shadowOf(video).getVideoURIString());
        assertTrue(await(() -> server.requests.contains("GET /soldarel/track?ev=show&price=0")));
        assertEquals(Arrays.asList("onAdDisplay A"), AdModule.calls);
        // Firing completion grants the reward and finishes the player, giving show, reward and
        // close in that order.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("onLoadSuccess", "onAdShow", "onReward", "onAdClosed"), heard);

        // the package shown today is passed over by the next load
        videoAd.loadAD();
        assertTrue(await(videoAd::isAdReady));
        // mBidEntity holds the ad chosen by the latest load.
        assertEquals("B", videoAd.mBidEntity.getAdEntity().mMainTitle);
    }

    @Test
    public void installOfAPendingAppIsReportedAndLaunchesIt() {
        Dialog dialog = showInterstitial(ad("APP", "p.b", "B"));
        // The click starts the download; the await below waits until the app sits in
        // beginInstallList.
        dialog.findViewById(R.id.ad_rl).performClick();
        assertTrue(await(() -> !ManageUtil.beginInstallList.isEmpty()));
        // Starting LocalService by hand leads to a second bid POST. The test waits for it before
        // clearing calls and started activities, so only the install flow below is checked.
        Robolectric.buildService(LocalService.class).create().startCommand(0, 1);
        assertTrue(await(() -> server.requests.stream().filter("POST /soldarel/bid.json"::equals).count() == 2));
        AdModule.calls.clear();
        shadowOf(app).clearNextStartedActivities();

        // An unrelated package is installed first, so only p.b's install may be reported.
        installWithLauncher("p.other");
        // installWithLauncher only registers a launcher activity; this broadcast is what announces
        // the new package.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:p.other")));
        installWithLauncher("p.b");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:p.b")));
        assertTrue(await(() -> ManageUtil.beginInstallList.isEmpty() && shadowOf(app).peekNextStartedActivity() != null
                && server.requests.contains("GET /soldarel/track?ev=install")
                && server.requests.contains("GET /soldarel/track?ev=activate")));
        assertEquals(Arrays.asList("onAdAppInstall B", "onAdAppActive B"), AdModule.calls);
        // p.b is launched through its launcher activity, and the following null check shows it
        // happens once.
        assertEquals(new ComponentName("p.b", "p.b.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dialogClickOpensH5PageLaunchesInstalledAppAndCloses() {
        Dialog dialog = showInterstitial(ad("H5", null, "C"));
        // Clicking an H5 ad opens AdWebViewActivity on the ad's jump URL.
        dialog.findViewById(R.id.fl_view_layout).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), page.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(AdWebViewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.url("soldarel/sale.html"), shadowOf(webView).getLastLoadedUrl());

        // Reset so the asserts below see only callbacks from the dialogs shown afterwards.
        heard.clear();
        dialog = showInterstitial(ad("APP", "p.b", "B"));
        installWithLauncher("p.b");
        // With p.b installed, the click launches it instead of downloading, and no click callback
        // reaches the interstitial listener.
        dialog.findViewById(R.id.ad_rl).performClick();
        assertEquals(new ComponentName("p.b", "p.b.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(Arrays.asList("onLoadSuccess"), heard);

        dialog = showInterstitial(ad("APP", "p.c", "C"));
        // shut closes the dialog and reports onAdClosed.
        dialog.findViewById(R.id.shut).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onLoadSuccess", "onLoadSuccess", "onAdClosed"), heard);
    }

    @Test
    public void interstitialTakesAnH5AdAfterInstalledAppsAndFailsWithoutOne() {
        String installed = ad("APP", app.getPackageName(), "Installed");
        // The installed APP ad is skipped, so the H5 ad C fills the dialog.
        assertEquals("C", text(showInterstitial(installed, ad("H5", null, "C")), R.id.item_ad_big_pic_sub_title));
        heard.clear();
        ads("app", installed);
        // Only an installed app is left, so there is nothing to show and the load fails.
        new ManageAppAd(activity, listener(InterstitialADListener.class)).showAd(1, 2, 3);
        assertTrue(await(() -> heard.equals(Arrays.asList("onLoadFail"))));
    }

    @Test
    public void videoSkipsAppsWithoutPackageInstalledOrShownToday() {
        // Records p.old as shown on a stored day other than today, so that list no longer blocks
        // it and Old can be picked.
        activity.getSharedPreferences("adpkgs", 0).edit().putString("date", "19700101")
                .putString("hasshowPkgs", "p.old,").commit();
        // NoPkg has no pkg field and Installed is the test app itself; both are skipped, leaving
        // Old.
        ads("video", ad("APP", null, "NoPkg"), ad("APP", app.getPackageName(), "Installed"), ad("APP", "p.old", "Old"));
        ManageVideoAd videoAd = new ManageVideoAd(activity, 1, 2, 3, listener(VideoRewardListener.class));
        videoAd.loadAD();
        assertTrue(await(videoAd::isAdReady));
        assertEquals("Old", videoAd.mBidEntity.getAdEntity().mMainTitle);
        videoAd.showAD();
        // Once Old is shown it counts as shown today, so nothing is left and this load fails.
        videoAd.loadAD();
        assertTrue(await(() -> heard.contains("onLoadFail")));
        assertFalse(videoAd.isAdReady());
        // Showing with no ready ad reports another onLoadFail instead of opening the player.
        videoAd.showAD();
        assertEquals(Arrays.asList("onLoadSuccess", "onLoadFail", "onLoadFail"), heard);
    }

    @Test
    public void failedOrBidlessAnswersAndAdModuleFailuresGiveLoadFail() throws Exception {
        ads("empty", "");
        // A bid answer whose bids array is empty.
        Files.writeString(folder.getRoot().toPath().resolve("soldarel/nobids.json"), "{\"bids\":[]}");
        // bid answer, then ads: server error, no bids, ad module error, ad module without ads
        String[][] cases = {{"missing", "app"}, {"nobids", "app"}, {"bid", "missing"}, {"bid", "empty"}};
        // The default app list; each case below repoints bidUrl and both ad lists.
        ads("app", ad("APP", "p.b", "B"));
        for (String[] c : cases) {
            heard.clear();
            // "missing" names no file on the server, so that request gets an error response.
            AdConfig.bidUrl = server.url("soldarel/" + c[0] + ".json");
            AdModule.adsUrls.put("app", server.url("soldarel/ads-" + c[1] + ".json"));
            AdModule.adsUrls.put("video", server.url("soldarel/ads-" + c[1] + ".json"));
            // Each case runs both the interstitial and the video path, hence two onLoadFail per
            // case.
            new ManageAppAd(activity, listener(InterstitialADListener.class)).showAd(1, 2, 3);
            new ManageVideoAd(activity, 1, 2, 3, listener(VideoRewardListener.class)).loadAD();
            assertTrue(c[0] + " " + c[1], await(() -> heard.size() == 2));
            assertEquals(Arrays.asList("onLoadFail", "onLoadFail"), heard);
        }
        // No case ever shows a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showAndClickReachTheAdModuleWithoutThePhonePermission() {
        // Without the phone-state permission, display and click must still reach AdModule.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Dialog dialog = showInterstitial(ad("H5", null, "C"));
        dialog.findViewById(R.id.fl_view_layout).performClick();
        assertEquals(Arrays.asList("onAdDisplay C", "onAdClick C"), AdModule.calls);
    }

    @Test
    public void videoThatCannotPlayClosesWithoutReward() {
        ads("video", ad("APP", "p.a", "A"));
        ManageVideoAd videoAd = new ManageVideoAd(activity, 1, 2, 3, listener(VideoRewardListener.class));
        videoAd.loadAD();
        assertTrue(await(videoAd::isAdReady));
        videoAd.showAD();
        TxRewardVideoActivity player = startVideo();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the video counts as an ad click and starts the app download.
        video.performClick();
        // A playback error finishes the player with onAdClosed but no onReward.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("onLoadSuccess", "onAdShow", "onAdClick", "onAdClosed"), heard);
        assertTrue(await(() -> !ManageUtil.beginInstallList.isEmpty()));
        assertEquals(1, ManageUtil.beginInstallList.get(0).getSource());
    }

    /**
     * Builds one ad object as JSON. A null pkg leaves the pkg field out entirely, and ad("H5",
     * null, "C") gives title C, subTitle "C sub" and btn "C btn". The {{server}} marker ends up as
     * the test server's address, as the video URI check shows.
     */
    static String ad(String type, String pkg, String title) {
        return "{\"type\":\"" + type + "\"," + (pkg == null ? "" : "\"pkg\":\"" + pkg + "\",") + "\"title\":\"" + title
                + "\",\"subTitle\":\"" + title + " sub\",\"btn\":\"" + title + " btn\",\"icon\":\"{{server}}/soldarel/icon.png\","
                + "\"download\":\"{{server}}/soldarel/game.apk\",\"jump\":\"{{server}}/soldarel/sale.html\","
                + "\"video\":\"{{server}}/soldarel/video.mp4\"}";
    }

    /**
     * Writes the ads as the JSON array file ads-<kind>.json. ads("empty", "") yields "[" + "" +
     * "]", which is [].
     */
    void ads(String kind, String... ads) {
        try {
            Files.writeString(folder.getRoot().toPath().resolve("soldarel/ads-" + kind + ".json"), "[" + String.join(",", ads) + "]");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for a dialog newer than the latest one before the call, so each call returns its own
     * dialog even while an earlier one is still around.
     */
    Dialog showInterstitial(String... ads) {
        ads("app", ads);
        Dialog before = ShadowDialog.getLatestDialog();
        new ManageAppAd(activity, listener(InterstitialADListener.class)).showAd(1, 2, 3);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != before));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next started intent, checks it targets the video player, and builds that activity
     * from it.
     */
    TxRewardVideoActivity startVideo() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TxRewardVideoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TxRewardVideoActivity.class, intent).setup().get();
    }

    /**
     * Registers pkg.Main with a MAIN/LAUNCHER filter, so the package manager reports a launchable
     * app for pkg.
     */
    void installWithLauncher(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    <T> T listener(Class<T> type) {
        // A dynamic proxy implements the given listener interface. Every call records its method
        // name and returns null, so it suits interfaces whose methods return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            heard.add(method.getName());
            return null;
        }));
    }
}
