/*
 * Decides from remote config and device state whether ads may be requested. fetch pulls Firebase
 * Remote Config, activates it and clears cachedConfig. loadConfigJson then picks the most specific
 * non-empty JSON entry for this channel, device and minor version and caches it, and the getJson
 * readers each parse one field from it. shouldRequestAd combines a SIM check, a stored
 * first-network time and the ad_value_time field into a yes or no.
 */
package com.lormetia.music.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.AppInfoUtils;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfigHelper {
    /**
     * Resolved JSON shared by all readers. A successful fetch resets it to null so the new values
     * get resolved; a null or empty result is never treated as cached, so the lookup repeats on
     * every read.
     */
    private static String cachedConfig = null;

    public static void fetch(final OnConfigFetchListener listener) {

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);

        // Seconds a fetched result counts as fresh: 3600 is one hour, and developer mode drops it
        // to 0.
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        Task<Void> fetchTask = remoteConfig.fetch(cacheExpiration);
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Only success activates values and notifies the listener; a failure is just
                // logged.
                if (task.isSuccessful()) {
                    cachedConfig = null;
                    Logger.info("FirebaseRemoteConfigHelper", "Fetch Succeeded");
                    remoteConfig.activateFetched();
                    if (listener != null) {
                        listener.onConfigFetched();
                    }
                } else {
                    String error = task.getException().getMessage();
                    Logger.info("FirebaseRemoteConfigHelper", "Fetch Failed:" + error);
                }
            }
        });
    }

    public static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Parses the resolved JSON again on each call and returns null when no config resolved, the
     * JSON is malformed or the key is absent.
     */
    public static String getJsonString(Context context, String jsonName) {
        String configJson = loadConfigJson(context);
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                return jsonObject.getString(jsonName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * False covers missing config, bad JSON or a missing key, so it can't be told apart from a
     * stored false.
     */
    public static boolean getJsonBoolean(Context context, String jsonName) {
        String configJson = loadConfigJson(context);
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                return jsonObject.getBoolean(jsonName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns -1 when the value can't be read; shouldRequestAd treats -1 as the 72 hour default.
     */
    public static long getJsonLong(Context context, String jsonName) {
        String configJson = loadConfigJson(context);
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                return jsonObject.getLong(jsonName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    public static boolean shouldRequestAd(Context context) {
        boolean requestAd = false;
        boolean isSimCardInserted = HeadsetUtils.hasSimCard(context);

        if (isSimCardInserted) {
            SharedPreferences sp = MusicEngine.getInstance().getPreferences();
            long networkingTime = sp.getLong("first_networking_time", -1);
            // With no stored time, it records now only if some network is present (type other than
            // -1) and still refuses ads this time; with no network nothing is written, so the next
            // call comes back here.
            if (networkingTime == -1) {
                if (HeadsetUtils.getNetworkType(context) != -1) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("first_networking_time", System.currentTimeMillis());
                    edit.apply();
                }

                Logger.info("FirebaseRemoteConfigHelper", "未发现之前有联网记录，禁止请求广告");
                requestAd = false;
            } else {
                long adDelayHours = getJsonLong(context, "ad_value_time");
                long timeSpan = System.currentTimeMillis() - networkingTime;
                // Threshold in milliseconds: ad_value_time 24 gives 86,400,000, and a first
                // networking time 30 hours ago gives a span of 108,000,000, so ads are allowed. A
                // missing value means 72 hours (259,200,000), and 0 allows ads once the time is
                // stored.
                if (timeSpan >= (adDelayHours == -1 ? 72 * 1000 * 60 * 60 : adDelayHours * 1000 * 60 * 60)) {
                    requestAd = true;
                    Logger.info("FirebaseRemoteConfigHelper", "流程通过，允许请求广告");
                } else {
                    Logger.info("FirebaseRemoteConfigHelper", "距首次联网时间未超过" + (adDelayHours == -1 ? 72 : adDelayHours) + "小时" + "，禁止请求广告");
                }
            }
        } else {
            Logger.info("FirebaseRemoteConfigHelper", "没有插sim卡，禁止请求广告");
        }

        return requestAd;
    }

    // 依次按 渠道+机型+版本、渠道+机型、渠道+版本、渠道、default 查找远程配置
    @Nullable
    private static String loadConfigJson(Context context) {
        String configJson = null;

        if (!TextUtils.isEmpty(cachedConfig)) {
            configJson = cachedConfig;
        } else {
            String channel = AppInfoUtils.getChannel(context);
            // Second dot-separated part of the version name, e.g. 2.5.1 gives 5; the name needs at
            // least one dot.
            String minorVersion = AppInfoUtils.getVersionName(context).split("[.]")[1].trim();
            // Spaces and hyphens are stripped so brand and model join into one token, e.g. brand
            // "Ab Cd" and model "X-1" give AbCdX1.
            String brand = Build.BRAND.trim().replace(" ", "").replace("-", "");
            String model = Build.MODEL.trim().replace(" ", "").replace("-", "");
            Logger.debug("FirebaseRemoteConfigHelper", "isRequestAd brand:_" + channel.trim() + "_" + brand.trim() + model.trim() + "_" + minorVersion);

            // Keys look like _ch_AbCdX1_5, then _ch_AbCdX1_default and so on. An empty string
            // counts as no entry, and if all five are empty configJson stays null.
            if (!getRemoteString("_" + channel.trim() + "_" + brand.trim() + model.trim() + "_" + minorVersion).isEmpty()) {
                configJson = getRemoteString("_" + channel.trim() + "_" + brand.trim() + model.trim() + "_" + minorVersion);
            } else if (!getRemoteString("_" + channel.trim() + "_" + brand.trim() + model.trim() + "_" + "default").isEmpty()) {
                configJson = getRemoteString("_" + channel.trim() + "_" + brand.trim() + model.trim() + "_" + "default");
            } else if (!getRemoteString("_" + channel.trim() + "_" + "default" + "_" + minorVersion).isEmpty()) {
                configJson = getRemoteString("_" + channel.trim() + "_" + "default" + "_" + minorVersion);
            } else if (!getRemoteString("_" + channel.trim() + "_" + "default" + "_" + "default").isEmpty()) {
                configJson = getRemoteString("_" + channel.trim() + "_" + "default" + "_" + "default");
            } else if (!getRemoteString("default").isEmpty()) {
                configJson = getRemoteString("default");
            }

            cachedConfig = configJson;
            Logger.debug("FirebaseRemoteConfigHelper", "firebase config params:" + configJson);
        }

        return configJson;
    }

    /**
     * Called after the fetched values are activated, so reads made inside it already see them.
     */
    public interface OnConfigFetchListener {
        void onConfigFetched();
    }

}
