/*
 * Video SDK stand-in (not served by any registry): a span of one media file on a track. Its
 * length comes from the file's MP4 header; trims clamp to the file.
 */
package com.meicam.sdk;

public class NvsClip {

    private final NvsTrack track;
    private final String filePath;
    private final long fileDuration;
    private long trimIn;
    private long trimOut;
    private double speed = 1;
    private final float[] volumeGain = {1, 1};
    long inPoint;
    long outPoint;

    NvsClip(NvsTrack track, String filePath, long fileDuration) {
        this.track = track;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.trimOut = fileDuration;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getTrimIn() {
        return trimIn;
    }

    public long getTrimOut() {
        return trimOut;
    }

    public long getInPoint() {
        return inPoint;
    }

    public long getOutPoint() {
        return outPoint;
    }

    public long changeTrimInPoint(long newTrimInPoint, boolean affectSibling) {
        trimIn = Math.max(0, Math.min(newTrimInPoint, trimOut - 1));
        track.layoutClips();
        return trimIn;
    }

    public long changeTrimOutPoint(long newTrimOutPoint, boolean affectSibling) {
        trimOut = Math.min(fileDuration, Math.max(newTrimOutPoint, trimIn + 1));
        track.layoutClips();
        return trimOut;
    }

    public void changeSpeed(double speed) {
        this.speed = speed;
        track.layoutClips();
    }

    /**
     * Only stored for getVolumeGain; nothing is heard here, while the real SDK scales the clip's
     * audio by these gains.
     */
    public void setVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        volumeGain[0] = leftVolumeGain;
        volumeGain[1] = rightVolumeGain;
    }

    public float[] getVolumeGain() {
        return volumeGain.clone();
    }

    long length() {
        return (long) ((trimOut - trimIn) / speed);
    }
}
