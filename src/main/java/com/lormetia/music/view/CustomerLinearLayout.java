/*
 * A linear layout whose height never exceeds the alert_dialog_max_hight dimension, whatever the
 * parent allows.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lormetia.music.R;

public class CustomerLinearLayout extends LinearLayout {
	
	public CustomerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomerLinearLayout(Context context,
	   AttributeSet attrs, int defStyleAttr) {
		super(context, attrs,defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			int maxHeight = getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_hight);
			// Replaces the parent's height spec: content taller than the cap is measured at the
			// cap and shorter content keeps its size; if the lookup throws, the parent's spec is
			// kept.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		}catch(Exception e){
			e.printStackTrace();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
