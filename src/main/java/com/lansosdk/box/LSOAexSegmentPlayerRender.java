/*
 * Plays a segment module on an EGL window surface from its own render thread, and can encode the
 * same layer stack into a video file with mixed audio. Callers first call setup(), which starts
 * the thread and blocks until EGL is ready (state 605). prepareAsync() then moves the state to
 * 606, which lets the thread build the background, Aex, overlay and logo layers plus the module
 * audio. start() moves it to 607 so the thread enters the playback loop. Caller threads and the
 * render thread share only atomic flags and plain fields (paused, seeking, seekTargetUs,
 * switchPending, exporting, cancelled), which the loops poll on each pass. Every frame is composed
 * in the same order: background video, Aex layers, mv overlay, layer group, logo, then flush.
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
 * Inherits the send* event methods and the background colour fields used for every clear. run() is
 * the body of the render thread that setup() starts.
 */
public class LSOAexSegmentPlayerRender extends LSOAexPlayerFeedback implements Runnable {

    /**
     * Monitor for the two thread handoffs: setupReady is set by the render thread once EGL is up
     * or it has exited, and finished is set when the render loop has torn down. Both waits poll
     * every 200 ms.
     */
    final Object lock = new Object();
    /**
     * Set at the very end of runRenderLoop and reset by setup() and by waitForFinished().
     */
    volatile boolean finished = false;

    private volatile boolean setupReady = false;


    /**
     * Set by pause() and cleared only in resume(). resume() returns early unless it is true, so a
     * resume without an earlier pause does nothing.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    // 601 created, 602 setting up, 605 ready, 606 prepared, 607 playing
    private AtomicInteger stateCode = new AtomicInteger(601);
    /**
     * Ends every loop on the render thread. It is cleared again after teardown so the same
     * instance can be set up once more.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Must be true, together with a non-null surfaceTexture, when the thread starts, or
     * runRenderLoop throws before reaching 605.
     */
    private AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private EglWindowSurface windowSurface;
    private EglCore eglCore;
    private AtomicBoolean looping = new AtomicBoolean(false);
    private int drawPadWidth;
    private int drawPadHeight;
    private Context context;
    private PlaybackClock playbackClock;
    private LayerGroup layerGroup;

    /**
     * Minimum gap between rendered preview frames, which throttles the playback loop. 40000 us is
     * one frame at 25 fps; addAeModule replaces it with 1e6 divided by the composition frame rate,
     * so 30 fps gives 33333.
     */
    private long frameDurationUs = 40000;

    /**
     * Used only by the export encoder; 0 falls back to 25.
     */
    private int frameRate = 25;
    /**
     * 0 means the bitrate is derived from the render pixel count when export starts.
     */
    private int encodeBitrate = 0;

    private static AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean activityPaused = new AtomicBoolean(false);
    /**
     * Set by switchCompSurface() and cleared by the playback loop once it has applied the staged
     * new* values. While it is set, further switch requests are rejected.
     */
    private AtomicBoolean switchPending = new AtomicBoolean(false);
    private AtomicBoolean surfaceChanged = new AtomicBoolean(false);
    /**
     * Staged by switchCompSurface() on the caller thread and copied into the live size and surface
     * fields only by the render thread.
     */
    private int newCompWidth;
    private int newCompHeight;
    private int newSurfaceWidth;
    private int newSurfaceHeight;
    private SurfaceTexture newSurfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceTexture surfaceTexture;
    /**
     * One AexLayerSource per composition layer, built during prepare and cleared at teardown.
     */
    private List<AexLayerSource> layers = new ArrayList<>();

    /**
     * Marked dirty after every successful frame decode, and reset at teardown.
     */
    private ArrayList<AexImageBody> aexImageBodies = new ArrayList<>();

    /**
     * Exists only when the module has a background video.
     */
    private VideoLayerSource backgroundRender;
    private OverlayLayer mvRender;

    /**
     * Must be set through addAeModule() before the thread reaches prepare, because
     * prepareAudioAndLayers dereferences it without a check.
     */
    private LSOAexSegmentModule segmentModule = null;

    private BitmapLayerSource logoLayer = null;
    private Bitmap logoBitmap = null;
    /**
     * When both are set, logoPosition takes precedence over logoPoint.
     */
    private LSOLayerPosition logoPosition = null;
    private LSOPoint logoPoint = null;

    private float addAudioVolume = 1f;

    AudioClip2 addAudioPlayer;
    Thread audioConvertThread = null;
    /**
     * Clip range chosen by setAudioPath(), already clamped to the module duration.
     */
    long audioStartUs;
    long audioEndUs;

    private boolean pendingFlag = false;

    private int unusedCount = 0;

    float speed = 1.0f;

    private String audioPath;
    private float moduleAudioVolume = 1f;
    private AudioClip2 moduleAudioPlayer = null;
    private long durationUs;

    /**
     * Time of the last rendered frame, or the pending seek target. Both the render thread and seek
     * calls write it, and it is reset to 0 when a playback or export loop exits.
     */
    long playTimeUs = 0;
    public AtomicBoolean seeking = new AtomicBoolean(false);

    private String outputPath;

    private AtomicBoolean exporting = new AtomicBoolean(false);
    private AudioMixEncodePad audioMixer;
    private int renderWidth=0;
    private int renderHeight=0;
    private List<String> tempFiles = new ArrayList<>();

    /**
     * Starts at -1 so the first renderAt() always reports a seek.
     */
    private long lastFrameUs = -1;
    private LSOAexImage firstImage=null;
    private LSOAexImage currentImage=null;

    private int unusedIndex = 0;
    private List<LSOAexImage> images=null;
    private List<LSOAexText> texts=null;

    private boolean needsRedraw = false;

    /**
     * -1 means no seek is pending. A value of 0 or more is consumed by the playback loop or by
     * resume().
     */
    private long seekTargetUs = -1;

    /**
     * Holds the cancel helper thread started by cancel(), not the thread that renders.
     * updateDrawPadSize() joins it.
     */
    static Thread renderThread = null;

    /**
     * Only creates the clock and the layer group. Nothing runs until setup().
     */
    public LSOAexSegmentPlayerRender(Context context) {
        this.context = context;
        playbackClock = new PlaybackClock();
        layerGroup = new LayerGroup(false);
    }


    /**
     * While activityPaused is set, the playback loop skips drawing and sleeps 10 ms per pass.
     * Clearing it does not resume playback; start() or resume() must be called.
     */
    public void onActivityPaused(boolean paused) {
        activityPaused.set(paused);
        ready.set(!paused);
        if (paused) {
            pause();
        }
    }

    /**
     * Accepted only while playing (607) with no switch pending and all sizes positive, and
     * rejected calls are logged only in state 607. A request identical to the current values is
     * ignored. The render thread applies it on its next playback pass, and it recreates the window
     * surface only when the SurfaceTexture object differs.
     */
    public void switchCompSurface(int drawpadWidth, int drawpadHeight,
                                  SurfaceTexture surface, int width, int height) {
        if (switchPending.get() || surface == null || stateCode.get() != 607 ||
                drawpadWidth <= 0 || drawpadHeight <= 0 ||
                width <= 0 || height <= 0) {
            if (stateCode.get() == 607) {
                LSOLog.e(" switchCompSurface error. comp size :" + drawpadWidth + " x " + drawpadHeight
                        + " surface:" + width + " x " + height);
            }
            return;
        }

        if (drawpadWidth == this.drawPadWidth && drawpadHeight == this.drawPadHeight &&
                width == this.surfaceWidth && height == this.surfaceHeight &&
                surface == this.surfaceTexture) {
            LSOLog.d("all value is same  switchCompSurface method not work ");
            return;
        }

        this.newSurfaceTexture = surface;
        this.newCompWidth = drawpadWidth;
        this.newCompHeight = drawpadHeight;
        this.newSurfaceWidth = width;
        this.newSurfaceHeight = height;

        this.surfaceChanged.set(true);
        this.switchPending.set(true);


        LSOLog.d("switchCompSurface work . newSurface != this.surface is: " + (surface != this.surfaceTexture));
    }


    /**
     * Waits up to one second for the previous cancel helper, that is, for the old render loop to
     * finish. After the timeout it proceeds anyway. The new sizes take effect when runRenderLoop
     * next starts, where they pass through fixWidth1936.
     */
    public void updateDrawPadSize(int drawpadWidth, int drawpadHeight) {
        if (renderThread!=null){
            try {
                renderThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread=null;
        }

        this.drawPadWidth = drawpadWidth;
        this.drawPadHeight = drawpadHeight;
    }


    public void setLooping(boolean bLoop) {
        looping.set(bLoop);
    }

    /**
     * Must be called before setup(), because the render thread reads these fields when it starts.
     */
    public void setSurface(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        this.surfaceReady.set(true);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /**
     * Only affects the check made when the render thread starts.
     */
    public void cancelSurface() {
        surfaceReady.set(false);
    }

    /**
     * Sets the module duration on the clock and on totalDurationUs. When the composition has image
     * bodies, it takes the image list, the first image and the frame duration (25 fps gives 40000
     * us). Background and mv renderers are created here but sized and prepared later on the render
     * thread.
     */
    public void addAeModule(LSOAexSegmentModule module) throws Exception {
        if (module == null || module.composition == null) {
            throw new Exception("addAeModule error. module json is null");
        }
        segmentModule = module;
        durationUs = module.getDurationUs();
        totalDurationUs = durationUs;
        playbackClock.setDurationUs(durationUs);


        layerGroup.seekLayers(durationUs);
        if (module.backgroundVideo != null) {
            backgroundRender = new VideoLayerSource(module.player);
        }

        if (module.composition.getImageBodies() != null) {
            this.images = module.getImages();
            this.currentImage = module.getImages().get(0);
            this.aexImageBodies = module.composition.getImageBodies();
            this.frameDurationUs = (long) (1000000F / module.composition.getFrameRate());
        }
        if (module.mvVideo != null) {
            mvRender = new OverlayLayer(module.mvVideo);
        }

    }

    /**
     * Stored only; the logo layer is built after prepare, or at export if still missing, so it
     * must be set before then. Null or recycled bitmaps are ignored.
     */
    public void addLogoBitmap(Bitmap bitmap, LSOLayerPosition position) {
        if (bitmap != null && !bitmap.isRecycled()) {
            logoBitmap = bitmap;
            logoPosition = position;
        }
    }

    /**
     * Same storage rule as the position variant, with an explicit pixel offset.
     */
    public void addLogoBitmap(Bitmap nBit, int x, int y) {
        if (nBit != null && !nBit.isRecycled()) {
            logoBitmap = nBit;
            logoPoint = new LSOPoint(x, y);
        }
    }


    /**
     * The order matters: it pauses, releases the previous added audio, then rejects the call while
     * a conversion thread exists. With no listener it returns after the release, so the added
     * audio is simply removed. An invalid range (end <= start or start < 0) uses the whole module.
     * A longer range is cut to the module length: start 2 s, end 20 s, duration 10 s gives an end
     * of 12 s. Conversion runs on a new thread.
     */
    public void setAudioPath(String path, float volume, long start, long end, OnAddPathListener listener) {
        pause();

        if (addAudioPlayer != null) {
            addAudioPlayer.release();
            addAudioPlayer = null;
        }

        if (audioConvertThread != null && listener != null) {
            LSOLog.e("setAudioPath error.   is converting ");
            listener.onSuccess(null, false);
            return;
        }

        if (listener == null) {
            return;
        }
        LSOLog.d("setAudioPath start:" + start + " end:" + end);

        MediaSource av = new MediaSource(path);
        if (!av.prepare() || !av.hasAudio()) {
            LSOLog.e("setAudioPath error.  input path is :" + av);
            listener.onSuccess(null, false);
        }else{
            setAddPathListener(listener);
        	sendAddPathPercent();
            // Both bounds are in microseconds, like durationUs.
            if (end <= start || start < 0) {
                audioStartUs = 0;
                audioEndUs = durationUs;
            } else {
                audioStartUs = start;
                audioEndUs = end;
                if ((audioEndUs - audioStartUs) > durationUs) {
                    audioEndUs = audioStartUs + durationUs;
                }
            }
            audioConvertThread = new Thread(new AudioConvertRunnable(this,av,volume));
            audioConvertThread.start();
        }
    }

    /**
     * Values outside 0 to 5 are ignored without a log.
     */
    public void setAddAudioVolume(float volume) {
        if (volume >= 0f && volume <= 5f) {
            this.addAudioVolume = volume;
            if (addAudioPlayer != null) {
                addAudioPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Reports 0 when no added audio player exists, whatever volume was stored.
     */
    public float getAddAudioVolume() {
        if (addAudioPlayer != null) {
            return addAudioVolume;
        }
        return 0f;
    }

    /**
     * The layer is sized with the current composition and view sizes, queued as pending in the
     * layer group, and given the module duration as its source end. It is returned before it is
     * ever drawn. A null or non-bitmap asset yields null.
     */
    public LSOLayer addBitmapLayer(LSOAsset asset,long startTimeUs){
        if(asset==null || !asset.isBitmap() ){
        	LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
        BitmapImageLayer layer=new BitmapImageLayer(asset.bitmapAsset, 2, context);
        layer.setCompAndViewSize(drawPadWidth, drawPadHeight, surfaceWidth, surfaceHeight);
        layer.setStartTimeOfComp(startTimeUs);
        layerGroup.addPendingLayer(layer);
        layer.setSourceEndTimeUs(durationUs);
        layer.canProcessOnGpu();
        return layer;
    }

    /**
     * Same flow as addBitmapLayer for GIF assets, without a log on rejection.
     */
    public LSOLayer addGifLayer(LSOAsset asset, long startTimeUs){
        if(asset==null || !asset.isGif() ){
            return null;
        }
        GifLayer3 layer=new GifLayer3(asset.gifAsset,context);
        layer.setCompAndViewSize(drawPadWidth, drawPadHeight, surfaceWidth, surfaceHeight);
        layer.setStartTimeOfComp(startTimeUs);
        layerGroup.addPendingLayer(layer);
        layer.setSourceEndTimeUs(durationUs);
        layer.canProcessOnGpu();
        return layer;
    }

    /**
     * Removal is handed to the layer group and not done immediately.
     */
    public void removeLayerAsync(LSOLayer layer) {
        if (layerGroup != null) {
            layerGroup.removeLayer(layer);
        }
    }

    public void removeAllOverlayLayersAsync() {
        if (layerGroup != null) {
            layerGroup.requestClearIfNotConcat();
        }
    }

    /**
     * The current time is passed through TimeUtil.roundToHundredths and compared with each image's
     * start and start plus duration, both inclusive. A linear scan returns the first match, so at
     * a shared boundary the earlier image wins. Requires addAeModule() first.
     */
    public LSOAexImage getCurrentImageInfo() {
        long timeUs = getCurrentTimeUs();
        List<LSOAexImage> images = segmentModule.getImages();

        float currentSeconds = TimeUtil.roundToHundredths(timeUs);

        for (int i = 0; i < images.size(); i++) {
            LSOAexImage image = images.get(i);

            if (currentSeconds >= image.startTimeS &&
                    currentSeconds <= image.startTimeS + image.durationS) {
                return image;
            }
        }

        LSOLog.e(" getCurrentImageInfo  error. return null");
        return null;
    }

    /**
     * Only state 601 starts a thread, here a local one distinct from the static renderThread
     * field. It returns true only if the thread reached 605. If the thread exits early the state
     * stays 602 and false is returned. Any later call in a state above 601 returns true without
     * starting anything.
     */
    public boolean setup() {
        if (stateCode.get() == 601) {
            stateCode.set(602);
            setupReady = false;
            finished = false;
            Thread renderThread = new Thread(this);
            renderThread.start();
            waitForSetup();
            if (stateCode.get() == 605) {
                return true;
            } else {
                return false;
            }
        } else if (stateCode.get() > 601) {
            return true;
        }
        return false;
    }

    /**
     * A null listener is ignored, a missing surface raises error 1205, and export in progress
     * fails. Only 605 advances to 606, which ends the render thread's idle loop so it goes on to
     * build layers and audio. Already playing reports success; other states report failure.
     */
    public void prepareAsync(OnPrepareListener prepareListener) {

        if (prepareListener == null) {
            return;
        }else if(surfaceTexture==null){
            dispatchError(1205);
            return ;
        }
        else if (exporting.get()){
            prepareListener.onSuccess(false);
            LSOLog.e("prepareAsync error.  exporting.  code is 20013");
            return;
        }else if(stateCode.get() == 605){
            stateCode.set(606);
            this.setPrepareListener(prepareListener);
            sendPreparePercent(10);
        }else if(stateCode.get() == 607){
            prepareListener.onSuccess(true);
        }
        else{
            LSOLog.e("prepareAsync play error.  code is 20013");
            prepareListener.onSuccess(false);
        }
    }

    /**
     * From 606, the move to 607 makes the render thread enter runPlaybackLoop on its next pass,
     * with both audio players rewound to 0. In other states it resumes when not playing.
     */
    public void start() {
        if(surfaceTexture==null){
            dispatchError(1205);
            return ;
        }
        else if (exporting.get()) {
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return;
        } else if (stateCode.get() == 606) {
            stateCode.set(607);
            this.sendStateChanged(LSOStateType.PLAYING);
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.seek(0);
            }
            if (addAudioPlayer != null) {
                addAudioPlayer.seek(0);
            }
        } else if (!isPlaying()) {
            resume();

        } else {
            LSOLog.e("startPreview play error.  code is 20013");
        }
    }

    /**
     * No-op while exporting or when not paused. A pending seek target becomes playTimeUs before
     * the audio players are seeked, so sound restarts where the picture does.
     */
    public void resume() {
        if (exporting.get() || !paused.get()) {
            return;
        }
        for (BaseLayer layer : layers) {
            layer.start();
        }
        stateCode.set(607);

        if (seeking.get() && seekTargetUs >= 0) {
            playTimeUs = seekTargetUs;
            seekTargetUs = -1;
        }

        if (backgroundRender != null) {
            backgroundRender.onStart();
        }
        if (mvRender != null) {
            mvRender.onStart();
        }
        for (BaseLayer layer : layers) {
            layer.onStart();
        }

        seeking.set(false);
        paused.set(false);

        layerGroup.setLayersPaused(false);
        playbackClock.setPaused(false);
        if (addAudioPlayer != null) {
            addAudioPlayer.seek(playTimeUs);
        }
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.seek(playTimeUs);
        }
        needsRedraw = false;

    }

    /**
     * exporting is set only while in state 607. The playback loop exits when it sees the flag, and
     * the outer render loop then runs runExportLoop.
     */
    public void startExport() {
        if (exporting.get()) {
            return;
        }

        if (addAudioPlayer != null) {
            addAudioPlayer.play();
        }
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.play();
        }
        for (BaseLayer layer : layers) {
            layer.start();
        }


        if (stateCode.get() == 607) {
            exporting.set(true);
        } else {
            LSOLog.e(this.getClass().getName() + " play error.  start export error. status is : " + stateCode.get());
        }
    }


    /**
     * True only in state 607 or above while not paused.
     */
    public boolean isPlaying() {
        if (stateCode.get() >= 607 && !paused.get()) {
            return true;
        }
        return false;
    }


    @Override
    public void run() {
        // The flag is static, so only one render thread can run per process across all
        // instances. A second one logs, signals setupReady and exits without touching shared state.
        if (running.get()) {
            for (int i = 0; i < 10; i++) {
                LSOLog.e(this.getClass().getName() + " has running. setup this render error.");
            }
            synchronized (lock) {
                setupReady = true;
                lock.notify();
            }
            return;
        }
        try {
            running.set(true);

            // runRenderLoop tears down and nulls EGL itself on a normal exit, so the release calls
            // in finally do real work only after an exception. Setting setupReady there also frees
            // a setup() still waiting on a failed start.
            runRenderLoop();
        } catch (Exception exception) {
            LSOLog.e("AEX Render run is error!!!", exception);
            // Failures are reported through the export-percent channel as code 1200.
            sendExportPercent(1200);
            exception.printStackTrace();
        } finally {
            LayerShader.shutdown();
            layerGroup.clearAllLayers();
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            AexSourceManager.getInstance().release();
            running.set(false);
            synchronized (lock) {
                setupReady = true;
                lock.notify();
            }
        }

    }

    /**
     * Three phases: create EGL and the window surface, then signal setup; idle until prepareAsync;
     * build layers and audio, then loop over playback and export passes until cancelled, then tear
     * down.
     */
    private void runRenderLoop() throws Exception {
        TimeUtil.logRunning(this.getClass().getName());

        eglCore = new EglCore(1);

        if (surfaceTexture != null && surfaceReady.get()) {
            windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
            if (!windowSurface.create()) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                LSOLog.e(this.getClass().getName() + " build window surface error.");
                throw new Exception(this.getClass().getName() + " build window surface error.");
            }
        } else {
            throw new Exception(this.getClass().getName() + " surface is not ready.");
        }

        windowSurface.makeCurrent();
        // Drawpad sizes are adjusted once here, before any layer is sized from them.
        drawPadWidth = TimeUtil.fixWidth1936(drawPadWidth);
        drawPadHeight = TimeUtil.fixWidth1936(drawPadHeight);

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.init();
        stateCode.set(605);
        
        synchronized (lock) {
            setupReady = true;
            lock.notify();
        }

        // Idle phase: keeps clearing the window every 10 ms until prepareAsync() changes the state
        // from 605, or until cancel.
        while (stateCode.get() == 605 && !cancelled.get()) {
            windowSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
            TimeUtil.sleepMillis(10);
        }

        prepareAudioAndLayers();

        // The logo is built after prepare so it can use the final drawpad and surface sizes.
        if (logoBitmap != null) {
            logoLayer = new BitmapLayerSource(logoBitmap);
            logoLayer.setDimensions(this.drawPadWidth, drawPadHeight, this.durationUs);
            logoLayer.setOffset(surfaceWidth, surfaceHeight);
            logoLayer.prepareRender();

            if (logoPosition != null) {
                logoLayer.setLayerPosition(logoPosition);
            } else if (logoPoint != null) {
                logoLayer.setPosition(logoPoint.x, logoPoint.y);
            }
        }

        // Each pass runs playback while in 607, lets the layer group do pending work, and exports
        // if requested. It then drops back to 606 and pauses, so start() must move to 607 again
        // before frames are drawn. When already paused it sleeps 20 ms per pass.
        while (!cancelled.get()) {
            if (stateCode.get() == 607) {
                runPlaybackLoop();
            }
            layerGroup.renderLayersSafe(eglCore);
            if (exporting.get() && !cancelled.get()) {
                runExportLoop();
            }
            // Leaving 607 here is what stops a finished playback or export from re-entering on the
            // next pass.
            stateCode.set(606);
            if (!paused.get()) {
                pause();
            } else {
                TimeUtil.sleepMillis(20);
            }
        }
        if (backgroundRender != null) {
            backgroundRender.clearTasks();
        }
        if (layers != null) {
            for (BaseLayer layer : layers) {
                layer.clearTasks();
            }
        }

        layers.clear();

        for (AexImageBody image : aexImageBodies) {
            image.reset();
        }

        if (mvRender != null) {
            mvRender.clearTasks();
        }
        layerGroup.clearAllLayers();
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        // Resetting state and flags lets setup() start a new thread on this instance.
        stateCode.set(601);
        cancelled.set(false);
        paused.set(false);
        seeking.set(false);
        TimeUtil.logCompleted(this.getClass().getName());
        synchronized (lock) {
            finished = true;
            lock.notify();
        }
    }

    /**
     * Module audio is chosen as follows: the background video's own track, extracted, if it has
     * audio; otherwise the mv video's audio path. A module audioPath overrides both. So a module
     * with an audio background video and an audioPath uses the audioPath.
     */
    private void prepareAudioAndLayers() throws Exception {
        if (backgroundRender != null) {
            backgroundRender.setDimensions(drawPadWidth, drawPadHeight, durationUs);
            backgroundRender.setOffset(surfaceWidth, surfaceHeight);
            backgroundRender.prepareRender();
            backgroundRender.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }
        if (mvRender != null) {
            mvRender.setDimensions(drawPadWidth, drawPadHeight, durationUs);
            mvRender.setOffset(surfaceWidth, surfaceHeight);
            mvRender.prepareRender();
            mvRender.setScaleType(LSOScaleType.FILL_COMPOSITION);
        }

        List<AexLayer> layers = segmentModule.composition.getLayers();
        // The image or video source is decoded before the AE layer renderers are built.
        AexSourceManager.getInstance().decodeFrame(new SurfaceSetupTask(this));

        if (layers != null && layers.size() > 0) {
            for (int i = 0; i < layers.size(); i++) {
                AexLayer layer = layers.get(i);
                AexLayerSource obj = new AexLayerSource(layer.body);
                obj.setDimensions(drawPadWidth, drawPadHeight, durationUs);
                obj.setOffset(surfaceWidth, surfaceHeight);
                obj.prepareRender();
                // Marks each body as waiting for its source.
                layer.body.setPendingSource(true);
                this.layers.add(obj);
            }
        }

        if (segmentModule.backgroundVideo != null && segmentModule.backgroundVideo.hasAudio()) {
            AudioCommandEditor audioEx = new AudioCommandEditor();
            audioPath = audioEx.executeGetAudioTrack(segmentModule.backgroundVideo.filePath);
        } else if (segmentModule.mvVideo != null) {
            audioPath = segmentModule.mvVideo.getAudioPath();
        }

        if (segmentModule.audioPath != null) {
            audioPath = segmentModule.audioPath;
        }

        // The module audio player is created only if the chosen file prepares and has an audio
        // track, and it spans the whole module.
        if (audioPath != null) {
            MediaSource av = new MediaSource(audioPath);
            if (av.prepare() && av.hasAudio()) {
                moduleAudioPlayer = new AudioClip2(av, moduleAudioVolume, 0, durationUs);
            }
        }

        // Prepare completion is sent only after the background video feeder is ready, so the first
        // frame has video.
        if(backgroundRender!=null) {
        	backgroundRender.waitForFeeder();
        }
        sendPrepareCompleted();
    }

    
    /**
     * Values outside 0 to 10 are ignored. The value also drives the module track level at export,
     * where 0 drops the track.
     */
    public void setModuleAudioVolume(float volume) {
        if (volume >= 0f && volume <= 10f) {
            this.moduleAudioVolume = volume;
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.setVolume(volume);
            }
        }
    }

    
    public float getModuleAudioVolume() {
        return moduleAudioVolume;
    }



    /**
     * Each pass lets the layer group do pending work, skips while the activity is paused, creates
     * a window surface if needed, applies a pending surface switch, decodes a frame, and then
     * handles either completion or a timed render. It exits when exporting starts or on cancel,
     * leaving playTimeUs at 0.
     */
    private boolean runPlaybackLoop() throws Exception {
        boolean playbackCompleted = false;
        totalDurationUs = durationUs;
        resume();
        if (surfaceReady.get() && windowSurface == null) {
            windowSurface.makeCurrent();
        }

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


        playbackClock.reset();
        playbackClock.setPaused(false);
        while (!cancelled.get() && !exporting.get()) {

            layerGroup.renderLayersSafe(eglCore);
            if (activityPaused.get()) {
                TimeUtil.sleepMillis(10);
                continue;
            }
            if (windowSurface == null && surfaceTexture != null) {
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                if (!windowSurface.create()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception(this.getClass().getName() + " build window surface error.");
                }
            }
            // The new composition and surface sizes are applied even when the SurfaceTexture is
            // unchanged. Only a different texture recreates the window surface.
            if (switchPending.get() &&
                newSurfaceTexture!=null&&
                    newSurfaceHeight > 0 &&
                    newSurfaceWidth > 0) {

                if (newSurfaceTexture != surfaceTexture) {
                    surfaceTexture = newSurfaceTexture;

                    if (windowSurface != null) {
                        windowSurface.release();
                        windowSurface = null;
                    }

                    windowSurface = new EglWindowSurface(eglCore, new Surface(newSurfaceTexture), false);
                    if (!windowSurface.create()) {
                        if (eglCore != null) {
                            eglCore.release();
                            eglCore = null;
                        }
                        LSOLog.e(this.getClass().getName() + " build window surface error.");
                        throw new Exception(this.getClass().getName() + " build window surface error.");
                    }
                }

                drawPadWidth = newCompWidth;
                drawPadHeight = newCompHeight;
                surfaceWidth = newSurfaceWidth;
                surfaceHeight = newSurfaceHeight;

                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                switchPending.set(false);
                surfaceChanged.set(false);
            }

            
                drawFrameTask();

            // At the end, looping restarts from 0. Otherwise the end time and completion are
            // reported once and playback pauses; later passes only sleep 40 ms until a seek or
            // restart clears the completed state.
            if (playbackClock != null && playbackClock.completed.get()) {
                if (looping.get()) {
                    restartPlayback();
                } else if (!playbackCompleted) {
                    long endSeekUs = durationUs;
                    sendCurrentTime(endSeekUs);
                    sendSeekTo(endSeekUs);
                    sendPlayCompleted();

                    pause();

                    needsRedraw = true;
                    playbackCompleted = true;
                } else {
                    TimeUtil.sleepMillis(40);
                }
            } else {
                playbackCompleted = false;
                boolean shouldRenderFrame = false;
                long currentTime = 0;

                if (playbackClock != null) {
                    currentTime = playbackClock.getCurrentTimeUs();

                    // While paused, a frame is drawn on every pass at the clock time, so seeks
                    // become visible without playing.
                    if (paused.get()) {
                        shouldRenderFrame = true;
                        playTimeUs = currentTime;
                        TimeUtil.sleepMillis(10);
                    }
                    else if (currentTime == 0 || currentTime > playTimeUs + frameDurationUs) {
                        playTimeUs = playbackClock.getCurrentTimeUs();
                        shouldRenderFrame = true;
                    }
                }

                if (shouldRenderFrame) {
                    renderAt(playTimeUs);
                } else {
                    TimeUtil.sleepMillis(15);
                }
            }

            final int seekDelayMs = 6;
            if (seeking.get() || paused.get()) {
                TimeUtil.sleepMillis(seekDelayMs);
            }

            // The seek target is applied only after the 6 ms pause above.
            if (seeking.get() && seekTargetUs >= 0) {
                playTimeUs = seekTargetUs;
                seekTargetUs = -1;
                seeking.set(false);
            }

        }

        playTimeUs = 0;
        return true;
    }

    /**
     * When decodeFrame returns true, every image body is marked dirty so its texture is refreshed,
     * and deleteFiles() runs.
     */
    private void drawFrameTask() {
        if(AexSourceManager.getInstance().decodeFrame(new FrameDrawTask(this))){
            for(int indexBody =0;indexBody<aexImageBodies.size();indexBody++){
                aexImageBodies.get(indexBody).markDirty();
            }
            deleteFiles();
        }
    }


    /**
     * Builds the logo if it is missing, sets the render size (defaulting to the drawpad), prepares
     * the audio mix, and encodes frames from 0 to the duration on the same EGL context. After a
     * normal finish it muxes the mixed audio in and reports the file.
     */
    private boolean runExportLoop() throws Exception {
        if (logoBitmap != null && logoLayer == null) {
            logoLayer = new BitmapLayerSource(logoBitmap);
            logoLayer.setDimensions(drawPadWidth, drawPadHeight, durationUs);
            logoLayer.setOffset(surfaceWidth, surfaceHeight);
            logoLayer.prepareRender();
            if (logoPosition != null) {
                logoLayer.setLayerPosition(logoPosition);
            } else if (logoPoint != null) {
                logoLayer.setPosition(logoPoint.x, logoPoint.y);
            }
        }

        if (this.renderWidth == 0 || this.renderHeight == 0) {
            this.renderWidth = drawPadWidth;
            this.renderHeight = drawPadHeight;
        }
        // The render size passes through fixWidth1936 again even when it defaults to the already
        // adjusted drawpad size.
        this.renderWidth = TimeUtil.fixWidth1936(this.renderWidth);
        this.renderHeight = TimeUtil.fixWidth1936(this.renderHeight);
        if (backgroundRender != null) {
            backgroundRender.onDraw();
            backgroundRender.updateFilterSize(this.renderWidth, this.renderHeight);
        }

        for (BaseLayer l : layers) {
            l.onDraw();
            l.updateFilterSize(this.renderWidth, this.renderHeight);
        }
        layerGroup.updateLayersViewport(false, this.renderWidth, this.renderHeight);

        if (mvRender != null) {
            mvRender.onDraw();
            mvRender.updateFilterSize(this.renderWidth, this.renderHeight);
        }

        audioMixer = new AudioMixEncodePad();
        audioMixer.initHead(durationUs);
        new AudioCommandEditor();
        // Module audio is converted to PCM for the mixer, starts at 0, and its file is queued for
        // deletion. A volume of 0 leaves it out.
        if (audioPath != null && moduleAudioVolume > 0) {
            AudioCommandEditor extractor = new AudioCommandEditor();
            String pcmPath = extractor.extractPcm(audioPath);
            AudioFileLayer clip = audioMixer.addSegment(pcmPath, durationUs, 0);
            if (clip != null) {
                clip.setVolume(moduleAudioVolume);
            }
            tempFiles.add(pcmPath);
        }

        // The added clip is mixed from its own path and length at offset 0, and is left out at
        // volume 0.
        if (addAudioPlayer != null && addAudioVolume > 0) {
            String audioPath = addAudioPlayer.getPath();
            AudioFileLayer clip = audioMixer.addSegment(audioPath, addAudioPlayer.getDurationUs(), 0);
            if (clip != null) {
                clip.setVolume(addAudioVolume);
            }
        }
        audioMixer.start();

        VideoEncoder encode = new VideoEncoder();
        encode.init();
        outputPath = FileUtils.createVideoPath();


        int framerate;
        if (frameRate == 0) {
            framerate = 25;
        } else {
            framerate = frameRate;
        }
        // Computed once and kept in the field, so a later export reuses it.
        if (encodeBitrate == 0) {
            encodeBitrate = TimeUtil.bitrateForPixelsLow(renderWidth * renderHeight);
        }
        encode.setup(eglCore, renderWidth, renderHeight, encodeBitrate, framerate, outputPath);


        encode.makeCurrent();
        GlViewport.set(renderWidth, renderHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.init();
        playTimeUs = 0;

        encode.start();
        boolean first = true;
        int frameCount = 0;
        // The loop is inclusive of the duration. At 25 fps and a 1000000 us duration, it encodes
        // frames at 0, 40000 up to 1000000, which is 26 frames.
        while (exporting.get() && !cancelled.get() && playTimeUs <= durationUs) {
            sendTimeChanged(playTimeUs);
            if (backgroundRender != null) {
                backgroundRender.checkTimeReady(playTimeUs);
            }
            if (mvRender != null) {
                mvRender.checkTimeReady(playTimeUs);
            }
            for (BaseLayer layer : layers) {
                layer.checkTimeReady(playTimeUs);
            }
            if (logoLayer != null) {
                logoLayer.checkTimeReady(playTimeUs);
            }

            layerGroup.updateLayersTime(playTimeUs);
            if (backgroundRender != null) {
                backgroundRender.applyEffects();
            }

            for (BaseLayer layer : layers) {
                if (layer.shouldRender()) {
                	layer.applyEffects();
                }
            }
            if (mvRender != null) {
                mvRender.applyEffects();
            }
            layerGroup.refreshLayers();
            if (logoLayer != null) {
                logoLayer.applyEffects();
            }
            
            // A failed layer check reports 1204 and cancels the whole render thread.
            if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)) {
                sendExportPercent(1204);
                cancelled.set(true);
                return false;
            }

            GlUtils.clearColor(0, 0, 0, 0);
            GlViewport.set(renderWidth, renderHeight);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            if (backgroundRender != null) {
                backgroundRender.applyFilter();
            }
            for (BaseLayer layer : layers) {
                if (layer.shouldRender()) {
                	layer.applyFilter();
                }
            }

            if (mvRender != null) {
                mvRender.applyFilter();
            }
            layerGroup.processLayers();
            if (logoLayer != null) {
                logoLayer.applyFilter();
            }

            LayerShader.flushLayers();
            if (playTimeUs > durationUs) {
                playTimeUs = durationUs;
            }
            encode.encodeFrame(playTimeUs);
            // The encoder state is checked only from the second frame on, and -2 is reported as
            // code 1200.
            if (!first) {
                if (encode.getEncodeState() == -2L) {
                    sendExportPercent(1200);
                }
            }

            first = false;
            frameCount++;
            if (framerate != 0) {
                // Time is recomputed from the frame count instead of adding a step each frame, so
                // rounding does not build up: frame 3 at 30 fps is 100000 us.
                playTimeUs = (frameCount * 1000000L) / framerate;
            } else {
                playTimeUs = (frameCount * 1000000L) / 25;
            }
        }
        encode.stop();
        LayerShader.shutdown();
        encode.release();
        exporting.set(false);
        // A cancelled export deletes its output. Otherwise the muxed file replaces the silent
        // video, which is deleted. If there is no audio file or the merge fails, the silent video
        // path is reported instead.
        if (cancelled.get()) {
            FileUtils.deleteFile(outputPath);
        } else {
            String audioPath = audioMixer.waitForPath();
            String savePath = FileUtils.createVideoPath();
            if (FileUtils.fileExist(audioPath) && DrawPadAllRunnable2.mergeAudioVideo(outputPath, audioPath, savePath)) {
                FileUtils.deleteFile(outputPath);
                sendExportCompleted(savePath);
            } else {
                sendExportCompleted(outputPath);
            }
        }
        playTimeUs = 0;
        return true;
    }

    /**
     * Runs the per-layer time and effect pass first, then draws every layer into the window in the
     * same order as export, and swaps the buffers.
     */
    private void renderAt(long timeUs) {


        if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha, 6)) {
            sendExportPercent(1204);
            cancelled.set(true);
            return;
        }

        // Time callbacks are suppressed while seeking or paused, but a seek notification still
        // goes out whenever the frame time changes.
        if (!seeking.get() && !paused.get()) {
            sendCurrentTime(timeUs);
        }

        if (lastFrameUs != timeUs) {
            lastFrameUs = timeUs;
            sendSeekTo(timeUs);
        }

        if (backgroundRender != null) {
            backgroundRender.checkTimeReady(timeUs);
            backgroundRender.applyEffects();
        }

        for (BaseLayer layer : layers) {
            layer.checkTimeReady(timeUs);
            if (layer.shouldRender()) {
                layer.applyEffects();
            }
        }

        if (mvRender != null) {
            mvRender.checkTimeReady(timeUs);
            mvRender.applyEffects();
        }

        layerGroup.updateLayersTime(timeUs);
        layerGroup.refreshLayers();

        if (logoLayer != null) {
            logoLayer.checkTimeReady(timeUs);
            logoLayer.applyEffects();
        }

        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

        if (backgroundRender != null) {
            backgroundRender.applyFilter();
        }
        for (BaseLayer layer : layers) {
            if (layer.shouldRender()) {
                layer.applyFilter();
            }
        }

        if (mvRender != null) {
            mvRender.applyFilter();
        }
        layerGroup.processLayers();
        if (logoLayer != null) {
            logoLayer.applyFilter();
        }
        LayerShader.flushLayers();
        // timeUs times 1000 gives nanoseconds, the unit the presentation time takes here.
        windowSurface.setPresentationTime(timeUs * 1000);
        windowSurface.swapBuffers();
    }


    /**
     * Callable from caller threads and from the render thread itself. The flag is set first so the
     * playback loop switches to paused rendering at once. Layers go back to onPrepare, and the
     * layer group, clock and audio are paused.
     */
    public void pause() {
        paused.set(true);
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.pause();
        }

        if (backgroundRender != null) {
            backgroundRender.onPrepare();
        }
        if (mvRender != null) {
            mvRender.onPrepare();
        }
        for (BaseLayer layer : layers) {
            layer.onPrepare();
        }

        if (addAudioPlayer != null) {
            addAudioPlayer.pause();
        }
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.pause();
        }
        layerGroup.setLayersPaused(true);

        playbackClock.setPaused(true);
    }

    /**
     * Seeks the clock to 0 and schedules a 0 seek target without pausing, so a looping playback
     * continues straight on.
     */
    private void restartPlayback() {
        if (playbackClock != null) {
            for (BaseLayer layer : layers) {
                layer.start();
            }
            stateCode.set(607);
            playbackClock.seekTo(0);
            seeking.set(true);
            seekTargetUs = 0;
            playTimeUs = seekTargetUs;
            needsRedraw = true;

            if (addAudioPlayer != null) {
                addAudioPlayer.seek(0);
            }
            if (moduleAudioPlayer != null) {
                moduleAudioPlayer.seek(0);
            }
        }
    }

    /**
     * Clamps the time to the range 0 to duration, so -5 becomes 0. It pauses, forces state 607 so
     * the thread stays in or enters the playback loop, and sets playTimeUs at once so
     * getCurrentTimeUs() shows the target before it is drawn.
     */
    public void seekToTimeUs(long timeUs) {
        pause();
        if (playbackClock != null) {
            if (timeUs < 0) {
                timeUs = 0;
            }
            if (timeUs > durationUs) {
                timeUs = durationUs;
            }

            for (BaseLayer layer : layers) {
                layer.start();
            }
            stateCode.set(607);
            playbackClock.seekTo(timeUs);

            seeking.set(true);
            seekTargetUs = timeUs;
            playTimeUs = seekTargetUs;
            needsRedraw = true;
        }
    }

    /**
     * Reports the last rendered frame time or the pending seek target.
     */
    public long getCurrentTimeUs() {
        return playTimeUs;
    }


    public long getDurationUs() {
        return durationUs;
    }


    /**
     * Audio is released on the caller thread. Only when a thread was started (602 or above) is
     * cancelled raised, and a helper thread is started that waits for teardown, so this call does
     * not block.
     */
    public void cancel() {
        if (addAudioPlayer != null) {
            addAudioPlayer.release();
            addAudioPlayer = null;
        }
        
        if (moduleAudioPlayer != null) {
            moduleAudioPlayer.release();
            moduleAudioPlayer = null;
        }
        if (stateCode.get() >= 602) {
            cancelled.set(true);
 
            renderThread = new Thread(new CancelRunnable(this));
            renderThread.start();
        }
    }
 
    /**
     * True from 605 onward, that is, once EGL setup has succeeded.
     */
    public boolean isRunning() {
        if (stateCode.get() > 602) {
            return true;
        }
        return false;
    }

    /**
     * Blocks the caller of setup() until the render thread sets setupReady. It re-checks every 200
     * ms and ignores interrupts. The render thread also sets setupReady when it exits early
     * (another instance already running, or window-surface creation failing), so this returns then too.
     */
    private void waitForSetup() {
        synchronized (lock) {
            while (!setupReady) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // Blocks until the render loop reports that it has finished.
    void waitForFinished() {
        // setup() resets the flag before the loop starts, so a completion from an earlier run is
        // not mistaken for this one, and one that comes before this wait is kept.
        synchronized (lock) {
            while (!finished) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }
        finished = false;
    }

    /**
     * Also clears the static running flag, so another instance can start a render thread.
     */
    @Override
    public void release() {
        ready.set(false);
        cancel();
        running.set(false);
    }

    @Override
    public void finalize() {
        release();
    }

    /**
     * Waits for the render loop's finished signal off the caller thread, then clears the static
     * field so updateDrawPadSize() no longer joins it.
     */
    private static final class CancelRunnable implements Runnable {
        private final LSOAexSegmentPlayerRender render;

        CancelRunnable(LSOAexSegmentPlayerRender render) {
            this.render = render;
        }

        @Override
        public void run() {
            render.waitForFinished();
            renderThread = null;
        }
    }

    /**
     * Decode progress of the source image or video while the player prepares, reported as
     * prepare percent; false lets the decode go on.
     */
    private static final class SurfaceSetupTask implements ProgressCallback {
        private final LSOAexSegmentPlayerRender render;

        SurfaceSetupTask(LSOAexSegmentPlayerRender render) {
            this.render = render;
        }

        @Override
        public boolean onProgress(int percent) {
            render.sendPreparePercent(percent);
            return false;
        }
    }

    /**
     * Ignores decode progress and always returns false.
     */
    private static final class FrameDrawTask implements ProgressCallback {
        private final LSOAexSegmentPlayerRender render;

        FrameDrawTask(LSOAexSegmentPlayerRender render) {
            this.render = render;
        }

        @Override
        public boolean onProgress(int percent) {
            return false;
        }
    }
}
