package com.lormetia.music.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's own package information.
 */
public class AppInfoUtils {

    /** Manifest meta-data of the application that names the distribution channel. */
    private static final String CHANNEL_KEY = "channel";

    private AppInfoUtils() {
    }

    /**
     * @return the channel from the manifest meta-data, or "" when none is set.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(CHANNEL_KEY) != null) {
                return String.valueOf(meta.get(CHANNEL_KEY));
            }
        } catch (Exception e) {
            Logger.warn("AppInfoUtils", "getChannel: " + e);
        }
        return "";
    }

    /**
     * @return the manifest's versionName, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            Logger.warn("AppInfoUtils", "getVersionName: " + e);
        }
        return "";
    }
}
