/*
 * Checks NetworkImageView under Robolectric's paused main looper. The view starts a request only
 * once it has been laid out, and it scales the decoded image to its own size. A failed load shows
 * the error resource, and a response whose URL has since been replaced is ignored. Images come
 * from a local server over example/files, and the view is attached to a FrameLayout, set as the
 * activity's content, at a fixed 32×32. The tests run the looper to lay the view out, wait in
 * awaitDelivery for the posted result, and then idle the looper to deliver it.
 */
package com.sigmob.volley.toolbox;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkImageViewTest {

    private StandInServer server;
    private FrameLayout root;
    private NetworkImageView view;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("example/files"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new NetworkImageView(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the loader has posted its result to the (paused) main looper. */
    private static void awaitDelivery() throws InterruptedException {
        // Checks every 25 ms, up to 400 times (about ten seconds), while the main looper still has
        // nothing queued. If the limit is reached it returns quietly and leaves the later asserts
        // to fail.
        for (int i = 0; i < 400 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void loadsTheImageOnceLaidOutScaledToTheView() throws Exception {
        view.setImageUrl(server.url("icon.png"), new ImageLoader());
        // The 300 ms pause gives any early request time to reach the server before the server's
        // request list is checked.
        Thread.sleep(300);
        assertTrue("no request before the view has a size", server.requests.isEmpty());

        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        // Running the queued tasks performs layout, which gives the view its 32×32 size and starts
        // the load.
        shadowOf(getMainLooper()).runToEndOfTasks();
        awaitDelivery();
        shadowOf(getMainLooper()).idle();

        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // The decoded bitmap is 32 wide and 24 high, so neither side is larger than the view.
        assertEquals(32, drawable.getBitmap().getWidth());
        assertEquals(24, drawable.getBitmap().getHeight());
        // Exactly one request: the view loaded once, after layout, and not again.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void showsTheErrorImageWhenTheLoadFails() throws Exception {
        // The error resource is set before the view is attached and before any URL is given.
        view.setErrorImageResId(android.R.drawable.ic_delete);
        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        shadowOf(getMainLooper()).runToEndOfTasks();
        // Layout has already happened here, so setting the URL starts the load at once.
        view.setImageUrl(server.url("missing.png"), new ImageLoader());
        awaitDelivery();
        shadowOf(getMainLooper()).idle();

        // The resource id the drawable was created from shows that it is the error image.
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dropsTheStaleRequestWhenTheUrlChanges() throws Exception {
        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        shadowOf(getMainLooper()).runToEndOfTasks();
        // Confirms the view has been laid out before the URL is set.
        assertEquals(32, view.getWidth());
        view.setImageUrl(server.url("icon.png"), new ImageLoader());
        awaitDelivery();
        // the first image is waiting on the main looper when the URL changes
        view.setImageUrl(server.url("missing.png"), new ImageLoader());
        // Idling delivers the response for the first URL, which was already posted. The assert
        // below shows the view did not display it after the URL changed.
        shadowOf(getMainLooper()).idle();

        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
