/*
 * Draws everything in onDraw from the view's current size and two volatile fields. The setters may
 * be called from any thread and use postInvalidate to schedule a redraw. The selected state, set
 * elsewhere, switches the centre from a circle to a rounded square.
 */
package com.dorrobex.meisheVideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round record button: a progress ring from 0 to 100 % in the progress colour around a red
 * centre, a circle when idle and a rounded square while selected (recording).
 */
public class RecordButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * volatile lets values written off the UI thread be seen when onDraw runs on it.
     */
    private volatile int progress;
    private volatile int progressColor = 0xFFB29164;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Percent of the ring to fill; callable from any thread. */
    public void setProgress(int progress) {
        // Out-of-range input is clamped, not rejected: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        postInvalidate();
    }

    public int getProgressColor() {
        return progressColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        // Half the stroke is subtracted so the ring's outer edge stays inside the view. For a 120
        // px square, stroke = 10 and radius = 60 - 5 = 55.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The oval is reused and is reshaped further down, so it must be reset at the start of
        // every draw.
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(oval, paint);
        paint.setColor(progressColor);
        // The sweep starts at 12 o'clock (-90°) and runs clockwise. At 25 % it covers 90°.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF3B30);
        // This leaves a gap of about one stroke between the centre and the ring. With radius 55
        // and stroke 10, inner = 35, and when selected it becomes 35 / 1.6 ≈ 21.9.
        float inner = radius - 2 * stroke;
        if (isSelected()) {
            inner /= 1.6f;
            oval.set(cx - inner, cy - inner, cx + inner, cy + inner);
            canvas.drawRoundRect(oval, stroke, stroke, paint);
        } else {
            canvas.drawCircle(cx, cy, inner, paint);
        }
    }
}
