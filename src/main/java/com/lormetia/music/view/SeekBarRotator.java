/*
 * Wraps one child, normally a SeekBar, by measuring it with width and height swapped and rotating
 * it 90 degrees counterclockwise, so it fills the container vertically.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 *   This was the SeekBar's wrapper to make the SeeKBar rotate to 90 degree.
 *
 * @see android.widget.SeekBar
 */

public class SeekBarRotator extends ViewGroup {

    public SeekBarRotator(Context context) {
        this(context, null);
    }

    public SeekBarRotator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first child is handled. A GONE child makes the wrapper measure to zero within
        // the given specs.
        final View child = getChildAt(0);
        if (child.getVisibility() == GONE) {
            setMeasuredDimension(
                    resolveSizeAndState(0, widthMeasureSpec, 0),
                    resolveSizeAndState(0, heightMeasureSpec, 0));
            return;
        }

        // Swap parameters
        measureChild(child, heightMeasureSpec, widthMeasureSpec);

        // The wrapper takes the child's height as its width and the child's width as its height,
        // so the rotated child matches it exactly.
        setMeasuredDimension(
                child.getMeasuredHeightAndState(),
                child.getMeasuredWidthAndState());
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final View child = getChildAt(0);
        if (child.getVisibility() == GONE) {
            return;
        }

        // Rotating -90 degrees about the child's top-left corner turns its length upward, so its
        // start ends at the bottom and its end at the top.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setRotation(-90);
        int modBottom = bottom - top;

        // left and right are switched because view is rotated
        child.layout(0, modBottom, modBottom, right - left + modBottom);
    }
}
