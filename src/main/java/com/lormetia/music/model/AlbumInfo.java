/*
 * Media library record for one album: its name, artist and cover path.
 */
package com.lormetia.music.model;

/**
 * 专辑信息
 */
public class AlbumInfo extends BaseMediaInfo {
    public String albumName;
    public String artistName;
    public String coverPath;
}
