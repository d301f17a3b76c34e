/*
 * An ImageView that draws its bitmap scaled to cover the view and clipped to a rounded rectangle.
 * The mode attribute can push one edge out by the corner radius, so the corners on that side fall
 * outside the view and stay square. Every image setter discards the cached shader, so the next
 * draw builds one for the new bitmap.
 */
package com.lormetia.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lormetia.music.R;

public class RoundRectImageView extends AppCompatImageView {

    private Paint paint;
    private BitmapShader shader;
    private float rectLeft;
    private float rectRight;
    private float rectBottom;
    private Matrix matrix;
    /**
     * The mode currently drawn. With roundSquare set, onSizeChanged switches it between
     * defaultMode and modeNone.
     */
    private int mode;
    private int defaultMode;
    private final int modeRight = 1;
    private final int modeLeft = 2;
    private final int modeBottom = 3;
    private final int modeNone = 0;
    /**
     * When true, the configured mode applies only while the view is square and its height has not
     * shrunk.
     */
    private final boolean autoFitSquare;
    private int cornerRadius;

    public RoundRectImageView(Context context) {
        this(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView);

        defaultMode = a.getInt(R.styleable.RoundRectImageView_roundMode, modeNone);
        mode = defaultMode;
        // Without the attribute, the radius falls back to the card corner dimension.
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundRectImageView_roundCornerRadius, getResources().getDimensionPixelSize(R.dimen.card_corner_size));
        autoFitSquare = a.getBoolean(R.styleable.RoundRectImageView_roundSquare, false);

        a.recycle();

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        matrix = new Matrix();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        // The drawable must be a BitmapDrawable for this cast to succeed.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        if (bitmap == null) {
            return;
        }

        // The shader is reused across draws until an image setter clears it.
        if (shader == null) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        // The larger of the two ratios fills the view without leaving gaps, scaling from the
        // top-left. For example, a 200x100 view with a 100x100 bitmap gives scale 2, so the bitmap
        // becomes 200x200 and only its top half shows.
        float scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
        matrix.setScale(scale, scale);
        shader.setLocalMatrix(matrix);

        paint.setShader(shader);

        // Left pushes the left edge to -radius, so only the right corners look round. Right and
        // bottom extend past the view the same way, leaving round corners only on the left or top.
        // modeNone rounds all four corners.
        if (mode == modeLeft) {
            rectLeft = -cornerRadius;
        } else if (mode == modeRight) {
            rectRight = getWidth() + cornerRadius;
        } else if (mode == modeBottom) {
            rectBottom = getHeight() + cornerRadius;
        }
        canvas.drawRoundRect(rectLeft, 0, rectRight, rectBottom, cornerRadius, cornerRadius, paint);
        paint.clearShadowLayer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rect is reset to the full view here, and onDraw then widens one side according to
        // the mode.
        rectLeft = 0;
        rectBottom = getHeight();
        rectRight = getWidth();

        if (autoFitSquare) {
            // For example, growing from 100x80 to 100x100 keeps the default mode, while any
            // non-square size switches to modeNone.
            if (w == h && h >= oldh) {
                mode = defaultMode;
            } else {
                mode = modeNone;
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        shader = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        shader = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        shader = null;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageIcon(@Nullable Icon icon) {
        shader = null;
        super.setImageIcon(icon);
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        shader = null;
        super.setImageURI(uri);
    }
}
