package com.pelnotra.yomobads.util;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Runs the paused main looper, with its clock, until the condition holds (20 s at most). */
final class MainLoop {

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }
}
