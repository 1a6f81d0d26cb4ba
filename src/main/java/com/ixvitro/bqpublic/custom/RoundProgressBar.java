/*
 * Custom view that draws a gray oval as the track, then a white arc over it whose sweep is the
 * progress as a percentage of a full turn; setProgress stores the value and invalidates, so onDraw
 * repaints with it.
 */
package com.ixvitro.bqpublic.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色圆环上的白色圆弧表示进度（满值100）
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke 3dp wide, converted to pixels with the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so insetting by the stroke width keeps the
        // ring inside the view bounds.
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.GRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.WHITE);
        // Starting at -90 puts the arc's start at twelve o'clock; progress 40 sweeps 360 * 40 /
        // 100 = 144 degrees clockwise.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
