package com.ixdaren.mobileehr.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A text label drawn as a drawable, so a word such as "Logout" or "Close" can stand in for the
 * toolbar's navigation icon. Its intrinsic size is that of the text, so the toolbar lays it out
 * like an icon.
 */
public class TextDrawable extends Drawable {

    private static final float TEXT_SIZE_IN_SP = 16;

    private final String _text;
    private final TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int _intrinsicWidth;
    private final int _intrinsicHeight;

    public TextDrawable(Resources resources, String text) {
        _text = text == null ? "" : text;

        _paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_IN_SP,
                resources.getDisplayMetrics()));
        _paint.setTypeface(Typeface.DEFAULT_BOLD);
        _paint.setTextAlign(Paint.Align.CENTER);
        // Toolbar icons are white unless a caller picks another color.
        _paint.setColor(Color.WHITE);

        _intrinsicWidth = (int) (_paint.measureText(_text) + 0.5f);
        Paint.FontMetricsInt metrics = _paint.getFontMetricsInt();
        _intrinsicHeight = metrics.bottom - metrics.top;
    }

    public void setTextColor(int color) {
        _paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The text is centered in the bounds whatever size the host gives them.
        Paint.FontMetrics metrics = _paint.getFontMetrics();
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(_text, bounds.exactCenterX(), baseline, _paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return _intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return _intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return _paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
