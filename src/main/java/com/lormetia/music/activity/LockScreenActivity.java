/*
 * Shows a full-screen music player over the keyguard that binds to the playback service, mirrors
 * the current track's title, artist, cover, progress and lyric, and forwards previous, play/pause,
 * next and seek actions to the service. The service connection and metadata broadcasts call
 * updateSongInfo. It posts the album id to a cover HandlerThread and the track path to a lyric
 * HandlerThread; the cover is drawn back on the UI thread, and the lyric goes into a shared
 * ConcurrentSkipListMap. A self-rescheduling MSG_UPDATE loop on the main handler calls
 * computeUpdateDelay, which reads position and duration from the service, redraws the time, seek
 * bar and lyric, and returns the wait before the next tick. A slide-hint arrow animation runs in
 * passes before the lock icon is shown, and onDestroy releases the binding, receivers, threads and
 * lyric map.
 */
package com.lormetia.music.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.ImageCache;
import com.lormetia.music.utils.ImageLoader;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.RenderBlurUtil;
import com.lormetia.music.view.LockScreenUnderView;
import com.lormetia.music.view.LyricView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the ServiceConnection for the bound playback service, the click listener for the three
 * transport buttons, and the callback the under-view uses to show the slide hint again.
 */
public class LockScreenActivity extends Activity implements ServiceConnection, View.OnClickListener,
        LockScreenUnderView.UpdateSlideLockHintInterface {
    private String tag = "LockScreenActivity";
    private IMediaPlaybackService playService;
    /**
     * Message codes for the main handler; the close case uses the literal 1, so these values must
     * stay different from it and from MSG_UPDATE.
     */
    public final int MSG_NEXT = 2;
    public final int MSG_PREV = 3;
    private final int MSG_UPDATE = 5;
    private TextView songName, songArtist;
    private ImageView songCover;
    private TextView songLrc;
    private TextView curTime, totTime;
    private SeekBar seekBar;
    private ImageView prevButton, pauseButton, nextButton;
    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity, which
     * is the UI thread. Every view update from the tick loop and every skip goes through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // close the lock screen
                    finish();
                    break;
                case MSG_NEXT:
                    if (playService != null) {
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        try {
                            // Drops the pending progress tick before skipping; the loop is started
                            // again by metaReceiver or onResume sending MSG_UPDATE.
                            removeUpdateMessages();
                            // Next
                            playService.next();
                            // Cleared so scheduleUpdate reschedules ticks after a skip, even if
                            // playback was paused before it.
                            paused = false;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    }
                    break;
                case MSG_PREV:
                    if (playService != null) {
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        try {
                            removeUpdateMessages();
                            // Previous
                            playService.prev();
                            paused = false;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    }
                    break;
                case MSG_UPDATE:
                    // Redraws and schedules the next tick, so one MSG_UPDATE keeps the loop alive
                    // until paused is set or the handler is nulled.
                    refreshProgress(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On each metadata or play-state broadcast, rereads the song info and play state, then
     * replaces any queued tick with an immediate one so time, bar and lyric jump to the new state.
     */
    private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("jdoe", "onReceive: "+action);
            if (playService != null) {
                try {
                    updateSongInfo();
                    updatePlayButton(playService.isPlaying());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if(MediaPlaybackService.META_CHANGED.equals(action)) {
                intent.getIntExtra("cmd_type", 3);
            } else if(MediaPlaybackService.PLAYSTATE_CHANGED.equals(action)) {
            }
            // Removing before sending keeps at most one MSG_UPDATE queued; without it, each
            // broadcast would start another parallel tick loop.
            if(handler.hasMessages(MSG_UPDATE)) {
                handler.removeMessages(MSG_UPDATE);
            }
            handler.sendEmptyMessage(MSG_UPDATE);
        }
    };

    private MusicUtils.ServiceToken serviceToken;

    // duration
    private long duration;
    // seek position
    private long seekPosition = -1;
    // for seek
    private boolean seeking = false;
    /**
     * The bar works on a 0–1000 scale, so a bar value becomes milliseconds as duration * progress
     * / 1000; for example, duration 240000 and progress 250 give 60000 ms.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || playService == null) {
                return;
            }
            // During a drag, seeking is true and the in-between changes are ignored; only the
            // release in onStopTrackingTouch seeks. User changes that arrive outside a drag seek
            // at once.
            if (seeking) {
                return;
            }
            seekPosition = (duration * progress) / 1000;
            try {
                playService.seek(seekPosition);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            // Passing false redraws once from seekPosition without queuing a second tick.
            // seekPosition is then reset to -1 so later ticks read the service's position again.
            refreshProgress(false);
            seekPosition = -1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (playService != null) {
                try {
                    seekPosition = (bar.getProgress() * duration) / 1000;
                    playService.seek(seekPosition);
                    refreshProgress(false);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            seekPosition = -1;
            seeking = false;
        }
    };

    // update bar
    private long lastSongId = -1;
    /**
     * Set when the service reports a different duration or a different song id; tells
     * updateDuration to redraw the total time.
     */
    private boolean durationDirty = false;
    // paused
    private boolean paused = false;

    /**
     * Background looper for loading and blurring album art, created in onCreate and quit in
     * onDestroy.
     */
    HandlerThread coverThread;
    Handler coverHandler;

    /**
     * Background looper that parses the lyric file next to the current track.
     */
    HandlerThread lrcThread;
    Handler lrcHandler;

    /**
     * Shared between the lyric thread, which fills lines, and the UI thread, which reads lines
     * each tick. The ConcurrentSkipListMap lets the reader iterate during a parse without an
     * exception and returns keys in ascending time order.
     */
    LyricInfo lyricInfo;

    ImageLoader imageLoader;

    /**
     * Counts finished passes of lockAnimator. It goes 0→1→2→3→4 on the first four ends, and the
     * fifth end sees 4, so five passes run before the lock icon replaces the hint.
     */
    private int animatorCount = 0;
    /**
     * True from the first pass's start until the last end or a cancel, so it also covers the 600
     * ms gaps when isRunning() is false; updateSlideLockHint checks it so it doesn't restart a
     * cycle that is still under way.
     */
    private boolean animating = false;
    private LinearLayout slideHint;
    private ImageView slideLock;
    private LocalBroadcastManager localBroadcastManager;
    private ExitReceiver exitReceiver = new ExitReceiver();
    private ImageView slideArrow;
    private AnimatorSet lockAnimator;
    private LinearLayout moveView;
    private LockScreenUnderView underView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // On API 27 and up, setShowWhenLocked replaces the window flag. Only the older branch also
        // adds FLAG_DISMISS_KEYGUARD.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        View decorView = window.getDecorView();
        // Hides the navigation bar in sticky immersive mode; onWindowFocusChanged applies the same
        // flags again whenever focus returns.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // On API 21 and up, the status bar is made transparent and content is laid out behind it.
        // setSystemUiVisibility replaces the whole flag set rather than adding to it, so here the
        // navigation-hiding flags set above apply again only once onWindowFocusChanged runs.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_lock_screen);

        songName = findViewById(R.id.songName);
        songArtist = findViewById(R.id.songArtist);
        songCover = findViewById(R.id.songCover);
        songLrc = findViewById(R.id.songLrc);
        curTime = findViewById(R.id.cur_time);
        totTime = findViewById(R.id.tot_time);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        prevButton = findViewById(R.id.btn_prev);
        pauseButton = findViewById(R.id.btn_pause);
        nextButton = findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        slideHint = findViewById(R.id.slideHint);
        slideLock = findViewById(R.id.slideLock);
        slideArrow = findViewById(R.id.slideArrow);
        moveView = findViewById(R.id.mMoveView);
        underView = findViewById(R.id.mUnderView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The under-view gets the screen width, the main handler to post to, the view it moves,
        // and this activity as its hint callback.
        underView.setmScreenWidth(displayMetrics.widthPixels);
        underView.setmMainHandler(handler);
        underView.setmMoveView(moveView);
        underView.setmUpdateSlideLockHintInterface(this);

        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.META_CHANGED);
        f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(metaReceiver, f);

        // Binding is asynchronous; playService stays null until onServiceConnected, which is why
        // every user of it checks for null first.
        if (serviceToken == null) {
            serviceToken = MusicUtils.bindToService(this, this);
        }

        if (coverThread == null) {
            coverThread = new HandlerThread("getCoverBitmap");
            coverThread.start();
        }
        coverHandler = new Handler(coverThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the boxed album id posted by updateSongInfo. Loading and blurring run
                // on this background thread, and views are touched only inside runOnUiThread. When
                // no bitmap comes back, the previous cover and background stay as they are.
                final long albumId = (long) msg.obj;
                final Bitmap cover = loadCover(albumId);
                if (null != cover) {
                    final Bitmap blurBackground = RenderBlurUtil.blur(LockScreenActivity.this, cover, 25, 0.125f);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCoverImage(cover);
                            setBlurBackground(blurBackground);
                        }
                    });
                }
            }
        };
        // The map is created before the lyric thread starts, so parseLyric finds it non-null for
        // the activity's whole life until onDestroy sets it to null.
        lyricInfo = new LyricInfo();
        lyricInfo.lines = new ConcurrentSkipListMap<Long, String>();
        if (lrcThread == null) {
            lrcThread = new HandlerThread("parseLrc");
            lrcThread.start();
        }
        lrcHandler = new Handler(lrcThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String trackPath = (String) msg.obj;
                if(trackPath != null) {
                    // Replaces everything after the last '.' with "lrc": "/music/a.mp3" becomes
                    // "/music/a.lrc". A path with no '.' gives lastIndexOf -1, so substring(0, 0)
                    // is empty and the file looked for is just "lrc".
                    String lrc = trackPath.substring(0, trackPath.lastIndexOf('.')+1)+"lrc";
                    parseLyric(lrc);
                }
            }
        };

        findViewById(R.id.lockscreen_shadow).setBackground(buildShadowDrawable());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlaybackService.EXIT_ACTION);
        // A local EXIT_ACTION broadcast closes the lock screen through ExitReceiver.
        localBroadcastManager.registerReceiver(exitReceiver, filter);

        // One pass moves the arrow three widths: 0→width while fading in over 200 ms,
        // width→2*width over the resource-defined time, then 2*width→3*width while fading out over
        // 200 ms.
        float width = getResources().getDimension(R.dimen.lockscreen_arrow_slide);
        ObjectAnimator slideArrowAnim1 = ObjectAnimator.ofFloat(slideArrow, "translationX", 0, width);
        slideArrowAnim1.setDuration(200);
        ObjectAnimator slideArrowFadeAnim1 = ObjectAnimator.ofFloat(slideArrow, "alpha", 0, 1);
        slideArrowFadeAnim1.setDuration(200);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(slideArrowAnim1, slideArrowFadeAnim1);

        ObjectAnimator slideArrowAnim2 = ObjectAnimator.ofFloat(slideArrow, "translationX", width, 2*width);
        slideArrowAnim2.setDuration(getResources().getInteger(R.integer.lockscreen_arrow_slide_time));
        ObjectAnimator slideArrowAnim3 = ObjectAnimator.ofFloat(slideArrow, "translationX", 2*width, 3*width);
        slideArrowAnim3.setDuration(200);
        ObjectAnimator slideArrowFadeAnim3 = ObjectAnimator.ofFloat(slideArrow, "alpha", 1, 0);
        slideArrowFadeAnim3.setDuration(200);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(slideArrowAnim3, slideArrowFadeAnim3);

        lockAnimator = new AnimatorSet();
        lockAnimator.playSequentially(animatorSet1, slideArrowAnim2, animatorSet3);
        lockAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
                Logger.log(tag, "lockAnimatorSet onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Logger.log(tag, "lockAnimatorSet onAnimationEnd mAnimatorCount = "+animatorCount);
                // Stops after the fifth pass and swaps the hint for the lock icon; any earlier end
                // increments the count and restarts after a pause.
                if(animatorCount >= 4) {
                    animating = false;
                    animatorCount = 0;
                    slideHint.setVisibility(View.GONE);
                    slideLock.setVisibility(View.VISIBLE);
                } else {
                    animatorCount ++;
                    // The 600 ms gap first puts the arrow back at its start, fully opaque. The
                    // null check matters because onDestroy nulls lockAnimator while this runnable
                    // may still be queued.
                    slideHint.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            slideArrow.setTranslationX(0);
                            slideArrow.setAlpha(1f);
                            if(null != lockAnimator) {
                                lockAnimator.start();
                            }
                        }
                    }, 600);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Logger.log(tag, "lockAnimatorSet onAnimationCancel");
                animating = false;
                animatorCount = 0;
                slideHint.setVisibility(View.GONE);
                slideLock.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Logger.log(tag, "lockAnimatorSet onAnimationRepeat");
            }
        });
    }

    /**
     * Loads the shadow through MusicEngine and halves both sides, so 720×200 becomes 360×100. If
     * scaling throws, the unscaled bitmap is wrapped instead.
     */
    private Drawable buildShadowDrawable() {
        Bitmap shadow = MusicEngine.getInstance().loadResource(R.drawable.lockscreen_shadow);
        try {
            shadow = Bitmap.createScaledBitmap(shadow, shadow.getWidth() / 2, shadow.getHeight() / 2, true);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return new BitmapDrawable(getResources(), shadow);
    }

    /**
     * Built lazily once, using the application context rather than the activity. onDestroy calls
     * this as well, so a loader is created there just to be cleared and closed if none existed
     * yet.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            ImageCache.Builder builder = new ImageCache.Builder();
            builder.setMemoryCacheSize(1024);
            imageLoader = new ImageLoader(getApplicationContext(), getApplicationContext().getResources().getDimensionPixelSize(R.dimen.music_card_img_scale_wh));
            imageLoader.addImageCache(builder);
        }
        return imageLoader;
    }

    /**
     * Only the first connection assigns playService; it then draws the song info and play button
     * and starts the tick loop with a single MSG_UPDATE.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (playService == null) {
            playService = IMediaPlaybackService.Stub.asInterface(iBinder);
            try {
                if (playService != null) {
                    updateSongInfo();
                    updatePlayButton(playService.isPlaying());
                    if (handler.hasMessages(MSG_UPDATE)) {
                        handler.removeMessages(MSG_UPDATE);
                    }
                    handler.sendEmptyMessage(MSG_UPDATE);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // After a disconnect, the tick loop keeps running every 500 ms but does nothing, because
        // computeUpdateDelay skips all work while playService is null.
        playService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Clicks before binding completes are ignored.
        if (playService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_prev:
                // Removing before sending merges rapid taps into one queued skip; the analytics
                // event is still logged once per tap.
                handler.removeMessages(MSG_PREV);
                handler.sendEmptyMessage(MSG_PREV);
                Analytics.logEvent(this, "MU_026");
                break;
            case R.id.btn_pause:
                togglePlayPause();
                break;
            case R.id.btn_next:
                handler.removeMessages(MSG_NEXT);
                handler.sendEmptyMessage(MSG_NEXT);
                Analytics.logEvent(this, "MU_027");
                break;
            default:
                break;
        }
    }

    /**
     * Branches on the service's current state. If playing, it sets paused, stops ticks and pauses.
     * Otherwise it restarts ticks and either resumes, or, when the player isn't initialized,
     * starts the track at the queue position. The icon is then redrawn from the state the service
     * reports afterwards.
     */
    private void togglePlayPause() {
        IMediaPlaybackService service = playService;
        try {
            if (service != null) {
                if (playService.isPlaying()) {
                    paused = true;
                    if (handler.hasMessages(MSG_UPDATE)) {
                        handler.removeMessages(MSG_UPDATE);
                    }
                    playService.pause();
                } else {
                    paused = false;
                    // Sends only when nothing is queued, so only one tick loop runs.
                    if (!handler.hasMessages(MSG_UPDATE)) {
                        handler.sendEmptyMessage(MSG_UPDATE);
                    }
                    if (playService.isInitialized()) {
                        playService.play();
                    } else {
                        playService.playAtPosition(playService.getQueuePosition());
                    }
                }
                updatePlayButton(playService.isPlaying());
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always redraws; a next tick is scheduled only when delay is true, so the seek listener's
     * calls refresh once without starting a second loop.
     */
    private void refreshProgress(boolean delay) {
        long next = computeUpdateDelay(delay);
        if (delay) {
            scheduleUpdate(next);
        }
    }

    /**
     * A paused screen lets the loop die out, and the null check covers calls made after onDestroy
     * nulled the handler.
     */
    private void scheduleUpdate(long delay) {
        if (!paused && handler != null) {
            handler.removeMessages(MSG_UPDATE);
            handler.sendEmptyMessageDelayed(MSG_UPDATE, delay);
        }
    }

    private void removeUpdateMessages() {
        if (handler.hasMessages(MSG_UPDATE)) {
            handler.removeMessages(MSG_UPDATE);
        }
    }

    /**
     * Redraws the total time in one of three ways. Dirty and playing: it fetches the duration and
     * shows it only if it is positive; a zero keeps the flag dirty so the next call tries again.
     * Dirty and not playing: it shows the cached duration. Otherwise, a position outside
     * 0..duration shows the placeholder string. formatDuration gets seconds, so 245000 ms is
     * passed as 245.
     */
    private void updateDuration(long position) {
        long serviceDuration = 0;
        try {
            // playService is not null-checked here; the only caller, computeUpdateDelay, calls it
            // after its own null check.
            if (durationDirty && playService.isPlaying()) {
                serviceDuration = playService.getDuration();
                Logger.log("jdoe", "updateDuration:"+serviceDuration);
                if (serviceDuration > 0 && (serviceDuration != duration || durationDirty)) {
                    durationDirty = false;
                    duration = serviceDuration;
                    totTime.setText(MusicUtils.formatDuration(getApplicationContext(), duration/1000));
                }
            } else if (durationDirty && !playService.isPlaying()) {
                durationDirty = false;
                totTime.setText(MusicUtils.formatDuration(getApplicationContext(), duration / 1000));
            } else if (position < 0 || position >= duration) {
                totTime.setText(getResources().getString(R.string.no_play_duraction));
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the wait in ms before the next tick, 500 by default. While playing, next = 1000 -
     * pos % 1000 aims the tick at the next whole second: pos 61250 gives 750. It is used only when
     * one bar pixel spans more time than that. For example, duration 240000 on a bar 800 px wide
     * is 300 ms per pixel: next 250 is returned, but next 750 falls back to 500.
     */
    private long computeUpdateDelay(boolean fromUpdateLoop) {
        long next = 500;
        if (playService != null) {
            // A paused screen returns early without reading the service or touching views.
            if (paused && fromUpdateLoop) {
                return next;
            }
            long pos = 0;
            try {
                long dur = playService.getDuration();
                if (duration != dur) {
                    durationDirty = true;
                }
                duration = dur;
                pos = playService.getPosition();
                // During a user seek, the requested position stands in for the service's, so the
                // bar shows the target before the player catches up.
                if (seekPosition >= 0) {
                    pos = seekPosition;
                }
                // Within 300 ms of the end, the position snaps to the full duration: duration
                // 180000 and pos 179800 give 180100 > 180000, so pos becomes 180000.
                if (pos + 300 > duration) {
                    pos = dur;
                }

                // A change of the current audio id forces the total time to be redrawn.
                long id = playService.getCurrentAudioId();
                // lastSongId starts at -1, so the first tick with a real id, and each later track
                // change, marks the duration dirty and redraws the total time.
                if (lastSongId != id) {
                    if (pos < 0) {
                        pos = 0;
                    }
                    durationDirty = true;
                    lastSongId = id;
                    updateDuration(pos);
                }
                // Reached when the service reports id -1, meaning no current track: shows the
                // placeholder and draws position 0.
                if (lastSongId == -1) {
                    totTime.setText(getResources().getString(R.string.no_play_duraction));
                    pos = 0;
                }

                boolean showLyric = false;
                if (pos >= 0 && duration > 0) {
                    String timeCur = MusicUtils.formatDuration(getApplicationContext(), pos/1000);
                    curTime.setText(timeCur);

                    if (!seeking) {
                        // Computed in long before the cast, so long tracks don't overflow: 60000
                        // of 240000 gives 250.
                        seekBar.setProgress((int) (1000 * pos / duration));
                        // Linear scan over ascending keys that leaves lastKey at the greatest key
                        // ≤ pos. With keys 1000, 5000, 9000: pos 6000 stops at 9000 with lastKey
                        // 5000; pos 500 stops at once with lastKey 0; pos 10000 never stops, so
                        // lastKey becomes 9000. Key 0 also serves as the "no line" marker, so a
                        // line stamped at 0 ms is not shown.
                        if (lyricInfo != null && lyricInfo.lines != null && lyricInfo.lines.size() > 0) {
                            // get the last lyric line that starts at or before the position
                            long key = 0;
                            long lastKey = 0;
                            boolean find = false;
                            Iterator<Long> keyIterator = lyricInfo.lines.keySet().iterator();
                            while (keyIterator.hasNext()) {
                                long itemKey = keyIterator.next();
                                if (itemKey > pos) {
                                    lastKey = key;
                                    key = itemKey;
                                    find = true;
                                    break;
                                }
                                lastKey = key;
                                key = itemKey;
                            }
                            if (!find) {
                                lastKey = key;
                            }
                            if (lastKey != 0) {
                                showLyric = true;
                                // Sets the text only when it changes, so an unchanged line isn't
                                // set again every tick.
                                if (lyricInfo.lines.get(lastKey) != null && !lyricInfo.lines.get(lastKey).equals(songLrc.getText().toString())) {
                                    songLrc.setText(lyricInfo.lines.get(lastKey));
                                }
                            } else {
                                songLrc.setText(null);
                            }
                        }
                    }

                    // A non-playing state keeps polling every 500 ms after drawing.
                    if(!playService.isPlaying()) {
                        return 500;
                    }
                } else {
                    // With no usable position or duration, the time shows as zero and the bar is
                    // emptied unless the user is dragging.
                    String timeCur = MusicUtils.formatDuration(getApplicationContext(), 0);
                    curTime.setText(timeCur);
                    if (!seeking) {
                        seekBar.setProgress(0);
                    }
                }

                // showLyric is only set outside a drag, so the lyric hides while seeking.
                // INVISIBLE keeps its layout space so nothing shifts.
                songLrc.setVisibility(showLyric ? View.VISIBLE : View.INVISIBLE);
                next = 1000 - (pos % 1000);
                int w = seekBar.getWidth();
                // Width is 0 before the first layout, so 320 is used for the per-pixel comparison.
                if (w == 0) {
                    w = 320;
                }
                if (duration / w > next) {
                    return next;
                }
                // Keeps the wait at no less than 20 ms.
                if (next < 20) {
                    return 20;
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            // default refresh interval
            next = 500;
        }
        return next;
    }

    /**
     * Holds the tags and timed lines of one parsed lyric file; the instance is created once and
     * reused for every track.
     */
    class LyricInfo {
        //[offset:1000]
        long offset;
        //[ti:title]
        String title;
        //[ar:artist]
        String artist;
        //[al:album]
        String album;
        // start time in ms -> lyric line
        ConcurrentSkipListMap<Long, String> lines;
    }

    /**
     * Runs on the lyric thread and refills the shared map from the file. Title, artist, album and
     * offset tags are stored on the shared object, but the offset is not applied to the line keys
     * here. The same shared instance is always returned.
     */
    public LyricInfo parseLyric(String path) {
        LyricInfo lrcInfo = lyricInfo;
        // Taken once: onDestroy may null the field while this thread parses, and then fills a map
        // nobody reads.
        ConcurrentSkipListMap<Long, String> lines = lrcInfo.lines;
        if (lines == null) {
            return lrcInfo;
        }
        // Clearing comes before the file check, so a track with no lyric file shows no lyric
        // instead of the previous song's.
        lines.clear();
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                Logger.log(tag, "readLyric fail null or not file");
                return lrcInfo;
            }
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // The charset comes from the whole file first; if that is empty, the first three bytes
            // are sniffed. mark/reset rewinds the stream so the reader still starts at byte 0.
            bis.mark(4);
            String charset = LyricView.detectCharset(file);
            if (TextUtils.isEmpty(charset)) {
                byte[] first3Bytes = new byte[3];
                bis.mark(4);
                bis.read(first3Bytes);
                bis.reset();
                charset = LyricView.detectCharset(first3Bytes);
            }
            isr = new InputStreamReader(bis, charset);
            reader = new BufferedReader(isr);
            String line = null;
            int idxOfRightBracket = -1;
            // The minutes field must be exactly two digits, so "[1:05.00]" fails the match and its
            // line is skipped.
            Pattern pattern = Pattern.compile("\\d{2}");
            while ((line = reader.readLine()) != null) {
                // A malformed line is skipped alone; the lines after it are still read.
                try {
                    Log.d(tag, "lrc = " + line);
                    // The last ']' marks where a tag's value ends, as in "[ar:Name]".
                    idxOfRightBracket = line.lastIndexOf("]");
                    // parse
                    if (line.startsWith("[ti:")) {
                        //[ti:title]
                        lrcInfo.title = line.substring(line.indexOf(":")+1, idxOfRightBracket).trim();
                    } else if (line.startsWith("[ar:")) {
                        //[ar:artist]
                        lrcInfo.artist = line.substring(line.indexOf(":")+1, idxOfRightBracket).trim();
                    } else if (line.startsWith("[al:")) {
                        //[al:album]
                        lrcInfo.album = line.substring(line.indexOf(":")+1, idxOfRightBracket).trim();
                    } else if (line.startsWith("[by:")) {
                    }
                    // A non-numeric offset throws NumberFormatException, which the per-line catch
                    // absorbs.
                    if (line.startsWith("[offset:")) {
                        //[offset:1000]
                        lrcInfo.offset = Long.parseLong(line.substring(line.indexOf(":")+1, idxOfRightBracket).trim());
                    }
                    // strip brackets and <123> word timings
                    String clearStr = line.replace("[", "").replace("]", "@").replaceAll("<[0-9]{1,5}>", "");
                    // "[00:12.34][01:02]Hello" becomes "00:12.34@01:02@Hello", split into two time
                    // tags and one text, and each tag maps to the same text. A line ending in ']',
                    // such as a metadata tag or a tag with no text, ends in '@' and is skipped
                    // after its tag values are read.
                    String[] pieces = clearStr.split("@");
                    if(clearStr.endsWith("@")) {
                        continue;
                    }
                    String content = pieces[pieces.length -1];
                    for(int i=0;i < pieces.length -1;i++) {
                        //offset
                        String timeTag = pieces[i].replace(":", ".").replace(".", "@");
                        String[] timeFields = timeTag.split("@");
                        Matcher matcher = pattern.matcher(timeFields[0]);
                        if(timeFields.length == 3 && (matcher.matches())) {
                            //[00:00.56]we are made out of clay
                            long min = Integer.parseInt(timeFields[0].replaceAll(" ", "").trim());
                            long sec = Integer.parseInt(timeFields[1].replaceAll(" ", "").trim());
                            // Two digits are hundredths and three are milliseconds: ".56" is 560 ms.
                            long mill = Integer.parseInt((timeFields[2].replaceAll(" ", "").trim() + "00").substring(0, 3));
                            // For "00:12.34": 0*60 + 12 = 12 seconds, then 12*1000 + 340 = 12340
                            // ms. A repeated timestamp overwrites the earlier text for that key.
                            long offset = min*60+sec;

                            offset = offset*1000+mill;
                            lines.put(offset, content);
                        } else if(timeFields.length == 2 && (matcher.matches())) {
                            //[00:56]we are made out of clay
                            long min = Integer.parseInt(timeFields[0].replaceAll(" ", "").trim());
                            long sec = Integer.parseInt(timeFields[1].replaceAll(" ", "").trim());
                            long offset = min*60+sec;
                            offset = offset*1000;
                            lines.put(offset, content);
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            fis.close();
            bis.close();
            isr.close();
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // On an error the stream is still open here; closing it twice is harmless.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return lrcInfo;
    }

    /**
     * Clears paused so ticks reschedule, restarts the loop only when the service is playing, and
     * starts the slide hint again.
     */
    @Override
    protected void onResume() {
        paused = false;
        try {
            if(playService != null && playService.isPlaying()) {
                if (handler.hasMessages(MSG_UPDATE)) {
                    handler.removeMessages(MSG_UPDATE);
                }
                handler.sendEmptyMessage(MSG_UPDATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateSlideLockHint();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Setting paused stops scheduleUpdate from queuing more ticks; the queued one is removed
        // as well.
        paused = true;
        if (playService != null && handler.hasMessages(MSG_UPDATE)) {
            handler.removeMessages(MSG_UPDATE);
        }
        super.onPause();
    }

    private void setCoverImage(Bitmap cover) {
        songCover.setImageDrawable(new BitmapDrawable(getResources(), cover));
    }

    private void setBlurBackground(Bitmap blurBackground) {
        Drawable bg = new BitmapDrawable(getResources(), blurBackground);
        // A fixed color is drawn over the blurred cover with SRC_OVER before it becomes the moving
        // view's background.
        bg.setColorFilter(Color.parseColor("#992e2c34"), PorterDuff.Mode.SRC_OVER);
        moveView.setBackground(bg);
    }

    private void updatePlayButton(boolean play) {
        // Shows the pause icon while playing and the play icon otherwise.
        int res = play ? R.drawable.lockscreen_pause : R.drawable.lockscreen_play;
        pauseButton.setImageDrawable(getResources().getDrawable(res));
    }

    /**
     * Returns early when there is no current track (-1), leaving the previous text in place.
     * "<unknown>" or empty names are replaced with localized strings. The cover and lyric jobs
     * then go to separate threads, so they may finish in either order.
     */
    private void updateSongInfo() {
        try {
            long songId = -1;
            if(playService != null) {
                songId = playService.getCurrentAudioId();
            }
            if (songId == -1) {
                return;
            }
            String trackName = null, artistName = null;
            String unknown = "<unknown>";
            trackName = playService.getTrackName();
            if (unknown.equals(trackName) || TextUtils.isEmpty(trackName)) {
                trackName = getResources().getString(R.string.unknow_artist_name);
            }
            artistName = playService.getArtistName();
            if (unknown.equals(artistName) || TextUtils.isEmpty(artistName)) {
                artistName = getResources().getString(R.string.unknow_artist);
            }
            songName.setText(trackName);
            songArtist.setText(artistName);
            Message message = coverHandler.obtainMessage();
            message.obj = playService.getAlbumId();
            message.sendToTarget();
            Message lrcMessage = lrcHandler.obtainMessage();
            lrcMessage.obj = playService.getTrackPath();
            lrcMessage.sendToTarget();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**load cover bitmap
     * @param albumId which album id
     * @return cover bitmap
     */
    public Bitmap loadCover(long albumId) {
        // Runs on the cover thread. It looks up the album's art path in MediaStore and loads it.
        // With no path, a negative id, or a failed load, it falls back to a default icon chosen by
        // loadCoverBitmap with a random starting index.
        Bitmap bitmap = null;
        Cursor artCursor = null;
        try {
            if(albumId >= 0) {
                artCursor = this.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MusicQueryUtils.ALBUM_PROJECTION,
                        "_id=" + albumId, null, null);
                String img = null;
                if (artCursor != null && artCursor.moveToFirst()) {
                    int index = artCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    img = artCursor.getString(index);
                }
                if (!TextUtils.isEmpty(img)) {
                    bitmap = getImageLoader().loadBitmap(img, false);
                }
            }
            if (null == bitmap) {
                bitmap = loadCoverBitmap(playService.getArtistName(), playService.getAlbumName(), -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (artCursor != null) {
                artCursor.close();
            }
        }
        return bitmap;
    }

    /**
     * Gives each album/artist pair a lasting default icon. A random or given index is picked, then
     * a hash of album plus artist is looked up in a content-provider table: a stored index wins,
     * otherwise the picked one is stored. Later calls for the same pair therefore get the same
     * icon. Empty or localized-unknown artists and empty albums are normalized to "<unknown>"
     * before hashing.
     */
    public synchronized Bitmap loadCoverBitmap(String artist, String album, int index) {
        Context context = MusicEngine.getInstance().getContext();
        // to unknow artist and album for unknow type
        if (TextUtils.isEmpty(artist) || artist.equals(context.getResources().getString(R.string.unknow_artist))) {
            artist = "<unknown>";
        }
        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }
        // use the given icon index, or a random one if none was given
        int idx = -1;
        if (index < 0) {
            Random r = new Random();
            idx = r.nextInt(Constants.defaultAlbumIcons.length);
            idx = idx % Constants.defaultAlbumIcons.length;
        } else {
            idx = index;
        }
        // Wraps a caller-given index into range; with five icons, index 7 becomes 2.
        int iconIdx = idx % Constants.defaultAlbumIcons.length;

        Cursor c = null;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String hashText = MusicUtils.hashString(album) + MusicUtils.hashString(artist);
            // search by hash text
            c = resolver.query(
                    MusicQueryUtils.HASH_CACHE_URI,
                    MusicQueryUtils.HASH_CACHE_PROJECTION,
                    "hash_text = '" + hashText + "'", null, null);
            // if occurs in db, read out the icon index, otherwise add it
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                iconIdx = c.getInt(c.getColumnIndexOrThrow("cache_id"));
            } else {
                ContentValues values = new ContentValues();
                values.put("hash_text", hashText);
                values.put("cache_id", iconIdx);
                resolver.insert(MusicQueryUtils.HASH_CACHE_URI, values);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return getImageLoader().loadBitmap(Constants.defaultAlbumBigIcons[iconIdx], true);
    }

    /**
     * Finishes the lock screen when the local EXIT_ACTION broadcast arrives.
     */
    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            Logger.log(tag, "TimeClose: LockScreenActivity exitReceiver received");
            finish();
        }
    }

    /**
     * Called from onResume and by the under-view through the interface. It shows the hint, hides
     * the lock icon, and starts a new five-pass cycle only when no pass is running and the cycle
     * isn't waiting between passes.
     */
    @Override
    public void updateSlideLockHint() {
        slideLock.setVisibility(View.GONE);
        slideHint.setVisibility(View.VISIBLE);
        Logger.log(tag, "lockAnimatorSet updateSlideLockHint: lockAnimatorSet.isRunning() = "+lockAnimator.isRunning());
        if(!lockAnimator.isRunning() && !animating) {
            slideArrow.setTranslationX(0);
            slideArrow.setAlpha(1f);
            lockAnimator.cancel();
            lockAnimator.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            Window w = getWindow();
            View decorView = w.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes these keys so their default handling doesn't run; for example, back does not
        // finish the activity.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playService = null;
        }
        unregisterReceiver(metaReceiver);
        if (coverHandler != null) {
            // Drops pending cover and lyric jobs; a job already running can still finish and post
            // to the UI thread.
            coverHandler.removeCallbacksAndMessages(null);
            coverHandler = null;
        }
        if(lrcHandler != null) {
            lrcHandler.removeCallbacksAndMessages(null);
            lrcHandler = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // A null handler makes scheduleUpdate stop rescheduling if a tick still arrives.
            handler = null;
        }
        getImageLoader().clearCache();
        getImageLoader().closeCache();

        if(null != localBroadcastManager) {
            localBroadcastManager.unregisterReceiver(exitReceiver);
            localBroadcastManager = null;
        }

        if(coverThread != null) {
            // quitSafely lets the message being handled finish before the looper stops.
            coverThread.quitSafely();
        }

        if(lrcThread != null) {
            lrcThread.quitSafely();
        }

        if(null != lyricInfo && lyricInfo.lines != null) {
            lyricInfo.lines.clear();
            lyricInfo.lines = null;
        }

        if(null != lockAnimator) {
            // Removing listeners keeps a pass still running from restarting the cycle; the queued
            // restart runnable checks for the nulled field.
            lockAnimator.removeAllListeners();
            lockAnimator = null;
        }
    }
}
