package mobi.oneway.sdk.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's code on the main thread or on its background threads.
 */
public class ThreadUtils {
    /**
     * Two threads are shared by all delayed background work; once both are busy, a long task holds
     * back the others.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs synchronously here, so the caller's next line already sees the task's effects.
            task.run();
        } else {
            post(task);
        }
    }

    public static void post(Runnable task) {
        // Always queues, even when called on the main thread, so the task runs after the current
        // message.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /**
     * Runs the task on a background thread after delayMillis.
     */
    public static void execute(Runnable task, long delayMillis) {
        // A delay of 0 runs the task as soon as a thread is free.
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
