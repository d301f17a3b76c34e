/*
 * Runs one remote config fetch, waits for its listener, reads the fetched values back through the
 * helper's typed getters, and checks that the ad gate answers false and then true on two calls in
 * a row.
 */
package com.lormetia.music.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigHelperTest {

    /**
     * Set from inside the anonymous listener, which cannot assign a local variable.
     */
    private boolean fetched;

    /**
     * The fetched config (the sample file) reaches the ad flags, and ads are allowed only from the
     * call after the first one with a network.
     */
    @Test
    public void fetchedConfigTurnsAdsOnAfterFirstNetworkedCall() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseRemoteConfigHelper.fetch(new FirebaseRemoteConfigHelper.OnConfigFetchListener() {
            @Override
            public void onConfigFetched() {
                fetched = true;
            }
        });
        // Runs the main looper's queued work so the fetch listener has fired before fetched is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetched);
        assertTrue(FirebaseRemoteConfigHelper.getJsonBoolean(app, "show_list_ad"));
        assertEquals("Admob", FirebaseRemoteConfigHelper.getJsonString(app, "priority_playmusic_ad"));

        assertFalse(FirebaseRemoteConfigHelper.shouldRequestAd(app));
        assertTrue(FirebaseRemoteConfigHelper.shouldRequestAd(app));
    }
}
