/*
 * Media library record for a named playlist holding song IDs and a creation time.
 */
package com.lormetia.music.model;

import java.util.ArrayList;

/**
 * 播放列表数据
 */

public class PlaylistInfo extends BaseMediaInfo {

    public String name;

    public ArrayList<Long> songIds;

    public long createdTime;
}
