/* Video SDK stand-in (not served by any registry): a timeline's video track. */
package com.meicam.sdk;

public class NvsVideoTrack extends NvsTrack {

    /** Appends the whole file; null when it is no readable MP4-family file. */
    public NvsVideoClip appendClip(String filePath) {
        long duration = Mp4.durationUs(filePath);
        return duration < 0 ? null : add(new NvsVideoClip(this, filePath, duration));
    }

    public NvsVideoClip getClipByIndex(int clipIndex) {
        return clipIndex >= 0 && clipIndex < clips.size() ? (NvsVideoClip) clips.get(clipIndex) : null;
    }
}
