/*
 * Previews one video layer, cropped to a chosen rectangle, on a dedicated render thread that draws
 * into a SurfaceTexture through its own EGL context. The constructor wraps the layer's source in a
 * VideoLayer3. start checks its duration and launches run, which builds the window surface and
 * then loops in deleteFiles, advancing a PlaybackClock and drawing whenever the clock moves past
 * the sync tolerance. Other threads steer the loop only through atomic flags and pending fields,
 * so pause, seek, surface switching and release take effect on the loop's next pass. run builds
 * its window only from a texture given through setSurface.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LSOLayerCropRender extends LSOEditPlayerFeedback implements Runnable {
    private Context context;

    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean paused = new AtomicBoolean(false);
    private AtomicBoolean released = new AtomicBoolean(false);

    private AtomicBoolean switching = new AtomicBoolean(false);// 是否在切换 surface。
    private AtomicBoolean compSizeChanged = new AtomicBoolean(false);

    private EglCore eglCore;
    private EglWindowSurface windowSurface;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceTexture surfaceTexture;

    private VideoLayer3 cropRender;

    private ThumbnailVideoLayer videoLayer;
    private PlaybackClock clock;
    /**
     * A new frame is drawn only once the clock is more than 40 ms past the last drawn position,
     * which caps playback redraws at about 25 per second.
     */
    private long syncToleranceUs = 40 * 1000;
    /**
     * Position of the last drawn frame. Seeks overwrite it with seekTargetUs.
     */
    private long lastPositionUs = 0;

    /**
     * Filled by switchCompSurface on the caller's thread. The render thread applies these values
     * while switching is set.
     */
    private SurfaceTexture pendingSurface;
    private int pendingWidth;
    private int pendingHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;

    /**
     * When true, the loop pauses right after its first drawn frame. So the first start shows one
     * frame and waits, and a second start begins playback.
     */
    private boolean pauseAfterFrame=true;


    /**
     * Playback pauses once the position passes this value. -1 turns it off.
     */
    private AtomicLong stopAtUs = new AtomicLong(-1);
    private long displayDurationUs;

    /**
     * -1 means no seek is waiting to be applied.
     */
    private long seekTargetUs = -1;

    /**
     * Once setMatchImageWhenPlay is called, start passes matchImage to setCropDirty instead of
     * true.
     */
    private boolean matchImageOnPlay = false;
    private boolean matchImage = false;

    private AtomicBoolean seekPending=new AtomicBoolean(false);


    public LSOLayerCropRender(Context context, LSOLayer inputLayer) {
        this.context = context;
        // Only a video layer with a transform is used. Otherwise cropRender stays null, start
        // reports error 1200, and the comp size getters fall back to defaults.
        if (inputLayer.isVideoLayer() && inputLayer.isTransformNull() == false) {
            videoLayer = (ThumbnailVideoLayer) inputLayer;

            videoWidth = videoLayer.source.getWidth();
            videoHeight = videoLayer.source.getHeight();

            // Sources larger than 1920 wide or 1080 high are halved. 3840x2160 becomes 1920x1080,
            // and 2560x1440 (its width is over 1920) becomes 1280x720.
            if (videoHeight > 1080 || videoWidth > 1920) {
                videoWidth = (videoWidth / 2);
                videoHeight = (videoHeight / 2);
            }

            cropRender = new VideoLayer3(((ThumbnailVideoLayer) inputLayer).source);
        } else {
            videoLayer = null;
            LSOLog.e("LSOFrameCropRunnable error. input layer is not video layer or has released.");
        }

    }

    /**
     * Falls back to 720x1280 when no video size is known.
     */
    public int getCompWidth() {
        if (videoWidth == 0) {
            return 720;
        }
        return videoWidth;
    }

    public int getCompHeight() {
        if (videoHeight == 0) {
            return 1280;
        }
        return videoHeight;
    }

    public void setSurface(SurfaceTexture surface, int w, int h) {
        surfaceTexture = surface;
        surfaceWidth = w;
        surfaceHeight = h;
    }


    public void switchCompSurface(int width, int height, SurfaceTexture surface, int w, int h) {
        // Rejected while an earlier switch is still waiting, or for a null surface or non-positive
        // sizes. Accepted values are applied by the render thread at the top of its next loop
        // pass.
        if (switching.get()==false && surface != null && width > 0 && height > 0 && w > 0
                && h > 0){

            // A call with identical sizes and the same texture is ignored, so no window surface is
            // rebuilt.
            if(width ==videoWidth && height==videoHeight && w==surfaceWidth && h ==surfaceHeight&& surface==surfaceTexture){
                LSOLog.d("-------all value is same  switchCompSurface method not work ");
            }else{

                pendingSurface = surface;
                pendingWidth = width;
                pendingHeight = height;
                pendingSurfaceWidth = w;
                pendingSurfaceHeight = h;
                compSizeChanged.set(true);
                switching.set(true);
                LSOLog.d("switchCompSurface work . newSurface != this.surface is: "
                        +(surface != surfaceTexture));
            }
        }else {
            LSOLog.e(" switchCompSurface error. comp size :" + width + " x " + height + " surface:" + w
                    + " x " + h);
        }
    }


    public void setCropRectPercent(float x, float y, float w, float h) {
        // The arguments are fractions of the source size: x=0.25 and w=0.5 on a 1920-wide source
        // give a crop starting at 480 with width 960. x+w and y+h must stay within 1.
        if (cropRender != null && x < 1.0f && y < 1.0f && (x + w) <= 1.0f && (y + h) <= 1.0f) {
            int filterWidth = cropRender.source.getWidth();
            int filterHeight = cropRender.source.getHeight();
            LSORect cropRect = new LSORect(x * filterWidth, y * filterHeight, w * filterWidth,
                    h * filterHeight);
            cropRender.setCropRect(cropRect);
            // setVisibleRect takes left, right, top, bottom, unlike the x, y, width, height order
            // of LSORect.
            cropRender.setVisibleRect(x, x + w, y, y + h);

            if (videoLayer != null) {
                videoLayer.setCropRect(cropRect);
            }
        } else {
            LSOLog.e("setCropRectPercent error. input value is :" + x + " x " + y + " size:" + w + " : " + h);
        }
    }

    public void start() {
        // The first call checks the duration and starts the thread. Later calls, while running and
        // paused, resume playback.
        if (!running.get()) {
            boolean ret=false;
            if (cropRender != null) {
                clock = new PlaybackClock();
                displayDurationUs = cropRender.getDisplayDurationUs();
                setDurationUs(displayDurationUs);
                clock.setDurationUs(cropRender.getDisplayDurationUs());

                // A zero or negative duration counts as failure: error 1200 is reported and no
                // thread is started.
                ret= (displayDurationUs>0);
            }
            if(ret){
                running.set(true);
                pauseAfterFrame=true;
                new Thread(this).start();
            }else {
                notifyError(1200);
            }
        } else {
            if (running.get() && clock != null && paused.get()) {
                if (cropRender != null) {
                    // A seek made while paused is committed before resuming, so playback continues
                    // from the seek target.
                    if(seekPending.get() && seekTargetUs>=0){
                        lastPositionUs=seekTargetUs;
                        seekTargetUs=-1;
                    }
                    seekPending.set(false);
                    paused.set(false);

                    if(matchImageOnPlay){
                        cropRender.setCropDirty(matchImage);
                    }else {
                        cropRender.setCropDirty(true);
                    }

                    // onDetach and clock.setPaused(false) undo pause's onAttach and
                    // setPaused(true).
                    cropRender.onDetach();
                    clock.setPaused(false);
                }
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }


    @Override
    public void run() {
        try {
            stopAtUs.set(-1);
            TimeUtil.logRunning(getClass().getName());
            // The EGL context is created on this thread, so all GL work from here on happens on
            // it.
            eglCore = new EglCore(1);
            if (surfaceTexture != null) {
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture),
                        true);
                if (!windowSurface.isValid()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    throw new Exception(" build window surface error.");

                }
            }

            // The first clear makes the surface transparent black before the first frame arrives.
            windowSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

            LayerShader.init();
            if (cropRender != null) {
                cropRender.setDisplayDurationUs(displayDurationUs);
                cropRender.setCompAndViewSize(videoWidth, videoHeight, surfaceWidth, surfaceHeight);
                cropRender.initTransform();
            }

            // deleteFiles returns only after released is set, so after the pause call in between,
            // the next check breaks out of this loop.
            boolean run = true;
            while (run) {
                if (released.get()) {
                    break;
                } else {
                    run = deleteFiles();
                    pause();
                    pauseAfterFrame=true;
                }
            }

            if (cropRender != null) {
                cropRender.release();
            }

            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            // The flags are reset only after cleanup, so isRunning stays true until the GL objects
            // are freed and a later start can launch a new thread.
            released.set(false);
            paused.set(false);
            seekPending.set(false);
            running.set(false);

            LSOLog.d(getClass().getName() + "release all exit ...");
        } catch (Exception e) {
            LSOLog.e(getClass().getName() + " run is error!!!", e);

            // On failure, the shader state, window and context are torn down, the flags are reset,
            // and error 1200 is reported.
            LayerShader.shutdown();
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            released.set(false);
            paused.set(false);
            seekPending.set(false);
            running.set(false);
            notifyError(1200);
            TimeUtil.sleepMillis(5);
        }
    }

    private boolean deleteFiles() throws Exception {
        clock.start();
        LSOLog.d(getClass().getName() + " run preview model...");
        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(0.0f,0.0f,0.0f,0.0f);
        GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

        boolean firstFrame=true;
        boolean wait4Pts = false;

        while (!released.get()) {

            // The switch runs here because the window surface has to be built against eglCore,
            // which lives on this thread. The old window is released first.
            if (switching.get() && pendingSurface != null && pendingSurfaceHeight > 0
                    && pendingSurfaceWidth > 0) {

                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }

                if(pendingSurface!=null){
                    surfaceTexture = pendingSurface;
                    windowSurface = new EglWindowSurface(eglCore, new Surface(pendingSurface), false);
                    if (!windowSurface.isValid()) {
                        if (eglCore != null) {
                            eglCore.release();
                            eglCore = null;
                        }
                        LSOLog.e("CropRender build window surface error.");
                        throw new Exception("CropRender build window surface error.");

                    }
                }

                videoWidth = pendingWidth;
                videoHeight = pendingHeight;
                surfaceWidth = pendingSurfaceWidth;
                surfaceHeight = pendingSurfaceHeight;

                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                // Uses the base class's background color for the cleared frame after a switch.
                GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

                switching.set(false);
                compSizeChanged.set(false);
            }

            if (clock != null && clock.completed.get()) {
                // 播放结束后只通知一次,之后等待。
                if (wait4Pts==false) {
                    wait4Pts=true;
                    stopAtUs.set(-1);
                    setCurrentTime(getDurationUs());
                    notifyPlayTick();
                    pause();
                } else {
                    TimeUtil.sleepMillis(6);
                }
            } else {
                wait4Pts = false;

                boolean hadNewFrame=true;
                // The first frame is always drawn. After that, a frame is drawn while paused, when
                // the clock reads 0, or when the clock is more than 40 ms past the last frame.
                // With the last frame at 1,000,000 µs, a clock of 1,030,000 sleeps 2 ms, and
                // 1,050,000 draws.
                if (firstFrame==false) {
                    hadNewFrame = false;
                    if (clock != null) {
                        long clockUs = clock.getCurrentTimeUs();
                        if (paused.get()) {
                            hadNewFrame = true;
                            // While paused, lastPositionUs follows the clock, which seekTo has
                            // already moved.
                            lastPositionUs = clockUs;
                        } else {
                            if (clockUs == 0 || clockUs > (lastPositionUs + syncToleranceUs)) {
                                hadNewFrame = true;
                                lastPositionUs = clock.getCurrentTimeUs();
                            }
                        }
                    }
                }

                if(hadNewFrame==false){
                    TimeUtil.sleepMillis(2);
                }else {

                    // 设置当前进度
                    long playPts = lastPositionUs;
                    // Progress is reported only during normal play, not while paused or while a
                    // seek is waiting.
                    if (seekPending.get() == false && paused.get() == false) {
                        setCurrentTime(playPts);
                    }

                    // Once past the stop point, playback pauses and the stop point is cleared.
                    if (stopAtUs.get() >= 0 && playPts > stopAtUs.get()) {
                        pause();
                        stopAtUs.set(-1);
                    }

                    // A false result sets released, which skips drawing and ends the loop.
                    boolean rr=LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 6);
                    if(!rr){
                        released.set(true);
                    }else{
                        if (cropRender != null) {
                            cropRender.onTimeChanged(playPts);
                            cropRender.applyTransform();
                        }

                        windowSurface.makeCurrent();
                        GlViewport.set(surfaceWidth, surfaceHeight);
                        GlUtils.clearColor(0.0f,0.0f,0.0f,0.0f);
                        GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

                        if (cropRender != null) cropRender.refreshTexture();


                        LayerShader.flushLayers();

                        // Converts microseconds to the nanoseconds the presentation time expects.
                        windowSurface.setPresentationTime(playPts * 1000);
                        windowSurface.swapBuffers();
                    }


                    // With pauseAfterFrame set, the loop stops after its first frame. run sets the
                    // flag to true again each time before re-entering.
                    if(firstFrame && pauseAfterFrame){
                        pause();
                    }
                    firstFrame=false;
                }
            }

            // Paused frames are redrawn on every pass, so the 6 ms sleep keeps a paused or seeking
            // loop from spinning.
            if(seekPending.get() ||paused.get()){
                TimeUtil.sleepMillis(6);
            }
            // The seek target becomes the next drawn position, and the waiting flag is cleared.
            if(seekPending.get() && seekTargetUs>=0){
                lastPositionUs=seekTargetUs;
                seekTargetUs=-1;
                seekPending.set(false);
            }
        }
        return true;
    }


    /**
     * Can be called from any thread. The render loop keeps running and redraws the paused
     * position.
     */
    public void pause() {
        paused.set(true);
        if (cropRender != null) {
            cropRender.onAttach();
        }

        if (clock != null) {
            clock.setPaused(true);
        }
    }

    public boolean isPlaying() {
        if (paused.get()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing before start, since clock is null then. The target stored for drawing is
     * clamped to 0..duration, but the clock receives the unclamped value: seekToTimeUs(-5) stores
     * 0 and passes -5 to clock.seekTo.
     */
    public void seekToTimeUs(long timestampUs) {
        if(clock!=null){

            if(!paused.get()){
                pause();
            }

            seekTargetUs=timestampUs;
            if(seekTargetUs<=0){
                seekTargetUs=0;
            }
            if(seekTargetUs>displayDurationUs){
                seekTargetUs=displayDurationUs;
            }

            clock.seekTo(timestampUs);
            seekPending.set(true);
        }
    }

    public void setMatchImageWhenPlay(boolean doMatchImage){
        // Once called, matchImageOnPlay stays true for the rest of this object's life.
        matchImageOnPlay=true;
        matchImage=doMatchImage;
    }
    public long getDurationUs() {
        if(clock!=null){
            return clock.getDurationUs();
        }else{
            return displayDurationUs;
        }
    }

    @Override
    public void release() {
        // Only sets the flag. The render thread sees it at its next loop check and frees the GL
        // resources itself.
        released.set(true);
    }

    @Override
    public void finalize() {
        // Does the same as release: it only sets the released flag.
        release();
    }
}
