/*
 * Opens the library activities over the host's sample tracks and checks what their lists show and
 * what taps, long presses, selection actions and the row menu do to playback, files, the media
 * store and playlists. The open helper picks the activity class from the intent, runs its setup
 * and waits until the RecyclerView shows a real row rather than a progress row; texts and row then
 * read the rows laid out in that list. Background work is awaited with waitUntil, and the Screens
 * helpers report the current song, the queue, an id by title and playlist members.
 */
package com.lormetia.music.activity;

import static com.lormetia.music.Screens.clickInDialogStartingWith;
import static com.lormetia.music.Screens.currentSong;
import static com.lormetia.music.Screens.find;
import static com.lormetia.music.Screens.firstLong;
import static com.lormetia.music.Screens.idOf;
import static com.lormetia.music.Screens.idle;
import static com.lormetia.music.Screens.members;
import static com.lormetia.music.Screens.menuItem;
import static com.lormetia.music.Screens.shownMenuItems;
import static com.lormetia.music.Screens.queue;
import static com.lormetia.music.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.Screens;
import com.lormetia.music.host.FolderServer;
import com.lormetia.music.host.Host;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The library screens (all songs, artists, folders, ignored folders, one artist's or folder's
 * songs) with the host's sample tracks: what they list, what a tap plays, selection and its
 * delete, ignore and add-to-playlist actions, the row menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LibraryListsTest {
    /**
     * The ten sample titles in the sorted order the all-songs list must show; it is also the
     * expected list once an ignored folder is restored.
     */
    private static final List<String> ALL_TITLES = Arrays.asList("Aurora", "Bell Jingle",
            "City Lines", "Cobalt", "Indigo", "Midnight Sun", "Night Tram", "Polar Night",
            "Slate Rain", "Snowfall");

    /**
     * Set in setUp for each test, after the host is installed into it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    @Test
    public void allSongsAreSortedWithTheirCountAndATapPlaysFromThatSong() throws Exception {
        // Type 1 lists all songs; tvCount shows their number.
        Activity screen = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 1));
        assertEquals(ALL_TITLES, texts(screen, R.id.tvName));
        assertEquals("10", text(screen, R.id.tvCount));

        // A tap queues all 10 songs and starts from the tapped one, whose row then shows the
        // playing icon.
        row(screen, R.id.tvName, "Indigo").performClick();
        waitUntil(() -> currentSong() == idOf("Indigo"));
        assertEquals(10, queue().length);
        waitUntil(() -> row(screen, R.id.tvName, "Indigo").findViewById(R.id.ivPlaying).getVisibility() == View.VISIBLE);

        // Play all starts from the first title, "Aurora".
        screen.findViewById(R.id.btnPlayAll).performClick();
        waitUntil(() -> currentSong() == idOf("Aurora"));
    }

    @Test
    public void artistsShowTheirCountsAndATapOpensTheArtistsSongs() throws Exception {
        Activity artists = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 0));
        // Three artists whose song counts 4 + 3 + 3 add up to the 10 shown in tvCountExtra.
        assertEquals(Arrays.asList("Ada Vale", "Ben Okafor", "Cleo Marsh"), texts(artists, R.id.tvArtist));
        assertEquals(Arrays.asList("4 songs", "3 songs", "3 songs"), texts(artists, R.id.tvSongCount));
        assertEquals("3", text(artists, R.id.tvCount));
        assertEquals("10", text(artists, R.id.tvCountExtra));

        row(artists, R.id.tvArtist, "Ben Okafor").performClick();
        Activity songs = open(shadowOf(artists).getNextStartedActivity());
        assertEquals(Arrays.asList("Cobalt", "Indigo", "Slate Rain"), texts(songs, R.id.tvName));
        assertEquals("3 songs", text(songs, R.id.tvCountTop));
        row(songs, R.id.tvName, "Slate Rain").performClick();
        waitUntil(() -> currentSong() == idOf("Slate Rain"));
    }

    @Test
    public void foldersShowTheirCountsAndATapOpensTheFoldersSongs() {
        Activity folders = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 3));
        assertEquals(Arrays.asList("Blue Hour", "Download", "Northern Lights"),
                texts(folders, R.id.tvFolderName));
        // A folder's second line joins its song count and its path under external storage.
        assertEquals("3 songs · /Music/Blue Hour", texts(folders, R.id.tvFolderPath).get(0));
        assertEquals("3", text(folders, R.id.tvCount));
        assertEquals("10", text(folders, R.id.tvCountExtra));

        row(folders, R.id.tvFolderName, "Download").performClick();
        Activity songs = open(shadowOf(folders).getNextStartedActivity());
        assertEquals(Arrays.asList("Bell Jingle", "City Lines", "Night Tram"), texts(songs, R.id.tvName));
    }

    @Test
    public void anAlbumWithoutTitleListsNothingAndAScreenWithoutTypeClosesCleanly() {
        Intent info = new Intent(app, SongerAndFolderInfoActivity.class);
        // The type is passed as a long here; with no title to match, the screen ends up with 0
        // songs.
        Activity album = Robolectric.buildActivity(SongerAndFolderInfoActivity.class,
                new Intent(info).putExtra("type", 2L)).setup().get();
        waitUntil(() -> "0 songs".equals(text(album, R.id.tvCountTop)));
        // Without the "type" extra, the screen is only created and destroyed, which must not
        // throw.
        Robolectric.buildActivity(SongerAndFolderInfoActivity.class, info).create().destroy();
    }

    @Test
    public void foldersOfTheRemoteListArePinnedOnTopWithTheirIcons() throws Exception {
        FolderServer server = FolderServer.start();
        try {
            // Fetches the folder list from the local FolderServer and stores entries under
            // Constants.prefixFolderKey plus each folder name; the wait ends once both are saved.
            MusicUtils.delayedInit();
            SharedPreferences prefs = MusicEngine.getInstance().getPreferences();
            waitUntil(() -> prefs.getString(Constants.prefixFolderKey + "Downloads", null) != null
                    && prefs.getString(Constants.prefixFolderKey + "Blue Hour", null) != null);
        } finally {
            // The server is stopped and its URL property cleared even if the wait fails, so later
            // tests do not reach it.
            server.stop();
            System.clearProperty("music.folder.url");
        }
        Activity folders = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 3));
        // With the remote list, "Download" is shown as "Downloads", and the listed folders show
        // only their counts while "Northern Lights" keeps its path.
        assertEquals(Arrays.asList("Blue Hour", "Downloads", "Northern Lights"),
                texts(folders, R.id.tvFolderName));
        assertEquals(Arrays.asList("3 songs", "3 songs", "4 songs · /Music/Northern Lights"),
                texts(folders, R.id.tvFolderPath));
        ImageView icon = row(folders, R.id.tvFolderName, "Downloads").findViewById(R.id.iv);
        // The folder icon loads asynchronously, so the test waits for a bitmap.
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void deletingSelectedSongsRemovesFilesRowsAndQueueItems() throws Exception {
        Activity screen = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 1));
        screen.findViewById(R.id.btnPlayAll).performClick();
        waitUntil(() -> currentSong() == idOf("Aurora"));
        long indigo = idOf("Indigo");
        long snowfall = idOf("Snowfall");

        // A long press starts selection with Indigo; Snowfall is added, and Aurora is tapped twice
        // so it ends unselected, leaving "2 selected".
        row(screen, R.id.tvName, "Indigo").performLongClick();
        idle();
        row(screen, R.id.tvName, "Snowfall").performClick();
        row(screen, R.id.tvName, "Aurora").performClick();
        row(screen, R.id.tvName, "Aurora").performClick();
        assertEquals("2 selected", text(screen, R.id.action_title));
        screen.findViewById(R.id.btnDeleteFormThis).performClick();
        clickInDialogStartingWith(screen.getString(R.string.dialog_right_text));

        // Deletion removes the list rows, the file on disk, the store rows (idOf returns -1) and
        // both ids from the play queue.
        waitUntil(() -> texts(screen, R.id.tvName).size() == 8 && idOf("Indigo") == -1);
        assertFalse(texts(screen, R.id.tvName).contains("Indigo"));
        assertEquals("8", text(screen, R.id.tvCount));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/Blue Hour/Indigo.mp3").exists());
        assertEquals(-1, idOf("Snowfall"));
        long[] queue = queue();
        assertEquals(8, queue.length);
        // The \b bounds keep one id from matching inside a longer one, such as 3 inside 13.
        assertFalse(Arrays.toString(queue).matches(".*\\b(" + indigo + "|" + snowfall + ")\\b.*"));
    }

    @Test
    public void deletingSelectedArtistsRemovesAllTheirSongs() {
        Activity screen = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 0));
        row(screen, R.id.tvArtist, "Cleo Marsh").performLongClick();
        idle();
        screen.findViewById(R.id.btnDeleteFormThis).performClick();
        clickInDialogStartingWith(screen.getString(R.string.dialog_right_text));

        // Deleting Cleo Marsh removes all three of her songs, so the song total drops from 10 to
        // 7.
        waitUntil(() -> idOf("Night Tram") == -1 && texts(screen, R.id.tvArtist).size() == 2);
        assertEquals(-1, idOf("City Lines"));
        assertEquals(Arrays.asList("Ada Vale", "Ben Okafor"), texts(screen, R.id.tvArtist));
        assertEquals("7", text(screen, R.id.tvCountExtra));
    }

    @Test
    public void selectionGoesToFavouritesAndToANewPlaylist() {
        Activity screen = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 1));
        row(screen, R.id.tvName, "Aurora").performLongClick();
        idle();
        // Select all takes every song, and adding them to favourites (playlist 1) gives 10
        // members.
        screen.findViewById(R.id.all_choice).performClick();
        assertEquals("10 selected", text(screen, R.id.action_title));
        screen.findViewById(R.id.btnAdToOtherSongList).performClick();
        clickInDialogStartingWith(screen.getString(R.string.favorite_music_playlist));
        waitUntil(() -> members(1).size() == 10);

        // A new long press starts a fresh selection of just Cobalt, so the new playlist gets
        // exactly that song.
        row(screen, R.id.tvName, "Cobalt").performLongClick();
        idle();
        screen.findViewById(R.id.btnAdToOtherSongList).performClick();
        clickInDialogStartingWith(screen.getString(R.string.add_new_song_list));
        EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        name.setText("Road trip");
        clickInDialogStartingWith(screen.getString(android.R.string.ok));
        long playlist = playlistId("Road trip");
        waitUntil(() -> members(playlist).size() == 1);
        assertEquals(Arrays.asList(idOf("Cobalt")), members(playlist));
    }

    @Test
    public void rowMenuAddsSharesAndDeletesAfterConfirming() {
        Activity screen = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 1));
        long cobalt = idOf("Cobalt");
        View more = row(screen, R.id.tvName, "Cobalt").findViewById(R.id.ivMore);

        more.performClick();
        // The row menu offers exactly these three items, in this order.
        assertEquals(Arrays.asList("Add to playlist", "Share", "Delete"), shownMenuItems());
        menuItem(R.id.menu_add_to_playlist);
        idle();
        clickInDialogStartingWith(screen.getString(R.string.favorite_music_playlist));
        waitUntil(() -> members(1).size() == 1);
        assertEquals(Arrays.asList(cobalt), members(1));

        more.performClick();
        menuItem(R.id.menu_share);
        idle();
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share intent may come wrapped in a chooser; the inner intent carries the SEND action
        // and the track's content URI.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://media/external/audio/media/" + cobalt,
                String.valueOf(share.getExtras().get(Intent.EXTRA_STREAM)));

        more.performClick();
        menuItem(R.id.menu_delete);
        idle();
        // Delete takes effect only once the dialog is confirmed; the list then drops from 10 to 9.
        clickInDialogStartingWith(screen.getString(R.string.dialog_right_text));
        waitUntil(() -> idOf("Cobalt") == -1 && texts(screen, R.id.tvName).size() == 9);
        assertFalse(texts(screen, R.id.tvName).contains("Cobalt"));
    }

    @Test
    public void ignoredFoldersLeaveTheListsAndComeBackWhenRestored() {
        Intent allSongs = new Intent(app, MusicCommonActivity.class).putExtra("type", 1);
        // The whole library is playing first, so ignoring a folder must also shrink the queue.
        open(allSongs).findViewById(R.id.btnPlayAll).performClick();
        waitUntil(() -> currentSong() == idOf("Aurora"));

        Activity folders = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 3));
        row(folders, R.id.tvFolderName, "Download").performLongClick();
        idle();
        TextView ignore = folders.findViewById(R.id.btnDeleteFormThis);
        // On the folders screen the delete button is relabelled as ignore.
        assertEquals(folders.getString(R.string.str_ignore_folder), ignore.getText().toString());
        ignore.performClick();
        clickInDialogStartingWith(folders.getString(R.string.dialog_right_text));
        // Ignoring "Download" takes its 3 songs out of the queue (10 to 7), out of the folder list
        // and out of all songs.
        waitUntil(() -> queue().length == 7);
        assertEquals(Arrays.asList("Blue Hour", "Northern Lights"), texts(folders, R.id.tvFolderName));
        List<String> left = texts(open(allSongs), R.id.tvName);
        assertEquals(7, left.size());
        assertFalse(left.contains("Night Tram"));

        // Type 6 lists the ignored folders; the row's ivBtn restores one, after which all ten
        // titles return.
        Activity ignored = open(new Intent(app, MusicCommonActivity.class).putExtra("type", 6));
        assertEquals(Arrays.asList("Download"), texts(ignored, R.id.tvFolderName));
        row(ignored, R.id.tvFolderName, "Download").findViewById(R.id.ivBtn).performClick();
        waitUntil(() -> texts(ignored, R.id.tvFolderName).isEmpty());
        waitUntil(() -> texts(open(allSongs), R.id.tvName).equals(ALL_TITLES));
    }

    // --- helpers ---

    private Activity open(Intent intent) {
        assertNotNull(intent);
        // Intents whose target ends in "InfoActivity" open the info screen; all others open the
        // common list screen.
        Class<? extends Activity> type = intent.getComponent().getClassName().endsWith("InfoActivity")
                ? SongerAndFolderInfoActivity.class : MusicCommonActivity.class;
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // A first row holding a progressBar is still the loading placeholder, so the wait goes on
        // until real rows are shown.
        waitUntil(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.progressBar) == null);
        return activity;
    }

    /** Up to 500 tries, the clock 10 ms ahead each. */
    private static void waitUntil(BooleanSupplier done) {
        // The clock moves ahead at most 5 s in all.
        Screens.waitUntil(500, 10, done);
    }

    private static List<String> texts(Activity activity, int textId) {
        return Screens.texts(activity.findViewById(R.id.recycleView), textId);
    }

    /**
     * Finds the row in recycleView whose textId view shows the given text.
     */
    private static View row(Activity activity, int textId, String text) {
        return Screens.row(activity.findViewById(R.id.recycleView), textId, text);
    }

    private long playlistId(String title) {
        // The id of the first playlist row with that title.
        return firstLong(MusicQueryUtils.PLAYLIST_URI, "_id", "title = ?", title);
    }
}
