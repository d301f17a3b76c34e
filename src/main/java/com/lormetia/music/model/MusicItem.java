/*
 * Base library record for one song with artist, title, album and file path.
 */
package com.lormetia.music.model;

public class MusicItem extends BaseMediaInfo {
    // 歌手
    public String artist;

    // 歌曲名
    public String songName;

    // 专辑
    public String album;

    // 歌曲路径
    public String filePath;

    /**
     * Prints only the song name.
     */
    @Override
    public String toString() {
        return "MusicItem{" +
                "mSongName='" + songName + '\'' +
                '}';
    }
}
