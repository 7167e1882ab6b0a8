/*
 * Runs a bridge module that records a video in pieces against a background song, previews the
 * pieces as one timeline, trims a single video file and compiles a timeline to a file.
 * jsmethod_open builds the recording screen: it creates the shared streaming context, connects the
 * camera preview, wires the buttons and prepares a MediaPlayer for the song. Each press of the
 * record button starts or stops one take; a 50 ms Timer advances recordedTime, and each stopped
 * take is kept in videoClips with the song window (ms) that played under it. The next step, or
 * jsmethod_openClipView and its confirm button, feeds initViewPreview, which builds mTimeline for
 * playback; jsmethod_generateVideo compiles that same mTimeline. UI events reach the script
 * through the context stored by jsmethod_addEventListener, and the close paths stop and close the
 * shared context, so any later use has to initialise it again.
 */
package com.dorrobex.meisheVideo;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.meisheVideo.widget.ClipWindow;
import com.dorrobex.meisheVideo.widget.RecordButton;
import com.dorrobex.meisheVideo.widget.timelineeditor.NvsTimelineEditor;
import com.dorrobex.meisheVideo.widget.timelineeditor.NvsTimelineTimeSpan;
import com.meicam.sdk.NvsAudioClip;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsMultiThumbnailSequenceView;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import helloworld.android.com.meishevideo.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the capture device callback in jsmethod_open and openPreviewView; every callback
 * method of that interface is empty here, so camera events cause no action.
 */
public class MeisheVideoModule extends UZModule implements NvsStreamingContext.CaptureDeviceCallback {



    public static String TAG = "Debug";
    /**
     * The one streaming context used for capture, preview and compiling. It is created by init in
     * jsmethod_open, jsmethod_openClipView, openPreviewView and initViewPreview. It is set to null
     * after NvsStreamingContext.close() in clean, closePreview, closeClipView and the preview back
     * paths.
     */
    private NvsStreamingContext mStreamingContext;
    private NvsLiveWindow mLiveWindow;
    /**
     * Camera index passed to startCapturePreview; the switch button flips it between 0 and 1, and
     * clean and closePreview reset it to 0.
     */
    private int currentDeviceIndex = 0;
    private boolean mCaptureDeviceFrontFacing;//是否是前置摄像头
    /**
     * Plays the song during each take and pauses when the take stops, so its position keeps pace
     * with recordedTime.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Takes in the order they were recorded. Delete removes the last one, and initViewPreview and
     * addMusic walk the list in order.
     */
    private ArrayList<VideoClip> videoClips = new ArrayList<VideoClip>();
    private File captureDir;
    /**
     * Resolved path of the current song. It is set by jsmethod_open and replaced by
     * jsmethod_setMusic.
     */
    private String musicPath;
    /**
     * The take being recorded. It is created only after startRecording succeeds and is appended to
     * videoClips when that take stops.
     */
    private VideoClip currentClip;
    private Timer timer;
    /**
     * Total recorded milliseconds over all kept takes. It is reset to 0 by back, jsmethod_close,
     * onClean and deleting the last take, and rewound to the last take's end by any other delete.
     */
    private long recordedTime = 0;
    /**
     * Set to true before a delete seeks the player, and cleared in onSeekComplete.
     */
    private boolean isSeeking = false;
    /**
     * Recording cap in whole seconds, from timeMax with a default of 30; it is compared against
     * recordedTime after multiplying by 1000.
     */
    private int mTotalTime;
    private ViewGroup container;
    private TextView recordTimeLabel;
    private TextView tipsTxt;
    private RecordButton recordBtn;
    private ImageView backBtn;
    /**
     * Context of the jsmethod_open call. It is kept so the timeMin parameter can be read whenever
     * the progress colour or the next-step check needs it.
     */
    private UZModuleContext cbContext;
    private ImageView deleteBtn;
    private ImageView chooseMusicBtn;
    private ImageView cameraSwitchBtn;
    private ImageView chooseVideoBtn;
    private TextView nextStepTxt;
    /**
     * Preview timeline built by initViewPreview or openPreviewView; jsmethod_generateVideo and
     * jsmethod_setMusic work on it.
     */
    private NvsTimeline mTimeline;
    private NvsVideoTrack mVideoTrack;
    private NvsAudioTrack mAudioTrack;
    private View videoPreview;
    private View newVideoPreview;
    private NvsVideoClip mVideoClip;
    /**
     * Listener context from jsmethod_addEventListener; the eventType overload of callback does
     * nothing while it is null.
     */
    private UZModuleContext allCallback;
    private View clipView;



    //裁剪预览
    private NvsTimeline clipTimeLine;
    /**
     * Timeline and track of the trim screen, separate from mTimeline; they hold exactly the one
     * file opened by jsmethod_openClipView.
     */
    private NvsVideoTrack clipVideoTrack;
    private NvsTimelineEditor mTimelineEditor;
    private TextView clipDurationText;
    /**
     * Trim range in microseconds, so 30 * 1000000 is 30 s. The time span listeners update it, and
     * the confirm button passes it to initViewPreview.
     */
    private long mClipTrimIn = 0L;
    private long mClipTrimOut = 30*1000000L;
    private NvsTimelineTimeSpan timelineTimeSpan;
    /**
     * Placement saved by jsmethod_openClipView so initViewPreview can insert the preview on its
     * own when no recording container exists.
     */
    private Position clipPosition;

    public MeisheVideoModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads the placement: without a rect the view is 300 x 300 at 0,0, but with a rect any
     * missing key becomes 0, because optInt without a default returns 0.
     */
    public void jsmethod_open(final UZModuleContext moduleContext){
        this.cbContext = moduleContext;

        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed");

        int x = 0;
        int y = 0;
        int w = 300;
        int h = 300;
        JSONObject positionObj = moduleContext.optJSONObject("rect");
        if (positionObj!=null){
            x = positionObj.optInt("x");
            y = positionObj.optInt("y");
            w = positionObj.optInt("w");
            h = positionObj.optInt("h");
        }

       // The context is initialised and given this callback before the live window is connected,
       // because the connect call and the camera calls below use it.
       mStreamingContext = NvsStreamingContext.init((Activity) context(),null);
       mStreamingContext.setCaptureDeviceCallback(this);
        Log.i(TAG,"mStreamingContext hashcode : "+mStreamingContext.hashCode());

        //录制界面
        container = (ViewGroup) View.inflate(context(), R.layout.module_meishevideo_recordview_layout,null);
        mLiveWindow  = container.findViewById(R.id.liveWindow);
        mStreamingContext.connectCapturePreviewWithLiveWindow(mLiveWindow);


        // If the capture directory can neither be found nor created, the rest of setup is skipped:
        // no view is inserted and no showShoot event is sent.
        captureDir = new File(Environment.getExternalStorageDirectory(), "meisheVideo" + File.separator + "videos");
        if (!captureDir.exists() && !captureDir.mkdirs()) {
            Log.e(TAG, "Failed to make DouYin directory");
        }else{
            musicPath = moduleContext.makeRealPath(moduleContext.optString("defaultMusic"));
            // Order matters: initRecordButton and initSomeButtons must bind the views before
            // findCamera enables or disables cameraSwitchBtn.
            initRecordButton(container);
            initSomeButtons(musicPath);
            findCamera();
            startCapturePreview(false);
            initMediaPlayer(musicPath);
            // Read after the buttons are wired, but before any take can start, so the timer and
            // the progress maths use the caller's cap.
            mTotalTime  = moduleContext.optInt("timeMax",30);

            //添加视图
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
            params.leftMargin = x;
            params.topMargin = y;
            insertViewToCurWindow(container,params,fixedOn,fixed);

            // Sent only when a listener was registered before open, since callback ignores a null
            // context.
            callback(allCallback,"showShoot");
        }

    }

    /**
     * Formats the current time down to the second as 14 digits, so two takes started in the same
     * second share a base name.
     */
    private String getTimeStamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Binds the recording screen's controls. It runs again from jsmethod_setMusic while the
     * container exists, so that the next-step listener captures the new musicPath argument.
     */
    public void initSomeButtons(final String musicPath){
        backBtn = container.findViewById(R.id.back);
        deleteBtn = container.findViewById(R.id.deleteBtn);
        nextStepTxt = container.findViewById(R.id.nextStep);
        chooseMusicBtn = container.findViewById(R.id.musicChooseBtn);
        cameraSwitchBtn = container.findViewById(R.id.cameraSwitchBtn);
        chooseVideoBtn = container.findViewById(R.id.chooseBtn);

        chooseVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback(allCallback,"chooseVideo");
            }
        });

        // Dropping the take list does not delete the recorded files; clean then removes the screen
        // and closes the shared context.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoClips.clear();
                recordedTime = 0;
                clean();
                callback(allCallback,"closeShoot");
            }
        });


        chooseMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback(allCallback,"chooseMusic");
            }
        });

        tipsTxt = container.findViewById(R.id.tipsTxt);
        recordTimeLabel = container.findViewById(R.id.recordTimeLabel);



        // Flips between camera 0 and camera 1. force is true because the engine is already
        // previewing, and without it startCapturePreview would return at state 1 and keep the old
        // camera.
        cameraSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mCaptureDeviceFrontFacing){
                    currentDeviceIndex = 1;
                    mCaptureDeviceFrontFacing = true;
                }else{
                    currentDeviceIndex = 0;
                    mCaptureDeviceFrontFacing = false;
                }
                startCapturePreview(true);
            }
        });

        // Deletes the file and entry of the last take, then rewinds the time and the song to where
        // the remaining takes end, so the next take continues the song from that point.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(videoClips.size()!=0){
                    File temp = new File(videoClips.get(videoClips.size() - 1).videoPath);
                    temp.delete();
                    videoClips.remove(videoClips.size()-1);
                    // With no takes left, the screen returns to its first state: tip text, zero
                    // progress, song at 0, music and camera buttons shown.
                    if (videoClips.size()==0){
                        tipsTxt.setText("单击拍摄");
                        isSeeking = true;
                        recordedTime = 0;
                        mMediaPlayer.seekTo(0);
                        recordBtn.setProgress(0);
                        chooseMusicBtn.setVisibility(View.VISIBLE);
                        cameraSwitchBtn.setVisibility(View.VISIBLE);
                        deleteBtn.setVisibility(View.GONE);
                        nextStepTxt.setVisibility(View.GONE);
                        updateTimeLabel();
                    }else{
                        isSeeking = true;
                        VideoClip lastClip = videoClips.get(videoClips.size() - 1);
                        recordedTime = lastClip.audioEndTime;
                        if(null != mMediaPlayer){
                            // MediaPlayer.seekTo takes milliseconds, the same unit as
                            // audioEndTime. For example, a take that ended at 12000 ms seeks the
                            // song to 12 s.
                            mMediaPlayer.seekTo((int)(lastClip.audioEndTime));
                        }
                        // Progress in percent from ms and a cap in seconds. Example: recordedTime
                        // 15000 with mTotalTime 30 gives 15000 / 30000 × 100 = 50.
                        int p = (int)(recordedTime/(mTotalTime*1000f)*100);
                        recordBtn.setProgress(p);
                        updateTimeLabel();
                        // timeMin is in whole seconds and recordedTime/1000 is truncated. Example:
                        // 2999 ms counts as 2 s.
                        if((recordedTime/1000) < cbContext.optInt("timeMin")){
                            recordBtn.setProgressColor(0xFFB29164);
                        }else {
                            recordBtn.setProgressColor(Color.GREEN);
                        }
                    }
                }
            }
        });


        nextStepTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Moves on only when the whole recorded seconds reach timeMin. With timeMin 5,
                // 4999 ms gives 4 and nothing happens; with no timeMin, optInt gives 0 and any
                // length passes.
                if((recordedTime/1000) >= cbContext.optInt("timeMin")){
                    // isClip is false, so the preview is built from videoClips; position is read
                    // by initViewPreview only when container is null.
                    initViewPreview(musicPath,false,null,null,0,0);
                    callback(allCallback,"nextStep");
                }

            }
        });
    }

    /**
     * Starts a new Timer with no delay and a 50 ms period, so the first tick adds 50 ms at once.
     * The ticks run off the main thread, which is why the label and colour updates are posted to
     * the main looper.
     */
    public void initTimer(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each 50 ms tick adds 50, so recordedTime tracks elapsed recording time in ms only
                // as closely as the Timer keeps its period. A 30 s cap is reached after 600 ticks.
                recordedTime+=50;
                if(null != mMediaPlayer){
                    int p = (int)(recordedTime/(mTotalTime*1000f)*100);
                    recordBtn.setProgress(p);
                    updateTimeLabel();
                    // At the cap the timer stops itself and pauses the song, then clicks the
                    // still-selected record button on the main thread. That click runs the stop
                    // branch, which saves the take. For example, with mTotalTime 30 this happens
                    // when recordedTime reaches 30000.
                    if(recordedTime >= (mTotalTime*1000)){
                        timer.cancel();
                        mMediaPlayer.pause();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                recordBtn.performClick();
                                recordTimeLabel.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // Posted on every tick, whether or not a player exists, so the ring colour
                // switches as soon as timeMin seconds are reached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if((recordedTime/1000) < cbContext.optInt("timeMin")){
                            recordBtn.setProgressColor(0xFFB29164);
                        }else{
                            recordBtn.setProgressColor(Color.GREEN);
                        }
                    }
                });
            }
        },0,50);
    }

    /**
     * Shows the seconds with one decimal; 15230 ms becomes 15.23 and shows as "15.2s".
     */
    public void updateTimeLabel(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recordTimeLabel.setText(time2Str(recordedTime/1000f));
            }
        });

    }

    public void initRecordButton(final View container){
        // The button's selected state stands for "recording". The first branch stops a take and
        // the second starts one.
        recordBtn = container.findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Selection is cleared before the engine check, so if the engine is not recording,
                // the button returns to idle and no take is saved.
                if(view.isSelected()){
                    view.setSelected(false);
                    int state = getCurrentEngineState();
                    // 2: 录制中
                    if (state != 2)
                        return;

                    mStreamingContext.stopRecording();
                    if (mMediaPlayer != null){
                        mMediaPlayer.pause();
                    }
                    // The take's song window ends where recording stopped, in ms, which is also
                    // where the paused song stands.
                    currentClip.audioEndTime = recordedTime;
                    videoClips.add(currentClip);
                    if(null != timer){
                        timer.cancel();
                        timer = null;
                    }
                    backBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setVisibility(View.VISIBLE);
                    nextStepTxt.setVisibility(View.VISIBLE);
                    chooseVideoBtn.setVisibility(View.VISIBLE);
                    tipsTxt.setText("点击继续");
                    recordTimeLabel.setVisibility(View.VISIBLE);
                    if((recordedTime/1000) < cbContext.optInt("timeMin")){
                        ((RecordButton) view).setProgressColor(0xFFB29164);
                    }else {
                        ((RecordButton) view).setProgressColor(Color.GREEN);
                    }

                }else{
                    // No new take once the cap is used up; for example, with 30000 ms recorded and
                    // a 30 s cap, the press does nothing.
                    if(recordedTime >= (mTotalTime*1000)){
                        return;
                    }
                    view.setSelected(true);
                    // If the name already exists, the loop after this line adds _1, _2 and so on
                    // until a free name is found.
                    String videoPath = getTimeStamp() + ".mp4";
                    File videoFilePathName = new File(captureDir, videoPath);
                    // File names only resolve to the second, so a start within the same second as
                    // the previous one gets a numbered name and keeps that clip's file.
                    for (int n = 1; videoFilePathName.exists(); n++)
                        videoFilePathName = new File(captureDir, videoPath.replace(".mp4", "_" + n + ".mp4"));
                    Hashtable<String, Object> lowLatencyRecordingOptions = new Hashtable<>();
                    lowLatencyRecordingOptions.put("gopsize", 5);
                    boolean bret = mStreamingContext.startRecording(videoFilePathName.getAbsolutePath(),
                            0, lowLatencyRecordingOptions);
                    // Only a successful start creates the take, starts the song and the timer, and
                    // sends startRecord.
                    if (bret){
                        currentClip = new VideoClip();
                        currentClip.videoPath = videoFilePathName.getAbsolutePath();
                        if (mMediaPlayer != null){
                            mMediaPlayer.start();
                        }
                        // The song resumes from where it paused, so the take's window starts at
                        // the current recordedTime; a second take after a 7000 ms first one covers
                        // the song from 7000 ms on.
                        currentClip.audioStartTime  =recordedTime;
                        initTimer();
                        tipsTxt.setText("点击暂停");
                        backBtn.setVisibility(View.GONE);
                        chooseMusicBtn.setVisibility(View.GONE);
                        cameraSwitchBtn.setVisibility(View.GONE);
                        chooseVideoBtn.setVisibility(View.GONE);
                        recordTimeLabel.setVisibility(View.VISIBLE);
                        deleteBtn.setVisibility(View.GONE);
                        nextStepTxt.setVisibility(View.GONE);

                        callback(allCallback,"startRecord");
                    }
                }
            }
        });
    }

    /**
     * Closes the shared context and releases the player. It also resets to camera index 0 with the
     * front-facing flag cleared.
     */
    public void clean(){
        // videoPreview is dropped too, since it was added inside the container when the preview
        // came from the recording screen.
        removeViewFromCurWindow(container);
        container = null;
        videoPreview = null;
        mLiveWindow = null;
        if(null != mStreamingContext){
            mStreamingContext.stop();
        }
        if(null != timer){
            timer.cancel();
            timer = null;
        }
        NvsStreamingContext.close();
        mStreamingContext = null;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
        currentDeviceIndex = 0;
        mCaptureDeviceFrontFacing = false;
    }

    /**
     * Sends {"eventType": eventType} to the listener; when the JSON cannot be built, the error is
     * printed and nothing is sent.
     */
    public void callback(UZModuleContext moduleContext,String eventType){
        if (moduleContext!=null){
            JSONObject ret = new JSONObject();
            try {
                ret.put("eventType",eventType);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends {"status", "msg"}; it is used for generateVideo errors and does nothing when the
     * context is null.
     */
    public void callback(UZModuleContext moduleContext,boolean status,String msg){
        if (moduleContext!=null){
            JSONObject ret = new JSONObject();
            try {
                ret.put("status",status);
                ret.put("msg",msg);
                moduleContext.success(ret,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Host cleanup hook; it zeroes the recorded time and then runs the same teardown as the back
     * button.
     */
    @Override
    protected void onClean() {
        recordedTime = 0;
        clean();
    }

    /**
     * Replaces any earlier player. With an empty path, no source is set and the player is never
     * prepared. An IOException from setDataSource or prepare is only printed.
     */
    public void initMediaPlayer(String musicPath){
        if (mMediaPlayer != null){
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });

        // After any seek, the progress ring is redrawn from recordedTime and isSeeking is cleared.
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                int p = (int)(recordedTime/(mTotalTime*1000f)*100);
                recordBtn.setProgress(p);
                isSeeking = false;
            }
        });

        try {
            if (!TextUtils.isEmpty(musicPath)) {
                mMediaPlayer.setDataSource(musicPath);
                mMediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the preview screen and builds mTimeline. With isClip false, it uses every recorded
     * take plus song pieces. With isClip true, it uses clippedVideoPath trimmed to trimIn..trimOut
     * in microseconds, with no background song.
     */
    public void initViewPreview(final String musicPath, final boolean isClip, final Position position, final String clippedVideoPath, final long trimIn, final long trimOut){

        Log.i(TAG,"trimOut : "+trimOut);
        // The preview view is made once and then reused. Without a recording container, it goes
        // into the window at position; otherwise it fills the container.
        if(videoPreview == null){
            videoPreview = View.inflate(context(),R.layout.module_meishevideo_preview_layout,null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (container == null){
                RelativeLayout.LayoutParams reParams  = new RelativeLayout.LayoutParams(position.w, position.h);
                reParams.leftMargin = position.x;
                reParams.topMargin = position.y;
                insertViewToCurWindow(videoPreview,reParams,position.fixedOn,position.fixed);
            }else{
                container.addView(videoPreview,params);
            }
        }


        if (allCallback!=null) {
            callback(allCallback, "showPreview");
        }

        videoPreview.setVisibility(View.VISIBLE);


        NvsLiveWindow previewWindow = videoPreview.findViewById(R.id.videoPreview);
        previewWindow.setFillMode(1);

        if (mLiveWindow!=null){
            mLiveWindow.setVisibility(View.GONE);
        }
        // The trim screen's confirm closes the context before calling here, so it is initialised
        // again before getInstance is read.
        if (mStreamingContext == null){
            NvsStreamingContext.init((Activity) context(),null);
        }
        mStreamingContext = NvsStreamingContext.getInstance();
        Log.i(TAG,"mStreamingContext hashcode : "+mStreamingContext.hashCode());
        if (null == mStreamingContext){
            Log.e(TAG,"m_streamingContext is null!");
            return;
        }

        // In recording mode with no takes, the empty preview stays visible but no timeline is
        // built.
        if(videoClips.size()==0&&!isClip){
            return;
        }
        // Preview timeline: 540 x 960 with square pixels, 25 fps, 44.1 kHz stereo.
        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        videoEditRes.imageWidth = 540;
        videoEditRes.imageHeight = 960;
        videoEditRes.imagePAR = new NvsRational(1, 1);

        NvsRational videoFps = new NvsRational(25, 1);
        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 44100;
        audioEditRes.channelCount = 2;

        mTimeline  = mStreamingContext.createTimeline(videoEditRes,videoFps,audioEditRes);
        if (null == mTimeline)
            return;

        ImageView previewBack = videoPreview.findViewById(R.id.previewBack);
        // From the recording screen, the back button hides the preview, drops the timeline and
        // restarts the camera preview. In clip mode, closePreview tears down the preview and
        // context, and closeEdit is sent before closePreview.
        previewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLiveWindow!=null){
                    videoPreview.setVisibility(View.GONE);
                    mStreamingContext.stop();
                    mStreamingContext.removeTimeline(mTimeline);
                    mLiveWindow.setVisibility(View.VISIBLE);
                    startCapturePreview(false);
                }

                if (isClip) {
                    closePreview();
                }

                if (isClip&&(allCallback!=null)){
                    callback(allCallback,"closeEdit");
                    callback(allCallback,"closePreview");
                }else{
                    callback(allCallback,"closePreview");
                }
            }
        });
        final ImageView replayBtn = videoPreview.findViewById(R.id.replayBtn);
        replayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replayBtn.setVisibility(View.GONE);
                mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
            }
        });

        mStreamingContext.connectTimelineWithLiveWindow(mTimeline, previewWindow);
        mStreamingContext.setStreamingEngineCallback(new NvsStreamingContext.StreamingEngineCallback() {
            @Override
            public void onStreamingEngineStateChanged(int state) {

            }

            @Override
            public void onFirstVideoFramePresented(NvsTimeline nvsTimeline) {

            }
        });
        // Playback restarts from 0 at each end of file, so the preview loops until it is stopped.
        mStreamingContext.setPlaybackCallback(new NvsStreamingContext.PlaybackCallback() {
            @Override
            public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {
                Log.i(TAG,"onPlaybackPreloadingCompletion");
            }

            @Override
            public void onPlaybackStopped(NvsTimeline nvsTimeline) {

            }

            @Override
            public void onPlaybackEOF(NvsTimeline nvsTimeline) {
                mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
            }
        });

        mStreamingContext.setPlaybackCallback2(new NvsStreamingContext.PlaybackCallback2() {
            @Override
            public void onPlaybackTimelinePosition(NvsTimeline nvsTimeline, long timestamp) {

            }
        });

        mVideoTrack = mTimeline.appendVideoTrack();
        if (null == mVideoTrack){
            Log.e(TAG,"m_videoTrack is null!");
            return;
        }

        mAudioTrack = mTimeline.appendAudioTrack();


        if (null == mAudioTrack){
            Log.e(TAG,"m_audioTrack is null!");
            return;
        }


        // The track is new, so index 0 is the clip just appended, and both trim points in
        // microseconds apply to it.
        if (isClip){
            mVideoClip = mVideoTrack.appendClip(clippedVideoPath);
            NvsVideoClip clip = mVideoTrack.getClipByIndex(0);
            clip.changeTrimInPoint(trimIn,true);
            clip.changeTrimOutPoint(trimOut,true);
        }else{

            // Takes are appended in recording order. Each one's own sound is set to full gain only
            // when there is no song.
            for (int i = 0;i < videoClips.size(); i++){
                mVideoClip = mVideoTrack.appendClip(videoClips.get(i).videoPath);
                Log.i(TAG,"videoPath : "+videoClips.get(i).videoPath);
                if (null != mVideoClip){
                    mVideoClip.setPanAndScan(0,1);
                    mVideoClip.changeSpeed(1);
                    if(TextUtils.isEmpty(musicPath)){
                        mVideoClip.setVolumeGain(1,1);
                    }
                }

            }
        }
        // addMusic covers the recording mode; in clip mode its result is cleared just below.
        if(!TextUtils.isEmpty(musicPath)){
            addMusic(musicPath);
        }


        // Clip mode keeps no background audio, even when a song is set.
        if(isClip&&(mAudioTrack != null)){
            mAudioTrack.removeAllClips();
        }

        // Playback starts from 0 once every track is filled.
        mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);

    }


    /////////////////////////////NvsStreamingContext.CaptureDeviceCallback 相关方法///////////////////////////////////
    @Override
    public void onCaptureDeviceCapsReady(int captureDeviceIndex) {

    }

    @Override
    public void onCaptureDevicePreviewResolutionReady(int captureDeviceIndex) {

    }

    @Override
    public void onCaptureDevicePreviewStarted(int captureDeviceIndex) {

    }

    @Override
    public void onCaptureDeviceError(int captureDeviceIndex, int errorCode) {

    }

    @Override
    public void onCaptureDeviceStopped(int captureDeviceIndex) {

    }

    @Override
    public void onCaptureDeviceAutoFocusComplete(int captureDeviceIndex, boolean succeeded) {

    }

    @Override
    public void onCaptureRecordingFinished(int captureDeviceIndex) {

    }

    @Override
    public void onCaptureRecordingError(int captureDeviceIndex) {

    }

    ///////////////////////////////NvsStreamingContext.CaptureDeviceCallback 相关方法///////////////////////////////////



    public void findCamera(){
        // With more than one camera, the switch stays enabled. With exactly one, it is disabled,
        // and index 0 is kept if that camera faces back. With none, nothing changes.
        if(mStreamingContext.getCaptureDeviceCount() > 1){
            cameraSwitchBtn.setEnabled(true);
        }else{
            if(mStreamingContext.getCaptureDeviceCount() == 1){
                cameraSwitchBtn.setEnabled(false);
                if(mStreamingContext.isCaptureDeviceBackFacing(0)){
                    currentDeviceIndex = 0;
                }
            }
        }
    }



    private int getCurrentEngineState()
    {
        return mStreamingContext.getStreamingEngineState();
    }

    private boolean startCapturePreview(boolean force)
    {
        // Returns true without restarting when the engine is already in the preview state and
        // force is false; otherwise it returns whether the SDK started the preview.
        int streamingEngineState = getCurrentEngineState();
        // 1: 采集预览状态
        if (!force && streamingEngineState == 1)
            return true;

        int captureFlags = 4;
        int resolutionGrade = 1;
        if (!mStreamingContext.startCapturePreview(currentDeviceIndex, resolutionGrade, captureFlags, null))
            return false;
        return true;
    }

    private void addMusic(String musicPath){
        // A new audio track has a duration of 0, so this runs once per timeline. Each take adds
        // the part of the song that played under it, in the same order. For example, windows
        // 0–7000 ms and 7000–12000 ms become trims 0–7,000,000 and 7,000,000–12,000,000 µs. A null
        // clip is only logged.
        if (mAudioTrack.getDuration() < mVideoTrack.getDuration()){
            for (int i = 0;i< videoClips.size();i++){
                VideoClip curClip = videoClips.get(i);
                NvsAudioClip clip = mAudioTrack.appendClip(musicPath,curClip.audioStartTime*1000,curClip.audioEndTime*1000);
                if (clip == null){
                    Log.d(TAG,"audo clip is null");
                }
            }
        }
    }

    /**
     * Switches the song: it rebuilds the player and, while the recording screen exists, the
     * buttons, so later takes and the next step use the new path.
     */
    public void jsmethod_setMusic(UZModuleContext moduleContext){
        musicPath = moduleContext.optString("musicPath");
        musicPath = moduleContext.makeRealPath(musicPath);

        // trimIn and trimOut are in seconds and are multiplied by 1000000 below, so 5 and 20 keep
        // the song from 5,000,000 to 20,000,000 µs; the defaults are 0 and 30 s.
        long trimIn = moduleContext.optInt("trimIn",0);
        long trimOut = moduleContext.optInt("trimOut",30);

        initMediaPlayer(musicPath);
        if (container != null){
            initSomeButtons(musicPath);
        }

        // If a preview is showing, its audio track is replaced by this one trimmed song and
        // playback restarts from 0; either way the reply is status true.
        if (mAudioTrack!=null){
            mAudioTrack.removeAllClips();
            NvsAudioClip audioClip = mAudioTrack.appendClip(musicPath);
            audioClip.changeTrimInPoint(trimIn * 1000000,true);
            audioClip.changeTrimOutPoint(trimOut * 1000000,true);
            callback(moduleContext,true);
            mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
            return;
        }

        callback(moduleContext,true);
    }

    /**
     * Sends {"status": status} to the given context.
     */
    public void callback(UZModuleContext moduleContext,boolean status){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",status);
            moduleContext.success(ret,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Volumes are read as integers, and a missing key gives 0. The song gain goes on the audio
     * track, and the takes' own sound goes on the video track; the reply is false until a preview
     * has built both tracks.
     */
    public void jsmethod_setVolumn(UZModuleContext moduleContext){
        int BGMVolume = moduleContext.optInt("BGMVolume");
        int originalSoundVolume = moduleContext.optInt("originalSoundVolume");
        if (mAudioTrack!=null&&(mVideoTrack!=null)){
            mAudioTrack.setVolumeGain(BGMVolume,BGMVolume);
            mVideoTrack.setVolumeGain(originalSoundVolume,originalSoundVolume);
            callback(moduleContext,true);
        }else{
            callback(moduleContext,false);
        }

    }


    /**
     * Compiles the current preview timeline to savePath. An empty path is refused, and missing
     * parent folders are created.
     */
    public void jsmethod_generateVideo(final UZModuleContext moduleContext){
        String savePath = moduleContext.optString("savePath");
        savePath = moduleContext.makeRealPath(savePath);

        if (TextUtils.isEmpty(savePath)){
            callback(moduleContext,false,"路径不合法");
            return;
        }

        File saveFile = new File(savePath);
        if(saveFile != null&&!saveFile.getParentFile().exists()){
            saveFile.getParentFile().mkdirs();
        }

        int resolution = moduleContext.optInt("resolution",720);
        String bitrateGrade = moduleContext.optString("bitrateGrade","high");


        // 0: 360P, 1: 480P, 2: 720P, 3: 1080P
        int videoResolution = 2;
        // Sizes other than 360, 480, 720 and 1080 keep grade 2, so 540 compiles as 720P; bitrate
        // names other than high, medium and low keep the high grade.
        switch (resolution){
            case 360:
                videoResolution = 0;
                break;
            case 480:
                videoResolution = 1;
                break;
            case 720:
                videoResolution = 2;
                break;
            case 1080:
                videoResolution = 3;
                break;
            default:break;
        }

        // 0: 低, 1: 中, 2: 高
        int videoBitrateGrade = 2;
        switch (bitrateGrade){
            case "high":
                videoBitrateGrade = 2;
                break;
            case "medium":
                videoBitrateGrade = 1;
                break;
            case "low":
                videoBitrateGrade = 0;
                break;
            default:break;
        }

        // Fails without a preview timeline or with a zero-length one. After a compile starts,
        // finishing restarts the looping preview and reports true, while failing reports false
        // with a message.
        if (mTimeline==null){
            callback(moduleContext,false,"需要在预览页面生成视频");
        }else
            if (mTimeline!=null&&(mTimeline.getDuration() <= 0)){
            callback(moduleContext,false,"没有视频片段");
        }else{
            if (!mStreamingContext.compileTimeline(mTimeline,0,mTimeline.getDuration(),savePath, videoResolution,videoBitrateGrade,0)){
                callback(moduleContext,false,"视频生成失败");
                return;
            }
            mStreamingContext.setCompileCallback(new NvsStreamingContext.CompileCallback() {
                @Override
                public void onCompileProgress(NvsTimeline nvsTimeline, int progress) {

                }

                @Override
                public void onCompileFinished(NvsTimeline nvsTimeline) {
                    mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
                    callback(moduleContext,true);
                }

                @Override
                public void onCompileFailed(NvsTimeline nvsTimeline) {
                    callback(moduleContext,false,"视频生成失败");
                }
            });

        }
    }

    public void jsmethod_close(UZModuleContext moduleContext){
        // The timer and player are stopped only when both exist, meaning a take is running. The
        // remaining state is cleared either way before clean and the closeShoot event.
        if ((null != mMediaPlayer)&&(null != timer)){
            timer.cancel();
            mMediaPlayer.stop();
        }
        recordedTime = 0;
        videoClips.clear();
        clean();
        callback(allCallback,"closeShoot");
    }


    /**
     * Opens the trim screen for one file on a newly initialised context; the placement is saved in
     * clipPosition for the preview that confirm opens.
     */
    public void jsmethod_openClipView(final UZModuleContext moduleContext){
        mStreamingContext = NvsStreamingContext.init((Activity) context(),null);

        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed");

        int x = 0;
        int y = 0;
        int w = 300;
        int h = 300;
        JSONObject positionObj = moduleContext.optJSONObject("rect");
        if (positionObj!=null){
            x = positionObj.optInt("x");
            y = positionObj.optInt("y");
            w = positionObj.optInt("w");
            h = positionObj.optInt("h");
        }

        clipPosition  = new Position();
        clipPosition.x = x;
        clipPosition.y = y;
        clipPosition.w = w;
        clipPosition.h = h;
        clipPosition.fixed = fixed;
        clipPosition.fixedOn = fixedOn;

        clipView = View.inflate(context(), R.layout.module_meishevideo_clipview_layout,null);


        ClipWindow clipWindow = clipView.findViewById(R.id.clipEdit_liveWindow);
        mTimelineEditor = clipView.findViewById(R.id.timelineEditor);
        clipDurationText = clipView.findViewById(R.id.clipDurationText);
        ImageView backBtn = clipView.findViewById(R.id.clipBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeClipView();
                callback(allCallback,"closeEdit");
            }
        });


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,h);
        params.leftMargin = x;
        params.topMargin = y;
        // Resolved once and captured by the confirm listener, which previews this same file.
        final String path = moduleContext.makeRealPath(moduleContext.optString("path"));

        TextView confirmTxt = clipView.findViewById(R.id.confirmText);
        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closeClipView closes the context and removes the views first; initViewPreview
                // then initialises the context again and plays the chosen range from mClipTrimIn
                // to mClipTrimOut.
                closeClipView();
                initViewPreview(musicPath,true,clipPosition,path,mClipTrimIn,mClipTrimOut);
                callback(allCallback,"confirmClick");
            }
        });

        // Order matters: the timeline must hold the clip before the thumbnails read clip 0 and the
        // time span reads the duration, and the seek to 0 shows the first frame.
        createTimeline(path,clipWindow);
        initSequenceView(path);
        addTimeSpan();
        seekTimeline(0,0);

        insertViewToCurWindow(clipView,params,fixedOn,fixed);


        callback(allCallback,"showEdit");

    }

    public void jsmethod_addEventListener(final UZModuleContext moduleContext){
        // Stores the listener that every later eventType callback uses; a later call replaces it.
        allCallback = moduleContext;
    }

    /**
     * Placement of an inserted view: margins x and y, size w by h, and the fixedOn and fixed
     * values passed to insertViewToCurWindow.
     */
    public static class Position{
        public int x;
        public int y;
        public int w;
        public int h;
        public String fixedOn;
        public boolean fixed;
    }


    public void closePreview(){
        // Removes the preview, stops and closes the shared context, and resets the camera index;
        // the next open has to initialise everything again.
        removeViewFromCurWindow(videoPreview);
        videoPreview = null;
        if(null != mStreamingContext){
            mStreamingContext.stop();
            NvsStreamingContext.close();
            mStreamingContext = null;
        }
        currentDeviceIndex = 0;
    }

    private void createTimeline(String path, NvsLiveWindow liveWindow)
    {
        // Trim timeline: 1280 x 720, 25 fps, 48 kHz stereo, holding only the file at path.
        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        videoEditRes.imageWidth = 1280;
        videoEditRes.imageHeight = 720;
        videoEditRes.imagePAR = new NvsRational(1, 1);

        NvsRational videoFps = new NvsRational(25, 1);
        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 48000;
        audioEditRes.channelCount = 2;
        clipTimeLine = mStreamingContext.createTimeline(videoEditRes, videoFps, audioEditRes);

        mStreamingContext.connectTimelineWithLiveWindow(clipTimeLine, liveWindow);

        mStreamingContext.setPlaybackCallback(new NvsStreamingContext.PlaybackCallback() {
            @Override
            public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {

            }

            @Override
            public void onPlaybackStopped(NvsTimeline nvsTimeline) {

            }

            @Override
            public void onPlaybackEOF(NvsTimeline nvsTimeline) {

            }
        });

        mStreamingContext.setPlaybackCallback2(new NvsStreamingContext.PlaybackCallback2() {
            @Override
            public void onPlaybackTimelinePosition(NvsTimeline nvsTimeline, long timestamp) {

            }
        });

        clipVideoTrack = clipTimeLine.appendVideoTrack();
        clipVideoTrack.appendClip(path);
    }

    private void initSequenceView(String mediaPath){
        ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc> infoDescArray =
                new ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc>();
        // The one thumbnail sequence copies clip 0's trim and timeline points, and the editor is
        // sized to the whole timeline duration.
        NvsClip curClip = clipVideoTrack.getClipByIndex(0);
        NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc infoDesc = new NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc();
        infoDesc.mediaFilePath = mediaPath;
        infoDesc.trimIn = curClip.getTrimIn();
        infoDesc.trimOut = curClip.getTrimOut();
        infoDesc.inPoint = curClip.getInPoint();
        infoDesc.outPoint = curClip.getOutPoint();
        infoDesc.stillImageHint = false;
        infoDescArray.add(infoDesc);

        mTimelineEditor.initTimelineEditor(infoDescArray, clipTimeLine.getDuration());
    }

    /**
     * Seeks clipTimeLine to timestamp in microseconds; seekShowMode is 0 for the first frame and 2
     * while dragging.
     */
    private void seekTimeline(long timestamp, int seekShowMode)
    {
        mStreamingContext.seekTimeline(clipTimeLine, timestamp, 1, seekShowMode);
    }


    private void addTimeSpan()
    {
        // The starting span covers the first 30 s, or the whole video if it is shorter; a 12 s
        // video gives 0 to 12,000,000 µs.
        long trimOutDuration = 30 * 1000000L;
        if (clipTimeLine.getDuration() < 30 * 1000000L)
        {
            trimOutDuration = clipTimeLine.getDuration();
        }

        updateTrimDuration(0, trimOutDuration);
        timelineTimeSpan = mTimelineEditor.addTimeSpan(0, trimOutDuration);
        // For a video under 10 s, the smallest span is set to its full length, so the span cannot
        // be dragged shorter.
        if (clipTimeLine.getDuration() < 10 * 1000000L)
        {
            timelineTimeSpan.setMinDraggedTimeSpanDuration(clipTimeLine.getDuration());
        }
        // Trim-in drag: stores the new start, relabels, seeks to it, reapplies both trim points to
        // the clip and restarts looping playback.
        timelineTimeSpan.setOnChangeListener(new NvsTimelineTimeSpan.OnTrimInChangeListener() {
            @Override
            public void onChange(long timeStamp, boolean isDragEnd) {
                mClipTrimIn = timeStamp;
                updateTrimDuration(mClipTrimIn, mClipTrimOut);
                seekTimeline(timeStamp, 2);
                NvsVideoTrack videoTrack = clipTimeLine.getVideoTrackByIndex(0);
                NvsVideoClip clip = videoTrack.getClipByIndex(0);
                clip.changeTrimInPoint(mClipTrimIn, true);
                clip.changeTrimOutPoint(mClipTrimOut, true);
                mStreamingContext.playbackTimeline(clipTimeLine,0,-1,1,true,0);
            }
        });
        // Trim-out drag does the same for the end, but seeks 1 µs before the new end so the shown
        // frame is inside the range.
        timelineTimeSpan.setOnChangeListener(new NvsTimelineTimeSpan.OnTrimOutChangeListener() {
            @Override
            public void onChange(long timeStamp, boolean isDragEnd) {
                mClipTrimOut = timeStamp;
                updateTrimDuration(mClipTrimIn, mClipTrimOut);
                seekTimeline((timeStamp - 1), 2);
                NvsVideoTrack videoTrack = clipTimeLine.getVideoTrackByIndex(0);
                NvsVideoClip clip = videoTrack.getClipByIndex(0);
                clip.changeTrimInPoint(mClipTrimIn, true);
                clip.changeTrimOutPoint(mClipTrimOut, true);
                mStreamingContext.playbackTimeline(clipTimeLine,0,-1,1,true,0);
            }
        });
    }


    private void updateTrimDuration(long trimInDuration, long trimOutDuration)
    {
        // The label shows the span length. A span under 10 s shows "00:10" instead, unless the
        // whole video is under 10 s, in which case it shows the video length. For example, 7.2 s
        // of a 60 s video shows "00:10", and any span of an 8 s video shows "00:08".
        long duration = trimOutDuration - trimInDuration;
        clipDurationText.setText(formatTimeStrWithUs(duration));

        if (duration / 1000000 < 10)
        {
            clipDurationText.setText("00:10");
        }

        if (clipTimeLine.getDuration() < 10 * 1000000)
        {
            clipDurationText.setText(formatTimeStrWithUs(clipTimeLine.getDuration()));
        }
    }

    //根据微秒返回时间字符串
    private String formatTimeStrWithUs(long us) {
        // Rounds to the nearest second: 12,600,000 µs gives 13 and shows "00:13". Hours appear
        // only when they are above 0, so 3,725,000,000 µs shows "01:02:05".
        int second = (int) (us / 1E06 + 0.5);
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String timeStr = null;
        if (hh > 0)
            timeStr = String.format("%02d:%02d:%02d", hh, mm, ss);
        else
            timeStr = String.format("%02d:%02d", mm, ss);
        return timeStr;
    }

    public static String time2Str(float time){
        // Seconds with one decimal and an s suffix; 2.45f shows about "2.5s".
        return String.format("%.1fs", time);
    }


    public static String unitFormat(int i) {
        // Pads 0 to 9 to two digits; 7 gives "07", while 12 and -3 stay "12" and "-3".
        String retStr;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    public void jsmethod_closeClipView(final UZModuleContext moduleContext){
        // Closes the trim screen and any preview, then sends closeEdit and closePreview when a
        // listener exists.
        closeClipView();
        if (allCallback!=null){
            callback(allCallback,"closeEdit");
            callback(allCallback,"closePreview");
        }
    }

    public void closeClipView(){
        // Also removes a preview opened from this trim screen, then stops and closes the shared
        // context.
        removeViewFromCurWindow(clipView);
        if (videoPreview!=null){
            removeViewFromCurWindow(videoPreview);
            videoPreview = null;
        }

        clipView = null;
        if (mStreamingContext!=null){
            mStreamingContext.stop();
            NvsStreamingContext.close();
            mStreamingContext = null;
        }

    }


    public void jsmethod_flashOn(UZModuleContext moduleContext){
        // Does nothing when no context is open, for example after a close.
        if (mStreamingContext!=null){
            mStreamingContext.toggleFlash(true);
        }

    }

    public void jsmethod_flashOff(UZModuleContext moduleContext){
        if (mStreamingContext!=null){
            mStreamingContext.toggleFlash(false);
        }
    }



    /**
     * Previews a given list of files with the song from 0 for trimOut seconds. An existing preview
     * view is reused; otherwise a new one is inserted at position and the recording container is
     * hidden.
     */
    public void openPreviewView(String musicPath,ArrayList<String> videoClipPaths,Position position,long trimOut){

        if (mStreamingContext == null){
            mStreamingContext = NvsStreamingContext.init((Activity) context(),null);
            mStreamingContext.setCaptureDeviceCallback(this);
        }

        if (mLiveWindow!=null){
            mLiveWindow.setVisibility(View.GONE);
        }

        if (videoPreview!=null){
            newVideoPreview = videoPreview;
        }else{
            newVideoPreview = View.inflate(context(),R.layout.module_meishevideo_preview_layout,null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(position.w, position.h);
            params.leftMargin = position.x;
            params.topMargin = position.y;
            insertViewToCurWindow(newVideoPreview,params,position.fixedOn,position.fixed);
            if (container != null){
                container.setVisibility(View.GONE);
            }

        }
        newVideoPreview.setVisibility(View.VISIBLE);

        NvsLiveWindow previewWindow = newVideoPreview.findViewById(R.id.videoPreview);
        previewWindow.setFillMode(1);


        // With no paths, the empty preview stays shown and no timeline is built.
        if(videoClipPaths.size()==0){
            return;
        }

        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        videoEditRes.imageWidth = 540;
        videoEditRes.imageHeight = 960;
        videoEditRes.imagePAR = new NvsRational(1, 1);

        NvsRational videoFps = new NvsRational(25, 1);
        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 44100;
        audioEditRes.channelCount = 2;

        mTimeline  = mStreamingContext.createTimeline(videoEditRes,videoFps,audioEditRes);
        if (null == mTimeline)
            return;

        ImageView previewBack = newVideoPreview.findViewById(R.id.previewBack);
        previewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the recording screen and its preview present, the preview is hidden and the
                // camera preview restarts. Otherwise the new view is removed and the engine
                // stopped, and then either the camera screen is shown again or, with no camera
                // screen, the context is closed.
                if (mLiveWindow!=null&& (videoPreview!=null)){
                    videoPreview.setVisibility(View.GONE);
                    mStreamingContext.stop();
                    mStreamingContext.removeTimeline(mTimeline);
                    mLiveWindow.setVisibility(View.VISIBLE);
                    startCapturePreview(false);
                }else{
                    removeViewFromCurWindow(newVideoPreview);
                    newVideoPreview = null;
                    if(null != mStreamingContext){
                        mStreamingContext.stop();
                    }
                    if (mLiveWindow!=null){
                        mLiveWindow.setVisibility(View.VISIBLE);
                        container.setVisibility(View.VISIBLE);
                        startCapturePreview(false);

                    }else{
                        NvsStreamingContext.close();
                        mStreamingContext = null;
                    }

                }
            }
        });
        final ImageView replayBtn = newVideoPreview.findViewById(R.id.replayBtn);
        replayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replayBtn.setVisibility(View.GONE);
                mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
            }
        });

        mStreamingContext.connectTimelineWithLiveWindow(mTimeline, previewWindow);
        mStreamingContext.setStreamingEngineCallback(new NvsStreamingContext.StreamingEngineCallback() {
            @Override
            public void onStreamingEngineStateChanged(int state) {

            }

            @Override
            public void onFirstVideoFramePresented(NvsTimeline nvsTimeline) {

            }
        });
        mStreamingContext.setPlaybackCallback(new NvsStreamingContext.PlaybackCallback() {
            @Override
            public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {
                Log.i(TAG,"onPlaybackPreloadingCompletion");
            }

            @Override
            public void onPlaybackStopped(NvsTimeline nvsTimeline) {

            }

            @Override
            public void onPlaybackEOF(NvsTimeline nvsTimeline) {
                mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
            }
        });

        mStreamingContext.setPlaybackCallback2(new NvsStreamingContext.PlaybackCallback2() {
            @Override
            public void onPlaybackTimelinePosition(NvsTimeline nvsTimeline, long timestamp) {

            }
        });

        mVideoTrack = mTimeline.appendVideoTrack();
        if (null == mVideoTrack){
            Log.e(TAG,"m_videoTrack is null!");
            return;
        }

        mAudioTrack = mTimeline.appendAudioTrack();


        if (null == mAudioTrack){
            Log.e(TAG,"m_audioTrack is null!");
            return;
        }


            // Files are appended in list order.
            for (int i = 0;i < videoClipPaths.size(); i++){
                mVideoClip = mVideoTrack.appendClip(videoClipPaths.get(i));
                if (null != mVideoClip){
                    mVideoClip.setPanAndScan(0,1);
                    mVideoClip.changeSpeed(1);
                    // Each clip's original sound is muted under music and kept without it.
                    mVideoClip.setVolumeGain(0,0);
                    if(TextUtils.isEmpty(musicPath)){
                        mVideoClip.setVolumeGain(1,1);
                    }
                }
            }

        if(!TextUtils.isEmpty(musicPath)){

            // The song plays from its start for trimOut seconds; 15 keeps 0 to 15,000,000 µs.
            mAudioTrack.appendClip(musicPath,0,trimOut*1000000);
        }


        mStreamingContext.playbackTimeline(mTimeline,0,-1,1,true,0);
    }

    /**
     * Unlike the other open calls, fixedOn and fixed are read from inside rect here; without a
     * rect the view is 300 x 300 at 0,0 with fixed true.
     */
    public void jsmethod_openPreviewView(UZModuleContext moduleContext){

        String musicPath = moduleContext.optString("defaultMusic");
        musicPath = moduleContext.makeRealPath(musicPath);

        JSONObject positionObj = moduleContext.optJSONObject("rect");
        Position position = new Position();
        if (positionObj!=null){
            position.x = positionObj.optInt("x",0);
            position.y = positionObj.optInt("y",0);
            position.w = positionObj.optInt("w",300);
            position.h = positionObj.optInt("h",300);
            position.fixedOn = positionObj.optString("fixedOn");
            position.fixed = positionObj.optBoolean("fixed",true);
        }else{
            position.x = 0;
            position.y = 0;
            position.w = 300;
            position.h = 300;
            position.fixed = true;
        }

        ArrayList<String> videoPaths = new ArrayList<>();
        // lstRecFiles paths are resolved one by one and kept in order.
        JSONArray lstRecFilesArr = moduleContext.optJSONArray("lstRecFiles");
        for (int i = 0;i < lstRecFilesArr.length();i++){
            videoPaths.add(moduleContext.makeRealPath(lstRecFilesArr.optString(i)));
        }

        // trimOut is in seconds and becomes the music length in openPreviewView.
        long trimOut = moduleContext.optInt("trimOut");
        openPreviewView(musicPath,videoPaths,position,trimOut);

        // Replies status true once openPreviewView returns, including when it built no timeline.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
            moduleContext.success(ret,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_closePreviewView(final UZModuleContext moduleContext){
        // Same two cases as the preview back button in openPreviewView, called from script instead
        // of a tap.
        if (mLiveWindow!=null&& (videoPreview!=null)){
            videoPreview.setVisibility(View.GONE);
            mStreamingContext.stop();
            mStreamingContext.removeTimeline(mTimeline);
            mLiveWindow.setVisibility(View.VISIBLE);
            startCapturePreview(false);
        }else{
            removeViewFromCurWindow(newVideoPreview);
            newVideoPreview = null;
            if(null != mStreamingContext){
                mStreamingContext.stop();
            }
            if (mLiveWindow!=null){
                mLiveWindow.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                startCapturePreview(false);

            }else{
                NvsStreamingContext.close();
                mStreamingContext = null;
            }

        }
    }
}
