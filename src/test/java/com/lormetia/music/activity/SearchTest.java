/*
 * Tests the search screen with the host's sample tracks. setUp installs the host and calls open(),
 * which builds the activity and settles pending work. Typing goes through type(), which sets the
 * field and settles so the live search runs. list() forces a measure and layout on the result
 * RecyclerView so its rows exist as children, and rows() and rowView() read them. Past searches
 * outlive the activity, so tests recreate it with destroy and open() to check what was saved.
 */
package com.lormetia.music.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lormetia.music.R;
import com.lormetia.music.Screens;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lormetia.music.Screens.click;
import static com.lormetia.music.Screens.count;
import static com.lormetia.music.Screens.menuItem;
import static com.lormetia.music.Screens.shownMenuItems;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen over the host's sample tracks and the real playback service: live search,
 * playing a result, the search history and a result's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        open();
    }

    @After
    public void tearDown() {
        // MusicUtils.service is static, so it is cleared to keep a service bound in one test from
        // being seen by the next.
        MusicUtils.service = null;
    }

    @Test
    public void typingFindsTitlesAQuoteWorksAndNoMatchShowsTheEmptyView() {
        type("night");
        // The order is not asserted, so a set is compared. "night" matches "Night Tram" and
        // "Midnight Sun" alike, which shows the match ignores case and finds substrings.
        assertEquals(new HashSet<>(Arrays.asList("Polar Night", "Midnight Sun", "Night Tram")), new HashSet<>(rows()));

        ContentValues row = new ContentValues();
        row.put("_data", "/sdcard/Music/Rock.mp3");
        row.put("title", "Rock 'n' Roll");
        row.put("duration", 180000);
        row.put("_size", 4000000);
        // A title holding single quotes is inserted so the query "'n'" can show that quotes in the
        // search text still match exactly that row.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        type("'n'");
        assertEquals(Arrays.asList("Rock 'n' Roll"), rows());

        // With no match the list is hidden and the empty view shown in its place.
        type("zzz");
        assertEquals(View.GONE, search.findViewById(R.id.recycleView).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void tappedResultPlaysPausesResumesAndJoinsTheHistory() throws Exception {
        type("Cobalt");
        // The first tap on a result starts it; later taps on the same row pause and resume it. A
        // queue of length 1 shows that only the tapped song was queued.
        rowView(0).performClick();
        settle();
        assertTrue(MusicUtils.service.isPlaying());
        assertEquals("Cobalt", MusicUtils.service.getTrackName());
        rowView(0).performClick();
        assertFalse(MusicUtils.service.isPlaying());
        rowView(0).performClick();
        assertTrue(MusicUtils.service.isPlaying());
        assertEquals(1, MusicUtils.service.getQueue().length);

        // An empty field switches to the history, here Cobalt followed by the footer row that
        // clears it.
        type("");
        assertEquals(Arrays.asList("Cobalt", app.getString(R.string.search_clear_history)), rows());
    }

    @Test
    public void historyKeepsFiveRemovesOneClearsAllAndFillsTheField() {
        // Six searches are submitted through the IME search action. After recreating the screen
        // only the newest five show, newest first, so "a" has been dropped; the footer follows.
        for (String s : new String[]{"a", "b", "c", "d", "e", "f"}) {
            input().setText(s);
            input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        controller.pause().stop().destroy();
        open();
        String clear = app.getString(R.string.search_clear_history);
        assertEquals(Arrays.asList("f", "e", "d", "c", "b", clear), rows());

        // Each row's action button removes that entry; row 1 is "e".
        rowView(1).findViewById(R.id.search_item_action).performClick();
        assertEquals(Arrays.asList("f", "d", "c", "b", clear), rows());

        // Row 2 is now "c", and tapping it puts that text into the search field.
        rowView(2).performClick();
        settle();
        assertEquals("c", input().getText().toString());

        // After clearing the field the rows are f, d, c, b and the footer, so index 4 is the
        // footer. Clicking it empties the history, and the empty result persists after recreating
        // the screen.
        type("");
        rowView(4).performClick();
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.emptyHint).getVisibility());
        controller.pause().stop().destroy();
        open();
        assertEquals(0, rows().size());
    }

    @Test
    public void resultMenuSharesAddsToAPlaylistAndDeletesAfterConfirming() {
        type("Cobalt");
        // menu() opens the first row's action popup and picks an item; the share item starts a
        // chooser that wraps the real ACTION_SEND intent.
        menu(R.id.menu_share);
        assertEquals(Arrays.asList("Add to playlist", "Share", "Delete"), shownMenuItems());
        Intent chooser = shadowOf(search).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // In the sample data Cobalt's media id is 5, so the shared stream is its media-store URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/5", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu(R.id.menu_add_to_playlist);
        // The favourites playlist is picked by its label, which must add one membership row with
        // playlist_id 1.
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.favorite_music_playlist));
        assertEquals(1, count(MusicQueryUtils.PLAYLIST_MEMBERS_URI, "audio_id = 5 AND playlist_id = 1"));

        // The confirm dialog is used twice. The left button leaves the row in place; the right
        // button removes both the list row and the media-store row.
        menu(R.id.menu_delete);
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_left_text));
        assertEquals(1, rows().size());
        menu(R.id.menu_delete);
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_right_text));
        settle();
        assertEquals(0, rows().size());
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = 5"));
    }

    private void open() {
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        search = controller.get();
        settle();
    }

    private EditText input() {
        return search.findViewById(R.id.etSearchInput);
    }

    private void type(String text) {
        input().setText(text);
        settle();
    }

    private void menu(int item) {
        rowView(0).findViewById(R.id.search_item_action).performClick();
        menuItem(item);
    }

    /**
     * The RecyclerView only creates child views during layout, so the list is laid out at an exact
     * 1080 x 1920 size. Only rows that fit that height become children for getChildAt.
     */
    private RecyclerView list() {
        RecyclerView list = search.findViewById(R.id.recycleView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View rowView(int position) {
        return list().getChildAt(position);
    }

    /** The texts of the rows on screen: song title, past search or the footer's label. */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.search_item_name);
            // Song and history rows carry a name view. The footer has none and is itself the
            // TextView whose label is read.
            texts.add((name != null ? name : (TextView) row).getText().toString());
        }
        return texts;
    }

    private static void settle() {
        Screens.settle(10);
    }
}
