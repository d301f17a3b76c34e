/*
 * Binds the search screen's mixed list of found songs, past searches and the clear-history footer.
 * MediaKey.type is the view type: it picks the layout in onCreateViewHolder and the binding branch
 * in onBindViewHolder. Every tap is passed to the SearchActionListener; the adapter never changes
 * the list itself, and the screen calls refresh after changing it.
 */
package com.lormetia.music.adapter;

import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormetia.music.R;
import com.lormetia.music.model.MediaKey;
import com.lormetia.music.utils.MusicUtils;

import java.util.ArrayList;

/**
 * Rows of the search screen, one kind per MediaKey.type: SORT_BY_TITLE a found song (title, album
 * line, more button), SORT_BY_ARTIST a past search (text, remove button), SORT_BY_DATE the footer
 * that clears the history. The list is the screen's own; refresh() redraws it after a change.
 */
public class SearchRecycleViewAdapter extends RecyclerView.Adapter<SearchRecycleViewAdapter.ViewHolder> {

    private LayoutInflater inflater;
    /**
     * The screen's own list, not a copy; changes show only after refresh.
     */
    private ArrayList<MediaKey> items;
    private SearchActionListener listener;

    public SearchRecycleViewAdapter(LayoutInflater inflater, ArrayList<MediaKey> items, SearchActionListener listener) {
        this.inflater = inflater;
        this.items = items;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than SORT_BY_TITLE and SORT_BY_ARTIST gets the footer layout below.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == MediaKey.SORT_BY_TITLE) {
            layout = R.layout.item_search_result;
        } else if (viewType == MediaKey.SORT_BY_ARTIST) {
            layout = R.layout.item_search_history;
        } else {
            layout = R.layout.item_search_clear_history;
        }
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MediaKey key = items.get(position);
        if (key.type == MediaKey.SORT_BY_TITLE) {
            holder.name.setText(key.name);
            holder.path.setText(key.path);
            // For a song row key.size holds the audio id; the title is marked when it matches the
            // service's current track, checked only when the row is bound.
            holder.name.setSelected(key.size == currentAudioId());
            // Listeners are made again on every bind and capture this position's key, so a
            // recycled holder never acts on an earlier row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The song's id travels in size, the same field used for the marking above.
                    listener.playSong(key.size, key.name);
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showItemMenu(v, key);
                }
            });
        } else if (key.type == MediaKey.SORT_BY_ARTIST) {
            holder.name.setText(key.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a past search puts its text back into the input; its action button
                    // removes it instead.
                    listener.fillSearchInput(key.name);
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.removeHistory(key.name);
                }
            });
        } else {
            // The footer binds no text; a tap anywhere on it clears the history.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clearHistory();
                }
            });
        }
    }

    /**
     * The song now playing, to mark its row; -1 while the service is not bound.
     */
    private long currentAudioId() {
        try {
            if (MusicUtils.service != null) {
                return MusicUtils.service.getCurrentAudioId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView path;
        View action;

        /**
         * The same three lookups run for every layout; only the branch in onBindViewHolder decides
         * which of them are used.
         */
        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.search_item_name);
            path = itemView.findViewById(R.id.search_item_path);
            action = itemView.findViewById(R.id.search_item_action);
        }
    }

    public interface SearchActionListener {
        void fillSearchInput(String input);

        void removeHistory(String input);

        void clearHistory();

        void showItemMenu(View view, MediaKey item);

        void playSong(long id, String title);
    }
}
