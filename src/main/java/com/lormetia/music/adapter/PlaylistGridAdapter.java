package com.lormetia.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormetia.music.MusicEngine;
import com.lormetia.music.R;
import com.lormetia.music.model.AlbumInfo;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.utils.ArtCache;
import com.lormetia.music.utils.MusicUtils;
import com.lormetia.music.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user playlists grid of the home screen. Items are AlbumInfo with the playlist id in
 * timestamp and its title in artistName. Each cover view is tagged with its playlist id as a Long,
 * shows the playlist's default image and then its cover from ArtCache.
 */
public class PlaylistGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<BaseMediaInfo> data = new ArrayList<>();

    public PlaylistGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps a copy of the given list.
     */
    public void setData(List<BaseMediaInfo> items) {
        data = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_playlist_grid, parent, false);
        }
        AlbumInfo info = (AlbumInfo) data.get(position);
        RoundRectImageView cover = convertView.findViewById(R.id.playlist_album);
        TextView name = convertView.findViewById(R.id.playlist_name);
        name.setText(info.artistName);
        cover.setTag(info.timestamp);
        cover.setImageBitmap(MusicEngine.getInstance().getImageLoader()
                .loadBitmap(MusicUtils.getPlaylistImageResId((int) info.timestamp, true), false));
        ArtCache.getInstance().loadImage(cover, info.timestamp, info.timestamp);
        return convertView;
    }
}
