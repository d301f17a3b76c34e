/*
 * Shows the songs of one artist (type 0), one album matched by its title (type 2) or one folder
 * (types 3 and 6), read from MediaStore by a CursorLoader that is restarted on every resume and
 * when media is ejected. Loaded rows are parsed, sorted and copied into the items list from the
 * base class, which the adapter displays and the play and delete actions use. Selecting an item
 * inflates a header and a footer from view stubs and hides the normal toolbar and play panel; the
 * first back press restores them instead of leaving. Type 6 hides search and add-to-playlist and
 * passes 6 to the item menu.
 */
package com.lormetia.music.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.transsion.ossdk.dialog.TalpaOssdkContentBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.SongComparator;

import java.util.Collections;
import java.util.List;

public class SongerAndFolderInfoActivity extends DeleteBaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeleteBaseActivity.ItemActionListener {
    private TextView titleView;
    private SongComparator songComparator;
    private String titleText;
    private MusicCommitRecyclerViewAdapter adapter;
    /**
     * Read from the "type" extra; only 0, 2, 3 and 6 get past onCreate, and onCreateLoader and the
     * views branch on it.
     */
    private long listType;
    private long artistId;
    /**
     * Set only for types 3 and 6; artistId is set only for type 0.
     */
    private String folderPath;
    private LoaderManager loaderManager;
    /**
     * True once the playback receiver is registered, so onDestroy unregisters only what was
     * registered; onCreate can finish before that point.
     */
    private boolean receiverRegistered = false;
    private ViewStub selectedHeaderStub;
    private ViewStub editContainerStub;
    private TextView deleteButton;
    private TextView addToPlaylistButton;
    private AppCompatCheckBox allChoiceCheckBox;
    private View headerContainer;
    private ImageButton playAllButton;
    private TextView actionTitleView;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent or with an unknown type, the activity finishes before any layout,
        // adapter or receiver exists, which is why onDestroy checks receiverRegistered and a null
        // adapter.
        if (intent == null) {
            finish();
            return;
        }
        listType = intent.getLongExtra("type", -1);
        if (listType == 0) {
            artistId = intent.getLongExtra("id", -1);
        } else if (listType == 3 || listType == 6) {
            folderPath = intent.getStringExtra("folderPath");
        } else if (listType == 2) {
            // album lists only need the title
        } else {
            finish();
            return;
        }
        titleText = intent.getStringExtra("title");
        mode = 1;
        setContentView(R.layout.activity_songer_and_folder_info);
        loaderManager = getLoaderManager();
        initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MediaPlaybackService.META_CHANGED);
        intentFilter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // Registered on the application context, so it must be unregistered on that same context,
        // as onDestroy does.
        getApplicationContext().registerReceiver(playbackReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting rather than reusing the loader re-runs the query on every return to the
        // screen, so filter changes saved in Settings take effect.
        loaderManager.restartLoader(1, null, this);
    }

    private void initViews() {
        titleView = findViewById(R.id.tvTitle);
        // A null, empty or "<unknown>" title falls back to the unknown-artist string, for every
        // list type.
        titleView.setText(!"<unknown>".equals(titleText) && !TextUtils.isEmpty(titleText) ? titleText : getString(R.string.unknow_artist));
        songCountSubView = findViewById(R.id.tvCountTop);
        recyclerView = findViewById(R.id.recycleView);
        // The adapter shares the items list object; onSongsLoaded refills that same list in place,
        // so it must not be reassigned.
        adapter = new MusicCommitRecyclerViewAdapter(this, items, this);
        adapter.setListType(1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        playPanel = findViewById(R.id.bottomPlayPanel);
        playPanel.setBottomListener(this);
        selectedHeaderStub = findViewById(R.id.viewStubSelectedHeader);
        editContainerStub = findViewById(R.id.viewStubEditContainer);
        headerContainer = findViewById(R.id.headerToolbarContainer);
        View backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        View searchButton = findViewById(R.id.ivSearch);
        // Type 6 hides search without wiring a listener; INVISIBLE keeps its space in the toolbar.
        if (listType == 6) {
            searchButton.setVisibility(View.INVISIBLE);
        } else {
            searchButton.setOnClickListener(this);
        }
        playAllButton = findViewById(R.id.ivPlayAllSmall);
        playAllButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSet:
                startActivity(new Intent(this, SettingsActivity.class));
                Analytics.logEvent("MU_032");
                break;
            case R.id.ivBack:
            case R.id.ivBackSelect:
                this.onBackPressed();
                break;
            case R.id.btnDeleteFormThis:
                showDeleteDialog();
                Analytics.logEventWithParam("MU_011", "longpress", "1");
                break;
            case R.id.btnAdToOtherSongList:
                showAddToPlaylistDialog(-1, true);
                Analytics.logEventWithParam("MU_011", "longpress", "2");
                break;
            case R.id.ivSearch:
                startActivity(new Intent(SongerAndFolderInfoActivity.this, SearchActivity.class));
                Analytics.logEvent("MU_001");
                break;
            // Play-all goes through onPlayAll, which hands the list and position 0 to
            // MusicUtils.playAll.
            case R.id.ivPlayAllSmall:
                onPlayAll(0);
                Analytics.logEvent("MU_008");
                break;
        }
    }

    private void showDeleteDialog() {
        // Asks for confirmation; only the positive button removes the selected songs, through the
        // base class's removeSelected.
        TalpaOssdkContentBottomDialog.showDialog(SongerAndFolderInfoActivity.this, null,
                getResources().getString(R.string.delete_song), getResources()
                        .getString(R.string.dialog_left_text),
                getResources().getString(R.string.dialog_right_text), null, new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                    @Override
                    public void onClick() {
                        removeSelected(true, new long[0]);
                    }
                }).updatePositiveBtnColor(Color.WHITE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The action buttons are null until the footer stub has been inflated in onSelectionStarted.
        adapter.selectAll(isChecked);
        // The count is read after selectAll has run, so checking the box shows the full list size
        // and unchecking it shows 0.
        actionTitleView.setText(getString(R.string.add_to_playlist_num,
                adapter.getSelectedPositions().size()));
        if (deleteButton != null) {
            deleteButton.setEnabled(isChecked);
        }
        if (addToPlaylistButton != null) {
            addToPlaylistButton.setEnabled(isChecked);
        }
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onBackPressed() {
        // While selecting, back clears the selection and restores the toolbar and play panel. The
        // stubs are hidden through setVisibility, which acts on their inflated views. Only outside
        // selection does back return RESULT_OK and leave.
        if (adapter.isSelectionMode()) {
            adapter.clearSelection();
            playPanel.setVisibility(View.VISIBLE);
            selectedHeaderStub.setVisibility(View.GONE);
            editContainerStub.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
            playAllButton.setEnabled(items != null && items.size() > 0);
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(Object item) {

    }

    @Override
    public void onSelectionStarted(Object item) {
        try {
            // ViewStub.inflate works once: a later call throws because the stub has left the
            // layout, and the catch then shows the earlier inflated header through the stub's
            // setVisibility. The fields set during the first inflation keep pointing at those same
            // views, so they stay valid on every later selection.
            View header = selectedHeaderStub.inflate();
            if (header != null) {
                allChoiceCheckBox = header.findViewById(R.id.all_choice);
                actionTitleView = header.findViewById(R.id.action_title);
                allChoiceCheckBox.setOnCheckedChangeListener(this);
                header.findViewById(R.id.ivBackSelect).setOnClickListener(this);
            }
        } catch (Exception e) {
            selectedHeaderStub.setVisibility(View.VISIBLE);
        }
        try {
            View footer = editContainerStub.inflate();
            deleteButton = footer.findViewById(R.id.btnDeleteFormThis);
            deleteButton.setOnClickListener(this);
            addToPlaylistButton = footer.findViewById(R.id.btnAdToOtherSongList);
            // Type 6 lists hide add-to-playlist and leave it without a listener.
            if (listType == 6) {
                addToPlaylistButton.setVisibility(View.GONE);
            } else {
                addToPlaylistButton.setOnClickListener(this);
            }
        } catch (Exception ex) {
            editContainerStub.setVisibility(View.VISIBLE);
        }
        // Selection replaces the toolbar and play panel with the inflated header and footer.
        playPanel.setVisibility(View.GONE);
        headerContainer.setVisibility(View.GONE);
        Analytics.logEvent("MU_041");
    }

    @Override
    public void onSongClick(int position) {
        // Hands the full list and the tapped position to MusicUtils.playSongs; -3 is passed
        // through as given.
        MusicUtils.playSongs(getApplicationContext(), items, position, -3);
    }

    @Override
    public void onPlayAll(int position) {
        MusicUtils.playAll(getApplicationContext(), items, position, -3);
    }

    /**
     * Enables or disables both footer buttons together, each only if the footer has been inflated.
     */
    @Override
    public void onSelectionChanged(boolean checkAll, boolean buttonsEnable) {
        if (buttonsEnable) {
            if (addToPlaylistButton != null) addToPlaylistButton.setEnabled(true);
            if (deleteButton != null) deleteButton.setEnabled(true);
        } else {
            if (addToPlaylistButton != null) addToPlaylistButton.setEnabled(false);
            if (deleteButton != null) deleteButton.setEnabled(false);
        }
        if (allChoiceCheckBox != null) {
            // The checkbox listener is removed while syncing its state: otherwise, deselecting one
            // item from a full selection would uncheck the box, call onCheckedChanged and clear
            // the whole selection.
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(checkAll);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
            actionTitleView.setText(getString(R.string.add_to_playlist_num,
                    adapter.getSelectedPositions().size()));
        }
    }

    @Override
    public void onMenuClick(View v) {
        // The row view carries its adapter position as an Integer tag; type 6 lists pass 6 in the
        // extra array to showItemMenu, and other types pass an empty array.
        int position = (Integer) v.getTag();
        if (listType == 6) {
            showItemMenu(v, position, new long[]{6L});
        } else {
            showItemMenu(v, position, new long[0]);
        }
    }

    /**
     * Base class hook; it refreshes play-all and the song count from the current items.
     */
    @Override
    protected void onDataChanged() {
        playAllButton.setEnabled(items != null && items.size() > 0);
        songCountSubView.setText(getString(R.string.songTotalNumber, items.size()));
    }

    @Override
    protected void onMediaEjected() {
        // Media removal re-runs the same query so the list matches what MediaStore now reports.
        loaderManager.restartLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An empty filter becomes "1=1" so the " and " appended in the artist and album branches
        // still forms valid SQL; for artist id 42 with no filter the selection is "artist_id=42
        // and 1=1".
        String filterOptions = MusicQueryUtils.buildFilterSelection(false);
        if (TextUtils.isEmpty(filterOptions)) {
            filterOptions = "1=1";
        }
        StringBuilder builder = new StringBuilder();
        String[] selectionArgs = null;
        String columns[] = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        if (listType == 0) {
            builder.append(MediaStore.Audio.Media.ARTIST_ID).append("=").append(artistId).append(" and ").append(filterOptions);
        } else if (listType == 2) {
            // Albums are matched by the exact title passed in the intent, written into the SQL as
            // a literal; the title "Rock 'n' Roll" becomes album='Rock ''n'' Roll'.
            String albumName = titleText;
            // single quotes are doubled so the title stays inside the SQL literal
            if (albumName != null && albumName.contains("'"))
                albumName = titleText.replaceAll("'", "''");
            builder.append(MediaStore.Audio.Media.ALBUM).append("=").append("'").append(albumName).append("'").append(" and ").append(filterOptions);
        } else if (listType == 3 || listType == 6) {
            // The path goes as a parameter, with the LIKE wildcards and the escape char escaped so
            // that a folder name's % or _ matches only itself
            String path = MusicQueryUtils.escapeLike(folderPath);
            selectionArgs = new String[]{path + "/%", path + "/%/%"};
            // Direct children only. For path /sdcard/Music this matches /sdcard/Music/a.mp3 but
            // not /sdcard/Music/x/b.mp3. The folder branch skips buildFilterSelection and adds the
            // size and duration filters from prefs itself.
            builder.append(MediaStore.Audio.Media.DATA)
                    .append(" like ? escape '\\'")
                    .append(" and ").append(MediaStore.Audio.Media.DATA)
                    .append(" not like ? escape '\\'");
            if (MusicEngine.getInstance().getPreferences().getInt("is_filter_music_size", -1) != -1) {
                builder.append(" and ").append(MusicQueryUtils.getSizeFilterSelection());
            }
            if (MusicEngine.getInstance().getPreferences().getInt("is_filter_music_duraction", -1) != -1) {
                builder.append(" and ").append(MusicQueryUtils.getDurationFilterSelection());
            }
        }
        // Rows come back ordered by artist key, and onSongsLoaded then re-sorts them with
        // SongComparator.
        return new CursorLoader(this, uri, columns, builder.toString(), selectionArgs, MediaStore.Audio.Media.ARTIST_KEY);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader callbacks are raw-typed here, so the result is cast to Cursor.
        onSongsLoaded(loader, (Cursor) data);
    }

    /**
     * Each load replaces the list contents: items is cleared first, so a null or empty result from
     * parseCursor leaves an empty list with play-all disabled and a count of 0. The comparator is
     * built once and reused for later loads.
     */
    public void onSongsLoaded(Loader<Cursor> loader, Cursor cursor) {
        try {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            List songs = MusicQueryUtils.parseCursor(1, cursor);
            items.clear();
            if (songs != null) {
                if (songs.size() > 0) {
                    if (songComparator == null)
                        songComparator = new SongComparator(getApplicationContext(), 1);
                    Collections.sort(songs, songComparator);
                    items.addAll(songs);
                }
            }
            songCountSubView.setText(getResources().getString(R.string.str_totle_songs, items.size()));
            playAllButton.setEnabled(items != null && items.size() > 0);
            // Data has arrived, so the list leaves its loading row.
            adapter.setLoadState(0);
            adapter.notifyDataSetChanged();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onDestroy() {
        if (playbackReceiver != null && receiverRegistered) {
            getApplicationContext().unregisterReceiver(playbackReceiver);
        }
        if (adapter != null) {
            // The adapter is released before the base class's onDestroy runs; it is null when
            // onCreate finished early.
            adapter.releaseAdapter();
        }
        super.onDestroy();
    }
}
