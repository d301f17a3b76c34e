package com.lormetia.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes album art files and bundled covers down to a target size, synchronously, and keeps them
 * in an ImageCache once one is added. Safe to call from any thread.
 */
public class ImageLoader {

    private final Context context;
    private final int targetSize;
    private ImageCache imageCache;

    public ImageLoader(Context context, int targetSize) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.targetSize = targetSize;
    }

    public synchronized void addImageCache(ImageCache.Builder builder) {
        imageCache = builder.build();
    }

    /**
     * @param filePath an image file
     * @param exactSize true scales the result to exactly the target size; false only samples it
     *                  down near it
     * @return the bitmap, or null when the file can't be decoded
     */
    public Bitmap loadBitmap(String filePath, boolean exactSize) {
        if (filePath == null) {
            return null;
        }
        String key = "f:" + filePath + ":" + exactSize;
        Bitmap bitmap = fromCache(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Two bytes a pixel, as the engine's own decoders use.
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        decode.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        bitmap = BitmapFactory.decodeFile(filePath, decode);
        return finish(key, bitmap, exactSize);
    }

    /**
     * @param resId a bundled bitmap drawable
     * @param exactSize as for loadBitmap(String, boolean)
     * @return the bitmap, or null when the resource can't be decoded
     */
    public Bitmap loadBitmap(int resId, boolean exactSize) {
        String key = "r:" + resId + ":" + exactSize;
        Bitmap bitmap = fromCache(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream is = context.getResources().openRawResource(resId);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            Logger.warn("ImageLoader", "loadBitmap " + resId + ": " + e);
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Two bytes a pixel, as the engine's own decoders use.
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        decode.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        try {
            InputStream is = context.getResources().openRawResource(resId);
            bitmap = BitmapFactory.decodeStream(is, null, decode);
            is.close();
        } catch (Exception e) {
            Logger.warn("ImageLoader", "loadBitmap " + resId + ": " + e);
            return null;
        }
        return finish(key, bitmap, exactSize);
    }

    public synchronized void clearCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    public synchronized void closeCache() {
        if (imageCache != null) {
            imageCache.close();
            imageCache = null;
        }
    }

    private synchronized Bitmap fromCache(String key) {
        return imageCache != null ? imageCache.get(key) : null;
    }

    private Bitmap finish(String key, Bitmap bitmap, boolean exactSize) {
        if (bitmap == null) {
            return null;
        }
        if (exactSize && targetSize > 0
                && (bitmap.getWidth() != targetSize || bitmap.getHeight() != targetSize)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        synchronized (this) {
            if (imageCache != null) {
                imageCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The largest power of two that keeps both sides at or above the target size.
     */
    private int sampleSize(int width, int height) {
        int sample = 1;
        if (targetSize > 0) {
            while (width / (sample * 2) >= targetSize && height / (sample * 2) >= targetSize) {
                sample *= 2;
            }
        }
        return sample;
    }
}
