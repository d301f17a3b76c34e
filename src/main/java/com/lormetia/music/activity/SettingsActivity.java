/*
 * Hosts the app's settings screen: two switches that save song size and duration filter flags to
 * shared preferences, a sleep timer, an update check and a row that opens another list screen.
 * onCreate reads the preferences, builds the views and binds to the playback service. The service
 * interface only arrives later in onServiceConnected, and enqueueFilteredSongs does nothing until
 * then. The sleep timer choice is written to preferences as a start time and a duration, alongside
 * a job scheduled through MusicEngine, and onResume reads those values back to resume the
 * on-screen countdown. onDestroy unbinds and detaches the countdown listener.
 */
package com.lormetia.music.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.ossdk.dialog.TalpaOssdkBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkListSingleCheckBottomDialog;
import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.AppVerInfo;
import com.lormetia.music.service.JobSchedulerService;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.PeriodicTimer;
import com.lormetia.music.utils.UpdateChecker;

public class SettingsActivity extends BaseActivity implements ServiceConnection, View.OnClickListener {
    private String tag = "SettingsActivity";
    private long minuteMillis = 60 * 1000L;
    private long secondMillis = 1000L;
    /**
     * Delays offered by the close-timer dialog, indexed by the dialog position: -1 turns the timer
     * off, then 15, 30, 45 and 60 minutes in ms, so position 2 gives 30 × 60000 = 1800000. The
     * time_close_array resource must list its choices in this same order and count, or a position
     * would pick the wrong delay or run past the end.
     */
    private long[] closeTimeOptions = new long[]{-1, 15 * minuteMillis, 30 * minuteMillis, 45 * minuteMillis, 60 * minuteMillis};
    private MusicUtils.ServiceToken serviceToken;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; while it is null, turning a
     * filter switch on enqueues nothing.
     */
    private IMediaPlaybackService playbackService;
    private View ignore60Container;
    private View ignore500Container;
    /**
     * Both hold the persisted timer values read in onResume; -1 in either means no timer.
     */
    private long closeSystemTime;
    private long closeCountDownTime;
    private SharedPreferences prefs;
    private View updateCheckView;
    private PeriodicTimer countDownTimer;
    private TextView countDownText;
    private Switch ignore60Switch;
    private Switch ignore500Switch;
    /**
     * Set by the update-check callback from initViews; the update row reads it three seconds after
     * a tap, so a check that hasn't answered by then reads as no update.
     */
    private boolean updateAvailable = false;
    /**
     * Shows time left as minutes, a spaced colon and two-digit seconds; minutes aren't padded or
     * capped at 59, so 3725000 ms is 3725 s and shows "62 : 05".
     */
    private PeriodicTimer.TimerListener countDownListener = new PeriodicTimer.TimerListener() {

        @Override
        public void onTick(final long millisUntilFinished) {
            // Seconds under 10 get a leading zero, so 65000 ms shows "1 : 05" rather than "1 : 5".
            if ((millisUntilFinished / secondMillis) % 60 < 10) {
                countDownText.setText((millisUntilFinished / secondMillis) / 60 + " : " + "0" + (millisUntilFinished / secondMillis) % 60);
            } else {
                countDownText.setText((millisUntilFinished / secondMillis) / 60 + " : " + (millisUntilFinished / secondMillis) % 60);
            }
        }

        @Override
        public void onFinished() {
            // Also called directly from setCloseTime when the user turns the timer off, resetting
            // the label to the close text.
            countDownText.setText(getResources().getString(R.string.close));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_layout);
        ActionBar actionBar = getActionBar();
        LayoutInflater inflater;
        View customView;
        if (actionBar != null) {
            inflater = LayoutInflater.from(this);
            // The custom bar reuses the player screen's action bar layout, so its more button is
            // hidden; INVISIBLE rather than GONE keeps its space in the layout.
            customView = inflater.inflate(R.layout.music_play_activity_actionbar, null);
            TextView title = customView.findViewById(R.id.action_title);
            ImageView back = customView.findViewById(R.id.action_back);
            ImageView more = customView.findViewById(R.id.action_more);
            more.setVisibility(View.INVISIBLE);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            title.setText(getTitle());
            back.setOnClickListener(this);
            back.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_actionbar));

        }
        // Preferences must be loaded before initViews, which reads the filter keys from them to
        // set the switches.
        prefs = MusicEngine.getInstance().getPreferences();
        initViews();
        // This activity is its own ServiceConnection; binding completes asynchronously, so
        // playbackService stays null until onServiceConnected runs.
        if (null == serviceToken) {
            serviceToken = MusicUtils.bindToService(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is stored as a start time on the elapsedRealtime clock plus a duration, and -1
        // in either key means off. Time left is duration minus elapsed. Example: 30 min set 10 min
        // ago leaves 1800000 - 600000 = 1200000 ms. A start time after now was set before a
        // reboot restarted the clock, and that timer is gone.
        closeSystemTime = prefs.getLong("timeCloseSystemTime", -1);
        closeCountDownTime = prefs.getLong("timeCloseCountDownTime", -1);
        if (closeSystemTime != -1 && closeCountDownTime != -1 && closeSystemTime <= SystemClock.elapsedRealtime()) {
            long delay = closeCountDownTime - (SystemClock.elapsedRealtime() - closeSystemTime);
            // A timer whose time has already run out is not restarted, and the label is left as it
            // is.
            if (delay > 0) {
                // countDownTimer exists here because initViews created it in onCreate, which runs
                // before onResume.
                countDownTimer.setDelay(delay);
                countDownTimer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playbackService = null;
        }
        if (countDownTimer != null) {
            // Detaching the listener keeps a pending tick from writing to this activity's views
            // after destroy.
            countDownTimer.clearListener();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        findViewById(R.id.ignoreContainer).setOnClickListener(this);
        findViewById(R.id.timeClose).setOnClickListener(this);
        updateCheckView = findViewById(R.id.update_check);
        updateCheckView.setOnClickListener(this);
        // The check answers through this callback, which marks an update as available and shows
        // the dot on the update row; if the callback never comes, updateAvailable stays false.
        UpdateChecker.checkUpdate(this, new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateAvailable(AppVerInfo info) {
                updateAvailable = true;
                findViewById(R.id.update_check_dot).setVisibility(View.VISIBLE);
            }
        });
        countDownText = findViewById(R.id.countDownTime);
        // The configured total is one year (60000 × 60 × 24 × 365 = 31536000000 ms) with a
        // one-second tick; every start in this class first sets the real duration through
        // setDelay.
        countDownTimer = PeriodicTimer.configure(60 * minuteMillis * 24 * 365, secondMillis, countDownListener);
        ignore60Container = findViewById(R.id.ignore_60);
        ignore500Container = findViewById(R.id.ignore_500);
        ignore60Switch = findViewById(R.id.ignore_60_switch);
        ignore500Switch = findViewById(R.id.ignore_500_switch);
        // Each filter key holds -1 for off and 1 for on. The switches are set here before the
        // shared listener is attached, so restoring saved state writes nothing and enqueues
        // nothing. The keys, spelling included, are the ones the song list queries read.
        int filterSize = prefs.getInt("is_filter_music_size", -1);
        int filterDuration = prefs.getInt("is_filter_music_duraction", -1);
        if (filterSize != -1)
            ignore500Switch.setChecked(true);
        else ignore500Switch.setChecked(false);
        if (filterDuration != -1)
            ignore60Switch.setChecked(true);
        else ignore60Switch.setChecked(false);
        ignore60Container.setOnClickListener(this);
        ignore500Container.setOnClickListener(this);
        // One listener serves both switches and tells them apart by view id. Turning a filter on
        // saves 1 and passes a MediaStore selection to enqueueFilteredSongs; turning it off saves
        // -1. Both paths log an analytics event with the new state.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.ignore_500_switch:
                        ignore500Switch.setEnabled(false);
                        if (isChecked) {
                            prefs.edit().putInt("is_filter_music_size", 1).apply();
                            // 512000 bytes is 500 × 1024, so the selection covers files of 500 KiB
                            // or less.
                            enqueueFilteredSongs("_size <=512000");
                            Analytics.logEventWithParam("MU_029", "size-500", "1");
                        } else {
                            prefs.edit().putInt("is_filter_music_size", -1).apply();
                            Analytics.logEventWithParam("MU_029", "size-500", "0");
                        }
                        ignore500Switch.setEnabled(true);
                        break;
                    case R.id.ignore_60_switch:
                        if (isChecked) {
                            prefs.edit().putInt("is_filter_music_duraction", 1).apply();
                            // 60000 ms is one minute, so the selection covers songs of a minute or
                            // less.
                            enqueueFilteredSongs("duration <=60000");
                            Analytics.logEventWithParam("MU_030", "time-60", "1");
                        } else {
                            prefs.edit().putInt("is_filter_music_duraction", -1).apply();
                            Analytics.logEventWithParam("MU_030", "time-60", "0");
                        }
                        break;
                }
            }
        };
        ignore500Switch.setOnCheckedChangeListener(listener);
        ignore60Switch.setOnCheckedChangeListener(listener);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                this.onBackPressed();
                break;
            case R.id.ignoreContainer:
                Intent intent = new Intent(SettingsActivity.this, MusicCommonActivity.class);
                intent.putExtra("type", 6);
                startActivity(intent);
                break;
            case R.id.ignore_500:
                // Tapping the row toggles its switch, which fires the shared checked listener just
                // as a direct tap on the switch does.
                ignore500Switch.toggle();
                break;
            case R.id.ignore_60:
                ignore60Switch.toggle();
                break;
            case R.id.timeClose:
                // The dialog opens with the saved position checked, or position 0 when none is
                // saved, and passes the chosen position and label to setCloseTime.
                TalpaOssdkListSingleCheckBottomDialog.showDialog(SettingsActivity.this,
                        getResources().getTextArray(R.array.time_close_array), getString(R.string.time_close_title),
                        prefs.getInt("timeCloseIndex", 0), new TalpaOssdkBottomDialog.OnDialogItemSelectListener() {
                            @Override
                            public void onDialogItemSelect(int position, Object value) {
                                setCloseTime(position, (String) value);
                            }
                            public void setCloseTime(int position, String value) {
                                SharedPreferences.Editor edit = prefs.edit();
                                // Stopping the countdown and cancelling the scheduled job first
                                // means a new choice replaces any running timer instead of running
                                // next to it.
                                countDownTimer.stop();
                                MusicEngine.getInstance().cancelJob(JobSchedulerService.CLOSE_TIMER_JOB);
                                final long closeTime = closeTimeOptions[position];
                                edit.putInt("timeCloseIndex", position);
                                // Off resets the label and writes -1 to both keys so onResume
                                // restarts nothing.
                                if (closeTime == -1) {
                                    countDownListener.onFinished();
                                    edit.putLong("timeCloseSystemTime", -1);
                                    edit.putLong("timeCloseCountDownTime", -1);
                                } else {
                                    // Otherwise the job, the on-screen countdown and the stored
                                    // duration all use the same delay; the start time comes from
                                    // elapsedRealtime, the same clock onResume compares against.
                                    MusicEngine.getInstance().scheduleJob(JobSchedulerService.CLOSE_TIMER_JOB, closeTime);
                                    countDownTimer.setDelay(closeTime);
                                    countDownTimer.start();
                                    edit.putLong("timeCloseSystemTime", SystemClock.elapsedRealtime());
                                    edit.putLong("timeCloseCountDownTime", closeTime);
                                }
                                // All preference edits go out in one apply, after the index and
                                // both timer keys are set.
                                edit.apply();
                                String state = MusicUtils.getSleepState();
                                Analytics.logEventWithParam("MU_031", "time-off", state);
                            }
                        });
                break;
            case R.id.update_check:
                int networkType = HeadsetUtils.getNetworkType(this);
                // A network type of -1 means no connection: a toast is shown and nothing is
                // checked or logged.
                if (networkType == -1) {
                    Toast.makeText(this, getString(R.string.feedback_no_network),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                MusicEngine.getInstance().showToast(getString(R.string.dialog_check_update_content));
                // The result is decided three seconds after the tap from the flag the startup
                // check set; with an update the store page opens, otherwise a no-update toast
                // shows.
                updateCheckView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (updateAvailable) {
                            openMarketScore();
                        } else {
                            MusicEngine.getInstance().showToast(getString(R.string.dialog_check_not_update_content));
                        }
                    }
                }, 3000);
                Analytics.logEvent("MU_059");
                break;
        }
    }

    /**
     * Opens this app's page through a market URI aimed only at the Play Store package; when no
     * activity handles it a toast says the store is missing, and any other failure is only logged.
     */
    private void openMarketScore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException notf) {
            Logger.debug(tag, "goGpScore exception1: " + notf);
            MusicEngine.getInstance().showToast(getString(R.string.not_install_googleplay));
        } catch (Exception ex) {
            Logger.error(tag, "goGpScore exception2: " + ex);
        }
    }

    /**
     * Queries MediaStore for the song ids matching the given selection and appends them to the
     * playback queue in one enqueue call. It returns without querying while the service isn't
     * bound, and does nothing for a null or empty cursor. Any failure, including a remote call
     * error, is printed and dropped, and the cursor is closed in finally on every path.
     */
    private void enqueueFilteredSongs(String filterSelection) {
        Cursor cursor = null;
        try {
            if (playbackService == null) {
                return;
            }
            cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicQueryUtils.SONG_ID_PROJECTION, filterSelection, null, null);

            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {
                // The array is sized to the row count, so each row read fills one slot.
                long list[] = new long[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    list[i++] = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                }
                playbackService.enqueue(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Keeps the first interface received; a later connection while one is held is ignored.
        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (playbackService != null) {
            playbackService = null;
        }
    }
}
