/*
 * Shows the songs of one list, picked by the intent's id and list type, in a collapsing header
 * card above a RecyclerView, with selection mode, rename, delete and an optional banner ad.
 * Loading runs in two stages. For favorites, recent plays and custom lists, SelectionQueryTask
 * reads the member ids and builds a selection and an instr() sort order, which refreshSongs hands
 * to a CursorLoader. The recently-added list restarts the loader directly with a date-added query.
 * Either way onCursorLoaded passes the cursor to LoadSongsTask, which builds items off the main
 * thread and then refills the inherited items list, the counts and the header. onResume reloads
 * every time and stamps last_recent_add_time in seconds, which the next recently-added view uses
 * as its reference time.
 */
package com.lormetia.music.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.transsion.ossdk.dialog.TalpaOssdkContentBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkSingleCheckBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkWithEditBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.MusicApplication;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter;
import com.lormetia.music.ads.FirebaseRemoteConfigHelper;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.cardview.CardView;
import com.lormetia.music.model.DateSortedMusicItem;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.AlbumArtCache;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.HeadsetUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MaxLengthInputFilter;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.ADViewPager;
import com.lormetia.music.view.SongListHeaderBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity itself serves as the loader callbacks, the click and checkbox listener and the
 * adapter's ItemActionListener, so row events come back into onSongClick, onSelectionStarted,
 * onSelectionChanged and onMenuClick.
 */
public class SongListActivity extends DeleteBaseActivity
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeleteBaseActivity.ItemActionListener {
    private final String tag = "SongListActivity";
    /**
     * Stays -1 when the intent has no id extra, and onCreate then finishes. The value is also
     * passed to every playback call, to the cover cache lookup and to the add, remove and delete
     * actions.
     */
    private long playlistId;
    private String playlistName;
    private LoaderManager loaderManager;
    private MusicCommitRecyclerViewAdapter songAdapter;
    private RecyclerView songRecyclerView;
    private SongListHeaderBehavior headerBehavior;
    private CardView headerCard;
    private View titleContent;
    private ImageView backButton, searchButton;
    private TextView titleText;
    private TextView deleteFromListButton;
    private TextView addToOtherListButton;
    private TextView actionTitleText;
    private View playAllView;
    private ImageView deleteListButton;
    private ImageView addSongButton;
    private ImageView editButton;
    private TextView songListNameText, subTitleText;
    private AppCompatCheckBox selectAllCheckBox;
    private ViewStub selectedHeaderStub;
    private ViewStub bottomStub;
    // 1 favorite, 2 recently added, 3 recently played, 4 custom playlist
    private int listType;
    /**
     * Seconds value that the previous onResume saved. It is read only for list type 2 and handed
     * to the adapter as its reference time.
     */
    private long lastRecentAddTime;
    private ImageView coverImage;
    /**
     * Set only for custom lists, from AlbumArtCache. onDestroy recycles it if it is still live.
     */
    private Bitmap coverBitmap = null;
    /**
     * The one loader id, used by restartLoader in reloadSongs and refreshSongs and by
     * destroyLoader in onDestroy.
     */
    private int loaderId = 1;
    /**
     * Holds the latest conversion task. onCursorLoaded cancels a running one before starting the
     * next, and onDestroy cancels it.
     */
    private LoadSongsTask loadSongsTask;

    private int lastSelectedIndex = -1;
    private boolean needsRefresh = false, dataLoaded = false;
    private boolean firstLaunch = false;
    private boolean songsLoaded = false;
    /**
     * RenamePlaylistTask calls this with the new name. It updates playlistName so later rename
     * checks compare against the current name, and it updates both title views.
     */
    private DeleteBaseActivity.RenameListener renameListener = new RenameListener() {
        @Override
        public void onRenamed(String s) {
            playlistName = s;
            songListNameText.setText(s);
            subTitleText.setText(s);
        }
    };

    /**
     * Kept in a field so the OK callback can read the edit text of the dialog it belongs to.
     */
    private TalpaOssdkWithEditBottomDialog renameDialog;
    /**
     * Shared by confirmDeleteSong and showRemoveDialog. Each new dialog replaces the field, and
     * each callback reads the checkbox of the dialog stored here.
     */
    private TalpaOssdkSingleCheckBottomDialog removeDialog;

    private FrameLayout adLayout;
    private ImageView closeAdButton;
    private ADViewPager adViewPager;

    private FrameLayout adViewLayout;
    private AdView adView;

    /**
     * Mirrors the isLast flag from the header listener. The banner may only be visible while this
     * is true.
     */
    private boolean headerCollapsed;
    /**
     * True once AdMob reports a loaded banner. It gates showing the ad when the header collapses.
     */
    private boolean adLoaded;
    /**
     * Set by the close button. Once set, neither the header listener nor onAdLoaded shows the
     * banner again in this activity.
     */
    private boolean adClosed;
    /**
     * Keeps reportAdShown to one set of events per loaded ad. onAdLoaded clears it for each new
     * ad.
     */
    private boolean adReported;
    /**
     * Name of the priority entry tried last, trimmed. It stays null until loadNextAdSource picks
     * one, and reportAdShown then matches nothing.
     */
    private String adSource;
    /**
     * Position in the comma-separated priority_list_ad value. Each attempt advances it, so a
     * failed source falls through to the next entry.
     */
    private int adPriorityIndex = 0;

    private LinearLayout adDotsLayout;

    /**
     * True after every load or reset. The next song tap then sends the whole items list to
     * playback and clears the flag. Later taps pass only a position.
     */
    private boolean resetOnLoad = true;

    /**
     * The callbacks are raw types, so the data object is cast. onCreateLoader only ever returns
     * CursorLoaders, so the cast holds.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Reads the id, the list type (default 4) and the name from the intent, then builds the views,
     * the optional ads and the playback receiver. No query starts here, because onResume triggers
     * the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (data == null) {
            finish();
        }
        dataLoaded = false;
        playlistId = data.getLongExtra("id", -1L);
        listType = data.getIntExtra("shared_name", 4);
        playlistName = data.getStringExtra("play_list_name");
        Logger.debug(tag, " playlist id = " + playlistId);
        if (playlistId == -1L) {
            finish();
        }

        // Recent plays run in mode 4 and every other type in mode 1. The add button in onClick
        // acts only in mode 1.
        if (listType == 3) {
            mode = 4;
        } else {
            mode = 1;
        }

        setContentView(R.layout.activity_song_list_other);
        loaderManager = getLoaderManager();

        SharedPreferences preferences = MusicEngine.getInstance().getPreferences();
        // Read before initViews, which hands it to the adapter. The preference is overwritten with
        // the current time in onResume, which runs after onCreate.
        if (listType == 2) {
            lastRecentAddTime = preferences
                    .getLong("last_recent_add_time", 0);
        }
        initViews();

        // The ad is set up only when remote config enables show_list_ad and the static
        // listAdClosed flag is unset. A close on any song list sets that flag for later activities
        // too.
        if (FirebaseRemoteConfigHelper.getJsonBoolean(this, "show_list_ad") && !MusicApplication.listAdClosed) {
            initAds();
        }

        firstLaunch = (savedInstanceState == null);
        coverImage.setVisibility(View.VISIBLE);

        // Playback meta and state changes reach the inherited playbackReceiver. onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        registerReceiver(playbackReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stamps the time after onCreate has read the previous value. The next opening of the
        // recently-added list therefore compares against this visit.
        MusicEngine.getInstance().getPreferences().edit().putLong("last_recent_add_time", System
                        .currentTimeMillis() / 1000).apply(); // last_recent_add_time is stored in seconds

        // Runs on every resume. Songs added through the picker opened by the add button therefore
        // appear when the user comes back.
        reloadSongs();

        // adView exists only after loadAdmobBanner has created a banner.
        if (null != adView) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Type 2 needs no id lookup, so it restarts the loader with null args, which onCreateLoader
     * does not read for that type. Other types first build their selection on the engine executor,
     * with playlistId as params[0], and continue in refreshSongs.
     */
    private void reloadSongs() {
        if (listType == 2) {
            loaderManager.restartLoader(loaderId, null, this);
        } else {
            new SelectionQueryTask()
                    .executeOnExecutor(MusicEngine
                            .getInstance().getExecutor(), playlistId);
        }
    }

    /**
     * For favorites, recent plays and custom lists, one song is removed through the single-check
     * dialog, and the checkbox state becomes removeSong's first argument. The recently-added list
     * uses the base class prompt instead.
     */
    @Override
    protected void confirmDeleteSong(final MusicItem item) {
        if (listType == 4 || listType == 1
                || listType == 3) {
            removeDialog = TalpaOssdkSingleCheckBottomDialog.showDialog(this,
                    getString(R.string.remove_from_songlist), null, false, getResources().
                    getString(R.string.delete_source_also), null,
                    getString(R.string.dialog_left_text),
                    getString(R.string.dialog_right_text), null,
                    new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                        @Override
                        public void onClick() {
                            removeSong(removeDialog.getCheckBox().isChecked(), item, playlistId);
                        }
                    });
            removeDialog.updatePositiveBtnColor(Color.WHITE);
        } else {
            super.confirmDeleteSong(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving selection mode restores the header, buttons and play panel that onSelectionStarted
        // hid or dimmed.
        if (songAdapter.isSelectionMode()) {
            // The header expands and Play all is enabled only when the list holds songs.
            boolean hasSongs = items != null && items.size() != 0;
            headerBehavior.setExpanded(hasSongs);
            if (!hasSongs) {
                headerBehavior.collapse();
            }
            playAllView.setEnabled(hasSongs);
            songAdapter.clearSelection();
            backButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            selectedHeaderStub.setVisibility(View.GONE);
            // The listener is detached while unchecking, so onCheckedChanged does not run
            // selectAll(false) and refresh the action title again.
            if (selectAllCheckBox != null) {
                selectAllCheckBox.setOnCheckedChangeListener(null);
                selectAllCheckBox.setChecked(false);
                selectAllCheckBox.setOnCheckedChangeListener(this);
            }
            bottomStub.setVisibility(View.GONE);
            playPanel.setVisibility(View.VISIBLE);

            // Makes the add, delete and edit buttons clickable again and undoes the dimming from
            // onSelectionStarted.
            addSongButton.setClickable(true);
            deleteListButton.setClickable(true);
            editButton.setClickable(true);
            addSongButton.setImageAlpha(255);
            deleteListButton.setImageAlpha(255);
            editButton.setImageAlpha(255);
            playAllView.setAlpha(1f);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the header and list views, fills in the title and cover, and fixes the adapter's list
     * type. The recently-added list uses adapter type 5 with the reference time and hides add,
     * delete and edit. Favorites keep only the add button, with a different icon. Recent plays
     * hide all three. Custom lists keep everything. The header behavior is captured last.
     */
    private void initViews() {
        playPanel = findViewById(R.id.bottomPlayPanel);
        playPanel.setBottomListener(this);
        bottomStub = findViewById(R.id.bottomContainer);
        selectedHeaderStub = findViewById(R.id.headerSelectedContainer);
        coverImage = findViewById(R.id.iv_cover);
        headerCard = findViewById(R.id.songlistTop);
        titleContent = findViewById(R.id.title_content);
        playAllView = findViewById(R.id.tvPlayAll);
        playAllView.setOnClickListener(this);
        deleteListButton = findViewById(R.id.ivDeleteSongList);
        deleteListButton.setOnClickListener(this);
        searchButton = findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(this);
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleText = findViewById(R.id.tvTitle);
        addSongButton = findViewById(R.id.ivAdd);
        editButton = findViewById(R.id.ivEdit);
        editButton.setOnClickListener(this);
        songListNameText = findViewById(R.id.songlistName);
        subTitleText = findViewById(R.id.tvSubTitle);
        songCountView = findViewById(R.id.tvCount);
        // Shows the empty-count text until a load writes real counts.
        songCountView.setText(getResources().getString(R.string.songTotalNumber_empty));
        songCountSubView = findViewById(R.id.ivSubCount);
        updateTitle();
        addSongButton.setOnClickListener(this);
        loadCover();

        songRecyclerView = findViewById(R.id.recycleViewSongList);

        MusicUtils.initRecyclerView(songRecyclerView);

        LinearLayoutManager droiLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        songRecyclerView.setLayoutManager(droiLayoutManager);
        // Built over the inherited items list that every load path clears and refills before
        // calling notifyDataSetChanged.
        songAdapter = new MusicCommitRecyclerViewAdapter(this, items, this);
        songAdapter.setLayoutManager(droiLayoutManager);
        songAdapter.setLoadState(0);
        if (listType == 2) {
            songAdapter.setListType(5);
            songAdapter.setReferenceTime(lastRecentAddTime);
            addSongButton.setVisibility(View.GONE);
            deleteListButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else if (listType == 1) {
            songAdapter.setListType(4);
            addSongButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_favorite));
            // INVISIBLE keeps the hidden buttons' space in the header layout, while GONE, used for
            // types 2 and 3, removes it.
            deleteListButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        } else if (listType == 3) {
            addSongButton.setVisibility(View.GONE);
            deleteListButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            songAdapter.setListType(4);
        } else {
            songAdapter.setListType(4);
        }
        // A blank row with the divider_header_30dp height, set as the adapter's header view.
        TextView header = new TextView(this);
        header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources()
                .getDimensionPixelOffset(R.dimen.divider_header_30dp)));
        songAdapter.setHeaderView(header);
        songRecyclerView.setAdapter(songAdapter);

        // The behavior comes from the header card's CoordinatorLayout params. headerBehavior is
        // assigned only when it is a SongListHeaderBehavior.
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) headerCard
                .getLayoutParams();
        CoordinatorLayout.Behavior behavior = coordinatorParams.getBehavior();
        if (behavior != null && behavior instanceof SongListHeaderBehavior) {
            headerBehavior = (SongListHeaderBehavior) behavior;
            headerBehavior
                    .setHeaderListener(new SongListHeaderBehavior.HeaderStateListener() {
                        @Override
                        public void onHeaderStateChanged(boolean isLast, boolean isFirst) {
                            // The listener reports isLast, which the ad logic treats as the
                            // collapsed state. The banner shows only then, once it is loaded and
                            // not closed, and it is hidden in every other state.
                            headerCollapsed = isLast;
                            if (adLayout != null && !adClosed) {
                                if (isLast && adLoaded) {
                                    adLayout.setVisibility(View.VISIBLE);
                                    reportAdShown();
                                } else {
                                    adLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
            // Starts unexpanded. Each load result expands it only when the list holds songs.
            headerBehavior.setExpanded(false);
        }
    }

    /**
     * Binds the ad views and starts with the first priority source. The close button hides the
     * banner, sets both the local and the static closed flags, and logs MU_052.
     */
    private void initAds() {
        adLayout = findViewById(R.id.ad_layout);

        adDotsLayout = findViewById(R.id.dot);

        closeAdButton = findViewById(R.id.iv_close);
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adClosed = true;
                MusicApplication.listAdClosed = true;
                adLayout.setVisibility(View.GONE);
                Analytics.logEvent("MU_052");
            }
        });

        adViewPager = findViewById(R.id.viewpager);

        adViewLayout = findViewById(R.id.ad_view_layout);

        loadNextAdSource();
    }


    /**
     * Each call handles one entry of the priority_list_ad remote value and advances the index.
     * Only an Admob entry starts a request, and FB and Mobvista entries consume their index
     * without loading anything. Example with "Admob, FB": index 0 loads the banner and moves to 1.
     * If that banner fails, onAdFailedToLoad calls back in, FB consumes index 1, and the list is
     * used up.
     */
    private void loadNextAdSource() {
        // no network connection
        if (HeadsetUtils.getNetworkType(this) == -1) return;

        String adPriority = FirebaseRemoteConfigHelper.getJsonString(this, "priority_list_ad");
        // Entries are split on commas and trimmed below, so spaces around the names do not matter.
        String[] priorityAds = adPriority.split(",");
        // Once the index is past the last entry, the call does nothing.
        if (adPriorityIndex < priorityAds.length) {
            adSource = priorityAds[adPriorityIndex].trim();
            Logger.info(tag, "adPriotityIndex:" + adPriorityIndex + " from:" + priorityAds[adPriorityIndex]);
            if ("FB".equalsIgnoreCase(adSource.trim())) {
                // nothing is loaded for this source
            } else if ("Mobvista".equalsIgnoreCase(adSource.trim())) {
                // nothing is loaded for this source
            } else if ("Admob".equalsIgnoreCase(adSource.trim())) {
                try {
                    // When remote config declines the request, this entry is skipped and the next
                    // one is tried at once. The return stops the shared increment below from
                    // advancing the index twice.
                    if (FirebaseRemoteConfigHelper.shouldRequestAd(this)) {
                        loadAdmobBanner();
                    } else {
                        adPriorityIndex++;
                        loadNextAdSource();
                        return;
                    }
                } catch (Exception e) {
                    // After an exception the index still advances below, so the next call moves
                    // on.
                    e.printStackTrace();
                }
            }
            adPriorityIndex++;
        }
    }

    /**
     * Creates a full-width banner whose height comes from a dimension scaled by
     * HeadsetUtils.scaleSize, adds it to adViewLayout and requests an ad. A successful load only
     * marks the banner ready, and the header state decides when it becomes visible.
     */
    private void loadAdmobBanner() {
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        int bannerHeight = getResources().getDimensionPixelSize(R.dimen.view_ad_viewpager_ad_list_height);
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, HeadsetUtils.scaleSize(this, bannerHeight)));
        adViewLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.info(tag, "admob load success");
                adLoaded = true;
                // A fresh ad may be reported once more.
                adReported = false;
                // If the header is already collapsed, its state listener will not fire again, so
                // the banner is shown here, unless the user has closed it.
                if (headerCollapsed && !adClosed) {
                    adLayout.setVisibility(View.VISIBLE);
                    reportAdShown();
                }
                // The banner takes the place of the pager and the ad label, and the close button's
                // image is cleared.
                findViewById(R.id.tv_ad).setVisibility(View.GONE);
                adViewPager.setVisibility(View.GONE);
                closeAdButton.setImageDrawable(null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.info(tag, "fail to load ad admob " + errorCode);
                // Moves on to the next priority source, if one is left.
                loadNextAdSource();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Analytics.logEvent("MU_051");
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Logs MU_049, then MU_050 with the provider and ad type, once per loaded ad. A source that
     * matches none of the three names logs nothing and leaves adReported false.
     */
    private void reportAdShown() {
        if (adReported) {
            return;
        }
        // equalsIgnoreCase returns false for a null adSource, so an unset source falls through
        // every branch.
        if ("FB".equalsIgnoreCase(adSource)) {
            Analytics.logEvent("MU_049");
            HashMap params = new HashMap<>();
            params.put("list_ad_CP", "facebook");
            params.put("list_ad_type", "native");
            Analytics.logEventWithParams("MU_050", params);
            adReported = true;
        } else if ("Mobvista".equalsIgnoreCase(adSource)) {
            Analytics.logEvent("MU_049");
            HashMap params = new HashMap<>();
            params.put("list_ad_CP", "mobvista");
            params.put("list_ad_type", "native");
            Analytics.logEventWithParams("MU_050", params);
            adReported = true;
        } else if ("Admob".equalsIgnoreCase(adSource)) {
            Analytics.logEvent("MU_049");
            HashMap params = new HashMap<>();
            params.put("list_ad_CP", "admob");
            params.put("list_ad_type", "banner");
            Analytics.logEventWithParams("MU_050", params);
            adReported = true;
        }
    }

    /**
     * Custom lists show the name from the intent. Built-in lists replace playlistName with their
     * string resource, and that value is also sent as the title to MultiSelectActivity.
     */
    private void updateTitle() {
        if (listType == 4) {
            songListNameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (listType == 1) {
            playlistName = getResources().getString(R.string.favorite_music_playlist);
            songListNameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (listType == 2) {
            playlistName = getResources().getString(R.string.recent_add_list);
            songListNameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (listType == 3) {
            playlistName = getResources().getString(R.string.recent_play_list);
            songListNameText.setText(playlistName);
            subTitleText.setText(playlistName);
        }
    }

    /**
     * Built-in lists use fixed artwork. A custom list uses its cached cover when one exists and is
     * not recycled. Otherwise it uses the image_res_id extra, which defaults to the history
     * artwork. An unknown type leaves the image as it was.
     */
    private void loadCover() {
        MusicEngine engine = MusicEngine.getInstance();
        switch (listType) {
            case 1:
                coverImage.setImageBitmap(engine.loadResource(R.drawable.album_img_red_favorite));
                break;
            case 2:
                coverImage.setImageBitmap(engine.loadResource(R.drawable.album_img_blue_recent));
                break;
            case 3:
                coverImage.setImageBitmap(engine.loadResource(R.drawable.album_img_green_history));
                break;
            case 4:
                coverBitmap = AlbumArtCache.getInstance().getCover(playlistId);
                if (coverBitmap != null && !coverBitmap.isRecycled()) {
                    coverImage.setImageBitmap(coverBitmap);
                } else {
                    int resId = getIntent().getIntExtra("image_res_id",
                            R.drawable.album_img_green_history);
                    coverImage.setImageBitmap(engine.loadResource(resId));
                }
                break;
            default:
                break;
        }
        setCardShadow(R.id.iv_cover);
    }

    /**
     * Receives SelectionQueryTask's result. A null bundle, meaning no member rows or a failed
     * query, empties the list in place without querying. A non-null bundle restarts the loader
     * with itself as the args that onCreateLoader reads.
     */
    private void refreshSongs(Bundle bundle) {
        if (bundle == null) {
            if (songRecyclerView.getVisibility() != View.VISIBLE) {
                songRecyclerView.setVisibility(View.VISIBLE);
            }
            // The next song tap then sends the fresh, empty-or-refilled list to playback.
            resetOnLoad = true;
            items.clear();
            playAllView.setEnabled(false);
            songAdapter.setLoadState(0);
            songAdapter.notifyDataSetChanged();
            // An empty list leaves the header unexpanded and collapsed, the same as the
            // empty-cursor path in onCursorLoaded.
            headerBehavior.setExpanded(false);
            headerBehavior.collapse();
            songCountView.setText(getResources().getString(R.string.songTotalNumber, 0));
            songCountSubView.setText(getResources().getString(R.string.songTotalNumber, 0));
        } else {
            loaderManager.restartLoader(loaderId, bundle, this);
        }
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getAdapter() {
        return songAdapter;
    }

    @Override
    public void onItemClick(Object item) {

    }

    /**
     * Enters selection mode. It shows the selection header and bottom bar, hides the play panel
     * and dims the header buttons to alpha 76 of 255, about 30%.
     */
    @Override
    public void onSelectionStarted(Object item) {
        try {
            // ViewStub.inflate throws once the stub has been replaced. On a later selection the
            // catch therefore only makes the already inflated view visible again, and the fields
            // keep the views bound the first time.
            View selectedHeader = selectedHeaderStub.inflate();
            selectedHeader.findViewById(R.id.ivBackSelect).setOnClickListener(this);
            actionTitleText = selectedHeader.findViewById(R.id.action_title);
            selectAllCheckBox = selectedHeader.findViewById(R.id.all_choice);
            selectAllCheckBox.setOnCheckedChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            selectedHeaderStub.setVisibility(View.VISIBLE);
        }

        try {
            View bottom = bottomStub.inflate();
            addToOtherListButton = bottom.findViewById(R.id.btnAdToOtherSongList);
            deleteFromListButton = bottom.findViewById(R.id.btnDeleteFormThis);
            // The recently-added list offers no remove action in selection mode, only
            // add-to-playlist.
            if (listType == 2) {
                deleteFromListButton.setVisibility(View.GONE);
            } else {
                deleteFromListButton.setText(getResources().getString(R.string.remove));
                deleteFromListButton.setOnClickListener(this);
            }
            addToOtherListButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            bottomStub.setVisibility(View.VISIBLE);
        }

        playPanel.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        addSongButton.setImageAlpha(76);
        deleteListButton.setImageAlpha(76);
        editButton.setImageAlpha(76);
        playAllView.setAlpha(0.6f);
        addSongButton.setClickable(false);
        deleteListButton.setClickable(false);
        editButton.setClickable(false);
        playAllView.setEnabled(false);
        Analytics.logEvent("MU_041");
    }

    @Override
    public void onSongClick(int position) {
        // The first tap after a load passes the full list, the position and playlistId. Later taps
        // pass only the position and playlistId.
        if (resetOnLoad) {
            MusicUtils.playSongs(this, items, position, playlistId);
            resetOnLoad = false;
        } else {
            MusicUtils.playSongAt(this, position, playlistId);
        }
    }

    @Override
    public void onPlayAll(int position) {
        // Play all passes the whole list. onClick calls this with position 0.
        MusicUtils.playAll(this, items, position, playlistId);
    }

    /**
     * The actions are enabled only while something is selected, and the select-all box mirrors
     * isAllSelected. actionTitleText is set in onSelectionStarted before any selection exists.
     */
    @Override
    public void onSelectionChanged(boolean isAllSelected, boolean hasSelected) {
        if (hasSelected) {
            if (addToOtherListButton != null) {
                addToOtherListButton.setEnabled(true);
            }
            if (deleteFromListButton != null) {
                deleteFromListButton.setEnabled(true);
            }
        } else {
            if (addToOtherListButton != null) {
                addToOtherListButton.setEnabled(false);
            }
            if (deleteFromListButton != null) {
                deleteFromListButton.setEnabled(false);
            }
        }

        // The title count is the size of the adapter's selected positions.
        actionTitleText.setText(getResources().getString(R.string.add_to_playlist_num,
                songAdapter.getSelectedPositions().size()));

        // Detached while syncing the box, so the update does not call selectAll back through
        // onCheckedChanged.
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(isAllSelected);
            selectAllCheckBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Base-class hook after items change. It disables Play all for an empty list and sets the
     * header and both counts for the new size.
     */
    @Override
    protected void onDataChanged() {
        if (items != null && items.size() == 0) {
            playAllView.setEnabled(false);
        }
        // items is assumed non-null for the counts below.
        boolean hasSongs = items != null && items.size() != 0;
        headerBehavior.setExpanded(hasSongs);
        if (!hasSongs) {
            headerBehavior.collapse();
        }
        songCountSubView.setText(getResources().getString(R.string.songTotalNumber, items.size()));
        songCountView.setText(getResources().getString(R.string.songTotalNumber, items.size()));
    }

    @Override
    public void onMenuClick(View v) {
        // The row view's tag carries its position as an Integer. The menu gets an empty id array.
        int position = (int) v.getTag();
        showItemMenu(v, position, new long[0]);
    }

    @Override
    protected void onMediaEjected() {
        // Removed storage changes which songs exist, so the list is queried again the same way
        // onResume does it.
        reloadSongs();
    }

    /**
     * Types 1, 3 and 4 take their selection and sort order from the args that SelectionQueryTask
     * built, so they need non-null args. Type 2 queries every song that passes the filter, newest
     * DATE_ADDED first, capped at 300. Its projection is null, so every column, DATE_ADDED
     * included, comes back for LoadSongsTask.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = MusicQueryUtils.SONG_PROJECTION;
        String selection = null;
        String order = null;
        if (listType == 4 || listType == 1) {
            selection = args.getString("selection");
            order = args.getString("sortOrder");
        } else if (listType == 2) {
            projection = null;
            String baseClause = MusicQueryUtils.buildFilterSelection(false);
            // An empty filter becomes 1=1, so the selection is always a valid clause.
            if (TextUtils.isEmpty(baseClause)) {
                baseClause = "1=1";
            }
            selection = baseClause;
            // The LIMIT rides at the end of the sort order string because CursorLoader takes no
            // separate limit argument, giving "date_added DESC LIMIT 300".
            order = MediaStore.Audio.Media.DATE_ADDED
                    + " DESC LIMIT " + 300;
        } else if (listType == 3) {
            selection = args.getString("selection");
            order = args.getString("sortOrder");
        }

        return new CursorLoader(this, uri, projection, selection, null, order);
    }

    /**
     * A null cursor is ignored. An empty cursor resets the list here on the main thread and is
     * closed here. Any other cursor goes to a new LoadSongsTask, which owns it from then on and
     * closes it after reading.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            try {
                if (data.getCount() == 0) {
                    resetOnLoad = true;
                    items.clear();
                    // After clear() this is always false, so the header collapses and Play all is
                    // disabled below.
                    boolean hasSongs = items != null && items.size() != 0;
                    headerBehavior.setExpanded(hasSongs);
                    if (!hasSongs) {
                        headerBehavior.collapse();
                    }
                    if (songRecyclerView.getVisibility() != View.VISIBLE) {
                        songRecyclerView.setVisibility(View.VISIBLE);
                    }
                    songAdapter.setLoadState(0);
                    songAdapter.notifyDataSetChanged();
                    songsLoaded = true;

                    songCountSubView.setText(getResources()
                            .getString(R.string.songTotalNumber, items.size()));
                    songCountView.setText(getResources()
                            .getString(R.string.songTotalNumber, items.size()));
                    playAllView.setEnabled(hasSongs);
                    data.close();
                    return;
                }
                // A newer cursor cancels the running task, so its onPostExecute never runs and an
                // older result cannot overwrite this one.
                if (loadSongsTask != null
                        && loadSongsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadSongsTask.cancel(true);
                    loadSongsTask = null;
                }

                loadSongsTask = new LoadSongsTask();
                loadSongsTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(), data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Only the select-all box registers this listener. Checking it selects every row and
     * unchecking clears all, and both action buttons follow the box.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        songAdapter.selectAll(isChecked);
        if (deleteFromListButton != null) {
            deleteFromListButton.setEnabled(isChecked);
        }
        if (addToOtherListButton != null) {
            addToOtherListButton.setEnabled(isChecked);
        }
        actionTitleText.setText(getResources().getString(R.string.add_to_playlist_num,
                songAdapter.getSelectedPositions().size()));
    }

    /**
     * Dispatches every click registered in this class by view id. ivBack and ivBackSelect both go
     * through onBackPressed, so selection mode is left before the activity closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdToOtherSongList:
                showAddToPlaylistDialog(-1L, true);
                // The longpress parameter tells the two selection actions apart: 2 for add to
                // another list, 1 for remove.
                Analytics.logEventWithParam("MU_011", "longpress", "2");
                break;
            case R.id.btnDeleteFormThis:
                showRemoveDialog();
                Analytics.logEventWithParam("MU_011", "longpress", "1");
                break;
            case R.id.ivBack:
            case R.id.ivBackSelect:
                onBackPressed();
                break;
            case R.id.tvPlayAll:
                onPlayAll(0);
                Analytics.logEvent("MU_008");
                break;
            case R.id.ivSearch:
                startActivity(new Intent(this, SearchActivity.class));
                Analytics.logEvent("MU_001");
                break;
            case R.id.ivEdit:
                showRenameDialog();
                Analytics.logEvent("MU_010");
                break;
            case R.id.ivAdd:
                // Works only in mode 1, which onCreate sets for every list type except recent
                // plays.
                if (mode == 1) {
                    Intent intent = new Intent(this, MultiSelectActivity.class);
                    Bundle data = new Bundle();
                    StringBuilder sb = null;
                    if (items != null) {
                        // excludes the songs already in this list from the picker
                        sb = new StringBuilder();
                        // Song ids 4 and 9 build " NOT IN (4,9 )", which is sent to the picker as
                        // audio_id together with the playlist id and title.
                        sb.append(" NOT IN (");
                        for (int i = 0, size = items.size(); i < size; i++) {
                            // timestamp holds the song _id that LoadSongsTask read from the
                            // cursor.
                            sb.append(((MusicItem) items.get(i)).timestamp);
                            if (i < size - 1) {
                                sb.append(',');
                            }
                        }
                        sb.append(" )");
                    }
                    data.putLong("playlist_id", playlistId);
                    data.putString("title", playlistName);
                    if (sb != null) {
                        data.putString("audio_id", sb.toString());
                    }
                    intent.putExtras(data);
                    startActivity(intent);
                    Analytics.logEvent("MU_044");
                }
                break;
            case R.id.ivDeleteSongList:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a bottom dialog whose edit field is prefilled with the current title, with the cursor
     * at the end and the length capped by MaxLengthInputFilter at Constants.defaultLimit. OK
     * starts RenamePlaylistTask on the engine executor, and renameListener later updates the
     * title.
     */
    private void showRenameDialog() {
        renameDialog = TalpaOssdkWithEditBottomDialog.showDialog(this,
                null, getResources().getString(R.string.add_song_list_hint),
                getResources().getString(R.string.str_rename_songlist_title),
                getResources().getString(android.R.string.cancel),
                getResources().getString(android.R.string.ok), null, new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        String editText = renameDialog.getEditText().getText().toString();
                        // Empty and whitespace-only names are rejected. The comparison with
                        // playlistName runs on the text before trimming.
                        if (!TextUtils.isEmpty(editText) && !editText.equals(playlistName) &&
                                !TextUtils.isEmpty(editText) && !TextUtils.isEmpty(editText.trim())) {
                            editText = editText.trim();
                            RenamePlaylistTask task = new RenamePlaylistTask(SongListActivity.this,
                                    playlistId, editText, playlistName, renameListener);
                            task.executeOnExecutor(MusicEngine.getInstance().getExecutor(), new Void[0]);
                        }
                    }
                }
        );
        EditText editText = renameDialog.getEditText();
        editText.setText(songListNameText.getText());
        editText.setSelection(songListNameText.getText().length());
        editText.setFilters( new InputFilter[]{new MaxLengthInputFilter(this, Constants.defaultLimit)} );
    }

    /**
     * Confirming deletes the whole playlist through DeletePlaylistTask, and the activity finishes
     * afterwards.
     */
    private void showDeleteDialog() {
        TalpaOssdkContentBottomDialog.showDialog(this,
                null, getResources().getString(R.string.delete_song_list),
                getResources().getString(R.string.dialog_left_text),
                getResources().getString(R.string.dialog_right_text), null,
                new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        deletePlaylist();
                    }
                }).updatePositiveBtnColor(Color.WHITE);
    }

    /**
     * Removes the selected songs from this playlist. The checkbox state becomes removeSelected's
     * first argument.
     */
    private void showRemoveDialog() {
        removeDialog = TalpaOssdkSingleCheckBottomDialog.showDialog(this,
                getString(R.string.remove_from_songlist), null, false, getResources().
                        getString(R.string.delete_source_also), null,
                getString(R.string.dialog_left_text),
                getString(R.string.dialog_right_text), null,
                new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        removeSelected(removeDialog.getCheckBox().isChecked() , new long[]{playlistId});
                    }
                });
        removeDialog.updatePositiveBtnColor(Color.WHITE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.warning(tag, "recycle:" + songRecyclerView + "__coord:" + headerCard);
    }

    /**
     * Unregisters the receiver, detaches the CoordinatorLayout behaviors of the list and the
     * header card, releases the adapter, cancels the conversion task, destroys the loader,
     * releases the header behavior, recycles the cover and destroys the banner. The pager is
     * released after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // Nulled after unregistering so the receiver is not unregistered a second time.
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        ((CoordinatorLayout.LayoutParams) songRecyclerView.getLayoutParams()).setBehavior(null);
        ((CoordinatorLayout.LayoutParams) headerCard.getLayoutParams()).setBehavior(null);
        songAdapter.releaseAdapter();
        if (loadSongsTask != null) {
            loadSongsTask.cancel(true);
            loadSongsTask = null;
        }
        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
            loaderManager = null;
        }
        if (headerBehavior != null) {
            headerBehavior.release();
        }

        if ((coverBitmap != null) && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }

        if (null != adView) {
            adView.destroy();
        }

        super.onDestroy();

        if (null != adViewPager) {
            adViewPager.release();
        }
    }

    /**
     * Runs on the engine executor with this list's id. The task refuses ids of 1 and below.
     */
    private void deletePlaylist() {
        DeletePlaylistTask deletePlaylistTask = new DeletePlaylistTask(this);
        deletePlaylistTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(), this.playlistId);
    }

    /**
     * Background step for types 1, 3 and 4. It reads the song ids of playlist params[0], or of the
     * play history, newest first, and turns them into a selection and sort order for the loader.
     * It returns null when there are no rows or the query throws.
     */
    class SelectionQueryTask extends AsyncTask<Long, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Long... params) {
            Cursor playCur = null;
            try {
                if (params == null || params.length == 0) {
                    return null;
                }
                Bundle args = new Bundle();
                StringBuilder sb = new StringBuilder();
                StringBuilder order = new StringBuilder();
                String filterSelection = MusicQueryUtils.buildFilterSelection(false);
                if (TextUtils.isEmpty(filterSelection)) {
                    filterSelection = "1=1";
                }
                if (listType == 3) {
                    playCur = getContentResolver().query(MusicQueryUtils.RECENT_PLAYED_URI, null,
                            null, null, "date_play DESC");
                } else {
                    playCur = getContentResolver().query(MusicQueryUtils.PLAYLIST_MEMBERS_URI, null,
                            MediaStore.Audio.Playlists.Members.PLAYLIST_ID + " = ?",
                            new String[]{params[0] + ""}
                            , MediaStore.Audio.Playlists.Members._ID + " DESC");
                }
                // With zero rows the code falls through to return null, which refreshSongs turns
                // into an empty list.
                if (playCur != null && playCur.getCount() > 0) {
                    List<Long> playIds = new ArrayList<>();
                    int index = -1;
                    while (playCur.moveToNext()) {
                        // The column index is looked up once, on the first row, and reused for the
                        // rest.
                        if (index == -1) {
                            // play history rows hold the song id in _id, playlist members in audio_id
                            index = playCur.getColumnIndex(listType == 3 ? "_id"
                                    : MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        }
                        long playId = playCur.getLong(index);
                        playIds.add(playId);
                    }
                    // instr() in the sort order keeps the songs in the order of the collected ids
                    if (listType == 4 || listType == 1) {
                        // Ids 12, 7, 30 give the selection "_id in ( 12 , 7 , 30 )  and <filter>"
                        // and the order "instr ( ' 12 , 7 , 30 , ', ' ' || _id || ' , ' ) ", so that
                        // id 1 is not found inside 12.
                        sb.append(MediaStore.Audio.Media._ID).append(" in ( ");
                        order.append("instr ( ' ");
                        for (int i = 0; i < playIds.size(); i++) {
                            sb.append(playIds.get(i));
                            order.append(playIds.get(i));
                            if (i < playIds.size() - 1) {
                                sb.append(" , ");
                                order.append(" , ");
                            }
                        }
                        sb.append(" ) ");
                        order.append(" , ', ' ' || ").append(MediaStore.Audio.Media._ID).append(" || ' , ' ) ");
                        // filterSelection was already replaced by "1=1" when empty, so the filter is
                        // always appended.
                        if (!TextUtils.isEmpty(filterSelection)) {
                            sb.append(" and ").append(filterSelection);
                        }
                        args.putString("selection", sb.toString());
                        args.putString("sortOrder", order.toString());
                    } else if (listType == 3) {
                        sb.append(MediaStore.Audio.Media._ID).append(" in ( ");
                        order.append("instr ( ' ");
                        for (int i = 0; i < playIds.size(); i++) {
                            sb.append(playIds.get(i));
                            order.append(playIds.get(i));
                            if (i < playIds.size() - 1) {
                                sb.append(" , ");
                                order.append(" , ");
                            }
                        }
                        sb.append(" ) ");
                        order.append(" , ', ' ' || ").append(MediaStore.Audio.Media._ID).append(" || ' , ' ) ");
                        if (!TextUtils.isEmpty(filterSelection)) {
                            sb.append(" and ").append(filterSelection);
                        }
                        args.putString("selection", sb.toString());
                        args.putString("sortOrder", order.toString());
                    }
                    return args;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (playCur != null) {
                    playCur.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // The task can finish after the activity has gone, so the result is dropped once the
            // activity is finishing or destroyed.
            if (!SongListActivity.this.isDestroyed() && !SongListActivity.this.isFinishing()) {
                refreshSongs(result);
            }
        }
    }


    /**
     * Turns one cursor into DateSortedMusicItem rows off the main thread and always closes it.
     * Every branch reads _id into timestamp, plus the title and the artist. Recent plays also read
     * the file path and album. Recently added also reads DATE_ADDED into dateModified, which that
     * list's null projection supplies. An exception keeps the rows read before it.
     */
    class LoadSongsTask extends AsyncTask<Cursor, Void, List<DateSortedMusicItem>> {
        @Override
        protected List<DateSortedMusicItem> doInBackground(Cursor... c) {
            Cursor data = c[0];
            List<DateSortedMusicItem> songs = new ArrayList<>();
            try {
                if (data != null) {
                    if (listType == 3) {
                        while (data.moveToNext()) {
                            DateSortedMusicItem it = new DateSortedMusicItem();
                            int index = data.getColumnIndex(MediaStore.Audio.Albums._ID);
                            it.timestamp = data.getLong(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            it.songName = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.DATA);
                            it.filePath = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                            it.album = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            it.artist = data.getString(index);
                            songs.add(it);
                        }
                    } else if (listType == 2) {
                        while (data.moveToNext()) {
                            DateSortedMusicItem it = new DateSortedMusicItem();
                            int index = data.getColumnIndex(MediaStore.Audio.Albums._ID);
                            it.timestamp = data.getLong(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            it.songName = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            it.artist = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                            it.dateModified = data.getLong(index);
                            songs.add(it);
                        }
                    } else {
                        while (data.moveToNext()) {
                            DateSortedMusicItem it = new DateSortedMusicItem();
                            int index = data.getColumnIndex(MediaStore.Audio.Albums._ID);
                            it.timestamp = data.getLong(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            it.songName = data.getString(index);
                            index = data.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            it.artist = data.getString(index);
                            songs.add(it);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (data != null) {
                    data.close();
                }
            }
            // A null cursor yields an empty list, which onPostExecute shows as no songs.
            return songs;
        }

        /**
         * Replaces items as a whole and then updates the header, the counts and Play all the same
         * way as the empty-cursor path in onCursorLoaded.
         */
        @Override
        protected void onPostExecute(List<DateSortedMusicItem> result) {
            if (!SongListActivity.this.isDestroyed() && !SongListActivity.this.isFinishing()) {
                // The next song tap sends the new list to playback.
                resetOnLoad = true;
                items.clear();
                items.addAll(result);
                boolean hasSongs = items != null && items.size() != 0;
                headerBehavior.setExpanded(hasSongs);
                if (!hasSongs) {
                    headerBehavior.collapse();
                }
                if (songRecyclerView.getVisibility() != View.VISIBLE) {
                    songRecyclerView.setVisibility(View.VISIBLE);
                }
                songAdapter.setLoadState(0);
                songAdapter.notifyDataSetChanged();
                songsLoaded = true;

                songCountSubView.setText(getResources()
                        .getString(R.string.songTotalNumber, items.size()));
                songCountView.setText(getResources()
                        .getString(R.string.songTotalNumber, items.size()));
                playAllView.setEnabled(hasSongs);
            }
        }
    }

    /**
     * Deletes playlist ids[0] from PLAYLIST_URI. Success means at least one row was deleted, and a
     * missing id counts as failure.
     */
    class DeletePlaylistTask extends AsyncTask<Long, Void, Boolean> {

        public DeletePlaylistTask(Context cx) {
        }

        @Override
        protected Boolean doInBackground(Long... ids) {
            if (ids != null && ids.length != 0) {
                // playlist ids up to 1 are never deleted
                if (ids[0] <= 1L) {
                    return false;
                }
                // The where clause matches the single row whose _id equals the given id.
                int delCount = getContentResolver().delete(MusicQueryUtils.PLAYLIST_URI,
                        " _id = " + ids[0], null);
                if (delCount > 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            // The activity finishes whether or not the delete succeeded, and the toast appears
            // only after a successful delete.
            if (!isDestroyed()) {
                finish();
            }
            if (deleted) {
                Toast.makeText(
                        SongListActivity.this,
                        SongListActivity.this.getResources().getString(R.string
                                .songlist_delete_success), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
