/*
 * Checks, in one test, where AppContext gets the application and the current activity from. The
 * same test covers name-based resource lookup and inflation through ResourceHelper, ScreenSize's
 * pixel dimensions, and how runOnMainThread hands work to the main looper.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.adx.mylibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Test
    public void findsActivityApplicationResourcesAndScreen() throws Exception {
        // forget what earlier tests in this JVM set, so both come from ActivityThread
        for (String name : new String[] {"currentActivity", "application"}) {
            Field field = AppContext.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the target object is null; each is set back to null.
            field.set(null, null);
        }
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is only built here, never passed to setCurrentActivity, so AppContext has
        // to find it by itself.
        assertSame(activity, AppContext.getCurrentActivity());

        // Looking up the type and name must give the same id as the generated R constant.
        assertEquals(R.layout.act_tx_down_layout, ResourceHelper.getResourceId("layout", "act_tx_down_layout"));
        View layout = ResourceHelper.inflateLayout("act_tx_down_layout");
        assertEquals(R.id.shut, ResourceHelper.findViewByName(layout, "shut").getId());
        // An unknown layout name gives null instead of throwing.
        assertNull(ResourceHelper.inflateLayout("no_such_layout"));

        ScreenSize size = new ScreenSize(activity);
        // ScreenSize must report the activity's display metrics unchanged.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, size.getHeight());

        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // The call is made from a worker thread so that the thread the task finally runs on can be
        // compared.
        Thread worker = new Thread(() -> AppContext.runOnMainThread(() -> ranOn.set(Thread.currentThread())));
        worker.start();
        worker.join();
        // Even after join the task has not run: it was posted rather than run on the calling
        // thread, and Robolectric's paused main looper holds it.
        assertNull(ranOn.get());
        shadowOf(getMainLooper()).idle();
        // Once the looper is idled, the task has run, and it ran on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }
}
