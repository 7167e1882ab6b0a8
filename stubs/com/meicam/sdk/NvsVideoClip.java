/* Video SDK stand-in (not served by any registry): a clip on a video track. */
package com.meicam.sdk;

public class NvsVideoClip extends NvsClip {

    NvsVideoClip(NvsTrack track, String filePath, long fileDuration) {
        super(track, filePath, fileDuration);
    }

    /** Framing of the picture in the window: nothing is drawn here, so it changes nothing. */
    public void setPanAndScan(float pan, float scan) {
    }
}
