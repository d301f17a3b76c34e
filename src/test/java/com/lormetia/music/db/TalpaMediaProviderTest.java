package com.lormetia.music.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lormetia.music.utils.MusicQueryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalpaMediaProviderTest {

    /**
     * A new playlist gets the id after the favourites (1) in its URI; adding a song to a list it
     * is already in, one by one or in bulk, keeps one row; changes of a list's songs are told on
     * that list's URI, which the home screen reads the list id from; ignored folders are stored.
     */
    @Test
    public void insertsKeepOneRowPerSongAndListAndTellTheListsUri() throws Exception {
        // The database helper is a process-wide singleton: each test is a new process.
        Field db = MediaDatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((MediaDatabaseHelper) db.get(null)).close();
        }
        db.set(null, null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put("title", "Road trip");
        Uri created = resolver.insert(MusicQueryUtils.PLAYLIST_URI, playlist);
        assertEquals(MusicQueryUtils.PLAYLIST_URI + "/2", String.valueOf(created));

        resolver.insert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, member(7, 2));
        resolver.insert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, member(7, 2));
        assertEquals(2, resolver.bulkInsert(MusicQueryUtils.PLAYLIST_MEMBERS_URI,
                new ContentValues[]{member(7, 2), member(8, 2)}));
        assertEquals(2, count(resolver, MusicQueryUtils.PLAYLIST_MEMBERS_URI, "playlist_id = 2"));
        List<String> told = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri uri : shadowOf(resolver).getNotifiedUris()) {
            told.add(uri.uri.toString());
        }
        assertTrue(told.toString(), told.contains(MusicQueryUtils.PLAYLIST_MEMBERS_URI + "/2"));

        ContentValues folder = new ContentValues();
        folder.put("folder", "/storage/Download");
        assertEquals(1, resolver.bulkInsert(MusicQueryUtils.IGNORED_FOLDERS_URI, new ContentValues[]{folder}));
        assertEquals(1, count(resolver, MusicQueryUtils.IGNORED_FOLDERS_URI, "folder = '/storage/Download'"));
    }

    private static ContentValues member(long audioId, long playlistId) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audioId);
        values.put("playlist_id", playlistId);
        return values;
    }

    private static int count(ContentResolver resolver, Uri uri, String where) {
        try (Cursor c = resolver.query(uri, null, where, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }
}
