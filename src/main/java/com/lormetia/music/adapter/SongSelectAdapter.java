/*
 * Lists songs with a check box that is shown only in select mode. Checked state lives by row
 * position in a SparseBooleanArray, apart from the views, so a recycled row is given the right
 * state in getView. The activity's item click toggles a row through setItemChecked, getCheckedIds
 * turns checked positions into song ids, and release clears both the checks and the list.
 */
package com.lormetia.music.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lormetia.music.R;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.model.MusicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Song picker list of MultiSelectActivity: one row per song with a check box. The check box
 * does not take clicks, so a tap on the row reaches the ListView's item click listener, which
 * toggles it and calls setItemChecked. getCheckedIds gives the song ids (timestamp) of the
 * checked rows.
 */
public class SongSelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<BaseMediaInfo> data;
    /**
     * Checks belong to positions, not songs: if the list changes, they stay with the positions.
     */
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private boolean selectMode;

    public SongSelectAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * The caller hands in the same list on every load, so the list is kept, not copied.
     */
    public void setData(List<BaseMediaInfo> data) {
        this.data = data;
    }

    public void setItemChecked(int position, boolean checked) {
        // Unchecking stores false rather than removing the entry; get reads both the same.
        checkedPositions.put(position, checked);
    }

    public List<Long> getCheckedIds() {
        List<Long> ids = new ArrayList<>();
        int count = getCount();
        // Only positions inside the current list count; with 3 songs checked at 0 and 2, the
        // result is the timestamps of items 0 and 2.
        for (int i = 0; i < count; i++) {
            if (checkedPositions.get(i)) {
                ids.add(data.get(i).timestamp);
            }
        }
        return ids;
    }

    public void release() {
        checkedPositions.clear();
        // After this getCount is 0, so getCheckedIds returns an empty list.
        data = null;
    }

    @Override
    public int getCount() {
        // The list is null before setData and after release.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_song_select, parent, false);
            holder = new SongViewHolder();
            holder.songName = convertView.findViewById(R.id.select_song_name);
            holder.artist = convertView.findViewById(R.id.select_song_artist);
            holder.checkBox = convertView.findViewById(R.id.select_check);
            convertView.setTag(holder);
        } else {
            holder = (SongViewHolder) convertView.getTag();
        }
        MusicItem item = (MusicItem) data.get(position);
        // An empty or "<unknown>" title shows the unknow_artist_name string.
        holder.songName.setText(TextUtils.isEmpty(item.songName) || "<unknown>".equals(item.songName)
                ? context.getString(R.string.unknow_artist_name) : item.songName);
        holder.artist.setText(TextUtils.isEmpty(item.artist) || "<unknown>".equals(item.artist)
                ? context.getString(R.string.unknow_artist) : item.artist);
        // Outside select mode the box is hidden but still given its state below.
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Positions never set read as unchecked.
        holder.checkBox.setChecked(checkedPositions.get(position));
        return convertView;
    }

    public static class SongViewHolder {
        /**
         * Public, unlike the text views, so code outside the adapter can reach the box through the
         * row's tag.
         */
        public CheckBox checkBox;
        TextView songName;
        TextView artist;
    }
}
