/*
 * Keeps its own in and out points in microseconds and only changes them by dragging. It converts
 * finger movement to time through the editor's pixelPerMicrosecond and clamps the result against
 * the editor's duration and the minimum span. It reports the new value to the matching listener,
 * then asks the editor to lay it out again at its new place. A drag is decided on ACTION_DOWN and
 * holds until UP or CANCEL.
 */
package com.dorrobex.meisheVideo.widget.timelineeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A selection on the timeline editor with a handle at each end. Dragging the left handle moves
 * the in point, the right one the out point; the handles stay inside the clip and at least the
 * minimum span apart.
 */
public class NvsTimelineTimeSpan extends View {

    public interface OnTrimInChangeListener {
        void onChange(long timeStamp, boolean isDragEnd);
    }

    public interface OnTrimOutChangeListener {
        void onChange(long timeStamp, boolean isDragEnd);
    }

    private static final int NONE = 0;
    private static final int IN = 1;
    private static final int OUT = 2;

    private final NvsTimelineEditor editor;
    private final Paint paint = new Paint();
    private final int handleWidth;
    private long inPoint;
    private long outPoint;
    /**
     * The default minimum span is 10 s, expressed in µs.
     */
    private long minDraggedTimeSpanDuration = 10 * 1000000L;
    private OnTrimInChangeListener trimInChangeListener;
    private OnTrimOutChangeListener trimOutChangeListener;
    private int dragging = NONE;
    private float downRawX;
    private long downPoint;

    NvsTimelineTimeSpan(Context context, NvsTimelineEditor editor, long inPoint, long outPoint) {
        super(context);
        this.editor = editor;
        this.inPoint = inPoint;
        this.outPoint = outPoint;
        // Each handle is 16 dp wide. On a density-2 screen that is 32 px.
        handleWidth = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    long getInPoint() {
        return inPoint;
    }

    long getOutPoint() {
        return outPoint;
    }

    public void setMinDraggedTimeSpanDuration(long minDraggedTimeSpanDuration) {
        this.minDraggedTimeSpanDuration = minDraggedTimeSpanDuration;
    }

    /**
     * The two overloads take interfaces with the same signature, so a bare lambda matches both.
     * Callers need a typed instance or a cast to choose one.
     */
    public void setOnChangeListener(OnTrimInChangeListener listener) {
        trimInChangeListener = listener;
    }

    public void setOnChangeListener(OnTrimOutChangeListener listener) {
        trimOutChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            // A press in the left handle drags the in point, and one in the right handle drags the
            // out point. If the span is narrower than two handles, the left one wins. A press in
            // the middle returns false, so the rest of that gesture is not delivered here.
            dragging = x < handleWidth ? IN : x > getWidth() - handleWidth ? OUT : NONE;
            // Raw screen X is used because the relayout after each move shifts this view, which
            // would make view-local X drift.
            downRawX = event.getRawX();
            downPoint = dragging == IN ? inPoint : outPoint;
            return dragging != NONE;
        }
        if (dragging == NONE) {
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            dragging = NONE;
            return true;
        }
        boolean isDragEnd = action == MotionEvent.ACTION_UP;
        // The result is the start point plus the distance dragged, converted to time. Example: at
        // 0.00002 px/µs, 100 px to the right adds 5,000,000 µs.
        long timeStamp = downPoint + Math.round((event.getRawX() - downRawX) / editor.getPixelPerMicrosecond());
        if (dragging == IN) {
            // The in point stays between 0 and outPoint minus the minimum. Example: with out =
            // 30,000,000 and a minimum of 10,000,000, a request of 25,000,000 becomes 20,000,000.
            // If the clip is shorter than the minimum, the upper bound is negative and the in
            // point stays at 0.
            inPoint = Math.max(0, Math.min(timeStamp, outPoint - minDraggedTimeSpanDuration));
            if (trimInChangeListener != null) trimInChangeListener.onChange(inPoint, isDragEnd);
        } else {
            // The out point is at least inPoint plus the minimum, but never past the editor's
            // duration. The duration wins when the two conflict.
            outPoint = Math.min(editor.getDuration(), Math.max(timeStamp, inPoint + minDraggedTimeSpanDuration));
            if (trimOutChangeListener != null) trimOutChangeListener.onChange(outPoint, isDragEnd);
        }
        if (isDragEnd) {
            dragging = NONE;
        }
        // The new in or out point only moves the view once the editor's onLayout repositions it.
        editor.requestLayout();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFFFC107);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The rectangle is inset by half the 4 px stroke so the whole outline lies inside the
        // view.
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, handleWidth, getHeight(), paint);
        canvas.drawRect(getWidth() - handleWidth, 0, getWidth(), getHeight(), paint);
    }
}
