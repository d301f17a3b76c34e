package com.lormetia.music.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.net.RemoteFolderClient;
import com.lormetia.music.model.MediaEntry;
import com.lormetia.music.service.MediaPlaybackService;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Static helpers shared by the screens: the binding to the playback service and the calls that
 * start playback, playlists, deleting songs, sharing, formatting and the colour helpers.
 */
public class MusicUtils {

    private static final String TAG = "MusicUtils";

    /** The playback service while at least one screen is bound to it, else null. */
    public static IMediaPlaybackService service = null;

    private static final HashMap<Context, ServiceBinder> connectionMap = new HashMap<>();

    /** Space left on the data partition below which the app does not start its work. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    private static final long CLICK_INTERVAL_MS = 500;
    private static long lastClickTime = 0;

    /** One screen's binding, handed back to unbindFromService. */
    public static class ServiceToken {
        ContextWrapper wrappedContext;

        ServiceToken(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /**
     * Starts the playback service, so it outlives the screen, and binds the context to it. The
     * callback gets the connection after service is set.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClass(cw, MediaPlaybackService.class), sb, 0)) {
            connectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        Logger.e(TAG, "Failed to bind to service");
        return null;
    }

    /** Drops the binding; service goes back to null once no screen is bound. */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.wrappedContext;
        ServiceBinder sb = connectionMap.remove(cw);
        if (sb == null) {
            return;
        }
        cw.unbindService(sb);
        if (connectionMap.isEmpty()) {
            service = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = IMediaPlaybackService.Stub.asInterface(binder);
            if (callback != null) {
                callback.onServiceConnected(className, binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            service = null;
        }
    }

    /**
     * Makes list the queue and plays it from position; listId is the list it came from. Unless
     * force is set, the same list already playing from that item just goes on playing.
     */
    public static void playAll(Context context, long[] list, int position, boolean force, long listId) {
        if (list == null || list.length == 0 || service == null) {
            Logger.d(TAG, "playAll: nothing to play or no service");
            return;
        }
        try {
            if (position < 0 || position >= list.length) {
                position = 0;
            }
            if (!force && service.getPlayingListId() == listId && service.getQueuePosition() == position
                    && Arrays.equals(list, service.getQueue())) {
                service.play();
                return;
            }
            service.open(list, position, listId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Plays the whole list (items with their song id in timestamp) from position. */
    public static void playAll(Context context, ArrayList items, int position, long listId) {
        playAll(context, toIds(items), position, false, listId);
    }

    /** Hands the list to the player as a new queue and plays it from position. */
    public static void playSongs(Context context, ArrayList items, int position, long listId) {
        playAll(context, toIds(items), position, false, listId);
    }

    /** Plays the item at position of the queue that the list listId was handed over as. */
    public static void playSongAt(Context context, int position, long listId) {
        if (service == null) {
            return;
        }
        try {
            service.playAtPosition(position);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static long[] toIds(ArrayList items) {
        if (items == null) {
            return new long[0];
        }
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((BaseMediaInfo) items.get(i)).timestamp;
        }
        return ids;
    }

    /** name, or name (2), name (3) ... whichever no playlist has yet. */
    public static String makePlaylistName(Context context, String name) {
        return resolvePlaylistRename(context, name, null);
    }

    /** Like makePlaylistName, but the playlist's own old name does not count as taken. */
    public static String resolvePlaylistRename(Context context, String newName, String oldName) {
        Set<String> names = new HashSet<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MusicQueryUtils.PLAYLIST_URI,
                    new String[]{"title"}, null, null, null);
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (oldName != null) {
            names.remove(oldName);
        }
        String result = newName;
        for (int i = 2; names.contains(result); i++) {
            result = newName + " (" + i + ")";
        }
        return result;
    }

    /** Adds a playlist; returns its uri (last segment its id), or null when it failed. */
    public static Uri createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put("title", name);
        Uri uri = context.getContentResolver().insert(MusicQueryUtils.PLAYLIST_URI, values);
        if (uri == null || "-1".equals(uri.getLastPathSegment())) {
            return null;
        }
        return uri;
    }

    public static void addToPlaylist(Context context, long playlistId, long audioId) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audioId);
        values.put("playlist_id", playlistId);
        context.getContentResolver().insert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, values);
    }

    /** values: rows of audio_id and playlist_id. */
    public static int insertPlaylistMembers(Context context, ContentValues[] values) {
        return context.getContentResolver().bulkInsert(MusicQueryUtils.PLAYLIST_MEMBERS_URI, values);
    }

    /** Cover drawable of a user playlist, one of the default covers picked by its id. */
    public static int getPlaylistImageResId(int playlistId, boolean big) {
        int[] icons = big ? Constants.defaultAlbumBigIcons : Constants.defaultAlbumIcons;
        return icons[Math.abs(playlistId) % icons.length];
    }

    /**
     * Deletes the songs: their files, their MediaStore rows, their rows in playlists and play
     * history, and their items in the queue. Returns how many went, or -2 when a file could not
     * be deleted.
     */
    public static int deleteTracks(Context context, long[] audioIds) {
        if (audioIds == null || audioIds.length == 0) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Audio.Media._ID + " IN (" + placeholders(audioIds.length) + ")";
        String[] args = new String[audioIds.length];
        for (int i = 0; i < audioIds.length; i++) {
            args[i] = String.valueOf(audioIds[i]);
        }
        int count = 0;
        boolean fileFailed = false;
        Cursor c = null;
        try {
            c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA}, where, args, null);
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                String path = c.getString(1);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && !file.delete()) {
                        fileFailed = true;
                        continue;
                    }
                }
                count += resolver.delete(ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        resolver.delete(MusicQueryUtils.PLAYLIST_MEMBERS_URI,
                "audio_id IN (" + placeholders(audioIds.length) + ")", args);
        resolver.delete(MusicQueryUtils.RECENT_PLAYED_URI, where, args);
        if (service != null) {
            try {
                service.removeTracks(audioIds);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fileFailed && count == 0 ? -2 : count;
    }

    /** Deletes every song of these artists (see deleteTracks); returns how many went. */
    public static int deleteArtists(Context context, long[] artistIds) {
        if (artistIds == null || artistIds.length == 0) {
            return 0;
        }
        String[] args = new String[artistIds.length];
        for (int i = 0; i < artistIds.length; i++) {
            args[i] = String.valueOf(artistIds[i]);
        }
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicQueryUtils.SONG_ID_PROJECTION,
                    MediaStore.Audio.Media.ARTIST_ID + " IN (" + placeholders(args.length) + ")", args, null);
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        long[] audioIds = new long[ids.size()];
        for (int i = 0; i < audioIds.length; i++) {
            audioIds[i] = ids.get(i);
        }
        return Math.max(deleteTracks(context, audioIds), 0);
    }

    private static String placeholders(int n) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * The songs were taken out of the play history: while the history list (-2) plays, they
     * leave the queue too.
     */
    public static void removeRecentTracks(long[] audioIds) {
        if (service == null) {
            return;
        }
        try {
            if (service.getPlayingListId() == -2) {
                service.removeTracks(audioIds);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Offers the song's file to other apps. */
    public static void shareTrack(Activity activity, long audioId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** secs as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(Context context, long secs) {
        if (secs < 0) {
            secs = 0;
        }
        if (secs >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
    }

    /** The MD5 of text in hex, a stable key for the image cache table. */
    public static String hashString(String text) {
        if (text == null) {
            text = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    /** The bitmap's average colour, darkened. */
    public static int getDarkColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return Color.DKGRAY;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        long r = 0, g = 0, b = 0;
        int n = small.getWidth() * small.getHeight();
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int p = small.getPixel(x, y);
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
            }
        }
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb((int) (r / n), (int) (g / n), (int) (b / n)), hsv);
        hsv[2] = hsv[2] * 0.6f;
        return Color.HSVToColor(hsv);
    }

    /**
     * The colour most of the bitmap has (pixels binned to 4 bits a channel, nearly transparent ones
     * left out), or -1 when there is none.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 24, 24, true);
        HashMap<Integer, Integer> counts = new HashMap<>();
        int best = -1;
        int bestCount = 0;
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int p = small.getPixel(x, y);
                if (Color.alpha(p) < 128) {
                    continue;
                }
                int key = Color.rgb(Color.red(p) & 0xf0, Color.green(p) & 0xf0, Color.blue(p) & 0xf0);
                Integer count = counts.get(key);
                count = count == null ? 1 : count + 1;
                counts.put(key, count);
                if (count > bestCount) {
                    bestCount = count;
                    best = key;
                }
            }
        }
        return best;
    }

    /** color with its alpha set to alpha (0..1). */
    public static int getColorWithAlpha(float alpha, int color) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The big default cover of the card. */
    public static Bitmap getDefaultCoverBitmap() {
        return MusicEngine.getInstance().loadResource(Constants.defaultAlbumBigIcons[0]);
    }

    /** The small default cover of the panel. */
    public static Bitmap getDefaultAlbumBitmap() {
        return MusicEngine.getInstance().loadResource(Constants.defaultAlbumIcons[0]);
    }

    /**
     * A song's own default cover: one of the default covers, kept per title and artist in the
     * image cache table so the same song always gets the same one. A negative index picks one at
     * random the first time.
     */
    public static Bitmap createAlbumBitmap(ImageLoader loader, String artist, String title, int index, boolean big) {
        if (TextUtils.isEmpty(artist)) {
            artist = "<unknown>";
        }
        if (TextUtils.isEmpty(title)) {
            title = "<unknown>";
        }
        int length = Constants.defaultAlbumIcons.length;
        if (index < 0) {
            index = new Random().nextInt(length);
        }
        index = index % length;
        String text = hashString(title) + hashString(artist);
        ContentResolver resolver = MusicEngine.getInstance().getContext().getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(MusicQueryUtils.HASH_CACHE_URI, MusicQueryUtils.HASH_CACHE_PROJECTION,
                    "hash_text = ?", new String[]{text}, null);
            if (c != null && c.moveToFirst()) {
                index = c.getInt(c.getColumnIndexOrThrow("cache_id")) % length;
            } else {
                ContentValues values = new ContentValues();
                values.put("hash_text", text);
                values.put("cache_id", index);
                resolver.insert(MusicQueryUtils.HASH_CACHE_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return loader.loadBitmap(big ? Constants.defaultAlbumBigIcons[index]
                : Constants.defaultAlbumIcons[index], big);
    }

    /** The sleep timer for analytics: its minutes, or "off". */
    public static String getSleepState() {
        SharedPreferences prefs = MusicEngine.getInstance().getPreferences();
        long countDown = prefs.getLong("timeCloseCountDownTime", -1);
        return countDown <= 0 ? "off" : String.valueOf(countDown / 60000);
    }

    /** False for a click within 500 ms of the last one allowed. */
    public static boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** True when the data partition has less than 10 MB left. */
    public static boolean isDataSizeFull() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getTotalBytes() > 0 && stat.getAvailableBytes() < MIN_FREE_BYTES;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Work put off after start: fetches the list of pinned folders and downloads the icons that
     * are missing.
     */
    public static void delayedInit() {
        final RemoteFolderClient client = MusicEngine.getInstance().getFolderClient();
        client.fetchFolder(new RemoteFolderClient.ResultCallback<ArrayList<MediaEntry>>() {
            @Override
            public void onSuccess(ArrayList<MediaEntry> result, Call call, Response response) {
                client.downloadMissing(result);
            }

            @Override
            public void onError(Call call, Exception e) {
                Logger.d(TAG, "fetchFolder failed: " + e);
            }
        });
    }

    public static void initRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
    }
}
