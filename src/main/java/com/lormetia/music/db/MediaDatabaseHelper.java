/*
 * Opens the app's SQLite database through one shared helper and, when the file is first created,
 * builds the playlist, playlist-map, ignored-folder, recent-play and image-cache tables. It also
 * adds a trigger that clears a deleted playlist's map rows and seeds a fixed playlist with id 1.
 * Upgrades change nothing.
 */
package com.lormetia.music.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call and returned from then on, so later context arguments
     * are not used.
     */
    private static MediaDatabaseHelper instance;

    public static MediaDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Name and version are fixed here, so onCreate runs only when this database file does
            // not exist yet.
            instance = new MediaDatabaseHelper(context, "talpa_music.db", null, 1);
        }
        return instance;
    }

    public MediaDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database, 1, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * Drops and recreates the playlist, ignore and cache tables and seeds the favorite playlist.
     */
    private static void createTables(SQLiteDatabase database, int fromVersion, int toVersion) {
        // All drops run before the creates, so the tables below always start empty; the
        // audio_recent_play create has no IF NOT EXISTS and relies on this.
        database.execSQL("DROP TRIGGER IF EXISTS audio_playlists_cleanup");
        database.execSQL("DROP TABLE IF EXISTS audio_playlists");
        database.execSQL("DROP TABLE IF EXISTS audio_playlists_map");
        database.execSQL("DROP TABLE IF EXISTS ignore_dir");
        database.execSQL("DROP TABLE IF EXISTS audio_recent_play");
        database.execSQL("DROP TABLE IF EXISTS audio_img_cache");
        database.execSQL("CREATE TABLE IF NOT EXISTS audio_playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,delete_able INTEGER DEFAULT 1);");
        // The unique pair lets a song appear once per playlist; the provider writes this table
        // with replace, so a repeated pair overwrites the old row.
        database.execSQL("CREATE TABLE IF NOT EXISTS audio_playlists_map(_id INTEGER PRIMARY KEY,audio_id INTEGER NOT NULL,playlist_id INTEGER NOT NULL,constraint uk_audio_playlists_map unique (audio_id,playlist_id));");
        database.execSQL("CREATE TRIGGER IF NOT EXISTS audio_playlists_cleanup DELETE ON audio_playlists BEGIN DELETE FROM audio_playlists_map WHERE playlist_id = old._id;END");
        database.execSQL("CREATE TABLE audio_recent_play(_id INTEGER PRIMARY KEY,date_play INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS audio_img_cache ( hash_text TEXT PRIMARY KEY,cache_id INTEGER NOT NULL);");
        // Seeded with an explicit _id of 1 and delete_able 0; later playlists get AUTOINCREMENT
        // ids above 1.
        database.execSQL("INSERT INTO audio_playlists (_id,title,delete_able) VALUES (1,'favorite',0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS ignore_dir (folder TEXT NOT NULL  );");
    }
}
