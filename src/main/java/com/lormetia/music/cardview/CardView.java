/*
 * Draws a card as a blurred shadow rectangle with a rounded rectangle on top, then lets
 * FrameLayout draw the children inside padding that leaves room for the shadow. One dimension, the
 * corner radius, also sets the shadow size, the blur radius and the padding. The blur needs the
 * software layer this view turns on.
 */
package com.lormetia.music.cardview;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lormetia.music.R;

/**
 * A card: a rounded rectangle in the card colour over a soft shadow in the shadow colour. The
 * children sit inside the padding that leaves room for the shadow.
 */
public class CardView extends FrameLayout {

    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float cornerRadius;
    private final int shadowSize;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.card_corner_size);
        // With a 16 px radius: shadow 16, blur 8, padding 16 left and right, 8 top, 24 bottom.
        shadowSize = (int) cornerRadius;
        cardPaint.setColor(Color.WHITE);
        shadowPaint.setColor(0x33000000);
        shadowPaint.setMaskFilter(new BlurMaskFilter(Math.max(1, shadowSize / 2f), BlurMaskFilter.Blur.NORMAL));
        // BlurMaskFilter takes effect only in software rendering, so the view gets its own
        // software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setPadding(shadowSize, shadowSize / 2, shadowSize, shadowSize * 3 / 2);
        // Without this a ViewGroup skips onDraw and neither rectangle is drawn.
        setWillNotDraw(false);
    }

    public void setCardBackgroundColor(int color) {
        cardPaint.setColor(color);
        invalidate();
    }

    public void setBackgroundShadowColor(int color) {
        shadowPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With shadowSize 16 the shadow spans from 16 to height-8, and the card from 8 to
        // height-24, exactly its padding, so the shadow shows 16 px below the card.
        rect.set(shadowSize, shadowSize, getWidth() - shadowSize, getHeight() - shadowSize / 2f);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint);
        rect.set(shadowSize, shadowSize / 2f, getWidth() - shadowSize, getHeight() - shadowSize * 3 / 2f);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, cardPaint);
        super.onDraw(canvas);
    }
}
