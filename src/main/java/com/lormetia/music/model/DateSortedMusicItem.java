/*
 * Music item that orders itself by its dateModified value, oldest first, so collections of these
 * items can be sorted by date.
 */
package com.lormetia.music.model;

import android.support.annotation.NonNull;

public class DateSortedMusicItem extends MusicItem implements Comparable {
    public long dateModified;

    @Override
    public int compareTo(@NonNull Object o) {
        int ret = 0;
        // Any other type compares as 0 (equal) instead of throwing.
        if (!(o instanceof DateSortedMusicItem)) {
            return ret;
        }
        ret = dateModified > ((DateSortedMusicItem) o).dateModified ? 1
                : (dateModified < ((DateSortedMusicItem) o).dateModified ? -1
                : 0);
        return ret;
    }
}
