/*
 * Cache key for a list row that matches on file path and flags only, so the same file with the
 * same flags reuses one entry whatever its list position.
 */
package com.lormetia.music.model;

/**
 * 以路径 + 标志作为缓存Key
 */

public class ItemKey {

    public ItemKey(int position, String path, short flags) {
        this.position = position;
        this.path = path;
        this.flags = flags;
    }

    // 列表位置
    public int position;

    // 文件路径
    public String path;

    public short flags;

    /**
     * position is left out, so keys for one path and flags at rows 3 and 7 are equal; hashCode
     * uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemKey itemKey = (ItemKey) o;

        if (flags != itemKey.flags) return false;
        return path != null ? path.equals(itemKey.path) : itemKey.path == null;
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + flags;
        return result;
    }
}
