/*
 * A grid view that measures itself with a near-unbounded height, so it takes the full height of
 * its rows instead of scrolling inside a smaller one.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomerGridView extends GridView {

    public CustomerGridView(Context context) {
        this(context, null);
    }

    public CustomerGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomerGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so every item is shown
        int measureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The parent's height spec is ignored; the shifted maximum fits the 30 bits a measure spec
        // keeps for size.
        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}
