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

    private void waitForRequests(int count) throws InterruptedException {
        for (int i = 0; i < 200 && server.requests.size() < count; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        // the delivery is posted after the fetch; give it time to arrive, then run it
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void loadsTheImageOnceLaidOutScaledToTheView() throws Exception {
        view.setImageUrl(server.url("icon.png"), new ImageLoader());
        Thread.sleep(300);
        assertTrue("no request before the view has a size", server.requests.isEmpty());

        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        waitForRequests(1);

        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        assertEquals(32, drawable.getBitmap().getWidth());
        assertEquals(24, drawable.getBitmap().getHeight());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void showsTheErrorImageWhenTheLoadFails() throws Exception {
        view.setErrorImageResId(android.R.drawable.ic_delete);
        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        view.setImageUrl(server.url("missing.png"), new ImageLoader());
        waitForRequests(1);

        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dropsTheStaleRequestWhenTheUrlChanges() throws Exception {
        root.addView(view, new FrameLayout.LayoutParams(32, 32));
        shadowOf(getMainLooper()).idle();
        view.setImageUrl(server.url("icon.png"), new ImageLoader());
        view.setImageUrl(null, new ImageLoader());
        waitForRequests(1);

        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
