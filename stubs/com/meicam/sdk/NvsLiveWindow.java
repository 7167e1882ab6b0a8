/*
 * Video SDK stand-in (renderer, not served by any registry): a plain view where the real SDK
 * renders the camera or a timeline. It remembers the timeline connected to it.
 */
package com.meicam.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NvsLiveWindow extends View {

    private int fillMode;
    NvsTimeline timeline;

    public NvsLiveWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; the real window fits its picture by this mode.
     */
    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }

    /** The timeline that connectTimelineWithLiveWindow last showed here. */
    public NvsTimeline getConnectedTimeline() {
        return timeline;
    }
}
