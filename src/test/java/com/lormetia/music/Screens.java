package com.lormetia.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the screen tests do alike: let the looper run, find and click views, read the providers. */
public final class Screens {

    private Screens() {
    }

    // --- the main looper and the threads ---

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the db thread, the engine's executor and the main looper work: rounds of 20 ms asleep, 100 ms idle. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idleFor(100);
        }
    }

    /** Up to 300 tries (idle, 10 ms asleep) until done; the clock stands still. */
    public static void waitUntil(BooleanSupplier done) {
        waitUntil(300, 0, done);
    }

    /** Up to tries times: the looper runs (ahead by tickMillis if not 0), 10 ms asleep; then done must hold. */
    public static void waitUntil(int tries, long tickMillis, BooleanSupplier done) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            if (tickMillis > 0) {
                idleFor(tickMillis);
            } else {
                idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    // --- views ---

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view of the type below view (itself included), depth first, that passes the test. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<? super T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, v -> true);
    }

    /** The text view showing exactly label. */
    public static TextView findText(View view, String label) {
        return find(view, TextView.class, v -> label.contentEquals(v.getText()));
    }

    public static Button findButton(View view, String label) {
        return find(view, Button.class, v -> label.contentEquals(v.getText()));
    }

    /** Clicks the view of the dialog that shows exactly label. */
    public static void click(Dialog dialog, String label) {
        View view = findText(dialog.getWindow().getDecorView(), label);
        assertNotNull("no " + label + " in the dialog", view);
        view.performClick();
    }

    /** Clicks the view of the latest dialog that shows exactly text, then idles. */
    public static void clickInDialog(String text) {
        click(ShadowDialog.getLatestDialog(), text);
        idle();
    }

    /** Clicks the view of the latest dialog whose text starts with prefix, then idles. */
    public static void clickInDialogStartingWith(String prefix) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().startsWith(prefix));
        assertNotNull("no " + prefix + " in the dialog", view);
        view.performClick();
        idle();
    }

    /** The titles of the latest popup menu's shown items. */
    public static List<String> shownMenuItems() {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Clicks the item of the latest popup menu. */
    public static void menuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** The texts of the rows' textId views, rows without one left out. */
    public static List<String> texts(RecyclerView list, int textId) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null) {
                result.add(view.getText().toString());
            }
        }
        return result;
    }

    /** The row whose textId view shows text: its mainBody where it has one (that takes the clicks). */
    public static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                View mainBody = list.getChildAt(i).findViewById(R.id.mainBody);
                return mainBody != null ? mainBody : list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    // --- the player ---

    /** After a test: pauses the bound service, if any, and lets it go. */
    public static void pauseAndDropService() throws Exception {
        if (MusicUtils.service != null) {
            MusicUtils.service.pause();
        }
        MusicUtils.service = null;
    }

    public static boolean playing() {
        try {
            return MusicUtils.service != null && MusicUtils.service.isPlaying();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The playing song's id, -1 without a service. */
    public static long currentSong() {
        try {
            return MusicUtils.service == null ? -1 : MusicUtils.service.getCurrentAudioId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static long[] queue() {
        try {
            return MusicUtils.service.getQueue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // --- the providers ---

    /** The media store id of the song with the title, -1 if none. */
    public static long idOf(String title) {
        return firstLong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "title = ?", title);
    }

    /** The column of the first row that matches where (with its one argument), -1 if none. */
    public static long firstLong(Uri uri, String column, String where, String arg) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column},
                where, new String[]{arg}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public static int count(Uri uri, String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            assertNotNull(String.valueOf(uri), c);
            return c.getCount();
        }
    }

    public static void insert(Uri uri, String k1, long v1, String k2, long v2) {
        ContentValues values = new ContentValues();
        values.put(k1, v1);
        values.put(k2, v2);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** The song ids of the playlist, in id order. */
    public static List<Long> members(long playlistId) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MusicQueryUtils.PLAYLIST_MEMBERS_URI, new String[]{"audio_id"}, "playlist_id = ?",
                new String[]{String.valueOf(playlistId)}, "audio_id")) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }
}
