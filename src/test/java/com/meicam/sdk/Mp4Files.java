package com.meicam.sdk;

import java.io.File;
import java.io.IOException;

/** Test media, made and read with the video SDK stand-in's own MP4 code. */
public final class Mp4Files {

    private Mp4Files() {
    }

    /** Writes a header-only MP4 of the given length in ms. */
    public static String mp4(String name, long ms) throws IOException {
        // The name must be at least three characters, as createTempFile requires of its prefix.
        File file = File.createTempFile(name, ".mp4");
        Mp4.write(file.getAbsolutePath(), ms * 1000);
        return file.getAbsolutePath();
    }

    /** The length in ms that the file's MP4 header carries, or -1 when it has none. */
    public static long durationMs(File file) {
        long us = Mp4.durationUs(file.getAbsolutePath());
        return us < 0 ? -1 : us / 1000;
    }
}
