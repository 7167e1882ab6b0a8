/* Video SDK stand-in (not served by any registry): a timeline's audio track. */
package com.meicam.sdk;

public class NvsAudioTrack extends NvsTrack {

    public NvsAudioClip appendClip(String filePath) {
        // Only MP4-family files are read here, so for example an MP3 gives null; the real SDK
        // appends common audio formats.
        long duration = Mp4.durationUs(filePath);
        return duration < 0 ? null : add(new NvsAudioClip(this, filePath, duration));
    }

    /** Appends trimIn..trimOut of the file (µs), clamped to it; null when nothing of it is left. */
    public NvsAudioClip appendClip(String filePath, long trimIn, long trimOut) {
        long duration = Mp4.durationUs(filePath);
        long out = Math.min(trimOut, duration);
        if (duration < 0 || Math.max(0, trimIn) >= out) return null;
        NvsAudioClip clip = new NvsAudioClip(this, filePath, duration);
        clip.changeTrimOutPoint(out, true);
        clip.changeTrimInPoint(trimIn, true);
        return add(clip);
    }

    public NvsAudioClip getClipByIndex(int clipIndex) {
        return clipIndex >= 0 && clipIndex < clips.size() ? (NvsAudioClip) clips.get(clipIndex) : null;
    }
}
