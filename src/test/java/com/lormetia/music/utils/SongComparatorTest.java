/*
 * Checks SongComparator's order for three list modes, each on a hand-built list sorted with
 * Collections.sort. Mode 1 sorts song items by title, mode 0 sorts artist entries, and mode 6
 * sorts storage folders. The expected orders show comparison that ignores case and accents, and
 * song items without a title placed last.
 */
package com.lormetia.music.utils;

import static org.junit.Assert.assertEquals;

import com.lormetia.music.model.ArtistInfoEntry;
import com.lormetia.music.model.BaseMediaInfo;
import com.lormetia.music.model.MusicItem;
import com.lormetia.music.model.StorageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The English locale fixes which language's order the comparator is expected to follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class SongComparatorTest {

    /**
     * Each list mode sorts by the name it shows, in the language's order (case and accents do
     * not push a name behind "Z"), with nameless rows last.
     */
    @Test
    public void sortsByTheShownNameInLanguageOrderWithNamelessRowsLast() {
        List<BaseMediaInfo> songs = new ArrayList<>();
        // The null title tests the nameless-last rule. Mixed case and the accented É show that
        // titles are not compared by raw char code, since that order would be "Banana", "apple",
        // "zebra", "Écho".
        for (String title : new String[]{"zebra", null, "Écho", "apple", "Banana"}) {
            MusicItem item = new MusicItem();
            item.songName = title;
            // Every item shares one artist, so only the titles can decide the order.
            item.artist = "A";
            songs.add(item);
        }
        Collections.sort(songs, new SongComparator(RuntimeEnvironment.getApplication(), 1));
        List<String> titles = new ArrayList<>();
        for (BaseMediaInfo item : songs) {
            titles.add(((MusicItem) item).songName);
        }
        assertEquals(Arrays.asList("apple", "Banana", "Écho", "zebra", null), titles);

        ArtistInfoEntry ben = new ArtistInfoEntry();
        ben.artist = "ben";
        ArtistInfoEntry ada = new ArtistInfoEntry();
        ada.artist = "Ada";
        List<ArtistInfoEntry> artists = new ArrayList<>(Arrays.asList(ben, ada));
        // Ada must come before ben even though capital letters sort ahead of lowercase by char
        // code, so the case-blind rule holds for artists too.
        Collections.sort(artists, new SongComparator(RuntimeEnvironment.getApplication(), 0));
        assertEquals(Arrays.asList(ada, ben), artists);

        StorageData music = new StorageData();
        music.folderName = "music";
        music.storagePath = "/a/music";
        StorageData download = new StorageData();
        download.folderName = "Download";
        download.storagePath = "/z/Download";
        List<StorageData> folders = new ArrayList<>(Arrays.asList(music, download));
        // By storage path, music ("/a/...") would come first, so Download leading shows that mode
        // 6 compares folder names.
        Collections.sort(folders, new SongComparator(RuntimeEnvironment.getApplication(), 6));
        assertEquals(Arrays.asList(download, music), folders);
    }
}
