/*
 * Video SDK stand-in (renderer, not served by any registry): a plain view where the real SDK
 * draws a strip of thumbnails of the media that its descriptions name.
 */
package com.meicam.sdk;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class NvsMultiThumbnailSequenceView extends View {

    public static class ThumbnailSequenceDesc {
        public String mediaFilePath;
        public long inPoint;
        public long outPoint;
        public long trimIn;
        public long trimOut;
        public boolean stillImageHint;
    }

    private ArrayList<ThumbnailSequenceDesc> descArray = new ArrayList<>();

    public NvsMultiThumbnailSequenceView(Context context) {
        super(context);
        setBackgroundColor(0xFF455A64);
    }

    public void setThumbnailSequenceDescArray(ArrayList<ThumbnailSequenceDesc> descArray) {
        this.descArray = descArray;
    }
}
