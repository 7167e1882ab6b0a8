/*
 * Video SDK stand-in (renderer and camera device, not served by any registry). One shared context
 * with the engine states of the real one: 0 stopped, 1 capture preview, 2 recording, 3 playback,
 * 4 seeking, 5 compiling. Two capture devices (0 back-facing, 1 front-facing) and a torch.
 * Recording writes, at stop, an MP4 whose header carries the elapsed time; playback reports EOF
 * at the end of the played span, and export writes an MP4 of the span, both on the main looper.
 */
package com.meicam.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Hashtable;

public class NvsStreamingContext {

    public interface CaptureDeviceCallback {
        void onCaptureDeviceCapsReady(int captureDeviceIndex);

        void onCaptureDevicePreviewResolutionReady(int captureDeviceIndex);

        void onCaptureDevicePreviewStarted(int captureDeviceIndex);

        void onCaptureDeviceError(int captureDeviceIndex, int errorCode);

        void onCaptureDeviceStopped(int captureDeviceIndex);

        void onCaptureDeviceAutoFocusComplete(int captureDeviceIndex, boolean succeeded);

        void onCaptureRecordingFinished(int captureDeviceIndex);

        void onCaptureRecordingError(int captureDeviceIndex);
    }

    public interface StreamingEngineCallback {
        void onStreamingEngineStateChanged(int state);

        void onFirstVideoFramePresented(NvsTimeline timeline);
    }

    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface PlaybackCallback2 {
        void onPlaybackTimelinePosition(NvsTimeline timeline, long position);
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    private static NvsStreamingContext instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state;
    /** Bumped by each stop, so that what an earlier playback or export posted is dropped. */
    private int run;
    private int captureDeviceIndex;
    private boolean flashOn;
    private String recordingPath;
    private long recordingStartNanos;
    private int compileVideoResolutionGrade = -1;
    private int compileBitrateGrade = -1;
    private CaptureDeviceCallback captureDeviceCallback;
    private StreamingEngineCallback streamingEngineCallback;
    private PlaybackCallback playbackCallback;
    private PlaybackCallback2 playbackCallback2;
    private CompileCallback compileCallback;

    /**
     * The activity and license path are ignored; the real SDK checks the license there.
     */
    public static NvsStreamingContext init(Activity mainActivity, String sdkLicenseFilePath) {
        if (instance == null) {
            instance = new NvsStreamingContext();
        }
        return instance;
    }

    public static NvsStreamingContext getInstance() {
        return instance;
    }

    public static void close() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public void setCaptureDeviceCallback(CaptureDeviceCallback callback) {
        captureDeviceCallback = callback;
    }

    public void setStreamingEngineCallback(StreamingEngineCallback callback) {
        streamingEngineCallback = callback;
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
    }

    public void setPlaybackCallback2(PlaybackCallback2 callback) {
        playbackCallback2 = callback;
    }

    public void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public int getStreamingEngineState() {
        return state;
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        if (streamingEngineCallback != null) streamingEngineCallback.onStreamingEngineStateChanged(newState);
    }

    /** Stops capture, recording (saving what was recorded), playback and export. */
    public void stop() {
        // Neither onCaptureDeviceStopped nor onPlaybackStopped is ever sent, unlike the real
        // engine, which reports both when it stops.
        stopRecording();
        run++;
        setState(0);
    }

    /** After delayMs on the main looper, unless stopped before: the engine stops, then report runs. */
    private void finishLater(long delayMs, final Runnable report) {
        final int thisRun = run;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (thisRun != run) return;
                setState(0);
                report.run();
            }
        }, delayMs);
    }

    public int getCaptureDeviceCount() {
        return 2;
    }

    public boolean isCaptureDeviceBackFacing(int captureDeviceIndex) {
        return captureDeviceIndex == 0;
    }

    /** The device that the capture preview runs on. */
    public int getCaptureDeviceIndex() {
        return captureDeviceIndex;
    }

    public boolean connectCapturePreviewWithLiveWindow(NvsLiveWindow liveWindow) {
        // Nothing is bound, so no preview appears; the real SDK draws the camera into the window.
        return liveWindow != null;
    }

    /**
     * The resolution grade, flags and aspect ratio are ignored.
     */
    public boolean startCapturePreview(int captureDeviceIndex, int videoResGrade, int flags, NvsRational aspectRatio) {
        if (captureDeviceIndex < 0 || captureDeviceIndex >= getCaptureDeviceCount()) return false;
        stop();
        this.captureDeviceIndex = captureDeviceIndex;
        setState(1);
        if (captureDeviceCallback != null) captureDeviceCallback.onCaptureDevicePreviewStarted(captureDeviceIndex);
        return true;
    }

    public void toggleFlash(boolean on) {
        // Only the flag is kept; the real SDK switches the camera's torch.
        flashOn = on;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * The flags and recordConfigurations are ignored.
     */
    public boolean startRecording(String outputFilePath, int flags, Hashtable<String, Object> recordConfigurations) {
        if (state != 1 || outputFilePath == null) return false;
        recordingPath = outputFilePath;
        recordingStartNanos = System.nanoTime();
        setState(2);
        return true;
    }

    public void stopRecording() {
        if (state != 2) return;
        long durationUs = (System.nanoTime() - recordingStartNanos) / 1000;
        setState(1);
        try {
            Mp4.write(recordingPath, durationUs);
            if (captureDeviceCallback != null) captureDeviceCallback.onCaptureRecordingFinished(captureDeviceIndex);
        } catch (IOException e) {
            if (captureDeviceCallback != null) captureDeviceCallback.onCaptureRecordingError(captureDeviceIndex);
        }
    }

    public NvsTimeline createTimeline(NvsVideoResolution videoEditRes, NvsRational videoFps, NvsAudioResolution audioEditRes) {
        return videoEditRes == null || videoFps == null || audioEditRes == null ? null : new NvsTimeline();
    }

    public boolean removeTimeline(NvsTimeline timeline) {
        // Only checks for null and frees nothing, unlike the real SDK, which releases the
        // timeline.
        return timeline != null;
    }

    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        if (timeline == null || liveWindow == null) return false;
        liveWindow.timeline = timeline;
        return true;
    }

    /** Plays startTime..endTime (µs; endTime -1 is the timeline's end); EOF comes after that long. An empty span is refused. */
    public boolean playbackTimeline(final NvsTimeline timeline, long startTime, long endTime, int videoSizeMode, boolean preload, int flags) {
        if (timeline == null) return false;
        if (endTime < 0) endTime = timeline.getDuration();
        if (endTime <= startTime) return false;
        stop();
        setState(3);
        finishLater((endTime - startTime) / 1000, new Runnable() {
            @Override
            public void run() {
                if (playbackCallback != null) playbackCallback.onPlaybackEOF(timeline);
            }
        });
        return true;
    }

    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        if (timeline == null) return false;
        // Stays stopped rather than passing through the seeking state 4 as the real engine does,
        // and reports the position at once on the calling thread.
        stop();
        if (playbackCallback2 != null) playbackCallback2.onPlaybackTimelinePosition(timeline, timestamp);
        return true;
    }

    /** Writes startTime..endTime of the timeline to outputFilePath, then reports on the main looper. */
    public boolean compileTimeline(final NvsTimeline timeline, final long startTime, final long endTime, final String outputFilePath,
                                   int videoResolutionGrade, int videoBitrateGrade, int flags) {
        // The grades are only recorded for the getters below, and onCompileProgress is never sent;
        // the real engine encodes at those grades and reports progress.
        if (timeline == null || outputFilePath == null || endTime <= startTime) return false;
        stop();
        compileVideoResolutionGrade = videoResolutionGrade;
        compileBitrateGrade = videoBitrateGrade;
        setState(5);
        finishLater(0, new Runnable() {
            @Override
            public void run() {
                try {
                    Mp4.write(outputFilePath, endTime - startTime);
                    if (compileCallback != null) compileCallback.onCompileFinished(timeline);
                } catch (IOException e) {
                    if (compileCallback != null) compileCallback.onCompileFailed(timeline);
                }
            }
        });
        return true;
    }

    /** The resolution grade (0 360p .. 3 1080p) of the last export. */
    public int getCompileVideoResolutionGrade() {
        return compileVideoResolutionGrade;
    }

    /** The bitrate grade (0 low .. 2 high) of the last export. */
    public int getCompileBitrateGrade() {
        return compileBitrateGrade;
    }
}
