package com.lormetia.music;

import android.app.Application;

/**
 * The process's application: it creates the engine, registers the engine's activity tracker and
 * starts the engine's background initialization. It also holds the ad flags
 * that last for the life of the process.
 */
public class MusicApplication extends Application {

    public static MusicApplication instance;

    /** Set once the user closes the song-list banner; no more list ads in this process. */
    public static boolean listAdClosed;

    /** Set once the user dismisses the player card ad; no more player ads in this process. */
    public static boolean adDismissed;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MusicEngineImpl.create(this);
        registerActivityLifecycleCallbacks(MusicEngine.getInstance().getLifecycleTracker());
        MusicEngine.getInstance().initializeAsync();
    }
}
