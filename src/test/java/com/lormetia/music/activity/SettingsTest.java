/*
 * Tests the settings screen with the host's sample tracks and the playback service. setUp installs
 * the host and keeps the JobScheduler, so tests can look up pending jobs by id. Each test calls
 * open(), which builds the activity and idles 500 ms of looper time. Several tests recreate the
 * screen with pause, stop and destroy followed by open() to show that a countdown, a filter or a
 * config value outlives the activity. fetchConfig points remote config at a JSON file through a
 * system property and fetches it; tearDown clears that property and the static service.
 */
package com.lormetia.music.activity;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Switch;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lormetia.music.R;
import com.lormetia.music.Screens;
import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.host.Host;
import com.lormetia.music.service.JobSchedulerService;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lormetia.music.Screens.click;
import static com.lormetia.music.Screens.idleFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen over the host's sample tracks and the real playback service: sleep timer,
 * the two song filters, ignored folders, update check, and the idle close every screen sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private JobScheduler jobs;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        MusicUtils.service = null;
    }

    @Test
    public void sleepTimerChoiceCountsDownAndSchedulesTheJobOffCancels() {
        open();
        // 15 minutes shows as 900 s and 2 s later as 898 s, each within 1 s. The close job waits
        // 15 * 60000 = 900000 ms.
        choose("15 minutes");
        assertEquals(900, secondsLeft(), 1);
        idleFor(2000);
        assertEquals(898, secondsLeft(), 1);
        JobInfo job = jobs.getPendingJob(JobSchedulerService.CLOSE_TIMER_JOB);
        assertEquals(15 * 60000L, job.getMinLatencyMillis());

        // The screen is destroyed and 60 s pass before it is reopened. The countdown then reads
        // 898 - 60 = 838, so its state lives outside the activity.
        controller.pause().stop().destroy();
        idleFor(60000);
        open();
        assertEquals(838, secondsLeft(), 1);

        // Choosing the close label shows that label in place of a countdown and cancels the job;
        // it still reads the same 2 s later.
        choose(app.getString(R.string.close));
        assertEquals(app.getString(R.string.close), text(R.id.countDownTime));
        assertNull(jobs.getPendingJob(JobSchedulerService.CLOSE_TIMER_JOB));
        idleFor(2000);
        assertEquals(app.getString(R.string.close), text(R.id.countDownTime));
    }

    @Test
    public void filtersTakeShortAndSmallSongsOutOfTheListsAndBringThemBack() throws Exception {
        open();
        // Each pair holds a clickable row and its switch. Clicking the row turns the filter on,
        // which drops Bell Jingle so 10 songs become 9, and clicking the switch turns it back off.
        int[][] rows = {{R.id.ignore_500, R.id.ignore_500_switch}, {R.id.ignore_60, R.id.ignore_60_switch}};
        for (int[] row : rows) {
            assertEquals(1, MusicQueryUtils.querySongs(app, "Bell").size());
            settings.findViewById(row[0]).performClick();
            assertEquals(0, MusicQueryUtils.querySongs(app, "Bell").size());
            assertEquals(9, MusicQueryUtils.querySongs(app, "").size());
            long[] queue = MusicUtils.service.getQueue();
            assertEquals(10, queue[queue.length - 1]);
            settings.findViewById(row[1]).performClick();
            assertEquals(10, MusicQueryUtils.querySongs(app, "").size());
        }
        // Turning on the 60 filter and recreating the screen checks that the switch states and the
        // filtered count of 9 are stored.
        settings.findViewById(R.id.ignore_60).performClick();
        controller.pause().stop().destroy();
        open();
        assertTrue(((Switch) settings.findViewById(R.id.ignore_60_switch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.ignore_500_switch)).isChecked());
        assertEquals(9, MusicQueryUtils.querySongs(app, "").size());
    }

    @Test
    public void ignoredFoldersOpensTheirList() {
        open();
        settings.findViewById(R.id.ignoreContainer).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MusicCommonActivity.class.getName(), next.getComponent().getClassName());
        // The ignored-folders row opens the shared list screen and passes the type extra it
        // expects.
        assertEquals(6, next.getIntExtra("type", -1));
    }

    @Test
    public void updateCheckTellsNoNetworkOpensTheStoreOrSaysUpToDate() throws Exception {
        fetchConfig(new File("stubs/sample/remote_config.json").getAbsolutePath());
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after being set to null for the
        // no-network case.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the check shows a toast, and no activity is started even after 3 s.
        settings.findViewById(R.id.update_check).performClick();
        assertEquals(app.getString(R.string.feedback_no_network), ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        assertNull(shadowOf(settings).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Under the sample config the update dot shows. The check toasts, and after 3 s it opens
        // the Play Store listing for the app in the com.android.vending package.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_check_dot).getVisibility());
        settings.findViewById(R.id.update_check).performClick();
        assertEquals(app.getString(R.string.dialog_check_update_content), ShadowToast.getTextOfLatestToast());
        idleFor(3000);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.lormetia.music", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // A config whose update_version_code is 1 hides the dot after the screen is rebuilt; the
        // check then reports that the app is up to date and starts nothing.
        File config = File.createTempFile("config", ".json");
        Files.write(config.toPath(), "{\"default\":{\"update_version_code\":1}}".getBytes());
        fetchConfig(config.getAbsolutePath());
        controller.pause().stop().destroy();
        open();
        assertEquals(View.GONE, settings.findViewById(R.id.update_check_dot).getVisibility());
        settings.findViewById(R.id.update_check).performClick();
        idleFor(3000);
        assertEquals(app.getString(R.string.dialog_check_not_update_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void idleCloseIsSetWhenTheLastScreenPausesIdleAndCancelledOnReturn() throws Exception {
        open();
        controller.pause();
        // Pausing the only open screen while nothing plays schedules the idle-close job with a 20
        // * 60000 = 1200000 ms delay, and resuming cancels it.
        JobInfo job = jobs.getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
        assertEquals(20 * 60000L, job.getMinLatencyMillis());
        controller.resume();
        assertNull(jobs.getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID));

        // Once playback is running, pausing the screen schedules no idle-close job.
        MusicUtils.playAll(app, new long[]{1}, 0, false, -5L);
        idleFor(500);
        assertTrue(MusicUtils.service.isPlaying());
        controller.pause();
        assertNull(jobs.getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID));
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        idleFor(500);
    }

    private void fetchConfig(String path) {
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, path);
        // The listener does nothing; the idle that follows lets the fetch finish on the looper
        // before the config is read.
        FirebaseRemoteConfigHelper.fetch(new FirebaseRemoteConfigHelper.OnConfigFetchListener() {
            @Override
            public void onConfigFetched() {
            }
        });
        idleFor(100);
    }

    /**
     * Opens the timer dialog from its row, clicks the label and runs whatever the click posted to
     * the main looper.
     */
    private void choose(String label) {
        settings.findViewById(R.id.timeClose).performClick();
        click(ShadowDialog.getLatestDialog(), label);
        idleFor(0);
    }

    /** The countdown's "m : ss" in seconds. */
    private int secondsLeft() {
        // "14 : 58" splits into 14 and 58, giving 14 * 60 + 58 = 898 seconds.
        String[] parts = text(R.id.countDownTime).split(" : ");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private String text(int id) {
        return Screens.text(settings, id);
    }
}
