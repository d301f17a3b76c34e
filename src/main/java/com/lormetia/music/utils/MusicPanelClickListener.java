package com.lormetia.music.utils;

import android.view.View;

/**
 * Clicks of the mini player panel (MusicPlayPanel): the panel implements it for its own views and
 * hands each click on to the screen that hosts it.
 */
public interface MusicPanelClickListener {

    void onPlayClick();

    void onNextClick();

    void onBottomClick(View v);

    void onImageClick(View v);
}
