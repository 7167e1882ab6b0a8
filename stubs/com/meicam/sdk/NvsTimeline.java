/* Video SDK stand-in (not served by any registry): video and audio tracks played side by side. */
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks keep append order; out-of-range indexes give null; duration is the largest track
 * duration, or 0 without tracks.
 */
public class NvsTimeline {

    private final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    private final List<NvsAudioTrack> audioTracks = new ArrayList<>();

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack();
        videoTracks.add(track);
        return track;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack();
        audioTracks.add(track);
        return track;
    }

    public NvsVideoTrack getVideoTrackByIndex(int trackIndex) {
        return trackIndex >= 0 && trackIndex < videoTracks.size() ? videoTracks.get(trackIndex) : null;
    }

    public NvsAudioTrack getAudioTrackByIndex(int trackIndex) {
        return trackIndex >= 0 && trackIndex < audioTracks.size() ? audioTracks.get(trackIndex) : null;
    }

    /** The end of the longest track, in µs. */
    public long getDuration() {
        long duration = 0;
        for (NvsTrack track : videoTracks) duration = Math.max(duration, track.getDuration());
        for (NvsTrack track : audioTracks) duration = Math.max(duration, track.getDuration());
        return duration;
    }
}
