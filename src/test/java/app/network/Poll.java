/*
 * Drives Robolectric's main looper in 20 ms steps and sleeps the same real time between them, so
 * background threads can post their results while the test thread keeps running what they post.
 */
package app.network;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper and waits briefly until a condition holds (background work, the server).
 * The looper's clock moves on with the real time waited, so the screen's frames (and with them
 * the card transitions) run as on a device.
 */
public final class Poll {
    private static final long STEP_MS = 20;

    private Poll() {
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle step and before the deadline, so a condition
        // that turns true on the last step still passes; after 15 s without it the test fails with
        // the given label.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(STEP_MS);
        }
    }

    /** Runs the main looper while background work that posts to it settles. */
    public static void settle() throws InterruptedException {
        // Ten rounds give background work about 200 ms of real time; the final idle call then runs
        // whatever those rounds posted.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            Thread.sleep(STEP_MS);
        }
        ShadowLooper.idleMainLooper();
    }
}
