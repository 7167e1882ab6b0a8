/*
 * Video SDK stand-in (not served by any registry): clips laid end to end, each starting where
 * the one before it ends.
 */
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTrack {

    final List<NvsClip> clips = new ArrayList<>();
    private final float[] volumeGain = {1, 1};

    public int getClipCount() {
        return clips.size();
    }

    public long getDuration() {
        return clips.isEmpty() ? 0 : clips.get(clips.size() - 1).outPoint;
    }

    public boolean removeAllClips() {
        clips.clear();
        return true;
    }

    /**
     * Only stored; the real track scales its audio by these gains.
     */
    public void setVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        volumeGain[0] = leftVolumeGain;
        volumeGain[1] = rightVolumeGain;
    }

    public float[] getVolumeGain() {
        return volumeGain.clone();
    }

    <C extends NvsClip> C add(C clip) {
        clips.add(clip);
        layoutClips();
        return clip;
    }

    void layoutClips() {
        long at = 0;
        for (NvsClip clip : clips) {
            clip.inPoint = at;
            at += clip.length();
            clip.outPoint = at;
        }
    }
}
