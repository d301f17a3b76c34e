/*
 * Lets the user tick songs from the device's external audio store and add them to a playlist whose
 * id arrives in the launching intent. onCreate reads the intent extras, wires the list and a
 * custom action bar, and starts a cursor loader. The loader's finish callback rebuilds the song
 * list, sorts it and hands it to the SongSelectAdapter. Row taps and the select-all box both
 * change the adapter's checks and selectedCount, which drive the title counter and whether the
 * bottom add control is enabled. Tapping that control writes one playlist-member row per checked
 * id, shows a toast and finishes.
 */
package com.lormetia.music.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormetia.music.R;
import com.lormetia.music.adapter.SongSelectAdapter;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.utils.SongComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Reused list that is cleared and refilled on every load; the adapter is handed this same list
     * instance.
     */
    private List<BaseMediaInfo> songs = new ArrayList<>();

    /**
     * Stays -1 when the intent has no "playlist_id" extra; written unchanged into every member row
     * that insertSelectedSongs builds.
     */
    private long playlistId = -1;
    private String pageTitle;

    /**
     * Raw selection fragment appended directly after the _ID column name, so it must begin with an
     * operator, for example " NOT IN (3,7)".
     */
    private String audioIdFilter;

    private View selectTextLayout;
    private View selectIcon;
    private TextView bottomTitle;
    private ListView listView;
    private SongSelectAdapter adapter;
    private View loadingLayout;
    private TextView emptyTitle;

    private LoaderManager loaderManager;

    private CheckBox allChoiceBox;
    private TextView actionTitle;
    private ImageView actionBack;

    /**
     * Running tally of checked rows, raised and lowered by row taps and overwritten by selectAll;
     * it feeds the title counter, the bottom enabling and the success toast.
     */
    private int selectedCount = 0;

    /**
     * Kept as a field so onItemClick can detach and reattach it around a programmatic check, and
     * so onCursorLoaded can invoke it directly.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The base filter is combined with the id filter by AND, or the id filter stands alone
            // when the base is empty; e.g. base "A" and filter " NOT IN (5)" give "A AND _id NOT
            // IN (5)".
            String where = MusicQueryUtils.buildFilterSelection(false);
            if (!TextUtils.isEmpty(audioIdFilter)) {
                if (TextUtils.isEmpty(where)) {
                    where = MediaStore.Audio.Media._ID + audioIdFilter;
                } else {
                    where += " AND " + MediaStore.Audio.Media._ID + audioIdFilter;
                }
            }

            // The cursor is ordered by TITLE_KEY, but onCursorLoaded re-sorts the built list with
            // SongComparator anyway.
            return new CursorLoader(
                    MultiSelectActivity.this,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MusicQueryUtils.SONG_PROJECTION,
                    where,
                    null,
                    MediaStore.Audio.Media.TITLE_KEY);
        }

        @Override
        public void onLoadFinished(Loader loader, Cursor data) {
            onCursorLoaded(loader, data);
        }

        // Runs for every load result, including reloads; it rebuilds songs, sorts them, then shows
        // either the list or the empty title and hides the loading view.
        public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
            // A reload replaces the list, so the old checks and count go with it.
            if (allChoiceBox != null) {
                allChoiceBox.setChecked(false);
                // setChecked only notifies listeners when the state actually changes, so the
                // listener is also called directly to clear the checks, count and bottom controls
                // even when the box was already unchecked.
                checkedListener.onCheckedChanged(allChoiceBox, false);
            }
            loadSongsFromCursor(cursor);
            if (songs != null) {
                if (songs.size() > 0) {
                    // Sorting is skipped for an empty list; the comparator is built with mode 1.
                    SongComparator comparator = new SongComparator(getApplicationContext(), 1);
                    Collections.sort(songs, comparator);
                }

                adapter.setData(songs);
                // Select-all is enabled only when there are rows to select; with zero rows the
                // empty title replaces the list.
                if (adapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyTitle.setVisibility(View.GONE);
                    if (allChoiceBox != null) {
                        allChoiceBox.setEnabled(true);
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    emptyTitle.setVisibility(View.VISIBLE);
                    if (allChoiceBox != null) {
                        allChoiceBox.setEnabled(false);
                    }
                }

                // The loading view is hidden after the first result and left hidden on later
                // reloads.
                if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            } else {
                if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                }

                listView.setVisibility(View.GONE);
                emptyTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at zero because no row is checked before the first load.
        selectedCount = 0;
        Intent intent = getIntent();
        playlistId = intent.getLongExtra("playlist_id", -1);
        pageTitle = intent.getStringExtra("title");
        audioIdFilter = intent.getStringExtra("audio_id");

        setContentView(R.layout.music_mulit_select_layout);

        adapter = new SongSelectAdapter(this);
        adapter.setSelectMode(true);
        loadingLayout = findViewById(R.id.loading_layout);
        listView = findViewById(R.id.list);
        bottomTitle = findViewById(R.id.bottom_text_title);
        emptyTitle = findViewById(R.id.empty_title);
        selectTextLayout = findViewById(R.id.select_text_layout);
        selectIcon = findViewById(R.id.select_icon);
        // The bottom add control and its icon and text start disabled; they become enabled once at
        // least one row is checked.
        selectTextLayout.setOnClickListener(this);
        selectTextLayout.setEnabled(false);
        selectIcon.setEnabled(false);
        bottomTitle.setEnabled(false);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        //list load data
        loaderManager = getLoaderManager();
        // Loader id 100 must match the id that onDestroy destroys.
        loaderManager.initLoader(100, null, loaderCallbacks);

        //set actionBar
        ActionBar actionBar = getActionBar();
        // Select-all box, title counter and back button exist only when the activity has an action
        // bar, which is why onCursorLoaded checks allChoiceBox for null.
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.multi_select_action_bar, null);

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);

            allChoiceBox = view.findViewById(R.id.all_choice);
            actionTitle = view.findViewById(R.id.action_title);
            actionBack = view.findViewById(R.id.action_back);

            actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));
            // Enabled only if the adapter already holds rows; onCursorLoaded sets it again once
            // data arrives.
            allChoiceBox.setEnabled(adapter.getCount() > 0);

            checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The box is disabled while every row is updated and re-enabled afterwards;
                    // the bottom controls follow the box's new state.
                    allChoiceBox.setEnabled(false);
                    selectAll(isChecked);
                    selectTextLayout.setEnabled(isChecked);
                    selectIcon.setEnabled(isChecked);
                    bottomTitle.setEnabled(isChecked);
                    allChoiceBox.setEnabled(true);
                }
            };

            allChoiceBox.setOnCheckedChangeListener(checkedListener);

            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * 全选
     *
     * @param check
     */
    private void selectAll(boolean check) {
        // Only acts in select mode. Each row is set to the same state, and the count becomes the
        // full row count or zero; e.g. checking with 12 rows gives "12" in the title.
        if (adapter != null && adapter.isSelectMode()) {
            int count = adapter.getCount();
            Logger.info("MultiSelectActivity", "mCheckAll select: " + count);
            for (int i = 0; i < count; i++) {
                adapter.setItemChecked(i, check);
            }

            selectedCount = check ? count : 0;
            adapter.notifyDataSetChanged();
            actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the loader started with id 100 and drops the manager so this runs once.
        if (loaderManager != null) {
            loaderManager.destroyLoader(100);
            loaderManager = null;
        }

        if (adapter != null) {
            adapter.release();
        }

        selectedCount = 0;
    }

    /**
     * Empties songs first, so a null or empty cursor leaves an empty list. Each row becomes a
     * MusicItem whose timestamp holds the _ID, plus title, album and artist; an item equal to one
     * already added is skipped.
     */
    private void loadSongsFromCursor(Cursor cursor) {
        songs.clear();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MusicItem song = new MusicItem();
                song.timestamp = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));
                song.songName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                song.album = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                song.artist = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                if (songs != null && !songs.contains(song)) {
                    songs.add(song);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows react only in select mode. The row's checkbox is found through the view's holder
        // tag, flipped, and its new state is mirrored into the adapter by position before the
        // count is adjusted.
        if (adapter != null && adapter.isSelectMode()) {
            SongSelectAdapter.SongViewHolder holder = (SongSelectAdapter.SongViewHolder) view.getTag();
            if (holder != null && holder.checkBox != null) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());

                boolean check = holder.checkBox.isChecked();
                adapter.setItemChecked(position, check);
                if (check) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                //update add_to_playlist's enable
                boolean enable = selectedCount > 0;
                selectTextLayout.setEnabled(enable);
                selectIcon.setEnabled(enable);
                bottomTitle.setEnabled(enable);

                actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));

                // The listener is detached so that setChecked does not run selectAll. E.g.
                // unchecking one of 5 rows drops the count to 4 and unchecks the box, yet leaves
                // the other four rows checked.
                allChoiceBox.setOnCheckedChangeListener(null);
                allChoiceBox.setChecked(selectedCount == adapter.getCount());
                allChoiceBox.setOnCheckedChangeListener(checkedListener);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the bottom add control is registered with this listener.
        switch (v.getId()) {
            case R.id.select_text_layout:
                //add selected songs to playlist
                insertSelectedSongs();
                // The toast reports selectedCount and pageTitle after the insert, then the screen
                // closes.
                Toast.makeText(this, getResources().getString(R.string.toast_insert_play_list_success_num, selectedCount, pageTitle), Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    private void insertSelectedSongs() {
        // Checked ids come from the adapter. One ContentValues is built per id, pairing it with
        // playlistId, and the set is passed in one call to MusicUtils.insertPlaylistMembers; with
        // no ids nothing is written.
        List<Long> checkedSongs = adapter.getCheckedIds();
        if (checkedSongs != null && checkedSongs.size() > 0) {
            int count = checkedSongs.size();
            ContentValues[] cv = new ContentValues[count];

            for (int i = 0; i < count; i++) {
                cv[i] = new ContentValues();
                cv[i].put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                cv[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, checkedSongs.get(i));
            }

            MusicUtils.insertPlaylistMembers(getApplicationContext(), cv);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without inserting anything.
        finish();
    }
}
