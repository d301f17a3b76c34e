package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics agent (an analytics service, called through its obfuscated names):
 * it writes each event and its parameters to the log. a(String[, Map]) logs an event, b(String)
 * sets the user id, c(boolean) sets a config flag; the builder a is set up with a(boolean) log
 * on, a(int) log level, b(boolean) crash capture, a(long) session continue ms and started with
 * a(Context, String api key).
 */
public final class b {

    private static final String TAG = "Analytics";

    private b() {
    }

    public static void a(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public static void b(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void c(boolean flag) {
        Log.i(TAG, "config flag " + flag);
    }

    public static class a {

        public a a(boolean logEnabled) {
            return this;
        }

        public a a(int logLevel) {
            return this;
        }

        public a b(boolean captureCrashes) {
            return this;
        }

        public a a(long continueSessionMillis) {
            return this;
        }

        public void a(Context context, String apiKey) {
            Log.i(TAG, "started");
        }
    }
}
