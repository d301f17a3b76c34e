package com.lormetia.music.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.model.AppVerInfo;

/**
 * Compares the newest version named by the remote config ("update_version_code", and
 * "update_version_name" for display) with the app's own version code. The listener is called, on
 * the caller's thread, only when the remote one is newer.
 */
public class UpdateChecker {

    public interface UpdateListener {
        void onUpdateAvailable(AppVerInfo info);
    }

    public static void checkUpdate(Context context, UpdateListener listener) {
        long newestCode = FirebaseRemoteConfigHelper.getJsonLong(context, "update_version_code");
        if (newestCode <= 0 || listener == null) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (newestCode > info.versionCode) {
                String newestName = FirebaseRemoteConfigHelper.getJsonString(context, "update_version_name");
                listener.onUpdateAvailable(new AppVerInfo(TextUtils.isEmpty(newestName) ? String.valueOf(newestCode) : newestName,
                        (int) newestCode));
            }
        } catch (Exception e) {
            Logger.warn("UpdateChecker", "check update fail: " + e);
        }
    }
}
