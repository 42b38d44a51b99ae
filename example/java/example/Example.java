package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.FrameLayout;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.OnewayWebApp;
import standin.PlayServicesAdIdService;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The host app's part: starts the stand-in server on example/files, builds an activity, calls
 * each SDK as an app would and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("example/files"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        // Sigmob image view
        NetworkImageView imageView = new NetworkImageView(activity);
        root.addView(imageView, new FrameLayout.LayoutParams(32, 32));
        imageView.setImageUrl(server.url("icon.png"), new ImageLoader());
        await(() -> imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null);
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        System.out.println("Sigmob image view shows a " + drawable.getBitmap().getWidth() + "x"
                + drawable.getBitmap().getHeight() + " bitmap");

        // OneWay
        PlayServicesAdIdService.install(activity.getApplication(), "example-ad-id", false);
        OnewayWebApp webApp = new OnewayWebApp().start();
        SdkConfig.setConfigUrl(server.url("oneway/config.json"));
        List<String> heard = new CopyOnWriteArrayList<>();
        AdMonitor monitor = new AdMonitor() {
            public void onSdkError(OnewaySdkError error, String message) {
                heard.add("error " + error + ": " + message);
            }

            public void onAdClose(String adId, OnewayAdCloseType closeType) {
                heard.add("close of " + adId + ": " + closeType);
            }
        };
        AdShowManager.config(activity, "example-app");
        await(AdShowManager::isReady);
        PlacementRegistry.initAdType(AdType.rewarded, monitor);
        await(() -> PlacementRegistry.isAdTypeReady(AdType.rewarded));
        System.out.println("OneWay configured: " + AdShowManager.isReady() + ", rewarded "
                + PlacementRegistry.getAdTypeState(AdType.rewarded));
        AdShowManager.show(activity, AdType.rewarded, "example-chapter", false);
        await(() -> !heard.isEmpty());
        System.out.println("OneWay monitor heard: " + heard);
        webApp.stop();

        // Pelnotra utilities
        AppContext.setCurrentActivity(activity);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); // the user allows installs
        List<String> told = new CopyOnWriteArrayList<>();
        ApkInstaller.getInstance().startDownload(new AppAd() {
            public String getKey() { return "com.example.game"; }
            public String getDownloadUrl() { return server.url("pelnotra/game.apk"); }
            public void onDownloadFinished() { told.add("onDownloadFinished"); }
            public void onInstalled() { told.add("onInstalled"); }
        });
        await(() -> !told.isEmpty());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        System.out.println("Pelnotra opened the installer on " + installer.getData().getLastPathSegment());
        // Android's broadcast once the user has installed it
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(getMainLooper()).idle();
        System.out.println("Pelnotra ad was told " + told);

        server.stop();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds, for
     *  ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }
}
