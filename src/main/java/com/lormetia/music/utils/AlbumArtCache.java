package com.lormetia.music.utils;

import android.graphics.Bitmap;

/**
 * The playlist covers of ArtCache for screens that own the bitmap they get: getCover returns a
 * copy, which the caller may recycle.
 */
public class AlbumArtCache {

    private static final AlbumArtCache instance = new AlbumArtCache();

    public static AlbumArtCache getInstance() {
        return instance;
    }

    /**
     * A copy of the playlist's cover, or null when the playlist has none.
     */
    public Bitmap getCover(long playlistId) {
        Bitmap cover = ArtCache.getInstance().getCover(playlistId);
        return cover == null ? null : cover.copy(cover.getConfig(), false);
    }
}
