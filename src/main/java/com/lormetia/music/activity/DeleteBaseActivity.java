/*
 * Base activity for the music library's list screens: it removes, deletes, ignores or adds
 * selected items to playlists, and drives the mini player panel. A subclass supplies the adapter
 * and sets mode, which decides what the shared items list holds and which path removeSelected
 * takes. Each bulk removal started by removeSelected works the same way. It reads the adapter's
 * selected positions, drops those entries from items and calls onBackPressed. It then hands its
 * own selections list to an AsyncTask on the engine executor, which writes to the media provider
 * and reports with a toast. The playback service is bound in onResume, and the panel and adapter
 * are refreshed through playbackHandler messages.
 */
package com.lormetia.music.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.ossdk.dialog.TalpaOssdkBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkContentBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkListSingleCheckWithIconBottomDialog;
import com.transsion.ossdk.dialog.TalpaOssdkWithEditBottomDialog;
import com.transsion.ossdk.dialog.data.TalpaOssdkDialogIconItemData;
import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;
import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.adapter.MusicCommitRecyclerViewAdapter;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.model.StorageData;
import com.lormetia.music.service.MediaPlaybackService;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.IgnoreRestoreTask;
import com.lormetia.music.utils.MaxLengthInputFilter;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicPanelClickListener;
import com.lormetia.music.utils.MusicQueryUtils;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.MusicPlayPanel;

import java.util.ArrayList;

/**
 * Implements ServiceConnection itself, so the activity is passed as the callback to
 * MusicUtils.bindToService and receives the connect and disconnect calls below.
 */
public abstract class DeleteBaseActivity extends BaseActivity
		implements MusicPanelClickListener, ServiceConnection {

	/**
	 * removeSelected acts on 0 (artists), 1 (playlist songs), 3 (folders) and 4 (recent songs).
	 * Mode 6 only feeds the track total. In the playlist dialogs, mode 0 means artists' songs are
	 * added rather than selected songs.
	 */
	protected int mode;

	/**
	 * Null until onServiceConnected, and again after onServiceDisconnected or onDestroy. Every use
	 * in this class checks it for null first.
	 */
	protected IMediaPlaybackService playbackService;

	protected MusicPlayPanel playPanel;

	/**
	 * removeSelected writes the song count views with either the plain or the formatted count, and
	 * always writes the total views with the formatted count. Any of them may be null when a
	 * subclass does not set it.
	 */
	protected TextView songCountView;
	protected TextView songCountSubView;
	protected TextView songTotalView;
	protected TextView songTotalSubView;
	/**
	 * Written only through updateTrackCountViews with the summed track total.
	 */
	protected TextView trackCountView;
	protected TextView trackCountSubView;
    
	/**
	 * Raw list whose element type follows mode: ArtistInfoEntry in mode 0, StorageData in modes 3
	 * and 6, MusicItem in modes 1 and 4. The casts throughout depend on this and throw
	 * ClassCastException on a mismatch. Adapter positions index into it, so each helper collects
	 * the selected entries before calling removeAll, because removal shifts the later indices.
	 */
	protected ArrayList items;

	private String tag = "DeleteBaseActivity";

	protected MusicUtils.ServiceToken serviceToken;

	/**
	 * Set by the first panel tap that opens the player and cleared in onResume. Further taps
	 * therefore start no second MediaPlaybackActivity until this screen is resumed.
	 */
	private boolean isNavigating = false;

    /**
     * Kept as fields because the "new playlist" entry must dismiss iconListDialog, and
     * editDialog's own OK callback reads the typed name from it.
     */
    private TalpaOssdkListSingleCheckWithIconBottomDialog iconListDialog;
    private TalpaOssdkWithEditBottomDialog editDialog;

	/**
	 * Pushes the service's current audio id into the adapter so it can mark the playing row. Runs
	 * for every playbackHandler message. On a RemoteException the adapter keeps its previous id.
	 */
	private void syncPlayingId() {
		try {
			if (playbackService != null && getAdapter() != null) {
				getAdapter().setCurrentPlayId(playbackService.getCurrentAudioId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag keeps the eject receiver registered at most once. onDestroy unregisters it only
		// when set, which avoids the IllegalArgumentException unregisterReceiver throws for an
		// unknown receiver.
		this.isPaused = false;
		items = new ArrayList();
		if(!this.isReceiverRegistered){
			this.isReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media mount intents such as ACTION_MEDIA_EJECT carry a file: data URI, so the filter
			// matches them only with this data scheme.
			filter.addDataScheme("file");
			registerReceiver(mediaEjectReceiver, filter);
			Log.e("devtag", "onResume,registerReceiver");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		this.isPaused = false;
		isNavigating = false;
		if (playbackService == null) {
			// Binds only while no service is held. The token is kept so onDestroy can unbind.
			serviceToken = MusicUtils.bindToService(this, this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.isPaused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.isReceiverRegistered){
			this.isReceiverRegistered = false;
			unregisterReceiver(mediaEjectReceiver);
			Log.e("devtag", "onPause,unregisterReceiver");
		}
		// Unbinding happens only when a token was obtained. playbackService is cleared at once,
		// because no disconnect callback follows a voluntary unbind.
		items.clear();
		if (serviceToken != null) {
			MusicUtils.unbindFromService(serviceToken);
			playbackService = null;
		}
		if (playPanel!= null) {
			playPanel.releaseResources();
		}
	}


	/**
	 * Scroll, exit-until-collapsed and snap together let the collapsing toolbar scroll away and
	 * settle fully expanded or fully collapsed. A flag value of 0 pins it in place. The params are
	 * set back on the view so the new flags take effect. Without layout params nothing changes.
	 */
	protected void setToolbarScrollable(boolean scroll, CollapsingToolbarLayout collapsingToolbar) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar
				.getLayoutParams();

		if (params != null) {
			if (scroll) {
				params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
						| AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
						| AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
			} else {
				params.setScrollFlags(0);
			}
			collapsingToolbar.setLayoutParams(params);
		}
	}

	/**
	 * params[0] carries the playlist id and is read only in mode 1 when onlyDelete is false. In
	 * mode 4, onlyDelete also decides whether the song files are deleted. After the chosen helper
	 * shrinks items, every count view is rewritten from items.size().
	 */
	protected void removeSelected(boolean onlyDelete, long... params){
		if (mode == 1) {
			if (onlyDelete) {
				deleteSelectedSongs();
			} else {
				if (params != null && params.length > 0) {
					removeSelectedFromSongList(params[0]);
				} else {
					Logger.debug(tag, "remove song form songlist fail");
				}
			}
		} else if (mode == 0) {
			deleteSelectedArtists();
		} else if (mode == 3) {
			ignoreSelectedFolders();
		} else if (mode == 4) {
			deleteSelectedFiles(onlyDelete);
		}

		// With 5 items left in mode 1, a SongListActivity or SongerAndFolderInfoActivity shows
		// songTotalNumber formatted with 5, while any other subclass shows just "5". Mode 4 uses
		// the formatted text in every subclass.
		String countStr;
		if (mode == 0 || mode == 3 || mode == 1) {
			if (this instanceof SongListActivity || this instanceof SongerAndFolderInfoActivity) {
				countStr = getString(R.string.songTotalNumber, items.size());
			} else {
				countStr = String.valueOf(items.size());
			}
		} else {
			countStr = getString(R.string.songTotalNumber, items.size());
		}
		if (null != songCountView) {
			songCountView.setText(countStr);
		}
		if (null != songCountSubView) {
			songCountSubView.setText(countStr);
		}
		if (null != songTotalView) {
			songTotalView.setText(getString(R.string.songTotalNumber, items.size()));
		}
		if (null != songTotalSubView) {
			songTotalSubView.setText(getString(R.string.songTotalNumber, items.size()));
		}

		// The track count views are updated only in modes 0, 3 and 6. They hold the track total of
		// the artists or folders left, shown as a raw number: 4, 7 and 1 tracks add up to "12".
		long trackCount = 0;
		if (mode == 0) {
			for (int i = 0; i < items.size(); i++) {
				trackCount = trackCount + ((ArtistInfoEntry) items.get(i)).numberOfTracks;
			}
			updateTrackCountViews(trackCount);
		} else if (mode == 3 || mode == 6) {
			for (int i = 0; i < items.size(); i++) {
				trackCount = trackCount + ((StorageData) items.get(i)).songCount;
			}
			updateTrackCountViews(trackCount);
		}
	}

	/**
	 * Writes the same number to both views; either may be null when the layout lacks it.
	 */
	private void updateTrackCountViews(long trackCount) {
		if (null != trackCountView) {
			trackCountView.setText(String.valueOf(trackCount));
		}
		if (null != trackCountSubView) {
			trackCountSubView.setText(String.valueOf(trackCount));
		}
	}

	/**
	 * Hook for subclasses to react to a change in items. refreshAfterChange and removeSong call it
	 * before the adapter is notified.
	 */
	protected void onDataChanged() {
	}

	/**
	 * The selected StorageData entries leave items at once, while the provider work runs later in
	 * IgnoreFolderTask. With no selected position nothing happens, not even onBackPressed.
	 */
	protected void ignoreSelectedFolders(){
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions.size() != 0) {
			ArrayList<StorageData> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				selections.add((StorageData)items.get(selectedPositions.get(i)));
			}
			items.removeAll(selections);
			Logger.debug(tag, "ignore folder:" + selections.toString());
			onBackPressed();
			new IgnoreFolderTask(getApplicationContext()).executeOnExecutor(MusicEngine.getInstance().getExecutor(),
					selections);
		}
	}

	/**
	 * Each artist's timestamp field is used as the id that DeleteArtistsTask passes to
	 * MusicUtils.deleteArtists.
	 */
	protected void deleteSelectedArtists(){
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions.size() != 0) {
			ArrayList<ArtistInfoEntry> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				selections.add((ArtistInfoEntry)items.get(selectedPositions.get(i)));
			}
			items.removeAll(selections);

			Logger.debug(tag, "remove songers:" + selections.toString());
			onBackPressed();
			new DeleteArtistsTask().executeOnExecutor(MusicEngine.getInstance().getExecutor(),
					selections);

		}
	}

	/**
	 * Each song's timestamp field becomes the track id that DeleteSongFilesTask deletes. With no
	 * selection nothing happens.
	 */
	protected void deleteSelectedSongs() {
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions.size() != 0) {
			ArrayList<MusicItem> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				MusicItem item = (MusicItem)items.get(selectedPositions.get(i));
				selections.add(item);
				Logger.debug(tag, "  delete: " + item.toString());
			}
			// removeAll drops every element equal to a selected one. The task works from its own
			// selections list, so later changes to items do not affect it.
			items.removeAll(selections);
			onBackPressed();
			new DeleteSongFilesTask(getApplicationContext())
					.executeOnExecutor(MusicEngine.getInstance().getExecutor(), selections);
		}
	}

	/**
	 * playlistId comes from removeSelected's params. The task deletes the members from that
	 * playlist and may drop them from the play queue.
	 */
	private void removeSelectedFromSongList( long playlistId) {
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions.size() != 0) {
			ArrayList<MusicItem> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				MusicItem entry = (MusicItem) items.get(selectedPositions.get(i));
				selections.add(entry);
				Logger.debug(tag, "  remove songlist: " + entry.toString());
			}
			items.removeAll(selections);
			onBackPressed();

			new RemoveFromSongListTask(getApplicationContext(), playlistId)
					.executeOnExecutor(MusicEngine.getInstance().getExecutor(), selections);
		}
	}

	/**
	 * RemoveFromRecentTask runs in every case, with delete passed as its silent flag. When delete
	 * is true, its toast is suppressed and DeleteSongFilesTask also removes the files and reports
	 * on its own. Both tasks get the same list on the same executor.
	 */
	private void deleteSelectedFiles(boolean delete){
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions.size() != 0) {
			ArrayList<MusicItem> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				MusicItem item = (MusicItem)items.get(selectedPositions.get(i));
				selections.add(item);
				Logger.debug(tag, "  delete: " + item.toString());
			}
			items.removeAll(selections);
			onBackPressed();
			new RemoveFromRecentTask(getApplication(), delete).executeOnExecutor(MusicEngine.getInstance().getExecutor(),
					selections);
			if( delete){
				new DeleteSongFilesTask(getApplicationContext())
						.executeOnExecutor(MusicEngine.getInstance().getExecutor(), selections);
			}
		}
	}
	/**
	 * The removal and playlist helpers call this without a null check. Only syncPlayingId,
	 * onServiceConnected, refreshAfterChange and removeSong check the result.
	 */
	protected abstract MusicCommitRecyclerViewAdapter getAdapter();

	/**
	 * Wraps the binder in the AIDL proxy, then gives the panel its play/pause icon and current
	 * track and gives the adapter the service.
	 */
	@Override
	public void onServiceConnected(ComponentName comp, IBinder service) {
		playbackService = IMediaPlaybackService.Stub.asInterface(service);
		if (null != playbackService && null != playPanel) {
			playPanel.setPauseBtnImg(playbackService);
			playPanel.refreshCurrentTrack(playbackService);
		}
		if (null != playbackService && getAdapter() != null) {
			getAdapter().bindPlayService(playbackService);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName comp) {
		// Only the reference is dropped, and serviceToken is kept. Because playbackService is now
		// null, the next onResume binds again.
		playbackService = null;
	}

	@Override
	public void onPlayClick() {
		if (playbackService != null) {
			try {
				if (playbackService.hasQueue()) {
					if (playbackService.isInitialized()) {
						if (playbackService.isPlaying()) {
							playbackService.pause();
							Analytics.logEventWithParam("MU_003", "fastplayer-status", "0");
							playbackHandler.sendEmptyMessage(REFRESH_PLAY_BTN);
						} else {
							playbackService.play();
							Analytics.logEventWithParam("MU_003", "fastplayer-status", "1");
							playbackHandler.sendEmptyMessage(REFRESH_PLAY_BTN);
						}
					} else {
						playbackService.playAtPosition(playbackService
								.getQueuePosition());
					}
				} else {
					playbackService.clearQueue();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNextClick() {
		if (playbackService != null) {
			try {
				if (playbackService.hasQueue()) {
					playbackService.next();
				} else {
					playbackService.clearQueue();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBottomClick(View sharedView) {
		if(isNavigating){
			return;
		}else{
			isNavigating = true;
		}
		Intent intent = new Intent();
		intent.setClass(this, MediaPlaybackActivity.class);
		ActivityOptionsCompat activityOptions =
				ActivityOptionsCompat.makeSceneTransitionAnimation(this,
						new Pair<View, String>(sharedView,getResources().getString(R.string.share_bottom_str)));
		try {
			startActivity(intent, activityOptions.toBundle());
		}catch (Exception e ){
			e.printStackTrace();
		}
	}

	@Override
	public void onImageClick(View sharedImg) {
		if(isNavigating){
			return;
		}else{
			isNavigating = true;
		}
		Intent intent = new Intent();
		intent.setClass(this, MediaPlaybackActivity.class);
		ActivityOptionsCompat activityOptions =
				ActivityOptionsCompat.makeSceneTransitionAnimation(this,
						new Pair<View, String>(sharedImg,getResources().getString(R.string.share_bottom_str)));
		startActivity(intent, activityOptions.toBundle());
	}

	/**
	 * Hook run by mediaEjectReceiver when external media is ejected, but only while the activity
	 * is neither finishing nor destroyed. It does nothing here.
	 */
	protected void onMediaEjected() {

	}

	/**
	 * Shows the overflow menu for the MusicItem at pos; a pos at or beyond items.size() does
	 * nothing. The item's timestamp is passed as the audio id to add-to-playlist and share.
	 * Passing 6 as params[0] hides the add-to-playlist entry. Each choice logs MU_009 with "1",
	 * "2", "3", or "0" for unknown ids. Set ringtone does nothing and logs nothing. Opening the
	 * menu logs MU_040.
	 */
	protected void showItemMenu(View anchor, int pos, long... params) {
		if (pos < items.size()) {
			MusicItem item = (MusicItem)items.get(pos);
			if (item != null) {
				final long audid = item.timestamp;
				final MusicItem musicItem = item;
				PopupMenu menu = new PopupMenu(this, anchor);
				MenuInflater inflater = menu.getMenuInflater();
				inflater.inflate(R.menu.more_menu, menu.getMenu());
				MenuItem addToPlaylist = menu.getMenu().findItem(R.id.menu_add_to_playlist);
				if (params != null && params.length > 0 && params[0] == 6) {
					if (addToPlaylist != null) {
						addToPlaylist.setVisible(false);
					}
				}
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
							case R.id.menu_add_to_playlist:
								showAddToPlaylistDialog(audid, false);
								Analytics.logEventWithParam("MU_009", "play-more", "1");
								break;

							case R.id.menu_share:
								MusicUtils.shareTrack(DeleteBaseActivity.this, audid);
								Analytics.logEventWithParam("MU_009", "play-more", "2");
								break;

							case R.id.menu_delete:
								confirmDeleteSong(musicItem);
								Analytics.logEventWithParam("MU_009", "play-more", "3");
								break;

							case R.id.menu_set_ringtone:

								break;
							default:
								Analytics.logEventWithParam("MU_009", "play-more", "0");
								break;
						}
						return true;
					}
				});
				Analytics.logEvent(this, "MU_040");
				menu.show();
			}
		}
	}

    /**
     * Rebuilds playlistNames and playlistIds from the playlist provider and offers them in a
     * single-choice bottom dialog. Slot 0 is "new playlist" with id 0, and slot 1 is the favorites
     * entry with id 1. moveToFirst followed by moveToNext steps past the cursor's first row, so
     * rows from position 1 fill slots 2 onward. For example, 4 rows give arrays of 5, with rows 1,
     * 2 and 3 in slots 2, 3 and 4. With no rows, only slot 0 exists.
     */
    protected void showAddToPlaylistDialog(final long audid, final boolean isMultipleSongs){
		ContentResolver resolver = getApplicationContext().getContentResolver();
		playlistNames=null;
		playlistIds=null;
		try{
			Cursor c=resolver.query(MusicQueryUtils.PLAYLIST_URI, null, null,
					null, null);
			try {
				if(c != null && c.getCount()>0) {
					playlistNames = new String[c.getCount() + 1];
					playlistIds = new long[c.getCount() + 1];
					playlistNames[0] = getResources().getString(R.string.add_new_song_list);
					playlistIds[0] = 0;
					// 收藏歌单
					playlistNames[1] = getResources().getString(R.string.favorite_music_playlist);
					playlistIds[1] = 1;
					c.moveToFirst();
					while (c.moveToNext()) {
						playlistNames[c.getPosition() + 1] = c.getString(c
								.getColumnIndex("title"));
						playlistIds[c.getPosition() + 1] = c.getLong(c
								.getColumnIndex("_id"));
					}
				}else{
					playlistNames = new String[1];
					playlistNames[0] = getResources().getString(R.string.add_new_song_list);
					playlistIds = new long[1];
					playlistIds[0] = 0;
				}
			}catch (Exception e ){
				e.printStackTrace();
			}finally {
				if (c != null) {
					c.close();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

        ArrayList<TalpaOssdkDialogIconItemData> dialogItems = new ArrayList<>();
        // Slots 0 and 1 take their labels from resources, with the new-list and heart icons. Every
        // other slot shows its provider title with the songlist icon.
        for (int i = 0; i < playlistIds.length; i++) {
            TalpaOssdkDialogIconItemData dialogItem;
            if (i == 0) {
                dialogItem = new TalpaOssdkDialogIconItemData(
                        R.drawable.def_album_new,
                        getResources().getString(R.string.add_new_song_list), null, false);
            } else if (i == 1) {
                dialogItem = new TalpaOssdkDialogIconItemData(
                        R.drawable.def_album_heart,
                        getResources().getString(R.string.favorite_music_playlist), null, false);
            } else {
                dialogItem = new TalpaOssdkDialogIconItemData(
                        R.drawable.def_album_songlist,
                        playlistNames[i], null, false);
            }
            dialogItems.add(dialogItem);
        }

        iconListDialog = TalpaOssdkListSingleCheckWithIconBottomDialog.showIconListDialog(this, dialogItems,  -1
                , getResources().getString(R.string.menu_add_to_playlist)
                , new TalpaOssdkBottomDialog.OnDialogItemSelectListener() {
            @Override
            public void onDialogItemSelect(int index, Object chooseItem) {
                handleItemClick(index, (TalpaOssdkDialogIconItemData) chooseItem);
            }

            public void handleItemClick(int index, TalpaOssdkDialogIconItemData chooseItem) {
                Logger.debug("test", "Click index = " + index + ", chooseItemStr = " + chooseItem);
                // Index 0 starts creating a playlist. Any other index adds to playlistIds[index]:
                // the single audid, or for a multiple add, the selected artists' songs in mode 0
                // or the selected songs otherwise.
                if (index != 0) {
                    if (!isMultipleSongs) {
                        MusicUtils.addToPlaylist(getApplicationContext(), playlistIds[index], audid);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_success, playlistNames[index]), Toast.LENGTH_SHORT).show();
                    } else {
                        if (mode == 0) {
                            addArtistsToPlaylist(
                                    playlistNames[index], playlistIds[index]);
                        } else {
                            addSelectedToPlaylist(
                                    playlistNames[index],
                                    playlistIds[index]);
                        }
                    }
                } else {
                    iconListDialog.dismiss();
                    // too many playlists already
                    if(playlistIds.length>=26) {
                        MusicEngine.getInstance().showToast(getResources().getString(R.string.toast_over_play_num));
                    }else{
                        showCreatePlaylistDialog(audid, isMultipleSongs);
                    }
                }
            }
        });
    }

    /**
     * On OK, a blank or whitespace-only name does nothing. The trimmed name goes through
     * makePlaylistName. The new playlist's id is parsed from the last path segment of the URI that
     * createPlaylist returns, and songs are added as in the list dialog. A null URI shows the
     * failure toast instead.
     */
    private void showCreatePlaylistDialog(final long audid, final boolean isMultipleSongs) {
        editDialog = TalpaOssdkWithEditBottomDialog.showDialog(this
                , null, getResources().getString(R.string.add_song_list_hint),
                getResources().getString(R.string.add_new_song_list),
                getResources().getString(android.R.string.cancel)
                , getResources().getString(android.R.string.ok), null,
                new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
					@Override
					public void onClick() {
						String name = editDialog.getEditText().getText().toString();
						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
							return;
						}
						name = name.trim();
						String realPlaylistName = MusicUtils.makePlaylistName(getApplicationContext(), name);
						Uri uri = MusicUtils.createPlaylist( getApplicationContext(), realPlaylistName);
						if (null != uri) {
							if (!isMultipleSongs) {
								MusicUtils.addToPlaylist(getApplicationContext(),
										Long.valueOf(uri.getLastPathSegment()), audid);
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_success, realPlaylistName), Toast.LENGTH_SHORT).show();
							} else {
								if (mode == 0) {
									addArtistsToPlaylist(realPlaylistName,
											Long.valueOf(uri.getLastPathSegment()));
								} else {
									addSelectedToPlaylist(realPlaylistName,
											Long.valueOf(uri.getLastPathSegment()));
								}
							}

						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_fail), Toast.LENGTH_SHORT).show();
						}
					}
				});
        // The length cap is set on the dialog's edit field after the dialog is shown.
        // MaxLengthInputFilter limits input to Constants.defaultLimit.
        InputFilter filter = new MaxLengthInputFilter(this, Constants.defaultLimit);
        InputFilter[] filters = new InputFilter[]{filter};
        editDialog.getEditText().setFilters(filters);
    }

    /**
     * On confirm, the item leaves items and the list is redrawn before the file deletion starts.
     * The contains check makes a confirm for an item already removed do nothing. This task uses
     * execute, so it runs on AsyncTask's default serial executor rather than the engine executor.
     */
    protected void confirmDeleteSong(final MusicItem musicItem) {
        TalpaOssdkContentBottomDialog.showDialog(this
                , null, getResources().getString(R.string.delete_menu_dialog_str)
                , getResources().getString(R.string.dialog_left_text)
                , getResources().getString(R.string.dialog_right_text)
                , null
                , new TalpaOssdkDialogBtnContainer.DialogBtnClickListener() {
            @Override
            public void onClick() {
                if (items.contains(musicItem)) {
                    ArrayList<MusicItem> selections = new ArrayList<>();
                    selections.add(musicItem);
                    items.remove(musicItem);
                    refreshAfterChange();
                    new DeleteSongFilesTask(getApplicationContext())
                            .execute(selections);
                }
            }
        }).updatePositiveBtnColor(Color.WHITE);
    }

    /**
     * Lets the subclass react first, then redraws the whole list if an adapter exists.
     */
    private void refreshAfterChange() {
        onDataChanged();
        MusicCommitRecyclerViewAdapter target = getAdapter();
        if (target != null) {
            target.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks for list events. onSelectionChanged reports whether all items and whether any item
     * are selected.
     */
    public interface ItemActionListener {
		void onSelectionChanged(boolean allSelected, boolean anySelected);
		void onMenuClick(View anchor);

		void onSongClick(int position);

		void onItemClick(Object item);

		void onPlayAll(int position);

		void onSelectionStarted(Object item);
	}

	/**
	 * Deletes the tracks whose timestamp fields are given as ids, through MusicUtils.deleteTracks,
	 * and returns its count. Missing or empty input returns null, and a caught exception returns
	 * 0. The constructor ignores its context; the engine's context is used for deletion.
	 */
	class DeleteSongFilesTask extends AsyncTask<ArrayList<MusicItem>, Void, Integer> {

		public DeleteSongFilesTask(Context context) {

		}

		@Override
		protected Integer doInBackground(ArrayList<MusicItem>... selections) {
			try {
				if (selections == null || selections.length == 0 || selections[0] == null
						|| selections[0].size() == 0) {
					return null;
				}
				ArrayList<MusicItem> songItems = selections[0];
				int length = songItems.size();
				long[] songIds = new long[length];
				for (int i = 0; i < length; i++) {
					songIds[i] = songItems.get(i).timestamp;
				}

				int count = MusicUtils.deleteTracks(MusicEngine.getInstance().getContext(), songIds);
				Logger.debug(tag, "DeleteSongFileAsyncTask:音乐删除,共" + songItems.size() + ",成功删除：" + count);
				return count;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug(tag, "DeleteSongFileAsyncTask:音乐删除失败");
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showDeleteFileResult(result);
		}

		/**
		 * A positive count shows str_delete_success with that number. A result of -2 shows the
		 * long delete_sd_fail toast. Any other value shows nothing.
		 */
		protected void showDeleteFileResult(Integer result) {
			if (result > 0) {
				MusicEngine.getInstance().showToast(getResources().getString(R.string.str_delete_success, result));
			} else if (result == -2) {
				Toast.makeText(MusicEngine.getInstance().getContext(), getResources().getString(R.string.delete_sd_fail), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Collects the artists' timestamp fields as ids for MusicUtils.deleteArtists. Its count is
	 * shown in the success toast whatever its value.
	 */
	class DeleteArtistsTask extends AsyncTask<ArrayList<ArtistInfoEntry>, Void, Integer> {


		@Override
		protected Integer doInBackground(ArrayList<ArtistInfoEntry>... selections) {
			if (selections == null || selections.length == 0) {
				return null;
			}
			long[] artistIds = new long[selections[0].size()];
			for (int i = 0; i < selections[0].size(); i++) {
				artistIds[i] = selections[0].get(i).timestamp;
			}
			return MusicUtils.deleteArtists(DeleteBaseActivity.this, artistIds);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showArtistDeleteResult(result);
		}

		protected void showArtistDeleteResult(Integer result) {
			MusicEngine.getInstance().showToast(getResources().getString(R.string.str_delete_success, result));
		}
	}

	/**
	 * Marks matching media rows as ignored, in three steps that must stay in order: find the
	 * tracks under each folder, drop them from the play queue, then record the folders and run
	 * IgnoreRestoreTask. Each folder adds "_data LIKE ? AND _data NOT LIKE ?" (the path's % and _
	 * escaped), and groups are joined with OR. SQL binds AND tighter than OR, so each pair stays
	 * together without parentheses. For "/sdcard/Music" the two arguments are "/sdcard/Music/%" and
	 * "/sdcard/Music/%/%". Together they match only files directly in that folder.
	 */
	class IgnoreFolderTask extends AsyncTask<ArrayList<StorageData>, Void, Long> {

		public IgnoreFolderTask(Context targetRef) {

		}

		@Override
		protected Long doInBackground(ArrayList<StorageData>... selections) {
			if (selections == null || selections.length == 0) {
				return null;
			}
			ArrayList<String> pathSelection = new ArrayList<String>(selections.length);
			StringBuilder where = new StringBuilder();
			ArrayList<String> whereArgs = new ArrayList<>();
			String LIKE = " LIKE ";
			String AND = " AND ";
			String NOT_LIKE = " NOT LIKE ";
			for (int i = 0; i < selections[0].size(); i++) {
				StorageData folder = selections[0].get(i);
				pathSelection.add(folder.storagePath);
				// files directly inside the folder, not in its subfolders
				where.append("_data").append(LIKE).append("? ESCAPE '\\'")

						.append(AND)

						.append("_data").append(NOT_LIKE).append("? ESCAPE '\\'");
				whereArgs.add(MusicQueryUtils.escapeLike(folder.storagePath) + "/%");
				whereArgs.add(MusicQueryUtils.escapeLike(folder.storagePath) + "/%/%");
				// " OR " is added only between groups. Two folders A and B give the clause "A-like
				// AND A-not-like OR B-like AND B-not-like", with the four arguments added in that
				// same order.
				if (selections[0].size() - 1 > i) {
					where.append(" OR ");
				}
			}

			// Only the _id column is read from the result; it supplies the track ids to drop from
			// the play queue.
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" },
					where.toString(), whereArgs.toArray(new String[0]), null);

			ArrayList<Long> trackIds = new ArrayList<>();
			if (cursor != null && cursor.getCount() != 0) {
				try {
					while (cursor.moveToNext()) {
						trackIds.add(cursor.getLong(0));
					}
					long trackIdsArray[] = new long[trackIds.size()];
					for (int i = 0; i < trackIds.size(); i++) {
						trackIdsArray[i] = trackIds.get(i);
					}
					// Queue removal happens only while the service is bound. Otherwise it is
					// skipped, and the folders are still recorded below.
					if(playbackService != null) {
						try {
							playbackService.removeTracks(trackIdsArray);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if (cursor != null) {
				cursor.close();
			}
			// Runs whether or not any track matched. IgnoreRestoreTask is started from this
			// background thread on the same engine executor.
			long result = MusicQueryUtils.addIgnoredFolders(DeleteBaseActivity.this, pathSelection );
			new IgnoreRestoreTask(DeleteBaseActivity.this, null, null).executeOnExecutor(MusicEngine.getInstance().getExecutor());

			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			showIgnoreResult(result);
		}

		/**
		 * Shows the count from addIgnoredFolders only when it is positive.
		 */
		protected void showIgnoreResult(Long result) {
			if (result > 0) {
				Toast.makeText(MusicEngine.getInstance().getContext(), getResources().getString(R.string.str_ignore_success, result), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 添加选中歌曲到播放列表
	 */
	protected void addSelectedToPlaylist(String playlistName,
												 long playlistId) {

		// Unlike the removal helpers, this leaves items unchanged. The toast count is the number
		// of selected songs passed as selectCount.
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		if (selectedPositions!=null&&selectedPositions.size() > 0) {
			ArrayList<MusicItem> selections = new ArrayList<>(selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				MusicItem musicItem = (MusicItem)items.get(selectedPositions.get(i));
				selections.add(musicItem);
				Logger.debug(tag, "  insert playlist: " + musicItem.toString());
			}
			onBackPressed();
			new AddSongsToPlaylistTask(getApplicationContext(), playlistId, playlistName,selections.size())
					.executeOnExecutor(MusicEngine.getInstance().getExecutor(), selections);
		}
	}

	/**
	 * 添加歌手歌曲到播放列表中
	 */
	private void addArtistsToPlaylist(String playlistName, long playlistId) {
		// Builds an IN clause from the selected artists' timestamp fields. For example, artists 12
		// and 34 give "artist_id IN ( 12,34)". With no selection nothing happens.
		ArrayList<Integer> selectedPositions = getAdapter().getSelectedPositions();
		int length = selectedPositions.size();
		if(length>0) {
			StringBuilder where = new StringBuilder();
			where.append("artist_id IN ( ");
			for (int i = 0; i < length; i++) {
				ArtistInfoEntry entry = ((ArtistInfoEntry) items.get(selectedPositions.get(i)));
				where.append(entry.timestamp);
				if (i < length - 1) {
					where.append(',');
				}
			}
			where.append(")");
			onBackPressed();
			new AddArtistSongsToPlaylistTask(getApplicationContext(), playlistId, playlistName)
					.executeOnExecutor(MusicEngine.getInstance().getExecutor(), where.toString());
		}
	}

	/**
	 * 移除歌曲
	 * @param onlyDelete 仅删除
	 */
	protected void removeSong( boolean onlyDelete, MusicItem entry, long playlistId) {
		ArrayList<MusicItem> selections = new ArrayList<>();
		selections.add(entry);
		DeleteSongFilesTask deleteTask;
		RemoveFromSongListTask removeFromListTask;
		if (mode == 1) {
			if (onlyDelete) {
				deleteTask = new DeleteSongFilesTask(getApplicationContext());
				items.removeAll(selections);
				deleteTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(),
						selections);
			} else {
				removeFromListTask = new RemoveFromSongListTask(getApplicationContext(), playlistId);
				items.removeAll(selections);
				removeFromListTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(),
						selections);
			}

		} else if (mode == 4) {
			items.removeAll(selections);
			RemoveFromRecentTask removeTask = new RemoveFromRecentTask(getApplication(), onlyDelete);
			removeTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(),
					selections);

			if(onlyDelete){
				DeleteSongFilesTask deleteFileTask = new DeleteSongFilesTask(getApplicationContext());
				deleteFileTask.executeOnExecutor(MusicEngine.getInstance().getExecutor(),
						selections);
			}
		}
		onDataChanged();
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Queries every media row matching the artist clause and inserts one playlist-member row per
	 * track in a single insertPlaylistMembers call. A non-cancelable progress dialog stays up
	 * until onPostExecute. addedCount is set in the background and read in onPostExecute for the
	 * toast's number. Returns false for an empty clause, no matching tracks or a caught exception.
	 */
	class AddArtistSongsToPlaylistTask extends AsyncTask<String, Void, Boolean> {
		private long playlistId;
		private int addedCount = 0;
		private String playlistName;
		private ProgressDialog dialog;

		public AddArtistSongsToPlaylistTask(Context context, long id,
				String playlistName) {
			playlistId = id;
			this.playlistName = playlistName;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DeleteBaseActivity.this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getResources().getString(R.string.loading_message));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... where) {
			if (!TextUtils.isEmpty(where[0])) {
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MusicQueryUtils.SONG_PROJECTION,
							where[0], null, null);
					if (cursor != null && cursor.getCount() > 0) {
						// The array is sized to the row count and filled through addedCount, so
						// each row lands in slots 0 to count minus 1.
						ContentValues[] valuesArray = new ContentValues[cursor.getCount()];
						addedCount = 0;
						while (cursor.moveToNext()) {
							valuesArray[addedCount] = new ContentValues();
							long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							valuesArray[addedCount].put("audio_id",
									id);
							valuesArray[addedCount].put("playlist_id", playlistId);
							addedCount++;
						}
						MusicUtils.insertPlaylistMembers(getApplicationContext(), valuesArray);
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.warn(tag, "ArtistAddToPlayListTask fail");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showArtistPlaylistResult(result);
		}

		protected void showArtistPlaylistResult(Boolean result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result) {
				Toast.makeText(DeleteBaseActivity.this,
						getResources().getString(R.string.toast_insert_play_list_success_num, addedCount, playlistName),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DeleteBaseActivity.this,
						getResources().getString(R.string.toast_insert_play_list_num_fail),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Inserts one member row per selected song, with audio_id taken from its timestamp field. The
	 * success toast shows songCount from the constructor, not a count of inserted rows.
	 */
	class AddSongsToPlaylistTask extends AsyncTask<ArrayList<MusicItem>, Void, Boolean> {
		private long playlistId;
		private String playlistName;
		private int songCount;
		private ProgressDialog dialog;
		public AddSongsToPlaylistTask(Context context, long id,
				String playlistName, int selectCount) {
			playlistId = id;
			this.playlistName = playlistName;
			songCount = selectCount;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DeleteBaseActivity.this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getResources().getString(R.string.loading_message));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(ArrayList<MusicItem>... params) {
			try {
				if (params == null || params.length == 0||params[0] == null
						|| params[0].size() == 0) {
					return false;
				}
				ArrayList<MusicItem> selections = params[0];
				int length = selections.size();
				ContentValues[] valuesArray = new ContentValues[length];
				for (int i = 0; i < length; i++) {
					valuesArray[i] = new ContentValues();
					valuesArray[i].put("audio_id",
							selections.get(i).timestamp);
					valuesArray[i].put("playlist_id", playlistId);

				}
				MusicUtils.insertPlaylistMembers(getApplicationContext(), valuesArray);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.warn(tag, "AddToPlayListAsyncTask fail");
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showPlaylistResult(result);
		}

		protected void showPlaylistResult(Boolean result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result) {
				Toast.makeText(DeleteBaseActivity.this, getResources().getString(R.string.toast_insert_play_list_success_num, songCount, playlistName), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DeleteBaseActivity.this, getResources().getString(R.string.toast_insert_play_list_num_fail), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes the members of playlistId whose audio_id is in the list. Only the playlist id is
	 * bound; the ids are written into the clause, so ids 5 and 9 give "playlist_id = ? AND
	 * audio_id IN ( 5 , 9 ) ". The same ids then leave the play queue when this playlist is
	 * playing. Returns rows deleted, null for empty input, and 0 on a caught exception.
	 */
	class RemoveFromSongListTask extends AsyncTask<ArrayList<MusicItem>, Integer, Integer> {
		private long playlistId;

		public RemoveFromSongListTask(Context context, long id) {
			playlistId = id;
		}

		@Override
		protected Integer doInBackground(ArrayList<MusicItem>... params) {
			try {
				if (params == null || params.length == 0||params[0] == null
						|| params[0].size() == 0) {
					return null;
				}
				ArrayList<MusicItem> deleteItems = params[0];
				int selectCount = deleteItems.size();
				StringBuilder where = new StringBuilder();
				where.append("playlist_id" + " = ?").append(" AND ");
				where.append("audio_id" + " IN ( ");
				long[] audioIds = new long[selectCount];
				for (int i = 0; i < selectCount; i++) {
					long id = deleteItems.get(i).timestamp;
					where.append(id);
					if (deleteItems.size() - 1 > i) {
						where.append(" , ");
					}
					audioIds[i] = id;
				}
				where.append(" ) ");
				int delete = getContentResolver().delete(
						MusicQueryUtils.PLAYLIST_MEMBERS_URI, where.toString(),
						new String[] { playlistId + "" });
				removeFromPlaylistIfPlaying(audioIds, playlistId);
				Logger.debug(tag, "remove form songlist count:" + delete);
				return delete;

			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug(tag, "RemoveSongFromSongListAsyncTask:remove from songlist error");
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showRemoveFromSongListResult(result);
		}

		protected void showRemoveFromSongListResult(Integer result) {
			if (result > 0) {
				Toast.makeText(MusicEngine.getInstance().getContext(), getResources().getString(R.string.str_delete_remove, result), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Called from RemoveFromSongListTask's background thread. Tracks leave the queue only when the
	 * service reports this playlist as the one playing.
	 */
	private void removeFromPlaylistIfPlaying(long[] audioIds, long playlistId) {
		try {
			if (playbackService!= null) {
				long playingListId = playbackService.getPlayingListId() ;
				Logger.debug(tag, "remove trackIds: " + playingListId + " : " + playlistId);
				if (playingListId == playlistId) {
					playbackService.removeTracks(audioIds);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes recent-played rows by _id and passes the same ids to MusicUtils.removeRecentTracks.
	 * It returns the number of ids requested, not the provider's count: 3 items with 2 rows
	 * deleted still return 3. silent suppresses the toast.
	 */
	class RemoveFromRecentTask extends AsyncTask<ArrayList<MusicItem>, Integer, Integer> {
		boolean silent;

		public RemoveFromRecentTask(Context context,boolean silent) {
			this.silent = silent;
		}

		@Override
		protected Integer doInBackground(ArrayList<MusicItem>... params) {
			try {
				if (params == null || params.length == 0) {
					return 0;
				}
				ArrayList<MusicItem> deleteItems = params[0];
				long[] audioIds = new long[deleteItems.size()];
				StringBuilder where = new StringBuilder();
				where.append("_id" + " IN ( ");
				for (int i = 0; i < deleteItems.size(); i++) {
					audioIds[i] = deleteItems.get(i).timestamp;
					where.append(deleteItems.get(i).timestamp);
					if (deleteItems.size() - 1 > i) {
						where.append(" , ");
					}
				}
				where.append(" ) ");
				int delete = getContentResolver().delete(
						MusicQueryUtils.RECENT_PLAYED_URI, where.toString(),
						null);
				MusicUtils.removeRecentTracks(audioIds);
				Logger.debug(tag, "remove song form recent playlist,delete succeed:" + delete);
				return audioIds.length;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug(tag, "remove song form recent playlist,delete fail");
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			showRecentRemoveResult(result);
		}


		protected void showRecentRemoveResult(Integer result) {
			if (result > 0&&!silent) {
				MusicEngine.getInstance().showToast(getResources().getString(R.string.str_delete_success, result));
			}
		}
	}
	public interface RenameListener {
		void onRenamed(String newName);
	}

	/**
	 * resolvePlaylistRename runs in the background, and its result replaces newName. The callback
	 * receives that resolved name whether the update succeeded or not. Success means at least one
	 * row matched the playlist's _id.
	 */
	class RenamePlaylistTask extends AsyncTask<Void, Void, Boolean> {
		private long renameId;
		private String newName;
		private String oldName;
		RenameListener callback;

		public RenamePlaylistTask(Context context, long playlistId, String newName,
				String oldName, RenameListener callback) {
			renameId = playlistId;
			this.newName = newName;
			this.oldName = oldName;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			newName= MusicUtils.resolvePlaylistRename(DeleteBaseActivity.this.getApplicationContext(), newName,oldName);
			ContentValues values = new ContentValues();
			values.put("title", newName);
			String where = "_id = " + renameId;
			int updateCount = getContentResolver().update(
					MusicQueryUtils.PLAYLIST_URI, values, where, null);
			if (updateCount > 0) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRenameFinished(result);
		}

		protected void onRenameFinished(Boolean result) {
			Toast.makeText(MusicEngine.getInstance().getContext(),
					result ? getResources().getString(R.string.str_result_rename_success) : getResources().getString(R.string.str_result_rename_fail),
					Toast.LENGTH_SHORT).show();
			if (callback != null) {
				callback.onRenamed(newName);
			}
		}
	}

	/**
	 * Deletes the ignored-folder row whose folder equals the first argument, then reruns
	 * IgnoreRestoreTask. Any further arguments are ignored.
	 */
	class RestoreIgnoredFilesTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... selections) {
			if (selections == null || selections.length == 0) {
				return null;
			}
			String where = "folder = ?";
			int deleted = getContentResolver().delete(MusicQueryUtils.IGNORED_FOLDERS_URI, where,
					new String[] { String.valueOf(selections[0]) });
			Logger.debug(tag, "RestoreIgnoreFileAsyncTask,delete ignore:" + deleted);
			new IgnoreRestoreTask(DeleteBaseActivity.this, null, null)
					.executeOnExecutor(MusicEngine.getInstance().getExecutor());
			return null;
		}
	}

	/**
	 * Removing a pending REFRESH_TITLE before reposting it folds a burst of track changes within
	 * 300 ms into one refresh. While the activity is paused, the refresh is posted at once
	 * instead. Play-state changes are folded the same way. Broadcasts with no action, or arriving
	 * while finishing or destroyed, are dropped.
	 */
	protected BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action == null || isDestroyed() || isFinishing()){
				return;
			}
			if (MediaPlaybackService.META_CHANGED.equals(action)) {
				if (playbackHandler.hasMessages(REFRESH_TITLE)) {
					playbackHandler.removeMessages(REFRESH_TITLE);
				}
				Logger.warn("devtagdevtag", System.currentTimeMillis() + "AAA");
				if (!isPaused) {
					playbackHandler.sendEmptyMessageDelayed(REFRESH_TITLE, 300);
				} else {
					playbackHandler.sendEmptyMessage(REFRESH_TITLE);
				}
			} else if (MediaPlaybackService.PLAYSTATE_CHANGED.equals(action)) {
				if (playbackHandler.hasMessages(REFRESH_PLAY_BTN)) {
					playbackHandler.removeMessages(REFRESH_PLAY_BTN);
				}
				playbackHandler.sendEmptyMessageDelayed(REFRESH_PLAY_BTN, 300);
			}
		}
	};

	/**
	 * Calls the onMediaEjected hook for ACTION_MEDIA_EJECT, unless the activity is finishing or
	 * destroyed.
	 */
	private BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null) {
				String action = intent.getAction();
				if( Intent.ACTION_MEDIA_EJECT.equals(action)) {
					if (isFinishing() || isDestroyed()) {
						return;
					}
					onMediaEjected();
				}
			}
		}
	};

	/**
	 * Pairs registration in onCreate with unregistration in onDestroy.
	 */
	private  boolean isReceiverRegistered = false;

	/**
	 * Message codes for playbackHandler. onPlayClick also posts REFRESH_PLAY_BTN directly after
	 * toggling playback.
	 */
	protected static final int REFRESH_TITLE = 1;
	protected static final int REFRESH_PLAY_BTN = 2;
	/**
	 * Built without an explicit Looper, so it uses the thread that creates the activity field,
	 * which is the main thread. Every message calls syncPlayingId first. REFRESH_TITLE then updates
	 * the track and the button, and REFRESH_PLAY_BTN updates only the button.
	 */
	protected Handler playbackHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			syncPlayingId();

			switch (msg.what) {
				case REFRESH_TITLE:
					if (playbackService != null && playPanel != null) {
						playPanel.refreshCurrentTrack(playbackService);
						playPanel.setPauseBtnImg(playbackService);
					}
					break;
				case REFRESH_PLAY_BTN:
					if (playbackService != null && playPanel != null) {
						playPanel.setPauseBtnImg(playbackService);
					}
					break;
				default:
					break;
			}
			return true;
		}
	});

	protected boolean isRefreshing = false;

	/**
	 * True between onPause and onResume. playbackReceiver reads it to choose between an immediate
	 * and a delayed title refresh.
	 */
	public boolean isPaused = false;
	/**
	 * Parallel arrays filled by showAddToPlaylistDialog and read by its item callback. Slot 0 is
	 * the new-playlist entry, so a dialog index maps straight to both arrays.
	 */
	String[] playlistNames = null;
	long[] playlistIds = null;

}
