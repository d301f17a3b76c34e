/*
 * Tests the song-list screen and the song picker with the host's sample tracks. The class-wide
 * qualifiers make the screen tall enough for a whole list to lay out as child rows; one test
 * overrides them with a short screen so the list can scroll. setUp registers the provider,
 * installs the host and points remote config at the sample file. Each test builds an intent with
 * list(), where the tests pass id 1 and type 1 for favourites, id -6 and type 2 for recently
 * added, id -2 and type 3 for history, and a playlist id with type 4 for a custom list. open()
 * then waits until the count shows. Rows are read through titles() and row(), and tearDown pauses
 * and drops the service.
 */
package com.lormetia.music.activity;

import static com.lormetia.music.Screens.clickInDialog;
import static com.lormetia.music.Screens.count;
import static com.lormetia.music.Screens.currentSong;
import static com.lormetia.music.Screens.find;
import static com.lormetia.music.Screens.firstLong;
import static com.lormetia.music.Screens.idOf;
import static com.lormetia.music.Screens.idle;
import static com.lormetia.music.Screens.insert;
import static com.lormetia.music.Screens.members;
import static com.lormetia.music.Screens.menuItem;
import static com.lormetia.music.Screens.queue;
import static com.lormetia.music.Screens.text;
import static com.lormetia.music.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lormetia.music.MusicApplication;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.Screens;
import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.db.TalpaMediaProvider;
import com.lormetia.music.host.Host;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song lists opened from the home screen (favourites, recently added, history, a custom
 * playlist) and the song picker, with the host's sample tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SongListsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TalpaMediaProvider.class, "com.lormetia.music");
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, new File("stubs/sample/remote_config.json").getAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        Screens.pauseAndDropService();
    }

    @Test
    public void favouritesListTheMarkedSongsAndRemovingOneDropsItFromTheListAndTheQueue() throws Exception {
        // The songs are added as Cobalt, Aurora, Indigo and listed as Indigo, Aurora, Cobalt, so
        // the most recently added comes first.
        MusicUtils.addToPlaylist(app, 1, idOf("Cobalt"));
        MusicUtils.addToPlaylist(app, 1, idOf("Aurora"));
        MusicUtils.addToPlaylist(app, 1, idOf("Indigo"));
        Activity screen = open(list(1, 1, null)).get();
        assertEquals(Arrays.asList("Indigo", "Aurora", "Cobalt"), titles(screen));
        assertEquals("3 songs", text(screen, R.id.tvCount));

        // Tapping a favourite plays it with the favourites list id 1 as the playing list.
        row(screen, "Aurora").performClick();
        waitUntil(() -> currentSong() == idOf("Aurora"));
        assertEquals(1, MusicUtils.service.getPlayingListId());

        // Removing without the file checkbox drops the song from the list, the playlist members
        // and the queue, but leaves the file on storage.
        removeByMenu(screen, "Aurora", false);
        waitUntil(() -> titles(screen).size() == 2 && members(1).size() == 2 && queue().length == 2);
        assertEquals(Arrays.asList(idOf("Cobalt"), idOf("Indigo")), members(1));
        assertEquals("2 songs", text(screen, R.id.tvCount));
        assertFalse(Arrays.toString(queue()).contains(String.valueOf(idOf("Aurora"))));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/Northern Lights/Aurora.mp3").exists());

        // With the checkbox set, the media row is gone, so idOf returns -1, and the file is
        // deleted.
        removeByMenu(screen, "Cobalt", true);
        waitUntil(() -> idOf("Cobalt") == -1 && titles(screen).size() == 1);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour/Cobalt.mp3").exists());
    }

    @Test
    public void recentlyAddedIsNewestFirstWithTheDividerAtTheFirstSongOlderThanTheLastVisit() throws Exception {
        // The last visit is set to City Lines' own date_added. City Lines, equal to that time,
        // gets no divider, and Slate Rain, the first strictly older song, gets it.
        long cityLinesAdded = longOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "date_added", "City Lines");
        MusicEngine.getInstance().getPreferences().edit().putLong("last_recent_add_time", cityLinesAdded).commit();
        Activity screen = open(list(-6, 2, null)).get();
        assertEquals(Arrays.asList("Bell Jingle", "Night Tram", "City Lines", "Slate Rain", "Indigo", "Cobalt",
                "Snowfall", "Midnight Sun", "Polar Night", "Aurora"), titles(screen));
        List<String> withDivider = new ArrayList<>();
        RecyclerView rows = screen.findViewById(R.id.recycleViewSongList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View divider = rows.getChildAt(i).findViewById(R.id.divider);
            if (divider != null && divider.getVisibility() == View.VISIBLE) {
                withDivider.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Slate Rain"), withDivider);

        // Play all starts from the first row, Bell Jingle, queues all 10 songs and records -6 as
        // the playing list.
        screen.findViewById(R.id.tvPlayAll).performClick();
        waitUntil(() -> currentSong() == idOf("Bell Jingle"));
        assertEquals(-6, MusicUtils.service.getPlayingListId());
        assertEquals(10, MusicUtils.service.getQueue().length);
    }

    @Test
    public void historyIsMostRecentFirstAndRemovingSongsDropsThemFromHistory() {
        // The history is ordered by date_play descending: 300 for Bell Jingle, 200 for Cobalt, 100
        // for Aurora.
        played("Aurora", 100);
        played("Bell Jingle", 300);
        played("Cobalt", 200);
        Activity screen = open(list(-2, 3, null)).get();
        assertEquals(Arrays.asList("Bell Jingle", "Cobalt", "Aurora"), titles(screen));

        // A long press starts selection with Cobalt, and a tap adds Aurora, giving 2 selected.
        row(screen, "Cobalt").performLongClick();
        idle();
        row(screen, "Aurora").performClick();
        assertEquals("2 selected", text(screen, R.id.action_title));
        screen.findViewById(R.id.btnDeleteFormThis).performClick();
        clickInDialog(screen.getString(R.string.dialog_right_text));
        // Deleting from history removes only the history entries, leaving 1; Cobalt stays in the
        // media store.
        waitUntil(() -> titles(screen).size() == 1 && count(MusicQueryUtils.RECENT_PLAYED_URI, null) == 1);
        assertEquals(Arrays.asList("Bell Jingle"), titles(screen));
        assertTrue(idOf("Cobalt") != -1);
    }

    @Test
    public void songsAreAddedToACustomPlaylistThroughThePickerAndATapPlaysWithTheListsId() throws Exception {
        // createPlaylist returns a URI whose last path segment is the new playlist's id.
        long playlist = Long.parseLong(MusicUtils.createPlaylist(app, "Road trip").getLastPathSegment());
        MusicUtils.addToPlaylist(app, playlist, idOf("Aurora"));
        ActivityController<SongListActivity> controller = open(list(playlist, 4, "Road trip"));
        Activity screen = controller.get();
        assertEquals(Arrays.asList("Aurora"), titles(screen));
        // The header starts fully shown, at translation 0.
        assertEquals(0f, screen.findViewById(R.id.songlistTop).getTranslationY(), 0f);

        screen.findViewById(R.id.ivAdd).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(MultiSelectActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(MultiSelectActivity.class, pick).setup().get();
        ListView songs = picker.findViewById(R.id.list);
        // The picker fills asynchronously, so the test waits for its nine rows.
        waitUntil(() -> songs.getChildCount() == 9);
        TextView count = picker.getActionBar().getCustomView().findViewById(R.id.action_title);
        CheckBox all = picker.getActionBar().getCustomView().findViewById(R.id.all_choice);
        // The all-choice box toggles between all 9 and none, then selects all again before a song
        // is deleted.
        all.performClick();
        assertEquals("9 selected", count.getText().toString());
        all.performClick();
        assertEquals("0 selected", count.getText().toString());
        all.performClick();
        // Deleting Cobalt from the media store reloads the picker to 8 rows and clears the
        // selection back to 0.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[]{"Cobalt"});
        waitUntil(() -> songs.getAdapter().getCount() == 8);
        assertEquals("0 selected", count.getText().toString());
        for (String title : new String[]{"Indigo", "Snowfall"}) {
            View row = pickerRow(songs, title);
            // performItemClick needs the row's child index, which is taken from the view found by
            // its title.
            songs.performItemClick(row, songs.indexOfChild(row), 0);
        }
        assertEquals("2 selected", count.getText().toString());
        assertEquals("Ada Vale", ((TextView) pickerRow(songs, "Snowfall").findViewById(R.id.select_song_artist)).getText().toString());
        picker.findViewById(R.id.select_text_layout).performClick();
        assertTrue(picker.isFinishing());
        // Confirming finishes the picker. The playlist then holds Aurora, Snowfall, Indigo in that
        // order, not in the order the songs were tapped.
        assertEquals(Arrays.asList(idOf("Aurora"), idOf("Snowfall"), idOf("Indigo")), members(playlist));

        // The restart cycle makes the list reload the members the picker added.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> titles(screen).size() == 3);
        assertEquals("3 songs", text(screen, R.id.tvCount));
        row(screen, "Indigo").performClick();
        waitUntil(() -> currentSong() == idOf("Indigo"));
        assertEquals(playlist, MusicUtils.service.getPlayingListId());
    }

    @Test
    public void aCustomPlaylistIsRenamedButNotToNothingEmptiedAndDeleted() {
        long playlist = Long.parseLong(MusicUtils.createPlaylist(app, "Road trip").getLastPathSegment());
        MusicUtils.addToPlaylist(app, playlist, idOf("Aurora"));
        MusicUtils.addToPlaylist(app, playlist, idOf("Cobalt"));
        Activity screen = open(list(playlist, 4, "Road trip")).get();

        // A name of only spaces is rejected, leaving the stored title unchanged.
        rename(screen, "   ");
        assertEquals("Road trip", titleOf(playlist));
        rename(screen, "Long drive");
        waitUntil(() -> "Long drive".equals(text(screen, R.id.songlistName)));
        assertEquals("Long drive", titleOf(playlist));

        row(screen, "Cobalt").performLongClick();
        idle();
        // All rows are selected through all_choice, so both songs leave the playlist.
        screen.findViewById(R.id.all_choice).performClick();
        screen.findViewById(R.id.btnDeleteFormThis).performClick();
        clickInDialog(screen.getString(R.string.dialog_right_text));
        waitUntil(() -> members(playlist).isEmpty() && titles(screen).isEmpty());
        assertEquals("0 songs", text(screen, R.id.tvCount));
        View header = screen.findViewById(R.id.songlistTop);
        // With no songs left, the header is moved up by its full height; Cobalt itself stays in
        // the media store.
        assertEquals(-header.getHeight(), header.getTranslationY(), 0f);
        assertTrue(idOf("Cobalt") != -1);

        // Deleting the playlist after confirming finishes the screen, and its row is gone, so
        // titleOf returns null.
        screen.findViewById(R.id.ivDeleteSongList).performClick();
        clickInDialog(screen.getString(R.string.dialog_right_text));
        waitUntil(screen::isFinishing);
        assertEquals(null, titleOf(playlist));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    public void theHeaderFollowsTheListAndTheAdShowsWhileItIsCollapsedUntilClosed() {
        MusicEngine.getInstance().getPreferences().edit().putLong("first_networking_time", 1).commit();
        FirebaseRemoteConfigHelper.fetch(null);
        // The list ad depends on a remote config flag, so the test waits until the fetched config
        // turns it on.
        waitUntil(() -> FirebaseRemoteConfigHelper.getJsonBoolean(app, "show_list_ad"));
        Activity screen = open(list(-6, 2, null)).get();
        View header = screen.findViewById(R.id.songlistTop);
        View ad = screen.findViewById(R.id.ad_layout);
        assertEquals(View.GONE, ad.getVisibility());

        // Dragging up by more than the header's height collapses the header to minus its height
        // and shows the ad. Dragging down fully restores it and hides the ad.
        drag(screen.findViewById(R.id.recycleViewSongList), -header.getHeight() - 200);
        assertEquals(-header.getHeight(), header.getTranslationY(), 0f);
        assertEquals(View.VISIBLE, ad.getVisibility());
        drag(screen.findViewById(R.id.recycleViewSongList), header.getHeight() + 400);
        assertEquals(0f, header.getTranslationY(), 0f);
        assertEquals(View.GONE, ad.getVisibility());

        drag(screen.findViewById(R.id.recycleViewSongList), -header.getHeight() - 200);
        // Closing the ad hides it and sets the static flag; the flag is reset at the end so later
        // tests start with the ad open.
        screen.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // the ad service refreshes the banner: it stays closed
        find(screen.findViewById(R.id.ad_view_layout), AdView.class).loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(MusicApplication.listAdClosed);
        MusicApplication.listAdClosed = false;
    }

    // --- helpers ---

    private Intent list(long id, int type, String name) {
        // "shared_name" carries the list type and "play_list_name" the title; the tests pass null
        // for the built-in lists.
        return new Intent(app, SongListActivity.class).putExtra("id", id).putExtra("shared_name", type)
                .putExtra("play_list_name", name);
    }

    private ActivityController<SongListActivity> open(Intent intent) {
        ActivityController<SongListActivity> controller = Robolectric.buildActivity(SongListActivity.class, intent).setup();
        TextView count = controller.get().findViewById(R.id.tvCount);
        // The count text is filled asynchronously, so the screen counts as loaded once it reads
        // like "3 songs".
        waitUntil(() -> count.getText().toString().matches("\\d+ songs"));
        return controller;
    }

    private void removeByMenu(Activity screen, String title, boolean withFile) {
        // Opens the row's menu and picks delete, then idles so the confirm dialog exists before
        // its checkbox is set.
        row(screen, title).findViewById(R.id.ivMore).performClick();
        menuItem(R.id.menu_delete);
        idle();
        // The checkbox decides whether the file on storage is deleted too.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(withFile);
        clickInDialog(screen.getString(R.string.dialog_right_text));
    }

    private void rename(Activity screen, String name) {
        screen.findViewById(R.id.ivEdit).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        clickInDialog(screen.getString(android.R.string.ok));
    }

    private void played(String title, long when) {
        insert(MusicQueryUtils.RECENT_PLAYED_URI, "_id", idOf(title), "date_play", when);
    }

    /**
     * The drag starts 10 px from the bottom when moving up and 10 px from the top when moving
     * down, so the finger stays inside the view. For dy = -500 on a 1000 px view it starts at y =
     * 990 and moves in 20 steps of 25 px to y = 490, 100 ms apart. It ends with a cancel at the
     * final position, then idles.
     */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = dy < 0 ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_CANCEL, x, y + dy, 0));
        idle();
    }

    private static View pickerRow(ListView list, String title) {
        // Only rows laid out on screen are searched; a title that is not found fails the test with
        // an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.select_song_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> titles(Activity activity) {
        return Screens.texts(activity.findViewById(R.id.recycleViewSongList), R.id.tvName);
    }

    private static View row(Activity activity, String title) {
        return Screens.row(activity.findViewById(R.id.recycleViewSongList), R.id.tvName, title);
    }

    private long longOf(Uri uri, String column, String title) {
        return firstLong(uri, column, "title = ?", title);
    }

    private String titleOf(long playlist) {
        try (Cursor c = app.getContentResolver().query(MusicQueryUtils.PLAYLIST_URI, new String[]{"title"},
                "_id = ?", new String[]{String.valueOf(playlist)}, null)) {
            // Returns null when no playlist row has this id, for example after the playlist is
            // deleted.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
