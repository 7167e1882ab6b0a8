/*
 * Adds nothing to NvsLiveWindow. It offers only the (Context, AttributeSet) constructor used when
 * a view is inflated from layout XML.
 */
package com.dorrobex.meisheVideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.meicam.sdk.NvsLiveWindow;

/**
 * The trim screen's live window, where the clip being trimmed plays.
 */
public class ClipWindow extends NvsLiveWindow {

    public ClipWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
