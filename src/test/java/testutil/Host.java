package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the Android host does between a test's steps: runs the main looper, and waits for the
 * AsyncTasks that run on real threads to post their results.
 */
public final class Host {
    private Host() {
    }

    public static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
