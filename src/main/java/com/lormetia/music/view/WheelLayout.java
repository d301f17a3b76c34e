package com.lormetia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the adapter's item views evenly on a circle, the first one at the top and the rest
 * clockwise. The view is square: its height follows its width.
 */
public class WheelLayout extends ViewGroup {

    private OnItemClickListener itemClickListener;

    public WheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the current item views and adds one view per adapter position.
     */
    public void setAdapter(WheelAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(null, position);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
            addView(child);
        }
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Marks the item view at this position as selected and every other one as not selected.
     */
    public void setSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        float centerX = (r - l) / 2f;
        float centerY = (b - t) / 2f;
        int largest = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        float radius = Math.max(0, Math.min(centerX, centerY) - largest / 2f);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Position 0 at the top (-90 degrees), then clockwise.
            double angle = Math.toRadians(-90 + 360.0 * i / count);
            int x = (int) (centerX + radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            int y = (int) (centerY + radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Supplies the wheel's item views: getCount() positions, each view made by getView.
     */
    public static abstract class WheelAdapter {

        public abstract int getCount();

        public abstract View getView(View convertView, int position);
    }
}
