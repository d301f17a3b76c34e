/*
 * Holds shared constant values, among them two parallel lists of default album cover drawables,
 * one small and one big.
 */
package com.lormetia.music.utils;

import android.os.Build;

import com.lormetia.music.R;

public class Constants {

    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * AsyncImageLoader reduces indices modulo this array's length and uses the same index on
     * defaultAlbumBigIcons, so the big list needs at least as many entries.
     */
    public static final int[] defaultAlbumIcons = new int[]{
            R.drawable.def_album_1,
            R.drawable.def_album_2,
            R.drawable.def_album_3,
            R.drawable.def_album_4,
            R.drawable.def_album_5,
            R.drawable.def_album_6,
            R.drawable.def_album_7,
            R.drawable.def_album_8};

    public static final int[] defaultAlbumBigIcons = new int[]{
            R.drawable.def_album_big_1,
            R.drawable.def_album_big_2,
            R.drawable.def_album_big_3,
            R.drawable.def_album_big_4,
            R.drawable.def_album_big_5,
            R.drawable.def_album_big_6,
            R.drawable.def_album_big_7,
            R.drawable.def_album_big_8};

    public static int defaultLimit = 50;

    public static String remoteFolderKey = "key_remote_folder";

    public static String prefixFolderKey = "prefixFolder";

}
