/*
 * Static wrapper around the Flurry SDK: init configures and starts the agent, and each log method
 * forwards an event to FlurryAgent and echoes it to the app's Logger.
 */
package com.lormetia.music.analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.Logger;

import java.util.HashMap;

public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Sessions continue if the app returns within 60 * 1000 = 60,000 ms. Uncaught exceptions are
     * captured, location is not reported, and the user id is MusicEngine's device id.
     */
    public static final void init(final Context context) {
        boolean ANALYTICS_OPEN = true;
        Logger.debug(TAG, "--- ANALYTICS_OPEN:" + ANALYTICS_OPEN);
        new FlurryAgent.Builder()
                .withLogEnabled(ANALYTICS_OPEN)
                .withLogLevel(Log.INFO)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(60 * 1000L)
                .build(context,
                        "YOUR_FLURRY_API_KEY");

        FlurryAgent.setReportLocation(false);
        FlurryAgent.setUserId(MusicEngine.getInstance().getDeviceId());
    }


    /**
     * Always true, so the guards in the log methods never return early.
     */
    private static boolean isEnabled() {
        return true;
    }

    /**
     * The context argument is unused; this behaves like the one-argument overload.
     */
    public static void logEvent(Context context, String eventName) {
        if (!isEnabled()) {
            return;
        }
        FlurryAgent.logEvent(eventName);
        Logger.debug(TAG, "logEvent eventName:" + eventName);
    }

    public static void logEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }
        FlurryAgent.logEvent(eventName);
        Logger.debug(TAG, "logEvent eventName:" + eventName);
    }

    /**
     * Wraps the single name and value pair in a new map before sending.
     */
    public static void logEventWithParam(String eventName, String paramName, String param) {
        if (!isEnabled()) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(paramName, param);


        FlurryAgent.logEvent(eventName, params);
        Logger.debug(TAG, " logEvent eventName: " + eventName + " paramName: " + paramName + " param: " + param);
    }

    /**
     * The raw map goes to Flurry as is; its toString is used only for the debug line.
     */
    public static void logEventWithParams(String eventName, HashMap param) {
        if (!isEnabled()) {
            return;
        }

        FlurryAgent.logEvent(eventName, param);
        Logger.debug(TAG, " logEvent eventName: " + eventName + " paramName: " + param.toString());
    }
}
