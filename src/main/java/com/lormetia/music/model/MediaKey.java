/*
 * Identifies a song by name, path, size and sort type, with value equality so it can serve as a
 * map or set key.
 */
package com.lormetia.music.model;

public class MediaKey {

    /**
     * Values stored in type. The fields are not final, so their values can be changed at runtime.
     */
    public static int SORT_BY_TITLE = 1;
    public static int SORT_BY_ARTIST = 2;
    public static int SORT_BY_DATE = 3;

    public MediaKey() {
    }

    // 歌曲名
    public String name;

    // 歌曲路径
    public String path;

    // 歌曲大小
    public long size;

    // 排序方式
    public int type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaKey mediaKey = (MediaKey) o;

        if (size != mediaKey.size) return false;
        if (type != mediaKey.type) return false;
        if (name != null ? !name.equals(mediaKey.name) : mediaKey.name != null) return false;
        return path != null ? path.equals(mediaKey.path) : mediaKey.path == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit size into an int by XOR-ing its high and low halves, then mixes in
        // name, path and type.
        int result = (int) (size ^ (size >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }
}
