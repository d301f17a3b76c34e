/*
 * Runs the music app's home screen: once storage permission is granted it wires the category
 * entries, three summary cards (favorites, recently added, play history) and a grid of user
 * playlists, and keeps their counts current. Provider queries run off the main thread, either on
 * the dbHandler HandlerThread or on the engine's shared executor, and most results come back to
 * uiHandler as a message code that updates one view. A ContentObserver and two broadcast receivers
 * turn provider changes, playback broadcasts and media eject or scan events into those same codes.
 * Once the playback service binds, the launching intent (and later ones from onNewIntent) goes to
 * the db thread, where ACTION_VIEW audio URIs are resolved to MediaStore ids and played. The
 * bottom MusicPlayPanel, inflated on first window focus, mirrors the service state and opens the
 * playback screen with a shared-element transition.
 */
package com.lormetia.music.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.ossdk.dialog.TalpaOssdkWithEditBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicApplication;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.PlaylistGridAdapter;
import com.lormetia.music.ads.AdHelper;
import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.AlbumInfo;
import com.lormetia.music.model.AppVerInfo;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.ArtCache;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MaxLengthInputFilter;
import com.lormetia.music.utils.MusicPanelClickListener;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.UpdateChecker;
import com.lormetia.music.view.ADViewPager;
import com.lormetia.music.view.MusicPlayPanel;
import com.lormetia.music.view.RoundRectImageView;
import com.lormetia.music.view.UpdateDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The implemented interfaces let the activity act as its own binding callback, as the click and
 * grid-item listener, as the remote config fetch listener that triggers the update check, and as
 * the bottom panel's button listener.
 */
public class MainActivity extends BaseActivity implements ServiceConnection,
        View.OnClickListener, AdapterView.OnItemClickListener,
        FirebaseRemoteConfigHelper.OnConfigFetchListener,
        MusicPanelClickListener {
    /**
     * Static, so it is shared by every instance of this activity. It gates the count refresh in
     * onResume and the unregistering of the observer and receivers in onDestroy, and loadMediaData
     * sets it back to false when storage is full.
     */
    private static boolean hasStoragePermission = false;
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static int permissionRequestCode = 1;
    /**
     * Read once in onCreate; when true, loadMediaData shows a toast and finishes instead of
     * building the screen.
     */
    private boolean isDataSizeFull = false;
    /**
     * The counts below are written on worker threads and read on the main thread when uiHandler
     * renders them. favoriteCount holds the members of playlist 1 that still match a MediaStore
     * row.
     */
    private int favoriteCount = 0;
    /**
     * Songs added after the stored last_recent_add_time, capped at 300.
     */
    private int recentAddCount = 0;
    /**
     * Newest songs that pass the filter selection, at most 300.
     */
    private int recentAddTotalCount = 0;
    private int playHistoryCount = 0;
    /**
     * Copied from the adapter each time a playlist list arrives, and compared with the limit of 24
     * when the new-playlist entry is tapped.
     */
    private int playListCount = 0;
    private final int defaultState = 2;
    /**
     * Public and static; true between onPause and onResume. metaChangedReceiver reads it to choose
     * between a delayed and an immediate panel refresh.
     */
    public static boolean isPaused = false;
    /**
     * Blocks a second activity launch from a double tap until onResume clears it.
     */
    private boolean isLaunching = false;
    /**
     * Background thread and handler created once by initDbHandler. Codes: 1 full load, 2
     * recent-add counts, 3 favorite count, 6 history count, 7 playlists or one grid item, 8 a view
     * intent.
     */
    private HandlerThread dbThread;
    private Handler dbHandler;
    /**
     * Proxy for the bound playback service; null before onServiceConnected and after a disconnect,
     * so every use checks it first.
     */
    private IMediaPlaybackService playbackService;
    /**
     * Kept so onDestroy can unbind.
     */
    private MusicUtils.ServiceToken musicServiceToken;

    private GridView songGrid;
    private PlaylistGridAdapter playlistAdapter;
    /**
     * Last list built by loadPlaylists, set when uiHandler receives message 1.
     */
    private List<BaseMediaInfo> playListItems;
    // The MIME type of the view intent being handled, for a row inserted for its file.
    private String viewIntentType;
    /**
     * Fetched lazily from ArtCache when a grid item is reloaded, and cleared in onDestroy.
     */
    ArtCache artworkLoader;

    private View newPlayListView;
    private TextView folderEnterText;
    private TextView trackEnterText;
    private TextView artistEnterText;
    private View myFavoriteCard;
    private View recentAddCard;
    private View playHistoryCard;
    private TextView myFavoriteNum;
    private TextView recentAddNum;
    private TextView recentAddTotal;
    private TextView playHistoryNum;
    private ImageView settingsIcon;

    /**
     * Inflated from viewStub on the first window focus and kept GONE until the service connects.
     */
    private MusicPlayPanel playPanel;
    private ViewStub viewStub;
    private ADViewPager adViewPager;

    private TalpaOssdkWithEditBottomDialog newPlayListDialog;
    private UpdateDialog updateDialog;

    /**
     * Main-thread handler. Codes: 1 new playlist list, 2 recent-add labels, 3 favorite label, 4
     * current track and button, 5 button only, 6 history label, 9 unsupported-file toast, 10
     * reload after a media mount event. Views are null-checked because the messages can arrive
     * before loadMediaData has found them.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (playlistAdapter != null) {
                        // The list that loadPlaylists built goes to the adapter here, where the
                        // grid is told of it.
                        playListItems = (List<BaseMediaInfo>) msg.obj;
                        playlistAdapter.setData(playListItems);
                        playListCount = playlistAdapter.getCount();
                        playlistAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // The "new" badge is hidden when no song is newer than the stored time, while
                    // the total label is still updated.
                    if (recentAddNum != null) {
                        if (recentAddCount > 0) {
                            recentAddNum.setText(getResources().getString(
                                    R.string.main_list_recent_num, recentAddCount));
                            recentAddNum.setVisibility(View.VISIBLE);
                        } else {
                            recentAddNum.setVisibility(View.GONE);
                        }
                    }
                    if (recentAddTotal != null) {
                        recentAddTotal.setText(getResources().getString(
                                R.string.main_list_num, recentAddTotalCount));
                    }
                    break;
                case 3:
                    if (myFavoriteNum != null) {
                        myFavoriteNum.setText(getResources().getString(
                                R.string.main_list_num, favoriteCount));
                    }
                    break;
                case 4:
                    // Both the service and the panel must exist; the panel is inflated on first
                    // focus and the service binds asynchronously, so either may still be missing.
                    if (playbackService != null && playPanel != null) {
                        playPanel.refreshCurrentTrack(playbackService);
                        playPanel.setPauseBtnImg(playbackService);
                    }
                    break;
                case 5:
                    if (playbackService != null && playPanel != null) {
                        playPanel.setPauseBtnImg(playbackService);
                    }
                    break;
                case 6:
                    if (playHistoryNum != null) {
                        playHistoryNum.setText(getResources().getString(
                                R.string.main_list_num, playHistoryCount));
                    }
                    break;
                // Posted by handleViewIntent, which runs on the db thread, so the toast is raised
                // here on the main thread.
                case 9:
                    MusicEngine.getInstance().showToast(getResources().getString(R.string.toast_main_no_support_data));
                    break;
                // Posted after a media eject or scanner-finished event. It reloads the playlists
                // (7 with no id), recent-add counts and history, but not the favorite count.
                case 10:
                    sendDbMessage(7);
                    sendDbMessage(2);
                    sendDbMessage(6);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Built with uiHandler, so onChange runs on the main thread and only queues db messages.
     * Checks run in order: the playlist table itself, then any URI under the member table, then
     * the song table, then recently played.
     */
    private ContentObserver mediaObserver = new ContentObserver(uiHandler) {
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.compareTo(MusicQueryUtils.PLAYLIST_URI) == 0) {
                sendDbMessage(7);
            } else if (uri.toString().startsWith(MusicQueryUtils.PLAYLIST_MEMBERS_URI.toString())) {
                // Stays -1 unless the last path segment is all digits, and sendMessageWithId drops
                // negative ids. A member URI ending in 5 yields message 7 carrying 5, which
                // reloads that grid item's artwork.
                long listId = -1;
                try {
                    String segment = uri.getLastPathSegment();
                    Logger.d("MainActivity", "playlist map get uri change: " + uri
                            + " : " + listId + " : " + TextUtils.isDigitsOnly(segment));
                    if (!TextUtils.isEmpty(segment) && TextUtils.isDigitsOnly(segment)) {
                        listId = Long.valueOf(uri.getLastPathSegment());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                sendMessageWithId(7, listId);
            } else if (uri.compareTo(MusicQueryUtils.SONG_URI) == 0) {
                // A song change can alter the recent-add counts, playlist art and the history
                // count, so all three are queued.
                sendDbMessage(2);
                sendDbMessage(7);
                sendDbMessage(6);
            } else if (uri.compareTo(MusicQueryUtils.RECENT_PLAYED_URI) == 0) {
                sendDbMessage(6);
            }
            super.onChange(selfChange, uri);
        }
    };

    /**
     * Consecutive META_CHANGED broadcasts are coalesced: a pending message 4 is removed before a
     * new one is posted. While visible the refresh waits 500 ms, so three track changes within
     * that window lead to one panel update; while paused it is sent at once.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (MediaPlaybackService.META_CHANGED.equals(action)) {
                    if (uiHandler.hasMessages(4)) {
                        uiHandler.removeMessages(4);
                    }
                    if (!isPaused) {
                        uiHandler.sendEmptyMessageDelayed(4, 500);
                    } else {
                        uiHandler.sendEmptyMessage(4);
                    }
                }
                if (MediaPlaybackService.PLAYSTATE_CHANGED.equals(action)) {
                    uiHandler.sendEmptyMessage(5);
                }
            }
        }
    };
    /**
     * The filter matches only file-scheme data, and the event must carry a non-empty path. The
     * refresh is debounced: each new event replaces a pending message 10 and restarts the 500 ms
     * wait.
     */
    private BroadcastReceiver mediaMountReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("MainActivity", "on UmountReceiver: " + action);
            if ((Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
                    && !TextUtils.isEmpty(intent.getData().getPath())) {
                if (uiHandler.hasMessages(10)) {
                    uiHandler.removeMessages(10);
                }
                uiHandler.sendEmptyMessageDelayed(10, 500);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        isDataSizeFull = MusicUtils.isDataSizeFull();
        Logger.d("MainActivity", "oncrtea isDataSizeFull: " + isDataSizeFull);
        setupSharedTransitions();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            hasStoragePermission = false;
        } else {
            hasStoragePermission = true;
            loadMediaData();
        }

        setViewShadow(R.id.my_favorite_icon, R.drawable.album_img_red);
        setViewShadow(R.id.history_icon, R.drawable.album_img_green);
        setViewShadow(R.id.recent_add_icon, R.drawable.album_img_blue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isLaunching here lets the next card or panel tap start an activity again after
        // returning.
        isPaused = false;
        isLaunching = false;
        if (hasStoragePermission) {
            refreshAllCounts();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 权限申请成功
                hasStoragePermission = true;
                loadMediaData();
                Logger.d("MainActivity", "request write permission success");
            } else { // 权限申请失败
                finish();
                Logger.d("MainActivity", "request write permission fail");
            }
        }
    }

    /**
     * Builds the screen after the permission is granted: it starts analytics and, with a network,
     * the remote config fetch; then it either finishes on full storage or finds the views, starts
     * the db thread and registers both receivers. The content observers are registered separately,
     * on first window focus.
     */
    private void loadMediaData() {
        try {
            Analytics.init(MusicApplication.instance);
            // Remote config fetch and delayed init run only when there is a network connection. Both
            // are wrapped so that a failure there never stops the media data from loading.
            if (HeadsetUtils.getNetworkType(this) != -1) {
                FirebaseRemoteConfigHelper.fetch(this);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.delayedInit();
                    }
                }, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isDataSizeFull) {
            // Clearing the flag here also makes onDestroy skip unregistering the receivers, which
            // are not registered on this path.
            hasStoragePermission = false;
            MusicEngine.getInstance().showToast(getResources().getString(R.string.toast_main_no_available_data_size));
            finish();
        } else {
            // The counts are reset before initDbHandler queues message 1, which recomputes them.
            favoriteCount = 0;
            recentAddCount = 0;
            recentAddTotalCount = 0;
            initDbHandler();
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            artistEnterText = findViewById(R.id.main_artist_enter);
            trackEnterText = findViewById(R.id.main_track_enter);
            folderEnterText = findViewById(R.id.main_folder_enter);
            myFavoriteCard = findViewById(R.id.main_my_favorite_card);
            newPlayListView = findViewById(R.id.new_play_list);
            playHistoryCard = findViewById(R.id.main_play_history_card);
            recentAddCard = findViewById(R.id.main_recent_add_card);
            myFavoriteNum = findViewById(R.id.my_favorite_num);
            recentAddNum = findViewById(R.id.recent_add_num);
            recentAddTotal = findViewById(R.id.recent_add_num_total);
            playHistoryNum = findViewById(R.id.play_history_num);
            songGrid = findViewById(R.id.song_grid);
            settingsIcon = findViewById(R.id.main_settings);
            playlistAdapter = new PlaylistGridAdapter(this);
            songGrid.setAdapter(playlistAdapter);
            songGrid.setOnItemClickListener(this);
            artistEnterText.setOnClickListener(this);
            trackEnterText.setOnClickListener(this);
            folderEnterText.setOnClickListener(this);
            newPlayListView.setOnClickListener(this);
            playHistoryCard.setOnClickListener(this);
            myFavoriteCard.setOnClickListener(this);
            recentAddCard.setOnClickListener(this);
            settingsIcon.setOnClickListener(this);
            View searchEdit = findViewById(R.id.search_edit);
            searchEdit.setOnClickListener(this);
            searchEdit.requestFocus();
            IntentFilter playbackFilter = new IntentFilter();
            playbackFilter.addAction(MediaPlaybackService.META_CHANGED);
            playbackFilter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
            registerReceiver(metaChangedReceiver, playbackFilter);
            IntentFilter mountFilter = new IntentFilter();
            mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mountFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Mount and scanner broadcasts carry a file URI, and an IntentFilter without a data
            // scheme does not match intents that have data.
            mountFilter.addDataScheme("file");
            registerReceiver(mediaMountReceiver, mountFilter);
            // touchAlphaListener returns false, so these views still get their click events.
            myFavoriteCard.setOnTouchListener(touchAlphaListener);
            playHistoryCard.setOnTouchListener(touchAlphaListener);
            recentAddCard.setOnTouchListener(touchAlphaListener);
            newPlayListView.setOnTouchListener(touchAlphaListener);
        }
    }

    /**
     * Makes the panel inflation and the observer registration in onWindowFocusChanged run only on
     * the first focus gain.
     */
    boolean isFirstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFirstFocus) {
            isFirstFocus = false;
            if (playPanel == null) {
                viewStub = findViewById(R.id.music_play_bottom_panel_viewstub);
                playPanel = (MusicPlayPanel) viewStub.inflate();
                playPanel.setBottomListener(this);
                playPanel.setVisibility(View.GONE);
            }
            ContentResolver resolver = getContentResolver();
            resolver.registerContentObserver(MusicQueryUtils.PLAYLIST_URI, true,
                    mediaObserver);
            resolver.registerContentObserver(MusicQueryUtils.PLAYLIST_MEMBERS_URI, true,
                    mediaObserver);
            resolver.registerContentObserver(MusicQueryUtils.SONG_URI, true,
                    mediaObserver);
            resolver.registerContentObserver(MusicQueryUtils.RECENT_PLAYED_URI, true,
                    mediaObserver);
        }
        // Binding is tried again on each focus gain while no service is connected, which covers a
        // bind that has not finished and a disconnect.
        if (hasFocus && playbackService == null) {
            musicServiceToken = MusicUtils.bindToService(this, this);
        }
    }

    /**
     * The shared-element enter transition is reused as the reenter transition, with
     * transitionListener attached so the panel is hidden while it runs. Failures are caught so
     * that a window without transitions does not stop onCreate.
     */
    private void setupSharedTransitions() {
        getWindow().setAllowReturnTransitionOverlap(true);
        getWindow().setAllowEnterTransitionOverlap(true);
        try {
            Transition returnTrans = getWindow().getSharedElementEnterTransition();
            if (returnTrans != null) {
                returnTrans.addListener(transitionListener);
                getWindow().setReenterTransition(returnTrans);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d("MainActivity", "onNewIntent: " + (playbackService != null) + " : "
                + (intent != null));
        if (playbackService != null && intent != null) {
            if (dbHandler != null) {
                if (!dbHandler.hasMessages(8)) {
                    Message msg = dbHandler.obtainMessage(8);
                    msg.obj = intent;
                    dbHandler.sendMessage(msg);
                }
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Favorite, recent-add and history counts are always queued. Playlists are reloaded only once
     * the grid has rows, and the panel is refreshed unless a refresh is already pending.
     */
    private void refreshAllCounts() {
        sendDbMessage(3);
        sendDbMessage(2);
        sendDbMessage(6);
        if (playlistAdapter != null && playlistAdapter.getCount() > 0) {
            sendDbMessage(7);
        }
        if (!uiHandler.hasMessages(4)) {
            uiHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Safe to call more than once: the thread and handler are created only when missing, while
     * message 1 is queued on every call. Work for codes 2, 3 and 7 is passed on again to the
     * shared executor by the methods they call.
     */
    private void initDbHandler() {
        if (dbThread == null) {
            dbThread = new HandlerThread("music_db_thread");
            dbThread.start();
        }
        if (dbHandler == null) {
            dbHandler = new Handler(dbThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            loadPlaylists();
                            refreshRecentAddCount();
                            refreshHistoryCount();
                            break;
                        case 2:
                            refreshRecentAddCount();
                            break;
                        case 6:
                            refreshHistoryCount();
                            break;
                        case 3:
                            refreshFavoriteCount();
                            break;
                        case 7:
                            // Inside the anonymous Handler, this refers to the handler, so the
                            // lock serialises message 7 work on that object.
                            synchronized (this) {
                                if (msg.obj != null) {
                                    long id = (long) msg.obj;
                                    refreshGridItem(id);
                                } else {
                                    loadPlaylists();
                                }
                            }
                            break;
                        case 8:
                            if (msg.obj != null && msg.obj instanceof Intent) {
                                Intent intent = (Intent) msg.obj;
                                handleViewIntent(intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        dbHandler.sendEmptyMessage(1);
    }

    /**
     * Deduplicates by code: a code already waiting in the queue is not added again. It does
     * nothing before initDbHandler has run or after onDestroy has cleared dbHandler.
     */
    private void sendDbMessage(int what) {
        if (dbHandler != null && !dbHandler.hasMessages(what)) {
            dbHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Negative ids are dropped. Id 1 is the favorites playlist (refreshFavoriteCount queries
     * playlist_id=1), so it refreshes the favorite count instead of grid art: id 1 sends message
     * 3, and id 12 sends message 7 carrying 12. Any pending message 7, with or without an id,
     * makes this one be dropped.
     */
    private void sendMessageWithId(int what, long id) {
        if (dbHandler != null && !dbHandler.hasMessages(what) && id >= 0) {
            if (id == 1L) {
                sendDbMessage(3);
            } else {
                Message msg = dbHandler.obtainMessage();
                msg.what = what;
                msg.obj = id;
                dbHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (dbThread != null) {
            dbThread.quitSafely();
        }
        if (musicServiceToken != null) {
            MusicUtils.unbindFromService(musicServiceToken);
            playbackService = null;
        }
        if (MainActivity.hasStoragePermission) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
            unregisterReceiver(metaChangedReceiver);
            unregisterReceiver(mediaMountReceiver);
        }
        // When no loader was fetched, the cache is fetched only to clear it, and only if the grid
        // had rows.
        if (artworkLoader == null) {
            if (playlistAdapter != null && playlistAdapter.getCount() > 0) {
                artworkLoader = ArtCache.getInstance();
                artworkLoader.clearMemoryCache();
            }
        } else {
            artworkLoader.clearMemoryCache();
        }
        if (playPanel != null) {
            playPanel.releaseResources();
        }

        super.onDestroy();

        // Both handlers are emptied and nulled after super.onDestroy. The executor tasks in
        // refreshFavoriteCount and refreshRecentAddCount check uiHandler for null before posting.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (dbHandler != null) {
            dbHandler.removeCallbacksAndMessages(null);
            dbHandler = null;
        }
        try {
            Transition returnTrans = getWindow().getSharedElementEnterTransition();
            if (returnTrans != null) {
                returnTrans.removeListener(transitionListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        transitionListener = null;
        if (adViewPager != null) {
            adViewPager.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_artist_enter:
            case R.id.main_track_enter:
            case R.id.main_folder_enter:
                // Starts at 3 so that the folder entry, which neither branch below matches, keeps
                // that value.
                int listType = 3;
                if (v.getId() == R.id.main_artist_enter) {
                    listType = 0;
                } else if (v.getId() == R.id.main_track_enter) {
                    listType = 1;
                }
                Intent intent = new Intent(this, MusicCommonActivity.class);
                intent.putExtra("type", listType);
                startActivity(intent);
                if (v.getId() == R.id.main_folder_enter) {
                    Analytics.logEvent(this, "MU_004");
                } else if (v.getId() == R.id.main_artist_enter) {
                    Analytics.logEvent(this, "MU_035");
                } else if (v.getId() == R.id.main_track_enter) {
                    Analytics.logEvent(this, "MU_034");
                }
                break;
            case R.id.main_my_favorite_card:
                openSongListFromCard(-1, 1L,
                        1,
                        myFavoriteCard.findViewById(R.id.my_favorite_icon));
                Analytics.logEvent(this, "MU_036");
                break;
            case R.id.main_recent_add_card:
                openSongListFromCard(-1, -6L,
                        2,
                        recentAddCard.findViewById(R.id.recent_add_icon));
                Analytics.logEvent(this, "MU_037");
                break;
            case R.id.main_play_history_card:
                openSongListFromCard(-1, -2L, 3,
                        playHistoryCard.findViewById(R.id.history_icon));
                Analytics.logEvent(this, "MU_038");
                break;
            case R.id.new_play_list:
                // New playlists are refused once the grid holds 24 user playlists. playListCount
                // is updated when the list that loadPlaylists built reaches the adapter.
                if (playListCount < 24) {
                    showNewPlayListDialog();
                } else {
                    MusicEngine.getInstance().showToast(getResources().getString(R.string.toast_over_play_num));
                }
                break;
            case R.id.search_edit:
                startActivity(new Intent(this, SearchActivity.class));
                Analytics.logEvent(this, "MU_001");
                Analytics.logEvent(this, "MU_033");
                break;
            case R.id.main_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                Analytics.logEvent(this, "MU_032");
                break;
        }
    }

    /**
     * The first launch from this screen also runs the one-time ad initialisation. Only type 5, the
     * playback screen, launches with a scene transition; other types use a plain startActivity. A
     * second call before onResume clears isLaunching starts nothing.
     */
    private synchronized void startSharedTransition(Intent intent, int type, @NonNull Pair sharedElement) {
        if (!isInitialized) {
            AdHelper.initAds();
            isInitialized = true;
        }
        if (!isLaunching) {
            isLaunching = true;
            if (5 == type) {
                try {
                    startActivity(intent,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedElement).toBundle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                findViewById(android.R.id.statusBarBackground);
                startActivity(intent);
            }
        }
    }

    /**
     * Queries run on the shared executor. Only rows with delete_able = 1 are shown, and each row's
     * _id goes into timestamp and its title into artistName. A new list is built on the executor
     * and sent with message 1, so the main thread hands it to the adapter and notifies it.
     */
    private synchronized void loadPlaylists() {
        MusicEngine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<BaseMediaInfo> items = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(
                            MusicQueryUtils.PLAYLIST_URI,
                            null,
                            "delete_able= 1", null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            AlbumInfo playlist = new AlbumInfo();
                            playlist.timestamp = cursor.getLong(cursor
                                    .getColumnIndex("_id"));
                            playlist.artistName = cursor.getString(cursor
                                    .getColumnIndex("title"));
                            // contains uses AlbumInfo's equals, so a row equal to one already
                            // added is skipped.
                            if (!items.contains(playlist)) {
                                items.add(playlist);
                            }
                        }
                    }
                    // The favorite card count is refreshed with every playlist load, since message
                    // 1 and a plain message 7 both pass through here.
                    refreshFavoriteCount();
                    uiHandler.obtainMessage(1, items).sendToTarget();
                } catch (Exception e) {
                    Logger.d("MainActivity", "query play list fail");
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Runs on the db thread for message 7 with an id. The grid view is found by its tag, compared
     * as the boxed Long id. Only a RoundRectImageView match has its artwork reloaded, with the id
     * passed as both load arguments.
     */
    private void refreshGridItem(long id) {
        Logger.d("MainActivity", "refreshChangeGrid: " + id + " : " + (songGrid != null)
                + " : " + (songGrid.findViewWithTag(id) != null));
        if (songGrid != null && songGrid.findViewWithTag(id) != null) {
            if (songGrid.findViewWithTag(id) instanceof RoundRectImageView) {
                RoundRectImageView imageView = songGrid
                        .findViewWithTag(id);
                if (artworkLoader == null) {
                    artworkLoader = ArtCache.getInstance();
                }
                artworkLoader.loadImage(imageView, id, id);
            }
        }
    }

    /**
     * Counts in two queries on the executor: first the audio ids of playlist 1's members, then how
     * many of those ids still match a MediaStore row that passes the filter selection. Members 4,
     * 9 and 15 give "_id IN (4,9,15 )"; if song 9 was deleted the count is 2. Message 3 is posted
     * in the outer finally, so the label updates even after a failure.
     */
    private void refreshFavoriteCount() {
        MusicEngine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ContentResolver resolver = getContentResolver();
                    cursor = resolver
                            .query(MusicQueryUtils.PLAYLIST_MEMBERS_URI,
                                    MusicQueryUtils.PLAYLIST_MAP_PROJECTION,
                                    "playlist_id=1",
                                    null,
                                    null);
                    StringBuilder idList = new StringBuilder();
                    if (cursor != null && cursor.getCount() > 0) {
                        int num = cursor.getCount();
                        int count = 0;
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(cursor
                                    .getColumnIndexOrThrow("audio_id"));
                            idList.append(id);
                            // A comma follows every id but the last: with three rows, commas are
                            // added after the first and second.
                            if (count < num - 1) {
                                idList.append(',');
                            }
                            count++;
                        }
                        String whereClause = MusicQueryUtils.buildFilterSelection(false);
                        if (!TextUtils.isEmpty(whereClause)) {
                            whereClause = whereClause + " AND _id IN (" + idList.toString() + " )";
                        } else {
                            whereClause = "_id IN (" + idList.toString() + " )";
                        }
                        Cursor favoriteCursor = null;
                        try {
                            favoriteCursor = getContentResolver()
                                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                            , MusicQueryUtils.SONG_ID_PROJECTION, whereClause, null, null, null);
                            if (favoriteCursor != null && favoriteCursor.getCount() > 0) {
                                favoriteCount = favoriteCursor.getCount();
                            } else {
                                favoriteCount = 0;
                            }
                            if (favoriteCursor != null) {
                                favoriteCursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (favoriteCursor != null && !favoriteCursor.isClosed()) {
                                favoriteCursor.close();
                            }
                        }
                    } else {
                        favoriteCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    favoriteCount = 0;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (uiHandler != null && !uiHandler.hasMessages(3)) {
                        uiHandler.sendEmptyMessage(3);
                    }
                }
            }
        });
    }

    /**
     * Two queries on the executor. The first counts songs added after the stored time, which
     * defaults to 0 and so counts every song, capped at 300. The second counts the newest songs,
     * with LIMIT 300 carried in the sort order. With 450 songs and 20 newer than the stored time,
     * the counts are 20 and 300. Message 2 is posted only after the second query.
     */
    private void refreshRecentAddCount() {
        MusicEngine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long lastRefreshTime = MusicEngine.getInstance().getPreferences().getLong("last_recent_add_time", 0);
                String selection = MusicQueryUtils.buildFilterSelection(false);
                if (!TextUtils.isEmpty(selection)) {
                    selection = selection + " AND date_added > " + lastRefreshTime;
                } else {
                    selection = "date_added > " + lastRefreshTime;
                }
                Cursor cursor = null;
                try {
                    cursor = getApplicationContext().getContentResolver()
                            .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MusicQueryUtils.SONG_PROJECTION,
                                    selection, null, null);
                    if (cursor != null) {
                        recentAddCount = cursor.getCount();
                        if (recentAddCount > 300) {
                            recentAddCount = 300;
                        }
                    } else {
                        recentAddCount = 0;
                    }
                } catch (Exception e) {
                    // A failure here leaves the previous recentAddCount in place rather than
                    // resetting it.
                    Logger.e("MainActivity", "refreshRecentAdd exception");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                selection = MusicQueryUtils.buildFilterSelection(false);
                try {
                    cursor = getApplicationContext().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MusicQueryUtils.SONG_PROJECTION,
                            TextUtils.isEmpty(selection) ? null : selection, null,
                            "date_added DESC LIMIT 300");
                    if (cursor != null) {
                        recentAddTotalCount = cursor.getCount();
                    } else {
                        recentAddTotalCount = 0;
                    }
                } catch (Exception e) {
                    Logger.e("MainActivity", "refreshRecentAdd total exception");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(2);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other count methods this runs directly on the calling thread, which is the db
     * thread for messages 1 and 6. Like refreshFavoriteCount, it turns the recently played ids
     * into an IN clause against MediaStore so that missing or filtered songs are not counted.
     * Message 6 is sent only on success.
     */
    private void refreshHistoryCount() {
        Cursor cursor = null;
        try {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            cursor = resolver.query(MusicQueryUtils.RECENT_PLAYED_URI, null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                StringBuilder idList = new StringBuilder();
                int num = cursor.getCount();
                int count = 0;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id"));
                    idList.append(id);
                    if (count < num - 1) {
                        idList.append(',');
                    }
                    count++;
                }
                String whereClause = MusicQueryUtils.buildFilterSelection(false);
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause = "_id IN (" + idList.toString()
                            + ") AND " + whereClause;
                } else {
                    whereClause = "_id IN (" + idList.toString() + ")";
                }
                // The first cursor is closed before the variable is reused, so the finally block
                // closes only the second.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        , MusicQueryUtils.SONG_ID_PROJECTION, whereClause, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    playHistoryCount = cursor.getCount();
                } else {
                    playHistoryCount = 0;
                }
            } else {
                playHistoryCount = 0;
            }
            uiHandler.sendEmptyMessage(6);
        } catch (Exception e) {
            Logger.d("MainActivity", "refresh history num fail");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * On confirm the keyboard is hidden and a blank or all-space name is ignored. Otherwise the
     * trimmed name passes through makePlaylistName, the playlist is created, and the last segment
     * of the returned URI is parsed as the new id for MultiSelectActivity. A null URI shows the
     * failure toast.
     */
    private void showNewPlayListDialog() {
        newPlayListDialog = TalpaOssdkWithEditBottomDialog.showDialog(this, null, getResources().getString(R.string.add_song_list_hint),
                getResources().getString(R.string.add_new_song_list),
                getResources().getString(android.R.string.cancel),
                getResources().getString(android.R.string.ok), null,
                new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        String name = newPlayListDialog.getEditText().getText().toString();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newPlayListDialog.getEditText().getWindowToken(), 0);
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                            name = name.trim();
                            name = MusicUtils.makePlaylistName(MainActivity.this, name);
                            Uri uri = MusicUtils.createPlaylist(MainActivity.this, name);
                            if (uri != null) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, MultiSelectActivity.class);
                                intent.putExtra("title", name);
                                intent.putExtra("playlist_id", Long.valueOf(uri.getLastPathSegment()));
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        // The input filter caps the name at Constants.defaultLimit.
        newPlayListDialog.getEditText().setFilters(new InputFilter[]{new MaxLengthInputFilter(this, Constants.defaultLimit)});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlbumInfo info = (AlbumInfo) playlistAdapter.getItem(position);
        if (info != null) {
            View albumView = view.findViewById(R.id.playlist_album);
            openSongList(MusicUtils.getPlaylistImageResId((int) info.timestamp, true)
                    , info.timestamp, 4, info.artistName,
                    albumView == null ? view : albumView);
            Analytics.logEvent(this, "MU_039");
        }
    }

    private void openSongListFromCard(int resId, long listId, int type, View view) {
        openSongList(resId, listId, type, null, view);
    }

    /**
     * The image resource and playlist name extras are written only for type 4, the user playlist;
     * id and shared_name are always written.
     */
    private void openSongList(int resId, long listId, int type, String listName, View view) {
        Intent intent = new Intent();
        intent.setClass(this, SongListActivity.class);
        Bundle bundle = new Bundle();
        if (type == 4) {
            bundle.putInt("image_res_id", resId);
            bundle.putString("play_list_name", listName);
        }
        bundle.putLong("id", listId);
        bundle.putInt("shared_name", type);
        intent.putExtras(bundle);
        startSharedTransition(intent, type, createSharedElementPair(type, view));
    }

    /**
     * Types 1 to 4 share the list image under one transition name, and type 5 shares the bottom
     * panel under another. Any other type returns null.
     */
    private Pair createSharedElementPair(int type, View view) {
        Pair pair = null;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                pair = new Pair<>(view, getResources().getString(R.string.share_img_str));
                break;
            case 5:
                pair = new Pair<>(view, getResources().getString(R.string.share_bottom_str));
                break;
        }
        return pair;
    }


    /**
     * Plays the MediaStore row whose _data equals dataPath, using list id -7. When there is no
     * row, one is inserted from the file name and the lookup runs once more, with no name, so a
     * row still missing then is not inserted again.
     */
    private boolean tryOpenExternalFile(String dataPath, String fileName) {
        Logger.d("MainActivity", "get external path: " + dataPath);
        Cursor defaultUriCursor = null;
        try {
            defaultUriCursor = getApplicationContext().getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"},
                            "_data = ?"
                            , new String[]{dataPath}, null);
            Logger.d("MainActivity", "on intent dataPath cursor: " + (defaultUriCursor != null ? defaultUriCursor.getCount() : null));
            if (defaultUriCursor != null && defaultUriCursor.getCount() > 0) {
                defaultUriCursor.moveToFirst();
                long _id = defaultUriCursor.getLong(defaultUriCursor.getColumnIndexOrThrow("_id"));
                Logger.d("MainActivity", "get external id: " + _id);
                // A row whose id is not positive is treated as not playable.
                if (_id > 0) {
                    MusicUtils.playAll(getApplicationContext(),
                            new long[]{_id}, 0, false, -7L);
                    return true;
                } else {
                    return false;
                }
            } else if (fileName != null) {
                if (fileName.contains(".")) {
                    // Only the last extension is removed, so "Artist - Song.mp3" becomes "Artist -
                    // Song" before the row is inserted.
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                }
                insertExternalSong(dataPath, fileName);
                // The second call passes a null name, so the insert branch cannot run again and at
                // most one row is inserted per request.
                return tryOpenExternalFile(dataPath, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (defaultUriCursor != null && !defaultUriCursor.isClosed()) {
                defaultUriCursor.close();
            }
        }
        return false;
    }

    /**
     * The name is split on '-': the last piece becomes the title and album, and with two or more
     * pieces the second-last becomes the artist. "Artist - Song" gives title "Song" and artist
     * "Artist"; a name without '-' keeps the default artist string. Message 2 is then queued
     * directly, without the dedup check, to refresh the recent-add counts.
     */
    private void insertExternalSong(String dataPath, String fileName) {
        String[] parts = fileName.split("-");
        String artist = getApplication().getResources().getString(R.string.unknow_artist);
        String title = getApplication().getResources().getString(R.string.unknow_album);
        // Only the last two pieces are read: "A-B-C" gives title "C" and artist "B", and "A" is
        // ignored.
        for (int i = 0; i < parts.length; i++) {
            if (i == 0) {
                title = parts[parts.length - 1].trim();
            } else if (i == 1) {
                artist = parts[parts.length - 2].trim();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, title);
        values.put(MediaStore.Audio.AudioColumns.TITLE, title);
        // The MIME type comes from the intent being handled.
        values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, viewIntentType);
        values.put(MediaStore.Audio.AudioColumns.DATA, dataPath);
        getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        dbHandler.sendEmptyMessage(2);
    }

    private void handleViewIntent(Intent intent) {
        if (intent != null) {
            // Stored first so insertExternalSong can write this MIME type into any row it adds for
            // the file.
            viewIntentType = intent.getType();
            boolean unsupported = true;
            String action = intent.getAction();
            Logger.d("MainActivity", "getIntent action : " + action + " : " +
                    intent.getDataString() + " : " + intent.getType());
            if ((!TextUtils.isEmpty(intent.getDataString()) || !TextUtils.isEmpty(intent.getType()))
                    && Intent.ACTION_VIEW.equals(action)) {
                if (intent.getType() != null &&
                        (intent.getType().startsWith("audio/")
                                || intent.getType().startsWith("application/"))) {
                    Uri uri = intent.getData();
                    String dataPath = intent.getDataString();
                    Logger.d("MainActivity", "on intent uri: "
                            + (uri != null ? uri.getAuthority() : null));
                    if (uri != null && uri.getAuthority()
                            .equals(MediaStore.AUTHORITY)) {
                        String lastPath = uri.getLastPathSegment();
                        // A MediaStore URI with a numeric last segment is played by that id
                        // directly, without a path lookup.
                        if (TextUtils.isDigitsOnly(lastPath)) {
                            long audioId = Long.valueOf(lastPath);
                            Logger.d("MainActivity", "lastpath: " + audioId);
                            MusicUtils.playAll(getApplicationContext(),
                                    new long[]{audioId}, 0, false, -7L);
                            unsupported = false;
                        }
                    } else if (!TextUtils.isEmpty(dataPath)
                            && dataPath.startsWith("file://")) {
                        String path = Uri.decode(dataPath).substring("file://".length());
                        Logger.d("MainActivity", "get external on intent dataPath: " + path);
                        try {
                            if (tryOpenExternalFile(path, path.substring(path.lastIndexOf("/") + 1))) {
                                unsupported = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(dataPath)
                            && dataPath.contains(".fileprovider")) {
                        try {
                            String path = Uri.decode(dataPath);
                            Logger.d("MainActivity", "get external fileprovider: " + path);
                            final String ROOT = "/root";
                            int pathStart = path.indexOf(ROOT);
                            if (pathStart >= 0) {
                                // Everything after "/root" is taken as the absolute path, so
                                // ".../root/x/song.mp3" becomes "/x/song.mp3".
                                String finalMedia = path.substring(pathStart + ROOT.length());
                                Logger.d("MainActivity", "get external fileprovider media: " + finalMedia);
                                if (tryOpenExternalFile(finalMedia,
                                        finalMedia.substring(finalMedia.lastIndexOf("/") + 1))) {
                                    unsupported = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(dataPath)
                            && dataPath.startsWith("content://")) {
                        try {
                            String path = Uri.decode(dataPath);
                            String finalMedia;
                            Logger.d("MainActivity", "get external onIntent Path: " + path);
                            final String externalFilesPath = "/external_files/";
                            if (path.contains(externalFilesPath)) {
                                // The part from "/external_files/" on is kept and that marker is
                                // replaced by the primary storage root, so
                                // ".../external_files/Music/s.mp3" becomes
                                // "/storage/emulated/0/Music/s.mp3".
                                finalMedia = path.substring(path.indexOf(externalFilesPath)).replace(externalFilesPath, "/storage/emulated/0/");
                                if (tryOpenExternalFile(finalMedia,
                                        finalMedia.substring(finalMedia.lastIndexOf("/") + 1))) {
                                    unsupported = false;
                                }
                            } else if (path.contains("content://com.android.externalstorage")
                                    && path.contains(":")) {
                                // A decoded document id such as "...primary:Music/s.mp3" splits on
                                // ':' into three pieces (the scheme, the rest up to the volume,
                                // and the relative path), so the third piece "Music/s.mp3" is
                                // joined to the storage root.
                                String[] strings = path.split(":");
                                if (strings.length >= 3) {
                                    finalMedia = "/storage/emulated/0/" + strings[2];
                                    if (tryOpenExternalFile(finalMedia,
                                            finalMedia.substring(finalMedia.lastIndexOf("/") + 1))) {
                                        unsupported = false;
                                    }
                                } else {
                                    // With fewer pieces there is no path, and this branch also
                                    // clears unsupported, so no toast is shown.
                                    unsupported = false;
                                }
                            } else if (path.contains("/storage/emulated/")) {
                                // The path is taken from "/storage/emulated/" on, dropping
                                // whatever precedes it in the URI.
                                finalMedia = path.substring(path.indexOf("/storage/emulated/"));
                                if (tryOpenExternalFile(finalMedia,
                                        finalMedia.substring(finalMedia.lastIndexOf("/") + 1))) {
                                    unsupported = false;
                                }
                            } else if (path.contains("/root_files/")) {
                                // keeps the slash that ends "/root_files/"
                                finalMedia = path.substring(path.indexOf("/root_files/") + 11);
                                if (tryOpenExternalFile(finalMedia,
                                        finalMedia.substring(finalMedia.lastIndexOf("/") + 1))) {
                                    unsupported = false;
                                }
                            } else if (path.contains("/mms/part/")) {
                                // The part id is the text after "/mms/part/". Its "cl" column
                                // gives a file name, cut at the first '.', and the first song
                                // whose title matches is played; the return skips the toast. When
                                // nothing matches, the method falls through to the toast.
                                String partID = path.substring(path.indexOf("/mms/part/") + "/mms/part/".length());
                                Cursor mmsCursor = getContentResolver().query(Uri.parse("content://mms/part")
                                        , null, "_id=?", new String[]{partID}, null);
                                try {
                                    if (mmsCursor.moveToFirst()) {
                                        String title = mmsCursor.getString(mmsCursor.getColumnIndex("cl"));
                                        mmsCursor.close();
                                        if (!TextUtils.isEmpty(title) && title.contains(".")) {
                                            title = title.substring(0, title.indexOf("."));
                                            ArrayList<MusicItem> songList = MusicQueryUtils.querySongsByTitle(this, title);
                                            if (songList.size() > 0) {
                                                MusicUtils.playAll(getApplicationContext(),
                                                        new long[]{songList.get(0).timestamp}, 0, false,
                                                        -7L);
                                                return;
                                            }
                                        }
                                    }
                                } finally {
                                    if (mmsCursor != null && !mmsCursor.isClosed()) {
                                        mmsCursor.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.d("MainActivity", "get document file exception: " + (e == null ? "---" : e.getMessage()));
                        }
                    }
                }
                Logger.d("MainActivity", "fileNosupport: " + unsupported);
                if (unsupported) {
                    // Only one toast message is queued at a time, however many unsupported intents
                    // arrive.
                    if (!uiHandler.hasMessages(9)) {
                        uiHandler.sendEmptyMessage(9);
                    }
                }
            }
        }
    }

    /**
     * Set on the first startSharedTransition so that the ad initialisation runs once per activity
     * instance.
     */
    private boolean isInitialized = false;
    private int transitionState = 0;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            if (playbackService != null) {
                if (dbHandler != null && !dbHandler.hasMessages(8)) {
                    Message msg = dbHandler.obtainMessage(8);
                    msg.obj = getIntent();
                    dbHandler.sendMessage(msg);
                }
                if (playPanel != null) {
                    playPanel.setPauseBtnImg(playbackService);
                    playPanel.refreshCurrentTrack(playbackService);
                    playPanel.setVisibility(View.VISIBLE);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
                    animation.setDuration(250);
                    playPanel.startAnimation(animation);
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the proxy lets the next focus gain bind again and makes the panel buttons
        // return early.
        playbackService = null;
    }

    @Override
    public void onPlayClick() {
        Logger.d("MainActivity", "on Bottom Pause Btn Click: " + (playbackService != null));
        if (playbackService == null) {
            return;
        }
        try {
            // An empty queue is cleared. Otherwise, when isInitialized is true, playback toggles.
            // When isInitialized is false, the current queue position is played again.
            if (playbackService.hasQueue()) {
                if (playbackService.isInitialized()) {
                    if (playbackService.isPlaying()) {
                        playbackService.pause();
                        // 0: Paused; 1: playing
                        Analytics.logEventWithParam("MU_003",
                                "fastplayer-status", "0");
                        // Message 5 updates the button at once; a PLAYSTATE_CHANGED broadcast, if
                        // one arrives, posts the same message again.
                        uiHandler.sendEmptyMessage(5);
                    } else {
                        playbackService.play();
                        Analytics.logEventWithParam("MU_003",
                                "fastplayer-status", "1");
                        uiHandler.sendEmptyMessage(5);
                    }
                } else {
                    // Playing the current position again makes the service reload the current entry.
                    playbackService.playAtPosition(playbackService.getQueuePosition());
                }
            } else {
                playbackService.clearQueue();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNextClick() {
        Logger.d("MainActivity", "on Bottom Next Btn Click: " + (playbackService != null));
        if (playbackService == null) {
            return;
        }
        try {
            // Advances only when the queue holds something. Otherwise the queue is cleared,
            // as in onPlayClick.
            if (playbackService.hasQueue()) {
                playbackService.next();
            } else {
                playbackService.clearQueue();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBottomClick(View v) {
        openMediaPlayback(v);
    }

    @Override
    public void onImageClick(View v) {
        openMediaPlayback(v);
    }

    private View transitionHiddenView;
    /**
     * Set by openMediaPlayback and hidden there; transitionListener shows it again and clears it
     * when the transition ends or is cancelled.
     */
    private View bottomPanelParent;

    /**
     * The panel's parent is hidden before launch so that only the shared view appears to move.
     * Type 5 makes startSharedTransition use the scene transition.
     */
    private void openMediaPlayback(View view) {
        Intent intent = new Intent();
        intent.setClass(this, MediaPlaybackActivity.class);
        bottomPanelParent = (View) view.getParent();
        if (bottomPanelParent != null) {
            bottomPanelParent.setVisibility(View.INVISIBLE);
        }
        startSharedTransition(intent, 5, createSharedElementPair(5, view));
    }

    /**
     * Dims a card to 0.9 alpha while pressed and restores it on release or cancel. Returning false
     * leaves the event unconsumed, so the click listeners still fire.
     */
    private View.OnTouchListener touchAlphaListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.9f);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
            }
            return false;
        }
    };
    /**
     * Attached to the reenter transition. On start it hides the panel parent and the panel shadow;
     * on end or cancel it shows them again and drops the stored views, so they are restored
     * exactly once.
     */
    private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {
            if (transitionHiddenView != null) {
                transitionHiddenView.setVisibility(View.INVISIBLE);
            }
            if (bottomPanelParent != null) {
                bottomPanelParent.setVisibility(View.INVISIBLE);
            }
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.INVISIBLE);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            if (transitionHiddenView != null) {
                transitionHiddenView.setVisibility(View.VISIBLE);
            }
            transitionHiddenView = null;
            if (bottomPanelParent != null) {
                bottomPanelParent.setVisibility(View.VISIBLE);
            }
            bottomPanelParent = null;
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.VISIBLE);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            if (transitionHiddenView != null) {
                transitionHiddenView.setVisibility(View.VISIBLE);
            }
            transitionHiddenView = null;
            if (bottomPanelParent != null) {
                bottomPanelParent.setVisibility(View.VISIBLE);
            }
            bottomPanelParent = null;
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.VISIBLE);
            }
        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    };

    @Override
    public void onConfigFetched() {
        UpdateChecker.checkUpdate(this, new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateAvailable(AppVerInfo verInfo) {
                boolean isShowed = MusicEngine.getInstance().getPreferences().getBoolean(verInfo.toString(), false);
                if (!isShowed) {
                    showUpdateDialog();
                    // remember that the prompt was shown for this version
                    MusicEngine.getInstance().getPreferences().edit().putBoolean(verInfo.toString(), true).apply();
                }
            }
        });
    }

    @SuppressLint("StringFormatInvalid")
    private void showUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new UpdateDialog(this);
        }
        updateDialog.show(getString(R.string.dialog_update_later), getString(R.string.dialog_update_now),
                getString(R.string.dialog_update_tip_title), getString(R.string.dialog_update_tip_content, getString(R.string.app_name)),
                false, new UpdateDialog.UpdateDialogListener() {
                    @Override
                    public void onConfirm() {
                        openGooglePlayStore();
                        Analytics.logEvent("MU_057");
                    }

                    @Override
                    public void onCancel() {
                        Analytics.logEvent("MU_058");
                    }
                });
    }

    /**
     * Opens this package's store page through a market URI restricted to the store app's package.
     * When no activity handles it, the not-installed toast is shown; other failures are only
     * logged.
     */
    private void openGooglePlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe1) {
            Logger.d("MainActivity", "goGpScore exception1: " + anfe1);
            MusicEngine.getInstance().showToast(getString(R.string.not_install_googleplay));
        } catch (Exception e) {
            Logger.e("MainActivity", "goGpScore exception2: " + e);
        }
    }

}
