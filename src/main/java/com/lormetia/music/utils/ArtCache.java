package com.lormetia.music.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.lormetia.music.MusicEngine;

/**
 * Playlist covers: the album art of the newest song in the playlist that has one. Covers are kept
 * in memory by playlist id; a playlist without any album art has no cover and keeps the image its
 * view already shows.
 */
public class ArtCache {

    private static ArtCache instance;

    private final LruCache<Long, Bitmap> covers = new LruCache<>(32);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ArtCache getInstance() {
        if (instance == null) {
            instance = new ArtCache();
        }
        return instance;
    }

    /**
     * Loads the playlist's cover off the main thread and sets it on the view if the view is still
     * tagged with the given key by then.
     */
    public void loadImage(final ImageView view, final long playlistId, final long key) {
        Bitmap cached = covers.get(playlistId);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        MusicEngine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap cover = getCover(playlistId);
                if (cover != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Long.valueOf(key).equals(view.getTag())) {
                                view.setImageBitmap(cover);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The cached cover, or the one read now from the playlist (null when it has none). Reads the
     * provider: call it off the main thread where possible.
     */
    public Bitmap getCover(long playlistId) {
        Bitmap cover = covers.get(playlistId);
        if (cover != null && !cover.isRecycled()) {
            return cover;
        }
        cover = null;
        ContentResolver resolver = MusicEngine.getInstance().getContext().getContentResolver();
        Cursor members = null;
        try {
            members = resolver.query(MusicQueryUtils.PLAYLIST_MEMBERS_URI, new String[]{"audio_id"},
                    "playlist_id=?", new String[]{String.valueOf(playlistId)}, "_id DESC");
            while (cover == null && members != null && members.moveToNext()) {
                String art = queryAlbumArt(resolver, members.getLong(0));
                if (!TextUtils.isEmpty(art)) {
                    cover = MusicEngine.getInstance().getImageLoader().loadBitmap(art, false);
                }
            }
        } catch (Exception e) {
            Logger.warn("ArtCache", "load playlist cover fail: " + e);
        } finally {
            if (members != null) {
                members.close();
            }
        }
        if (cover != null) {
            covers.put(playlistId, cover);
        }
        return cover;
    }

    private String queryAlbumArt(ContentResolver resolver, long audioId) {
        long albumId = -1;
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(audioId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                albumId = c.getLong(0);
            }
            c.close();
        }
        if (albumId <= 0) {
            return null;
        }
        String art = null;
        c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(albumId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                art = c.getString(0);
            }
            c.close();
        }
        return art;
    }

    public void clearMemoryCache() {
        covers.evictAll();
    }
}
