/*
 * Shows one media list screen whose kind comes from the integer "type" extra held in mode: 1 lists
 * songs, 0 artists, 3 folders and 6 ignored folders. Every resume reloads the data: modes 0, 1 and
 * 3 restart a CursorLoader over MediaStore audio directly, while mode 6 first runs
 * IgnoredPathsTask to build a LIKE selection from the ignored-folder table and hands it to the
 * loader in a Bundle. onLoadFinished passes the cursor to SongListTask, which parses, groups and
 * sorts off the main thread and then replaces the shared items list in place and refreshes the
 * adapter and header counts. When the adapter reports a selection, a select header and a bottom
 * action bar are inflated, and back leaves selection mode before it closes the screen. The app
 * bar's scroll offset fades the large header out and the collapsed title in.
 */
package com.lormetia.music.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.ossdk.dialog.TalpaOssdkContentBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.MediaEntry;
import com.lormetia.music.model.StorageData;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MathUtils;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.SongComparator;
import com.lormetia.music.view.MusicPlayPanel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Serves as the loader callback for the MediaStore query, the click listener for header, toolbar
 * and bottom buttons, and the check listener for the select-all box.
 */
public class MusicCommonActivity extends DeleteBaseActivity implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView typeNameExtraView;
    private View headerTitleContainer;
    private ImageView waterMarkView;
    private ImageView headerLogoView;
    private View settingsButton;
    private View headerToolbarContainer;
    private TextView typeNameExtraTopView;
    private TextView typeNameTopView;
    private TextView titleView;
    private ImageView playAllSmallButton;
    private TextView titleSubView;
    private TextView playAllButton;
    private TextView typeNameView;
    private RecyclerView recyclerView;
    private MusicCommitRecyclerViewAdapter adapter;
    private SongComparator songComparator;
    private LoaderManager loaderManager;
    private SongListTask songListTask;

    private final String logTag = "MusicCommonActivity";
    private IgnoredPathsTask ignoredPathsTask;

    /**
     * Passed when opening the detail screen; onActivityResult reloads based on mode and result
     * code and does not compare this value.
     */
    private int requestCode = 111;
    private AppBarLayout appBarLayout;
    private ViewStub selectHeaderStub;
    private AppCompatCheckBox allChoiceCheckBox;
    private ViewStub bottomContainerStub;
    private TextView addToListButton;
    private TextView deleteButton;
    private TextView actionTitleView;
    /**
     * The one loader id this screen uses, so each restartLoader call replaces the previous query
     * instead of adding a second loader.
     */
    private int loaderId = 1;
    /**
     * Bundle key that carries the ignored-folder selection from IgnoredPathsTask into
     * onCreateLoader.
     */
    private String ignoreFileKey = "key_ignorefile";
    /**
     * True whenever items has been replaced or changed; the next song tap then sends the whole
     * list to the player through playSongs, and later taps only pick a position. It starts true so
     * the first tap always loads the queue.
     */
    private boolean pendingReset = true;
    /**
     * Forwards every app bar scroll to updateHeaderAlpha; onDestroy removes it again.
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            updateHeaderAlpha(appBarLayout, verticalOffset);
        }
    };

    /**
     * Receives the adapter's row events: item and song taps, menu taps, play-all and selection
     * changes.
     */
    private DeleteBaseActivity.ItemActionListener actionListener = new DeleteBaseActivity.ItemActionListener() {
        // Builds the extras for SongerAndFolderInfoActivity: artists pass info.timestamp as "id"
        // plus the name, and both folder modes pass the folder path and name. Other modes leave
        // the bundle empty.
        @Override
        public void onItemClick(Object item) {
            Bundle bundle = new Bundle();

            if (mode == 0) {
                ArtistInfoEntry info = (ArtistInfoEntry) item;
                bundle.putLong("type", 0);
                bundle.putLong("id", info.timestamp);
                bundle.putString("title", info.artist);
            } else if (mode == 3) {
                StorageData storageData = (StorageData) item;
                bundle.putLong("type", 3);
                bundle.putString("folderPath", storageData.storagePath);
                bundle.putString("title", storageData.folderName);
            } else if (mode == 6) {
                StorageData storageData = (StorageData) item;
                bundle.putLong("type", 6);
                bundle.putString("folderPath", storageData.storagePath);
                bundle.putString("title", storageData.folderName);
            }

            Intent intent = new Intent(MusicCommonActivity.this, SongerAndFolderInfoActivity.class);
            intent.putExtras(bundle);
            // Started for a result so that, for artists and folders, onActivityResult can restart
            // the loader when the detail screen returns RESULT_OK.
            MusicCommonActivity.this.startActivityForResult(intent, requestCode);
        }

        // Hides the normal header and swaps in the selection header.
        @Override
        public void onSelectionStarted(Object item) {
            headerToolbarContainer.setVisibility(View.GONE);

            try {
                // A ViewStub inflates only once; a second call throws, and the catch then shows
                // the already inflated header through the stub's setVisibility, which acts on the
                // inflated view.
                View rootView = selectHeaderStub.inflate();

                if (rootView != null) {
                    allChoiceCheckBox = rootView.findViewById(R.id.all_choice);
                    actionTitleView = rootView.findViewById(R.id.action_title);
                    allChoiceCheckBox.setOnCheckedChangeListener(MusicCommonActivity.this);
                    rootView.findViewById(R.id.ivBackSelect).setOnClickListener(MusicCommonActivity.this);
                }
            } catch (Exception e) {
                selectHeaderStub.setVisibility(View.VISIBLE);
            }

            // Brings up the bottom action bar the same way, hides the play panel and disables
            // play-all while rows are being chosen.
            initBottomButtons();
            playPanel.setVisibility(View.GONE);
            playAllButton.setEnabled(false);
            Analytics.logEvent("MU_041");
        }

        @Override
        public void onSongClick(int position) {
            long type;

            // Mode 1 gives -5, mode 0 gives -4, mode 3 gives -3, and any other mode (including 6)
            // falls to -5. onPlayAll repeats this mapping, so keep the two in step.
            if (mode == 1) {
                type = -5;
            } else {
                type = mode == 0 ? -4 : (mode == 3 ? -3 : -5);
            }

            // After a reload or removal the full list is resent as the queue; otherwise the player
            // already holds this list and only the position is passed.
            if (pendingReset) {
                MusicUtils.playSongs(MusicEngine.getInstance().getContext(), items,
                        position, type);
                pendingReset = false;
            } else {
                MusicUtils.playSongAt(MusicEngine.getInstance().getContext(),
                        position, type);
            }

        }

        // Plays the whole list starting at position; the header buttons pass 0, so playback starts
        // from the first row.
        @Override
        public void onPlayAll(int position) {
            long type;

            if (mode == 1) {
                type = -5;
            } else {
                type = mode == 0 ? -4 : (mode == 3 ? -3 : -5);
            }

            MusicUtils.playAll(MusicCommonActivity.this, items, position, type);
        }

        // Action buttons are enabled exactly when at least one row is checked; the null checks
        // cover mode 6, where the bottom bar is never inflated.
        @Override
        public void onSelectionChanged(boolean isAllChecked, boolean hasChecked) {
            if (hasChecked) {
                if (addToListButton != null)
                    addToListButton.setEnabled(true);
                if (deleteButton != null)
                    deleteButton.setEnabled(true);
            } else {
                if (addToListButton != null)
                    addToListButton.setEnabled(false);
                if (deleteButton != null)
                    deleteButton.setEnabled(false);
            }

            // The listener is detached so that setChecked does not reach onCheckedChanged.
            // Otherwise, with all 3 rows checked, unchecking one would set the box to false, fire
            // selectAll(false) and clear the other 2 as well.
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(isAllChecked);
            allChoiceCheckBox.setOnCheckedChangeListener(MusicCommonActivity.this);
            actionTitleView.setText(getString(R.string.add_to_playlist_num,
                    adapter.getSelectedPositions().size()));
        }


        // The view's tag carries the row index. The index is checked against items because the
        // list may have been replaced since the row was bound.
        @Override
        public void onMenuClick(View v) {
            int index = (int) v.getTag();

            if (index < items.size()) {

                // In the ignored-folder list the row button removes the folder from the list at
                // once instead of opening a menu.
                if (mode == 6) {
                    StorageData data = (StorageData) items.get(index);
                    removeItem(data);
                } else {
                    showItemMenu(v, index);
                }
            }

        }
    };

    /**
     * Without a "type" extra mode is -1, and the screen finishes before any layout is set. The
     * offset listener is attached after initViews because appBarLayout is assigned there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("type", -1);

        if (mode == -1) {
            finish();
            return;
        }

        setContentView(R.layout.activity_music_common);
        initViews();
        // Kept for reloadData, which runs in onResume and therefore after this point.
        loaderManager = getLoaderManager();
        appBarLayout.addOnOffsetChangedListener(offsetListener);
    }

    /**
     * isRefreshing keeps playbackReceiver registered at most once between start and stop; onStop
     * clears the flag when it unregisters. Registration errors are only logged.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            if (!isRefreshing) {
                isRefreshing = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MediaPlaybackService.META_CHANGED);
                intentFilter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
                registerReceiver(playbackReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playbackReceiver != null && isRefreshing) {
            isRefreshing = false;
            unregisterReceiver(playbackReceiver);
        }
    }

    /**
     * Mode 6 needs the ignored-folder selection before it can query, so it cancels a still-running
     * IgnoredPathsTask and starts a new one whose result restarts the loader. All other modes
     * restart the loader with no arguments.
     */
    private void reloadData() {
        if (mode == 6) {
            if (ignoredPathsTask != null) {
                if (ignoredPathsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    ignoredPathsTask.cancel(true);
                    ignoredPathsTask = null;
                }
            }

            ignoredPathsTask = new MusicCommonActivity.IgnoredPathsTask();
            ignoredPathsTask.executeOnExecutor(MusicEngine.getInstance().getExecutor());
        } else {
            loaderManager.restartLoader(loaderId, null, this);
        }

        Logger.debug(logTag, "开始拉数据");
    }

    /**
     * Only artist and folder lists reload here, and only on RESULT_OK; the request code is not
     * compared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((mode == 0 || mode == 3) && resultCode == RESULT_OK) {
            loaderManager.restartLoader(loaderId, null, this);
        }
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Binds every view and sets what is visible for the current mode, then fills the header.
     */
    private void initViews() {
        headerToolbarContainer = findViewById(R.id.headerToolbarContainer);
        selectHeaderStub = findViewById(R.id.viewStub);
        headerTitleContainer = findViewById(R.id.headerTitleContainer);
        waterMarkView = findViewById(R.id.ivWaterMark);
        songCountSubView = findViewById(R.id.tvCountTop);
        headerLogoView = findViewById(R.id.ivHeaderLogo);
        recyclerView = findViewById(R.id.recycleView);
        MusicUtils.initRecyclerView(recyclerView);
        // Mode 6 hides the play panel further down, and here the list's bottom margin is set to 0.
        if (mode == 6) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams ) recyclerView.getLayoutParams();
            p.bottomMargin = 0;
            recyclerView.setLayoutParams(p);
        }
        // The adapter is built over the shared items list, so later loads change items in place
        // and call notifyDataSetChanged instead of creating a new adapter.
        adapter = new MusicCommitRecyclerViewAdapter(this,
                items, actionListener);
        adapter.setListType(mode);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter.setLayoutManager(linearLayoutManager);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        trackCountView = findViewById(R.id.tvCountExtra);
        typeNameExtraView = findViewById(R.id.tvTypeNameExtra);
        trackCountSubView = findViewById(R.id.tvCountExtraTop);
        typeNameExtraTopView = findViewById(R.id.tvTypeNameExtraTop);
        // The artist and folder modes show the track label next to the second count in both the
        // expanded and collapsed header.
        if (mode == 6 || mode == 3 || mode == 0) {
            typeNameExtraTopView.setText(getResources().getString(R.string.main_track_enter));
            typeNameExtraView.setText(getResources().getString(R.string.main_track_enter));
        }

        titleView = findViewById(R.id.tvTitle);
        typeNameTopView = findViewById(R.id.tvTypeNameTop);
        titleSubView = findViewById(R.id.tvTitleSub);
        songCountView = findViewById(R.id.tvCount);
        typeNameView = findViewById(R.id.tvTypeName);
        playAllButton = findViewById(R.id.btnPlayAll);

        // The large play-all button exists only in the song list; other modes hide it and drop its
        // listener.
        if (mode != 1) {
            playAllButton.setVisibility(View.GONE);
            playAllButton.setOnClickListener(null);
        } else {
            playAllButton.setOnClickListener(this);
        }

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        appBarLayout = findViewById(R.id.app_bar);
        // The header starts fixed and becomes scrollable only once onDataChanged or SongListTask
        // sees a non-empty list.
        setToolbarScrollable(false, collapsingToolbar);
        findViewById(R.id.ivBack).setOnClickListener(this);

        bottomContainerStub = findViewById(R.id.bottomContainer);
        playPanel = findViewById(R.id.bottomPlayPanel);

        playAllSmallButton = findViewById(R.id.ivPlayAllSmall);
        View search = findViewById(R.id.ivSearch);

        // The ignored-folder list has no play panel, search or small play button. Artists and
        // folders keep search but hide the small play button, so only the remaining modes wire it
        // up.
        if (mode == 6) {
            playPanel.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            playAllSmallButton.setVisibility(View.GONE);
        } else {
            playPanel.setBottomListener(this);
            search.setOnClickListener(this);
            if (mode != 0 && mode != 3) {
                playAllSmallButton.setOnClickListener(this);
            } else {
                playAllSmallButton.setVisibility(View.GONE);
            }
        }

        settingsButton = findViewById(R.id.ivSet);
        // The settings entry is shown only in the folder list.
        if (mode == 3) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(this);
        }

        bindHeaderContent();
    }

    /**
     * Sets the logo, title texts, type labels and watermark for the four known modes; any other
     * mode keeps the layout's defaults.
     */
    private void bindHeaderContent() {
        if (mode == 1) {
            headerLogoView.setImageDrawable(getDrawable(R.drawable.music_list_enter_icon));
            titleView.setText(getResources().getString(R.string.main_track_enter));
            titleSubView.setText(getResources().getString(R.string.main_track_enter));
            typeNameView.setText(getResources().getString(R.string.main_track_enter));
            typeNameTopView.setText(getResources().getString(R.string.main_track_enter));
            waterMarkView.setImageDrawable(getResources().getDrawable(R.drawable.watermark_song));
        } else if (mode == 0) {
            headerLogoView.setImageDrawable(getDrawable(R.drawable.music_artist_enter_icon));
            titleView.setText(getString(R.string.main_artist_enter));
            titleSubView.setText(getString(R.string.main_artist_enter));
            typeNameView.setText(getString(R.string.main_artist_enter));
            typeNameTopView.setText(getString(R.string.main_artist_enter));
            waterMarkView.setImageDrawable(getResources().getDrawable(R.drawable.water_songer));
        } else if (mode == 3) {
            headerLogoView.setImageDrawable(getDrawable(R.drawable.music_folder_enter_icon));
            titleView.setText(getString(R.string.main_folder_enter));
            titleSubView.setText(getString(R.string.main_folder_enter));
            waterMarkView.setImageDrawable(getResources().getDrawable(R.drawable.watermark_folder));
            typeNameView.setText(getResources().getString(R.string.str_type_documents));
            typeNameTopView.setText(getResources().getString(R.string.str_type_documents));
        } else if (mode == 6) {
            headerLogoView.setImageDrawable(getDrawable(R.drawable.music_folder_enter_icon));
            titleView.setText(getString(R.string.str_ignored_folder));
            titleSubView.setText(getString(R.string.str_ignored_folder));
            waterMarkView.setImageDrawable(getResources().getDrawable(R.drawable.watermark_folder));
            typeNameView.setText(getResources().getString(R.string.str_type_documents));
            typeNameTopView.setText(getResources().getString(R.string.str_type_documents));
        }
    }

    /**
     * Over the first 44 px of collapse the expanded content fades from 1 to 0; taking divide as
     * the quotient, offset 22 gives alpha 0.5. From 44 px to the full scroll range the collapsed
     * title fades in: with a range of 244, offset 144 gives (144-44)/(244-44) = 0.5.
     */
    private void updateHeaderAlpha(AppBarLayout appBarLayout, int verticalOffset) {
        int offset = Math.abs(verticalOffset);

        if (offset <= 44) {
            setContentAlpha(1 - MathUtils.divide(offset, 44));
        } else {
            // Beyond 44 px the content stays fully hidden instead of going below zero.
            setContentAlpha(0);
        }
        if (offset >= 44) {
            float percentage = MathUtils.divide(offset - 44, appBarLayout.getTotalScrollRange() - 44);
            headerTitleContainer.setAlpha(percentage);

            // In modes other than 0, 3 and 6 the small play button follows the title's alpha as an
            // image alpha from 0 to 255, so 0.5 becomes 127.
            if (mode != 0 && mode != 3 && mode != 6) {
                playAllSmallButton.setVisibility(View.VISIBLE);
                playAllSmallButton.setImageAlpha((int) (255 * percentage));
            }

        } else {
            // Below 44 px the collapsed title is invisible and the small button is removed from
            // the layout.
            headerTitleContainer.setAlpha(0);

            if (mode != 0 && mode != 3 && mode != 6) {
                playAllSmallButton.setImageAlpha(0);
                playAllSmallButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Image views take alpha as an int from 0 to 255 and other views as a float from 0 to 1, so
     * alpha 0.5 gives image alpha 127 and view alpha 0.5.
     */
    private void setContentAlpha(float alpha) {
        waterMarkView.setImageAlpha((int) (alpha * 255));
        headerLogoView.setImageAlpha((int) (alpha * 255));
        titleSubView.setAlpha(alpha);
        songCountView.setAlpha(alpha);
        typeNameView.setAlpha(alpha);
        trackCountView.setAlpha(alpha);
        typeNameExtraView.setAlpha(alpha);
        playAllButton.setAlpha(alpha);
    }

    /**
     * An empty list disables play-all and stops the header from collapsing. In the song list the
     * item count is the song count, so both count views show items.size().
     */
    @Override
    protected void onDataChanged() {
        if (items != null && items.size() == 0) {
            playAllButton.setEnabled(false);
        }
        setToolbarScrollable((!(items == null || items.size() == 0)), collapsingToolbar);

        if (mode == 1) {
            songCountView.setText(String.valueOf(items.size()));
            songCountSubView.setText(String.valueOf(items.size()));
        }
    }

    /**
     * The ignored-folder list never gets a bottom bar. The stub inflates only on the first call,
     * and later calls throw and are caught so the existing bar is shown again.
     */
    private void initBottomButtons() {
        if (mode != 6) {
            try {
                View root = bottomContainerStub.inflate();
                deleteButton = root.findViewById(R.id.btnDeleteFormThis);
                addToListButton = root.findViewById(R.id.btnAdToOtherSongList);
                deleteButton.setOnClickListener(this);
                addToListButton.setOnClickListener(this);

                // In the folder list the delete button turns into an "ignore folder" action with
                // its own top icon, and add-to-playlist is hidden.
                if (mode == 3) {
                    addToListButton.setVisibility(View.GONE);
                    deleteButton.setText(getResources().getString(R.string.str_ignore_folder));
                    Drawable topDrawable = getResources().getDrawable(R.drawable.selector_ignorefold_bg);
                    deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
                }
            } catch (Exception e) {
                bottomContainerStub.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called only from the ignored-folder list. It drops the folder locally and refreshes the
     * headers without reloading, so the list updates at once.
     */
    private void removeItem(StorageData data) {
        // The list changed, so the next song tap must resend the whole queue.
        pendingReset = true;
        items.remove(data);
        adapter.notifyDataSetChanged();
        // Totals are recomputed from the folders that remain. With folders of 3 and 5 songs,
        // removing the first shows 1 folder and 5 songs. In folder modes trackCountView holds the
        // song total.
        long songCount = 0;
        for (int i = 0; i < items.size(); i++) {
            StorageData storageData = (StorageData) items.get(i);
            songCount += storageData.songCount;
        }

        trackCountView.setText(String.valueOf(songCount));
        trackCountSubView.setText(String.valueOf(songCount));
        songCountView.setText(String.valueOf(items.size()));
        songCountSubView.setText(String.valueOf(items.size()));
        setToolbarScrollable((!(items == null || items.size() == 0)), collapsingToolbar);
        // The restore runs in the background with the removed folder's path as its single
        // argument.
        new DeleteBaseActivity.RestoreIgnoredFilesTask().executeOnExecutor(MusicEngine.getInstance().getExecutor(),
                new String[]{data.storagePath});
    }

    /**
     * A removed storage volume changes what is listed, so the list reloads unless the screen is
     * already going away.
     */
    @Override
    protected void onMediaEjected() {
        if (!isDestroyed() && !isFinishing()) {
            reloadData();
        }
    }

    /**
     * Builds the MediaStore audio query for the current mode. An empty selection becomes null so
     * that no WHERE clause is applied.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Logger.info(logTag, "onCreateLoader:time:" + System.currentTimeMillis());
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] projection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // Songs and artists use the shared filter selection with sort keys on title or artist;
        // both folder modes use the folder projection and sort by title key. Any other mode keeps
        // a null projection, which returns all columns.
        switch (mode) {
            case 1:
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION
                };
                selection = MusicQueryUtils.buildFilterSelection(false);
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;
                break;
            case 0:
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION
                };
                selection = MusicQueryUtils.buildFilterSelection(false);
                sortOrder = MediaStore.Audio.Media.ARTIST_KEY;
                break;
            case 6:
            case 3:
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = MusicQueryUtils.FOLDER_PROJECTION;

                if (mode == 6) {
                    // The args bundle comes from IgnoredPathsTask, which is the only path that
                    // loads mode 6.
                    String ignorePaths = args.getString(ignoreFileKey);

                    if (TextUtils.isEmpty(ignorePaths)) {
                        // With no ignored folders, the selection "1=0" matches no rows, so the
                        // list shows empty instead of every song.
                        selection = "1=0";
                    } else {
                        StringBuilder builder = new StringBuilder();
                        // The OR-joined folder tests are wrapped in parentheses so that the size
                        // and duration filters apply to all of them. Without the parentheses, "A
                        // OR B and size" would filter only B.
                        builder.append(" ( ").append(ignorePaths).append(" ) ");
                        // A filter is added only when its preference has been stored; -1 is the
                        // value used when the preference is missing.
                        if (MusicEngine.getInstance().getPreferences().getInt("is_filter_music_size", -1) != -1) {
                            builder.append(" and ").append(MusicQueryUtils.getSizeFilterSelection());
                        }
                        if (MusicEngine.getInstance().getPreferences().getInt("is_filter_music_duraction", -1) != -1) {
                            builder.append(" and ").append(MusicQueryUtils.getDurationFilterSelection());
                        }
                        selection = builder.toString();
                    }
                } else {
                    selection = MusicQueryUtils.buildFilterSelection(false);
                }
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;
                break;
        }

        return new CursorLoader(this, contentUri, projection,
                TextUtils.isEmpty(selection) ? null : selection, selectionArgs, sortOrder);
    }

    /**
     * Nothing is released here; items keeps the last list until the next load replaces it.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * The cursor is parsed off the main thread instead of in this callback.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        startSongListTask(loader, (Cursor) data);
    }

    /**
     * A running task is cancelled so that its stale list never reaches onPostExecute; cancelled
     * tasks skip it. The new task gets the cursor as its only argument.
     */
    public void startSongListTask(Loader<Cursor> loader, Cursor data) {
        if ((songListTask != null)) {
            if (songListTask.getStatus() == AsyncTask.Status.RUNNING) {
                songListTask.cancel(true);
                songListTask = null;
            }
        }

        songListTask = new SongListTask();
        songListTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(), data);
    }

    /**
     * Reads the ignored-folder paths and turns them into a selection string for the mode 6 loader.
     */
    class IgnoredPathsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Locking on the class object makes instances that overlap on the engine's executor
            // build their selections one at a time.
            synchronized (MusicCommonActivity.IgnoredPathsTask.class) {
                String ignoreSelection = null;
                Cursor cursor = null;
                try {
                    cursor = MusicEngine.getInstance().getContext().getContentResolver().query(
                            MusicQueryUtils.IGNORED_FOLDERS_URI, null, null, null, null);

                    // An empty or missing table leaves the result null, which onCreateLoader turns
                    // into "1=0".
                    if (cursor != null && cursor.getCount() != 0) {
                        ArrayList<String> ignoreFiles = new ArrayList();

                        while (cursor.moveToNext()) {
                            // The first column of each row is taken as the folder path.
                            ignoreFiles.add(cursor.getString(0));
                        }

                        StringBuilder builder = new StringBuilder();

                        // Match only files directly inside each ignored folder
                        for (int i = 0; i < ignoreFiles.size(); ++i) {
                            String ignoreFile = ignoreFiles.get(i);
                            String escapedPath = ignoreFile == null ? null : MusicQueryUtils.escapeLike(ignoreFile).replace("'", "''");
                            // Each folder adds "_data LIKE 'dir/%' AND _data NOT LIKE 'dir/%/%'", with
                            // dir's % and _ escaped.
                            // For dir /m/a, /m/a/x.mp3 matches, while /m/a/b/x.mp3 fails the
                            // second test.
                            builder.append(MediaStore.Audio.Media.DATA).append(" LIKE '")
                                    .append(escapedPath).append("/%' ESCAPE '\\'")
                                    .append(" AND ").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE '")
                                    .append(escapedPath).append("/%/%' ESCAPE '\\'");

                            // " OR " goes between folders but not after the last, so two folders
                            // give "X OR Y".
                            if (ignoreFiles.size() - 1 > i) {
                                builder.append(" OR ");
                            }
                        }

                        ignoreSelection = builder.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return ignoreSelection;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            onIgnoredPathsLoaded(s);
        }

        /**
         * Restarts the loader with the selection under ignoreFileKey, unless the screen is
         * finishing or destroyed.
         */
        protected void onIgnoredPathsLoaded(String s) {
            super.onPostExecute(s);

            if (!isDestroyed() && !isFinishing()) {
                Bundle bundle = new Bundle();
                bundle.putString(ignoreFileKey, s);
                loaderManager.restartLoader(loaderId, bundle, MusicCommonActivity.this);
            }
        }
    }

    // State is intentionally not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * In selection mode, back only leaves selection: it restores the normal header, clears the
     * checks, resets the select-all box with its listener detached, hides the bottom bar and
     * brings the play panel back (except in mode 6). Outside selection mode it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isSelectionMode()) {
            headerToolbarContainer.setVisibility(View.VISIBLE);
            selectHeaderStub.setVisibility(View.GONE);
            adapter.clearSelection();
            setToolbarScrollable(items.size() != 0, collapsingToolbar);
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(false);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
            bottomContainerStub.setVisibility(View.GONE);
            playPanel.setVisibility(mode == 6 ? View.GONE : View.VISIBLE);
            // Play-all comes back only when there is something to play.
            playAllButton.setEnabled(((!(items == null || items.size() == 0))));
            return;
        }

        super.onBackPressed();
    }

    /**
     * Routes all header, toolbar and bottom bar clicks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSet:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                Analytics.logEvent("MU_032");
                break;
            case R.id.ivSearch:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                Analytics.logEvent("MU_001");
                break;
            case R.id.ivBackSelect:
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.btnPlayAll:
                actionListener.onPlayAll(0);
                Analytics.logEvent("MU_008");
                break;
            case R.id.ivPlayAllSmall:
                // At exactly 44 px of collapse the small button is visible but has image alpha 0,
                // so taps are ignored until it can be seen.
                if (playAllSmallButton.getImageAlpha() != 0) {
                    actionListener.onPlayAll(0);
                    Analytics.logEvent("MU_008");
                }
                break;
            case R.id.btnDeleteFormThis:
                showDeleteDialog();
                Analytics.logEventWithParam("MU_011", "longpress", "1");
                break;
            case R.id.btnAdToOtherSongList:
                showAddToPlaylistDialog(-1L, true);
                Analytics.logEventWithParam("MU_011", "longpress", "2");
                break;
        }
    }


    /**
     * Picks a confirmation message for the mode; the folder mode adds an extra ignore hint. The
     * positive button calls removeSelected(true).
     */
    private void showDeleteDialog() {
        String ignoreHint = "";
        String rightText = getResources().getString(R.string.dialog_right_text);
        String leftText = getResources().getString(R.string.dialog_left_text);
        String deleteHint = "";

        if (mode == 1) {
            deleteHint = getResources().getString(R.string.delete_song);
        } else if (mode == 0) {
            deleteHint = getResources().getString(R.string.delete_artist);
        } else if (mode == 3) {
            deleteHint = getResources().getString(R.string.str_ignore_hint);
            ignoreHint = getResources().getString(R.string.ignore_hint);
        }

        TalpaOssdkContentBottomDialog.showDialog(this, null, deleteHint, ignoreHint, leftText,
                rightText, null, new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        removeSelected(true);
                    }
                }).updatePositiveBtnColor(Color.WHITE);
    }

    /**
     * The select-all box checks or clears every row, updates the selected-count title and enables
     * the action buttons to match.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.selectAll(isChecked);
        actionTitleView.setText(getString(R.string.add_to_playlist_num,
                adapter.getSelectedPositions().size()));

        if (deleteButton != null)
            deleteButton.setEnabled(isChecked);

        if (addToListButton != null)
            addToListButton.setEnabled(isChecked);
    }

    /**
     * Detaches listeners and cancels background work before the views are dropped. The
     * ignored-paths task is cancelled only while running, and the song task is always cancelled.
     */
    @Override
    protected void onDestroy() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
        }

        if (ignoredPathsTask != null) {
            if ((ignoredPathsTask.getStatus() == AsyncTask.Status.RUNNING)) {
                ignoredPathsTask.cancel(true);
                ignoredPathsTask = null;
            }
        }

        songComparator = null;
        if (recyclerView != null) {
            ((CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams()).setBehavior(null);
        }
        if (adapter != null) {
            adapter.releaseAdapter();
            adapter = null;
        }
        if (songListTask != null) {
            songListTask.cancel(true);
            songListTask = null;
        }
        if (loaderManager != null) {
            // Destroying the loader stops further onLoadFinished calls for this screen.
            loaderManager.destroyLoader(loaderId);
            loaderManager = null;
        }
        recyclerView = null;
        super.onDestroy();
    }

    /**
     * Turns a cursor into the displayed list in the background and applies it on the main thread.
     */
    private class SongListTask extends AsyncTask<Cursor, Void, List> {

        @Override
        protected List doInBackground(Cursor[] data) {
            return buildSongList(data);
        }

        @Override
        protected void onPostExecute(List data) {
            showSongList(data);
        }

        /**
         * Returns null for a missing or empty cursor, an empty parse, or any exception. The
         * comparator is made once per activity for the current mode.
         */
        protected List buildSongList(Cursor[] data) {
            List retList = null;

            try {
                if (data != null && data.length != 0) {
                    Cursor cursor = data[0];
                    List mediaEntries = MusicQueryUtils.parseCursor(mode, cursor);

                    if (mediaEntries != null && mediaEntries.size() != 0) {
                        if (songComparator == null) {
                            songComparator = new SongComparator(MusicEngine.getInstance().getContext(), mode);
                        }

                        if (mode == 3) {
                            // Folders found in the JSON list stored under
                            // Constants.remoteFolderKey are pinned. In each stored MediaEntry,
                            // author is the folder path, trackNumber its order, genre its icon and
                            // title its display name. The first matching folder is moved out of
                            // storageDatas with type 1.
                            ArrayList<StorageData> storageDatas = MusicQueryUtils.groupByFolder((ArrayList) mediaEntries);
                            String pinnedFoldersJson = MusicEngine.getInstance().getPreferences()
                                    .getString(Constants.remoteFolderKey, null);
                            ArrayList<StorageData> pinnedFolders = null;

                            if (!TextUtils.isEmpty(pinnedFoldersJson)) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<ArrayList<MediaEntry>>() {
                                    }.getType();
                                    ArrayList<MediaEntry> storedEntries = gson.fromJson(pinnedFoldersJson, type);

                                    if (storedEntries != null && storedEntries.size() > 0) {
                                        for (int i = 0; i < storedEntries.size(); i++) {
                                            MediaEntry highPriorityEntry = storedEntries.get(i);
                                            String folderPath = highPriorityEntry.author;

                                            if (!TextUtils.isEmpty(folderPath)) {
                                                ListIterator iterator = storageDatas.listIterator();

                                                while (iterator.hasNext()) {
                                                    StorageData storageData = (StorageData) iterator.next();

                                                    if (folderPath.equals(storageData.storagePath)) {
                                                        if (pinnedFolders == null) {
                                                            pinnedFolders = new ArrayList<>();
                                                        }
                                                        storageData.type = 1;
                                                        storageData.sortOrder = highPriorityEntry.trackNumber;
                                                        storageData.icon = highPriorityEntry.genre;
                                                        storageData.folderName = highPriorityEntry.title;
                                                        iterator.remove();
                                                        pinnedFolders.add(storageData);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The unpinned folders are sorted with the comparator, and the pinned
                            // ones by StorageData's own ordering, then put in front. For folders
                            // A, B and C with B pinned, the result is B followed by the sorted A
                            // and C.
                            Collections.sort(storageDatas, songComparator);
                            // Folders found in the stored list go to the top
                            if ((pinnedFolders != null) && (pinnedFolders.size() > 0)) {
                                Collections.sort(pinnedFolders);
                                storageDatas.addAll(0, pinnedFolders);
                            }
                            retList = storageDatas;
                        } else if (mode == 6) {
                            // Ignored folders are grouped and sorted the same way but never
                            // pinned.
                            ArrayList<StorageData> storageDatas = MusicQueryUtils.groupByFolder((ArrayList) mediaEntries);
                            Collections.sort(storageDatas, songComparator);
                            retList = storageDatas;
                        } else {
                            Collections.sort(mediaEntries, songComparator);
                            retList = mediaEntries;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retList;
        }

        /**
         * Applies the result unless the screen is finishing; null and empty both show an empty
         * list.
         */
        protected void showSongList(List realData) {
            if (!isDestroyed() && !isFinishing()) {
                // Data has arrived, so the list leaves its loading row.
                adapter.setLoadState(0);
                setToolbarScrollable(!(realData == null || realData.size() == 0), collapsingToolbar);
                playAllButton.setEnabled(!(realData == null || realData.size() == 0));

                if (realData == null || realData.size() == 0) {
                    pendingReset = true;
                    items.clear();
                    adapter.notifyDataSetChanged();
                    songCountView.setText(String.valueOf(items.size()));
                    songCountSubView.setText(String.valueOf(items.size()));

                    // Modes with a second count (tracks) reset it to 0 as well.
                    if (mode == 3 || mode == 6 || mode == 0) {
                        trackCountView.setText(String.valueOf(0));
                        trackCountSubView.setText(String.valueOf(0));
                    }

                } else {
                    int songCounts = 0;

                    // The header's second count is the total number of songs: two folders of 3 and
                    // 5 songs show 8 songs and 2 folders. Artists sum numberOfTracks the same way,
                    // and the song list shows only the item count.
                    if (mode == 3 || mode == 6) {
                        ArrayList<StorageData> newFolders = (ArrayList<StorageData>) realData;

                        for (StorageData folder : newFolders) {
                            songCounts += folder.songCount;
                        }

                        trackCountView.setText(String.valueOf(songCounts));
                        trackCountSubView.setText(String.valueOf(songCounts));
                    } else if (mode == 0) {
                        ArrayList<ArtistInfoEntry> newArtists = (ArrayList<ArtistInfoEntry>) realData;

                        for (int i = 0; i < newArtists.size(); i++) {
                            ArtistInfoEntry entry = newArtists.get(i);
                            songCounts += entry.numberOfTracks;
                        }

                        trackCountView.setText(String.valueOf(songCounts));
                        trackCountSubView.setText(String.valueOf(songCounts));
                    }

                    // items is replaced in place because the adapter holds the same list.
                    // pendingReset makes the next tap resend the new queue.
                    pendingReset = true;
                    items.clear();
                    items.addAll(realData);
                    songCountView.setText(String.valueOf(items.size()));
                    songCountSubView.setText(String.valueOf(items.size()));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
