/*
 * Starts the Google Mobile Ads SDK off the caller's thread by queuing MobileAds.initialize, with
 * the engine's context and the app ID, on the engine's executor.
 */
package com.lormetia.music.ads;

import com.google.android.gms.ads.MobileAds;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.Logger;

/**
 * 广告模块
 */

public class AdHelper {

    public static void initAds() {
        Logger.info("AdHelper", "init ad ...");
        MusicEngine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(
                        MusicEngine.getInstance().getContext(),
                        "ca-app-pub-0000000000000000~0000000000"
                );
            }
        });
    }
}
