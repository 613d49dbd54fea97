/*
 * Runs a camera preview and segmented recording on its own OpenGL render thread. start launches
 * run, which creates the EGL window surface and the camera layer, wakes the waiting caller, and
 * then loops. For each available camera frame the loop composites background layers, the camera
 * image, foreground layers and a view texture onto the display surface, can read back a snapshot,
 * and repeats the same composite into the current CameraRecorder while recording is on. Other
 * threads change state only through flags, pending fields and layer queues that the loop picks up
 * on a later pass. Each pause hands the finished recorder to a helper thread that stores a
 * segment; stopRecordAsync later joins the segments, mixes in the audio layers and reports one
 * output path.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.ViewGroup;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 分段拍摄的Camera Layer Runnable.
 */
public class LSOSegmentCameraRunnable extends LSOCameraRunnableCallback implements Runnable {
    /**
     * Monitor used by awaitSignal and signal to pass the result of setup from the render thread
     * back to the caller of start.
     */
    private final Object signalLock = new Object();
    private int surfaceWidth; //CameraView显示的宽度
    private int surfaceHeight;
    /**
     * Set true by signal and reset by awaitSignal before each wait.
     */
    private volatile boolean signaled = false;
    
    private EglWindowSurface windowSurface;
    private EglCore eglCore;
    private boolean frontCamera = true;//前置
    /**
     * Holds from a successful setup in run until cancel, release, finalize, a failed layer check
     * or the end of run; the render loop runs only while it is true.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Result returned by start: false until the EGL window surface is created and the camera layer
     * is initialized.
     */
    private boolean started = false;
    private int previewWidth;
    private int previewHeight;
    private Context context;
    /**
     * Must be set through setDisplaySurface before start, because run wraps it in the Surface that
     * becomes the EGL window.
     */
    private SurfaceTexture displaySurfaceTexture;//实际显示的surfacetexture

    /**
     * Audio layers that play during recording and are mixed into the final file by
     * createAudioMixer; AudioLayersTask releases them after the loop ends.
     */
    List<LSOCamAudioLayer> audioLayers=new ArrayList<LSOCamAudioLayer>();
    
    private LayerManager foregroundGroup;
    private LayerManager backgroundGroup;

    /**
     * Set by setSurface once the pending values are stored, and cleared by applyPendingSurface
     * after they are applied; while it is set, further setSurface calls are ignored.
     */
    private AtomicBoolean surfaceChangePending = new AtomicBoolean(false);
    private AtomicBoolean surfaceSwitching = new AtomicBoolean(false);
    private int pendingWidth;
    private int pendingHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;
    private SurfaceTexture pendingSurfaceTexture;
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Drawing gate: the loop draws a frame only while this is true, and changeCamera turns it off
     * while the camera is switched.
     */
    private AtomicBoolean renderEnabled=new AtomicBoolean(false);

    //支持多段录制
    AtomicBoolean recording;
    /**
     * Finished segments in recording order; RecordThread appends under recordLock,
     * deleteLastRecord removes the newest one, and StopRecordTask joins them all.
     */
    List<LSORecordFile> recordFiles=new ArrayList<LSORecordFile>();
    /**
     * Guards RecordThread's read of threadRecorder, its joint update of recordedDurationUs and
     * recordFiles, and the clear in RecordFilesTask.
     */
    Object recordLock = new Object();
    /**
     * Set by stopRecordAsync only when a segment is active or still pending; RecordThread clears
     * it once a stopped recorder is finished, and StopRecordTask waits for that.
     */
    boolean stopping; // 是否正在停止拍摄中. 此过程用线程去stop
    /**
     * Non-null while a StopRecordTask runs; pauseRecord and stopRecordAsync return at once during
     * that time, and startRecord waits up to 2 s for it.
     */
    Thread stopThread = null;
    /**
     * Non-null while a RecordThread is stopping a recorder; the render loop starts no second one
     * until this is cleared in that thread's finally block.
     */
    Thread recordThread = null;
    CameraRecorder threadRecorder; //用来处理stop的

    /**
     * Sum of the durations of the segments in recordFiles; deleteLastRecord rebuilds it and
     * startRecord resets it when the list is empty.
     */
    long recordedDurationUs; //已经录制完成的时间戳.
    /**
     * Timestamp of the segment being recorded, taken from the recorder's drawFrame; set back to 0
     * once that segment is stored.
     */
    long currentRecordUs; //当前正在录制的时间戳.
    /**
     * Limit on finished plus current recording time; with the default Long.MAX_VALUE the limit
     * check in the loop does not stop recording in practice.
     */
    private long maxDurationUs = Long.MAX_VALUE;

    private boolean micMuted;
    /**
     * Recorder for the current segment: startRecord creates it, the render loop feeds it, and the
     * loop hands it to RecordThread once recording turns false.
     */
    private CameraRecorder recorder = null;

    /**
     * Most recently added audio layer, and the only one removeAudio removes.
     */
    private LSOCamAudioLayer audioLayer;
    private SurfaceRenderer viewLayer;
    private ForegroundVideoLayer foregroundVideoLayer = null;
    private BitmapCamLayer foregroundImageLayer = null;
    private LSOCamLayer backgroundLayer = null;

    private CameraPreviewLayer2 cameraLayer; //相机层
    /**
     * Stays -1 until the first getElapsedUs call stores the start time.
     */
    private long elapsedStartUs = -1;

    private FrameBuffer3 snapshotBuffer = null; //拍照拿数据
    private PixelReader pictureReader = null;
    /**
     * Set by takePictureAsync; the render loop keeps capturing frames until a readback returns
     * pixels, then clears it.
     */
    private AtomicBoolean pictureRequested = new AtomicBoolean(false); //是否需要拍照

    /**
     * Width and height are the preview (composition) size; the display surface size comes
     * separately through setDisplaySurface or setSurface.
     */
    public LSOSegmentCameraRunnable(Context mcontext, int width, int height) {
        frontCamera = true;
        recording = new AtomicBoolean(false);
        this.micMuted = false;
        recordedDurationUs = 0;
        stopping = false;
        currentRecordUs = 0;

        this.context = mcontext; 
        this.previewWidth = width;
        this.previewHeight = height;
        this.foregroundGroup = new LayerManager();
        this.backgroundGroup = new LayerManager();

        // TimeUtil.context is assigned through the class name, so the context is shared by every
        // instance.
        TimeUtil.context = context;  // 为CameraUtil类 设置context
    }

    /**
     * Read only when run builds the camera layer, so it must be set before start; later switches
     * go through changeCamera.
     */
    public void setFrontCamera(boolean isFront) {
        this.frontCamera = isFront;
    }
    
    /**
     * Values of 0 or less are ignored and the previous limit stays. run reads the limit when it
     * sets the layer group timestamps, and each layer reads it when added, so layers set up
     * earlier keep the old value; the recording check reads it on every frame.
     */
    public void setRecordDurationUs(long maxDurationUs) {
        if (maxDurationUs > 0) {
            this.maxDurationUs = maxDurationUs;
        }
    }
    
    /**
     * Gives the first display target and its size; run wraps this texture in the EGL window
     * surface, so call this before start. It also drops any pending surface change flag.
     */
    public void setDisplaySurface(SurfaceTexture surface, int surfaceW, int surfaceH) {
        this.displaySurfaceTexture = surface;
        this.surfaceWidth = surfaceW;
        this.surfaceHeight = surfaceH;
        
        surfaceChangePending.set(false);
    }

    /**
     * Starts the render thread only when it is not already running, then blocks in awaitSignal for
     * up to 3 s; the result is whatever started holds when the wait ends.
     */
    public boolean start() {
        if (!running.get()) {
            new Thread(this).start();
            awaitSignal();
        }
        return started;
    }

    /**
     * Queues a new display target and preview size, which applyPendingSurface applies before the
     * next drawn frame. The call is ignored while an earlier change is pending, before the thread
     * runs, for a null surface, for any size of 0 or less, and when every value equals the current
     * one.
     */
    public void setSurface(int previewWidth, int previewHeight, SurfaceTexture surface, int surfaceWidth, int surfaceHeight) {
        if (surfaceChangePending.get() || !running.get() || surface == null || previewWidth <= 0 || previewHeight <= 0
                || surfaceWidth <= 0 || surfaceHeight <= 0) {
        	
        	LSOLog.d(" switchCompSurface method not work" +
        	" " +
        	" is Running is:" +running.get());
            return;
        } else {
            //all value is same.
        	if(previewWidth == this.previewWidth && previewHeight == this.previewHeight && surfaceWidth==this.surfaceWidth 
        			&& surfaceHeight == this.surfaceHeight && surface==this.displaySurfaceTexture){
        		LSOLog.d("all value is same  switchCompSurface method not work ");
        		return;
        	}
        	
            // The pending values are written before the flag is set; setting the AtomicBoolean
            // publishes them to the render thread, which reads the flag first.
            pendingSurfaceTexture = surface;
            pendingWidth = previewWidth;
            pendingHeight = previewHeight;
            pendingSurfaceWidth = surfaceWidth;
            pendingSurfaceHeight = surfaceHeight;
            
            surfaceSwitching.set(true);
            surfaceChangePending.set(true);
            LSOLog.d("switchCompSurface work . " +
        	"newSurface != this.surface is: " +(pendingSurfaceTexture != displaySurfaceTexture) );
        }
    }
    
    /**
     * Activity 暂停时调用.
     */
	public void onActivityPaused(boolean paused) {
		// Passes the same flag to both layer groups through setLayersActive.
		this.paused.set(paused);
		backgroundGroup.setLayersActive(paused);
		foregroundGroup.setLayersActive(paused);
	}
	/**
	 * 渲染线程是否正常运行
	 */
    public boolean isRunning() {
    	return running.get();
    }
    
    /**
     * Body of the render thread. A setup failure wakes the caller with started false. After setup
     * it wakes the caller, loops until running clears, then releases layers, GL objects and the
     * surface, and wakes any waiter again in finally.
     */
    @Override
    public void run() {
        try {
            eglCore = new EglCore(1);
            windowSurface = new EglWindowSurface(eglCore, new Surface(displaySurfaceTexture));
            started = windowSurface.create();
            // When the window surface cannot be created, the EGL core is released and the thread
            // ends after waking start, which then returns false.
            if (!started) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                signal();
                return;
            }
            
            windowSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlViewport.apply();
            GlUtils.clearColor(0, 0, 0, 1);

            /* 启动相机层 */
            cameraLayer = new CameraPreviewLayer2(context, previewWidth, previewHeight, frontCamera);
            // The camera layer gets both sizes: the preview size for the composition and the
            // surface size for the view.
            cameraLayer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
            cameraLayer.initLayer();
            
            started=true;
            running.set(true);
            
            viewLayer = new SurfaceRenderer(surfaceWidth,surfaceHeight);
            viewLayer.setup();
            
            // start returns from here, before LayerShader and the layer groups are set up.
            signal();

            LayerShader.init();
            /** 初始化背景层 */
            backgroundGroup.setTimestamp(maxDurationUs);
            /** 初始化前景层 */
            foregroundGroup.setTimestamp(maxDurationUs);
            
            // From here on, changeCamera can toggle this flag to hold drawing.
            renderEnabled.set(true);
            while (running.get()) {
                if (cameraLayer!=null) {
                    // Without a new camera frame, or while renderEnabled is false, nothing is
                    // drawn on this pass; pending layer changes below are still applied.
                    if(cameraLayer.isFrameAvailable() && renderEnabled.get()){
                        // A queued surface switch is applied here on the GL thread before the
                        // frame is drawn; a failed switch throws into the catch block and ends the
                        // loop.
                        applyPendingSurface();

                        if (windowSurface != null) {
                            // The window surface is made current on every frame because the
                            // recorder's start below makes the encoder surface current instead.
                            windowSurface.makeCurrent();
                            //draw background layers.
                            backgroundGroup.updateLayers(getElapsedUs());
                            // First pass: each group is updated to the elapsed time and started,
                            // and the camera layer draws its frame, before anything is composited.
                            backgroundGroup.startLayers();

                            //draw camera layers 1
                            cameraLayer.drawLayer();

                            if(viewLayer!=null){
                            	viewLayer.updateTexture();
                            }
                            //draw foreground layers.
                            foregroundGroup.updateLayers(getElapsedUs());
                            foregroundGroup.startLayers();

                            //draw camera layers 2.
                            GlViewport.set(surfaceWidth, surfaceHeight);
                            // Viewport and clear colour are set again at display size before the
                            // composite pass.
                            GlViewport.apply();
                            GlUtils.clearColor(0, 0, 0, 1);

                            //draw camera layers 3.
                            if (!LayerShader.isLayerValid(0,0,0,   0, 1)) {
                            	// When the LayerShader check fails, the code is reported and
                            	// running is cleared, so the loop ends after this pass and cleanup
                            	// runs.
                            	notifyCode(1204);
                            	cancel();
                                running.set(false);
                            } else {
                                // Composite order is background, camera output, foreground, then
                                // the view texture.
                                backgroundGroup.suspendLayers();
                                cameraLayer.renderOutput();
                                foregroundGroup.suspendLayers();
                                if(viewLayer!=null){
                                	viewLayer.drawTexture();
                                }
                                //end the camera draw;
                                LayerShader.flushLayers();
                                
                                // The presentation time comes from a fresh getElapsedUs call, so
                                // it can differ slightly from the time given to the layer updates.
                                windowSurface.setPresentationTime(getElapsedUs());
                                windowSurface.swapBuffers();
                                
                                //拍照时截取一帧画面
                                if (pictureRequested.get()) {
                                    // If the aligned preview has fewer than 1280*1632 = 2,088,960
                                    // pixels, a fixed 1088x1920 buffer is used instead: aligned
                                    // 720x1280 (921,600 pixels) becomes 1088x1920, while 1088x1920
                                    // itself (exactly 2,088,960) keeps its size because the test
                                    // is strict.
                                    int w = TimeUtil.alignTo16(previewWidth);
                                    int h = TimeUtil.alignTo16(previewHeight);
                                    if(w*h < 1280*1632){
                                        w=1088;
                                        h=1920;
                                    }
                                    // The frame buffer and reader are created on the first
                                    // captured frame and kept across frames until a readback
                                    // succeeds.
                                    if (snapshotBuffer == null) {
                                        snapshotBuffer = new FrameBuffer3(w, h);
                                    }
                                    // Only the foreground layers are drawn again into the snapshot
                                    // buffer, between a LayerShader check and a flush.
                                    snapshotBuffer.bind();
                                    LayerShader.isLayerValid(0,0,0,       0, 7);
                                    foregroundGroup.reloadLayers();
                                    LayerShader.flushLayers();
                                    
                                    if (pictureReader == null) {
                                        pictureReader = new PixelReader(w, h);
                                        LSOLog.d("take picture out  size is :"+w +" x "+h);
                                    }
                                    pictureReader.mapBuffer();
                                    ByteBuffer pixel = pictureReader.mapBuffer();
                                    // A non-null buffer completes the request: the frame goes to
                                    // the listener through sendFrame, the reader is dropped and
                                    // the request is cleared. Otherwise the request stays and the
                                    // next frame tries again.
                                    if(pixel!=null){
                                    	sendFrame(w, h, pixel);
                                    	pictureReader=null;
                                    	pictureRequested.set(false);
                                    }
                                    snapshotBuffer.unbind();

                                    // The buffer is released only when the request is done, so a
                                    // retry reuses it.
                                    if (!pictureRequested.get()) {
                                        snapshotBuffer.release();
                                        snapshotBuffer = null;
                                    }
                                }
                            }
                        }

                        //draw record
                        if (recording.get()) {
                            // start makes the recorder's surface current and drawFrame encodes
                            // the frame. The same layer draws as the on-screen pass are repeated
                            // here, in the same order, so the recorded frame matches the preview.
                            if (recorder != null && recorder.start(eglCore)) {
                                backgroundGroup.suspendLayers();
                                cameraLayer.renderOutput();
                                foregroundGroup.suspendLayers();
                                if(viewLayer!=null){
                                	viewLayer.drawTexture();
                                }
                                // With recordedDurationUs at 8,000,000 and maxDurationUs at
                                // 10,000,000, recording stops on the first frame whose timestamp
                                // reaches 2,000,000, and that frame is still reported through
                                // setProgress.
                                currentRecordUs = recorder.drawFrame(); //得到录制数据的时间戳
                                if ((recordedDurationUs + currentRecordUs) >= maxDurationUs) { //已经录制的时间戳+当前录制的时间戳>=最大时长
                                    recording.set(false); //停止录制
                                }
                                //回调录制进度
                                setProgress(currentRecordUs, recordedDurationUs+currentRecordUs);
                            }
                        } else {
                            // Reached once recording is false, whether through pauseRecord,
                            // stopRecordAsync or the duration limit; the encoder is stopped off
                            // the render thread so the preview keeps drawing.
                            if (recorder != null) {
                                //在单独的线程中停止编码器.
                                final CameraRecorder oldRecorder = recorder;
                                // Only one stop thread runs at a time. If one is still busy, this
                                // recorder is kept and handed over on a later pass.
                                if (recordThread == null) {
                                    threadRecorder = oldRecorder;
                                    recordThread = new Thread(new RecordThread());
                                    recordThread.start();
                                    recorder = null;
                                }
                            }
                        }
                    }
                }
                // 更新背景层的播放状态.
                backgroundGroup.applyPendingChanges();
                // 更新前景层的播放状态.
                foregroundGroup.applyPendingChanges();

                /** 画面较大时, 每帧sleep 10ms **/
                if(surfaceHeight * surfaceWidth > 2073600){
                	// Large surfaces add a 10 ms sleep to every pass: 1080x2160 (2,332,800 pixels)
                	// sleeps, while 1080x1920 (2,073,600 pixels) does not, since the test is
                	// strict.
                	TimeUtil.sleepMillis(10);
                }
            }
            
            //清空列表
            if (recordFiles != null) {
                // After the loop, clearing the segment list and releasing the audio layers run on
                // the TaskExecutor, not on this thread.
                TaskExecutor.getInstance().submit(new RecordFilesTask());
            }
            
            if (audioLayers != null) {
            	TaskExecutor.getInstance().submit(new AudioLayersTask());
			}

            // LayerShader is shut down before the groups and the camera layer are cleared; the GL
            // objects are released in finally.
            LayerShader.shutdown();
            
            running.set(false);
            backgroundGroup.clearAll();
            foregroundGroup.clearAll();
            cameraLayer.releaseResources();
            cameraLayer = null;
        } catch (Exception e) {
            // Wakes a start that is still waiting, so a setup exception does not hold it for the
            // full 3 s; code 1200 goes to the callback.
            signal();
            e.printStackTrace();
            notifyCode(1200);
            LSOLog.e("camera runnable is error!!!", e);
        } finally {
            // On a normal exit the camera layer was already released and nulled above, so this
            // branch runs only when an exception left it set.
            if (cameraLayer != null) {
                LayerShader.shutdown();
                cameraLayer.releaseResources();
            }
            if (viewLayer!=null) {
            	viewLayer.release();
            	viewLayer=null;
			}
        	
            if (snapshotBuffer != null) {
                snapshotBuffer.release();
                snapshotBuffer = null;
            }
            
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            
            // The display texture is dropped, so another start needs setDisplaySurface first.
            displaySurfaceTexture = null;

            cameraLayer = null;
            signal();
        }
    }

    public void setFilter(LanSongFilter filter) {
        if (cameraLayer != null) {
            cameraLayer.setFilter(filter);
        }
    }

    public void setBeautyLevel(float level) {
        if (cameraLayer != null) {
            cameraLayer.setBeautyLevel(level);
        }
    }

    /**
     * Returns the camera layer's getOutputTexture value, or 1 when no camera layer exists.
     */
    public int getZoom() {
        if (cameraLayer != null) {
            return cameraLayer.getOutputTexture();
        }
        return 1;
    }

    public void setZoom(int zoom) {
        if (cameraLayer != null) {
            cameraLayer.applyFilters(zoom);
        }
    }

    public void doFocus(int x, int y) {
        if (cameraLayer != null) {
            cameraLayer.setRendererSize(x, y);
        }
    }


    /**
     * Switches only when a camera layer exists, no recording is active and CameraLayer reports a
     * front camera. Drawing is held through renderEnabled and both groups get
     * setLayersActive(true) around switchCamera; afterwards both steps are reversed.
     */
    public void changeCamera() {
        if (cameraLayer != null && !isRecording() && CameraLayer.isSupportFrontCamera()) {
        	
            //暂停渲染循环
            renderEnabled.set(false);
            backgroundGroup.setLayersActive(true);
            foregroundGroup.setLayersActive(true);
            cameraLayer.switchCamera();
            
            renderEnabled.set(true);
            foregroundGroup.setLayersActive(false);
            backgroundGroup.setLayersActive(false);
        }
    }

    /**
     * Calls the camera layer's onPause; does nothing before the camera layer exists.
     */
    public void changeFlash() {
        if (cameraLayer != null) {
            cameraLayer.onPause();
        }
    }

    /**
     * 开始录像.
     */
    public void startRecord() {
        /** 当前录制状态为false && 已经录制的时长<最大允许的时长 **/
        if ((!recording.get() && recordedDurationUs < maxDurationUs)) {
            // A stop task from an earlier stopRecordAsync gets up to 2 s to finish before the
            // segment counters are read.
            if (stopThread != null) {
                try {
                    stopThread.join(2000);//等待结束录制的线程;,最大等2000ms
                    stopThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //如果当前所有的视频路径集合为空 ，将录制的时长赋值为0
            if (recordFiles.isEmpty()) {
                // With no stored segments the counters start at 0, so a session whose segments
                // were all deleted starts again at time 0.
                recordedDurationUs = 0;
                currentRecordUs = 0;
            }

            // Each audio layer resumes and seeks to the total recorded time, for example 6,000,000
            // µs after two stored 3 s segments with currentRecordUs at 0, so audio continues where
            // the last segment ended.
            for(LSOCamAudioLayer layer: audioLayers){
            	layer.setHeld(false);
            	layer.resumePlayback();
                layer.syncPlayback(recordedDurationUs+currentRecordUs); //设置音频的起始时间
			}


            // One recorder is created per segment; the render loop starts feeding it once the flag
            // below is set.
            recorder = new CameraRecorder(previewWidth, previewHeight, micMuted);//新建一个CameraRecorder编码器

            recording.set(true); //改变录制的状态
        } else {
        	LSOLog.d("startRecord error. recording is :" +recording.get() +" bigger then max:"+(recordedDurationUs >= maxDurationUs));
        }
    }

    /**
     * 是否正在录制
     *
     * @return true/false
     */
    public boolean isRecording() {
        // True only while the flag is set and a recorder exists; after pauseRecord it is false at
        // once, even while the render loop still holds the recorder.
        if(recording.get() && recorder!=null){
        	return true;
        }
        return false;
    }

    public void setMicMute(boolean mute) {
        micMuted = mute;
    }

    /**
     * Ignored while a stop task runs. Clearing the flag makes the render loop hand the current
     * recorder to RecordThread on its next drawn frame, which stores it as a segment.
     */
    public void pauseRecord() {
        if (stopThread != null) {
            return;
        }
            
        recording.set(false); //改变录制的状态,recording默认false,true为录制中..

        // 暂停音频
        for(LSOCamAudioLayer layer: audioLayers){
        	layer.pausePlayback();
		}
    }

    /**
     * Only one stop task runs at a time. If a segment is active or not yet handed off, stopping is
     * set and recording is paused, so the task waits for RecordThread to store it; otherwise the
     * task goes on at once with the segments already stored.
     */
    public void stopRecordAsync() {
        if (stopThread != null) {
            return;
        }
        
        if (recording.get() || recorder != null) {
            stopping = true; //正在停止
            pauseRecord();
        }
        
        if (stopThread == null) {
            stopThread = new Thread(new StopRecordTask());
            stopThread.start();
        }
    }

    /**
     * Allowed only with no active or pending recorder. Deletes the newest segment file, then
     * rebuilds recordedDurationUs from the rest: segments of 3 s, 2 s and 4 s leave 5,000,000 µs.
     * Returns false when refused or when no segment exists.
     */
    public boolean deleteLastRecord() {
        if (!recording.get() && recorder == null) {
            if (recordFiles.size() > 0) {
                FileUtils.deleteFile(recordFiles.get(recordFiles.size() - 1).path);
                recordFiles.remove(recordFiles.size() - 1);
                // recalc duration
                recordedDurationUs = 0; //删除后要把已经录制的真确计算下,重新赋值.
                if (recordFiles.size() > 0) {
                    for (LSORecordFile file : recordFiles) {
                        recordedDurationUs += file.durationUs;
                    }
                }
                currentRecordUs = 0;
                LSOLog.d("delete last record .segment size"+ recordFiles.size() + " duration is : " + recordedDurationUs);
                return true;
            }
        } else {
            LSOLog.e("deleteLastRecord error. is recording...");
        }
        return false;
    }

    public long getRecordDurationUs() {
        return recordedDurationUs;
    }

    /**
     * Returns a new list holding the segments, so changes to it do not reach the internal list;
     * returns null while a segment is active or pending.
     */
    public List<LSORecordFile> getRecordFiles() {
    	if(!recording.get() && recorder==null){
    		List<LSORecordFile> result = new ArrayList<LSORecordFile>();
    		result.addAll(recordFiles);
    		return result;
    	}else{
    		LSOLog.e("getRecordFiles error. is recording...");
    	}
    	return null;
    }

    
    /**
     * Audio can be added only before the first segment and while not recording. The source must
     * prepare and contain audio; the layer starts paused at composition time recordedDurationUs
     * with no loop end, and startRecord resumes it. Returns null on refusal or when the file is
     * unusable.
     */
    public LSOCamAudioLayer addAudio(String path,boolean isLoop){
    	if (isRecording()) {
			LSOLog.e("add audio layer error. is recording...");
			return null;
		} 

    	if (!recordFiles.isEmpty()) {
    		LSOLog.e("not support add audio after record video...");
    		return null;
		}
    	
    	MediaSource assetTrack = new MediaSource(path);
		if (assetTrack.prepare() && assetTrack.hasAudio()) {
			
			audioLayer = new LSOCamAudioLayer(assetTrack);
			audioLayer.setStartTimeOfComp(recordedDurationUs);
			audioLayer.pausePlayback();
	        audioLayer.setHeld(false);
	        audioLayer.setLoopEndUs(Long.MAX_VALUE);
	        audioLayers.add(audioLayer);
	        audioLayer.setLooping(isLoop);
		}else{
			LSOLog.e("addAudioLayer error.path is :" +path);
			return null;
		}
		return audioLayer;
    }
    
    /**
     * Removes only the layer from the latest addAudio call, and only while not recording.
     */
    public void removeAudio(){ 
		if (!isRecording() && 
				(audioLayer!=null && audioLayers.contains(audioLayer))) { 
			audioLayer.release();
			audioLayers.remove(audioLayer);
			audioLayer=null;
		}
    }
    
    /**
     * Binds the view layer when canDraw is true and unbinds it otherwise, then matches the layout
     * to the surface size, setting the params only when they differ.
     */
    public void setRelativeLayout(LSOCamRelativeLayout relativeLayout,boolean canDraw) {
        if (relativeLayout != null) {
        	if(canDraw){
        		relativeLayout.bindViewLayer(viewLayer);
        	}else{
        		relativeLayout.bindViewLayer(null);
        	}
        	
        	relativeLayout.invalidate();
            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            if (params.height != surfaceHeight || 
                    params.width != surfaceWidth) {
                params.height = surfaceHeight;
                params.width = surfaceWidth;
                relativeLayout.setLayoutParams(params);
            }
        }
    }
    
    public boolean isGreenMatting(){
    	if(cameraLayer!=null && cameraLayer.isGreenMatting()){
    		return true;
    	}
    	return false;
    }
    
    public void setGreenMatting(){
    	if(cameraLayer!=null){
    		cameraLayer.setGreenMatting();
    	}else{
    		LSOLog.e("setGreenMatting error. camera  layer is null");
    	}
    }
    public void cancelGreenMatting(){
    	if(cameraLayer!=null){
    		cameraLayer.cancelGreenMatting();
    	}
    }
    
    
    
    /**
     * Takes effect only while the render thread runs. Any earlier background layer is queued for
     * removal; a bitmap asset becomes a BitmapCamLayer and a video asset a MediaVideoLayerPlain,
     * sized to composition and view, crop-filled and ending at maxDurationUs. A null asset only
     * removes the current layer.
     */
    public void setBackGroundAsset(LSOAsset lsoAsset){
    	if (running.get()) {
    		 if (backgroundLayer != null) {
    			 backgroundGroup.queueRemove(backgroundLayer);
    			 backgroundLayer=null;
			}
    		
    		 if(lsoAsset!=null){
    			 
    			 if(lsoAsset.isBitmap()){
    				 backgroundLayer = new BitmapCamLayer(lsoAsset.bitmapAsset);
    			 }else if(lsoAsset.isVideo()){
    				 backgroundLayer = new MediaVideoLayerPlain(lsoAsset.videoAsset.media, 1.0f);
    			 }

    			 if (backgroundLayer!=null) {
    			 	try {
    					backgroundLayer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
    					backgroundLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
    					backgroundLayer.setEndTimeUs(maxDurationUs);
    					 backgroundGroup.addLayer(backgroundLayer);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
				}
    		 }
		}
    }
    
    /**
     * Takes effect only while running. Both the foreground image and video layers are removed
     * first, so at most one foreground layer is set; a bitmap asset is then added, and a null or
     * non-bitmap asset leaves the foreground empty.
     */
    public void setForeGroundBitmap(LSOAsset lsoAsset){
    	if (running.get()) {
  		  
  		  if (foregroundImageLayer!=null) {
  				foregroundGroup.queueRemove(foregroundImageLayer);
  				foregroundImageLayer=null;
			}
  		  
  		  if (foregroundVideoLayer!=null) {
			      foregroundGroup.queueRemove(foregroundVideoLayer);
				  foregroundVideoLayer=null;
			}
  		  
  		  if (lsoAsset!=null && lsoAsset.isBitmap()) {
  			try {
  				foregroundImageLayer = new BitmapCamLayer(lsoAsset.bitmapAsset);
  				foregroundImageLayer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
  				foregroundImageLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
  				foregroundImageLayer.setEndTimeUs(maxDurationUs);
  				foregroundGroup.addLayer(foregroundImageLayer);
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
		}  
  	    }
    }
    
    /**
     * The asset is built even when not running, where it only feeds the error log. A video layer
     * with the same logo path is kept as it is; otherwise the current video and image layers are
     * queued for removal and a new video layer is added with the same sizing and end time as the
     * other layers.
     */
    public void setForeGroundVideoPath(String logopath,String maskPath){
    	 
    	try {
    		LSOMvAsset2 mvAsset=new LSOMvAsset2(logopath, maskPath);
			if (running.get()) {
				  if (foregroundVideoLayer!=null) {
					  if (foregroundVideoLayer.getOriginalPath().equals(logopath)) {
						  LSOLog.d("setForeGroundVideoPath error. same path.");
						  return;
					  }else{
						  foregroundGroup.queueRemove(foregroundVideoLayer);
						  foregroundVideoLayer=null;
					  }
				  }
				  
				  if (foregroundImageLayer!=null) {
					foregroundGroup.queueRemove(foregroundImageLayer);
					foregroundImageLayer=null;
				  }
				  
				  foregroundVideoLayer = new ForegroundVideoLayer(mvAsset);
				  foregroundVideoLayer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
				  foregroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				  foregroundVideoLayer.setEndTimeUs(maxDurationUs);
				  
				  foregroundGroup.addLayer(foregroundVideoLayer);
			}else{
				LSOLog.e("setForeGroundVideoPath error!" +mvAsset.colorPath+" size:"+mvAsset.width+" x "+mvAsset.height);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LSOLog.e("setForeGroundVideoPath error!",e);
		}
   }
    
    public void removeBackGroundLayer(){
    	if (backgroundGroup!=null) {
    		backgroundGroup.requestClear();
		}
    }
    
    public void removeForeGroundLayer(){
    	if (foregroundGroup!=null) {
    		foregroundGroup.requestClear();
		}
    }

    /**
     * Runs on the render thread. When the pending texture differs from the current one, the old
     * window surface is released and a new one built on the same EGL core; on failure the core is
     * released as well and the exception ends the render loop. With the same texture only the
     * sizes change, and in both cases every layer is resized.
     */
    private void applyPendingSurface() throws Exception {
        if (surfaceChangePending.get() 
                && pendingSurfaceTexture != null && pendingSurfaceHeight > 0 && pendingSurfaceWidth > 0) {
                //pendingWidth ,pendingHeight,can is 0 ,because no preview.
            if (pendingSurfaceTexture != displaySurfaceTexture) {
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                windowSurface = new EglWindowSurface(eglCore, new Surface(pendingSurfaceTexture));
                if (!windowSurface.create()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception("LSOCameraRender build window surface error.");
                }
            }

            displaySurfaceTexture = pendingSurfaceTexture;
            previewWidth = pendingWidth;
            previewHeight = pendingHeight;
            surfaceWidth = pendingSurfaceWidth;
            surfaceHeight = pendingSurfaceHeight;
            
            
            // The new surface is made current and cleared to transparent black before any layer
            // draws at the new size.
            windowSurface.makeCurrent();
            GlViewport.set(this.surfaceWidth, this.surfaceHeight);
            GlUtils.clearColor(0,0,0,  0);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            // The layer lists are locked while the layers are given the new composition size,
            // because other threads add and remove layers.
            if (cameraLayer != null) {
                cameraLayer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
            }
            synchronized (backgroundGroup) {
            	for (LSOCamLayer layer : backgroundGroup.getLayers()) {
            		layer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
				}
			}
            synchronized (foregroundGroup) {
            	for (LSOCamLayer layer : foregroundGroup.getLayers()) {
            		layer.setCompAndViewSize(previewWidth, previewHeight, surfaceWidth, surfaceHeight);
				}
			}
            
            // The flag is cleared last, so setSurface accepts the next change only after this one
            // is fully applied.
            surfaceChangePending.set(false);
            surfaceSwitching.set(false);
        }
    }

    /**
     * A millisecond clock scaled to microseconds: the first call stores the start and returns 0,
     * and later calls return the difference, so 33 ms later gives 33,000.
     */
    private long getElapsedUs() {
        if (elapsedStartUs == -1) {
            elapsedStartUs = TimeUtil.nowMillis()*1000L;
            return 0;
        } else {
            return TimeUtil.nowMillis()*1000L - elapsedStartUs;
        }
    }

    /**
     * Ignored while a picture is pending, so the earlier listener stays; otherwise the listener is
     * stored before the flag, so the render loop finds it set.
     */
    public void takePictureAsync(OnTakePictureListener listener) {
        if (!pictureRequested.get()) {
            setOnTakePictureListener(listener);
            pictureRequested.set(true);
        }
    }

    /**
     *  最多等待3秒
     */
    final void awaitSignal() { 
    	// The wait ends on signal's notify or after 3000 ms; an interrupt is only logged.
    	this.signaled = false;
        synchronized (signalLock) {
            try {
                signalLock.wait(3000);
            } catch (InterruptedException e) {
                LSOLog.e("Camera Runnable wait out.", e);
            }
        }
    }
    /**
     *  唤醒上述的等待线程.
     */
	final void signal() {
        // Wakes one waiter on signalLock; run calls it after setup succeeds, when setup fails, and
        // in its finally block.
        synchronized (signalLock) { 
            signaled = true;
            signalLock.notify();
        }
	}

	/**
	 * Only clears running; the render loop leaves at its next check and run does all cleanup on
	 * its own thread.
	 */
	public void cancel() {
        // 停止渲染线程
        running.set(false);
    }
	
	@Override
	public void release() {
		cancel();
	}

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running.set(false);
    }

    /**
     * 把所有音频层加入混音器.
     */
    private AudioMixEncodePad createAudioMixer() {
        // Returns null when there are no audio layers. The mixer head starts at
        // recordedDurationUs; each layer is held and added as a segment from its files, original
        // duration and composition start, then trimmed to its display duration with its volume and
        // looping. The mixer starts here, and StopRecordTask waits for its path.
        if (audioLayers != null && audioLayers.size() > 0) {
            AudioMixEncodePad mixer = new AudioMixEncodePad();
            mixer.initHead(recordedDurationUs);
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.setHeld(true);
                AudioFileLayer track = mixer.addSegment(layer.deleteFiles(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
                if (track != null) {
                    track.setRange(0L, layer.getDisplayDurationUs());
                    track.setVolume(layer.getAudioVolume());
                    track.setLooping(layer.isLooping());
                }
            }
            mixer.start();
            return mixer;
        }
        return null;
    }

    /**
     * 把录制的各段视频拼接成一个文件, 返回拼接后的路径.
     */
    private String concatRecordFiles(boolean reuseSingleFile) {
        // With one segment and audio to mux, the segment's own path is returned because the mux
        // writes a separate file; without audio the segment is copied, so the result is always a
        // new file.
        String outPath = FileUtils.createVideoPath();
        if (recordFiles.size() == 1) {
            if (reuseSingleFile) {
                outPath = recordFiles.get(0).path;
            } else {
                TimeUtil.copyFile(recordFiles.get(0).path, outPath);
            }
        } else {
            VideoConcat editor = new VideoConcat();
            List<String> paths = new ArrayList<String>();
            for (LSORecordFile file : recordFiles) {
                String path = file.path;
                // 只拼接大于10K的片段
                if ((!FileUtils.fileExist(path) ? 0L : new File(path).length()) > 10240L) {
                    // Only segments that exist and are larger than 10,240 bytes are joined, so a 5
                    // KB segment is left out.
                    paths.add(path);
                }
            }
            editor.executeConcatMP4(paths, outPath);
        }
        return outPath;
    }
 
    /**
     * This polls every 100 ms, 40 times, so it waits at most about 4 s for stopping to be cleared.
     * It then joins the segments, muxes the mixed audio in if there is any, reports the path and
     * clears stopThread so later calls are accepted again.
     */
    private class StopRecordTask implements Runnable {
        @Override
        public void run() {
            int count = 40; // 最多等待4秒.
            do {
                if (!stopping) {
                    count = 0;
                } else {
                    TimeUtil.sleepMillis(100);//sleep 100毫秒,
                    count--;
                }
            } while (count > 0);

            // With no segments, the listener gets a null path.
            if (recordFiles.isEmpty()) {
                LSOLog.w("stop record error.  no file.");
                setResultPath(null);
            } else {
                AudioMixEncodePad audioPad = createAudioMixer();
                // createAudioMixer runs first because its result decides whether a single segment
                // is reused or copied.
                String videoPath = concatRecordFiles(audioPad != null);
                String finalPath = videoPath;
                if (audioPad != null) {
                    finalPath = FileUtils.createVideoPath();
                    // The mux length is the recorded total in seconds: 12,500,000 µs gives 12.5.
                    FfmpegCommands.muxVideoWithAudio(videoPath, recordedDurationUs / 1e6f, audioPad.waitForPath(), finalPath);
                }
                // If the muxed file is missing, the joined video without audio is reported
                // instead.
                setResultPath(FileUtils.fileExist(finalPath) ? finalPath : videoPath);
            }
            stopping = false;
            stopThread = null;
        }
    }
    /**
     * 用来停止录制的线程
     */
    private class RecordThread implements Runnable {
        @Override
        public void run() {
            try {
                CameraRecorder myRecorder = null;
                // The recorder handed over by the render loop is read under recordLock.
                synchronized (recordLock) {
                    myRecorder = threadRecorder;
                }

                // Nothing is stopped when eglCore is already null; a null path from stop skips the
                // segment, and the finally block still clears the hand-off state.
                if (myRecorder != null && eglCore != null) {
                    // 停止视频编码器.
                    String path = myRecorder.stop();
                    if (path == null) {
                        return;
                    }
                    LSORecordFile file = new LSORecordFile();
                    file.durationUs = myRecorder.getDuration();
                    file.path = path;
                    // A segment counts only if its file exists; the total and the list are updated
                    // together under recordLock.
                    if (FileUtils.fileExist(file.path)) {
                        synchronized (recordLock) {
                            recordedDurationUs += file.durationUs;
                            recordFiles.add(file);
                        }
                        currentRecordUs = 0;
                    } else {
                        LSOLog.e("record file not exists. " + file.path);
                    }
                }
            } finally {
                // Clearing recordThread lets the render loop hand over the next recorder, and
                // clearing stopping releases a waiting StopRecordTask.
                recordThread = null;
                threadRecorder = null;
                stopping = false;
            }
        }
    }
    
    //----------任务-----------
    /**
     * 清空录制文件列表
     */
    private class RecordFilesTask implements Runnable {
        @Override
        public void run() {
            // Runs on the TaskExecutor after the render loop has ended.
            synchronized (recordLock) {
                recordFiles.clear();
            }
        }
    }

    /**
     * 释放所有音频层.
     */
    private class AudioLayersTask implements Runnable {
        @Override
        public void run() {
            // Releases every audio layer and empties the list; submitted only after the render
            // loop ends.
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.release();
            }
            audioLayers.clear();
        }

    }

}
