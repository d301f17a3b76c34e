package com.lormetia.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Pair;

import com.lormetia.music.model.EqualizerExData;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.net.RemoteFolderClient;
import com.lormetia.music.utils.ActivityLifecycleTracker;
import com.lormetia.music.utils.CardShadowRenderer;
import com.lormetia.music.utils.ImageLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide facade over equalizer control, job scheduling, bitmap decoding, the shared executor
 * and device info. Callers reach it only through getInstance(), so a subclass must publish itself
 * with setInstance() before anything else asks for the engine; MusicEngineImpl.create does this
 * first. The methods hold no state of their own here; every behaviour, including what happens
 * before setup, comes from the subclass.
 */
public abstract class MusicEngine {
    /**
     * Volatile so an engine published on one thread is visible to every other thread without
     * locking. There is only ever one slot: a later setInstance call replaces the earlier engine
     * for all callers.
     */
    private volatile static MusicEngine instance;

    /**
     * Get the instance of the MusicEngine
     */
    public static MusicEngine getInstance(){
        // Returns null until a subclass has called setInstance. Nothing is created lazily here, so
        // callers running before create() must expect null.
        return instance;
    }

    /**
     * Set the instance of the MusicEngine
     * @param impl The instance of the MusicEngine
     */
    protected static void setInstance(MusicEngine impl){
        // Protected so that only subclasses can publish an engine. The last write wins, and
        // nothing checks whether an instance already exists.
        MusicEngine.instance = impl;
    }

    /**
     * Get the context
     * @return Context
     */
    public abstract Context getContext();

    /**
     * Get the preferences
     * @return SharedPreferences
     */
    public abstract SharedPreferences getPreferences();

    /**
     * Get the presets offered for selection: the fixed ones and the selected one
     * @return List of EqualizerPreset
     */
    public abstract List<EqualizerPreset> getSelectablePresetList();

    /**
     * Select a preset, saving it as a custom one when it is new
     * @param preset The equalizer preset
     */
    public abstract void selectPreset(EqualizerPreset preset);

    /**
     * Save the bass, surround and reverb values
     */
    public abstract void saveEffectSettings();

    /**
     * Attach a MediaPlayer
     * @param player The MediaPlayer
     */
    public abstract void attachMediaPlayer(MediaPlayer player);

    /**
     * Set equalizer enabled
     * @param enabled Whether to enable the equalizer
     */
    public abstract void setEqualizerEnabled(boolean enabled);

    /**
     * Release the audio effects
     */
    public abstract void releaseEffects();

    /**
     * Get the preset list
     * @return List of EqualizerPreset
     */
    public abstract List<EqualizerPreset> getPresetList();

    /**
     * Get the current preset
     * @return EqualizerPreset
     */
    public abstract EqualizerPreset getCurrentPreset();

    /**
     * Set the bass boost strength
     * @param strength The bass boost strength
     */
    public abstract void setBassBoostStrength(short strength);

    /**
     * Set the reverb preset
     * @param preset The reverb preset
     */
    public abstract void setReverbPreset(short preset);

    /**
     * Set the virtualizer level
     * @param level The virtualizer level
     */
    public abstract void setVirtualizer(short level);

    /**
     * Get the effect settings
     * @return EqualizerExData
     */
    public abstract EqualizerExData getEffectSettings();

    /**
     * Delete a custom preset
     * @param preset The equalizer preset
     */
    public abstract void deletePreset(EqualizerPreset preset);

    /**
     * Get the band level range
     * @return Pair of the upper and lower level
     */
    public abstract Pair<Short,Short> getBandLevelRange();

    /**
     * Get the bands' centre frequencies
     * @return int array
     */
    public abstract int[] getBandCenterFreqs();

    /**
     * Set the band level
     * @param band The band to set
     * @param level The level to set
     */
    public abstract void setBandLevel(short band,short level);

    /**
     * Schedule a job
     * @param jobId The job id
     * @param delay The delay in milliseconds
     */
    public abstract void scheduleJob(int jobId,long delay);

    /**
     * Cancel a job
     * @param jobId The job id
     */
    public abstract void cancelJob(int jobId);

    /**
     * Reset the sleep timer
     */
    public abstract void resetSleepTimer();

    /**
     * Get the folder image directory
     * @return File
     */
    public abstract File getFolderImageDir();

    /**
     * Get the image file
     * @param fileName The file name
     * @return File
     */
    public abstract File getImageFile(String fileName);

    /**
     * Get the RemoteFolderClient
     * @return RemoteFolderClient
     */
    public abstract RemoteFolderClient getFolderClient();

    /**
     * Show a toast
     * @param message The message to show
     */
    public abstract void showToast(String message);

    /**
     * Get the CardShadowRenderer
     * @return CardShadowRenderer
     */
    public abstract CardShadowRenderer getCardShadowRenderer();

    /**
     * Initialize the music engine asynchronously
     */
    public abstract void initializeAsync();

    /**
     * Load a resource
     * @param resId The resource id
     * @return Bitmap
     */
    public abstract Bitmap loadResource(int resId);

    /**
     * Load a bitmap file
     * @param path The file path
     * @return Bitmap
     */
    public abstract Bitmap loadBitmapFile(String path);

    /**
     * Load a resource bitmap
     * @param resId The resource id
     * @param options The options
     * @return Bitmap
     */
    public abstract Bitmap loadResourceBitmap(int resId, BitmapFactory.Options options);

    /**
     * Load a bitmap from a path
     * @param path The path
     * @param options The options
     * @return Bitmap
     */
    public abstract Bitmap loadBitmapFromPath(String path, BitmapFactory.Options options);

    /**
     * Load a bitmap from a file descriptor
     * @param descriptor The file descriptor
     * @param options The options
     * @return Bitmap
     */
    public abstract Bitmap loadBitmapFromDescriptor(FileDescriptor descriptor, BitmapFactory.Options options);

    /**
     * Get the ImageLoader
     * @return ImageLoader
     */
    public abstract ImageLoader getImageLoader();

    /**
     * Load a bitmap from an input stream
     * @param inputStream The input stream
     * @return Bitmap
     */
    public abstract Bitmap loadBitmapFromStream(InputStream inputStream);

    /**
     * Get the executor
     * @return ThreadPoolExecutor
     */
    public abstract ThreadPoolExecutor getExecutor();

    /**
     * Get the device id
     * @return String
     */
    public abstract String getDeviceId();

    /**
     * Get the total memory in GB
     * @return int
     */
    public abstract int getTotalMemoryGb();

    /**
     * Check if the app is in the background
     * @return boolean
     */
    public abstract boolean isInBackground();

    /**
     * Get the activity lifecycle tracker
     * @return ActivityLifecycleTracker
     */
    public abstract ActivityLifecycleTracker getLifecycleTracker();
}
