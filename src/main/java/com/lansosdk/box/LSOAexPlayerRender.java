/*
 * Runs one background render thread that plays an aex template composition onto a SurfaceTexture
 * and, on request, encodes it into a video file with mixed audio. Callers move it through a fixed
 * sequence kept in the status integer. setup() starts the thread and blocks until it has made a GL
 * surface current (601 to 602 to 605), prepareAsync() lets the thread build the template, base,
 * overlay and logo layers (606), and start() lets it enter the timed play loop (607). The play
 * loop and the export loop run on that same thread and share the layer lists, EGL context, clock
 * and renderTimeUs; caller threads only set atomic flags and pending fields (pause, seek, surface
 * switch, export, cancel), which the loops pick up on their next pass. A static flag stops setup()
 * from starting a second thread while one holds it, and cancel() ends the thread, whose cleanup
 * resets status to 601.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexSourceManager;
import com.lansosdk.aex.render.layer.AexLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 渲染aex模板: 预览到surface, 或导出为视频文件.
 */
public class LSOAexPlayerRender extends LSOAexPlayerFeedback implements Runnable {

    /**
     * Monitor shared by setup(), through waitForReady(), and the cancel thread, through
     * waitForDone(). readySignalled is set by signalReady() to release setup(); done is set when
     * run() finishes to release the cancel thread.
     */
    final Object lock = new Object();
    volatile boolean done = false;
    private volatile boolean readySignalled = false;

    /**
     * Set by pause() and cleared only by resume(). While it is true the play loop keeps redrawing
     * at the clock's frozen time instead of advancing.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    // 播放状态
    private AtomicInteger status = new AtomicInteger(601);
    // 当前取消状态
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Created on the render thread in run() or lazily in the play loop, and replaced there when a
     * surface switch is pending. It is released in run()'s cleanup.
     */
    private EglWindowSurface windowSurface;
    private EglCore eglCore;
    /**
     * Set by setSurface() and cleared by cancelSurface(). run() builds the window surface only
     * when this is true and a SurfaceTexture is set; otherwise setup() fails.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Read when the clock reports completion: true restarts from 0 through resetLoop(), false
     * stops once and reports play completion.
     */
    private AtomicBoolean looping = new AtomicBoolean(false);

    private int drawPadWidth, drawPadHeight;
    private Context context;
    /**
     * Playback clock: addAeModule() sets its duration, the play loop starts it, pause() and
     * resume() freeze and release it, and seeks move it.
     */
    private PlaybackClock clock;
    /**
     * Holds the user-added bitmap and gif layers. They are drawn above the base video, template
     * layers and overlay, and below the logo.
     */
    private LayerGroup layerManager;
    /**
     * Minimum clock advance between preview frames. The default 40000 us is one frame at the
     * default 25 fps; addAeModule() replaces it with 1000000 divided by the template frame rate,
     * e.g. 30 fps gives 33333 us.
     */
    private long frameIntervalUs = 40 * 1000;
    private int frameRate = 25;
    private int bitrate = 0;

    /**
     * Shared by all instances. setup() refuses to start while it is set, and run()'s finally block
     * and release() clear it.
     */
    private static AtomicBoolean globalRunning = new AtomicBoolean(false);


    public LSOAexPlayerRender(Context context) {
        this.context = context;
        clock = new PlaybackClock();
        layerManager = new LayerGroup(false);
    }


    /**
     * Runs on the caller's thread when the host activity pauses or resumes. It sets the parent's
     * ready flag to the inverse and pauses playback on pause. While activityPaused is true the
     * play loop idles in 10 ms sleeps; resuming does not restart playback by itself.
     */
    public void onActivityPaused(boolean isPause) {
        activityPaused.set(isPause);
        super.ready.set(!isPause);
        if (isPause) {
            pause();
        }
    }

    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceTexture surfaceTexture;
    private AtomicBoolean activityPaused = new AtomicBoolean(false);

    /**
     * Hand-off pair for switchCompSurface(). The caller thread sets them together with the pending
     * fields below, and the play loop clears them after applying those fields, so a second switch
     * is ignored until the first one lands.
     */
    private AtomicBoolean surfaceSwitchPending = new AtomicBoolean(false);
    private AtomicBoolean surfaceChanged = new AtomicBoolean(false);

    /**
     * Values staged by switchCompSurface(); only the render thread copies them into the live sizes
     * and surface, inside runPlayLoop().
     */
    private int pendingDrawPadWidth;
    private int pendingDrawPadHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;
    private SurfaceTexture pendingSurfaceTexture;

    //当前视频播放时,切换surface.
    public void switchCompSurface(int compWidth, int compHeight, SurfaceTexture surface, int surfaceWidth, int surfaceHeight) {
        // Accepted only while playing (status 607), with no switch already waiting and all four
        // sizes positive. For example, a width of 0 or a call before start() is rejected, and the
        // rejection is logged only in the playing state.
        if (!surfaceSwitchPending.get() && surface != null && status.get() == 607 && compWidth > 0 && compHeight > 0
                && surfaceWidth > 0 && surfaceHeight > 0) {

            // A call identical to the current sizes and surface changes nothing.
            if (compWidth == this.drawPadWidth && compHeight == this.drawPadHeight && surfaceWidth == this.surfaceWidth
                    && surfaceHeight == this.surfaceHeight && surface == this.surfaceTexture) {
                LSOLog.d("all value is same  switchCompSurface method not work ");
                return;
            }
            // The pending values are written before the flags are set, because the render thread
            // reads them as soon as surfaceSwitchPending becomes true.
            this.pendingSurfaceTexture = surface;
            this.pendingDrawPadWidth = compWidth;
            this.pendingDrawPadHeight = compHeight;
            this.pendingSurfaceWidth = surfaceWidth;
            this.pendingSurfaceHeight = surfaceHeight;
            this.surfaceChanged.set(true);
            this.surfaceSwitchPending.set(true);

            LSOLog.d("switchCompSurface work . newSurface != this.surface is: " + (surface != this.surfaceTexture));

        } else {
            if (status.get() == 607) {
                LSOLog.e(" switchCompSurface error. comp size :" + compWidth + " x " + compHeight + " surface:"
                        + surfaceWidth + " x " + surfaceHeight);
            }
        }
    }

    /**
     * Static handle to the last thread started by cancel(); that thread ends once the render
     * thread has finished. updateDrawPadSize() waits on it so new sizes are not set while the old
     * thread is still tearing down.
     */
    static Thread cancelThread = null;

    public void updateDrawPadSize(int width, int height) {
        if (cancelThread != null) {
            try {
                // Waits at most one second; after that the reference is dropped even if the old
                // render thread is still running.
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread = null;
        }

        // These sizes are read when layers are created and by run(), so set them before setup()
        // and before adding layers.
        this.drawPadWidth = width;
        this.drawPadHeight = height;
    }

    /**
     * Call this before setup(): run() checks surfaceTexture and ready once, at thread start, to
     * decide whether it can build a window surface.
     */
    public void setSurface(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.ready.set(true);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Clearing ready before setup() makes run() skip window surface creation, so setup() returns
     * false. It has no effect on a render thread already past that check.
     */
    public void cancelSurface() {
        ready.set(false);
    }

    /**
     * Image bodies of the template; run() resets each one during its teardown.
     */
    private ArrayList<AexImageBody> aexLayerList = null;
    private VideoLayerSource baseLayer;// AE底板视频层
    private OverlayLayer overlayLayer;// AE覆盖层
    private LSOAexModule module = null;

    /**
     * The render thread builds the logo layer from logoBitmap, either in run() after preparation
     * or at export start if the layer is still missing. logoPosition takes precedence over
     * logoPoint.
     */
    private BitmapLayerSource logoLayer = null;
    private Bitmap logoBitmap = null;
    private LSOLayerPosition logoPosition = null;
    private LSOPoint logoPoint = null;

    /**
     * Call this before setup() and prepareAsync(): it sets the duration for the clock and the
     * layer group, and prepareLayers() and prepareTextures() read module. The frame interval
     * follows the template frame rate only when the template has images or texts; otherwise the
     * 40000 us default stays.
     */
    public void addAeModule(LSOAexModule aexModule) throws Exception {

        if (aexModule == null || aexModule.aexHandle == null) {
            throw new Exception("addAeModule error. module json is null");
        }

        this.module = aexModule;

        this.durationUs = aexModule.getDurationUs();
        this.totalDurationUs = this.durationUs;
        // 时钟和图层管理都设置持续时间.
        this.clock.setDurationUs(durationUs);
        layerManager.seekLayers(durationUs);

        if (aexModule.backgroundVideo != null) {
            baseLayer = new VideoLayerSource(aexModule.backgroundPlayer);
        }

        if (aexModule.aexHandle.getImageBodies() != null) {

            this.aexImages = aexModule.getAexImageList();
            // firstImage lets renderFrame() skip image tracking until playback reaches the first
            // image's start.
            this.firstImage = aexModule.getAexImageList().get(0);

            aexLayerList=aexModule.aexHandle.getImageBodies();
            // aex文本,图片模式下.应该是以帧率为准确认.
            this.frameIntervalUs = (long) (1000000.0f / aexModule.aexHandle.getFrameRate());
        }
        if (aexModule.getAexTextList() != null) {
            this.aexTexts = aexModule.getAexTextList();
            // aex文本,图片模式下.应该是以帧率为准确认.
            this.frameIntervalUs = (long) (1000000.0f / aexModule.aexHandle.getFrameRate());
        }
        if (aexModule.mvVideo != null) {
            overlayLayer = new OverlayLayer(aexModule.mvVideo);
        }
    }

    /**
     * The bitmap is kept only if it is non-null and not recycled, and a later call replaces it.
     * Both overloads are read only when the render thread builds the logo layer, so calls made
     * after that do not move an existing logo.
     */
    public void addLogoBitmap(Bitmap bitmap, LSOLayerPosition position) {

        if (bitmap != null && !bitmap.isRecycled()) {
            this.logoBitmap = bitmap;
            this.logoPosition = position;
        }

    }

    /**
     * Stores an explicit point. It is used only when no LSOLayerPosition was set, because the
     * position takes precedence when the logo layer is built.
     */
    public void addLogoBitmap(Bitmap bitmap, int x, int y) {

        if (bitmap != null && !bitmap.isRecycled()) {
            this.logoBitmap = bitmap;
            this.logoPoint = new LSOPoint(x, y);
        }
    }

    /**
     * Template layers built by prepareLayers(), one per aex layer, in the order they are drawn.
     */
    private List<AexLayerSource> layers = new ArrayList<AexLayerSource>();
    private float addAudioVolume = 1f;
    AudioClip2 addAudioPlayer;// 对外设置的音频播放器
    Thread audioThread = null;
    /**
     * Clip range for the added audio, set by setAudioPath(); the span is capped at the composition
     * duration.
     */
    long audioStartUs;
    long audioEndUs;
    private boolean pendingFlag = false;
    /**
     * Preparation progress over the template layers. progress is i*100/n before layer i is
     * prepared and progressStep is 1/n; with 4 layers, progress takes 0, 25, 50 and 75 and
     * progressStep is 0.25.
     */
    int progress = 0;
    float progressStep = 1.0f;

    private String audioPath;
    /**
     * A value of exactly 1.0 counts as not set: prepareLayers() replaces it with the template's
     * own audio volume.
     */
    private float moduleAudioVolume = 1.0f;
    private AudioClip2 moduleAudioPlayer = null;

    /**
     * Pauses playback and drops any added audio first, so a call with a null listener just removes
     * the added audio. A valid range is capped to the composition length: start 2 s and end 12 s
     * with a 6 s composition gives 2 s to 8 s. A negative start, or an end not after the start,
     * selects 0 to the full duration. The work then continues on audioThread, and the result is
     * reported through the listener.
     */
    public void setAudioPath(String audioPath, float volume, long audioStartUs, long audioEndUs,
                             OnAddPathListener pathListener) {
        this.pause();
        if (addAudioPlayer != null) {
            addAudioPlayer.release();
            addAudioPlayer = null;
        }
        if (this.audioThread != null && pathListener != null) {
            LSOLog.e("setAudioPath error.   is converting ");
            pathListener.onSuccess(null, false);
        }

        if (pathListener == null) {
            return;
        }

        LSOLog.d("setAudioPath start:" + audioStartUs + " end:" + audioEndUs);

        MediaSource audio = new MediaSource(audioPath);
        // A file that cannot be prepared or has no audio track is reported as a failure and leaves
        // no added audio.
        if (!audio.prepare() || !audio.hasAudio()) {
            LSOLog.e("setAudioPath error.  input path is :" + audio);
            pathListener.onSuccess(null, false);
            return;
        }

        this.setAddPathListener(pathListener);
        this.sendAddPathPercent();
        // 有效数据.
        if (audioEndUs > audioStartUs && audioStartUs >= 0) {
            this.audioStartUs = audioStartUs;
            this.audioEndUs = audioEndUs;
            if ((this.audioEndUs - this.audioStartUs) > this.durationUs) {
                this.audioEndUs = this.audioStartUs + this.durationUs;
            }
        } else {
            this.audioStartUs = 0;
            this.audioEndUs = this.durationUs;
        }

        audioThread = new Thread(new CreateRenderTask(this, audio, volume));
        audioThread.start();
    }

    /**
     * Values outside 0 to 5 are ignored. Export mixes the added audio at this volume and leaves it
     * out at 0.
     */
    public void setAddAudioVolume(float volume) {
        if (volume >= 0 && volume <= 5) {
            this.addAudioVolume = volume;
            if (this.addAudioPlayer != null) {
                this.addAudioPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Returns 0 while no added audio player exists, whatever volume is stored.
     */
    public float getAddAudioVolume() {
        return this.addAudioPlayer != null ? this.addAudioVolume : 0f;
    }

    /**
     * Accepts only bitmap assets. The layer takes the current composition and surface sizes,
     * starts at startTimeUs on the composition timeline and ends at the composition duration, so
     * set durationUs and the sizes first. Any other asset returns null.
     */
    public LSOLayer addBitmapLayer(LSOAsset asset, long startTimeUs) {

        if (asset != null && asset.isBitmap()) {

            BitmapImageLayer layer = new BitmapImageLayer(asset.bitmapAsset,
                    2, this.context);
            layer.setCompAndViewSize(drawPadWidth, drawPadHeight, surfaceWidth,
                    surfaceHeight);
            layer.setStartTimeOfComp(startTimeUs);
            layerManager.addLayer(layer);
            layer.setSourceEndTimeUs(durationUs);
            layer.initTransform();

            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    /**
     * Works like addBitmapLayer() for gif assets, and returns null without logging for a null or
     * non-gif asset.
     */
    public LSOLayer addGifLayer(LSOAsset asset, long startTime) {

        if (asset != null && asset.isGif()) {
            GifLayer3 layer = new GifLayer3(asset.gifAsset, this.context);
            layer.setCompAndViewSize(drawPadWidth, drawPadHeight, surfaceWidth,
                    surfaceHeight);
            layer.setStartTimeOfComp(startTime);
            layerManager.addLayer(layer);
            layer.setSourceEndTimeUs(durationUs);
            layer.initTransform();

            return layer;
        } else {
            return null;
        }
    }

    /**
     * Hands the removal to the layer group; nothing here waits for the render thread.
     */
    public void removeLayerAsync(LSOLayer layer) {
        if (layerManager != null) {
            layerManager.removeLayer(layer);
        }
    }

    /**
     * 移除当前以添加的所有图层.
     */
    public void removeAllOverlayLayersAsync() {
        if (layerManager != null) {
            layerManager.requestClear();
        }
    }


    //当前时间所在的模板图片
    public LSOAexImage getCurrentImageInfo() {

        // Uses the last rendered time, which the loops reset to 0 when they exit. Returns the
        // first image whose inclusive start-to-end range contains that time, so where ranges touch
        // the earlier image in the list wins; renderFrame() instead prefers the nearest start.
        long time = getCurrentTimeUs();

        List<LSOAexImage> images = module.getAexImageList();

        float nowTime = TimeUtil.roundToHundredths(time);

        LSOAexImage image;

        for(int i=0;i<images.size();i++){
            image=images.get(i);
            if(nowTime>=image.startTimeS && nowTime<=image.startTimeS+image.durationS){
                return image;
            }
        }
        LSOLog.e(" getCurrentImageInfo  error. return null");
        return null;
    }


    /**
     * setup
     *
     * @return
     */
    public boolean setup() {

        // Refused while another instance's thread holds the global flag; the error is logged ten
        // times.
        if (globalRunning.get()) {
            for (int i = 0; i < 10; i++) {
                LSOLog.e(this.getClass().getName() + " has running. setup this render error.");
            }
            return false;
        }
        globalRunning.set(true);

        // From the idle state this starts the thread and blocks until run() signals. It returns
        // true only if run() reached 605, meaning a window surface was built and made current and
        // TimeUtil.isAexEnabled() passed. A call in any later state returns true without starting
        // another thread.
        if (status.get() == 601) {
            status.set(602);
            // Both flags are cleared before the thread starts, so a signal from this run is not
            // confused with one left over from an earlier run.
            readySignalled = false;
            done = false;
            new Thread(this).start();
            waitForReady();                                                     // wait to finish
            if (status.get() == 605) {
                return true;
            } else {
                return false;
            }
        } else if (status.get() > 601) {
            return true;
        }

        return false;
    } // end setup

    /**
     * 异步进行播放器的准备阶段.
     *
     * @param prepareListener
     */
    public void prepareAsync(OnPrepareListener prepareListener) {
        // With a null listener the call does nothing, since there is nothing to report the result
        // to.
        if (prepareListener == null) {
            return;
        }

        // Without a surface, error 1205 is dispatched and the state is left unchanged.
        if (this.surfaceTexture == null) {
            this.dispatchError(1205);
            return;
        }

        if (exporting.get()) {
            prepareListener.onSuccess(false);
            LSOLog.e("prepareAsync error.  exporting.  code is 20013");
            return;
        }

        // Moving from 605 to 606 releases run() from its background-clearing wait and starts
        // prepareLayers(). A call while already playing reports success at once; any other state
        // reports failure.
        if (status.get() == 605) {
            status.set(606);
            this.setPrepareListener(prepareListener);
            this.sendPreparePercent(10);
        } else if (status.get() == 607) {
            prepareListener.onSuccess(true);
        } else {
            LSOLog.e("prepareAsync play error.  status is " + status.get());
            prepareListener.onSuccess(false);
        }
    }
    /**
     * From the prepared state (606) this starts playback from the beginning and rewinds both audio
     * players. In any other state it resumes if paused and otherwise only logs. Frames start on
     * the render thread, which enters runPlayLoop() once it sees 607.
     */
    public void start() {

        if (surfaceTexture == null) {
            this.dispatchError(1205);
            return;
        }

        if (exporting.get()) {
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return;
        }

        if (status.get() == 606) {
            status.set(607);
            this.sendStateChanged(LSOStateType.PLAYING);
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.seek(0);
            }
            if (addAudioPlayer != null) {
                addAudioPlayer.seek(0);
            }
        } else {
            if (!this.isPlaying()) {
                this.resume();
            } else {
                LSOLog.e("startPreview play error.  code is 20013");
            }
        }
    }


    /**
     * Does nothing while exporting or when not paused. A seek made while paused is applied here
     * before the clock restarts, and both audio players move to renderTimeUs so the sound matches
     * the frame shown.
     */
    public void resume() {
        if (exporting.get()) {
            return;
        }
        if (paused.get()) {
            for (BaseLayer item : layers) {
                item.start();
            }
            status.set(607);
            // A pending seek target takes precedence over the last rendered time.
            if (seeking.get() && seekTargetUs >= 0) {
                renderTimeUs = seekTargetUs;
                seekTargetUs = -1;
            }
            if (baseLayer != null)
                baseLayer.onStart();

            if (overlayLayer != null)
                overlayLayer.onStart();

            for (BaseLayer item : layers) {
                item.onStart();
            }

            seeking.set(false);
            paused.set(false);

            layerManager.setLayersPaused(false);
            clock.setPaused(false);

            if (addAudioPlayer != null) {
                addAudioPlayer.seek(renderTimeUs);
            }
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.seek(renderTimeUs);
            }
            seekPending = false;

        }
    }

    /**
     * Only sets the flag; the export itself runs on the render thread, which leaves the play loop
     * when it sees exporting and then enters runExportLoop(). The flag is set only while status is
     * 607, but audio is paused and the template layers are restarted in any state.
     */
    public void startExport() {
        if (exporting.get()) {
            return;
        }
        if (this.addAudioPlayer != null) {
            this.addAudioPlayer.pause();
        }
        if (this.moduleAudioPlayer != null) {
            this.moduleAudioPlayer.pause();
        }
        for (BaseLayer item : layers) {
            item.start();
        }

        if (status.get() == 607) {
            exporting.set(true);
        } else {
            LSOLog.e(this.getClass().getName() + " start export error. status is :"
                    + status.get());//有可能没有执行start函数
        }
    }

    /**
     * 返回播放器是否在播放;
     *
     * @return
     */
    public boolean isPlaying() {
        // True only in the playing state with pause cleared. A paused player still has status 607,
        // and seeks set 607 as well.
        if (status.get() >= 607) {
            if (!paused.get()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Image and text lists taken from the module; aexImages drives the current-image tracking in
     * renderFrame().
     */
    private List<LSOAexImage> aexImages=null;
    private List<LSOAexText> aexTexts = null;
    /**
     * Render thread body. It builds the EGL context and window surface, signals setup(), clears to
     * the background until prepareAsync() moves status past 605, and prepares all layers. It then
     * alternates between the play loop, the export loop and an idle wait until cancelled. Both the
     * normal end and the finally block release the EGL objects; the finally block also signals
     * readiness so setup() cannot stay blocked and sets done for the cancel thread.
     */
    @Override
    public void run() {

        try {
            TimeUtil.logRunning(this.getClass().getName());

            boolean hasSurface = false;

            eglCore = new EglCore(1);
            if (surfaceTexture != null && ready.get()) {
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                // On an invalid surface the context is released here, and the exception sends
                // run() to its catch and finally blocks, which also release setup().
                if (!windowSurface.isValid()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception(this.getClass().getName() + " build window surface error.");

                }
                if (TimeUtil.isAexEnabled()) {
                    windowSurface.makeCurrent();
                    hasSurface = true;
                } else {
                    TimeUtil.reportAexAuthFailed();
                    hasSurface = false;
                }
            }
            // Without a usable surface, or when the aex check fails, setup() is still released but
            // status does not reach 605, so setup() returns false.
            if (!hasSurface) {
                signalReady();
            } else {

                // Both composition sizes pass through TimeUtil.fixWidth1936 before any layer is
                // prepared; the export sizes go through it as well.
                drawPadWidth = TimeUtil.fixWidth1936(drawPadWidth);
                drawPadHeight = TimeUtil.fixWidth1936(drawPadHeight);

                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                LayerShader.init();

                // 605 is set only after the viewport, clear color and LayerShader are initialised,
                // and before signalReady(), so setup() sees it when it wakes.
                status.set(605);
                signalReady();

                // 等待prepareAsync, 期间一直刷新背景色.
                while (status.get() == 605 && !cancelled.get()) {
                    this.windowSurface.makeCurrent();
                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                    TimeUtil.sleepMillis(10);
                }
                prepareLayers();

                // The logo is built after the template layers so it is present for the first
                // preview frame. runExportLoop() builds it if it is still null.
                if (this.logoBitmap != null) {
                    this.logoLayer = new BitmapLayerSource(this.logoBitmap);
                    this.logoLayer.setDimensions(this.drawPadWidth,
                            this.drawPadHeight, durationUs);
                    this.logoLayer.setOffset(
                            surfaceWidth, surfaceHeight);
                    this.logoLayer.prepareRender();
                    if (this.logoPosition != null) {
                        this.logoLayer.setLayerPosition(logoPosition);
                    } else if (this.logoPoint != null) {
                        this.logoLayer.setPosition(this.logoPoint.x, this.logoPoint.y);
                    }
                }

                // Idle loop of the render thread. Status 607 enters the play loop, which returns
                // only on cancel or export; an export flag then runs the export loop. Afterwards
                // status falls back to 606 and playback is paused once, so start() or a seek must
                // set 607 again before frames flow.
                while (!cancelled.get()) {

                    if (status.get() == 607) {
                        runPlayLoop();
                    }
                    this.layerManager.renderLayersSafe(eglCore);

                    if (exporting.get() && !cancelled.get()) {
                        runExportLoop();
                    }

                    status.set(606);

                    // pause() runs once after each return from the loops; after that the thread
                    // polls every 20 ms.
                    if (!paused.get()) {
                        pause();
                        continue;
                    }
                    TimeUtil.sleepMillis(20);
                } // end of while !cancelled
                //
                if (baseLayer != null) {
                    baseLayer.clearTasks();
                }
                if (layers != null) {
                    for (BaseLayer item : this.layers) {
                        item.clearTasks();
                    }
                }
                this.layers.clear();

                if (aexLayerList != null) {
                    for(AexImageBody body:aexLayerList){
                        body.reset();
                    }
                }



                if (overlayLayer != null) {
                    overlayLayer.clearTasks();
                }
                layerManager.clearAllLayers();
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }

                status.set(601);
                cancelled.set(false);
                paused.set(false);
                seeking.set(false);

                TimeUtil.logCompleted(this.getClass().getName());

                //最后,全结束后,才通知全局锁变量;
                synchronized (lock) {
                    done = true;
                    lock.notify();
                }
            }
        } catch (Exception e) {
            // Any exception ends the thread: export percent 1200 is sent, and the finally block
            // returns to idle.
            LSOLog.e("AEX Render run is error!!!", e);
            this.sendExportPercent(1200);
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including setup failures where no layers exist. The null
            // checks skip objects already released by the teardown above.
            LayerShader.shutdown();
            layerManager.clearAllLayers();
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // Clearing the global flag here is what lets another instance's setup() go ahead.
            globalRunning.set(false);
            status.set(601);
            // Signalling again covers failures before the first signalReady(), which would
            // otherwise leave setup() waiting.
            signalReady();
            synchronized (lock) {
                done = true;
                lock.notify();
            }

            AexSourceManager.getInstance().release();
        }
    }

    /**
     * 准备基础层和aex层的一些变量
     *
     * @throws Exception
     */
    private void prepareLayers() throws Exception {
        // Base and overlay videos fill the composition and are offset to the surface size. The
        // effect layers follow: each is prepared through prepareFrame with a SeekHandler bound to
        // this render, then wrapped in an AexLayerSource.
        if (baseLayer != null) {
            baseLayer.setDimensions(drawPadWidth, drawPadHeight,
                    durationUs);
            baseLayer.setOffset(surfaceWidth, surfaceHeight);
            baseLayer.prepareRender();
            baseLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }
        if (overlayLayer != null) {
            overlayLayer.setDimensions(drawPadWidth, drawPadHeight,
                    durationUs);
            overlayLayer.setOffset(surfaceWidth, surfaceHeight);
            overlayLayer.prepareRender();
            overlayLayer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }

        //下面是对模板内部动画层的初使化,上面是对底板视频和overlay视频的初使化;
        List<AexLayer> effectLayerList = module.aexHandle.getLayers();

        if (effectLayerList != null && effectLayerList.size() > 0) {
            this.progressStep = 1 / ((float) effectLayerList.size());
            this.progress = 0;
            for (int i = 0; i < effectLayerList.size(); i++) {
                AexLayer effectLayer = effectLayerList.get(i);

                progress = (i * 100 / effectLayerList.size());


                effectLayer.body.prepareFrame(this.eglCore, new SeekHandler(this));

                AexLayerSource layer = new AexLayerSource(effectLayer.body);
                layer.setDimensions(this.drawPadWidth, this.drawPadHeight,
                        durationUs);
                layer.setOffset(this.surfaceWidth, this.surfaceHeight);
                layer.prepareRender();

                layers.add(layer);
            }
        }

        // Audio source priority: module.audioPath overrides everything. Otherwise the track
        // extracted from a background video that has sound is used, else the overlay video's audio
        // path, else nothing.
        if (module.backgroundVideo != null && module.backgroundVideo.hasAudio()) {
            this.audioPath = (new AudioCommandEditor())
                    .executeGetAudioTrack(module.backgroundVideo.filePath);
        } else if (module.mvVideo != null) {
            this.audioPath = module.mvVideo.getAudioPath();
        }
        if (module.audioPath != null) {
            this.audioPath = module.audioPath;
        }
        //如果没有设置过,则用模板的音量
        if (this.moduleAudioVolume == 1.0f) {
            this.moduleAudioVolume = module.getAudioVolume();
        }

        // The module audio player covers 0 to the composition duration. If the path cannot be
        // prepared or has no audio, the player stays null and that track is silent.
        if (this.audioPath != null) {
            MediaSource audio = new MediaSource(this.audioPath);
            if (audio.prepare() && audio.hasAudio()) {
                this.moduleAudioPlayer = new AudioClip2(audio,
                        this.moduleAudioVolume, 0, durationUs);
            }
        }

        // Preparation is reported complete only after the base video's feeder wait returns.
        if (baseLayer != null) {
            baseLayer.waitForFeeder();
        }
        sendPrepareCompleted();
    }


    /**
     * 设置全局音频的音量
     */
    public void setModuleAudioVolume(float volume) {
        // Values outside 0 to 10 are ignored. Setting exactly 1.0 before preparation counts as not
        // set, and the template volume replaces it.
        if (volume >= 0 && volume <= 10) {
            this.moduleAudioVolume = volume;
            if (this.moduleAudioPlayer != null)
                this.moduleAudioPlayer.setVolume(volume);

        }
    }

    /**
     * 得到全局音频的音量
     */
    public float getModuleAudioVolume() {
        return this.moduleAudioVolume;
    }

    long renderTimeUs = 0;  //当前播放时间
    public AtomicBoolean seeking = new AtomicBoolean(false);//是否在seek
    /**
     * Play loop, run on the render thread until cancel or export. Each pass services the layer
     * group, idles while the activity is paused, creates or switches the window surface and
     * refreshes the aex textures. It then either handles the end of the clock or renders a frame
     * once enough time has passed, and finally applies a pending seek. It returns with
     * renderTimeUs reset to 0.
     */
    private boolean runPlayLoop() throws Exception {
        this.totalDurationUs = durationUs;

        // Entering after start() or a seek, with status 607 while paused, restarts the layers,
        // clock and audio through resume().
        this.resume();

        if (ready.get() && windowSurface == null) {
            this.windowSurface.makeCurrent();
        }

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean loopFinished = false; //循环是否完毕

        clock.start();
        clock.setPaused(false);
        while (!cancelled.get() && !exporting.get()) {

            // Runs on every pass, even while the activity is paused, so layer changes queued by
            // caller threads are still applied.
            this.layerManager.renderLayersSafe(eglCore);

            if (activityPaused.get()) {
                TimeUtil.sleepMillis(10);
                continue;
            }

            //如果没有创建过窗口surface,则创建.
            if (windowSurface == null && surfaceTexture != null) {
                windowSurface = new EglWindowSurface(this.eglCore, new Surface(this.surfaceTexture), false);
                if (!windowSurface.isValid()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception(this.getClass().getName() + " build window surface error.");
                }
            }

            // Applies a switchCompSurface() request here, on the render thread that owns the EGL
            // context. The window surface is rebuilt only for a different SurfaceTexture, while
            // the new composition and surface sizes are always taken. The flags are cleared last,
            // so the caller may then request another switch.
            if (surfaceSwitchPending.get()) {

                if (pendingSurfaceTexture != null && pendingSurfaceHeight > 0 && pendingSurfaceWidth > 0) {

                    if (pendingSurfaceTexture != this.surfaceTexture) {
                        this.surfaceTexture = pendingSurfaceTexture;
                        if (windowSurface != null) {
                            this.windowSurface.release();
                            this.windowSurface = null;
                        }
                        windowSurface = new EglWindowSurface(this.eglCore, new Surface(pendingSurfaceTexture), false);
                        if (!windowSurface.isValid()) {
                            if (eglCore != null) {
                                eglCore.release();
                                eglCore = null;
                            }
                            LSOLog.e(this.getClass().getName() + " build window surface error.");
                            throw new Exception(this.getClass().getName() + " build window surface error.");
                        }
                    }

                    this.drawPadWidth = pendingDrawPadWidth;
                    this.drawPadHeight = pendingDrawPadHeight;

                    this.surfaceWidth = pendingSurfaceWidth;
                    this.surfaceHeight = pendingSurfaceHeight;
                    windowSurface.makeCurrent();

                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                    surfaceSwitchPending.set(false);
                    surfaceChanged.set(false);
                }
            }



            // Texture refresh runs on every pass, whether or not a frame is drawn.
            prepareTextures();

            // At the end of the clock, looping restarts the clock at 0. Without looping,
            // completion is reported only on the first pass (current time, seek position, play
            // completed, then pause), and later passes sleep 40 ms until a seek or resume.
            if (clock != null && clock.completed.get()) {
                if (this.looping.get()) {
                    resetLoop();
                } else {
                    if (!loopFinished) {
                        loopFinished = true;
                        this.sendCurrentTime(durationUs);
                        this.sendSeekTo(durationUs);
                        this.sendPlayCompleted();
                        this.pause();
                        seekPending = true;
                    } else {
                        TimeUtil.sleepMillis(40);
                    }
                }
            } else {
                loopFinished = false;
                boolean readyForRendering = false;

                if (clock != null) {
                    long t2 = clock.getCurrentTimeUs();
                    // While paused, the frame at the clock's frozen time is redrawn each pass so a
                    // seek shows its frame. While playing, a frame is drawn only at clock 0 or
                    // once the clock is more than one frame interval past the last frame; with a
                    // 40000 us interval and a last frame at 80000 us, clock 115000 waits and
                    // 121000 draws.
                    if (paused.get()) {
                        this.renderTimeUs = t2;
                        readyForRendering = true;
                        TimeUtil.sleepMillis(10);

                    } else {
                        if (t2 == 0 || t2 > renderTimeUs
                                + frameIntervalUs) {
                            // The clock is read again so the frame uses the newest time rather
                            // than t2.
                            renderTimeUs = clock.getCurrentTimeUs();
                            readyForRendering = true;
                        }
                    }
                }
                if (readyForRendering) {
                    renderFrame(renderTimeUs);
                } else {
                    TimeUtil.sleepMillis(5);
                }
            }

            if (this.seeking.get() || this.paused.get()) {
                TimeUtil.sleepMillis(6);
            }

            // 如果有seek,则在这里修改要渲染的时间戳.
            if (seeking.get() && this.seekTargetUs >= 0) {
                this.renderTimeUs = this.seekTargetUs;
                this.seekTargetUs = -1;

                this.seeking.set(false);
            }
        }
        renderTimeUs = 0;
        return true;
    }

    /**
     * Calls prepareFrame on every layer, since |= does not short-circuit, and calls deleteFiles()
     * when at least one layer reports an update.
     */
    private void prepareTextures() {
        boolean updated=false;
        List<AexLayer> effectLayerList = module.aexHandle.getLayers();
        if (effectLayerList != null && effectLayerList.size() > 0) {
            for (int i = 0; i < effectLayerList.size(); i++) {
                AexLayer effectLayer = effectLayerList.get(i);
                updated |= effectLayer.body.prepareFrame(this.eglCore, new TextureUpdateListener(this));
            }
            if(updated){
                deleteFiles();
            }
        }

    }

    /**
     * Per-export state: the mixer and output path are created afresh for each export, and
     * tempAudioPaths collects the PCM files extracted for the module audio.
     */
    private AudioMixEncodePad audioMixer = null;
    private String encodedVideoPath;
    /**
     * 0 means use the composition size in runExportLoop(); once set, the values carry over to
     * later exports.
     */
    private int exportWidth = 0, exportHeight = 0;
    private AtomicBoolean exporting = new AtomicBoolean(false);
    private List<String> tempAudioPaths = new ArrayList<String>();// 导出时提取出的音频文件路径
    // 同一个渲染线程,在playloop和exportloop之间转换.
    private boolean runExportLoop() throws Exception {

        if (this.logoBitmap != null && this.logoLayer == null) {
            this.logoLayer = new BitmapLayerSource(this.logoBitmap);
            this.logoLayer.setDimensions(this.drawPadWidth, drawPadHeight,
                    durationUs);
            this.logoLayer.setOffset(surfaceWidth, surfaceHeight);
            this.logoLayer.prepareRender();
            if (this.logoPosition != null) {
                this.logoLayer.setLayerPosition(logoPosition);
            } else if (this.logoPoint != null) {
                this.logoLayer.setPosition(this.logoPoint.x, this.logoPoint.y);
            }
        }

        // Export size defaults to the composition size and then passes through
        // TimeUtil.fixWidth1936. Every layer's filter size and the layer group's viewport are
        // switched to it before encoding.
        if (exportWidth == 0 || exportHeight == 0) {
            exportWidth = this.drawPadWidth;
            exportHeight = drawPadHeight;
        }

        exportWidth = TimeUtil.fixWidth1936(exportWidth);
        exportHeight = TimeUtil.fixWidth1936(exportHeight);

        if (baseLayer != null) {
            baseLayer.onDraw();
            baseLayer.updateFilterSize(exportWidth, exportHeight);//重设最终导出尺寸.
        }
        for (BaseLayer item : layers) {
            item.onDraw();
            item.updateFilterSize(exportWidth, exportHeight);
        }
        layerManager.updateLayersViewport(false, exportWidth, exportHeight);
        if (overlayLayer != null) {
            overlayLayer.onDraw();
            overlayLayer.updateFilterSize(exportWidth, exportHeight);
        }

        // The mixer's head length is the composition duration. Module audio is extracted to PCM
        // and added from 0 for the full duration at the module volume; added audio uses its own
        // path and duration at addAudioVolume. A volume of 0 leaves that track out.
        audioMixer = new AudioMixEncodePad();
        this.audioMixer.initHead(this.durationUs);  //音轨的最大时长

        new AudioCommandEditor();
        if (this.audioPath != null && this.moduleAudioVolume > 0) {

            String last = new AudioCommandEditor().extractPcm(this.audioPath);
            AudioFileLayer layer = this.audioMixer.addSegment(last,
                    this.durationUs, 0);  //从0开始,获取当前画面时长的音频轨
            if (layer != null) {
                layer.setVolume(this.moduleAudioVolume);
            }
            this.tempAudioPaths.add(last);
        }

        if (this.addAudioPlayer != null && this.addAudioVolume > 0) {
            String last = this.addAudioPlayer.getPath();
            final AudioFileLayer layer = this.audioMixer.addSegment(last,
                    this.addAudioPlayer.getDurationUs(), 0);
            if (layer != null) {
                layer.setVolume(this.addAudioVolume);
            }
        }
        audioMixer.start();

        VideoEncoder videoEncoder = new VideoEncoder();
        videoEncoder.init();

        this.encodedVideoPath = FileUtils.createVideoPath();
        // A frame rate of 0 falls back to 25 here and in the frame time step below. An unset
        // bitrate is derived from the pixel count, e.g. 1280x720 passes 921600.
        int editFrameRate = (this.frameRate == 0) ? 25 : this.frameRate; // 如果外部没有设置过帧率,则设置为25;

        if (this.bitrate == 0) {
            this.bitrate = TimeUtil
                    .bitrateForPixelsLow(exportWidth * exportHeight);
        }

        videoEncoder.setup(eglCore, exportWidth, exportHeight,
                this.bitrate, editFrameRate, encodedVideoPath);
        // Making the encoder surface current sends every draw in the loop to the encoder instead
        // of the preview surface.
        videoEncoder.makeCurrent();

        GlViewport.set(exportWidth, exportHeight);
        // 初始化空画面
        {
            GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            LayerShader.init();
        }

        long timeUs = 0;

        renderTimeUs = timeUs;
        videoEncoder.start();
        boolean needEncodeImage = true;// 是否是第一帧

        int frameCount=0;
        // Frames run from 0 up to and including durationUs; at 25 fps and 1000000 us that is 0,
        // 40000, and so on to 1000000, or 26 frames. Each frame first moves every layer to the
        // time and applies effects, checks the layer shader, clears, then draws the base, template
        // layers, overlay, layer group and logo in that order.
        while (exporting.get() && !cancelled.get() && renderTimeUs <= durationUs) {
            this.sendTimeChanged(renderTimeUs);


            if (baseLayer != null) {
                baseLayer.checkTimeReady(renderTimeUs);

            }
            if (overlayLayer != null) {
                overlayLayer.checkTimeReady(renderTimeUs);
            }
            for (BaseLayer item : layers) {
                item.checkTimeReady(renderTimeUs);
            }
            if (logoLayer != null) {
                logoLayer.checkTimeReady(renderTimeUs);
            }
            layerManager.updateLayersTime(renderTimeUs);

            if (baseLayer != null) {
                baseLayer.applyEffects();
            }
            for (BaseLayer item : layers) {
                if (item.shouldRender()) {
                    item.applyEffects();
                }
            }
            if (overlayLayer != null) {
                overlayLayer.applyEffects();
            }
            layerManager.refreshLayers();

            if (logoLayer != null) {
                logoLayer.applyEffects();
            }
            // If LayerShader.isLayerValid fails, export percent 1204 is sent, the whole render is
            // cancelled and this method returns at once.
            if (!LayerShader.isLayerValid( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha, 7)) {
                this.sendExportPercent(1204);
                cancelled.set(true);
                return false;
            }
            GlViewport.set(exportWidth, exportHeight);
            GlUtils.clearColor( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            //
            if (baseLayer != null) {
                baseLayer.applyFilter();
            }
            for (BaseLayer item : layers) {
                if (item.shouldRender()) {
                    item.applyFilter();
                }
            }
            if (overlayLayer != null) {
                overlayLayer.applyFilter();
            }
            layerManager.processLayers();
            if (logoLayer != null) {
                logoLayer.applyFilter();
            }
            LayerShader.flushLayers();

            if (renderTimeUs > durationUs) {
                renderTimeUs = durationUs;
            }

            videoEncoder.encodeFrame(renderTimeUs);
            // After the first frame, a drainEncoder() result of -2 is reported as export percent
            // 1200, and encoding continues.
            if ((!needEncodeImage) && videoEncoder.drainEncoder() == -2L) {
                this.sendExportPercent(1200);
            }

            frameCount++;
            if (frameRate != 0) {
                // Frame time is computed from the frame count, not summed, so rounding does not
                // build up: at 30 fps, frame 7 is 7000000/30 = 233333 us.
                renderTimeUs = ((long) frameCount * 1000000L) / frameRate;
            } else {
                renderTimeUs = ((long) frameCount * 1000000L) / 25;
            }
            needEncodeImage = false;
        }

        videoEncoder.stop();
        LayerShader.shutdown();
        videoEncoder.release();
        this.exporting.set(false);

        // A cancelled export deletes the silent video. Otherwise this waits for the mixed audio
        // and merges it into a new file; on success the silent file is deleted and the merged path
        // is reported, otherwise the silent video path is reported.
        if (cancelled.get()) {
            FileUtils.deleteFile(this.encodedVideoPath);
        } else {
            String mixPath = this.audioMixer.waitForPath();
            String out = FileUtils.createVideoPath();
            if (FileUtils.fileExist(mixPath)) {
                if (DrawPadAllRunnable2.mergeAudioVideo(this.encodedVideoPath, mixPath, out)) {
                    FileUtils.deleteFile(this.encodedVideoPath);
                    this.sendExportCompleted(out);
                } else {
                    this.sendExportCompleted(this.encodedVideoPath);
                }
            } else {
                this.sendExportCompleted(this.encodedVideoPath);
            }
        }
        // Reset so that a play loop entered again starts from 0.
        renderTimeUs = 0;
        return true;
    }

    /**
     * lastFrameUs is the last time sent through sendSeekTo; currentImage and currentImageIndex
     * track which template image is on screen.
     */
    private long lastFrameUs = -1;
    private LSOAexImage currentImage=null;
    private LSOAexImage firstImage=null;
    private int currentImageIndex=0;


    // 渲染指定时间的一帧到预览surface.
    private void renderFrame(long timeUs) {
        // The same check as in export, with 6 as the last argument; a failure stops the whole
        // render.
        if(!LayerShader.isLayerValid( backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha, 6))
        {
            this.sendExportPercent(1204);
            cancelled.set(true);
            return;

        }
        //-------------------------------------------------
        float nowTime = TimeUtil.roundToHundredths(timeUs);

        // The search runs only once time has reached the first image's start, and only when time
        // leaves the current image's range, so a steady image costs no search. Among several
        // images that cover the time, the closest start wins: at 2.0 with starts 1.5 and 1.9, the
        // 1.9 image is chosen. With no match, times at or below 0 pick the first image and later
        // times pick the last.
        if(firstImage!=null && !(nowTime<firstImage.startTimeS) && (currentImage==null || nowTime>(currentImage.startTimeS+currentImage.durationS) || nowTime<currentImage.startTimeS)){
            List<LSOAexImage> newAexImages = new ArrayList<>();
            for(int i=0;i<aexImages.size();i++){
                LSOAexImage image = aexImages.get(i);
                if(nowTime>=image.startTimeS && nowTime<=(image.startTimeS+image.durationS)){
                    currentImageIndex=i;
                    newAexImages.add(image);
                }
            }
            if(!newAexImages.isEmpty()){
                if(newAexImages.size()==1){
                    this.currentImage = newAexImages.get(0);
                }else{
                    LSOAexImage theImage=newAexImages.get(0);
                    for(int i=1;i<newAexImages.size();i++){
                        LSOAexImage image = newAexImages.get(i);
                        if(TimeUtil.absFloat(image.startTimeS - nowTime)<TimeUtil.absFloat(theImage.startTimeS-nowTime)){
                            theImage=image;
                        }
                    }
                    this.currentImage=theImage;
                }
            }else{
               if(nowTime <=0.0f){
                   currentImageIndex=0;
                   this.currentImage = aexImages.get(0);
               }else if(aexImages.size()>0){
                   currentImageIndex=aexImages.size()-1;
                   this.currentImage = aexImages.get(aexImages.size()-1);
               }else{
                   this.currentImage =null;
               }
            }
            if(this.currentImage!=null)
             this.sendAexImageChanged(currentImageIndex, this.currentImage);
        }
        // 当前时间只在非seek、非暂停时发送.
        if (!seeking.get() && !paused.get()) {
            this.sendCurrentTime(timeUs);
        }
        // sendSeekTo fires for every new frame time, during seeks and pauses too, but not again
        // for a redraw at the same time.
        if (this.lastFrameUs != timeUs) {
            this.lastFrameUs = timeUs;
            this.sendSeekTo(timeUs); // seek过程中也发送
        }

        // Every layer is moved to the time and gets its effects before anything is drawn. The draw
        // pass then clears and draws in the same layer order as export, and presents to the
        // window.
        if (baseLayer != null) {
            baseLayer.checkTimeReady(timeUs);
            baseLayer.applyEffects();
        }
        for (BaseLayer item : layers) {
            item.checkTimeReady(timeUs);
            if (item.shouldRender()) {
                item.applyEffects();
            }
        }
        if (overlayLayer != null) {
            overlayLayer.checkTimeReady(timeUs);
            overlayLayer.applyEffects();
        }
        layerManager.updateLayersTime(timeUs);

        layerManager.refreshLayers();


        if (logoLayer != null) {
            logoLayer.checkTimeReady(timeUs);
            logoLayer.applyEffects();
        }

        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed,backgroundGreen,  backgroundBlue,  backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        if (baseLayer != null) {
            baseLayer.applyFilter();
        }
        for (BaseLayer item : layers) {
            if (item.shouldRender()) {
                item.applyFilter();
            }
        }
        if (overlayLayer != null) {
            overlayLayer.applyFilter();
        }
        layerManager.processLayers();

        if (logoLayer != null) {
            logoLayer.applyFilter();
        }
        LayerShader.flushLayers();
        // Presentation time is in nanoseconds, so the microsecond time is multiplied by 1000.
        windowSurface.setPresentationTime(timeUs * 1000);
        windowSurface.swapBuffers();
    }

    /**
     * Freezes playback: sets the paused flag and pauses both audio players, the layers, the layer
     * group and the clock. The play loop keeps running and redraws the frozen clock time until
     * resume().
     */
    public void pause() {

        paused.set(true);

        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.pause();
        }
        if (baseLayer != null) {
            baseLayer.onPrepare();
        }
        if (overlayLayer != null) {
            overlayLayer.onPrepare();
        }
        for (BaseLayer item : layers) {
            item.onPrepare();
        }
        if (addAudioPlayer != null) {
            addAudioPlayer.pause();
        }
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.pause();
        }
        layerManager.setLayersPaused(true);
        clock.setPaused(true);
    }

    /**
     * Restart used for looping. It acts like seekToTimeUs(0) without pausing, so playback
     * continues from 0 with audio rewound and the seek applied at the end of the current pass.
     */
    private void resetLoop() {
        if (clock != null) {
            for (BaseLayer item : layers) {
                item.start();
            }
            status.set(607);
            clock.seekTo(0);
            seeking.set(true);
            seekTargetUs = 0;
            renderTimeUs = seekTargetUs;
            seekPending = true;

            if (addAudioPlayer != null) {
                addAudioPlayer.seek(0);
            }
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.seek(0);
            }
        }
    }

    /**
     * 是否循环播放本次aex动画
     */
    public void setLooping(boolean need) {
        looping.set(need);
    }


    /**
     * Set by seeks, by loop restarts and at playback end; cleared by resume().
     */
    private boolean seekPending = false;
    private long seekTargetUs = -1;//要seek的时间

    /**
     * seek到的位置是绝对时间戳.
     *
     * @param seekToUs
     */
    public void seekToTimeUs(long seekToUs) {
        // Seeking pauses first. The target is clamped (e.g. -5 becomes 0, anything past the
        // duration becomes durationUs) and applied to the clock and renderTimeUs at once. Status
        // 607 makes an idle render thread re-enter the play loop, and resume() or the play loop
        // consumes seekTargetUs.
        this.pause();
        if (clock != null) {

            if (seekToUs < 0) {
                seekToUs = 0;
            }
            if (seekToUs > this.durationUs) {
                seekToUs = this.durationUs;
            }

            for (BaseLayer item : layers) {
                item.start();
            }
            status.set(607);
            clock.seekTo(seekToUs);
            seeking.set(true);
            this.seekTargetUs = seekToUs;
            renderTimeUs = seekTargetUs;
            seekPending = true;
        }
    }

    /**
     * seek到指定的AexImage位置;
     * @param image
     */
    public void seekToAexImage(LSOAexImage image){

        // Targets the middle of the image's span: start 2.0 s and duration 1.0 s give 2.5 s, or
        // 2500000 us. Images not in the module list are ignored.
        if (clock != null && module.getAexImageList().contains(image)) {

            for (BaseLayer item : layers) {
                item.start();
            }

            long seekToUs= (long) ((image.startTimeS+ image.durationS /2.0f)*1000.0f*1000.0f); //seek到当前动画的1/2处

            seekToTimeUs(seekToUs);
        }


    }

    /**
     * seek到指定的AexText位置
     * @param text
     */
    public void seekToAexText(LSOAexText text){
        // Same midpoint rule for texts; texts not in the module list are ignored.
        if (clock != null && module.getAexTextList().contains(text)) {
            long seekToUs= (long) ((text.startTimeS+ text.durationS /2.0f)*1000.0f*1000.0f); //seek到当前动画的1/2处
            seekToTimeUs(seekToUs);
        }
    }

    // --------------------------------------Info
    // methods----------------------
    private long durationUs;

    /**
     * Returns the last rendered or seek target time; it is 0 after a loop has exited.
     */
    public long getCurrentTimeUs() {

        return this.renderTimeUs;
    }

    public long getDurationUs() {
        return this.durationUs;
    }

    /**
     * Audio players are released at once on the caller thread. The render thread is only flagged,
     * and CancelTask waits for it on a separate thread so this call does not block. Before
     * setup(), at status 601, only the audio is released.
     */
    public void cancel() {
        if (addAudioPlayer != null) {
            addAudioPlayer.release();
            addAudioPlayer = null;
        }
        if (this.moduleAudioPlayer != null) {
            moduleAudioPlayer.release();
            this.moduleAudioPlayer = null;
        }

        if (status.get() >= 602) {//如果已经启动,才进行销毁工作.
            cancelled.set(true);
            cancelThread = new Thread(new CancelTask(this));
            cancelThread.start();
        }
    }

    /**
     * 本渲染是否运行;
     *
     * @return
     */
    public boolean isRunning() {
        // True from the moment run() reaches 605 until teardown resets status to 601.
        if (status.get() > 602) {
            return true;
        } else {
            return false;
        }

    }

    // ---------------------------------Generation/Stop trigger----------------------------------
    private void waitForReady() {
        // Polls with a 200 ms timeout and ignores interrupts, so setup() returns only after
        // signalReady() has run.
        synchronized (lock) {
            while (!readySignalled) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    private void signalReady() {
        synchronized (lock) {
            readySignalled = true;
            lock.notify();
        }
    }

    /**
     * release method
     */
    @Override
    public void release() {
        // Clears the parent's ready flag and cancels, and clears the global flag at once, so a new
        // instance can set up even before this render thread ends.
        super.ready.set(false);
        cancel();
        globalRunning.set(false);
    }

    /**
     * Releases the render if it is garbage collected without release().
     */
    @Override
    public void finalize() {

        release();
    }

    // 清除音频转换线程的引用.
    static Thread clearAudioThread(LSOAexPlayerRender render) {
        // Drops the audio thread reference, so setAudioPath() no longer sees a conversion in
        // progress.
        render.audioThread = null;
        return null;
    }

    // 等待渲染线程全部结束.
    static void waitForDone(LSOAexPlayerRender render) {
        // done is cleared before setup() starts run(), so the notify from the end of run() ends
        // this wait even when it comes first. It is cleared again afterward so the next wait
        // starts fresh.
        synchronized (render.lock) {
            while (!render.done) {
                try {
                    render.lock.wait(200L);
                } catch (InterruptedException e) {
                }
            }
        }
        render.done = false;
    }

    // 清除取消线程的引用.
    static Thread clearCancelThread() {
        // Drops the static cancel thread reference, so updateDrawPadSize() no longer waits on it.
        cancelThread = null;
        return null;
    }

    /**
     * Runs on the thread started by cancel(): blocks until the render thread sets done, then
     * clears the static reference.
     */
    private static final class CancelTask implements Runnable {
        private final LSOAexPlayerRender owner;

        CancelTask(LSOAexPlayerRender owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            waitForDone(owner);
            clearCancelThread();
        }
    }

    /**
     * Progress of a texture prepare during playback. Playback does not seek on it, unlike
     * SeekHandler when preparing; false lets the prepare go on.
     */
    private static final class TextureUpdateListener implements ProgressCallback {
        private final LSOAexPlayerRender render;

        TextureUpdateListener(LSOAexPlayerRender render) {
            this.render = render;
        }

        @Override
        public boolean onProgress(int percent) {
            return false;
        }
    }
}
