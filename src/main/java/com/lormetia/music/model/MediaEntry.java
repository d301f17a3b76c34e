package com.lormetia.music.model;

/**
 * 媒体库中一条数据
 */
public class MediaEntry extends BaseMediaInfo {
    // 歌曲名
    public String title;

    // 歌手
    public String author;

    // 流派
    public String genre;

    // 在专辑中的顺序
    public int trackNumber;

    // 歌曲URI
    public String uri;
}
