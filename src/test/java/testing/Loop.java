/*
 * Both methods alternate runs of the pending main-looper tasks with 20 ms sleeps, so work
 * finishing on other threads can post back, and both end with one more run when they return.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while other threads (sockets, Retrofit, Glide) answer. */
public final class Loop {
    private Loop() {
    }

    public static void idle(long millis) {
        // For example, idle(300) makes 15 rounds of about 20 ms each, plus the final run.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds; fails after the given time. */
    public static void until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
