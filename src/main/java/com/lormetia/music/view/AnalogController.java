/*
 * A round knob view that draws an icon centred in the top square of the view, a dot rotated around
 * the centre to show the value, and a label below. Dragging around the centre moves angleProgress
 * within 10 to 70, one step per 4.5° sector, which maps to a dot angle from -135° to +135°.
 * setRange sets the span that getProgress and setProgress convert to and from. Icon and dot bounds
 * are computed on the first draw and again after each setEnabled.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lormetia.music.R;

public class AnalogController extends View{
  	
	// 事件监听器
	private onProgressChangedListener progressListener;

	/**
	 * Knob position in steps, kept between 10 and 70 by touch; 40 puts the dot straight up.
	 */
	private float angleProgress = 10f;

	// layout elements
	private boolean needsLayout = true;

	private RectF dotBounds = new RectF();

	private float centerX;
	private float centerY;

	/** Paint for the label text. */
	private Paint textPaint;
	/** Color of the label text. */
	private int textColor;

	private int disabledTextColor;

	private String label;

	private Drawable disabledIcon;

	private Drawable enabledIcon;

	private int dotColor;

	private Paint dotPaint;

	private int disabledDotColor;

	private int minValue;
	private int maxValue;
	private final int dotWidth;
	private final int dotHeight;

	private float textTop;

	/**
	 * Sector index, 0 to 79, under the finger at the previous touch event; movement is measured
	 * against it.
	 */
	private float lastSector;
	private float currentSector;

	public AnalogController(Context context) {
		this(context, null);
	}

	public AnalogController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create(getResources().getString(R.string.font_family_light), Typeface.NORMAL));
		textPaint.setDither(true);

		if (attrs != null) {
			// Without attrs, both icons and the label stay null, and onDraw needs all three.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalogController);

			textPaint.setTextSize(a.getDimensionPixelSize(R.styleable.AnalogController_knobTextSize, 24));
			textColor = a.getColor(R.styleable.AnalogController_knobTextColor, Color.RED);
			disabledTextColor = a.getColor(R.styleable.AnalogController_knobTextColorDisabled, Color.BLACK);
			label = a.getString(R.styleable.AnalogController_knobText);
			enabledIcon = a.getDrawable(R.styleable.AnalogController_knobIcon);
			dotColor = a.getColor(R.styleable.AnalogController_knobPointColor, Color.RED);
			disabledIcon = a.getDrawable(R.styleable.AnalogController_knobIconDisabled);
			disabledDotColor = a.getColor(R.styleable.AnalogController_knobPointColorDisabled, Color.BLACK);
			a.recycle();

		}

		this.dotPaint = new Paint();
		this.dotPaint.setStyle(Paint.Style.FILL);
		this.dotPaint.setTextAlign(Paint.Align.CENTER);
		this.dotPaint.setAntiAlias(true);
		this.dotPaint.setDither(true);
		this.dotPaint.setColor(Color.RED);
		this.dotWidth = getResources().getDimensionPixelSize(R.dimen.eq_dot_width);
		this.dotHeight = getResources().getDimensionPixelSize(R.dimen.eq_dot_height);
		// The string resource must parse as a float; it scales the label's vertical offset in
		// onDraw.
		this.textTop = Float.parseFloat(context.getResources()
				.getString(R.string.eq_analog_text_top));
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// The width is used for both axes, so the knob sits in the top square of the view.
		this.centerX = canvas.getWidth()/2;
		this.centerY = centerX;
		if (needsLayout) {
			if (isEnabled()) {
				int enabledBitmapWidth = enabledIcon.getIntrinsicWidth();
				int enabledBitmapHeight = enabledIcon.getIntrinsicHeight();
				enabledIcon.setBounds(
						(int) this.centerX - enabledBitmapWidth/2,
						(int) this.centerY - enabledBitmapHeight/2,
						(int) this.centerX + enabledBitmapWidth/2,
						(int) this.centerY + enabledBitmapHeight/2);
			} else {
				int disabledBitmapWidth = disabledIcon.getIntrinsicWidth();
				int disabledBitmapHeight = disabledIcon.getIntrinsicHeight();
				disabledIcon.setBounds(
						(int) this.centerX - disabledBitmapWidth/2,
						(int) this.centerY - disabledBitmapHeight/2,
						(int) this.centerX + disabledBitmapWidth/2,
						(int) this.centerY + disabledBitmapHeight/2);
			}
			// The dot is centred horizontally, halfway between the top and the centre, so at zero
			// rotation it points up.
			this.dotBounds.set(this.centerX - this.dotWidth/2, this.centerY/2 - this.dotHeight/2, this.centerX
					+ this.dotWidth/2, this.centerY/2 + this.dotHeight/2);
			needsLayout = false;
		}

		if (isEnabled()) {
			enabledIcon.draw(canvas);
		} else {
			disabledIcon.draw(canvas);
		}

		// Maps 10..70 to -135°..+135°: 10 gives 10*4.5-180 = -135, 40 gives 0 and 70 gives 135.
		float degreesSoFar = angleProgress * 4.5f - 180;

		// Used only as a vertical offset for the label, scaled by textTop; e.g. width 200 gives
		// 100*0.90625 = 90.625 px.
		int textSize = (int) (Math.min(this.centerX, this.centerY) * 0.90625f);
		// Only the dot is drawn on the rotated canvas; restore brings the label back upright.
		canvas.save();
		canvas.rotate(degreesSoFar, centerX, centerY);
		this.dotPaint.setColor(isEnabled() ? dotColor : disabledDotColor);
		textPaint.setColor(isEnabled() ? textColor : disabledTextColor);
		canvas.drawRoundRect(this.dotBounds, 20, 20, this.dotPaint);
		canvas.restore();
		canvas.drawText(label, centerX, centerY + textSize * this.textTop, textPaint);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		needsLayout = true;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled knob shows a toast and returns false, so it gets none of the rest of the
		// gesture.
		if (!isEnabled()) {
			Toast.makeText(getContext(), R.string.eq_toast_in,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null != progressListener) {
			// Runs before this event is applied, so the listener sees the progress as it was
			// before the move.
			progressListener.onProgressChanged(getProgress());
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float xi = event.getX() - centerX;
			float yi = event.getY() - centerY;
			// Angle of the touch around the centre with y pointing down; subtracting 90 and
			// wrapping puts 0° straight below the centre, growing clockwise, and 4.5° sectors give
			// indices 0 to 79.
			lastSector = (float) (Math.atan2(yi, xi) * 180 / Math.PI);
			lastSector -= 90;
			if (lastSector < 0)
				lastSector += 360;
			lastSector = (float) Math.floor((lastSector / 4.5));

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float xi = event.getX() - centerX;
			float yi = event.getY() - centerY;
			currentSector = (float) (Math.atan2(yi, xi) * 180 / Math.PI);
			currentSector -= 90;
			if (currentSector < 0)
				currentSector += 360;
			currentSector = (float) Math.floor((currentSector / 4.5));
			// Crossing the bottom clockwise from sector 79 to 0 counts as one step forward, and 0
			// to 79 as one step back, instead of the raw difference of 79.
			if (currentSector == 0 && lastSector == 79) {
				angleProgress += 1;

				if (angleProgress > 70)
					angleProgress = 70f;
				lastSector = currentSector;
			} else if (currentSector == 79 && lastSector == 0) {
				angleProgress -= 1;

				if (angleProgress < 10)
					angleProgress = 10f;
				lastSector = currentSector;
			} else {
				// Otherwise the knob moves by the sector difference, e.g. from 20 to 23 adds 3,
				// then clamps to 10..70.
				angleProgress += (currentSector - lastSector);
				if (angleProgress > 70)
					angleProgress = 70f;
				if (angleProgress < 10)
					angleProgress = 10f;
				lastSector = currentSector;
			}
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		} else {
			// Other actions, such as cancel, go to the default View handling.
			return super.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Sets a listener that receives the current progress on every touch
	 * while the view is enabled.
	 * 
	 * @param listener
	 *            Listener to receive notifications.
	 */
	public void setOnProgressChangedListener(onProgressChangedListener listener) {
		progressListener = listener;
	}
	
	public void setRange(int minValue, int maxValue){
		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	public int getProgress() {
		// Returns the offset above minValue, from 0 to maxValue-minValue; e.g. range 0..1500 and
		// angleProgress 40 give 30*1500/60 = 750. Before setRange both bounds are 0 and this
		// returns 0.
		return ((int) (angleProgress-10))*(maxValue-minValue)/60;
	}
	
	public void setProgress(int someProgress) {
		// Inverse of getProgress with integer division: 750 in a 0..1500 range gives 10 +
		// 45000/1500 = 40. setRange must be called first with differing bounds, or the division
		// throws ArithmeticException.
		this.angleProgress = 10 + (someProgress*60)/(maxValue-minValue);
		invalidate();
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String someLabel) {
		this.label = someLabel;
	}

	public interface onProgressChangedListener {
		void onProgressChanged(int someProgress);
	}
	
}
