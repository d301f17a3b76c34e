/*
 * Tests the lock-screen player against the real playback service. setUp opens a three-track queue
 * and waits for playback, then sends a screen-off broadcast. It builds LockScreenActivity from the
 * intent the app starts in response and waits until the title shows. Each test then works on the
 * shared `screen` and `controller` fields: the track display, seeking and lyrics, the player
 * buttons, the slide-to-close gesture and the exit broadcast. tearDown pauses and drops the
 * service so the next test binds a fresh one.
 */
package com.lormetia.music.activity;

import static com.lormetia.music.Screens.idOf;
import static com.lormetia.music.Screens.idle;
import static com.lormetia.music.Screens.playing;
import static com.lormetia.music.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lormetia.music.R;
import com.lormetia.music.Screens;
import com.lormetia.music.db.TalpaMediaProvider;
import com.lormetia.music.host.Host;
import com.lormetia.music.utils.MusicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The lock-screen player, started by the playback service when the screen turns off while a
 * sample track plays.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private Application app;
    private Activity screen;
    private ActivityController<LockScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered under this authority before the host or the service
        // queries it.
        Robolectric.setupContentProvider(TalpaMediaProvider.class, "com.lormetia.music");
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        MusicUtils.bindToService(app, null);
        idle();
        // Position 1 makes the second id, Midnight Sun, the current track; the wait at the end of
        // setUp relies on this.
        MusicUtils.service.open(new long[]{idOf("Aurora"), idOf("Midnight Sun"), idOf("Cobalt")}, 1, -5);
        waitUntil(() -> playing());

        // The screen-off broadcast is what makes the app start the lock screen. The idle lets the
        // receiver run, so the started intent is recorded before it is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The intent is taken from the shadow's started-activity queue, and the activity is built
        // from that same intent, so it gets the extras the app put in.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), start.getComponent().getClassName());
        controller = Robolectric.buildActivity(LockScreenActivity.class, start).setup();
        screen = controller.get();
        // The title is filled in asynchronously after setup, so the test waits for it instead of
        // asserting at once.
        waitUntil(() -> "Midnight Sun".equals(text(R.id.songName)));
    }

    @After
    public void tearDown() throws Exception {
        Screens.pauseAndDropService();
    }

    @Test
    public void showsTheTrackFollowsAndSeeksItsPositionAndShowsTheLyricLine() throws Exception {
        assertEquals("Ada Vale", text(R.id.songArtist));
        // 4:02 is 242000 ms, the total duration that the progress check further down divides by.
        assertEquals("4:02", text(R.id.tot_time));
        // The cover bitmap loads asynchronously, so the test waits for a drawable before checking
        // the blurred background.
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.songCover)).getDrawable() != null);
        assertTrue(screen.findViewById(R.id.mMoveView).getBackground() instanceof BitmapDrawable);
        SeekBar bar = screen.findViewById(R.id.seek_bar);

        // Advancing the main looper clock by 7 s lets the periodic position update run until the
        // elapsed time reads 0:07.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        waitUntil(() -> text(R.id.cur_time).equals("0:07"));
        // The bar runs from 0 to 1000. At 7000 ms the expected progress is 1000 * 7000 / 242000 =
        // 28 in integer maths, and the tolerance of 3 absorbs timing drift.
        assertEquals(1000 * MusicUtils.service.getPosition() / 242000, bar.getProgress(), 3);
        assertEquals("Long shadows on the snow", text(R.id.songLrc));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.songLrc).getVisibility());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // [00:12.80] is 12.8 s, so at 12.3 s (progress 51) the line before it still shows
        listener.onProgressChanged(bar, 51, true);
        assertEquals("Long shadows on the snow", text(R.id.songLrc));
        // The seek only happens inside a start/stop tracking pair. Progress 500 is half of 242000
        // ms, so the position must land near 121000 ms.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(500);
        listener.onStopTrackingTouch(bar);
        idle();
        assertEquals(121000, MusicUtils.service.getPosition(), 1000);

        // the lyric thread may still be parsing when the screen is destroyed
        String track = MusicUtils.service.getTrackPath();
        // The lyric path swaps everything after the last dot for "lrc", for example "Aurora.mp3"
        // becomes "Aurora.lrc". Calling parseLyric after destroy passes as long as it throws
        // nothing.
        controller.pause().stop().destroy();
        ((LockScreenActivity) screen).parseLyric(track.substring(0, track.lastIndexOf('.') + 1) + "lrc");
    }

    @Test
    public void prevPlayPauseAndNextDriveThePlayer() throws Exception {
        // The same button toggles playback: the first click pauses and the second resumes.
        screen.findViewById(R.id.btn_pause).performClick();
        assertFalse(playing());
        screen.findViewById(R.id.btn_pause).performClick();
        assertTrue(playing());

        // Next moves from Midnight Sun to Cobalt, and prev returns to Midnight Sun. Both titles
        // are awaited because the display updates asynchronously.
        screen.findViewById(R.id.btn_next).performClick();
        waitUntil(() -> "Cobalt".equals(text(R.id.songName)));
        assertEquals("Ben Okafor", text(R.id.songArtist));
        screen.findViewById(R.id.btn_prev).performClick();
        waitUntil(() -> "Midnight Sun".equals(text(R.id.songName)));
    }

    @Test
    public void aShortSlideSpringsBackAFarSlideCloses() {
        View row = screen.findViewById(R.id.mMoveView);
        View under = screen.findViewById(R.id.mUnderView);
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        // After 10 s of looper time the slide hint has hidden itself, so its reappearance below
        // can be observed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, screen.findViewById(R.id.slideHint).getVisibility());

        // A fifth of the screen width is too short to close. The row springs back to translation
        // 0, the hint shows again and the activity stays open, whereas half the width finishes it.
        slide(under, width / 5);
        assertEquals(0f, row.getTranslationX(), 0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.slideHint).getVisibility());
        assertFalse(screen.isFinishing());

        slide(under, width / 2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theExitBroadcastClosesIt() {
        // The exit intent goes through the local broadcast manager, not the system one; the idle
        // delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.lormetia.music.exit"));
        idle();
        assertTrue(screen.isFinishing());
    }

    // --- helpers ---

    private static void slide(View view, int dx) {
        // Sends one horizontal gesture at y = 300: down at x = 10, moves to the halfway point and
        // the end, then up, 100 ms apart. For dx = 64 the x values are 10, 42, 74 and 74. The
        // final 500 ms idle lets any spring-back animation finish before the test asserts.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx / 2f, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10 + dx, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10 + dx, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        // Delegates to Screens.text with this test's activity.
        return Screens.text(screen, id);
    }
}
