/*
 * Runs one countdown at a time on a Handler. start sets an end time and posts a tick message, and
 * each tick reports the time left and posts the next tick until the end is reached, when
 * onFinished is called. Delay, interval and listener are static and set through configure, which
 * always returns the single shared instance. start, stop and the tick handling all lock that
 * instance, so a stop takes effect before any later tick runs.
 */
package com.lormetia.music.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.lormetia.music.MusicEngine;

public class PeriodicTimer {
    private static long tickInterval;
    private static long delay;
    private long finishTime;
    private static TimerListener listener;
    private static PeriodicTimer instance;
    private boolean stopped = false;

    public interface TimerListener {
        void onTick(long millisUntilFinished);

        void onFinished();
    }

    private PeriodicTimer() {
    }

    /**
     * Overwrites the settings of a timer already configured; a running countdown keeps its end
     * time but uses the new interval and listener from its next tick.
     */
    public static PeriodicTimer configure(long delay, long tickInterval,
                                          TimerListener listener) {
        if (instance == null) {
            instance = new PeriodicTimer();
        }
        PeriodicTimer.tickInterval = tickInterval;
        PeriodicTimer.delay = delay;
        PeriodicTimer.listener = listener;
        return instance;
    }

    /**
     * Takes effect at the next start, since the end time is computed there.
     */
    public void setDelay(long delay) {
        PeriodicTimer.delay = delay;
    }

    /**
     * Built along with the instance, so it runs on the looper of the thread that first calls
     * configure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    synchronized (PeriodicTimer.this) {
                        if (stopped) {
                            break;
                        } else {
                            final long millisLeft = finishTime
                                    - SystemClock.elapsedRealtime();
                            if (millisLeft <= 0) {
                                if (listener != null) {
                                    listener.onFinished();
                                    // On M and older, finishing also posts a message that resets
                                    // the engine's lifecycle tracker, and this happens only when a
                                    // listener is set.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                        sendEmptyMessage(2);
                                    }
                                }
                            } else {
                                long lastTickStart = SystemClock.elapsedRealtime();
                                if (listener != null) {
                                    listener.onTick(millisLeft);
                                }
                                long delay;
                                // The next tick is moved earlier by the time onTick took. Example:
                                // interval 1000 and a 30 ms onTick give 970; with 400 ms left the
                                // wait is 370; an onTick of 2500 ms gives -1500, raised by whole
                                // intervals to 500.
                                long lastTickDuration = SystemClock.elapsedRealtime()
                                        - lastTickStart;
                                if (millisLeft < tickInterval) {
                                    delay = millisLeft - lastTickDuration;
                                    if (delay < 0) {
                                        delay = 0;
                                    }
                                } else {
                                    delay = tickInterval - lastTickDuration;
                                    while (delay < 0)
                                        delay += tickInterval;
                                }
                                sendMessageDelayed(obtainMessage(1), delay);
                            }
                            break;
                        }
                    }
                case 2:
                    MusicEngine.getInstance().getLifecycleTracker().reset();
                    break;
            }
        }
    };

    /**
     * Stop timers immediately
     */
    public final synchronized void stop() {
        stopped = true;
        handler.removeMessages(1);
    }

    /**
     * Start the timers..
     */
    public final synchronized PeriodicTimer start() {
        stopped = false;
        // A restart replaces a running tick chain instead of adding a second one.
        handler.removeMessages(1);
        if (delay <= 0) {
            // No delay: finish right away.
            if (listener != null) {
                listener.onFinished();
            }
        } else {
            finishTime = SystemClock.elapsedRealtime() + delay;
            handler.sendMessage(handler.obtainMessage(1));
        }
        return this;
    }

    /**
     * Ticks keep running without callbacks, and no reset message is posted when the countdown
     * ends.
     */
    public void clearListener() {
        listener = null;
    }
}
