/*
 * Part of the video SDK stand-in (renderer and camera device, not served by any registry): reads
 * a media file's duration from its MP4 header, and writes the header-only MP4 that the stand-in
 * "records" and "exports".
 */
package com.meicam.sdk;

import org.mp4parser.BasicContainer;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

final class Mp4 {

    private Mp4() {
    }

    /** Duration in µs, or -1 when path is not a readable MP4-family file. */
    static long durationUs(String path) {
        if (path == null || !new File(path).isFile()) return -1;
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            return header.getDuration() * 1000000L / header.getTimescale();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Writes an MP4 whose movie header carries durationUs (in ms), making missing folders. */
    static void write(String path, long durationUs) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        MovieHeaderBox header = new MovieHeaderBox();
        header.setTimescale(1000);
        header.setDuration(durationUs / 1000);
        header.setCreationTime(new Date());
        header.setModificationTime(new Date());
        header.setNextTrackId(1);
        MovieBox movie = new MovieBox();
        movie.addBox(header);
        BasicContainer container = new BasicContainer();
        container.addBox(new FileTypeBox("isom", 0, Arrays.asList("isom", "mp41")));
        container.addBox(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
    }
}
