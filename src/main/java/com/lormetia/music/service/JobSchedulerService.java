package com.lormetia.music.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.Logger;

/**
 * The app's scheduled jobs (MusicEngine.scheduleJob names this class): the sleep timer that
 * Settings sets, and the close after 20 idle minutes that BaseActivity sets while no screen shows.
 * Either ends the app through the playback service: playback stops and every screen closes.
 */
public class JobSchedulerService extends JobService {

    /** The sleep timer. Neither id may be -1, which cancelJob reads as "all jobs". */
    public static final int CLOSE_TIMER_JOB = 1;
    /** The idle close; it ends the app only when nothing plays. */
    public static final int TIME_CLOSE_JOB_ID = 2;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log("JobScheduler", "onStartJob " + params.getJobId());
        switch (params.getJobId()) {
            case CLOSE_TIMER_JOB:
                exit(false);
                MusicEngine.getInstance().resetSleepTimer();
                break;
            case TIME_CLOSE_JOB_ID:
                exit(true);
                break;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void exit(boolean onlyWhenIdle) {
        startService(new Intent(this, MediaPlaybackService.class).setAction(MediaPlaybackService.SHUTDOWN)
                .putExtra(MediaPlaybackService.EXTRA_ONLY_WHEN_IDLE, onlyWhenIdle));
    }
}
