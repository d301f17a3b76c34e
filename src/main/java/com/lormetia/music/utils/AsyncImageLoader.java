/*
 * Loads small cover bitmaps for track ids off the main thread and keeps them in an LRU cache sized
 * in bytes. loadBitmap answers from the cache at once. On a miss it records the view and listener
 * under the id and starts a LoadTask on the engine's executor. The task reads the track's album
 * and decodes and shrinks the album art file; otherwise it falls back to a default cover, picked
 * once per title and artist and kept in a content provider. onPostExecute hands the result to the
 * listener only if the id's pending view and listener are still recorded, and clearCache empties
 * both maps and the cached bitmaps.
 */
package com.lormetia.music.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.LruCache;
import android.widget.ImageView;

import com.lormetia.music.R;
import com.lormetia.music.MusicEngine;

import java.util.Random;

public class AsyncImageLoader {

    public interface LoadListener {
        void onImageLoaded(ImageView iv, long id, Bitmap bitmap);
    }

    /**
     * Keyed by track id, so each id holds one listener and one view. A second request for the same
     * id before the first finishes replaces both, and the first task to finish delivers to the
     * newest view while the later task finds nothing.
     */
    private ArrayMap<Long, LoadListener> pendingCallbacks;
    private ArrayMap<Long, ImageView> pendingViews;

    /**
     * Entries are measured by their pixel byte count in sizeOf, so the limit set in initCache is a
     * number of bytes.
     */
    private LruCache<Long, Bitmap> cache;

    private final String logTag = "AsyncImageLoader";

    public AsyncImageLoader() {
        initCache();
        pendingCallbacks = new ArrayMap<>();
        pendingViews = new ArrayMap<>();
    }

    private void initCache() {

        // Example: a reading of 4 gives 4 * 1,048,576 = 4,194,304 bytes; a zero or negative
        // reading is treated as 1, giving 1,048,576 bytes.
        final int memory = MusicEngine.getInstance().getTotalMemoryGb();
        final int memClass = memory > 0 ? memory : 1;
        // Cache size in megabytes, at least one.
        final int cacheSize = 1024 * 1024 * memClass;

        Logger.log(logTag, "init AsyncImageLoader Cache Memory: " + cacheSize);

        // Because sizeOf returns each bitmap's byte count, eviction drops the least recently used
        // covers until their byte total fits the limit; entryRemoved adds nothing beyond the base
        // behaviour.
        cache = new LruCache<Long, Bitmap>(cacheSize) {

            protected void entryRemovedTyped(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected final void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
                entryRemovedTyped(evicted, key, oldValue, newValue);
            }

            protected int sizeOfTyped(Long key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected final int sizeOf(Long key, Bitmap value) {
                return sizeOfTyped(key, value);
            }
        };
    }

    private Bitmap getCachedBitmap(long id) {
        return cache.get(id);
    }

    private void putCachedBitmap(long id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    /**
     * Returns the cached bitmap right away, or null on a miss; the caller then gets the image
     * later through the listener. Ids of zero or below start no task and never reach the listener.
     * A repeated call for an id still loading launches another task rather than joining the first.
     */
    public Bitmap loadBitmap(ImageView iv, long id, int defaultIndex, LoadListener callback) {
        Bitmap bitmap = getCachedBitmap(id);
        if (bitmap == null) {
            if (0 < id) {
                pendingCallbacks.put(id, callback);
                pendingViews.put(id, iv);
                // The id travels as the task's single parameter, while defaultIndex goes through
                // the constructor because only the fallback cover uses it.
                new LoadTask(defaultIndex).executeOnExecutor(MusicEngine.getInstance().getExecutor(), id);
            }
        }
        return bitmap;
    }

    /**
     * Picks a default cover for a track without usable album art and decodes its small or big
     * variant. The index comes from the hash cache row for this title and artist if one exists;
     * otherwise defaultIndex is used and stored so later calls reuse it. Returns null only when
     * decoding fails.
     */
    private Bitmap loadFromCacheOrDefault(String artist, String title, int defaultIndex, boolean big) {
        Bitmap bm = null;
        Cursor c = null;
        Context context = MusicEngine.getInstance().getContext();
        // An empty artist and the app's own unknown-artist string become the same placeholder, so
        // such tracks share one cache key per title.
        if (TextUtils.isEmpty(artist) || artist.equals(context.getResources()
                .getString(R.string.unknow_artist)))
            artist = "<unknown>";
        if (TextUtils.isEmpty(title))
            title = "<unknown>";

        // A negative index asks for a random cover, and the modulo keeps any index inside the icon
        // array, e.g. 11 becomes 3 with eight icons.
        if (defaultIndex < 0)
            defaultIndex = new Random().nextInt(Constants.defaultAlbumIcons.length) %
                    Constants.defaultAlbumIcons.length;
        defaultIndex = defaultIndex % Constants.defaultAlbumIcons.length;
        try {
            ContentResolver resolver = context.getContentResolver();
            // The lookup key is the title hash followed by the artist hash.
            String text = MusicUtils.hashString(title) +
                    MusicUtils.hashString(artist);
            c = resolver.query(MusicQueryUtils.HASH_CACHE_URI,
                    MusicQueryUtils.HASH_CACHE_PROJECTION, "hash_text = '" + text + "'",
                    null, null);
            // Reuse the default cover once chosen for this title and artist, or remember the new one.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int idx = c.getColumnIndexOrThrow("cache_id");
                defaultIndex = c.getInt(idx);
            } else {
                ContentValues values = new ContentValues();
                values.put("hash_text", text);
                values.put("cache_id", defaultIndex);
                resolver.insert(MusicQueryUtils.HASH_CACHE_URI, values);
            }
            bm = decodeDefaultBitmap(context, defaultIndex, big);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the query or insert throws, the cover still comes from the index chosen so far,
            // and nothing is stored.
            bm = decodeDefaultBitmap(context, defaultIndex, big);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return bm;
    }

    /**
     * Decodes a default cover in two passes, bounds first and then pixels with a sample size that
     * brings the longer side near the target dimension. Example: a 600x400 resource with a 150 px
     * target gives inSampleSize 600 / 150 = 4. Returns null if either pass throws or the second
     * yields no bitmap.
     */
    private static Bitmap decodeDefaultBitmap(Context context, int defaultIndex, boolean big) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The same index selects from either array, so it must be valid for both.
            int resId = big ? Constants.defaultAlbumBigIcons[defaultIndex] : Constants.defaultAlbumIcons[defaultIndex];
            // Bounds-only decode fills outWidth and outHeight for the sample size below.
            MusicEngine.getInstance().loadResourceBitmap(resId, options);

            int px = context.getResources().getDimensionPixelSize(
                    big ? R.dimen.music_card_img_wh
                            : R.dimen.music_item_icon_size);
            int scale = Math.max(options.outWidth, options.outHeight);
            if (scale <= px) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = scale / px;
            }
            options.inJustDecodeBounds = false;

            Bitmap dest = MusicEngine.getInstance().loadResourceBitmap(resId, options);
            if (dest != null) {
                return dest;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Handles one load per instance: the id is stored in a field during the background work so
     * onPostExecute can find the pending entries for it.
     */
    class LoadTask extends AsyncTask<Long, Void, Bitmap> {
        private int defaultIndex;
        private long id;

        public LoadTask(int defaultIndex) {
            this.defaultIndex = defaultIndex;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            return loadInBackground(params);
        }

        /**
         * Results in order: null if the track row is missing, the decoded album art if the album
         * has a readable art file, and otherwise a default cover. Every non-null result is cached
         * under the track id before it is returned.
         */
        protected Bitmap loadInBackground(Long... params) {

            Cursor trackCursor = null;
            Cursor albumCursor = null;
            Context context = MusicEngine.getInstance().getContext();
            Bitmap bm = null;
            ContentResolver resolver = context.getContentResolver();

            String artist = null;
            String title = null;
            id = params[0];
            long albumId = -1;

            try {
                String where = MediaStore.Audio.Media._ID + " = " + id;
                trackCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicQueryUtils.SONG_PROJECTION, where, null, null);
                if (trackCursor != null && trackCursor.getCount() > 0) {
                    trackCursor.moveToFirst();
                    int idx = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                    albumId = trackCursor.getLong(idx);
                    idx = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                    artist = trackCursor.getString(idx);
                    idx = trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    title = trackCursor.getString(idx);
                    // Closed here once its values are read; the finally block closes it only if it
                    // is still open.
                    trackCursor.close();
                } else {
                    return null;
                }
                // A negative album id skips the album lookup and takes the default cover directly.
                if (albumId >= 0) {
                    where = MediaStore.Audio.Albums._ID + " = " + albumId;
                    albumCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            MusicQueryUtils.ALBUM_PROJECTION, where, null, null);
                    if (albumCursor != null && albumCursor.getCount() > 0) {
                        albumCursor.moveToFirst();
                        int idx = albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
                        String artPath = albumCursor.getString(idx);
                        if (!TextUtils.isEmpty(artPath)) {
                            Bitmap dest = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // Bounds-only decode; outWidth and outHeight then set the sample size.
                            BitmapFactory.decodeFile(artPath, options);

                            int px = context.getResources().getDimensionPixelSize(R.dimen.music_item_icon_size);
                            int scale = Math.max(options.outWidth, options.outHeight);
                            if (scale <= px) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = scale / px;
                            }
                            options.inJustDecodeBounds = false;

                            dest = MusicEngine.getInstance().loadBitmapFromPath(artPath, options);
                            if (dest != null) {
                                // Sampling shrinks only by whole factors, so the result can still
                                // exceed px. It is then scaled to a px by px square, e.g. 300x200
                                // becomes 96x96 when px is 96, which changes the aspect ratio.
                                if (Math.max(dest.getWidth(), dest.getHeight()) > px) {
                                    bm = Bitmap.createScaledBitmap(dest, px, px, true);
                                } else {
                                    bm = dest;
                                }
                                // createScaledBitmap can return its input unchanged, so the source
                                // is recycled only when a distinct copy was made.
                                if (bm != dest) {
                                    dest.recycle();
                                }

                                if (bm != null) {
                                    putCachedBitmap(id, bm);
                                    return bm;
                                }
                            }
                        }
                    }
                } else {
                    bm = loadFromCacheOrDefault(artist, title, defaultIndex, false);
                    if (bm != null)
                        putCachedBitmap(id, bm);

                    return bm;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (trackCursor != null && !trackCursor.isClosed())
                    trackCursor.close();
                if (albumCursor != null && !albumCursor.isClosed())
                    albumCursor.close();
            }
            // Reached when the album row or art path is missing, decoding yields nothing, or an
            // exception was caught. Artist and title may still be null here and are then treated
            // as unknown.
            bm = loadFromCacheOrDefault(artist, title, defaultIndex, false);
            if (bm != null)
                putCachedBitmap(id, bm);
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverResult(bitmap);
        }

        /**
         * Pending entries are removed even for a null result. The listener runs only if both
         * entries are still there, so nothing requested before clearCache is delivered unless the
         * same id was requested again.
         */
        protected void deliverResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            LoadListener callback = null;
            if (pendingCallbacks != null) {
                callback = pendingCallbacks.remove(id);
            }
            ImageView iv = null;
            if (pendingViews != null) {
                iv = pendingViews.remove(id);
            }
            if (callback != null && iv != null) {
                callback.onImageLoaded(iv, id, bitmap);
            }
        }
    }

    /**
     * Empties the pending maps, so results of tasks still running are dropped; later loads work
     * as before.
     */
    public void clearCache() {
        // After evictAll every id is decoded again on its next request.
        if (cache != null) {
            cache.evictAll();
        }
        if (pendingCallbacks != null) {
            pendingCallbacks.clear();
        }

        if (pendingViews != null) {
            pendingViews.clear();
        }
    }
}
