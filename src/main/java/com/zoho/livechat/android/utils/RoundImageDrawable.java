/*
 * Draws a bitmap clipped to a rounded rectangle. The constructor scales the bitmap once to the
 * requested size and wraps it in a shader. onBoundsChange copies the drawable's bounds into rectF,
 * and draw fills that rectangle with the shader. When width equals height, the corner radius is
 * half a side, so the image shows as a circle.
 */
package com.zoho.livechat.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundImageDrawable extends Drawable {
    private final float cornerRadius;
    private final RectF rectF;
    private final Paint paint;
    private final Bitmap bitmap;

    public RoundImageDrawable(Bitmap bitmap, float width,float height) {
        this.bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
        // Half the larger dimension, truncated to a whole number: 100 by 60 gives 50.
        this.cornerRadius = width > height ? (int) (width/2) : (int) (height/2);

        this.rectF = new RectF();

        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        // CLAMP repeats edge pixels when the bounds are larger than the scaled bitmap. The shader
        // has no local matrix, so the bitmap is anchored at the canvas origin rather than at the
        // bounds' top-left.
        this.paint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rectF.set(bounds);
    }

    @Override
    public void setAlpha(int i) {
        // Invalidates only when the alpha actually changes, which avoids needless redraws.
        if (paint.getAlpha() != i) {
            paint.setAlpha(i);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
        invalidateSelf();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        // This is the width of the scaled copy, so it equals the truncated constructor width.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
