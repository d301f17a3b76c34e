/*
 * Plays the sample media store through MusicUtils against a MediaPlaybackService that Robolectric
 * creates and binds. It checks the current track and list, the broadcasts, recent-played rows, the
 * lock screen on screen-off, the player handed to the equalizer, size, duration and ignored-folder
 * filtering, and the sleep-timer jobs. setUp clears rows left by earlier tests, binds the service
 * and records its meta and play-state broadcasts. The helpers read the song list, preferences,
 * history dates and the equalizer's player as the assertions need them.
 */
package com.lormetia.music.service;

import static com.lormetia.music.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.host.Host;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Playback as the screens drive it: MusicUtils' calls on the service bound through
 * MusicUtils.bindToService, over the host's media store with its sample tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    /**
     * Holds the action names of every meta or play-state broadcast in arrival order; it is cleared
     * before a step whose count matters.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // The app's database outlives a test (its helper is a process-wide singleton).
        app.getContentResolver().delete(MusicQueryUtils.IGNORED_FOLDERS_URI, null, null);
        app.getContentResolver().delete(MusicQueryUtils.RECENT_PLAYED_URI, null, null);
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        // Registering the created service's binder first makes the bindService call inside
        // MusicUtils.bindToService connect to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), controller.get().onBind(new Intent()));
        assertNotNull(MusicUtils.bindToService(app, null));
        // The connection callback is delivered through the main looper, so MusicUtils.service is
        // only set after this idle.
        idle();
        IntentFilter filter = new IntentFilter(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // MusicUtils.service is static, so clearing it keeps this test's binder from reaching the
        // next test.
        MusicUtils.service = null;
    }

    /** The songs list as the library screens load it. */
    private ArrayList<MusicItem> songs() {
        // Ordered by _id, so a list position picks the same track on every call.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MusicQueryUtils.SONG_PROJECTION, MusicQueryUtils.buildFilterSelection(false), null, "_id");
        ArrayList<MusicItem> items = new ArrayList<>(MusicQueryUtils.parseCursor(1, c));
        c.close();
        return items;
    }

    @Test
    public void listPlaysFromChosenTrackAndControlsFollow() throws Exception {
        ArrayList<MusicItem> items = songs();
        assertEquals(10, items.size());
        // Starts at position 2 in a list with id -5; each item's timestamp is compared below with
        // the service's audio id.
        MusicUtils.playSongs(app, items, 2, -5);
        idle();
        IMediaPlaybackService s = MusicUtils.service;
        assertTrue(s.isPlaying());
        assertEquals(items.get(2).timestamp, s.getCurrentAudioId());
        assertEquals("Midnight Sun", s.getTrackName());
        assertEquals(-5, s.getPlayingListId());
        // Durations are in milliseconds: 242000 is 4 min 2 s.
        assertEquals(242000, s.getDuration());
        assertTrue(broadcasts.contains(MediaPlaybackService.META_CHANGED));
        assertTrue(broadcasts.contains(MediaPlaybackService.PLAYSTATE_CHANGED));
        // The current id is also written to preferences under cur_music_id, and the play adds a
        // recent-played row.
        assertEquals(items.get(2).timestamp, curMusicId());
        assertTrue(historyDate(items.get(2).timestamp) > 0);

        s.next();
        assertEquals("Snowfall", s.getTrackName());
        assertEquals(items.get(3).timestamp, curMusicId());
        // Jumping to position 0 in list -5 makes the first item current, so prev and next are
        // checked from that position.
        MusicUtils.playSongAt(app, 0, -5);
        assertEquals(items.get(0).timestamp, s.getCurrentAudioId());
        s.prev();
        assertEquals("Bell Jingle", s.getTrackName());
        s.next();
        assertEquals("Aurora", s.getTrackName());

        idle();
        // Pending work is flushed first and the list cleared, so only what pause sends is counted:
        // exactly one play-state change.
        broadcasts.clear();
        s.pause();
        idle();
        assertFalse(s.isPlaying());
        assertEquals(1, broadcasts.size());
        assertEquals(MediaPlaybackService.PLAYSTATE_CHANGED, broadcasts.get(0));
        // Screen-off while paused must not open the lock screen. After play it must, with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
        // non-activity context.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        s.play();
        assertTrue(s.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lormetia.music.activity.LockScreenActivity", lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        s.seek(30000);
        idle();
        assertEquals(30000, s.getPosition());
    }

    @Test
    public void replayMovesHistoryRowAndEachPlayerReachesEqualizer() throws Exception {
        ArrayList<MusicItem> items = songs();
        MusicUtils.playAll(app, items, 0, 1);
        MediaPlayer first = attachedPlayer();
        assertTrue(first.isPlaying());
        // Item 0's first play date, compared after the track is replayed.
        long firstPlayed = historyDate(items.get(0).timestamp);

        MusicUtils.service.next();
        MediaPlayer second = attachedPlayer();
        // Moving to the next track hands the equalizer a new MediaPlayer rather than the old one.
        assertNotSame(first, second);
        assertTrue(second.isPlaying());
        // 187000 ms, 3 min 7 s, is item 1's length.
        assertEquals(187000, second.getDuration());

        // The short pause keeps the replay's date_play from tying the value item 1 was just given.
        Thread.sleep(5);
        MusicUtils.service.prev();
        // Replaying item 0 updates its existing row's date, so it is now newer than item 1's.
        assertTrue(historyDate(items.get(0).timestamp) > historyDate(items.get(1).timestamp));
        assertTrue(historyDate(items.get(1).timestamp) >= firstPlayed);
    }

    @Test
    public void ignoredFolderAndFiltersKeepSongsOutOfLists() {
        // Small (300 KB) but long; the sample's Bell Jingle is small and short.
        ContentValues ring = new ContentValues();
        ring.put("_data", new File(Environment.getExternalStorageDirectory(), "Download/Ring.mp3").getPath());
        ring.put("title", "Ring");
        ring.put("duration", 90000);
        ring.put("_size", 300000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ring);
        assertEquals(11, songs().size());

        // With the size filter on, Ring and the small Bell Jingle both drop out: 11 becomes 9.
        MusicEngine.getInstance().getPreferences().edit().putInt("is_filter_music_size", 1).apply();
        assertEquals(9, songs().size());
        // Size off (-1) and duration on: Ring is 90 s long and stays, and only the short Bell
        // Jingle goes, so the count is 10.
        MusicEngine.getInstance().getPreferences().edit().putInt("is_filter_music_size", -1)
                .putInt("is_filter_music_duraction", 1).apply();
        assertEquals(10, songs().size());
        // Search applies the duration filter too, so Bell finds nothing.
        assertEquals(0, MusicQueryUtils.querySongs(app, "Bell").size());

        ArrayList<String> folders = new ArrayList<>();
        folders.add(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour").getPath());
        // The call returns the number of folders newly added: 1 the first time, then 0 for the
        // duplicate.
        assertEquals(1, MusicQueryUtils.addIgnoredFolders(app, folders));
        assertEquals(0, MusicQueryUtils.addIgnoredFolders(app, folders));
        // The Blue Hour tracks leave the list with the duration filter still on: 10 becomes 7.
        assertEquals(7, songs().size());
        for (MusicItem item : songs()) {
            assertFalse(item.filePath, item.filePath.contains("/Blue Hour/"));
        }
        // Search reflects the same exclusions: Cobalt is gone while Aurora is still found.
        assertEquals(0, MusicQueryUtils.querySongs(app, "Cobalt").size());
        assertEquals(1, MusicQueryUtils.querySongs(app, "Aurora").size());
    }

    @Test
    public void sleepTimerJobStopsPlaybackAndSendsExit() throws Exception {
        MusicUtils.playAll(app, songs(), 4, -5);
        assertTrue(MusicUtils.service.isPlaying());
        final List<String> exits = new ArrayList<>();
        // The exit signal is a local broadcast, so it needs a LocalBroadcastManager receiver
        // rather than the app-wide one from setUp.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exits.add(intent.getAction());
            }
        }, new IntentFilter("com.lormetia.music.exit"));
        // Set to 3 so the timer job's reset to 0 can be seen.
        MusicEngine.getInstance().getPreferences().edit().putInt("timeCloseIndex", 3).apply();

        // The idle close leaves a playing song alone.
        runJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
        assertTrue(MusicUtils.service.isPlaying());
        assertTrue(exits.isEmpty());

        runJob(JobSchedulerService.CLOSE_TIMER_JOB);
        idle();
        assertFalse(MusicUtils.service.isPlaying());
        assertEquals(1, exits.size());
        assertEquals(0, MusicEngine.getInstance().getPreferences().getInt("timeCloseIndex", -1));
    }

    /** Runs the job as the system does and hands its start command to the running service. */
    private void runJob(int jobId) {
        // A fresh job service each time; the job reports by starting the playback service with a
        // command intent.
        JobSchedulerService jobs = Robolectric.buildService(JobSchedulerService.class).create().get();
        // JobParameters built directly, carrying only the job id.
        jobs.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        Intent command = shadowOf(app).getNextStartedService();
        // Started-service intents without an action are skipped until the job's command appears.
        while (command != null && command.getAction() == null) {
            command = shadowOf(app).getNextStartedService();
        }
        assertNotNull(command);
        // Robolectric only records startService, so the command is replayed on the bound instance
        // with flags 0 and start id 1.
        controller.withIntent(command).startCommand(0, 1);
    }

    private long curMusicId() {
        return MusicEngine.getInstance().getPreferences().getLong("cur_music_id", -1);
    }

    /**
     * Returns date_play of the recent-played row whose _id is the audio id, or -1 when there is no
     * such row.
     */
    private long historyDate(long audioId) {
        Cursor c = app.getContentResolver().query(MusicQueryUtils.RECENT_PLAYED_URI, null, "_id = ?",
                new String[]{String.valueOf(audioId)}, null);
        try {
            return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("date_play")) : -1;
        } finally {
            c.close();
        }
    }

    /** The player that the equalizer holds, once the engine's pool has handed it over. */
    private static MediaPlayer attachedPlayer() throws Exception {
        ThreadPoolExecutor executor = MusicEngine.getInstance().getExecutor();
        // Waits at most 5 seconds for the pool's completed count to reach its task count, then
        // reads the field whatever the state.
        long end = System.currentTimeMillis() + 5000;
        while (executor.getCompletedTaskCount() < executor.getTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The equalizer keeps the player in a private field, read here by reflection.
        Field field = EqualizerManager.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(EqualizerManager.getInstance());
    }
}
