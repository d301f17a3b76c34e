/*
 * Adapts one list of songs, artists, folders or ignored files to a RecyclerView, with multi-select
 * for deletion and an animated marker on the playing song. getItemViewType picks a loading, empty,
 * header or normal row from loadState, isEmpty and headerView, and listType then picks the normal
 * row's layout and holder. bindHolder sends each row to bindMusic or bindFolder and wires clicks
 * through setClickListeners to the ItemActionListener. Selection lives in selectedPositions, keyed
 * by item index. setCurrentPlayId and bindPlayService keep the playing icon in step with the
 * playback service, finding icons by a tag built from the item timestamp.
 */
package com.lormetia.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormetia.music.IMediaPlaybackService;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.analytics.Analytics;
import com.lormetia.music.activity.DeleteBaseActivity;
import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.DateSortedMusicItem;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.model.StorageData;
import com.lormetia.music.utils.AsyncImageLoader;
import com.lormetia.music.utils.Logger;
import com.lormetia.music.utils.MusicQueryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every holder extends BaseViewHolder, so bindHolder and the click handlers can read holder.item
 * and toggle selection without knowing the row kind.
 */
public class MusicCommitRecyclerViewAdapter
        extends RecyclerView.Adapter<MusicCommitRecyclerViewAdapter.BaseViewHolder> {

    /**
     * Held by reference and cleared by onDetachedFromRecyclerView and releaseAdapter. Its element
     * class must match listType, because bindHolder casts without checking: MusicItem for 1 and 4,
     * DateSortedMusicItem for 5, ArtistInfoEntry for 0 and StorageData for 3 and 6.
     */
    private List<Object> items;
    /**
     * Used for resources and cast to Activity in setCurrentPlayId; set to null on detach and on
     * releaseAdapter.
     */
    private Context context;
    /**
     * Receives clicks, menu taps and selection changes; the constructor rejects null.
     */
    private DeleteBaseActivity.ItemActionListener listener;
    /**
     * Keys are item indices with the header row excluded, and every stored value is true. Its size
     * is compared with items.size() to report that all rows are selected.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * Set by a long click and cleared by clearSelection. While true, song rows show checkboxes
     * instead of the playing icon and more button.
     */
    private boolean selectionMode = false;
    // 0 artists, 1 and 4 songs, 3 folders, 5 songs with date divider, 6 ignored files
    private int listType;
    /**
     * Recomputed only in dataObserver.onChanged, so it follows notifyDataSetChanged but not
     * item-range notifications.
     */
    private boolean isEmpty = false;
    private LayoutInflater inflater;
    /**
     * Timestamp of the song being played; -1 means unknown, and bindPlayService fills it from the
     * service only in that case.
     */
    private long currentPlayId;
    /**
     * Item index of the row last bound as playing, or -1 if no such row has been bound yet.
     */
    private int currentPosition;
    /**
     * When set, the header takes adapter position 0 and every item moves down by one position.
     */
    private View headerView;

    /**
     * TYPE_NORMAL covers every listType; createHolder then chooses the concrete holder from
     * listType.
     */
    private final int TYPE_NORMAL = 0;
    private final int TYPE_HEADER = 1;
    private final int TYPE_EMPTY = 2;
    private final int TYPE_LOADING = 3;
    /**
     * Inflated once and given to each loading holder; removeLoadingView strips it and sets it back
     * to null.
     */
    private LinearLayout loadingView;
    // 1 while loading: only the loading row is shown
    private int loadState = 1;
    private String playingTagSuffix = "isPlaying";
    /**
     * Fallback for stopping the previous animation when its icon can no longer be found by tag.
     */
    private ImageView lastPlayingIcon;
    private AsyncImageLoader imageLoader;
    /**
     * Loaded on first need and then reused as the placeholder by bindHolder, bindFolder and
     * CoverLoadTask.
     */
    private Drawable defaultDrawable;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * True only between onAttachedToRecyclerView and onDetachedFromRecyclerView; setCurrentPlayId
     * does nothing while it is false.
     */
    private boolean attached = false;
    /**
     * Null until bindPlayService; while it is null, bindMusic leaves the playing icons as they
     * are.
     */
    private IMediaPlaybackService playbackService;
    /**
     * Date boundary for the divider in listType 5: rows with dateModified below it count as older.
     */
    private long referenceTime;

    /**
     * Throws NullPointerException for a null listener. It registers dataObserver so that isEmpty
     * follows later full refreshes.
     */
    public MusicCommitRecyclerViewAdapter(Context context, List<Object> items,
                                          DeleteBaseActivity.ItemActionListener listener) {
        // -1 marks both the playing id and the playing row as unknown until the service or a bind
        // supplies them.
        currentPlayId = -1;
        currentPosition = -1;
        this.context = context;
        imageLoader = new AsyncImageLoader();
        this.items = items;
        if (null == listener) {
            throw new NullPointerException("OnActivityInteractionListener cannot be null");
        }
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        selectedPositions = new SparseBooleanArray();
        // Without this observer, isEmpty would keep its first value and the empty row would never
        // appear or go away.
        registerAdapterDataObserver(dataObserver);
    }

    /**
     * Passes the raw adapter position, header included; bindHolder turns it into an item index.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        detachViewHolder(holder);
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        recycleViewHolder(holder);
    }

    /**
     * The checks run in a fixed order: loading wins over everything, the header needs headerView,
     * then empty, then listType picks the row layout. For a listType outside 0, 1, 3, 4, 5 and 6,
     * holder stays null.
     */
    public MusicCommitRecyclerViewAdapter.BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view;
        if (viewType == TYPE_LOADING) {
            // The one loading view is reused as long as it exists; once removeLoadingView clears
            // it, the next loading row inflates a new one.
            if (loadingView == null) {
                loadingView = (LinearLayout) inflater
                        .inflate(R.layout.item_layout_common_loading, parent, false);
            }
            holder = new ViewHolderLoading(loadingView);
        } else if (headerView != null && viewType == TYPE_HEADER) {
            holder = new ViewHolderHeader(headerView);
        } else if (viewType == TYPE_EMPTY) {
            view = inflater.inflate(R.layout.item_layout_common_empty, parent, false);
            setEmptyIcon(view);
            holder = new ViewHolderEmpty(view);
        } else if (listType == 1
                || listType == 4) {
            view = inflater.inflate(R.layout.item_layout_common, parent, false);
            holder = new ViewHolderMusic(view);
        } else if (listType == 0) {
            view = inflater.inflate(R.layout.item_layout_common_artist, parent, false);
            holder = new ViewholderSonger(view);
        } else if (listType == 3) {
            view = inflater.inflate(R.layout.item_layout_common_folder, parent, false);
            holder = new ViewHolderFolder(view);
        } else if (listType == 5) {
            view = inflater.inflate(R.layout.item_layout_common_with_divider, parent, false);
            holder = new ViewHolderWithDivider(view);
        } else if (listType == 6) {
            view = inflater.inflate(R.layout.item_layout_common_ignorefile, parent, false);
            holder = new ViewHolderIgnoreFile(view);
        }

        return holder;
    }

    /**
     * Puts a listType-specific picture above the empty-row text; for any other listType the
     * drawable stays null and no picture is shown.
     */
    private void setEmptyIcon(View view) {
        TextView tvEmpty = view.findViewById(R.id.tvEmpty);
        Drawable drawable = null;
        if (listType == 1) {
            drawable = context.getResources().getDrawable(R.drawable.ic_empty_song);
        } else if (listType == 0) {
            drawable = context.getResources().getDrawable(R.drawable.ic_empty_songer);
        } else if (listType == 3) {
            drawable = context.getResources().getDrawable(R.drawable.ic_empty_folder);
        } else if (listType == 4
                || listType == 5) {
            drawable = context.getResources().getDrawable(R.drawable.ic_empty_songlist);
        } else if (listType == 6) {
            drawable = context.getResources().getDrawable(R.drawable.ic_empty_song);
        }
        tvEmpty.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Loading, empty and header rows need no data. Other rows get their item from the
     * header-adjusted index, which is also stored as the itemView tag for the click handlers.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        MusicItem item;
        ViewHolderMusic musicHolder;
        ArtistInfoEntry artistItem;
        StorageData storageData;
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_EMPTY || type == TYPE_LOADING) {
            return;
        }
        // Example: with a header, adapter position 3 reads items.get(2), and 2 becomes the tag and
        // the selection key.
        if (headerView != null) {
            position -= 1;
        }

        holder.item = items.get(position);
        holder.itemView.setTag(position);
        if (listType == 1
                || listType == 4) {
            item = (MusicItem) holder.item;
            musicHolder = (ViewHolderMusic) holder;
            bindMusic(position, item, musicHolder);
            // The cover icon carries the boxed timestamp, so a late image callback can tell
            // whether the row was rebound. Example: a row bound to 42 and then to 77 ignores a
            // late result for 42.
            musicHolder.icon.setTag(item.timestamp);
            // The playing icon is tagged with the timestamp plus "isPlaying", for example 42
            // becomes "42isPlaying", so setCurrentPlayId can find it with findViewWithTag.
            // The plain timestamp tag on the cover icon cannot collide with it.
            musicHolder.playingIcon.setTag(item.timestamp + playingTagSuffix);
            // A non-null return is shown at once; otherwise the default drawable is shown, and the
            // listener may replace it later if the tag still matches.
            Bitmap bitmap = imageLoader.loadBitmap(musicHolder.icon, item.timestamp, position,
                    new AsyncImageLoader.LoadListener() {
                @Override
                public void onImageLoaded(ImageView imageView, long id, Bitmap bitmap) {
                    if ((long) (imageView).getTag() == id) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

            if (bitmap != null) {
                musicHolder.icon.setImageBitmap(bitmap);
            } else {
                if (defaultDrawable == null) {
                    defaultDrawable = MusicEngine.getInstance().getContext()
                            .getDrawable(R.drawable.ic_song_default);
                }
                musicHolder.icon.setImageDrawable(defaultDrawable);
            }
        } else if (listType == 0) {
            artistItem = (ArtistInfoEntry) holder.item;
            ViewholderSonger artistHolder = (ViewholderSonger) holder;
            String artistName = artistItem.artist;
            // A missing artist name or the literal "<unknown>" is replaced by a localized string
            // resource.
            artistName = "<unknown>".equals(artistName) || TextUtils.isEmpty(artistName)
                    ? context.getResources().getString(R.string.unknow_artist) : artistName;
            artistHolder.artistName.setText(artistName);
            artistHolder.albumCount.setText(context
                    .getString(R.string.albumTotalNumber, artistItem.numberOfAlbums));
            artistHolder.songCount.setText(context
                    .getString(R.string.songTotalNumber, artistItem.numberOfTracks));

            // Visibility and checked state are set again on every bind, so a recycled row never
            // keeps another item's check.
            artistHolder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            artistHolder.checkBox.setChecked(selectedPositions.get(position, false));
        } else if (listType == 3) {
            storageData = (StorageData) holder.item;
            ViewHolderFolder folderHolder = (ViewHolderFolder) holder;
            folderHolder.folderName.setText(MusicQueryUtils.formatPath(storageData.folderName));
            bindFolder(position, storageData, folderHolder);
            // Shows the divider only under a type-1 entry whose next entry is type 0. Example:
            // types [1, 1, 0] show it under index 1 only; the last row never shows it.
            if (storageData.type == 1 && items.size() > position + 1) {
                if (((StorageData) items.get(position + 1)).type == 0) {
                    folderHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    folderHolder.divider.setVisibility(View.GONE);
                }
            } else {
                folderHolder.divider.setVisibility(View.GONE);
            }

            folderHolder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            folderHolder.checkBox.setChecked(selectedPositions.get(position, false));
        } else if (listType == 5) {
            item = (MusicItem) holder.item;
            ViewHolderWithDivider dividerHolder = (ViewHolderWithDivider) holder;
            bindMusic(position, item, dividerHolder);
            dividerHolder.icon.setTag(item.timestamp);
            dividerHolder.playingIcon.setTag(item.timestamp + playingTagSuffix);
            // Same cover loading and stale-tag check as the song branch, applied to the
            // date-divided layout.
            Bitmap bitmap = imageLoader.loadBitmap(dividerHolder.icon, item.timestamp, position,
                    new AsyncImageLoader.LoadListener() {
                @Override
                public void onImageLoaded(ImageView imageView, long id, Bitmap bitmap) {
                    if ((long) (imageView).getTag() == id) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

            if (bitmap != null) {
                dividerHolder.icon.setImageBitmap(bitmap);
            } else {
                if (defaultDrawable == null) {
                    defaultDrawable = MusicEngine.getInstance().getContext()
                            .getDrawable(R.drawable.ic_song_default);
                }
                dividerHolder.icon.setImageDrawable(defaultDrawable);
            }
        } else if (listType == 6) {
            storageData = (StorageData) holder.item;
            ViewHolderIgnoreFile folderHolder = (ViewHolderIgnoreFile) holder;
            folderHolder.folderName.setText(MusicQueryUtils.formatPath(storageData.folderName));
            bindFolder(position, storageData, folderHolder);
            // The button tag gives onMenuClick the item index of the tapped row.
            folderHolder.button.setTag(position);
            folderHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(v);
                }
            });
        }

        // 点击监听
        if (!(holder instanceof ViewHolderEmpty)) {
            setClickListeners(holder);
        }
    }

    /**
     * A loading row that leaves the window has its progress bar stripped by removeLoadingView.
     */
    public void detachViewHolder(@NonNull MusicCommitRecyclerViewAdapter.BaseViewHolder holder) {
        if (holder instanceof ViewHolderLoading) {
            removeLoadingView();
            // Its view is stripped, so the holder must not come back from the pool.
            holder.setIsRecyclable(false);
        }
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Adds nothing to the default recycling.
     */
    public void recycleViewHolder(@NonNull MusicCommitRecyclerViewAdapter.BaseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Type-1 entries get their cover from a background task and show only a song count. Other
     * entries show the count with the formatted storage path and a placeholder icon.
     */
    private void bindFolder(int position,
                            StorageData folderItem, ViewHolderFolder storageHolder) {

        if (folderItem.type == 1) {
            // The icon is tagged with its latest task; if the row is rebound before the task
            // finishes, the task sees another tag and leaves the icon alone.
            CoverLoadTask task = new CoverLoadTask(storageHolder.icon, folderItem.folderName);
            storageHolder.icon.setTag(task);
            task.executeOnExecutor(MusicEngine.getInstance().getExecutor());
            storageHolder.folderPath.setText(context.getString(R.string.songTotalNumber,
                    folderItem.songCount));
        } else {
            storageHolder.folderPath.setText(context.getString(R.string.folderCountAndPath,
                    folderItem.songCount,
                    MusicQueryUtils.formatPath(folderItem.storagePath)));

            // Clearing the tag makes any earlier CoverLoadTask for this view skip drawing, because
            // its tag check no longer matches.
            storageHolder.icon.setTag(null);
            if (defaultDrawable == null) {
                defaultDrawable = MusicEngine.getInstance().getContext()
                        .getDrawable(R.drawable.ic_doc_default);
            }
            storageHolder.icon.setImageDrawable(defaultDrawable);
        }
    }

    /**
     * Keeps the RecyclerView so setCurrentPlayId can look up icons by tag.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        attached = true;
        this.recyclerView = recyclerView;
    }

    /**
     * Clears the image cache, the selection, the item list and all child views, and sets context
     * to null.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        attached = false;
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        selectedPositions.clear();
        items.clear();
        if (layoutManager != null) {
            layoutManager.removeAllViews();
        }
        recyclerView.removeAllViews();
        context = null;
    }

    /**
     * Fills the title and artist, using string resources when a value is missing or "<unknown>".
     * It then sets the date divider and either the playing or the selection controls for the row.
     */
    private void bindMusic(int position, MusicItem item, ViewHolderMusic musicHolder) {
        String title = item.songName;
        String artist = item.artist;
        title = "<unknown>".equals(title) || TextUtils.isEmpty(title) ? context.getResources()
                .getString(R.string.unknow_artist_name) : item.songName;
        musicHolder.title.setText(title);
        artist = "<unknown>".equals(artist) || TextUtils.isEmpty(artist) ? context.getResources()
                .getString(R.string.unknow_artist) : artist;
        musicHolder.artist.setText(artist);
        // Only neighbouring rows are compared, so when dates run newest first at most one row
        // shows the divider. Example: referenceTime 1000 and dates [1500, 1200, 800, 600] show it
        // on index 2 only; if every date is older, only index 0 shows it.
        if (musicHolder instanceof ViewHolderWithDivider) {
            DateSortedMusicItem dateItem = (DateSortedMusicItem) item;
            ViewHolderWithDivider dividerHolder = (ViewHolderWithDivider) musicHolder;
            if (position == 0) {
                if (dateItem.dateModified < referenceTime) {
                    dividerHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    dividerHolder.divider.setVisibility(View.GONE);
                }
            } else if (position >= 1) {
                DateSortedMusicItem previousItem =
                        (DateSortedMusicItem) items.get(position - 1);
                if (dateItem.dateModified < referenceTime
                        && previousItem.dateModified >= referenceTime) {
                    dividerHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    dividerHolder.divider.setVisibility(View.GONE);
                }
            }
        }

        // Outside selection mode, the playing icon follows currentPlayId, but only after the
        // service is bound, because startPlayingIcon asks the service whether it is playing.
        if (!selectionMode) {
            if (playbackService != null) {
                if (currentPlayId == item.timestamp) {  //正在播放
                    Logger.log("Kkezq",
                            "setCurrentPlayPosition 5 iv:" + musicHolder.playingIcon);
                    startPlayingIcon(musicHolder.playingIcon);
                    // Records the item index of the bound playing row; setCurrentPlayId
                    // treats -1 as not yet bound.
                    currentPosition = position;
                } else {
                    stopPlayingIcon(musicHolder.playingIcon);
                }
            }
            musicHolder.moreButton.setVisibility(View.VISIBLE);
            musicHolder.checkBox.setVisibility(View.GONE);
            // Tagging the more button with the item index lets onMenuClick know which song was
            // tapped.
            musicHolder.moreButton.setTag(position);
            musicHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(v);
                }
            });
        } else {
            // In selection mode the row hides the playing marker and the more button and shows a
            // checkbox restored from selectedPositions.
            musicHolder.playingIcon.setVisibility(View.GONE);
            musicHolder.moreButton.setVisibility(View.GONE);
            musicHolder.checkBox.setVisibility(View.VISIBLE);
            musicHolder.checkBox.setChecked(selectedPositions.get(position, false));
        }
    }

    /**
     * Hides the marker and drops its drawable, so the next startPlayingIcon call loads a fresh
     * one. With no drawable present, nothing changes, not even visibility.
     */
    private void stopPlayingIcon(ImageView iv) {
        AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) iv.getDrawable();
        if (animatedVectorDrawable != null) {
            animatedVectorDrawable.setVisible(false, false);
            if (animatedVectorDrawable.isRunning()) {
                animatedVectorDrawable.stop();
            }
            iv.setVisibility(View.GONE);
            iv.setImageDrawable(null);
        }
    }

    /**
     * Reuses the view's animated drawable or loads it, using the theme on API 23 and above, and
     * makes the icon visible. The animation runs only while the service reports playing; otherwise
     * it is stopped and the icon stays still.
     */
    private void startPlayingIcon(ImageView iv) {
        //启动播放
        AnimatedVectorDrawable animatedVectorDrawable = null;
        Drawable drawable = iv.getDrawable();
        if (drawable != null && drawable instanceof AnimatedVectorDrawable) {
            animatedVectorDrawable = (AnimatedVectorDrawable) drawable;
        }
        if (animatedVectorDrawable == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    animatedVectorDrawable =
                            (AnimatedVectorDrawable) context.getResources()
                                    .getDrawable(R.drawable.playing_icon_vector,
                                            context.getTheme());
                } else {
                    animatedVectorDrawable =
                            (AnimatedVectorDrawable) context.getResources()
                                    .getDrawable(R.drawable.playing_icon_vector);
                }
                iv.setImageDrawable(animatedVectorDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iv.setVisibility(View.VISIBLE);
        boolean isPlaying = false;
        try {
            // If the service call fails, isPlaying stays false and the icon is shown stopped.
            isPlaying = playbackService.isPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (isPlaying) {
            animatedVectorDrawable.setVisible(true, true);
            if (!animatedVectorDrawable.isRunning()) {
                animatedVectorDrawable.start();
            }
        } else {
            animatedVectorDrawable.stop();
        }
    }

    /**
     * Chooses the view that takes taps: mainBody for date-divided songs and for folders, the whole
     * row otherwise.
     */
    private void setClickListeners(final BaseViewHolder holder) {
        View layout;
        if (holder instanceof ViewHolderWithDivider) {
            layout = ((ViewHolderWithDivider) holder).mainBody;
        } else if (holder instanceof ViewHolderIgnoreFile) {
            layout = holder.itemView;
        } else if (holder instanceof ViewHolderFolder) {
            layout = ((ViewHolderFolder) holder).mainBody;
        } else {
            layout = holder.itemView;
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item index set at bind time, so the handler follows the row's current
                // item even after it is recycled.
                int index = (int) holder.itemView.getTag();
                if (selectionMode) {
                    // Mirrors the checkbox into selectedPositions and reports (all selected, any
                    // selected). Example: with 5 items and all 5 checked, it reports (true, true).
                    holder.toggleSelection();
                    if (holder.isSelected()) {
                        selectedPositions.put(index, true);
                    } else {
                        selectedPositions.delete(index);
                    }
                    listener.onSelectionChanged(selectedPositions.size() == items.size(),
                            !(selectedPositions.size() == 0));
                } else {
                    // Outside selection mode, artists and folders pass the item object, and song
                    // lists pass the item index.
                    if (listType == 0) {
                        listener.onItemClick(holder.item);
                    } else if (listType == 5
                            || listType == 1
                            || listType == 4) {
                        listener.onSongClick(index);
                    } else if (listType == 3
                            || listType == 6) {
                        listener.onItemClick(holder.item);
                        if (holder.item != null && holder.item instanceof StorageData) {
                            StorageData sd = (StorageData) holder.item;
                            if (sd.type == 1) {
                                Analytics.logEvent("MU_005");
                            }
                        }
                    }
                }
            }
        });
        // A long click starts selection mode with the pressed row already selected, then rebinds
        // every row so checkboxes appear.
        if (!selectionMode) {
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listType != 6) {  //屏蔽文件不可长按删除
                        listener.onSelectionStarted(holder.item);
                        int index = (int) holder.itemView.getTag();
                        selectedPositions.put(index, true);
                        listener.onSelectionChanged(selectedPositions.size() == items.size(), true);
                        selectionMode = true;
                        notifyDataSetChanged();
                        return true;
                    }


                    // Returning false lets the long press go on to normal handling.
                    return false;
                }
            });
        }
    }

    /**
     * Shows one row while loading or empty, and otherwise the items plus the header. Example: 10
     * items with a header give 11 rows.
     */
    @Override
    public int getItemCount() {
        return (loadState == 1 || isEmpty)
                ? 1 : (headerView != null ? items.size() + 1 : items.size());
    }

    /**
     * Loading takes priority over empty, and both take priority over the header.
     */
    @Override
    public int getItemViewType(int position) {
        return loadState == 1
                ? TYPE_LOADING : (isEmpty ? TYPE_EMPTY
                : (headerView != null && position == 0 ? TYPE_HEADER : TYPE_NORMAL));
    }

    /**
     * Any value other than 1 shows the content; this setter does not notify the RecyclerView
     * itself.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    /**
     * Read whenever holders are created and bound, so it should be set before the first rows
     * appear.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * setCurrentPlayId needs a LinearLayoutManager here to find the visible range; otherwise it
     * always falls back to a full rebind.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Moves the animated marker to the song with the given timestamp. Visible icons are updated in
     * place and found by tag; when the target row is off screen or has no icon yet, a full rebind
     * lets bindMusic draw it.
     */
    public void setCurrentPlayId(long audioId) {
        Logger.log("Kkezq", "setCurrentPlayPosition 0 mId:" + audioId);
        if (selectionMode || listType == 0
                || listType == 3
                || listType == 6) {
            currentPlayId = audioId;                //情况1、当前页面处于多选删除模式；
            // 情况2、当前页面为乐手列表、文件夹列表而并非音乐相关的页面；
            return;
        }
        // Stops here when the adapter is detached or the hosting activity is gone, since the icon
        // lookups would need a live view tree.
        if (!attached || context == null || ((Activity) context).isFinishing()
                || ((Activity) context).isDestroyed()) {
            return;
        }
        if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
            int firstVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int lastVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // When nothing is visible (first position -1), no icons are touched; the id is still
            // recorded below.
            if (firstVisibleItemPosition >= 0 && lastVisibleItemPosition >= firstVisibleItemPosition) {
                Logger.log("Kkezq",
                        "setCurrentPlayPosition 1: " + (currentPlayId == audioId) + "  " + currentPosition);
                // The same id with a row already bound means the play or pause state changed, so
                // startPlayingIcon restarts or stops the existing animation.
                if (currentPlayId == audioId && currentPosition != -1) {
                    ImageView iv = recyclerView.findViewWithTag(audioId + playingTagSuffix);
                    Logger.log("Kkezq", "setCurrentPlayPosition 2 iv:" + iv);
                    if (iv != null) {
                        startPlayingIcon(iv);
                    } else {
                        notifyDataSetChanged();
                    }
                    return;
                }
                if (recyclerView != null) {
                    ImageView iv, ivOld =null;
                    // The old icon is looked up before currentPlayId changes, because its tag is
                    // built from the previous id.
                    ivOld = recyclerView.findViewWithTag(currentPlayId + playingTagSuffix);
                    if (ivOld != null) {        // 停止上一个播放的音频
                        stopPlayingIcon(ivOld);
                    } else {
                        if (lastPlayingIcon != null) {
                            stopPlayingIcon(lastPlayingIcon);
                        }
                    }

                    iv = recyclerView.findViewWithTag(audioId + playingTagSuffix); //显示当前播放
                    Logger.log("Kkezq",
                            "setCurrentPlayPosition 3 ivOld==" + ivOld + "  iv==" + iv);
                    if (iv != null) {
                        lastPlayingIcon = iv;
                        startPlayingIcon(iv);
                    } else {
                        // notifyDataSetChanged only schedules rebinding, so by the time bindMusic
                        // runs it sees the id stored on the line below.
                        notifyDataSetChanged();
                    }
                }
            }
            // Stored only after the tag lookups above, which still needed the previous id.
            currentPlayId = audioId;
        } else {
            // Without a LinearLayoutManager there is no visible range to work with, so the id is
            // stored and every row is rebound.
            currentPlayId = audioId;
            notifyDataSetChanged();
            Logger.log("Kkezq", "setCurrentPlayPosition 4");
        }
    }

    /**
     * Leaves selection mode, forgets every selected index and rebinds so checkboxes are hidden.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Only onChanged is overridden, so isEmpty changes only on notifyDataSetChanged.
     */
    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            isEmpty = items.size() == 0;
        }
    };

    //绑定服务
    public void bindPlayService(IMediaPlaybackService service) {
        // Adopts the service's current track only if none is known yet, then rebinds so bindMusic,
        // which now has a service, can show the marker. If the service call fails, the id stays
        // -1.
        playbackService = service;
        try {
            if (currentPlayId == -1) {
                currentPlayId = service.getCurrentAudioId();
                Logger.log("Kkezq", "bindPlayService");
                notifyDataSetChanged();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cache, selection and items and strips the loading view. Setting the
     * RecyclerView's adapter to null makes it call onDetachedFromRecyclerView.
     */
    public void releaseAdapter() {
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        unregisterAdapterDataObserver(dataObserver);
        items.clear();
        selectedPositions.clear();
        removeLoadingView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        context = null;
    }

    /**
     * Drops the progress bar's drawables, hides it, removes it from its parent, hides the loading
     * view and forgets it, so the next loading row inflates a new one.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            ProgressBar progressBar = loadingView.findViewById(R.id.progressBar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.onVisibilityAggregated(false);
            }
            progressBar.setIndeterminateDrawable(null);
            progressBar.setIndeterminateDrawableTiled(null);
            progressBar.setProgressDrawable(null);
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
            loadingView.removeView(progressBar);
            loadingView.setVisibility(View.GONE);
            loadingView = null;
        }
    }

    /**
     * Returns the selected item indices, header excluded, in ascending order as SparseBooleanArray
     * stores its keys.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selectedList = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedList.add(selectedPositions.keyAt(i));
        }
        return selectedList;
    }

    /**
     * Selecting all stores every index from 0 to size-1, which makes the size check in the click
     * handler report all selected. Neither branch changes selectionMode.
     */
    public void selectAll(boolean isSelectAll) {
        if (isSelectAll) {
            for (int i = 0; i < items.size(); i++) {
                selectedPositions.put(i, true);
            }
        } else {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify; positions shift by one only after the next rebind.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Takes effect for listType 5 rows on their next bind.
     */
    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    /**
     * Loads a folder's cover on the executor and draws it on the main thread. The icon tag check
     * in showCover drops results for rows that were rebound.
     */
    class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String path;

        public CoverLoadTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        /**
         * Returns null when the engine gives no file or the path is not an existing regular file.
         */
        protected Bitmap loadCover(Void... voids) {
            File file = MusicEngine.getInstance().getImageFile(path);
            Bitmap bitmap = (file != null && file.isFile() && file.exists()) ?
                    MusicEngine.getInstance().loadBitmapFile(file.getAbsolutePath()) : null;
            return bitmap;
        }

        /**
         * The default drawable is used when no bitmap was loaded.
         */
        protected void showCover(Bitmap bitmap) {
            if (imageView != null) {
                // The view's context is cast to Activity. Nothing is drawn once that activity is
                // finishing or destroyed, or once the row was rebound (its tag is another task).
                Activity context = (Activity) imageView.getContext();
                if (context.isFinishing() || context.isDestroyed() || imageView.getTag() != this) {
                    return;
                }
            }
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else if (imageView != null) {
                if (defaultDrawable == null) {
                    defaultDrawable = MusicEngine.getInstance().getContext()
                            .getDrawable(R.drawable.ic_doc_default);
                }
                imageView.setImageDrawable(defaultDrawable);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadCover(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showCover(result);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * item is set on each bind; toggleSelection and isSelected let the click handler change
     * selection without knowing the row kind.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        public Object item;
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
        public abstract void toggleSelection();
        public abstract boolean isSelected();
    }

    /**
     * Header, loading and empty rows are never selectable, so their selection methods do nothing
     * and report false.
     */
    public static class ViewHolderHeader extends BaseViewHolder {

        public ViewHolderHeader(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderHeader";
        }
    }

    /**
     * Wraps the shared loadingView; detachViewHolder strips that view when this holder leaves the
     * window.
     */
    public static class ViewHolderLoading extends BaseViewHolder {

        public ViewHolderLoading(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderLoading";
        }
    }

    /**
     * Wraps a freshly inflated empty-row view whose picture was set by setEmptyIcon.
     */
    public static class ViewHolderEmpty extends BaseViewHolder {

        public ViewHolderEmpty(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderEmpty";
        }
    }

    //音乐的listView
    public static class ViewHolderMusic extends BaseViewHolder {
        public TextView title;
        public TextView artist;
        public ImageView moreButton;
        public ImageView playingIcon;
        public ImageView icon;
        public AppCompatCheckBox checkBox;

        public ViewHolderMusic(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvName);
            artist = itemView.findViewById(R.id.tvArtist);
            playingIcon = itemView.findViewById(R.id.ivPlaying);
            checkBox = itemView.findViewById(R.id.cbDelete);
            moreButton = itemView.findViewById(R.id.ivMore);
            icon = itemView.findViewById(R.id.iv);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderMusic";
        }
    }

    /**
     * Reuses the folder views so bindFolder can fill it. Its selection methods do nothing, and
     * long clicks are refused for listType 6.
     */
    public static class ViewHolderIgnoreFile extends ViewHolderFolder {
        private ImageButton button;

        public ViewHolderIgnoreFile(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.ivBtn);
        }

        @Override
        public void toggleSelection() {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderIgnoreFile";
        }
    }

    /**
     * Adds the date divider and mainBody, which takes taps in place of the whole row.
     */
    public static class ViewHolderWithDivider extends ViewHolderMusic {
        public View divider;
        public View mainBody;

        public ViewHolderWithDivider(View itemView) {
            super(itemView);
            mainBody = itemView.findViewById(R.id.mainBody);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderWithDivider";
        }
    }

    /**
     * Holds the artist name, album and track counts and the selection checkbox, which also stands
     * as the selection state.
     */
    public static class ViewholderSonger extends BaseViewHolder {
        public TextView artistName;
        public TextView songCount;
        public TextView albumCount;
        public AppCompatCheckBox checkBox;
        public ViewholderSonger(View itemView) {
            super(itemView);
            artistName = itemView.findViewById(R.id.tvArtist);
            albumCount = itemView.findViewById(R.id.tvAlbums);
            songCount = itemView.findViewById(R.id.tvSongCount);
            checkBox = itemView.findViewById(R.id.cbDelete);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewholderSonger";
        }
    }

    /**
     * mainBody takes taps, and divider separates type-1 entries from the type-0 entries after
     * them.
     */
    public static class ViewHolderFolder extends BaseViewHolder {
        public TextView folderName;
        public TextView folderPath;
        public ImageView icon;
        public AppCompatCheckBox checkBox;
        public View divider;
        public View mainBody;

        public ViewHolderFolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv);
            folderName = itemView.findViewById(R.id.tvFolderName);
            folderPath = itemView.findViewById(R.id.tvFolderPath);
            checkBox = itemView.findViewById(R.id.cbDelete);
            divider = itemView.findViewById(R.id.divider);
            mainBody = itemView.findViewById(R.id.mainBody);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderFolder";
        }
    }
}
