package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's client info (see FirebaseRemoteConfig): holds the settings
 * last set.
 */
public class FirebaseRemoteConfigInfo {

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
