/*
 * Drives the home screen and the now-playing screen through Robolectric over the host's media
 * store and sample tracks. The tests cover the home counts, navigation, playlist creation, the
 * mini-player controls, lyrics, audio opened with a view intent, the update prompt and the player
 * banner. Each test installs the host in setUp and mostly starts the home screen with launch,
 * which runs the activity's setup, gives it window focus and then settles. Work handed to the
 * database thread, the engine or the service is finished only by settle or by idling the main
 * looper for a span, so most assertions follow one of them. The static MusicUtils.service is
 * cleared after each test.
 */
package com.lormetia.music.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lormetia.music.MusicApplication;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.Screens;
import com.lormetia.music.host.Host;
import com.lormetia.music.service.JobSchedulerService;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.LyricView;
import com.lormetia.music.view.MusicPlayPanel;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lormetia.music.Screens.click;
import static com.lormetia.music.Screens.count;
import static com.lormetia.music.Screens.find;
import static com.lormetia.music.Screens.insert;
import static com.lormetia.music.Screens.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, its mini player and the now-playing screen, started as the launcher starts
 * them, over the host's media store with the sample tracks and the real playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set afresh in setUp for each test; used for intents, strings, the content resolver and
     * system services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        // Points the remote config stub at the sample JSON file, which the player banner test
        // depends on.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, new File("stubs/sample/remote_config.json").getAbsolutePath());
        // A static flag outlives a single test, so it is reset here to keep an ad dismissed in one
        // test from hiding banners in the next.
        MusicApplication.adDismissed = false;
    }

    @After
    public void tearDown() {
        // The static service reference would otherwise still point at the previous test's service
        // when the next test starts.
        MusicUtils.service = null;
    }

    @Test
    public void launchShowsCountsAndPlaylistGrid() throws Exception {
        // One favourite (audio 2 in playlist 1) and two recent plays, so the home counts below
        // read 1 and 2; the 10 recent additions are the ten sample tracks.
        insert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, "audio_id", 2, "playlist_id", 1);
        insert(MusicQueryUtils.RECENT_PLAYED_URI, "_id", 4, "date_play", 1);
        insert(MusicQueryUtils.RECENT_PLAYED_URI, "_id", 5, "date_play", 2);
        MusicUtils.createPlaylist(app, "Road trip");

        MainActivity home = launch(new Intent(app, MainActivity.class)).get();

        assertEquals("1 songs", text(home, R.id.my_favorite_num));
        assertEquals("10 songs", text(home, R.id.recent_add_num_total));
        assertEquals("2 songs", text(home, R.id.play_history_num));
        GridView grid = home.findViewById(R.id.song_grid);
        // The grid holds only the created playlist, not the favourites list that received the
        // member above.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Road trip", ((TextView) grid.getChildAt(0).findViewById(R.id.playlist_name)).getText().toString());

        // A playlist added meanwhile reaches the adapter only on the main thread, as the grid is told.
        MusicUtils.createPlaylist(app, "Late show");
        // For about a second of real time (100 sleeps of 10 ms) the grid's own count must match
        // its adapter's at every check, so the adapter must not change before the grid is told.
        Screens.idle();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            assertEquals(grid.getCount(), grid.getAdapter().getCount());
        }
        // Only after settling does the new playlist show, bringing the grid to 2.
        settle();
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void refusedPermissionOrFullStorageEndsTheLaunch() {
        // With the permission denied, a denied result for request code 1 ends the launch.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(home.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The data directory reports 1000 blocks with 1 free and 1 available, so the next launch
        // finishes with the low-storage toast even though the permission is granted.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1, 1);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(app.getString(R.string.toast_main_no_available_data_size), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenTheirScreens() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        MainActivity home = controller.get();
        // Each pair is a view id and the "type" extra the list screen should receive: artists 0,
        // tracks 1, folders 3.
        int[][] entries = {{R.id.main_artist_enter, 0}, {R.id.main_track_enter, 1}, {R.id.main_folder_enter, 3}};
        for (int[] entry : entries) {
            home.findViewById(entry[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(MusicCommonActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(entry[1], next.getIntExtra("type", -1));
        }
        // Each pair is a card id and the "id" extra the song list should receive; the test expects
        // 1 for favourites, -6 for recent additions and -2 for play history.
        long[][] cards = {{R.id.main_my_favorite_card, 1}, {R.id.main_recent_add_card, -6}, {R.id.main_play_history_card, -2}};
        for (long[] card : cards) {
            home.findViewById((int) card[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(card[1], next.getLongExtra("id", 0));
            // Each card is clicked after the home screen has been paused and resumed once more.
            controller.pause().resume();
        }
        home.findViewById(R.id.search_edit).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPlaylistTakesAGoodNameUnderTheCap() {
        MainActivity home = launch(new Intent(app, MainActivity.class)).get();

        // Confirming with an empty name creates no playlist and opens no screen.
        home.findViewById(R.id.new_play_list).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, app.getString(android.R.string.ok));
        assertEquals(0, playlistCount());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.new_play_list).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Leading and trailing spaces are trimmed: "  Road trip " is stored and passed on as "Road
        // trip".
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("  Road trip ");
        click(dialog, app.getString(android.R.string.ok));
        assertEquals(1, playlistCount());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Road trip", next.getStringExtra("title"));

        // 23 more lists bring the total to 24, so another tap shows no new dialog (the latest is
        // still the same object), only the over-limit toast, and the count stays 24.
        for (int i = 1; i < 24; i++) {
            MusicUtils.createPlaylist(app, "List " + i);
        }
        settle();
        Dialog last = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.new_play_list).performClick();
        assertTrue(last == ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.toast_over_play_num), ShadowToast.getTextOfLatestToast());
        assertEquals(24, playlistCount());
    }

    @Test
    public void miniPlayerShowsTheSongAndPlaysPausesAndSkips() throws Exception {
        MainActivity home = launch(new Intent(app, MainActivity.class)).get();
        // Queues tracks 1 and 2 starting at index 0, so "Aurora" plays first and next moves to
        // "Polar Night".
        MusicUtils.playAll(app, new long[]{1, 2}, 0, false, -5L);
        settle();
        // The mini player is the grandparent of the bottom_panel view.
        MusicPlayPanel panel = (MusicPlayPanel) home.findViewById(R.id.bottom_panel).getParent().getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Aurora", panel.musicTitle.getText().toString());
        assertNotNull(panel.albumImg.getDrawable());

        // The play button toggles straight away: the first tap pauses and the second resumes, with
        // no settle in between.
        panel.playBtn.performClick();
        assertFalse(MusicUtils.service.isPlaying());
        panel.playBtn.performClick();
        assertTrue(MusicUtils.service.isPlaying());
        panel.nextBtn.performClick();
        settle();
        assertEquals("Polar Night", panel.musicTitle.getText().toString());
    }

    @Test
    public void backFromAListKeepsTheServiceAndLeavingPausedSetsTheIdleClose() throws Exception {
        ActivityController<MainActivity> home = launch(new Intent(app, MainActivity.class));
        // Mimics a device going from home to the track list: home pauses, the list runs its setup,
        // then home stops.
        home.pause();
        ActivityController<MusicCommonActivity> list = Robolectric.buildActivity(MusicCommonActivity.class,
                new Intent(app, MusicCommonActivity.class).putExtra("type", 1)).setup();
        home.stop();
        settle();
        list.get().findViewById(R.id.btnPlayAll).performClick();
        settle();
        assertTrue(MusicUtils.service.isPlaying());

        // Returning home: the list pauses, home restarts and resumes, then the list is destroyed;
        // the service must still be bound afterwards.
        list.get().onBackPressed();
        list.pause();
        home.restart().start().resume();
        list.stop().destroy();
        settle();
        assertNotNull(MusicUtils.service);
        MusicPlayPanel panel = (MusicPlayPanel) home.get().findViewById(R.id.bottom_panel).getParent().getParent();
        panel.playBtn.performClick();
        assertFalse(MusicUtils.service.isPlaying());

        // Leaving home while playback is paused schedules the close job with a minimum latency of
        // 20 × 60000 = 1,200,000 ms, or 20 minutes.
        home.pause().stop();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
        assertEquals(20 * 60000L, job.getMinLatencyMillis());
    }

    @Test
    public void nowPlayingShowsTheSongItsFavouriteAndLyric() throws Exception {
        ActivityController<MainActivity> homeController = launch(new Intent(app, MainActivity.class));
        MainActivity home = homeController.get();
        MusicUtils.playAll(app, new long[]{3}, 0, false, -5L);
        settle();
        MusicPlayPanel panel = (MusicPlayPanel) home.findViewById(R.id.bottom_panel).getParent().getParent();
        // Tapping the bottom panel opens the now-playing screen; that intent is then started by
        // hand, as Robolectric does not launch it.
        panel.findViewById(R.id.bottom_panel).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<MediaPlaybackActivity> controller = Robolectric.buildActivity(MediaPlaybackActivity.class, open).setup();
        MediaPlaybackActivity player = controller.get();
        settle();
        assertEquals("Midnight Sun", text(player, R.id.music_title));

        // The favourite icon toggles, and the home screen's favourite count follows: 1 after the
        // first tap, 0 after the second.
        player.findViewById(R.id.favorite_icon).performClick();
        settle();
        assertEquals("1 songs", text(home, R.id.my_favorite_num));
        player.findViewById(R.id.favorite_icon).performClick();
        settle();
        assertEquals("0 songs", text(home, R.id.my_favorite_num));

        // At 13000 ms into "Midnight Sun", the lyric view shown after tapping the card is expected
        // at line index 2.
        MusicUtils.service.seek(13000);
        player.findViewById(R.id.cardView).performClick();
        settle();
        LyricView lyric = player.findViewById(R.id.lyric_view);
        assertEquals(View.VISIBLE, player.findViewById(R.id.lrcCardViewContent).getVisibility());
        assertEquals(2, field(lyric, "currentLine"));

        // Back while the lyric is shown is taken by the screen, which stays open and shows the
        // card again.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        settle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.cardView).getVisibility());
    }

    @Test
    public void lyricWithoutByteOrderMarkInGbkShowsItsText() throws Exception {
        File lrc = new File(Environment.getExternalStorageDirectory(), "Music/Northern Lights/Aurora.lrc");
        // The lyric file is written in GBK with no byte order mark; the player must still read it
        // and show the same text as one line.
        Files.write(lrc.toPath(), "[00:01.00]\u5317\u6781\u5149\n".getBytes("GBK"));
        launch(new Intent(app, MainActivity.class));
        MusicUtils.playAll(app, new long[]{1}, 0, false, -5L);
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        settle();
        // The parsed lines are read through reflection, from the private lineTexts field of
        // LyricView.
        Field lines = LyricView.class.getDeclaredField("lineTexts");
        lines.setAccessible(true);
        assertEquals("[\u5317\u6781\u5149]", lines.get(player.findViewById(R.id.lyric_view)).toString());
    }

    @Test
    public void audioHandedInWithViewPlays() throws Exception {
        File track = new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour/Cobalt.mp3");
        // A view intent for a file that is already in the store makes the launch itself start
        // playing that track.
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(track), "audio/mpeg")
                .setClass(app, MainActivity.class));
        assertTrue(MusicUtils.service.isPlaying());
        assertEquals("Cobalt", MusicUtils.service.getTrackName());
    }

    @Test
    public void audioThatTheStoreLacksIsAddedWhileRunningAndPlaysForItsLength() throws Exception {
        ActivityController<MainActivity> home = launch(new Intent(app, MainActivity.class));
        File file = new File(Environment.getExternalStorageDirectory(), "Download/Rita Vale - Night Ferry.mp3");
        file.getParentFile().mkdirs();
        // 600 × 1024 = 614400 zero bytes; the expected 38400 ms equals 614400 bytes at 16000 bytes
        // a second.
        Files.write(file.toPath(), new byte[600 * 1024]);
        home.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg"));
        settle();
        // Fifteen seconds of playback, so the position is checked against 15000 ms with a 3000 ms
        // margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Title and artist come from the file name "Rita Vale - Night Ferry", split at " - ".
        assertEquals("Night Ferry", MusicUtils.service.getTrackName());
        assertEquals("Rita Vale", MusicUtils.service.getArtistName());
        assertEquals(38400, MusicUtils.service.getDuration());
        assertTrue(MusicUtils.service.isPlaying());
        assertEquals(15000, MusicUtils.service.getPosition(), 3000);

        // A file whose new row the store drops at once is told unsupported, not looked up without end.
        File lost = new File(file.getParentFile(), "Lost.mp3");
        Files.write(lost.toPath(), new byte[1600]);
        // Every change to the audio table deletes the new file's row again, so the lookup for
        // "Lost.mp3" never finds it.
        app.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{lost.getAbsolutePath()});
            }
        });
        home.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(lost), "audio/mpeg"));
        settle();
        assertEquals(app.getString(R.string.toast_main_no_support_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatePromptShowsOnce() {
        launch(new Intent(app, MainActivity.class));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.dialog_update_tip_title), shadowOf(prompt).getTitle().toString());
        prompt.dismiss();

        // A second launch shows no new prompt; the latest dialog is still the dismissed one.
        launch(new Intent(app, MainActivity.class));
        assertTrue(prompt == ShadowDialog.getLatestDialog());
    }

    @Test
    public void playerBannerShowsAndClosesWhenTheConfigTurnsItOn() throws Exception {
        launch(new Intent(app, MainActivity.class));
        // Networked before (ad_value_time 0 allows a request at once), but not now: the first
        // request finds no network and does nothing, and the next track may request again.
        MusicEngine.getInstance().getPreferences().edit().putLong("first_networking_time", 1).commit();
        // The active network is saved so it can be restored after the first track.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MusicUtils.playAll(app, new long[]{1, 2, 3}, 0, false, -5L);
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        settle();
        View banner = player.findViewById(R.id.ad_layout);
        // After 31 s with no network the banner stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        // With the network back, the next track's banner is visible at 28 s and hidden again 4 s
        // later, at 32 s.
        MusicUtils.service.next();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, banner.getVisibility());

        // The next track's banner takes the place of this one.
        MusicUtils.service.next();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        // After a third track and 28 s, the ad container holds exactly one child: the new banner
        // replaced the old one.
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.ad_view_layout)).getChildCount());
    }

    /**
     * Runs the full setup, tells the activity it has window focus, then settles before returning
     * the controller.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        settle();
        return controller;
    }

    /** Lets the db thread, the engine's executor and the main looper finish what they were handed. */
    private static void settle() {
        Screens.settle(25);
    }

    /**
     * Counts only playlists with delete_able=1; the favourites list is not counted.
     */
    private int playlistCount() {
        return count(MusicQueryUtils.PLAYLIST_URI, "delete_able=1");
    }

    /**
     * Reads a private int field through reflection; getDeclaredField searches only the runtime
     * class itself, so the field must be declared there and not on a superclass.
     */
    private static int field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }
}
