/*
 * Describes one storage location listed in the library, with folder, song count, type and icon.
 * Identity comes from storagePath alone, and sorting uses sortOrder.
 */
package com.lormetia.music.model;

import android.support.annotation.NonNull;

public class StorageData extends BaseMediaInfo implements Comparable {
    // 内部存储/外部存储
    public String storagePath;

    // 根目录
    public String folderName;

    // 歌曲数量
    public long songCount;

    // 位置类型
    public int type;

    // 排序优先级
    public int sortOrder;

    // 图标路径
    public String icon;

    /**
     * Any StorageData, subclasses included, is equal when storagePath matches; all other fields
     * are ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof StorageData)) {
            return false;
        }

        // The == check covers both paths being null.
        return (storagePath == ((StorageData) obj).storagePath)
                || (storagePath != null
                && storagePath.equals(((StorageData) obj).storagePath));
    }

    @Override
    public int hashCode() {
        return storagePath == null ? 0 : storagePath.hashCode();
    }

    /**
     * Ascending sortOrder. Two entries with different paths but the same sortOrder compare as 0,
     * and a non-StorageData argument throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return sortOrder > ((StorageData) o).sortOrder ? 1
                : (sortOrder < ((StorageData) o).sortOrder ? -1 : 0);
    }

    @Override
    public String toString() {
        return "StorageData{" +
                "StoragePath='" + storagePath + '\'' +
                ", FolderName='" + folderName + '\'' +
                ", songCount=" + songCount +
                ", type=" + type +
                ", sort=" + sortOrder +
                ", icon='" + icon + '\'' +
                '}';
    }
}
