/*
 * An edit text that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when that icon is tapped. It listens to its own focus and text changes to toggle
 * the icon, leaving the left, top and bottom compound drawables as they are.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormetia.music.R;

public class ClearEditText extends AppCompatEditText implements
		TextWatcher, View.OnFocusChangeListener {

	/** 删除按钮的引用 */
	private Drawable clearIcon;
	/**
	 * Last focus state from onFocusChange, so text changes show the icon only while focused.
	 */
	private boolean hasFocus;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Index 2 is the right drawable; one set in XML is reused, otherwise the default clear
		// icon.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null){
			clearIcon = getResources().getDrawable(R.drawable.search_clear);
		}

		// Bounds are needed because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
		// uses the drawable's own bounds.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		// Calling setOnFocusChangeListener from outside replaces this listener, and the icon stops
		// following focus.
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
		requestFocus();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				// The tap counts when its x lies between where the right drawable area starts and
				// the inner edge of the right padding; y is not checked.
				boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
						&& (event.getX() < (getWidth() - getPaddingRight()));
				if (isInnerWidth) {
					// Clearing fires onTextChanged, which hides the icon again.
					setText("");
				}
			}
		}
		// The event still goes to the normal handling, so cursor and keyboard behaviour stay.
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}

	/**
	 * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
	 * @param visible
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (hasFocus) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
