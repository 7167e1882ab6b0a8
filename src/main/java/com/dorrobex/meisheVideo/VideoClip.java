/*
 * Plain holder with three public fields, no logic and no checks.
 */
package com.dorrobex.meisheVideo;

/**
 * One recorded segment: its file, and the span of the music (in ms) that played while it was
 * recorded.
 */
public class VideoClip {
    public String videoPath;
    public long audioStartTime;
    public long audioEndTime;
}
