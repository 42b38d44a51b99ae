/*
 * Checks that ApkInstaller downloads an ad's APK from a local HTTP server, opens the system
 * installer on it through a content URI, and reports back through the ad's onDownloadFinished and
 * onInstalled callbacks. Before each test, setUp writes 3000 seeded random bytes as game.apk in a
 * temporary folder and serves that folder. It also registers a fresh activity with AppContext and
 * lets that activity's package manager allow install requests. The Ad inner class records every
 * callback it hears, so a test can check which callbacks arrived and in what order.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnotra.yomobads.ad.AppAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

import support.MainLoop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in setUp from seed 6, so the content is the same on every run, and a byte-for-byte
     * comparison catches truncation or reordering of the downloaded copy.
     */
    private final byte[] apk = new byte[3000];
    private StandInServer server;
    private Activity activity;

    /**
     * Its key is the package name that must later arrive in a package-added broadcast. Each
     * callback appends one word to told, a copy-on-write list that tests poll while the download
     * is still running.
     */
    class Ad implements AppAd {
        final String key;
        final List<String> told = new CopyOnWriteArrayList<>();

        Ad(String key) { this.key = key; }
        public String getKey() { return key; }
        /**
         * Reads server when it is called, so the URL always points at the server built in the
         * current setUp.
         */
        public String getDownloadUrl() { return server.url("game.apk"); }
        public void onDownloadFinished() { told.add("finished"); }
        public void onInstalled() { told.add("installed"); }
    }

    @Before
    public void setUp() throws Exception {
        new Random(6).nextBytes(apk);
        // The file has to be in the folder before the server is built on the folder's root.
        Files.write(folder.newFile("game.apk").toPath(), apk);
        server = new StandInServer(folder.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes this activity the current one for code that asks AppContext, so the installer
        // intent is started from it.
        AppContext.setCurrentActivity(activity);
        // Makes canRequestPackageInstalls() return true for this app for the rest of the test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        // Stops this test's server, because setUp builds a new one for every test.
        server.stop();
    }

    @Test
    public void downloadsOpensTheInstallerAndHearsItsPackageInstalled() throws Exception {
        Ad ad = new Ad("com.example.first");
        ApkInstaller.getInstance().startDownload(ad);
        // Waits for the first callback, onDownloadFinished; only after that is the installer
        // intent looked for.
        MainLoop.await(() -> !ad.told.isEmpty());

        // The next activity Robolectric saw being started must be the installer. Its type is the
        // APK MIME type, and its data is a content URI under the file provider's authority.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Uri uri = installer.getData();
        assertEquals("content://com.adx.mylibrary.pelnotra.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // Reading the URI's path straight from disk shows that the file handed to the installer
        // holds exactly the 3000 served bytes.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(uri.getPath())));

        // The broadcast for an unrelated package comes first. The expected list below has no entry
        // for it, so only the package named by the ad's key counts.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.first")));
        // The broadcasts are delivered through the main looper, so it has to be idled before told
        // is checked.
        shadowOf(getMainLooper()).idle();
        // Exactly two entries: one from the finished download and one from the matching broadcast.
        assertEquals(Arrays.asList("finished", "installed"), ad.told);
    }

    @Test
    public void secondStartDownloadOfTheAdDoesNothing() throws Exception {
        Ad ad = new Ad("com.example.twice");
        // The same ad object is passed twice in a row.
        ApkInstaller.getInstance().startDownload(ad);
        ApkInstaller.getInstance().startDownload(ad);
        MainLoop.await(() -> !ad.told.isEmpty());

        // The test expects one toast and the two requests of a single download, so the second call
        // must start nothing of its own.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, server.requests.size()); // the length and the file
    }

    @Test
    public void aFailedDownloadCanBeStartedAgain() throws Exception {
        // Only the URL changes: the server has no missing.apk, so this download fails.
        Ad ad = new Ad("com.example.missing") {
            public String getDownloadUrl() { return server.url("missing.apk"); }
        };
        ApkInstaller.getInstance().startDownload(ad);
        // On every poll startDownload is called again. The test expects that, once the first
        // attempt has failed, a later call is taken as a new start and the toast count reaches
        // two.
        MainLoop.await(() -> {
            ApkInstaller.getInstance().startDownload(ad);
            return ShadowToast.shownToastCount() == 2;
        });
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
