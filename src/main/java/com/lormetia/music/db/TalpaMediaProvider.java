/*
 * Exposes the helper's tables to other components as a ContentProvider under the
 * com.lormetia.music authority. Each operation maps the URI path to a table name through the
 * UriMatcher and runs the matching SQLite call, returning null or 0 for unknown paths. Inserts
 * into audio_playlists_map and audio_img_cache use replace, so their unique keys overwrite rather
 * than fail. After a write, observers are notified, and playlist-map changes are reported on the
 * URI with the playlist id appended when that id can be found. Errors are printed and turned into
 * a null or zero result.
 */
package com.lormetia.music.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class TalpaMediaProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher.match; an unregistered path gives NO_MATCH and falls to each
     * switch's default branch.
     */
    private static final int AUDIO_INFO = 1;
    private static final int AUDIO_PLAYLISTS = 2;
    private static final int AUDIO_PLAYLISTS_MAP = 3;
    private static final int IGNORE_DIR = 4;
    private static final int AUDIO_RECENT_PLAY = 5;
    private static final int AUDIO_IMG_CACHE = 6;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate; query, insert, delete and update check it for null before use.
     */
    private MediaDatabaseHelper dbHelper;

    static {
        // Only these exact one-segment paths match, so a URI with an id appended, such as the
        // playlist URIs used for notifications, gives NO_MATCH.
        uriMatcher.addURI("com.lormetia.music", "audio_info", AUDIO_INFO);
        uriMatcher.addURI("com.lormetia.music", "audio_playlists", AUDIO_PLAYLISTS);
        uriMatcher.addURI("com.lormetia.music", "audio_playlists_map", AUDIO_PLAYLISTS_MAP);
        uriMatcher.addURI("com.lormetia.music", "ignore_dir", IGNORE_DIR);
        uriMatcher.addURI("com.lormetia.music", "audio_recent_play", AUDIO_RECENT_PLAY);
        uriMatcher.addURI("com.lormetia.music", "audio_img_cache", AUDIO_IMG_CACHE);
    }

    @Override
    public boolean onCreate() {
        // The shared helper gets the application context rather than the provider's own.
        dbHelper = MediaDatabaseHelper.getInstance(getContext().getApplicationContext());
        // The database is not opened here; the first getReadableDatabase or getWritableDatabase
        // call in an operation opens it.
        return false;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        try {
            if (dbHelper != null) {
                // SQLiteOpenHelper normally returns its writable connection from
                // getReadableDatabase, which is how insert, delete and update below write through
                // the same call.
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                String table;
                switch (uriMatcher.match(uri)) {
                    case AUDIO_INFO:
                        table = "audio_info";
                        break;
                    case AUDIO_PLAYLISTS:
                        table = "audio_playlists";
                        break;
                    case AUDIO_PLAYLISTS_MAP:
                        table = "audio_playlists_map";
                        break;
                    case IGNORE_DIR:
                        table = "ignore_dir";
                        break;
                    case AUDIO_RECENT_PLAY:
                        table = "audio_recent_play";
                        break;
                    case AUDIO_IMG_CACHE:
                        table = "audio_img_cache";
                        break;
                    default:
                        // Unknown URIs return null.
                        return cursor;
                }
                // No grouping or having clause is used; the selection and its arguments go
                // straight to SQLite.
                cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // -1 means no playlist id is known; notifyChange then uses the plain URI.
        long playlistId = -1L;
        Uri result = null;
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                String table;
                switch (uriMatcher.match(uri)) {
                    case AUDIO_INFO:
                        table = "audio_info";
                        break;
                    case AUDIO_PLAYLISTS:
                        table = "audio_playlists";
                        break;
                    case AUDIO_PLAYLISTS_MAP:
                        table = "audio_playlists_map";
                        break;
                    case IGNORE_DIR:
                        table = "ignore_dir";
                        break;
                    case AUDIO_RECENT_PLAY:
                        table = "audio_recent_play";
                        break;
                    case AUDIO_IMG_CACHE:
                        table = "audio_img_cache";
                        break;
                    default:
                        return result;
                }
                // Tables with unique keys replace existing rows instead of failing
                long rowId = !"audio_playlists_map".equals(table) && !"audio_img_cache".equals(table)
                        ? database.insert(table, null, values) : database.replace(table, null, values);
                // Both insert and replace return -1 on failure; nothing is notified and null is
                // returned.
                if (rowId == -1L) {
                    return result;
                }
                if ("audio_playlists_map".equals(table) && values != null) {
                    try {
                        // A missing or non-numeric playlist_id makes getAsLong return null, and
                        // unboxing it throws; the catch keeps -1.
                        playlistId = values.getAsLong("playlist_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyChange(table, uri, playlistId);
                // The new row id is appended to the request URI, so row 5 in ignore_dir gives
                // .../ignore_dir/5.
                result = Uri.parse(uri.toString() + "/" + rowId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] valuesArray) {
        int inserted = 0;
        if (valuesArray != null && uri != null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String table;
            switch (uriMatcher.match(uri)) {
                case AUDIO_INFO:
                    table = "audio_info";
                    break;
                case AUDIO_PLAYLISTS_MAP:
                    table = "audio_playlists_map";
                    break;
                case IGNORE_DIR:
                    table = "ignore_dir";
                    break;
                case AUDIO_RECENT_PLAY:
                    table = "audio_recent_play";
                    break;
                case AUDIO_IMG_CACHE:
                    table = "audio_img_cache";
                    break;
                default:
                    // audio_playlists has no case here, so bulk inserts to it, like unknown URIs,
                    // return 0 with no notification.
                    table = null;
                    break;
            }
            if (table != null) {
                // All rows go in one transaction, and observers get a single notification for the
                // whole batch.
                database.beginTransaction();
                if (!"audio_playlists_map".equals(table) && !"audio_img_cache".equals(table)) {
                    for (int i = 0; i < valuesArray.length; i++) {
                        try {
                            // A failing row throws SQLException and is skipped without being
                            // counted; the transaction is still marked successful, so the other
                            // rows commit. For example, 5 rows with one constraint failure return
                            // 4.
                            database.insertOrThrow(table, null, valuesArray[i]);
                            inserted++;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (int i = 0; i < valuesArray.length; i++) {
                        try {
                            // replaceOrThrow removes any row holding the same unique key first, so
                            // a repeated key still counts as inserted.
                            database.replaceOrThrow(table, null, valuesArray[i]);
                            inserted++;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                long playlistId;
                if ("audio_playlists_map".equals(table) && valuesArray.length > 0) {
                    try {
                        // Only the first row's playlist_id picks the notified URI, so a batch
                        // spanning several playlists is reported on the first one's URI.
                        playlistId = valuesArray[0].getAsLong("playlist_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                        playlistId = -1L;
                    }
                } else {
                    playlistId = -1L;
                }
                notifyChange(table, uri, playlistId);
            }
        }
        return inserted;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                String table;
                switch (uriMatcher.match(uri)) {
                    case AUDIO_INFO:
                        table = "audio_info";
                        break;
                    case AUDIO_PLAYLISTS:
                        table = "audio_playlists";
                        break;
                    case AUDIO_PLAYLISTS_MAP:
                        table = "audio_playlists_map";
                        break;
                    case IGNORE_DIR:
                        table = "ignore_dir";
                        break;
                    case AUDIO_RECENT_PLAY:
                        table = "audio_recent_play";
                        break;
                    case AUDIO_IMG_CACHE:
                        table = "audio_img_cache";
                        break;
                    default:
                        return count;
                }
                // A null selection deletes every row of the table.
                int deleted = database.delete(table, selection, selectionArgs);
                long playlistId;
                // The id is taken from selectionArgs[0] only when the selection contains the exact
                // text "playlist_id = ?"; e.g. "playlist_id = ? AND audio_id = ?" with args
                // {"3","42"} is reported on .../audio_playlists_map/3.
                if (selection != null && selection.contains("playlist_id = ?")
                        && selectionArgs != null && selectionArgs.length > 0) {
                    try {
                        // A non-numeric argument makes Long.valueOf throw NumberFormatException,
                        // and the catch falls back to -1.
                        playlistId = Long.valueOf(selectionArgs[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        playlistId = -1L;
                    }
                } else {
                    playlistId = -1L;
                }
                // Observers are notified even when no row was deleted.
                notifyChange(table, uri, playlistId);
                count = deleted;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        int count = 0;
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                String table;
                // ignore_dir has no case here, so updates to it return 0.
                switch (uriMatcher.match(uri)) {
                    case AUDIO_INFO:
                        table = "audio_info";
                        break;
                    case AUDIO_PLAYLISTS:
                        table = "audio_playlists";
                        break;
                    case AUDIO_PLAYLISTS_MAP:
                        table = "audio_playlists_map";
                        break;
                    case AUDIO_RECENT_PLAY:
                        table = "audio_recent_play";
                        break;
                    case AUDIO_IMG_CACHE:
                        table = "audio_img_cache";
                        break;
                    default:
                        return count;
                }
                int updated = database.update(table, values, selection, selectionArgs);
                // Update always notifies the request URI itself, without a playlist id, even when
                // no row changed.
                getContext().getContentResolver().notifyChange(uri, null);
                count = updated;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Notifies observers; playlist map changes are reported on the URI of the affected playlist.
     */
    private void notifyChange(String table, Uri uri, long playlistId) {
        // A negative id is the callers' marker for an unknown playlist; only the table URI is
        // notified then.
        if ("audio_playlists_map".equals(table) && playlistId >= 0L) {
            try {
                // E.g. .../audio_playlists_map with id 3 becomes .../audio_playlists_map/3;
                // observers registered on the base URI with notifyForDescendants set also receive
                // it.
                Uri playlistUri = Uri.parse(uri.toString() + "/" + playlistId);
                getContext().getContentResolver().notifyChange(playlistUri, null);
            } catch (Exception e) {
                e.printStackTrace();
                // If building or sending the playlist URI fails, the plain table URI is notified
                // instead.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
