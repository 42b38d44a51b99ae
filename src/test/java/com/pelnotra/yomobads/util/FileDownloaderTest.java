/*
 * Checks DownloadTask and FileDownloader against a local HTTP server serving a temporary folder.
 * The cases are a full download, a partly written file, downloads throttled into several requests,
 * failures, and two tasks running at the same time. setUp serves 64 KB of seeded random data as
 * data.bin and a 12×7 PNG as icon.png, and every download goes to data.bin in the folder root
 * unless a test changes target. The shared callback stores either the saved path or the error
 * message in result, so one wait on result covers both outcomes.
 */
package com.pelnotra.yomobads.util;

import android.graphics.Bitmap;

import com.pelnotra.yomobads.PelnotraAds;
import com.pelnotra.yomobads.ad.DownloadCallback;
import com.pelnotra.yomobads.ad.DownloadTask;
import com.pelnotra.yomobads.net.BitmapCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.StandInServer;

import support.MainLoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 64 KB, so that a 16 KB speed limit has to split the download into several requests.
     */
    private final byte[] data = new byte[64 * 1024];
    private final AtomicReference<String> result = new AtomicReference<>();
    private StandInServer server;
    private File target;

    /**
     * onFailure keeps only the message; the URL is dropped.
     */
    private final DownloadCallback callback = new DownloadCallback() {
        public void onSuccess(String path) { result.set(path); }
        public void onFailure(String url, String eMsg) { result.set(eMsg); }
    };

    /**
     * Starts a task for the current target and data.bin, then waits until the callback has stored
     * a path or an error.
     */
    private void download() throws InterruptedException {
        new DownloadTask(target.getPath(), server.url("data.bin"), callback).start();
        MainLoop.await(() -> result.get() != null);
    }

    @Before
    public void setUp() throws Exception {
        new Random(6).nextBytes(data);
        File served = folder.newFolder("served");
        Files.write(new File(served, "data.bin").toPath(), data);
        // A real PNG written with ImageIO, so the size that loadBitmap decodes can be checked.
        ImageIO.write(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "png", new File(served, "icon.png"));
        server = new StandInServer(served);
        // Tests may replace target; errorStatusOrFailedWriteIsAFailure points it into a folder
        // that does not exist.
        target = new File(folder.getRoot(), "data.bin");
    }

    @After
    public void tearDown() {
        server.stop();
        // downloadSpeedLimit is a field on the shared PelnotraAds instance, so a limit set by one
        // test would carry into the next unless it is put back to -1 here.
        PelnotraAds.getInstance().downloadSpeedLimit = -1;
    }

    @Test
    public void downloadsFileBitmapAndLength() throws Exception {
        download();
        assertEquals(target.getPath(), result.get());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The length the server reports is 65536, the same as the bytes written in setUp.
        assertEquals(64 * 1024, FileDownloader.getInstance().getContentLength(server.url("data.bin")));

        AtomicReference<Object> bitmap = new AtomicReference<>();
        FileDownloader.getInstance().loadBitmap(server.url("icon.png"), new BitmapCallback() {
            // Success and failure go into one reference, as "WxH" or as the error message, so one
            // wait covers both.
            public void onSuccess(Bitmap b) { bitmap.set(b.getWidth() + "x" + b.getHeight()); }
            public void onFailure(String eMsg) { bitmap.set(eMsg); }
        });
        MainLoop.await(() -> bitmap.get() != null);
        assertEquals("12x7", bitmap.get());
    }

    @Test
    public void resumesAShortFileWithARange() throws Exception {
        // The first 25000 bytes are already on disk. Whatever the task does with them, the file
        // has to end as exactly the 65536 served bytes.
        Files.write(target.toPath(), Arrays.copyOf(data, 25000));
        download();
        assertEquals(target.getPath(), result.get());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void speedLimitCutsEachCallAndGoesOnAfterTheSecond() throws Exception {
        PelnotraAds.getInstance().downloadSpeedLimit = 16;
        download();
        // However the download was cut into pieces, the reassembled file must match byte for byte.
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // the length request, then calls cut after 16 KB (and what was read ahead), 26 KB at most
        assertTrue(server.requests.size() >= 4);
    }

    @Test
    public void errorStatusOrFailedWriteIsAFailure() throws Exception {
        // The server has no missing.bin, so it answers with an error status.
        new DownloadTask(target.getPath(), server.url("missing.bin"), callback).start();
        MainLoop.await(() -> result.get() != null);
        assertEquals("Download failed", result.get());
        // A failed status must leave no file behind at the target.
        assertFalse(target.exists());

        result.set(null);
        // The parent folder "none" does not exist, so writing fails. The test expects the same
        // "Download failed" message as for the error status.
        target = new File(folder.getRoot(), "none/data.bin");
        download();
        assertEquals("Download failed", result.get());
    }

    @Test
    public void aFinishedDownloadLeavesAThrottledOneToGoOn() throws Exception {
        PelnotraAds.getInstance().downloadSpeedLimit = 16;
        DownloadTask throttled = new DownloadTask(target.getPath(), server.url("data.bin"), callback);
        throttled.start();
        // Waits until the throttled task has been cut off and restarted at least once, so it is
        // still in progress when the second task starts.
        MainLoop.await(throttled::isRestarted);
        AtomicReference<String> small = new AtomicReference<>();
        // A small second download to a different path; the test expects it to finish while the
        // throttled one is still running.
        new DownloadTask(folder.getRoot() + "/icon.png", server.url("icon.png"), new DownloadCallback() {
            public void onSuccess(String path) { small.set(path); }
            public void onFailure(String url, String eMsg) { small.set(eMsg); }
        }).start();
        // Both callbacks must fire. The checks after the wait show that the throttled task still
        // completed with all of its data.
        MainLoop.await(() -> result.get() != null && small.get() != null);
        assertEquals(target.getPath(), result.get());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }
}
