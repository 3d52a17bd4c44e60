package com.pelvitec.vpnui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Five stars filled up to a rating of 0..5 (partly for a fraction) in the colour set for the
 * rating; the rest are drawn as grey outlines. Used for the last and the average QoE reading.
 */
public class ColorRatingBar extends View {
    private static final int STARS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating = 0f;
    private int ratingColor = Color.GREEN;

    public ColorRatingBar(Context context) {
        super(context);
    }

    public ColorRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Values outside 0..5 are clamped. */
    public void setRatingValue(float value) {
        rating = Math.max(0f, Math.min(STARS, value));
        invalidate();
    }

    public float getRatingValue() {
        return rating;
    }

    public void setRatingColor(int color) {
        ratingColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(getWidth() / (float) STARS, getHeight());
        if (cell <= 0) {
            return;
        }
        for (int i = 0; i < STARS; i++) {
            buildStar(i * cell + cell / 2f, getHeight() / 2f, cell * 0.45f);
            float fill = Math.max(0f, Math.min(1f, rating - i));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.LTGRAY);
            canvas.drawPath(star, paint);
            if (fill > 0f) {
                canvas.save();
                canvas.clipRect(i * cell, 0, i * cell + cell * fill, getHeight());
                paint.setColor(ratingColor);
                canvas.drawPath(star, paint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float radius) {
        star.reset();
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 2 + p * Math.PI / 5;
            float r = (p % 2 == 0) ? radius : radius * 0.45f;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy - (float) (r * Math.sin(angle));
            if (p == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
