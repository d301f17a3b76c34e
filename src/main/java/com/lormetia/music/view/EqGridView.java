/*
 * A grid view that exposes whether it is in a measure pass: isMeasuring turns true when onMeasure
 * starts and false when onLayout starts, so code running during measurement can tell the two
 * passes apart.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class EqGridView extends GridView {
    public EqGridView(Context context) {
        super(context);
    }

    public EqGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EqGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Public and unsynchronized; read it on the UI thread, where measure and layout run.
     */
    public boolean isMeasuring;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.isMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.isMeasuring = false;
        super.onLayout(changed, l, t, r, b);
    }
}
