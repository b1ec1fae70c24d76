/*
 * Draws a ring-shaped progress arc. setProgress turns a percentage into a sweep angle and asks for
 * a redraw, onSizeChanged fits the arc's bounds to the view, and onDraw strokes the arc clockwise
 * from the top.
 */
package com.velrivex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private final int strokeWidth = 10;
    private Paint paint;
    private RectF rectF;
    private float sweepAngle = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0x57000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int padding = 5;
        // The 5-pixel inset is half the 10-pixel stroke, and the stroke is centred on the oval's
        // edge, so this inset keeps the whole stroke inside the view.
        rectF = new RectF(padding, padding, w - padding, h - padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the arc representing the progress
        canvas.drawArc(rectF, -90, sweepAngle, false, paint);
    }

    public void setProgress(int progress) {
        // The int product is formed before the float division, so 25 gives 9000/100 = 90 degrees
        // and 102 gives 367.2.
        sweepAngle = (float) (progress * 360) / 100;
        invalidate(); // Request to redraw the view
    }
}
