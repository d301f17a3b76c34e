/*
 * Base class for the app's screens, sharing behaviour set up in the lifecycle callbacks. onCreate
 * either finishes a screen that lacks storage read permission or registers a local receiver that
 * finishes it on the exit broadcast, and onDestroy unregisters under the same condition. onResume
 * and onPause check the shared lifecycle tracker's active count to cancel or schedule the
 * time-close job. Two helpers colour or shadow an image's parent card, and onTrimMemory only logs
 * memory state.
 */
package com.lormetia.music.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.cardview.CardView;
import com.lormetia.music.service.JobSchedulerService;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.CardShadowRenderer;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicUtils;

/**
 * Screens other than MainActivity finish themselves when READ_EXTERNAL_STORAGE is not granted.
 * Every screen closes on the local "com.lormetia.music.exit" broadcast. The time-close job is cancelled
 * in onResume and scheduled in onPause.
 */
public class BaseActivity extends Activity implements ComponentCallbacks2 {


    /**
     * Set only in onCreate's registering branch; onDestroy null-checks it, so a screen that
     * finished early never tries to unregister.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * One receiver per activity instance, so each open screen finishes itself when the exit
     * broadcast arrives.
     */
    private ExitReceiver exitReceiver = new ExitReceiver();
    /**
     * Cached in onCreate; MainActivity is exempt from the permission finish and always registers
     * the exit receiver.
     */
    private boolean isMainActivity = false;
    /**
     * True whenever onCreate kept the screen open, including MainActivity without the permission.
     * finish() does not stop a subclass's onCreate after super returns, so subclasses can test
     * this before further setup.
     */
    protected boolean hasPermission;

    /**
     * Reads the ImageView's bitmap, so its drawable must be a BitmapDrawable or the cast throws.
     * The dark colour from MusicUtils becomes the card background and, at 0.3 alpha, its shadow
     * colour; a parent that is not a CardView is left untouched.
     */
    protected void setCardShadow(int resID) {
        ImageView imageView = findViewById(resID);
        BitmapDrawable resDrawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = resDrawable.getBitmap();
        int darkColor = MusicUtils.getDarkColor(bitmap);
        View parent = (View) imageView.getParent();
        if (parent instanceof CardView) {
            CardView cardView = (CardView) parent;
            cardView.setBackgroundShadowColor(MusicUtils.getColorWithAlpha(0.3f, darkColor));
            cardView.setCardBackgroundColor(darkColor);
        }
    }

    /**
     * Loading and shadow rendering run on a named background thread, and only the view updates are
     * posted to the UI thread, where views must be touched. Both the rounded drawable and the
     * shadow come from the same loaded resource bitmap.
     */
    protected void setViewShadow(final int viewId, final int resId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CardShadowRenderer cardShadowRenderer = MusicEngine.getInstance().getCardShadowRenderer();
                final Bitmap resourceBitmap = MusicEngine.getInstance().loadResource(resId);
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(MusicEngine.getInstance().getContext().getResources(), resourceBitmap);
                roundedBitmapDrawable.setAntiAlias(true);
                roundedBitmapDrawable.setDither(true);
                roundedBitmapDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.card_corner_size));

                // The rendered card is set as the ImageView parent's background below, while the
                // ImageView itself gets the rounded drawable.
                final Bitmap resultBitmap = cardShadowRenderer.drawCard(resourceBitmap);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView iv = findViewById(viewId);
                        View viewParent = (View) iv.getParent();
                        iv.setImageDrawable(roundedBitmapDrawable);
                        viewParent.setBackground(new BitmapDrawable(getResources(), resultBitmap));
                    }
                });
            }
        }, "setViewShadow").start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainActivity = (this instanceof MainActivity);
        // Permission is checked on the application context. A non-main screen without it finishes
        // at once and registers nothing; MainActivity stays open either way.
        if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !isMainActivity) {
            Logger.debug("BaseActivity", "activity don't has permission finish start MainActivity");
            hasPermission = false;
            finish();
        } else {
            hasPermission = true;
            broadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MediaPlaybackService.EXIT_ACTION);
            broadcastManager.registerReceiver(exitReceiver, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Time close: cancel the close job while an activity is in the foreground
        Logger.debug("BaseActivity","TimeClose: onActivityResume mFinalCount = " + MusicEngine.getInstance().getLifecycleTracker().getActiveCount() + " " + this);
        // The cancel runs only when the tracker reports exactly one active activity; with more
        // screens active, the call is skipped.
        if (MusicEngine.getInstance().getLifecycleTracker().getActiveCount() == 1) {
            MusicEngine.getInstance().cancelJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
            Logger.debug("BaseActivity","TimeClose: onActivityResume canceltwoHourTimeCloseJob");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // TimeClose: schedule the close job when no activity is on screen
        Logger.debug("BaseActivity","TimeClose: onActivityPause mFinalCount = " + MusicEngine.getInstance().getLifecycleTracker().getActiveCount() + " " + this);
        // Scheduling needs all three: the tracker reports no active activity, MusicUtils.service
        // is non-null, and nothing is playing. The delay is 20 * 60 * 1000 = 1,200,000 ms, twenty
        // minutes.
        if (MusicEngine.getInstance().getLifecycleTracker().getActiveCount() == 0 && MusicUtils.service != null) {
            try {
                if (!MusicUtils.service.isPlaying()) {
                    MusicEngine.getInstance().scheduleJob(JobSchedulerService.TIME_CLOSE_JOB_ID,20* 60 * 1000L);
                    Logger.debug("BaseActivity","TimeClose: onActivityPause settwoHourTimeCloseJob");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the receiver is unregistered only on the path that registered it,
        // which is why broadcastManager is null-checked.
        if((hasPermission || isMainActivity)&&exitReceiver!=null&&broadcastManager!=null){
            broadcastManager.unregisterReceiver(exitReceiver);
        }
    }

    /**
     * Non-static inner class, so finish() ends the activity that registered this instance,
     * including any finish override a subclass adds.
     */
    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BaseActivity","TimeClose: BaseActivity exitReceiver received");
            finish();
        }
    }

    /**
     * Only logs: memory figures first, then which band the level falls in; nothing is released at
     * any level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logMemoryInfo();
        switch (level){
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.debug("BaseActivity", "----onTrimMemory:" + level + "---TRIM_MEMORY_UI_HIDDEN");
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Logger.debug("BaseActivity","----onTrimMemory:" + level + "---TRIM_MEMORY_RUNNING_MODERATE&TRIM_MEMORY_RUNNING_LOW&TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Logger.debug("BaseActivity","----onTrimMemory:" + level + "---TRIM_MEMORY_BACKGROUND&TRIM_MEMORY_MODERATE&TRIM_MEMORY_COMPLETE");

                break;
        default:
            break;
        }
    }


    /**
     * Logs total and available memory in bytes from a fresh MemoryInfo, plus an error line when
     * the system reports low memory.
     */
    public void logMemoryInfo() {
        ActivityManager.MemoryInfo mi = getMemoryInfo();
        Logger.debug("BaseActivity","---doSomethingMemoryIntensive totalMem:"+mi.totalMem+" availMem:"+mi.availMem+" " );
        if (mi.lowMemory) {
            Logger.error("BaseActivity","---Do memory intensive work"+mi.totalMem);
        }
    }

    /**
     * Fills a new MemoryInfo through the ActivityManager system service on each call.
     */
    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }
}
