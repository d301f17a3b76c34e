/*
 * Turns a bitmap into a card shadow image by drawing a blurred rounded rectangle, in a darker and
 * more saturated form of the bitmap's dominant color, on a canvas taller than the source. The
 * canvas is then scaled to a quarter of its size. All sizes derive from one corner dimension read
 * once in the constructor.
 */
package com.lormetia.music.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lormetia.music.R;
import com.lormetia.music.MusicEngine;

public class CardShadowRenderer {

    private final int cornerSize;
    private final int shadowOffset;
    private final int shadowPadding;
    private final int shadowRadius;
    private final float cornerRadiusPx;

    public CardShadowRenderer() {

        cornerSize = MusicEngine.getInstance().getContext().getResources()
                .getDimensionPixelSize(R.dimen.card_corner_size);

        // Example with cornerSize 8: padding 16, offset 8, blur radius 24, corner radius 8.
        shadowPadding = cornerSize * 2;
        shadowOffset = cornerSize;
        shadowRadius = cornerSize * 3;
        cornerRadiusPx = cornerSize;
    }


    public Bitmap drawShadowedCard(int color, Bitmap src) {
        Bitmap renderBitmap = src;
        try {
            int contentH = renderBitmap.getHeight();
            int contentW = renderBitmap.getWidth();

            int height = contentH + shadowPadding;

            Bitmap bm = Bitmap.createBitmap(contentW, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setDither(true);
            paint.setColor(shiftColor(color));
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.SOLID));
            // Inset by the blur radius on every side and raised by the offset at the bottom. For a
            // 200x200 source with the example values, the canvas is 200x216 and the rectangle runs
            // from (24,24) to (176,184).
            RectF top = new RectF(shadowRadius, shadowRadius, contentW - shadowRadius, height - shadowRadius - shadowOffset);
            canvas.drawRoundRect(top, cornerRadiusPx, cornerRadiusPx, paint);

            // Scale the generated bitmap down to a quarter of its size.
            int reWidth = bm.getWidth() / 4;
            int reHeight = bm.getHeight() / 4;

            // With the example values this gives a 50x54 bitmap; on any exception the unchanged
            // source is returned instead.
            renderBitmap = Bitmap.createScaledBitmap(bm, reWidth, reHeight, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return renderBitmap;
    }

    public Bitmap drawCard(Bitmap bitmap) {
        int domColor = MusicUtils.getDominantColor(bitmap);
        return drawShadowedCard(domColor, bitmap);
    }

    /**
     * Raises saturation and lowers brightness by 0.1 each; HSVToColor pins values outside 0..1,
     * and the result is always fully opaque.
     */
    private synchronized int shiftColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] + 0.1f;
        hsv[2] = hsv[2] - 0.1f;
        return Color.HSVToColor(0xFF, hsv);
    }
}
