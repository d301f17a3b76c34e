/*
 * Search screen that queries songs as the user types and otherwise shows a list of recent
 * searches. Each edit cancels any running SearchTask in beforeTextChanged and starts a new one in
 * afterTextChanged; its results replace displayList on the main thread, while an emptied input
 * puts the history back. historyList holds SORT_BY_ARTIST name entries, newest first, followed by
 * one nameless SORT_BY_DATE entry. It is read from shared preferences as a "@_@_@"-joined string
 * in onCreate and written back in onDestroy. The adapter calls back through SearchActionListener
 * to fill the input, remove or clear history, play a song or open an item menu, and a broadcast
 * receiver refreshes the list on playback changes.
 */
package com.lormetia.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.transsion.ossdk.dialog.TalpaOssdkContentBottomDialog;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter;
import com.lormetia.music.adapter.SearchRecycleViewAdapter;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.MediaKey;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.EmptyRecyclerView;

import java.util.ArrayList;

public class SearchActivity extends DeleteBaseActivity implements SearchRecycleViewAdapter.SearchActionListener, TextWatcher {

    private final String TAG = "SearchActivity";

    private EditText searchInput;
    private EmptyRecyclerView recyclerView;
    /**
     * Backing list shared by reference with the adapter; every change to it is followed by
     * adapter.refresh().
     */
    private ArrayList<MediaKey> displayList;
    private SearchRecycleViewAdapter adapter;
    private SearchTask searchTask;
    /**
     * Name entries newest first, plus the trailing SORT_BY_DATE entry whenever at least one name
     * exists.
     */
    private ArrayList<MediaKey> historyList;
    private SharedPreferences prefs;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setupViews();
        // Must run after setupViews, because loadHistory adds to displayList and refreshes the
        // adapter that setupViews creates.
        loadHistory();

        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction(MediaPlaybackService.META_CHANGED);
        musicFilter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // Registered here and unregistered in onDestroy.
        registerReceiver(listRefreshReceiver, musicFilter);
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getAdapter() {
        // No MusicCommitRecyclerViewAdapter is supplied to DeleteBaseActivity.
        return null;
    }

    private void loadHistory() {
        prefs = MusicEngine.getInstance().getPreferences();

        // The stored string joins names with "@_@_@"; e.g. "a@_@_@b@_@_@" yields entries a and b,
        // then the trailing SORT_BY_DATE entry.
        String history = prefs.getString("key_search_for_save", "");
        Logger.info(TAG, " initData " + history);
        historyList = new ArrayList<>();
        if (!TextUtils.isEmpty(history)) {
            String[] split = history.split("@_@_@");
            if (split.length > 0) {
                for (int i = 0; i < split.length; i++) {
                    MediaKey key = new MediaKey();
                    // Empty pieces between separators are skipped rather than becoming blank
                    // entries.
                    if (!TextUtils.isEmpty(split[i])) {
                        key.name = split[i];
                        key.type = MediaKey.SORT_BY_ARTIST;
                        historyList.add(key);
                    }
                }
                if (historyList.size() > 0) {
                    MediaKey key = new MediaKey();
                    key.type = MediaKey.SORT_BY_DATE;
                    historyList.add(key);
                }
            }
            // History is shown at once, but only when something was stored.
            displayList.addAll(historyList);
            adapter.refresh();
        }
    }

    private void setupViews() {
        searchInput = findViewById(R.id.etSearchInput);
        searchInput.addTextChangedListener(this);
        recyclerView = findViewById(R.id.recycleView);
        displayList = new ArrayList<>();
        adapter = new SearchRecycleViewAdapter(getLayoutInflater(), displayList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.ic_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                finish();
            }
        });

        // The recycler view is given the empty view, the hint and the input.
        recyclerView.setEmptyViews(findViewById(R.id.emptyView), findViewById(R.id.emptyHint), searchInput);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key only records the trimmed text in history; the query itself runs
                // from the text watcher. True is returned for every action, so the keyboard never
                // handles one itself.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    String result = searchInput.getText().toString();
                    if(!TextUtils.isEmpty(result) && !TextUtils.isEmpty(result.trim())){
                        result = result.trim();
                        addToHistory(result);
                    }
                }
                return true;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null){
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
                }
            }

        });

    }

    @Override
    public void fillSearchInput(String s) {
        searchInput.setText(s);
        // Moves the cursor to the end of the filled text.
        searchInput.setSelection(s.length());
    }

    @Override
    public void removeHistory(String input) {
        if (input != null) {
            // A size of 2 means one name plus the trailing entry, so the whole history is cleared,
            // whatever input is passed. Otherwise only an entry equal to a SORT_BY_ARTIST key with
            // this name is removed, and the display is rebuilt from history.
            if (historyList.size() == 2) {
                historyList.clear();
                displayList.clear();
                adapter.refresh();
            } else {
                MediaKey key = new MediaKey();
                key.name = input;
                key.type = MediaKey.SORT_BY_ARTIST;
                if (historyList.contains(key)) {
                    historyList.remove(key);
                    displayList.clear();
                    displayList.addAll(historyList);
                    adapter.refresh();
                }
            }
            Logger.info(TAG, " history size1 = " + historyList.size());
        }
    }

    @Override
    public void clearHistory() {
        // Empties both history and display; onDestroy then stores an empty string.
        historyList.clear();
        displayList.clear();
        adapter.refresh();
        Logger.info(TAG, " history size1 = " + historyList.size());
    }

    @Override
    public void showItemMenu(View view, final MediaKey item) {
        // For search results, size holds the song id copied from MusicItem.timestamp in
        // searchSongs.
        final long id = item.size;
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenuInflater().inflate(R.menu.more_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_share:
                        MusicUtils.shareTrack(SearchActivity.this, id);
                        Analytics.logEventWithParam("MU_009", "play-more", "2");
                        break;
                    case R.id.menu_add_to_playlist:
                        showAddToPlaylistDialog(id, false);
                        Analytics.logEventWithParam("MU_009", "play-more", "1");
                        break;
                    case R.id.menu_delete:
                        TalpaOssdkContentBottomDialog.showDialog(SearchActivity.this, null,
                                getResources().getString(R.string.delete_menu_dialog_str),
                                getResources().getString(R.string.dialog_left_text),
                                getResources().getString(R.string.dialog_right_text),
                                null,
                                new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
                                    @Override
                                    public void onClick() {
                                        // The delete runs only if the item is still displayed. A
                                        // MusicItem carrying just the id is handed to
                                        // DeleteSongFilesTask on the engine executor, and the row
                                        // is removed from the list straight away.
                                        if (displayList.contains(item)) {
                                            ArrayList<MusicItem> songs = new ArrayList<>();
                                            MusicItem song = new MusicItem();
                                            song.timestamp = id;
                                            songs.add(song);
                                            new DeleteSongFilesTask(getApplicationContext()).executeOnExecutor(MusicEngine.getInstance().getExecutor(), songs);
                                            displayList.remove(item);
                                            adapter.refresh();
                                        }
                                    }
                                }).updatePositiveBtnColor(Color.WHITE);
                        Analytics.logEventWithParam("MU_009", "play-more", "3");
                        break;
                }
                return true;
            }
        });
        Analytics.logEvent("MU_040");

        menu.show();
    }

    @Override
    public void playSong(long songId, String title) {
        // The title is recorded in history first. The loop has no break, so the last queue index
        // that matches songId wins.
        addToHistory(title);
        try {
            if (playbackService != null) {
                // 找到选中的歌曲在当前队列中的位置
                long[] ids = playbackService.getQueue();
                int seekPos = 0;
                boolean done = false;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == songId) {
                        seekPos = i;
                        done = true;
                    }
                }

                // A song absent from the queue gets position 1 and is enqueued with mode 2. A
                // queued song is enqueued only when its track position is above zero; otherwise
                // playback toggles between play and pause.
                int position = done ? playbackService.getTrackPosition(ids[seekPos]) : 1;
                if (position > 0) {
                    long[] list = new long[1];
                    list[0] = songId;
                    playbackService.enqueue(list, 2);
                } else {
                    if (!playbackService.isPlaying()) {
                        playbackService.play();
                    } else {
                        playbackService.pause();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A repeated name moves to the front instead of being duplicated.
     */
    private void addToHistory(String result) {
        if (!TextUtils.isEmpty(result)) {
            MediaKey key = new MediaKey();
            key.name = result;
            key.type = MediaKey.SORT_BY_ARTIST;
            boolean has = historyList.contains(key);
            if (has) {
                historyList.remove(key);
            }
            historyList.add(0, key);
            // Past 6 entries, the one just before the trailing entry, which is the oldest name, is
            // dropped; e.g. 5 names plus the trailing entry, plus a new name, makes 7, and the
            // name at index 5 goes.
            if (historyList.size() > 6) {
                historyList.remove(historyList.size() - 2);
            }
            // A size of 1 means this is the only name, so the trailing SORT_BY_DATE entry is
            // appended after it.
            if (historyList.size() == 1) {
                MediaKey clearEntry = new MediaKey();
                clearEntry.type = MediaKey.SORT_BY_DATE;
                historyList.add(clearEntry);
            }
            Logger.info(TAG, " history size1 = " + historyList.size());
        }
    }

    private void startSearch(String input) {
        if (!TextUtils.isEmpty(input)) {
            // A running task is cancelled before a new one starts on the engine executor.
            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                searchTask.cancel(true);
                searchTask = null;
            }
            searchTask = new SearchTask(SearchActivity.this);
            searchTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(), input);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only SORT_BY_ARTIST entries at indexes 0 to 4 are saved, each followed by the separator;
        // the trailing entry is skipped by its type.
        if (historyList != null && historyList.size() > 0) {
            StringBuilder searchHistory = new StringBuilder(historyList.size());
            for (int i = 0; i < historyList.size(); i++) {
                MediaKey key = historyList.get(i);
                if (key.type == MediaKey.SORT_BY_ARTIST) {
                    if (i < 5) {
                        searchHistory.append(key.name).append("@_@_@");
                    }
                }
            }
            prefs.edit().putString("key_search_for_save", searchHistory.toString()).apply();
            Logger.info(TAG, " save " + searchHistory.toString());
        }else{
            // An empty history is stored as an empty string, which loadHistory treats as no
            // history.
            prefs.edit().putString("key_search_for_save", "").apply();
        }

        this.unregisterReceiver(listRefreshReceiver);
        // Cancels any search still running so it does not deliver into a destroyed screen.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    private BroadcastReceiver listRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MediaPlaybackService.META_CHANGED.equals(action)) {
                // Both playback actions only trigger a refresh of the shown rows.
                adapter.refresh();
            }
            if (MediaPlaybackService.PLAYSTATE_CHANGED.equals(action)) {
                adapter.refresh();
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.debug("kezq", "beforeTextChanged s = " + s);
        // Each edit cancels a running search, so only the latest text produces results.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.debug("kezq", "onTextChanged s = " + s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A search starts only if the text has a character other than a space; input made only of
        // spaces leaves the list unchanged. Each single quote is doubled before searching, e.g.
        // it's becomes it''s.
        if (!TextUtils.isEmpty(s)) {
            String withoutSpaces = s.toString();
            withoutSpaces = withoutSpaces.replace(" ", "");
            if (!TextUtils.isEmpty(withoutSpaces)) {
                startSearch(s.toString().replace("\'", "\'\'"));
            }
        } else {
            // An empty input swaps the results for the history entries.
            displayList.clear();
            Logger.info(TAG, " history size2 = " + historyList.size());
            displayList.addAll(historyList);
            adapter.refresh();
        }
        Logger.debug("kezq", "afterTextChanged s = " + s);
    }

    /**
     * Runs MusicQueryUtils.querySongs for the first argument on the background executor and maps
     * each MusicItem to a SORT_BY_TITLE MediaKey for display.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<MediaKey>> {
        protected ArrayList<MediaKey> searchSongs(String... inputs) {
            Context context = MusicEngine.getInstance().getContext();
            if (context != null) {
                ArrayList<MediaKey> result = null;
                ArrayList<MusicItem> data = MusicQueryUtils.querySongs(context, inputs[0]);
                if (data != null) {
                    result = new ArrayList<>(data.size());
                    for (int i = 0; i < data.size(); i++) {
                        MediaKey key = new MediaKey();
                        MusicItem item = data.get(i);
                        key.size = item.timestamp;
                        key.name = item.songName;
                        // path holds the album, or the unknown-artist string when the album is
                        // empty or "<unknown>".
                        key.path = ("<unknown>".equals(item.album) || TextUtils.isEmpty(item.album)) ? getString(R.string.unknow_artist) : item.album;
                        key.type = MediaKey.SORT_BY_TITLE;
                        result.add(key);
                    }
                }
                // A null query result is returned as null, and showResults then leaves the list
                // unchanged.
                return result;
            }
            return null;
        }

        protected void showResults(ArrayList<MediaKey> keyList) {
            super.onPostExecute(keyList);
            // Results arriving after the activity is destroyed are dropped.
            if(isDestroyed()){
                return;
            }
            if (keyList != null) {
                displayList.clear();
                displayList.addAll(keyList);
                adapter.refresh();
            }
        }

        @Override
        protected ArrayList<MediaKey> doInBackground(String... strings) {
            return searchSongs(strings);
        }

        @Override
        protected void onPostExecute(ArrayList<MediaKey> keyList) {
            showResults(keyList);
        }

        /**
         * The passed context is not kept; searchSongs takes its context from MusicEngine.
         */
        public SearchTask(Context context) {
        }
    }
}
