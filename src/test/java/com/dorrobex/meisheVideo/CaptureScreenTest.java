/*
 * Tests the capture screen through ModuleHost, which opens it, taps its buttons, waits and reads
 * back state. Checks cover the recorded files, labels, the engine's streaming state, the music
 * player and the events sent to the page. The tests follow the screen's flow: record segments,
 * delete them, go to the preview, set music or volume, export, close and tear down. Each test
 * depends on the order of its taps, because segments and events build up across calls.
 */
package com.dorrobex.meisheVideo;

import static com.meicam.sdk.Mp4Files.durationMs;
import static com.meicam.sdk.Mp4Files.mp4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.meisheVideo.widget.RecordButton;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoTrack;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import helloworld.android.com.meishevideo.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The capture screen and its preview. */
public class CaptureScreenTest extends ModuleHost {

    /**
     * BELOW_MIN is RecordButton's default ring colour, shown before timeMin is reached.
     * MIN_REACHED is expected once the recording is long enough.
     */
    private static final int BELOW_MIN = 0xFFB29164;
    private static final int MIN_REACHED = 0xFF00FF00;

    /**
     * Recorded segments are expected here. Tests count and sort this directory's files directly.
     */
    private final File videos = new File(Environment.getExternalStorageDirectory(), "meisheVideo/videos");
    private View screen;
    private RecordButton recordBtn;

    private void open(String params) throws Exception {
        call("open", params);
        // The capture screen is expected to be the web view's first child.
        screen = webView.getChildAt(0);
        recordBtn = screen.findViewById(R.id.recordBtn);
    }

    private void openWithMusic(int timeMin) throws Exception {
        // The 320×470 rect and a 60 s music file are fixed. Only timeMin varies between callers.
        open("{\"rect\":{\"x\":0,\"y\":0,\"w\":320,\"h\":470},\"timeMin\":" + timeMin
                + ",\"defaultMusic\":\"" + mp4("music", 60000) + "\"}");
    }

    /** Records for about ms; returns the newest file, whose name sorts last. */
    private File record(long ms) throws Exception {
        tap(screen, R.id.recordBtn);
        waitMs(ms);
        tap(screen, R.id.recordBtn);
        File[] files = videos.listFiles();
        // Names are 14 digits followed by .mp4, so sorting by name is chronological. At least one
        // file must exist, or indexing fails.
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private String label() {
        return ((TextView) screen.findViewById(R.id.recordTimeLabel)).getText().toString();
    }

    private long labelMs() {
        // Strips the trailing "s" and converts to milliseconds. For example, "1.2s" gives 1200.
        return Math.round(Float.parseFloat(label().replace("s", "")) * 1000);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MediaPlayer music() throws Exception {
        // Reads the module's private field by reflection, so renaming mMediaPlayer breaks these
        // tests.
        Field field = MeisheVideoModule.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(module);
    }

    private NvsTimeline previewTimeline() {
        NvsLiveWindow window = screen.findViewById(R.id.videoPreview);
        return window.getConnectedTimeline();
    }

    @Test
    public void openInsertsRecorderAtRectStartsCameraAndMusic() throws Exception {
        open("{\"rect\":{\"x\":10,\"y\":20,\"w\":300,\"h\":400},\"defaultMusic\":\"" + mp4("music", 60000) + "\"}");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screen.getLayoutParams();
        // Margins and size must equal the rect's x, y, w and h exactly.
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(Arrays.asList("showShoot"), events);
        assertEquals(1, engine().getStreamingEngineState());
        assertEquals(0, engine().getCaptureDeviceIndex());
        // Opening only prepares the music. It starts when recording does.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(music()).getState());
        assertEquals("单击拍摄", ((TextView) screen.findViewById(R.id.tipsTxt)).getText().toString());
    }

    @Test
    public void recordingSavesAFileOfTheRecordedTimeOverMusic() throws Exception {
        // A 600 ms recording stays under both timeMin and timeMax, so neither limit ends the
        // recording.
        open("{\"timeMin\":10,\"timeMax\":5,\"defaultMusic\":\"" + mp4("music", 60000) + "\"}");

        tap(screen, R.id.recordBtn);
        assertEquals(2, engine().getStreamingEngineState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
        waitMs(600);
        assertTrue(recordBtn.getProgress() > 0);
        assertTrue(labelMs() > 0);
        tap(screen, R.id.recordBtn);

        assertEquals(1, engine().getStreamingEngineState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music()).getState());
        File[] files = videos.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}\\.mp4"));
        // The file length must match the time label within 300 ms.
        assertTrue(Math.abs(durationMs(files[0]) - labelMs()) < 300);
        assertTrue(shown(R.id.deleteBtn) && shown(R.id.nextStep));
        // 0.6 s is below the 10 s timeMin, so the ring keeps the default colour.
        assertEquals(BELOW_MIN, recordBtn.getProgressColor());
        assertEquals(Arrays.asList("showShoot", "startRecord"), events);

        // Two segments started within one second keep a file each.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        for (int i = 0; i < 2; i++) {
            tap(screen, R.id.recordBtn);
            waitMs(100);
            tap(screen, R.id.recordBtn);
        }
        assertEquals(3, videos.listFiles().length);
    }

    @Test
    public void tapWhileNotRecordingOnlyDeselects() throws Exception {
        open("{}");
        // The button is marked selected without any recording, to check that a tap only clears it.
        recordBtn.setSelected(true);

        tap(screen, R.id.recordBtn);

        assertFalse(recordBtn.isSelected());
        assertEquals(0, videos.listFiles().length);
        assertFalse(shown(R.id.deleteBtn));
    }

    @Test
    public void recordingStopsAtTimeMaxAndFurtherTapsDoNothing() throws Exception {
        open("{\"timeMax\":1}");

        tap(screen, R.id.recordBtn);
        // The 1.5 s wait is longer than timeMax = 1 s, so the screen must stop on its own.
        waitMs(1500);

        assertEquals(1, engine().getStreamingEngineState());
        assertEquals(1, videos.listFiles().length);
        assertEquals(100, recordBtn.getProgress());
        assertFalse(shown(R.id.recordTimeLabel));
        tap(screen, R.id.recordBtn);
        assertEquals(1, engine().getStreamingEngineState());
        // The tap after the limit must not raise a second startRecord.
        assertEquals(1, events.stream().filter("startRecord"::equals).count());
    }

    @Test
    public void deleteRewindsToThePreviousSegmentThenToTheStart() throws Exception {
        openWithMusic(0);
        File first = record(300);
        long firstEnd = labelMs();
        File second = record(300);
        assertTrue(labelMs() > firstEnd);

        tap(screen, R.id.deleteBtn);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(firstEnd, labelMs());
        // After the delete, the music must seek back to where the first segment ended, within 100
        // ms.
        assertTrue(Math.abs(firstEnd - music().getCurrentPosition()) < 100);

        tap(screen, R.id.deleteBtn);
        assertFalse(first.exists());
        assertEquals("0.0s", label());
        assertEquals(0, recordBtn.getProgress());
        assertEquals("单击拍摄", ((TextView) screen.findViewById(R.id.tipsTxt)).getText().toString());
        assertFalse(shown(R.id.deleteBtn) || shown(R.id.nextStep));
    }

    @Test
    public void cameraSwitchAlternatesDevicesAndFlashFollowsCalls() throws Exception {
        open("{}");

        tap(screen, R.id.cameraSwitchBtn);
        assertEquals(1, engine().getCaptureDeviceIndex());
        assertEquals(1, engine().getStreamingEngineState());
        tap(screen, R.id.cameraSwitchBtn);
        assertEquals(0, engine().getCaptureDeviceIndex());

        call("flashOn", "{}");
        assertTrue(engine().isFlashOn());
        call("flashOff", "{}");
        assertFalse(engine().isFlashOn());
    }

    @Test
    public void chooseButtonsAskThePage() throws Exception {
        open("{}");

        tap(screen, R.id.musicChooseBtn);
        tap(screen, R.id.chooseBtn);

        assertEquals(Arrays.asList("showShoot", "chooseMusic", "chooseVideo"), events);
    }

    @Test
    public void nextStepIsIgnoredBelowTimeMin() throws Exception {
        // timeMin 10 with a 200 ms recording keeps the total below the minimum.
        openWithMusic(10);
        record(200);

        tap(screen, R.id.nextStep);

        assertNull(screen.findViewById(R.id.videoPreview));
        assertFalse(events.contains("nextStep"));
    }

    @Test
    public void previewJoinsSegmentsWithTheirMusicAndLoops() throws Exception {
        openWithMusic(0);
        File first = record(300);
        File second = record(300);

        tap(screen, R.id.nextStep);

        // The preview event must come before nextStep, and both must be the latest two events.
        assertEquals(Arrays.asList("showPreview", "nextStep"), events.subList(events.size() - 2, events.size()));
        assertEquals(MIN_REACHED, recordBtn.getProgressColor());
        NvsTimeline timeline = previewTimeline();
        NvsVideoTrack video = timeline.getVideoTrackByIndex(0);
        assertEquals(first.getAbsolutePath(), video.getClipByIndex(0).getFilePath());
        assertEquals(second.getAbsolutePath(), video.getClipByIndex(1).getFilePath());
        NvsAudioTrack audio = timeline.getAudioTrackByIndex(0);
        assertEquals(2, audio.getClipCount());
        assertEquals(0, audio.getClipByIndex(0).getTrimIn());
        // The second music clip continues where the first one ended, so the music runs unbroken
        // across segments.
        assertEquals(audio.getClipByIndex(0).getTrimOut(), audio.getClipByIndex(1).getTrimIn());
        // Durations are in µs here, so the tolerance is 0.3 s.
        assertTrue(Math.abs(audio.getDuration() - video.getDuration()) < 300000);
        assertEquals(3, engine().getStreamingEngineState());
        // This idles 50 ms past the timeline's end. State 3 still holding shows that playback
        // loops rather than stops.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(timeline.getDuration() / 1000 + 50));
        assertEquals(3, engine().getStreamingEngineState());

        tap(screen, R.id.previewBack);
        assertEquals("closePreview", events.get(events.size() - 1));
        assertEquals(1, engine().getStreamingEngineState());
        assertTrue(shown(R.id.liveWindow));

        tap(screen, R.id.nextStep);
        // The engine is stopped by hand so that replay has to restart playback itself.
        engine().stop();
        tap(screen, R.id.replayBtn);
        assertEquals(3, engine().getStreamingEngineState());
    }

    @Test
    public void setMusicTrimsThePreviewsMusicAndSetVolumnNeedsAPreview() throws Exception {
        openWithMusic(0);
        record(200);
        // Before a preview exists, setVolumn must report failure.
        assertEquals(false, call("setVolumn", "{\"BGMVolume\":2,\"originalSoundVolume\":3}").get(0).getBoolean("status"));
        tap(screen, R.id.nextStep);

        // trimIn 1 and trimOut 4 are seconds, stored as 1,000,000 and 4,000,000 µs. The new music
        // replaces both old music clips.
        List<JSONObject> musicSet = call("setMusic", "{\"musicPath\":\"" + mp4("other", 60000) + "\",\"trimIn\":1,\"trimOut\":4}");
        assertTrue(musicSet.get(0).getBoolean("status"));
        NvsAudioTrack audio = previewTimeline().getAudioTrackByIndex(0);
        assertEquals(1, audio.getClipCount());
        assertEquals(1000000, audio.getClipByIndex(0).getTrimIn());
        assertEquals(4000000, audio.getClipByIndex(0).getTrimOut());

        assertTrue(call("setVolumn", "{\"BGMVolume\":2,\"originalSoundVolume\":3}").get(0).getBoolean("status"));
        // One value is applied to both channels: BGMVolume to the music track and
        // originalSoundVolume to the video track.
        assertArrayEquals(new float[] {2, 2}, audio.getVolumeGain(), 0);
        assertArrayEquals(new float[] {3, 3}, previewTimeline().getVideoTrackByIndex(0).getVolumeGain(), 0);
    }

    @Test
    public void generateVideoWritesTheTimelineAtSavePath() throws Exception {
        openWithMusic(0);
        record(300);
        tap(screen, R.id.nextStep);
        // The made/for directories do not exist yet, so the export must create them.
        File out = new File(File.createTempFile("out", "").getParentFile(), "made/for/export.mp4");

        List<JSONObject> results = call("generateVideo", "{\"savePath\":\"" + out + "\",\"resolution\":480,\"bitrateGrade\":\"low\"}");

        assertTrue(results.get(0).getBoolean("status"));
        assertEquals(previewTimeline().getDuration() / 1000, durationMs(out));
        // As these assertions pin down, resolution 480 maps to grade 1 and "low" maps to bitrate
        // grade 0.
        assertEquals(1, engine().getCompileVideoResolutionGrade());
        assertEquals(0, engine().getCompileBitrateGrade());
    }

    @Test
    public void generateVideoRefusesBadPathNoPreviewAndEmptyTimeline() throws Exception {
        openWithMusic(0);
        // An empty savePath is refused first. A valid path is still refused while no preview is
        // open.
        assertEquals("路径不合法", call("generateVideo", "{\"savePath\":\"\"}").get(0).getString("msg"));
        assertEquals("需要在预览页面生成视频", call("generateVideo", "{\"savePath\":\"/tmp/x.mp4\"}").get(0).getString("msg"));

        // The segment's file is deleted before the preview is built, so its timeline has no clips
        // and the third message is expected.
        record(200).delete();
        tap(screen, R.id.nextStep);

        assertEquals("没有视频片段", call("generateVideo", "{\"savePath\":\"/tmp/x.mp4\"}").get(0).getString("msg"));
    }

    @Test
    public void closeAndBackButtonRemoveTheScreenAndCloseTheEngine() throws Exception {
        open("{}");
        call("close", "{}");
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        assertEquals("closeShoot", events.get(events.size() - 1));

        open("{}");
        tap(screen, R.id.back);
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        assertEquals(Arrays.asList("showShoot", "closeShoot", "showShoot", "closeShoot"), events);
    }

    @Test
    public void pageTeardownReleasesEverything() throws Exception {
        openWithMusic(0);
        assertNotNull(engine());

        // Running the activity through pause, stop and destroy must remove the screen, close the
        // engine and release the player (state END).
        activity.pause().stop().destroy();

        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music()).getState());
    }
}
