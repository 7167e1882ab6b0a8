/*
 * Places the thumbnail strip and any selection spans on one shared scale, where the editor's width
 * equals the whole duration. initTimelineEditor sets the duration and triggers a layout. onLayout
 * then recomputes pixelPerMicrosecond and positions every child by its time range. Spans read that
 * scale and the duration back while they are dragged, and they request a new layout to move
 * themselves.
 */
package com.dorrobex.meisheVideo.widget.timelineeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meicam.sdk.NvsMultiThumbnailSequenceView;

import java.util.ArrayList;

/**
 * Thumbnail strip of a clip with selection spans over it. The strip covers the whole timeline;
 * the microsecond to pixel scale comes from the editor's width, so the strip and each span are
 * placed when the editor is laid out.
 */
public class NvsTimelineEditor extends ViewGroup {

    /**
     * This view is added in the constructor, so it is always child 0 and spans follow it.
     */
    private final NvsMultiThumbnailSequenceView sequenceView;
    private long duration;
    private double pixelPerMicrosecond;

    public NvsTimelineEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        sequenceView = new NvsMultiThumbnailSequenceView(context);
        addView(sequenceView);
    }

    public void initTimelineEditor(ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc> descArray, long duration) {
        this.duration = duration;
        sequenceView.setThumbnailSequenceDescArray(descArray);
        // Child positions depend on duration, so a layout pass is needed to apply it.
        requestLayout();
    }

    /** Adds a selection over inPoint..outPoint (µs). */
    public NvsTimelineTimeSpan addTimeSpan(long inPoint, long outPoint) {
        NvsTimelineTimeSpan span = new NvsTimelineTimeSpan(getContext(), this, inPoint, outPoint);
        addView(span);
        return span;
    }

    public long getDuration() {
        return duration;
    }

    public double getPixelPerMicrosecond() {
        return pixelPerMicrosecond;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // Example: a width of 900 px over 45,000,000 µs gives 0.00002 px/µs. A duration of 0 gives
        // a scale of 0, and every child then collapses to zero width at x = 0.
        pixelPerMicrosecond = duration > 0 ? (double) (r - l) / duration : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that are not spans, which is the strip, cover 0..duration, that is, the
            // full width.
            long in = 0;
            long out = duration;
            if (child instanceof NvsTimelineTimeSpan) {
                in = ((NvsTimelineTimeSpan) child).getInPoint();
                out = ((NvsTimelineTimeSpan) child).getOutPoint();
            }
            // Example: 30,000,000 µs × 0.00002 = 600 px. Rounding here is matched by pixel
            // conversions elsewhere, so positions compare exactly.
            int left = (int) Math.round(in * pixelPerMicrosecond);
            int right = (int) Math.round(out * pixelPerMicrosecond);
            // Each child is measured to exactly its span before layout, so a view's own size
            // preference cannot change its width.
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(left, 0, right, height);
        }
    }
}
