package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the Firebase Remote Config client (a remote config server that can't be had here).
 * The "server" is a local JSON file of key -> string value, named by the Java system property
 * music.remoteconfig.file (default stubs/sample/remote_config.json). fetch reads that file and
 * completes its Task on the main thread; activateFetched makes the fetched values the ones that
 * getString returns. getString gives "" for a key it doesn't have.
 */
public class FirebaseRemoteConfig {

    public static final String FILE_PROPERTY = "music.remoteconfig.file";
    public static final String DEFAULT_FILE = "stubs/sample/remote_config.json";

    private static FirebaseRemoteConfig instance;

    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();
    private Properties fetched;
    private Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.setConfigSettings(settings);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /**
     * Reads the config file now; the task completes on the main thread, failed when the file
     * can't be read or parsed. The cache expiration is not used: every fetch reads the file.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Exception error = null;
        Properties values = new Properties();
        String path = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.setProperty(key, String.valueOf(json.get(key)));
            }
        } catch (Exception e) {
            error = e;
        }
        final Exception failure = error;
        if (failure == null) {
            synchronized (this) {
                fetched = values;
            }
        } else {
            Log.w("FirebaseRemoteConfig", "fetch " + path + ": " + failure);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    source.setResult(null);
                } else {
                    source.setException(failure);
                }
            }
        });
        return source.getTask();
    }

    /**
     * @return true when fetched values were made active.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }
}
