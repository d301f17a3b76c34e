/*
 * Serves as the concrete engine behind MusicEngine's static instance: create registers it and
 * stores the context and job scheduler, so create must run before any other method is used.
 * Equalizer calls are forwarded to the EqualizerManager singleton, and background work such as
 * attaching a MediaPlayer goes to a thread pool that is built on first use. Sleep-timer state is
 * kept in two places, the default SharedPreferences and the JobScheduler, and resetSleepTimer
 * clears both. The image, folder-storage, toast, device-id and memory helpers all use the one
 * stored context and cache their results or objects in fields.
 */
package com.lormetia.music;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.lormetia.music.equalizer.EqualizerManager;
import com.lormetia.music.model.EqualizerExData;
import com.lormetia.music.model.EqualizerPreset;
import com.lormetia.music.net.RemoteFolderClient;
import com.lormetia.music.utils.ActivityLifecycleTracker;
import com.lormetia.music.utils.CardShadowRenderer;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.ImageCache;
import com.lormetia.music.utils.ImageLoader;
import com.lormetia.music.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Most collaborators are built on first use by their getters. The equalizer field stays null until
 * one of getSelectablePresetList, attachMediaPlayer, releaseEffects, getPresetList or
 * getCurrentPreset has run.
 * Until then the null-checking equalizer methods do nothing or return placeholder values.
 */
public class MusicEngineImpl extends MusicEngine {
    /**
     * Set only by create. Preferences, toasts, resources and system services all read it, so it
     * must be non-null before any of them is used.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * Obtained once in create; scheduleJob and cancelJob use it without a null check.
     */
    private JobScheduler jobScheduler;
    /**
     * Once set it is always the EqualizerManager singleton, and it is never reset to null, not
     * even by releaseEffects.
     */
    private EqualizerManager equalizer;
    private RemoteFolderClient folderClient;
    private CardShadowRenderer cardShadowRenderer;
    /**
     * Reused across calls on Android O and below; above O, showToast replaces it on every call.
     */
    private Toast toast;
    private ThreadPoolExecutor executor;
    /**
     * Cached MD5 hex of the Android ID plus the serial; it stays null until getDeviceId succeeds.
     */
    private String deviceId;
    /**
     * Package-private, unlike the other fields; getImageLoader builds it on first use.
     */
    ImageLoader imageLoader;
    /**
     * A value of -1 means not yet measured or the last measurement failed; getTotalMemoryGb
     * measures again while the value is negative.
     */
    private int totalMemory = -1;

    private ActivityLifecycleTracker lifecycleTracker;

    /**
     * Registers the instance first and fills context and jobScheduler afterwards, so callers
     * should use the engine only after create returns.
     */
    public static MusicEngine create(Context context) {
        MusicEngineImpl impl = new MusicEngineImpl();
        setInstance(impl);
        impl.context = context;
        impl.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return impl;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Cached after the first call. This is the app-wide default preferences file, the same one
        // resetSleepTimer writes through getInstance.
        if(preferences != null) return preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }

    @Override
    public List<EqualizerPreset> getSelectablePresetList() {
        if(equalizer == null){
            equalizer = EqualizerManager.getInstance();
        }
        return equalizer.getSelectEqualizers();
    }

    @Override
    public void selectPreset(EqualizerPreset preset) {
        if(equalizer!=null){
            equalizer.saveEqualizer(preset);
        }
    }

    @Override
    public void saveEffectSettings() {
        if(equalizer!=null){
            equalizer.saveEffectSettings();
        }
    }

    @Override
    public void attachMediaPlayer(final MediaPlayer player) {
        if(equalizer == null){
            equalizer = EqualizerManager.getInstance();
        }
        // The manager is bound on the calling thread, but the attach runs later on the pool, so
        // the effects may not be attached yet when this method returns. If the 30-slot queue is
        // full, DiscardOldestPolicy can drop an older queued attach.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                equalizer.attachMediaPlayer(player);
            }
        });
    }

    @Override
    public void setEqualizerEnabled(boolean enabled) {
        if(equalizer!=null){
            equalizer.setEnabledState(enabled);
        }
    }

    @Override
    public void releaseEffects() {
        if(equalizer == null){
            equalizer = EqualizerManager.getInstance();
        }
        // The manager's onDestroy runs, but the field keeps the reference, so later equalizer
        // calls still reach the same singleton.
        equalizer.onDestroy();
    }

    @Override
    public List<EqualizerPreset> getPresetList() {
        if(equalizer == null){
            equalizer = EqualizerManager.getInstance();
        }
        return equalizer.getEqualizers();
    }

    @Override
    public EqualizerPreset getCurrentPreset() {
        if(equalizer == null){
            equalizer = EqualizerManager.getInstance();
        }
        return equalizer.getSelectedEqualizer();
    }

    @Override
    public void setBassBoostStrength(short strength) {
        if(equalizer!=null){
            equalizer.setBassBoostStrength(strength);
        }
    }

    @Override
    public void setReverbPreset(short preset) {
        if(equalizer!=null){
            equalizer.setReverbPreset(preset);
        }
    }

    @Override
    public void setVirtualizer(short strength) {
        if(equalizer!=null){
            equalizer.setVirtualizerStrength(strength);
        }
    }

    @Override
    public EqualizerExData getEffectSettings() {
        // Falls back to a fixed EqualizerExData(500,0,0) when no manager is bound.
        return equalizer!=null?equalizer.getEffectSettings():new EqualizerExData(500,0,0);
    }

    @Override
    public void deletePreset(EqualizerPreset preset) {
        if(equalizer!=null){
            equalizer.deleteEqualizer(preset);
        }
    }

    @Override
    public Pair<Short, Short> getBandLevelRange() {
        // Returns a zero-width (0,0) range when no manager is bound.
        return equalizer!=null?equalizer.getBandLevelRange():new Pair<>((short)0,(short)0);
    }

    @Override
    public int[] getBandCenterFreqs() {
        // Returns an empty array when unbound, so a loop over the bands does nothing.
        return equalizer!=null?equalizer.getCenterFreqs():new int[0];
    }

    @Override
    public void setBandLevel(short band, short level) {
        if(equalizer!=null){
            equalizer.setEqualizerBandLevel(band,level);
        }
    }

    @Override
    public void scheduleJob(int jobId, long delay) {
        // The target component is named by a literal package and class. Under JobScheduler rules,
        // scheduling an id that is already pending replaces that job. setMinimumLatency only sets
        // a lower bound, so the job may run later than delay milliseconds.
        JobInfo jobInfo = new JobInfo.Builder(jobId,
                new ComponentName("com.lormetia.music", "com.lormetia.music.service.JobSchedulerService"))
                .setMinimumLatency(delay)
                .build();
        jobScheduler.schedule(jobInfo);
        Logger.log("JobScheduler", "exit music jobScheduler.schedule(jobInfo);");
    }

    @Override
    public void cancelJob(int jobId) {
        // -1 is a sentinel, used by resetSleepTimer, that cancels every job this app has
        // scheduled; any other id cancels only that job.
        if(jobId == -1){
            jobScheduler.cancelAll();
        }
        else{
            jobScheduler.cancel(jobId);
        }
    }

    @Override
    public void resetSleepTimer() {
        // reset sleep timer
        MusicEngine.getInstance().cancelJob(-1);
        // Uses the static instance rather than this object, so create must have registered it.
        // Both time keys are set to -1 and the index to 0, which is the timer's off state; apply
        // writes to disk asynchronously.
        SharedPreferences.Editor spf = MusicEngine.getInstance().getPreferences().edit();
        spf.putLong("timeCloseSystemTime", -1);
        spf.putLong("timeCloseCountDownTime", -1);
        spf.putInt("timeCloseIndex", 0);
        spf.apply();
    }

    public File getStorageDir() {
        File result;
        // Prefers a hidden folder on mounted external storage and otherwise uses one under the
        // internal files dir. The path is returned whether or not mkdirs succeeded.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            result = new File(Environment.getExternalStorageDirectory(), ".talpaMusic");
            if (!result.exists())
                result.mkdirs();
            Logger.log("getStorage", result.getAbsolutePath());
        } else{
            result = new File(getContext().getFilesDir(), ".talpaMusic");
            if (!result.exists())
                result.mkdirs();
            Logger.log("getStorage", result.getAbsolutePath());
        }
        return result;
    }
    @Override
    public File getFolderImageDir() {
        // Each call runs getStorageDir again, so the choice between external and internal storage
        // follows the current mount state.
        File result = new File(getStorageDir(), "FolderImage");
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    @Override
    public File getImageFile(String fileName) {
        File result = null;
        // Returns null for a null name, a missing file or a directory. For example, "a.jpg" yields
        // a File only when FolderImage/a.jpg is a regular file.
        if (fileName != null) {
            File file = new File(getFolderImageDir(), fileName);
            if (file.exists() && file.isFile())
                result = file;
        }
        return result;
    }

    @Override
    public RemoteFolderClient getFolderClient() {
        if(folderClient == null){
            folderClient = new RemoteFolderClient();
        }
        return folderClient;
    }

    @Override
    public void showToast(String text) {
        try {
            // Above Android O a new Toast is created on every call; on O and below a single Toast
            // is reused and only its text is replaced.
            if (Constants.sdkVersion > Build.VERSION_CODES.O) {
                toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else {
                if (toast == null) {
                    toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(text);
                }
            }
            // The toast is shown only while the tracker reports foreground. getLifecycleTracker
            // creates the tracker here if it does not exist yet.
            if (getLifecycleTracker().isForeground()) {
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CardShadowRenderer getCardShadowRenderer() {
        if(cardShadowRenderer == null){
            cardShadowRenderer = new CardShadowRenderer();
        }
        return cardShadowRenderer;
    }

    @Override
    public void initializeAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A thread priority of 5 is below the default of 0 (a higher value means lower
                // priority), so this reset gets less CPU than normal threads.
                android.os.Process.setThreadPriority(5);
                // As a result, every call to initializeAsync cancels all scheduled jobs and clears
                // the stored timer values.
                resetSleepTimer();
            }
        },"initialization").start();
    }

    @Override
    public Bitmap loadResource(int resId) {
        // Passes a fresh Options object, because loadResourceBitmap overwrites fields in the
        // options it receives.
        return loadResourceBitmap(resId,new BitmapFactory.Options());
    }

    @Override
    public Bitmap loadResourceBitmap(int resId,BitmapFactory.Options options) {
        Bitmap result = null;
        try {
            // Overwrites the caller's options. RGB_565 uses 2 bytes per pixel instead of 4 for
            // ARGB_8888. The purgeable and shareable flags are deprecated and have no effect on
            // Lollipop and later.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            InputStream is = context.getResources().openRawResource(resId);
            result = BitmapFactory.decodeStream(is,null,options);
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public Bitmap loadBitmapFile(String path) {
        return loadBitmapFromPath(path,new BitmapFactory.Options());
    }

    @Override
    public Bitmap loadBitmapFromPath(String path,BitmapFactory.Options options) {
        Bitmap result = null;
        try {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // decodeFile returns null instead of throwing for a missing or undecodable path, so
            // null is the usual failure result.
            result = BitmapFactory.decodeFile(path,options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Bitmap loadBitmapFromDescriptor(FileDescriptor fileDescriptor,BitmapFactory.Options options) {
        Bitmap result = null;
        try {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Applies the same RGB_565 and purgeable settings to the caller's options before
            // decoding.
            result = BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public ImageLoader getImageLoader() {
        if(imageLoader == null){
            ImageCache.Builder builder = new ImageCache.Builder();
            // Sets the cache size to 1024 before the builder is passed to the loader; the loader's
            // target size comes from the music_card_img_scale_wh dimension.
            builder.setMemoryCacheSize(1024);
            imageLoader = new ImageLoader(getContext(),getContext().getResources().getDimensionPixelSize(R.dimen.music_card_img_scale_wh));
            imageLoader.addImageCache(builder);

        }
        return imageLoader;
    }

    @Override
    public Bitmap loadBitmapFromStream(InputStream inputStream) {
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // The stream is neither reset nor closed here, so the caller keeps ownership of it.
            result = BitmapFactory.decodeStream(inputStream,null,options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives every pool thread the same name and normal priority, so threads can be told apart only
     * by their thread id.
     */
    private class MusicThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread result = new Thread(r);
            result.setName("Music_ThreadPoolExecutor");
            result.setPriority(Thread.NORM_PRIORITY);
            return result;
        }
    }

    @Override
    public ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // For 8 CPUs, core = max(2, min(7,4)) = 4 and max = 17; for 2 CPUs, core = max(2,1) =
            // 2 and max = 5. Threads beyond the core count start only once the 30-slot queue is
            // full, and when both are full the oldest queued task is dropped.
            int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
            int maximumPoolSize = cpuCount * 2 + 1;
            executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(30),
                    new MusicThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
            // Let core threads time out when idle as well
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getDeviceId() {
        // Returns the cached value once one has been computed. If MD5 is unavailable, deviceId
        // stays null and the next call tries again.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // On Android O and later Build.SERIAL reads as "unknown", and a null ANDROID_ID is
        // concatenated as the text "null".
        String serialId = Build.SERIAL;

        String uniqueId = androidId + serialId;
        try {
            deviceId = md5Hex(uniqueId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    private String md5Hex(String data) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] bytes = messageDigest.digest(data.getBytes());

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255. For example, byte -1 gives "ff",
            // and 0x0a gives "a", which is padded to "0a". The 16-byte digest therefore always
            // becomes 32 hex characters.
            String h = Integer.toHexString(0xFF & bytes[i]);
            if (h.length() < 2) {
                hexString.append(0);
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    @Override
    public int getTotalMemoryGb() {
        if (totalMemory < 0) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Rounds total RAM up to whole GiB: 3.5 GiB (3758096384 bytes) gives ceil(3.5) =
                // 4.
                totalMemory = (int) Math.ceil(mi.totalMem * 1.0f / (1024 * 1024 * 1024));
                Logger.log("talpamusic", "get total memory: " + mi.totalMem + " : " + totalMemory);
                // Keeps the result at 1 or more, so a successful read never reports 0 GB.
                if (totalMemory <= 0) {
                    totalMemory = 1;
                }
                return totalMemory;
            } catch (Exception e) {
                e.printStackTrace();
                // A failure keeps the -1 sentinel, which is returned to the caller, and the next
                // call measures again.
                totalMemory = -1;
            }
        }
        return totalMemory;
    }

    @Override
    public boolean isInBackground() {
        // Returns false until getLifecycleTracker has created the tracker; after that, true whenever
        // the app is not in the foreground.
        if(lifecycleTracker == null) return false;
        return !lifecycleTracker.isForeground();
    }

    @Override
    public ActivityLifecycleTracker getLifecycleTracker() {
        // The tracker is created on first request; isInBackground does not create it.
        if (lifecycleTracker == null) {
            lifecycleTracker = new ActivityLifecycleTracker();
        }
        return lifecycleTracker;
    }
}
