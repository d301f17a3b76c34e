/*
 * Touch listener for a RecyclerView that creates a gesture detector on first use and lets it
 * decide which events to intercept.
 */
package com.lormetia.music.view;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class RecycleOnClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Built lazily because the RecyclerView's context is first available here. The default
        // SimpleOnGestureListener attaches no gesture handlers.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener());
        }
        // If the detector returns true, RecyclerView sends the rest of that gesture to
        // onTouchEvent, which ignores it.
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
