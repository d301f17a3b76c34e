package com.lormetia.music.utils;

import android.content.Context;

import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.model.StorageData;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders list rows by the name the list mode shows, in the order of the user's language: song
 * titles (mode 1), artist names (mode 0) or folder names (modes 3 and 6). Rows without a name go
 * last.
 */
public class SongComparator implements Comparator<BaseMediaInfo> {
    private final int mode;
    private final Collator collator;

    public SongComparator(Context context, int mode) {
        this.mode = mode;
        Locale locale = context != null
                ? context.getResources().getConfiguration().locale : Locale.getDefault();
        collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(BaseMediaInfo first, BaseMediaInfo second) {
        String firstName = nameOf(first);
        String secondName = nameOf(second);
        if (firstName == null || secondName == null) {
            return firstName == null ? (secondName == null ? 0 : 1) : -1;
        }
        return collator.compare(firstName, secondName);
    }

    private String nameOf(BaseMediaInfo info) {
        if (mode == 1 && info instanceof MusicItem) {
            return ((MusicItem) info).songName;
        } else if (mode == 0 && info instanceof ArtistInfoEntry) {
            return ((ArtistInfoEntry) info).artist;
        } else if ((mode == 3 || mode == 6) && info instanceof StorageData) {
            return ((StorageData) info).folderName;
        }
        return null;
    }
}
