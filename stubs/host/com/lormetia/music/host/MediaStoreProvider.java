// Stands in for Android's media store (MediaStore's provider, authority "media"), which Robolectric
// lacks: the audio media rows, albums and artists under content://media/external/audio/..., kept in
// SQLite, with the columns that the app reads. A file inserted without a duration gets the length
// that its size gives at 128 kbit/s, stored and told to the player.
package com.lormetia.music.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6;
    private static final String[] TABLES = {null, "audio", "audio", "albums", "albums", "artists", "artists"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", MEDIA);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/artists/#", ARTIST_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                        + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, duration INTEGER, track INTEGER, year INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key,"
                        + " MIN(artist) AS artist, MIN(artist_id) AS artist_id, NULL AS album_art,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match % 2 == 0) {
            selection = where(selection, "_id = " + ContentUris.parseId(uri));
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match], projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != MEDIA) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        ContentValues row = new ContentValues(values);
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (!row.containsKey("date_modified")) {
            row.put("date_modified", now);
        }
        String data = row.getAsString("_data");
        if (data != null && !row.containsKey("_display_name")) {
            row.put("_display_name", data.substring(data.lastIndexOf('/') + 1));
        }
        if (data != null && !row.containsKey("_size")) {
            row.put("_size", new java.io.File(data).length());
        }
        if (!row.containsKey("duration")) {
            // As the scanner measures a file: its length at 128 kbit/s, 16 bytes a millisecond.
            Long size = row.getAsLong("_size");
            // A missing duration becomes the size divided by 16, so a 1,600,000-byte file gets
            // 100,000 ms. Android's media store reads the duration from the file's audio data
            // instead, so any file not at 128 kbit/s would get a different length there.
            row.put("duration", size == null ? 0 : size / 16);
        }
        if (!row.containsKey("artist")) {
            row.put("artist", MediaStore.UNKNOWN_STRING);
        }
        if (!row.containsKey("album")) {
            row.put("album", MediaStore.UNKNOWN_STRING);
        }
        names(db, row);
        long id = db.insert("audio", null, row);
        if (id < 0) {
            return null;
        }
        if (data != null) {
            Host.tellPlayer(data, id, row.getAsInteger("duration"));
        }
        changed();
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new UnsupportedOperationException("update " + uri);
        }
        if (match == MEDIA_ID) {
            selection = where(selection, "_id = " + ContentUris.parseId(uri));
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        names(db, row);
        int count = db.update("audio", row, selection, selectionArgs);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new UnsupportedOperationException("delete " + uri);
        }
        if (match == MEDIA_ID) {
            selection = where(selection, "_id = " + ContentUris.parseId(uri));
        }
        int count = helper.getWritableDatabase().delete("audio", selection, selectionArgs);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        String kind = match <= MEDIA_ID ? "audio" : match <= ALBUM_ID ? "audio/albums" : "audio/artists";
        return (match % 2 == 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String where(String selection, String idClause) {
        return selection == null || selection.isEmpty() ? idClause : idClause + " AND (" + selection + ")";
    }

    /** Fills the keys and the artist and album ids from the names, as the media scanner does. */
    private static void names(SQLiteDatabase db, ContentValues row) {
        String title = row.getAsString("title");
        if (title != null) {
            // The keys here are plain lower case. Android's media store builds them with
            // MediaStore.Audio.keyFor, which also drops a leading "the", "a" or "an" and some
            // punctuation, so ordering by a key column can differ from this stub.
            row.put("title_key", title.toLowerCase());
        }
        String artist = row.getAsString("artist");
        if (artist != null) {
            row.put("artist_key", artist.toLowerCase());
            row.put("artist_id", nameId(db, "artist_names", artist));
        }
        String album = row.getAsString("album");
        if (album != null) {
            row.put("album_key", album.toLowerCase());
            row.put("album_id", nameId(db, "album_names", album));
        }
    }

    private static long nameId(SQLiteDatabase db, String table, String name) {
        try (Cursor c = db.query(table, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    private void changed() {
        Context context = getContext();
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        context.getContentResolver().notifyChange(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null);
        context.getContentResolver().notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
    }

    void close() {
        helper.close();
    }

    /** Adds the rows of a track list in one transaction, without a change notice per row. */
    void fill(Iterable<ContentValues> rows) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                names(db, row);
                row.put("_id", db.insert("audio", null, row));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
