package com.lormetia.music.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.model.StorageData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's provider tables and the MediaStore song queries: URIs, projections, the selection that
 * keeps out ignored folders and filtered songs, and the cursor readers that build the list models.
 */
public class MusicQueryUtils {

    private static final String AUTHORITY = "content://com.lormetia.music/";

    public static final Uri PLAYLIST_URI = Uri.parse(AUTHORITY + "audio_playlists");
    public static final Uri PLAYLIST_MEMBERS_URI = Uri.parse(AUTHORITY + "audio_playlists_map");
    public static final Uri RECENT_PLAYED_URI = Uri.parse(AUTHORITY + "audio_recent_play");
    public static final Uri IGNORED_FOLDERS_URI = Uri.parse(AUTHORITY + "ignore_dir");
    public static final Uri HASH_CACHE_URI = Uri.parse(AUTHORITY + "audio_img_cache");
    public static final Uri SONG_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public static final String[] SONG_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION};

    public static final String[] SONG_ID_PROJECTION = new String[]{MediaStore.Audio.Media._ID};

    public static final String[] FOLDER_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE};

    public static final String[] ALBUM_PROJECTION = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM_ART};

    public static final String[] PLAYLIST_MAP_PROJECTION = new String[]{"_id", "audio_id", "playlist_id"};

    public static final String[] HASH_CACHE_PROJECTION = new String[]{"hash_text", "cache_id"};

    /** 500 KB: songs of this size or less are left out while pref is_filter_music_size is on. */
    private static final long MIN_SIZE = 512000;
    /** 60 s: songs of this length or less are left out while pref is_filter_music_duraction is on. */
    private static final long MIN_DURATION = 60000;

    public static String getSizeFilterSelection() {
        return MediaStore.Audio.Media.SIZE + " > " + MIN_SIZE;
    }

    public static String getDurationFilterSelection() {
        return MediaStore.Audio.Media.DURATION + " > " + MIN_DURATION;
    }

    /**
     * The path with LIKE's wildcards and the escape char escaped, for a pattern with ESCAPE '\',
     * so that a folder name's % or _ matches only itself.
     */
    public static String escapeLike(String path) {
        return path == null ? null : path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * The WHERE clause for MediaStore song lists, in parentheses: music only, no song directly in
     * an ignored folder and, while their prefs are on, nothing at or under the size and duration
     * limits. The values are literals, since the callers pass no selection args and append to it.
     * includeFiltered keeps the songs that the size and duration filters would drop.
     */
    public static String buildFilterSelection(boolean includeFiltered) {
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(MediaStore.Audio.Media.IS_MUSIC).append(" != 0");
        for (String folder : queryIgnoredFolders()) {
            String path = escapeLike(folder).replace("'", "''");
            builder.append(" AND NOT (").append(MediaStore.Audio.Media.DATA).append(" LIKE '")
                    .append(path).append("/%' ESCAPE '\\' AND ").append(MediaStore.Audio.Media.DATA)
                    .append(" NOT LIKE '").append(path).append("/%/%' ESCAPE '\\')");
        }
        if (!includeFiltered) {
            android.content.SharedPreferences prefs = MusicEngine.getInstance().getPreferences();
            if (prefs.getInt("is_filter_music_size", -1) != -1) {
                builder.append(" AND ").append(getSizeFilterSelection());
            }
            if (prefs.getInt("is_filter_music_duraction", -1) != -1) {
                builder.append(" AND ").append(getDurationFilterSelection());
            }
        }
        return builder.append(")").toString();
    }

    private static List<String> queryIgnoredFolders() {
        List<String> folders = new ArrayList<>();
        Cursor c = null;
        try {
            c = MusicEngine.getInstance().getContext().getContentResolver()
                    .query(IGNORED_FOLDERS_URI, new String[]{"folder"}, null, null, null);
            while (c != null && c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(0))) {
                    folders.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return folders;
    }

    /**
     * Reads a song cursor into list models, from the cursor's start; the cursor stays open.
     * mode 0: one ArtistInfoEntry per artist id (songs and distinct albums counted); any other
     * mode: one MusicItem per song (1 for songs, 3 and 6 for folders, grouped by groupByFolder).
     */
    public static List parseCursor(int mode, Cursor cursor) {
        ArrayList list = new ArrayList();
        if (cursor == null) {
            return list;
        }
        cursor.moveToPosition(-1);
        if (mode == 0) {
            Map<Long, ArtistInfoEntry> artists = new LinkedHashMap<>();
            Map<Long, HashSet<Long>> albums = new LinkedHashMap<>();
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            while (cursor.moveToNext()) {
                long artistId = cursor.getLong(idIdx);
                ArtistInfoEntry entry = artists.get(artistId);
                if (entry == null) {
                    entry = new ArtistInfoEntry();
                    entry.timestamp = artistId;
                    entry.artist = cursor.getString(artistIdx);
                    artists.put(artistId, entry);
                    albums.put(artistId, new HashSet<Long>());
                }
                entry.numberOfTracks++;
                if (albumIdx >= 0) {
                    albums.get(artistId).add(cursor.getLong(albumIdx));
                }
                entry.numberOfAlbums = albums.get(artistId).size();
            }
            list.addAll(artists.values());
            return list;
        }
        int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.timestamp = cursor.getLong(idIdx);
            item.songName = titleIdx >= 0 ? cursor.getString(titleIdx) : null;
            item.artist = artistIdx >= 0 ? cursor.getString(artistIdx) : null;
            item.album = albumIdx >= 0 ? cursor.getString(albumIdx) : null;
            item.filePath = dataIdx >= 0 ? cursor.getString(dataIdx) : null;
            list.add(item);
        }
        return list;
    }

    /**
     * Groups songs (MusicItem with filePath) by the folder that holds them, in first-seen order.
     */
    public static ArrayList<StorageData> groupByFolder(ArrayList items) {
        Map<String, StorageData> folders = new LinkedHashMap<>();
        for (Object o : items) {
            if (!(o instanceof MusicItem) || ((MusicItem) o).filePath == null) {
                continue;
            }
            File parent = new File(((MusicItem) o).filePath).getParentFile();
            if (parent == null) {
                continue;
            }
            String path = parent.getPath();
            StorageData data = folders.get(path);
            if (data == null) {
                data = new StorageData();
                data.storagePath = path;
                data.folderName = parent.getName();
                data.type = 0;
                folders.put(path, data);
            }
            data.songCount++;
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * The display form of a folder path: the external storage root is left out, so
     * /storage/emulated/0/Music shows as /Music. A plain folder name comes back as it is.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return "";
        }
        String root = Environment.getExternalStorageDirectory().getPath();
        if (path.startsWith(root + "/")) {
            return path.substring(root.length());
        }
        return path;
    }

    /**
     * Stores the folders in the ignore table, leaving out those already there. Returns how many
     * were stored.
     */
    public static long addIgnoredFolders(Context context, ArrayList<String> paths) {
        List<String> known = queryIgnoredFolders();
        ArrayList<ContentValues> values = new ArrayList<>();
        for (String path : paths) {
            if (!TextUtils.isEmpty(path) && !known.contains(path)) {
                known.add(path);
                ContentValues cv = new ContentValues();
                cv.put("folder", path);
                values.add(cv);
            }
        }
        if (values.isEmpty()) {
            return 0;
        }
        return context.getContentResolver().bulkInsert(IGNORED_FOLDERS_URI,
                values.toArray(new ContentValues[values.size()]));
    }

    /**
     * Songs whose title contains input. The caller doubles single quotes for an SQL literal; the
     * parameter takes the text as typed.
     */
    public static ArrayList<MusicItem> querySongs(Context context, String input) {
        String where = buildFilterSelection(false) + " AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
        return querySongList(context, where, new String[]{"%" + input.replace("''", "'") + "%"});
    }

    /** Songs whose title is title. */
    public static ArrayList<MusicItem> querySongsByTitle(Context context, String title) {
        return querySongList(context, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title});
    }

    private static ArrayList<MusicItem> querySongList(Context context, String where, String[] args) {
        ArrayList<MusicItem> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SONG_URI, SONG_PROJECTION, where, args,
                    MediaStore.Audio.Media.TITLE_KEY);
            if (c != null) {
                result.addAll(parseCursor(1, c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
}
