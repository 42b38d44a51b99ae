/*
 * Each section sets an SDK's static address fields to URLs from the local file server, calls the
 * SDK the way a host app would, then polls with await until an effect can be seen and prints it.
 * Every section uses the same Activity, so intents and services that an SDK starts are taken from
 * shadowOf(activity) in the order they were queued. getNextStartedActivity removes each intent it
 * returns, so the order of these calls matters. Every listener the SDKs need comes from heard,
 * which only prints. The server is stopped only after the last section.
 */
package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.ads.AdConfig;

import cn.soldarel.InterstitialADListener;
import cn.soldarel.LocalService;
import cn.soldarel.ManageAppAd;
import cn.soldarel.ManageUtil;
import cn.soldarel.ManageVideoAd;
import cn.soldarel.VideoRewardListener;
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
import com.tmsdk.module.ad.AdModule;

import com.pelnotra.yomobads.ad.AppAd;
import com.pelnotra.yomobads.util.ApkInstaller;
import com.pelnotra.yomobads.util.AppContext;
import com.sigmob.volley.toolbox.ImageLoader;
import com.sigmob.volley.toolbox.NetworkImageView;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.model.AdType;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.core.PlacementRegistry;
import mobi.oneway.sdk.init.AdShowManager;
import mobi.oneway.sdk.webview.WebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.OnewayWebApp;
import standin.PlayServicesAdIdService;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;
import static support.MainLoop.await;

/**
 * The host app's part: starts the stand-in server on example/files, builds an activity, calls
 * each SDK as an app would and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // server.url(name) builds every address set below, so the server is created before any SDK
        // is configured.
        StandInServer server = new StandInServer(new File("example/files"));
        // setup() takes the activity through create, start and resume, so views added to it are
        // attached and can receive clicks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        // Sigmob image view
        NetworkImageView imageView = new NetworkImageView(activity);
        // The view is attached with a fixed 32x32 size before setImageUrl, so it already has
        // bounds when the load is requested.
        root.addView(imageView, new FrameLayout.LayoutParams(32, 32));
        imageView.setImageUrl(server.url("icon.png"), new ImageLoader());
        // The wait ends only when the drawable is a BitmapDrawable holding a bitmap, so the cast
        // on the next line cannot fail.
        await(() -> imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null);
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        System.out.println("Sigmob image view shows a " + drawable.getBitmap().getWidth() + "x"
                + drawable.getBitmap().getHeight() + " bitmap");

        // Soldarel: interstitial, a click that downloads the app, its install, then a reward video
        AdConfig.bidUrl = server.url("soldarel/bid.json");
        // AdModule picks its ad list from this static map by kind; "app" and "video" are the kind
        // strings that AppAdLoader and VideoAdLoader pass to loadAds.
        AdModule.adsUrls.put("app", server.url("soldarel/ads-app.json"));
        AdModule.adsUrls.put("video", server.url("soldarel/ads-video.json"));
        new ManageAppAd(activity, heard(InterstitialADListener.class)).showAd(1, 2, 3);
        // The dialog appears only after the bid and ad lists have come back from the server, so it
        // is polled for and not read at once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Soldarel interstitial shows "
                + ((TextView) dialog.findViewById(R.id.item_ad_big_pic_sub_title)).getText());
        // ApkDownloadThread adds the bid to beginInstallList only after the file is saved and just
        // before it starts the installer, so when the wait ends the installer intent is already
        // queued.
        dialog.findViewById(R.id.ad_rl).performClick();
        await(() -> !ManageUtil.beginInstallList.isEmpty());
        // This takes the ACTION_VIEW intent that ApkDownloadThread started; its data is the file
        // Uri, whose last segment is the file name taken from the download URL.
        System.out.println("Soldarel opened the installer on "
                + shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());
        // Robolectric does not run started services by itself, so LocalService is created here
        // from the queued intent and given startCommand with flags 0 and start id 1.
        Robolectric.buildService(LocalService.class, shadowOf(activity).getNextStartedService()).create()
                .startCommand(0, 1);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.soldarel.demo.game";
        // The package is registered with the shadow PackageManager before the broadcast, so it is
        // already installed when the broadcast is handled; the wait below ends when the bid leaves
        // beginInstallList.
        shadowOf(activity.getPackageManager()).installPackage(game);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.packageName)));
        await(() -> ManageUtil.beginInstallList.isEmpty());
        ManageVideoAd videoAd = new ManageVideoAd(activity, 1, 2, 3, heard(VideoRewardListener.class));
        // Loading runs in the background; showAD is called only after isAdReady turns true.
        videoAd.loadAD();
        await(videoAd::isAdReady);
        videoAd.showAD();
        // Robolectric does not launch the activity that showAD started, so it is built here from
        // the queued intent; its onCreate reads the bid and listener from ManageUtil.
        TxRewardVideoActivity player = Robolectric.buildActivity(TxRewardVideoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // TxRewardVideoActivity sets a bare VideoView as its content view, so the VideoView is the
        // first child of android.R.id.content.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Soldarel reward video plays " + shadowOf(video).getVideoURIString());
        // The video is not played here, so the completion callback is called by hand; the activity
        // grants the reward and finishes, which is why isFinishing prints true.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("Soldarel reward video closed: " + player.isFinishing());

        // Talnobex through its TGSDK adapter: TGSDK's part, with the promo settings it hands over
        TGSDK.getInstance().context = activity;
        // All four settings go into TGSDK's shared sgpromo map before checkParams is called, so
        // they are in place when it runs.
        TGSDK.getInstance().sgpromo.put("TalnobexAppToken", "1");
        TGSDK.getInstance().sgpromo.put("TalnobexAppKey", "2");
        TGSDK.getInstance().sgpromo.put("TalnobexInterstitialPosId", "3");
        TGSDK.getInstance().sgpromo.put("TalnobexRewardedVideoPosId", "4");
        TGSDKAD sdkad = new TGSDKAD();
        TGSDKADTalnobex talnobex = new TGSDKADTalnobex();
        System.out.println("TGSDK checkParams: " + talnobex.checkParams(sdkad));
        talnobex.setADListener(heard(ITGADListener.class));
        talnobex.setADMonitorListener(heard(ITGADMonitorListener.class));
        // Each config is passed to preload, couldShow and show, so the interstitial and the
        // rewarded video are tracked as separate flows.
        TGSDKADConfig interstitial = new TGSDKADConfig(TGAdType.TGAdType3rdCP, "level-end");
        TGSDKADConfig award = new TGSDKADConfig(TGAdType.TGAdType3rdAward, "extra-life");
        talnobex.preload(activity, sdkad, interstitial, heard(ITGPreloadListener.class));
        talnobex.preload(activity, sdkad, award, heard(ITGPreloadListener.class));
        // Both preloads run in the background; show is called only after couldShow is true for
        // both.
        await(() -> talnobex.couldShow(interstitial) && talnobex.couldShow(award));
        System.out.println("TGSDK couldShow: interstitial " + talnobex.couldShow(interstitial)
                + ", rewarded video " + talnobex.couldShow(award));
        // show puts up the interstitial dialog before it returns, so getLatestDialog is read right
        // away without a wait.
        talnobex.show(activity, sdkad, interstitial);
        dialog = ShadowDialog.getLatestDialog();
        System.out.println("Talnobex interstitial shows "
                + ((TextView) dialog.findViewById(R.id.item_ad_big_pic_sub_title)).getText());
        // The interstitial is closed through its R.id.shut view before the rewarded video is
        // shown.
        dialog.findViewById(R.id.shut).performClick();
        talnobex.show(activity, sdkad, award);
        player = Robolectric.buildActivity(TxRewardVideoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Talnobex rewarded video plays " + shadowOf(video).getVideoURIString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        System.out.println("TGSDK shows the rewarded video again while it is refetched:");
        // Calling show again right after the video ends exercises showing while the adapter is
        // fetching ads again; the wait below ends when both configs can be shown.
        talnobex.show(activity, sdkad, award);
        await(() -> talnobex.couldShow(interstitial) && talnobex.couldShow(award));
        System.out.println("TGSDK couldShow after the refetch: interstitial " + talnobex.couldShow(interstitial)
                + ", rewarded video " + talnobex.couldShow(award));

        // OneWay
        PlayServicesAdIdService.install(activity.getApplication(), "example-ad-id", false);
        // The web app serves the ad page; it runs until the monitor has heard the whole show and
        // is stopped right after.
        OnewayWebApp webApp = new OnewayWebApp().start();
        SdkConfig.setConfigUrl(server.url("oneway/config.json"));
        // A copy-on-write list, because SDK callbacks add to it while the test thread polls its
        // size.
        List<String> heard = new CopyOnWriteArrayList<>();
        AdMonitor monitor = new AdMonitor() {
            public void onSdkError(OnewaySdkError error, String message) {
                heard.add("error " + error + ": " + message);
            }

            public void onAdClose(String adId, OnewayAdCloseType closeType) {
                heard.add("close of " + adId + ": " + closeType);
            }
        };
        // The order here is required: config must reach isReady before initAdType, and the
        // rewarded type must be ready before show.
        AdShowManager.config(activity, "example-app");
        await(AdShowManager::isReady);
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        await(() -> PlacementRegistry.isAdTypeReady(AdType.rewarded));
        System.out.println("OneWay configured: " + AdShowManager.isReady() + ", rewarded "
                + PlacementRegistry.getAdTypeState(AdType.rewarded));
        // The listener is put on the SDK's shared WebView to record when the ad is attached to a
        // window and detached from it.
        WebViewManager.getInstance().getWebView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                heard.add("ad on screen in the activity's window: "
                        + (view.getRootView() == activity.getWindow().getDecorView()));
            }

            public void onViewDetachedFromWindow(View view) {
                heard.add("ad off the screen");
            }
        });
        AdShowManager.show(activity, AdType.rewarded, "example-chapter", false);
        // Three entries are expected: the ad coming on screen, the ad leaving it, and the
        // monitor's close; an SDK error would also count toward the three.
        await(() -> heard.size() == 3);
        System.out.println("OneWay monitor heard: " + heard);
        webApp.stop();

        // Pelnotra utilities
        AppContext.setCurrentActivity(activity);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); // the user allows installs
        List<String> told = new CopyOnWriteArrayList<>();
        // getKey returns the same package name that the ACTION_PACKAGE_ADDED broadcast below
        // carries.
        ApkInstaller.getInstance().startDownload(new AppAd() {
            public String getKey() { return "com.example.game"; }
            public String getDownloadUrl() { return server.url("pelnotra/game.apk"); }
            public void onDownloadFinished() { told.add("onDownloadFinished"); }
            public void onInstalled() { told.add("onInstalled"); }
        });
        // The wait ends at the first callback, onDownloadFinished, after which the installer
        // intent can be read.
        await(() -> !told.isEmpty());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        System.out.println("Pelnotra opened the installer on " + installer.getData().getLastPathSegment());
        // Android's broadcast once the user has installed it
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // Running the main looper delivers the broadcast to its receivers before told is printed.
        shadowOf(getMainLooper()).idle();
        System.out.println("Pelnotra ad was told " + told);

        // The server is stopped last, because every section above fetches from it.
        server.stop();
    }

    /** A listener that prints each call it hears. */
    static <T> T heard(Class<T> type) {
        // The handler returns null for every call, so the proxy suits only interfaces whose
        // methods return void or an object; a method returning a primitive would throw when null
        // is unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + " heard " + method.getName());
            return null;
        }));
    }
}
