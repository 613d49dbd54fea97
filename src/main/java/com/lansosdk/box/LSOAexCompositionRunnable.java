/*
 * Renders a composition built from an LSOAexDrawable's layers, with an optional background video
 * at the bottom and an optional masked MV overlay on top. It draws to a preview Surface and, on
 * request, encodes the same frames into a video file and muxes in mixed audio. One worker thread,
 * started by setup, owns the EGL context and does the GL work; public methods called from other
 * threads mostly set the atomic state and flags that run polls. The state moves from 601 to 602 in
 * setup, to 603 once EGL is up, to 604 on prepareAsync, to 605 after prepareLayers and to 606 on
 * startPreview, so calls must come in that order. The worker previews until an export is
 * requested, then exports, then waits paused until resume or cancel; cancel tears everything down
 * and returns the state to 601.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES30;
import android.view.Surface;

import com.lansosdk.aex.LSOAexDrawable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LSOAexCompositionRunnable extends ListenerFeedback implements Runnable{

    /**
     * Monitor for the ready and finished handshakes between callers and the render thread. Both
     * waits use a 200 ms timeout, so a lost notify only delays them.
     */
    final Object lock = new Object();
    volatile boolean finished = false;
    private volatile boolean ready = false;
    private boolean initialized = false;
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Lifecycle code read by every public method and by the run loop. setup, run, prepareAsync,
     * startPreview, resume and cancel move it.
     */
    private AtomicInteger state = new AtomicInteger(601);
    AtomicBoolean canceled = new AtomicBoolean(false);
    private EglWindowSurface surfaceRenderer;
    private EglCore eglCore;

    private AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private Surface surface = null;

    private boolean previewLooping = true;

    private int drawPadWidth;// 所有lsLayer的宽度
    private int drawPadHeight;// 所有lsLayer的高度

    private Context mContext;
    private PlaybackClock clock;
    private LayerGroup videoLayers;
    private LayerGroup  imageLayers;
    private LayerScheduler audioLayers;
    /**
     * Microseconds between preview frames: 40000 for the default 25 fps. addSecondLayer replaces
     * it from the drawable's JSON frame rate. Export timing uses frameRate instead.
     */
    private long frameIntervalUs = 1000000 / 25;
    private int frameRate = 25;
    private int bitRate = 3 * 1024 * 1024; // 3 Mbps
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Raw list of AexLayerSource wrappers, one per drawable layer, filled by prepareLayers on the
     * render thread. Its order is the drawing order, above the background and below the MV layer.
     */
    private ArrayList aexLayers=new ArrayList();
    /**
     * Holds the AexLayer objects set by addSecondLayer. prepareLayers and the image-id listener
     * lookup cast each element.
     */
    private ArrayList aexDrawables=null;//所有的Drawable

    private VideoLayerSource backgroundLayer;//背景底层视频
    private OverlayLayer mvLayer;//该视频放在整个的顶层

    private boolean previewing=false;//显示第一帧后是否暂停.

    private OnLanSongSDKPrepareProgressListener prepareProgressListener = null;


    /**
     * layerCount is the number of layers expected to report preparation: background, MV and each
     * drawable body with a video. layersReady counts reports against it.
     */
    int layerCount = 0;
    int layersReady = 0;

    private long durationUs;
    private int totalFrames;
    private long currentTimeUs = 0;


    public AtomicBoolean seeking = new AtomicBoolean(false);
    private String outputPath;
    private AtomicBoolean exporting = new AtomicBoolean(false);
    private AudioEncodePad audioMixer; // 音频
    private int exportWidth=0; // 只在导出的时候使用.
    private int exportHeight=0;
    /**
     * Starts at -1, so the first presented frame always passes the changed-time check and sends
     * its progress time.
     */
    private long lastRenderedUs = -1;
    /**
     * -1 means no pending seek. seekToTimeUs sets it, and the preview loop or resume consumes it.
     */
    private long seekTargetUs = -1;
    /**
     * Static, so it is shared by every instance. It holds the helper started by the last cancel,
     * which updateDrawPadSize waits on.
     */
    static Thread cancelThread=null;

    public LSOAexCompositionRunnable(Context mContext){
        clock = new PlaybackClock();
        imageLayers=new LayerGroup(false);
        audioLayers = new LayerScheduler();
        videoLayers=new LayerGroup(true);
        this.mContext=mContext;
    }

    /**
     * Waits up to one second for a pending cancel helper to see the render thread finish, then
     * stores the size. prepareLayers reads the size later, and export uses it when no export size
     * is given.
     */
    public void updateDrawPadSize(int width, int height) {
        if(cancelThread!=null){
            try {
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread=null;
        }
        drawPadWidth = width;
        drawPadHeight = height;
    }


    public void setPreviewLooping(boolean looping){
        previewLooping=looping;
    }
    /**
     * run builds the EGL window surface only if this was called before setup; later calls do not
     * rebuild it. The width and height set the viewport and the layer offsets.
     */
    public void setSurface(Surface surface, int width, int height) {
        this.surface = surface;
        this.surfaceReady.set(true);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }
    /**
     * Clears only the flag. The surface object and any window surface already built from it stay.
     */
    public void cancelSurface(){
        surfaceReady.set(false);
    }
    /**
     * Background layers are cached by path. A second asset with the same path reuses the cached
     * layer, and the new asset's decoder type is ignored.
     */
    public void addBackGroundVideo(LSOVideoAsset asset) {
        if(asset!=null){
            int scaleType = TimeUtil.getDecoderType(asset.probe);
            VideoAsset layer=null;
            if(!AssetCache.getInstance().contains(asset.videoPath)){
                layer=new VideoAsset(asset, asset.videoPath);
                // Without fast decoding, type 0 is stored in the cache, whatever the probed type.
                if(!asset.fastDecodable){
                    scaleType=0;
                }
                AssetCache.getInstance().put(asset.videoPath, scaleType, layer); // 缓存起来
            }else{
                layer=AssetCache.getInstance().get(asset.videoPath).videoAsset; // 从缓存中获取
            }
            // Each call replaces the previous background. A null asset leaves it unchanged.
            backgroundLayer=new VideoLayerSource(layer);
        }
    }


    /**
     * Copies duration, frame count and frame interval from the drawable, and also sets
     * totalDuration and the clock duration. Returns false when the drawable, its layer list or the
     * list's contents are missing. Example: a JSON frame rate of 30 gives a frameIntervalUs of
     * 33333. The list is stored even when empty, and it must be set before prepareAsync because
     * prepareLayers walks it without a null check.
     */
    public boolean addSecondLayer(LSOAexDrawable aexDrawable) {
        boolean ret=true;
        if(aexDrawable!=null){
            if(aexDrawable.getAeDrawable().getLayers()!=null){
                aexDrawables=aexDrawable.getAeDrawable().getLayers();
                durationUs =aexDrawable.getDurationUS();
                totalDuration=durationUs;
                clock.setDurationUs(durationUs);
                totalFrames = aexDrawable.getTotalFrame();
                frameIntervalUs = (long)(1000000f / aexDrawable.getJsonFrameRate());

                if(aexDrawables.size()<=0){
                    ret=false;
                }
            }else{
                ret=false;
            }
        }else{
            ret=false;
        }
        return ret;
    }

    /**
     * 对具体的需要替换图片的设置回调
     */
    public void setOnCustomFrameOutListenerWithImageId(String imageId,OnCustomFrameOutListener listener){
        // Every layer whose imageId equals the given id gets the listener, so duplicates all get
        // it. Before addSecondLayer nothing is attached, and layers without an id are skipped.
        if(aexDrawables!=null){
            for (Object value :  aexDrawables) {
                com.lansosdk.aex.render.layer.AexLayer d=(com.lansosdk.aex.render.layer.AexLayer)value;
                if(d.imageId!=null){
                    if(d.imageId.equals(imageId)){
                        d.frameOutListener=listener;
                    }
                }
            }
        }
    }
    /**
     * 为lsOAEComposition设置一个透明的MV.
     *
     * @param mvvideo  指定的
     * @return MV文件打不开时返回false.
     */
    public boolean addMvVideo(LSOMVAsset mvvideo) {
        // Any exception while building the overlay is logged and turns into false, including the
        // NullPointerException from a null argument. mvLayer then keeps its previous value.
        boolean ret=true;
        try {
            mvLayer = new OverlayLayer(new MaskedVideoAsset(mvvideo.getColorPath(), mvvideo.maskPath));
        } catch (Exception e) {
            LSOLog.e("addMvVideo error.", e);
            ret=false;
        }
        return ret;
    }

    /**
     * Returns null when the source fails to prepare. The layer starts at composition time 0 and is
     * suspended while playback is not running. Its suspended state is then set to whether an
     * export is in progress. It is queued on audioLayers, and run and the preview loop apply
     * queued work with applyPending.
     */
    public LSOAudioLayer addAudioLayer(String path) {
        LSOAudioLayer audioLayer=null;
        MediaSource decoder=new MediaSource(path);
        if(decoder.prepare()){
            audioLayer=new LSOAudioLayer(decoder, !isPlaying());

            audioLayer.prepare();
            audioLayer.setStartTimeOfComp(0);// 在composition上的默认开始时间是0
            if (!isPlaying()) { // 如果已经暂停播放,则暂停声音.
                audioLayer.suspend();
            }
            audioLayer.setSuspended(exporting.get());
            audioLayers.queueAdd(audioLayer);
        }else{
            LSOLog.e("add audio layer error . path:"+path);
        }
        return audioLayer;
    }

    /**
     * Starts the render thread only from state 601, then blocks until run signals ready. It
     * returns true only if EGL setup reached 603; on failure, run resets the state to 601 before
     * signalling. In any later state it returns true without starting another thread.
     */
    public boolean setup() {
        boolean ret=false;
        if (state.get() == 601) {
            state.set(602);
            // Cleared before the thread starts, so waitReady cannot return on a signal from an
            // earlier run.
            ready = false;
            (new Thread(this)).start();
            waitReady();

            if(state.get() == 603){
                ret=true;
            }else{
                ret=false;
            }
        } else if (state.get() > 601) {
            ret = true;
        }
        return ret;

    }
    public void setOnLanSongSDKPrepareProgressListener(OnLanSongSDKPrepareProgressListener listener) {
        this.prepareProgressListener = listener;
    }

    /**
     * Calls the listener directly on the calling thread, as notifyError does.
     */
    private void notifyPrepareProgress(int percent, int ready, int count) {
        if (prepareProgressListener != null) {
            prepareProgressListener.onPrepareProgress(percent, ready, count);
        }
    }

    private void notifyPrepareCompleted() {
        if (prepareProgressListener != null) {
            prepareProgressListener.onPrepareCompleted();
        }
    }

    /**
     * Only a 603 state is moved to 604. That ends the idle loop in run and triggers prepareLayers
     * there. In other states only the listener is stored.
     */
    public void prepareAsync(OnLanSongSDKPrepareProgressListener listener){
        setOnLanSongSDKPrepareProgressListener(listener);
        if (state.get() == 603) {
            state.set(604);
        }
    }

    /**
     * 开始预览.
     * @param preview 为true时, 显示第一帧后暂停.
     */
    public void startPreview(boolean preview) {
        // With no valid surface, the call sends event code 1206 and changes nothing else. The
        // first call moves 605 to 606, which the run loop turns into renderPreviewLoop; later
        // calls resume paused playback.
        if (surface == null || surface.isValid() == false) {
            sendEventCode(1206);
            return;
        }
        // Recorded before the export check, so it is stored even when the start is refused.
        previewing=preview;
        if (exporting.get()) {
            LSOLog.e("startPreview error.  exporting.  code is 20013");
            return;
        }

        if (state.get() == 605) {
            state.set(606);
        } else if (!isPlaying()) {
            resume();
        }else{
            LSOLog.e("play error.  code is 20013");
        }
    }

    public void startExport(int width,int height) {
        // If either size is not positive, nothing happens and no export starts. Otherwise the size
        // overrides the draw pad size for this export.
        if(width>0 && height>0){
            exportWidth = width; // 导出合成视频的宽度
            exportHeight = height;

            startExport();
        }
    }

    /**
     * 开始导出集合视频
     */
    public void startExport() {
        if (exporting.get()) {
            return;
        }
        // Export can only start in state 606, that is during preview. Setting the flag makes
        // renderPreviewLoop exit, and run then calls renderExportLoop.
        if (state.get() == 606) {
            exporting.set(true);
        } else{
            LSOLog.e("play error.  code is 20014");
        }
    }

    public boolean isPlaying() {
        // True only in state 606 with playback not paused.
        return state.get() > 605 && !paused.get();
    }


    /**
     * Render thread body. It sets up EGL, then idles in state 603, redrawing the layer groups
     * every 10 ms until prepareAsync. It then prepares the layers and alternates preview and
     * export until canceled. The normal exit releases the GL objects, resets the state to 601 and
     * signals finished.
     */
    @Override
    public void run() {
        try {
            TimeUtil.logRunning(getClass().getName());
            eglCore = new EglCore(1);
            // The window surface is built only when a surface was set and not cancelled before
            // setup.
            if (surface != null && surfaceReady.get()) {
                surfaceRenderer = new EglWindowSurface(eglCore, surface);
                if (surfaceRenderer.create() == false) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e("LSOConcatCompositionRender build window surface error.");
                    throw new Exception("LSOConcatCompositionRender build window surface error.");
                }
            }

            surfaceRenderer.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);
            LayerShader.init();

            initialized = true;
            // State 603 is set before notifyReady, so the setup caller reads 603 when it wakes.
            state.set(603);
            notifyReady(); // 通知外部,初始化完成.
            // Idle loop until prepareAsync or cancel moves on. It keeps applying queued audio
            // changes and redrawing the layer groups.
            while (state.get() == 603 && !canceled.get()) {
                surfaceRenderer.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);
                videoLayers.renderLayersSafe(eglCore);
                imageLayers.renderLayersSafe(eglCore);
                audioLayers.applyPending();
                TimeUtil.sleepMillis(10);
            }

            // Layers are prepared only if prepareAsync, not cancel, ended the idle loop.
            if (canceled.get() != true && state.get() == 604) {
                prepareLayers();
                state.set(605);
            }

            videoLayers.renderLayersSafe(eglCore);
            imageLayers.renderLayersSafe(eglCore);
            audioLayers.applyPending();

            // Each pass previews while the state is 606 and exports if requested. It then drops to
            // 605 and pauses once. While paused, it polls every 20 ms until resume sets 606 again
            // or cancel ends the loop.
            while (!canceled.get()) {
                if (state.get() == 606) {
                    renderPreviewLoop(); // 如果有预览的surface,则进行预览,
                }
                if (exporting.get() && !canceled.get()) {
                    renderExportLoop();
                }

                state.set(605);
                if(paused.get()==false){
                    pause();
                }else {
                    TimeUtil.sleepMillis(20);
                }
            }

            // Teardown after cancel. Layer tasks are cleared and the groups and audio released
            // before the window surface and EGL context are released.
            if(backgroundLayer!=null){
                backgroundLayer.clearTasks();
            }
            if (aexLayers != null) {
                for (Object value :  aexLayers) {
                    AexLayerSource d=(AexLayerSource)value;
                    d.clearTasks();
                }
            }
            aexLayers.clear();
            if(mvLayer!=null){
                mvLayer.clearTasks();
            }

            imageLayers.clearAllLayers();
            videoLayers.clearAllLayers();
            audioLayers.releaseAll();
            if (surfaceRenderer != null) {
                surfaceRenderer.release();
                surfaceRenderer = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // The flags are reset so setup can start a fresh thread on this instance.
            state.set(601);
            canceled.set(false);
            paused.set(false);
            seeking.set(false);
            TimeUtil.logCompleted(getClass().getName());

            notifyFinished();
        } catch (Exception e) {
            // Any failure reports error 1200 and frees the same resources as the normal path. It
            // then signals both ready and finished, so a waiting setup returns false and a cancel
            // helper stops waiting.
            LSOLog.e("AEX Render run is error!!!",e);
            notifyError(1200);
            LayerShader.shutdown();

            imageLayers.clearAllLayers();
            videoLayers.clearAllLayers();
            audioLayers.releaseAll();
            if (surfaceRenderer != null) {
                surfaceRenderer.release();
                surfaceRenderer = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            state.set(601);
            notifyReady();
            notifyFinished();
            e.printStackTrace();
        }
    }

    /*
     * prepare所有的layers =================================================
     */
    private void prepareLayers() throws Exception {
        // Runs on the render thread with the EGL context current. It counts the layers that will
        // report, then prepares the background, the MV layer and one AexLayerSource per drawable
        // layer at the draw pad size with the surface offset. Last, it starts loading each
        // drawable body. layersReady is not reset here.
        layerCount=0;


        if (backgroundLayer != null) {
            layerCount++;
        }
        if (mvLayer != null) {
            layerCount++;
        }

        // Only bodies with a video are counted; image bodies load but do not report.
        for (Object obj :  aexDrawables) {
            com.lansosdk.aex.render.layer.AexLayer asset=(com.lansosdk.aex.render.layer.AexLayer)obj;
            if(asset.body.video!=null){
                layerCount++;
            }
        }


        if (backgroundLayer != null) {
            VideoAsset layer = backgroundLayer.getVideoLayer();
            // Incremented before prepare, and the listener increments again once the frames are
            // compressed. The callbacks report progress against layerCount.
            layersReady++;
            layer.prepare(eglCore);
            backgroundLayer.setDimensions(drawPadWidth, drawPadHeight, durationUs);
            backgroundLayer.setOffset(surfaceWidth, surfaceHeight);
            backgroundLayer.prepareRender();
            // The background's report is made directly, once prepare has returned.
            new BackgroundVideoListener().onProgress(100);
        }

        if (mvLayer != null) {
            layersReady++;
            // The MV layer reports before its render setup. The percent argument is 20 in every
            // progress call in this class.
            notifyPrepareProgress(20, layersReady, layerCount);// 回调...
            mvLayer.setDimensions(drawPadWidth, drawPadHeight, durationUs);
            mvLayer.setOffset(surfaceWidth, surfaceHeight);
            mvLayer.prepareRender();
        }


        if(aexDrawables!=null){
            // Wrappers are added in drawable order, which is the order both loops draw them in.
            for (int i = 0; i < aexDrawables.size(); i++) {
                com.lansosdk.aex.render.layer.AexLayer asset=(com.lansosdk.aex.render.layer.AexLayer)aexDrawables.get(i);
                AexLayerSource layer= new AexLayerSource(asset.body);
                layer.setDimensions(drawPadWidth, drawPadHeight, durationUs);
                layer.setOffset(surfaceWidth, surfaceHeight);
                layer.prepareRender();
                aexLayers.add(layer);
            }
        }


        // Bodies load on the render thread's EGL context. Video bodies report through
        // AexLayerFrameListener; image bodies only load their texture.
        for (int i = 0; i < aexDrawables.size(); i++) {
            com.lansosdk.aex.render.layer.AexLayer aexDrawable=(com.lansosdk.aex.render.layer.AexLayer) aexDrawables.get(i);
            if(aexDrawable.body.video!=null){
                layersReady++;
                aexDrawable.body.prepareFrame(eglCore, new AexLayerFrameListener());
            }else{
                aexDrawable.body.prepareFrame(eglCore, new AexLayerFrameListener(false));
            }
        }


        // Completion is also sent here, after every body has been started, whatever count the
        // listeners reached.
        notifyPrepareCompleted();// 标记执行结束
    }

    /*
     * Render like prepare all the videos =======================================
     */
    private boolean renderPreviewLoop() throws Exception {
        // Plays from the clock until an export starts or a cancel arrives. Each drawn pass picks
        // the time to show and moves every layer to it. It then draws the background, the wrapped
        // drawable layers and the MV layer in that order and swaps to the window surface. On
        // return, currentTimeUs is reset to 0.
        boolean hasDoFirst = false;// 是否已处理播放结束
        totalDuration = durationUs;
        clock.start();
        // resume restarts the sources, clock and audio if an earlier pass left playback paused;
        // otherwise it does nothing.
        resume();

        if (surfaceReady.get() && surfaceRenderer==null) {
            surfaceRenderer.makeCurrent();
        }
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
        GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);

        boolean firstFrame = true;// 是否是第一帧
        while (!canceled.get()&& !exporting.get()) {

            imageLayers.renderLayersSafe(eglCore);
            audioLayers.applyPending(); //


            // 是否结束循环.
            if (clock != null && clock.completed.get()) {
                if (hasDoFirst != true) {
                    notifyProgress(durationUs);
                    sendProgressTime(durationUs);

                    sendOutputPath(null);

                    pause();

                    hasDoFirst = true;
                }
            } else {
                hasDoFirst = false;
                boolean presentNewFrame = false;// 是否要绘制新的一帧
                long ts = 0;
                // 应该和上一次绘制的时间差距大于一个帧间隔.
                if (clock != null) {
                    ts = clock.getCurrentTimeUs();
                    if (paused.get()) {
                        currentTimeUs = ts;
                        presentNewFrame = true;
                    } else if (ts == 0 || ts > currentTimeUs + frameIntervalUs) {
                        currentTimeUs = clock.getCurrentTimeUs();
                        presentNewFrame = true;
                    } else {
                        presentNewFrame = false;
                    }
                }
                if (presentNewFrame) {
                    long timeUs = currentTimeUs;//当前显示的时间

                    // A failed shader check reports error 1204 and cancels; that frame is neither
                    // drawn nor swapped.
                    if (!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 3)) {
                        notifyError(1204);
                        canceled.set(true);
                    } else {
                        // Listeners get progress only during normal play, not while seeking or
                        // paused. sendProgressTime fires whenever the shown time changes.
                        if (!seeking.get() && !paused.get()) {
                            notifyProgress(timeUs); // 播放中,派发当前时间戳
                        }
                        if (lastRenderedUs != timeUs) {
                            lastRenderedUs = timeUs;
                            sendProgressTime(timeUs); // 播放中派发到当前帧
                        }

                        // All layer times are set before the window surface is made current and
                        // cleared. The three kinds of source are then drawn bottom to top.
                        videoLayers.updateLayersTime(timeUs);
                        imageLayers.updateLayersTime(timeUs);
                        audioLayers.seekAll(timeUs);
                        if (backgroundLayer != null) {
                            backgroundLayer.applyEffects();
                            backgroundLayer.checkTimeReady(timeUs);
                        }

                        for (Object value :  aexLayers) {
                            AexLayerSource layer=(AexLayerSource)value;
                            layer.checkTimeReady(timeUs);
                            if(layer.shouldRender()){
                                layer.applyEffects();
                            }
                        }
                        if (mvLayer != null) {
                            mvLayer.applyEffects();
                            mvLayer.checkTimeReady(timeUs);
                        }
                        surfaceRenderer.makeCurrent();
                        GlViewport.set(surfaceWidth, surfaceHeight);
                        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
                        GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);

                        if (backgroundLayer != null) { // 绘制背景
                            backgroundLayer.applyFilter();
                        }

                        for (Object value :  aexLayers) {
                            AexLayerSource layer=(AexLayerSource)value;
                            if(layer.shouldRender()){
                                layer.applyFilter();
                            }
                        }

                        if (mvLayer != null) {// mv视频在最上层.
                            mvLayer.applyFilter();
                        }

                        LayerShader.flushLayers();
                        // The presentation time is given in nanoseconds, hence the factor of 1000
                        // on microseconds.
                        surfaceRenderer.setPresentationTime(timeUs * 1000);
                        surfaceRenderer.swapBuffers();
                    }

                    // With previewing set, playback pauses after the first drawn frame, and only
                    // seeks move it afterwards. firstFrame limits this to once per entry into the
                    // loop.
                    if (firstFrame && previewing==true) { // 将第一帧显示后;暂停播放,只能seek操作.
                        pause();
                        firstFrame = false;
                    }

                } else {
                    TimeUtil.sleepMillis(5);
                }
            }

            // 如果暂停或者正在seek等待, 那么等待
            if (seeking.get() || paused.get()) {
                TimeUtil.sleepMillis(6);
            }
            // 如果正在seek, 并且设置了seek时间.
            if (seeking.get() && seekTargetUs >= 0) {
                currentTimeUs = seekTargetUs;
                seekTargetUs = -1;
                seeking.set(false);
            }
        }
        currentTimeUs = 0;
        return true;
    }


    /*
     * Loop across all video frames and render to exported video
     */
    private boolean renderExportLoop() throws Exception {
        // Encodes the composition from 0 to durationUs at frameRate, mixing the layers' audio
        // separately and muxing it in at the end. An unset export size falls back to the draw pad
        // size.
        if (exportWidth==0 || exportHeight==0) {
            exportWidth = drawPadWidth;
            exportHeight = drawPadHeight;
        }

        // Sources are switched to the export size here and restored to the surface size after the
        // loop.
        if (backgroundLayer != null) {
            backgroundLayer.onDraw();
            backgroundLayer.updateFilterSize(exportWidth, exportHeight);
        }

        for (Object value :  aexLayers) {
            AexLayerSource layer=(AexLayerSource)value;
            layer.onDraw();
            layer.updateFilterSize(exportWidth, exportHeight);
        }

        if (mvLayer != null) {
            mvLayer.onDraw();
            mvLayer.updateFilterSize(exportWidth, exportHeight);
        }

        imageLayers.updateLayersViewport(true, exportWidth, exportHeight);
        videoLayers.updateLayersViewport(true, exportWidth, exportHeight);
        // Live audio playback is disabled during export; the same sources are fed to the audio
        // mixer instead.
        audioLayers.setAllEnabled(false);


        // The mixer starts with a silent layer spanning the full duration. It then adds each
        // image, video and audio layer's source at its composition start time, plus the background
        // and MV audio from time 0. When addTrimmedPcmLayer returns null, that source's volume and
        // looping are not set.
        audioMixer = new AudioEncodePad();
        audioMixer.addSilenceLayer(durationUs);

        for (LSOLayer layer : (ArrayList<LSOLayer>) imageLayers.getLayers()) {
            PcmInputAudioLayer player = audioMixer.addTrimmedPcmLayer(layer.getSourcePathInternal(), layer.getStartTimeOfComp(), 0, -1);
            if (player != null) {
                player.setVolume(layer.getAudioVolume());
                player.setLooping(layer.needsRefresh());
            }
        }
        for (LSOLayer layer : (ArrayList<LSOLayer>) videoLayers.getLayers()) {
            PcmInputAudioLayer player = audioMixer.addTrimmedPcmLayer(layer.getSourcePathInternal(), layer.getStartTimeOfComp(), 0, -1);
            if (player != null) {
                player.setVolume(layer.getAudioVolume());
            }
        }
        for (LSOAudioLayer layer : audioLayers.layers) {
            PcmInputAudioLayer player = audioMixer.addTrimmedPcmLayer(layer.getAudioFilePath(), layer.getStartTimeOfComp(), 0, -1);
            if (player != null) {
                player.setVolume(layer.getAudioVolume());
                player.setLooping(layer.isLooping());
            }
        }
        if (backgroundLayer != null) {
            audioMixer.addTrimmedPcmLayer(backgroundLayer.getSourcePath(), 0, 0, -1);
        }
        if (mvLayer != null) {
            audioMixer.addTrimmedPcmLayer(mvLayer.getSourcePath(), 0, 0, -1);
        }
        audioMixer.start();

        VideoEncoder encoder=new VideoEncoder();
        encoder.init();
        outputPath = FileUtils.createVideoPath();

        // A zero frame rate falls back to 25 for the encoder, matching the time step below.
        int f = frameRate;
        if (f == 0) {
            f = 25;
        }
        encoder.setup(eglCore, exportWidth, exportHeight, bitRate, f, outputPath);
        encoder.start();

        // The viewport and shader are set up again for the encoder surface made current below.
        GlViewport.set(exportWidth, exportHeight);
        GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
        GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);
        LayerShader.init();

        boolean hasDoFirst = false;// 是否绘制过第一帧.

        currentTimeUs = 0; // 即从0开始
        encoder.makeCurrent();
        int frameCount = 0; // 当前绘制的是第几帧了.
        // Stops on cancel, when the export flag is cleared, or after the frame at durationUs.
        // Example: at 25 fps with durationUs 1000000, frames are encoded at 0, 40000, and so on up
        // to 1000000, which is 26 frames.
        while (exporting.get() && !canceled.get() && currentTimeUs <= durationUs) {
            sendExportTime(currentTimeUs);
            if (backgroundLayer != null) {
                backgroundLayer.checkTimeReady(currentTimeUs);
            }
            if(mvLayer!=null){
                mvLayer.checkTimeReady(currentTimeUs);
            }

            for (Object value : aexLayers) {
                AexLayerSource d=(AexLayerSource)value;
                d.checkTimeReady(currentTimeUs);
            }
            videoLayers.updateLayersTime(currentTimeUs);
            imageLayers.updateLayersTime(currentTimeUs);
            if (backgroundLayer != null) {
                backgroundLayer.applyEffects();
            }

            for (Object value :  aexLayers) {
                AexLayerSource layer=(AexLayerSource)value;
                if(layer.shouldRender()){
                    layer.applyEffects();
                }
            }
            if(mvLayer!=null)
               mvLayer.applyEffects();
            videoLayers.refreshLayers();
            imageLayers.refreshLayers();

            // A failed shader check reports 1204, cancels and returns from the loop at once.
            if (!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 3)) {
                notifyError(1204);
                canceled.set(true);
                return false;
            }

            GlViewport.set(exportWidth, exportHeight);
            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear( GLES30.GL_COLOR_BUFFER_BIT);

            // 合成到一个FBO中的数据
            if (backgroundLayer != null) {
                backgroundLayer.applyFilter();
            }
            for (Object value : aexLayers) {
                AexLayerSource layer=(AexLayerSource)value;
                if(layer.shouldRender()){
                    layer.applyFilter();
                }
            }
            if (mvLayer != null) {// 这是最顶层的绘制..
                mvLayer.applyFilter();
            }

            videoLayers.processLayers();
            imageLayers.processLayers();
            LayerShader.flushLayers();

            if (currentTimeUs > durationUs) { // 如果超过durationUs, 则设置为durationUs; 即导出是不少于一帧的.
                currentTimeUs = durationUs;
            }
            encoder.encodeFrame(currentTimeUs);  // 进行编码操作

            // The encoder state is checked from the second frame on. A state of -2 reports error
            // 1200, but the loop continues.
            if (hasDoFirst != true) {
                hasDoFirst = true;
            } else {
                if (encoder.getEncodeState() == -2) {
                    notifyError(1200);
                }
            }
            frameCount++;// 帧数+1;

            // Time comes from the frame count, not a running sum, so no rounding builds up.
            // Example: frame 3 at 25 fps is 3 * 1000000 / 25 = 120000 us.
            long timeMs = frameCount;//当前帧
            if (frameRate != 0) {
                currentTimeUs = (timeMs * 1000 * 1000) / frameRate; // 当前帧换算为微妙.
            } else {
                // like for 25 fps, one frame's time =
                // 1000000 / 25 == 40000 us
                // 如果没有设置输出的帧率, 则按照25FPS来的.意味着第一帧时0.04秒. 意味看timeMs*40000
                currentTimeUs = (timeMs * 1000 * 1000) / 25;
            }
        }

        encoder.stop();

        LayerShader.shutdown();
        encoder.release();

        // Clearing the flag lets resume act again and allows a later startExport.
        exporting.set(false);// 停止

        // A later preview draws at the surface size again and plays the audio layers again.
        if (backgroundLayer != null) {
            backgroundLayer.updateFilterSize(surfaceWidth, surfaceHeight);
        }
        for (Object value :  aexLayers) {
            AexLayerSource layer=(AexLayerSource)value;
            layer.updateFilterSize(surfaceWidth, surfaceHeight);
        }
        if (mvLayer != null) {
            mvLayer.updateFilterSize(surfaceWidth, surfaceHeight);
        }
        audioLayers.setAllEnabled(true);

        // A cancelled export deletes the encoded file. Otherwise the mixed audio track is muxed
        // into a new file. If the track is missing or the merge fails, the encoder's own file path
        // is sent instead.
        if (canceled.get()) {
            FileUtils.deleteFile(outputPath);
        } else {
            String audioTrack = audioMixer.getOutputPath();
            String outPutWithAudio = FileUtils.createVideoPath();

            if (FileUtils.fileExist(audioTrack) && DrawPadAllRunnable2.mergeAudioVideo(outputPath, audioTrack, outPutWithAudio)) {
                FileUtils.deleteFile(outputPath);
                sendOutputPath(outPutWithAudio);
            } else {
                sendOutputPath(outputPath);
            }
        }

        currentTimeUs = 0; // seek to 0
        return true;
    }






    /**
     * Called from other threads and from the render loops themselves. It sets the flag first, then
     * pauses every layer source, the clock, the image layers and the audio. The state is not
     * changed; isPlaying turns false through the flag.
     */
    public void pause() {
        paused.set(true); // 设置运行状态为暂停

        if(backgroundLayer!=null)
            backgroundLayer.onPrepare();

        if(mvLayer!=null){
            mvLayer.onPrepare();
        }
        for (Object value :  aexLayers) {
            AexLayerSource d=(AexLayerSource)value;
            d.onPrepare();
        }

        clock.setPaused(true);

        imageLayers.setLayersPaused(true);
        audioLayers.setAllPlaying(false);

    }

    /**
     * Ignored during export and when not paused. It sets state 606 so the run loop re-enters
     * preview, and applies a pending seek to currentTimeUs. It then restarts the sources, clears
     * seeking, and unpauses the clock, image layers and audio.
     */
    public void resume() {
        if (exporting.get()) {
            return;
        }
        if (clock != null && paused.get()) {
            state.set(606); // 播放的运行状态, 设置为播放数据

            if (seeking.get() && seekTargetUs >= 0) {
                currentTimeUs = seekTargetUs;
                seekTargetUs = -1;
            }

            if(backgroundLayer!=null)
                backgroundLayer.onStart();

            if(mvLayer!=null)
                mvLayer.onStart();

            for (Object value :  aexLayers) {
                AexLayerSource d=(AexLayerSource)value;
                d.onStart();
            }

            seeking.set(false);
            paused.set(false); // 设置为非暂停状态
            clock.setPaused(false);

            imageLayers.setLayersPaused(false);
            audioLayers.setAllPlaying(true);
        }
    }

    /**
     * Pauses playback first, then moves the clock and records the target. The preview loop or the
     * next resume copies the target into currentTimeUs, which is in microseconds.
     */
    public void seekToTimeUs(long ms) {
        if (clock != null) {
            if (paused.get() == false) {
                pause(); // 如果是播放状态则暂停
            }
            clock.seekTo(ms);
            seeking.set(true);
            seekTargetUs = ms;
        }
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Only acts from state 602 on. The flag ends whichever loop run is in. A helper thread waits
     * for the finish signal, so this call does not block; updateDrawPadSize joins that helper.
     */
    public void cancel() {
        if (state.get() >= 602) {
            canceled.set(true);
            cancelThread = new Thread(new CancelRunnable());
            cancelThread.start();
        }
    }

    /**
     * True from 603 on, once EGL setup has completed.
     */
    public boolean isRunning() {
        return state.get() > 602;
    }

    /**
     * Interrupts are swallowed, and the wait continues until ready is set.
     */
    private void waitReady() {
        synchronized (lock) {
            while (ready == false) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void notifyReady() {
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
    }

    private void notifyFinished() {
        synchronized (lock) {
            finished = true;
            lock.notify();
        }
    }

    // 等待渲染线程结束
    private void waitFinished() {
        finished = false;
        synchronized (lock) {
            while (finished == false) {
                try {
                    lock.wait(200);
                } catch (InterruptedException e) {
                }
            }
        }
        finished = false;
    }

    /**
     * Releasing is the same as cancel; finalize calls it as well.
     */
    @Override
    public void release() {
        cancel();
    }

    @Override
    public void finalize() {
        release();
    }


    /**
     * Body of the cancel helper. It waits for run to signal finished, then clears the static
     * handle so updateDrawPadSize stops waiting on it.
     */
    private class CancelRunnable implements Runnable {

        @Override
        public void run() {
            waitFinished();
            cancelThread = null;
        }
    }

    /**
     * Progress callback handed to each drawable body in prepareLayers. It reports completion when
     * layersReady reaches layerCount, and progress otherwise. It always returns false.
     */
    private class AexLayerFrameListener implements ProgressCallback {
        /**
         * False for an image body, which is not counted in layerCount. Only the first report of a
         * video body counts.
         */
        private boolean counts;

        AexLayerFrameListener() {
            this(true);
        }

        AexLayerFrameListener(boolean counts) {
            this.counts = counts;
        }

        @Override
        public boolean onProgress(int percent) {
            if (!counts) {
                return false;
            }
            counts = false;
            layersReady++;
            if (layersReady == layerCount) {
                notifyPrepareCompleted();
            } else {
                notifyPrepareProgress(20, layersReady, layerCount);
            }
            return false;
        }
    }

    /**
     * Reports like AexLayerFrameListener, but for the background video and on every call;
     * prepareLayers calls it once.
     */
    private class BackgroundVideoListener implements ProgressCallback {
        @Override
        public boolean onProgress(int percent) {
            layersReady++;
            if (layersReady == layerCount) {
                notifyPrepareCompleted();
            } else {
                notifyPrepareProgress(20, layersReady, layerCount);
            }
            return false;
        }
    }
}
