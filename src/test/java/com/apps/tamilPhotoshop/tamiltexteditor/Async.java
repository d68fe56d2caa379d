/*
 * Polls a condition on the test thread every 20 ms for up to 15 s, running due main-looper
 * messages before each check.
 */
package com.apps.tamilPhotoshop.tamiltexteditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waits for the app's background work (tasks on real threads posting back to the main looper).
 * Each round moves the looper clock on by the time it sleeps, so delayed messages fall due as they
 * would on a device (Picasso, for one, hands its decoded images to the screen 200 ms later).
 */
public final class Async {
    private Async() {}

    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // A null result counts as not yet; an exception from the condition ends the wait
                // as an AssertionError carrying the description.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        // Reached only when the deadline passed without the condition holding.
        fail("timed out waiting for " + what);
    }
}
