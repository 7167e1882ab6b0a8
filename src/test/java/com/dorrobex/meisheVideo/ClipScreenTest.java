/*
 * Tests the trim screen and the preview built from given files, using ModuleHost's helpers.
 * openClip records the trim screen, its timeline editor and the editor's selection span. The
 * helpers below drag the span with synthetic touches and convert microseconds to pixels on the
 * editor's scale. That lets assertions compare span edges to exact pixels. Other tests check the
 * trim values, the labels, the engine state, the events, and which views remain after back and
 * close.
 */
package com.dorrobex.meisheVideo;

import static com.meicam.sdk.Mp4Files.mp4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.meisheVideo.widget.timelineeditor.NvsTimelineEditor;
import com.dorrobex.meisheVideo.widget.timelineeditor.NvsTimelineTimeSpan;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoTrack;

import org.json.JSONObject;
import org.junit.Test;

import helloworld.android.com.meishevideo.R;

import java.util.Arrays;
import java.util.List;

/** The trim screen and the preview of given files. */
public class ClipScreenTest extends ModuleHost {

    private static final String RECT = "\"rect\":{\"x\":10,\"y\":20,\"w\":300,\"h\":400}";

    private View clipView;
    private NvsTimelineEditor editor;
    private NvsTimelineTimeSpan span;

    private void openClip(long ms) throws Exception {
        call("openClipView", "{\"path\":\"" + mp4("clip", ms) + "\"," + RECT + "}");
        // The trim screen is taken as the last child, so it is found even when another screen is
        // already open.
        clipView = webView.getChildAt(webView.getChildCount() - 1);
        editor = clipView.findViewById(R.id.timelineEditor);
        // Child 1 is the selection span, because the thumbnail strip is always child 0.
        span = (NvsTimelineTimeSpan) editor.getChildAt(1);
    }

    private String durationLabel() {
        return ((TextView) clipView.findViewById(R.id.clipDurationText)).getText().toString();
    }

    private static NvsTimeline timelineIn(View root, int id) {
        return ((NvsLiveWindow) root.findViewById(id)).getConnectedTimeline();
    }

    private NvsVideoClip trimmedClip() {
        return timelineIn(clipView, R.id.clipEdit_liveWindow).getVideoTrackByIndex(0).getClipByIndex(0);
    }

    private int px(long us) {
        // Same rounding as the editor's onLayout, so results equal span edges exactly.
        return (int) Math.round(us * editor.getPixelPerMicrosecond());
    }

    /** Drags the span's handle under x by dx pixels, as a finger would. */
    private void drag(float x, float dx) {
        // All three events share one x offset. x = 2 falls in the left handle and span.getWidth()
        // - 2 in the right. The MOVE produces a non-final change and the UP a final one.
        span.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        span.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx / 2, 5, 0));
        span.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, 5, 0));
        idle();
    }

    private void assertAtRect(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void openClipViewShowsTheClipWithAThirtySecondSelection() throws Exception {
        openClip(45000);

        assertAtRect(clipView);
        assertEquals(Arrays.asList("showEdit"), events);
        assertEquals(45000000, timelineIn(clipView, R.id.clipEdit_liveWindow).getDuration());
        View strip = editor.getChildAt(0);
        assertTrue(editor.getWidth() > 0);
        assertEquals(Arrays.asList(0, editor.getWidth()), Arrays.asList(strip.getLeft(), strip.getRight()));
        // A 45 s clip starts with a 0..30 s selection.
        assertEquals(Arrays.asList(0, px(30000000)), Arrays.asList(span.getLeft(), span.getRight()));
        assertEquals("00:30", durationLabel());
    }

    @Test
    public void shortClipsAreSelectedWholeAndUnderTenSecondsCannotBeShortened() throws Exception {
        // Clips of 30 s or less are selected whole. With an 8 s clip, the in point's upper bound
        // of 8 - 10 s is negative, so a 3 s drag leaves the in point at 0.
        openClip(20000);
        assertEquals("00:20", durationLabel());
        assertEquals(editor.getWidth(), span.getRight());
        call("closeClipView", "{}");

        openClip(8000);
        assertEquals("00:08", durationLabel());
        drag(2, px(3000000));
        assertEquals(0, trimmedClip().getTrimIn());
        assertEquals("00:08", durationLabel());
    }

    @Test
    public void draggingTheHandlesTrimsTheClipAndHoldsTheMinimumSpan() throws Exception {
        openClip(45000);
        // One pixel expressed in µs. Pixel rounding can shift a drag by up to this amount.
        long step = Math.round(1 / editor.getPixelPerMicrosecond());

        drag(2, px(5000000));
        assertTrue(Math.abs(trimmedClip().getTrimIn() - 5000000) <= step);
        assertEquals("00:25", durationLabel());
        assertEquals(px(trimmedClip().getTrimIn()), span.getLeft());
        assertEquals(3, engine().getStreamingEngineState());

        // Dragging the out handle left by the whole width stops at exactly in + 10 s.
        drag(span.getWidth() - 2, -editor.getWidth());
        assertEquals(trimmedClip().getTrimIn() + 10000000, trimmedClip().getTrimOut());
        assertEquals("00:10", durationLabel());
    }

    @Test
    public void confirmPreviewsTheTrimmedClipAtTheSameRect() throws Exception {
        openClip(45000);
        drag(2, px(5000000));
        long trimIn = trimmedClip().getTrimIn();

        tap(clipView, R.id.confirmText);

        assertEquals(1, webView.getChildCount());
        View preview = webView.getChildAt(0);
        assertAtRect(preview);
        NvsVideoClip clip = timelineIn(preview, R.id.videoPreview).getVideoTrackByIndex(0).getClipByIndex(0);
        // The out point stays at the default 30 s, because only the in handle was moved.
        assertEquals(Arrays.asList(trimIn, 30000000L), Arrays.asList(clip.getTrimIn(), clip.getTrimOut()));
        assertEquals(3, engine().getStreamingEngineState());
        assertEquals(Arrays.asList("showEdit", "showPreview", "confirmClick"), events);

        tap(preview, R.id.previewBack);
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        // Back from this preview emits both close events and closes the engine, because no capture
        // screen is open.
        assertEquals(Arrays.asList("closeEdit", "closePreview"), events.subList(3, 5));
    }

    @Test
    public void clipBackAndCloseClipViewLeaveTheTrimScreen() throws Exception {
        openClip(45000);
        tap(clipView, R.id.clipBack);
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        assertEquals(Arrays.asList("showEdit", "closeEdit"), events);

        openClip(45000);
        call("closeClipView", "{}");
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
        // closeClipView alone emits closeEdit and closePreview, matching the earlier back path.
        assertEquals(Arrays.asList("closeEdit", "closePreview"), events.subList(3, 5));
    }

    @Test
    public void openPreviewViewJoinsTheFilesUnderTrimmedMusic() throws Exception {
        String first = mp4("first", 2000);
        String second = mp4("second", 3000);

        // The missing file is skipped. 2 s + 3 s gives 5,000,000 µs of video. trimOut 4 limits the
        // music to 4,000,000 µs.
        List<JSONObject> results = call("openPreviewView", "{\"lstRecFiles\":[\"" + first + "\",\"/no/such.mp4\",\"" + second
                + "\"],\"defaultMusic\":\"" + mp4("music", 60000) + "\",\"trimOut\":4," + RECT + "}");

        assertTrue(results.get(0).getBoolean("status"));
        View preview = webView.getChildAt(0);
        assertAtRect(preview);
        NvsTimeline timeline = timelineIn(preview, R.id.videoPreview);
        NvsVideoTrack video = timeline.getVideoTrackByIndex(0);
        assertEquals(Arrays.asList(first, second), Arrays.asList(video.getClipByIndex(0).getFilePath(), video.getClipByIndex(1).getFilePath()));
        assertEquals(5000000, video.getDuration());
        assertEquals(4000000, timeline.getAudioTrackByIndex(0).getDuration());
        assertEquals(3, engine().getStreamingEngineState());
        assertTrue(call("setMusic", "{\"musicPath\":\"" + mp4("other", 60000) + "\"}").get(0).getBoolean("status"));

        tap(preview, R.id.previewBack);
        assertEquals(0, webView.getChildCount());
        assertNull(engine());
    }

    @Test
    public void closePreviewViewWithoutTheCaptureScreenClosesTheEngine() throws Exception {
        call("openPreviewView", "{\"lstRecFiles\":[\"" + mp4("first", 2000) + "\",\"" + mp4("second", 3000) + "\"]}");
        NvsVideoTrack video = timelineIn(webView.getChildAt(0), R.id.videoPreview).getVideoTrackByIndex(0);
        // With no music given, both video clips keep a volume gain of 1 on each channel.
        assertArrayEquals(new float[] {1, 1}, video.getClipByIndex(0).getVolumeGain(), 0);
        assertArrayEquals(new float[] {1, 1}, video.getClipByIndex(1).getVolumeGain(), 0);

        call("closePreviewView", "{}");

        assertEquals(0, webView.getChildCount());
        assertNull(engine());
    }

    @Test
    public void closePreviewViewReturnsToTheCaptureScreen() throws Exception {
        call("open", "{}");
        View screen = webView.getChildAt(0);
        call("openPreviewView", "{\"lstRecFiles\":[\"" + mp4("first", 2000) + "\"]}");
        // The preview hides the capture screen. Closing it must restore that screen, its live
        // window and streaming state 1.
        assertFalse(screen.getVisibility() == View.VISIBLE);

        call("closePreviewView", "{}");

        assertEquals(1, webView.getChildCount());
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.liveWindow).getVisibility());
        assertEquals(1, engine().getStreamingEngineState());
    }

    @Test
    public void previewBackAfterTheCaptureScreenClosedClosesTheEngine() throws Exception {
        call("open", "{}");
        call("close", "{}");
        call("openPreviewView", "{\"lstRecFiles\":[\"" + mp4("first", 2000) + "\"]}");

        tap(webView.getChildAt(0), R.id.previewBack);

        assertEquals(0, webView.getChildCount());
        assertNull(engine());
    }
}
