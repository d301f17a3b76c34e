/*
 * Checks that starting a PeriodicTimer twice leaves one tick per interval and one finish. The
 * listener counts into fields, and the main looper's clock is advanced by hand.
 */
package com.lormetia.music.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PeriodicTimerTest {

    /**
     * These are fields rather than locals so that the anonymous listener can change them.
     */
    private int ticks;
    private int finishes;

    /** Settings restarts the countdown on every resume: that must not add a second tick chain. */
    @Test
    public void restartKeepsOneTickPerInterval() {
        PeriodicTimer timer = PeriodicTimer.configure(5000, 1000, new PeriodicTimer.TimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks++;
            }

            @Override
            public void onFinished() {
                finishes++;
            }
        });
        timer.start();
        // If this second start added a second tick chain, the count checked below would be 6
        // instead of 3.
        timer.start();
        // This runs whatever start posted for time zero. The counter is then reset so that only
        // ticks in the next 3000 ms are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ticks = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // 3000 ms at a 1000 ms interval gives 3 ticks.
        assertEquals(3, ticks);
        // After another 3000 ms, 6000 ms have passed, which is beyond the 5000 ms total, so
        // onFinished must have run exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, finishes);
    }
}
