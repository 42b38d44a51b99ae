package support;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Runs the paused main looper, its clock moving with real time, until a condition holds. */
public final class MainLoop {

    /** Waits twenty seconds at most; answers the condition. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 20000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        // Each pass moves the looper clock 50 ms and sleeps 50 ms so other threads get real time
        // too; 20000 ms allows at most 400 passes.
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs the tasks that are due before the final check.
        shadowOf(getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
