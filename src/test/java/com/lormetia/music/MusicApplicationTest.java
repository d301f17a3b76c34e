/*
 * Checks that starting the application sets its static instance, builds the music engine on it and
 * registers a lifecycle tracker whose count of resumed activities decides whether toasts appear.
 */
package com.lormetia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicApplicationTest {

    /**
     * The app's start creates the engine and registers its tracker, so toasts show only while an
     * activity is resumed and the idle-close count follows the activities.
     */
    @Test
    public void startCreatesEngineAndTracksActivitiesForToasts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MusicApplication);
        // MusicApplication.instance must already be set when the test body runs, so the
        // application's start assigns it.
        assertSame(app, MusicApplication.instance);
        MusicEngine engine = MusicEngine.getInstance();
        assertSame(app, engine.getContext());

        // setup() creates, starts and resumes the activity, which brings the tracker's count from
        // 0 to 1.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, engine.getLifecycleTracker().getActiveCount());
        engine.showToast("shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());

        controller.pause();
        assertEquals(0, engine.getLifecycleTracker().getActiveCount());
        // Clearing the earlier toast means assertNull checks only the "hidden" call made while no
        // activity is resumed.
        ShadowToast.reset();
        engine.showToast("hidden");
        assertNull(ShadowToast.getLatestToast());
    }
}
