package com.lormetia.music.utils;

import android.util.Log;

import com.lormetia.music.DebugFlags;

/**
 * The app's log calls. Debug-level output (log, d, debug) is written only while DebugFlags.DEBUG is
 * on; info, warnings and errors are always written.
 */
public class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
