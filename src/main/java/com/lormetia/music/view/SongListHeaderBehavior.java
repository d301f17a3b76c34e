package com.lormetia.music.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior of the song list's header card, set in the layout. The header lies over the top of
 * the list (the list is padded by the header's height) and moves up as the list scrolls up,
 * until it is fully collapsed; it comes back as the list returns to its top. setExpanded(false)
 * locks it where it is, collapse() moves it out of sight. The listener hears whether the header
 * is fully collapsed (isLast) and fully expanded (isFirst) each time that changes.
 */
public class SongListHeaderBehavior extends CoordinatorLayout.Behavior<View> {

    public interface HeaderStateListener {
        void onHeaderStateChanged(boolean isLast, boolean isFirst);
    }

    private HeaderStateListener listener;
    private CoordinatorLayout parent;
    private View header;
    // how far the header is moved up, 0 = fully expanded
    private int offset;
    private boolean expandable;
    private boolean collapseRequested;
    private boolean lastCollapsed;
    private boolean lastExpanded = true;

    public SongListHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderListener(HeaderStateListener listener) {
        this.listener = listener;
    }

    /**
     * true lets the header follow the list again (and brings it to where the list is now);
     * false locks it.
     */
    public void setExpanded(boolean expanded) {
        expandable = expanded;
        if (expanded) {
            collapseRequested = false;
        }
        if (expanded && parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof ScrollingView) {
                    follow(child);
                    break;
                }
            }
        }
    }

    public void collapse() {
        collapseRequested = true;
        if (header != null && header.getHeight() > 0) {
            setOffset(header.getHeight());
        }
    }

    public void release() {
        listener = null;
        header = null;
        parent = null;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        this.parent = parent;
        this.header = child;
        parent.onLayoutChild(child, layoutDirection);
        setOffset(collapseRequested ? child.getHeight() : Math.min(offset, child.getHeight()));
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                       View target, int axes, int type) {
        return expandable && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        if (expandable) {
            follow(target);
        }
    }

    private void follow(View list) {
        if (header == null) {
            return;
        }
        int scrolled = list instanceof ScrollingView
                ? ((ScrollingView) list).computeVerticalScrollOffset() : list.getScrollY();
        setOffset(Math.max(0, Math.min(scrolled, header.getHeight())));
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        header.setTranslationY(-offset);
        boolean collapsed = header.getHeight() > 0 && offset >= header.getHeight();
        boolean expanded = offset == 0;
        if (collapsed != lastCollapsed || expanded != lastExpanded) {
            lastCollapsed = collapsed;
            lastExpanded = expanded;
            if (listener != null) {
                listener.onHeaderStateChanged(collapsed, expanded);
            }
        }
    }
}
