/*
 * Runs a dedicated render thread that owns an EGL context on a caller-supplied SurfaceTexture,
 * drives a camera layer, and composites background, extra and foreground layer managers around it
 * into the display each frame. Many public methods called from other threads only record requests
 * (staged surface sizes, queued layer adds and removals, a pending background video, camera-size
 * or picture flags), and the loop in run() applies them between frames, so their effects show up
 * on a later iteration. setDisplaySurface() must precede start(), which blocks up to three seconds
 * until the thread has built its surface and camera layer; most setters do nothing until running
 * is true. cancel() or release() clears running so the loop exits and the finally block frees the
 * layers, renderers and EGL objects on the render thread itself.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.ViewGroup;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LSOSegmentLiveRunnable extends LSOCameraRunnableCallback implements Runnable
{
    /**
     * Monitor on which start() waits and wakeStarter() notifies; the render thread signals it once
     * startup has succeeded or failed.
     */
    private final Object startLock = new Object();
    private int surfaceWidth;
    private int surfaceHeight;
    private volatile boolean wakeFlag = false;

    private EglWindowSurface eglSurface;
    private EglCore eglCore;

    private boolean frontCamera = false;


    /**
     * True from a finished startup until cancel(), a failed shader check in renderFrame() or the
     * end of run(); most public setters return early while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Value start() returns; run() sets it from EGL window creation and again after the camera
     * layer is set up.
     */
    private boolean started = false;

    /**
     * Camera layers drawn each frame; run() keeps exactly one entry here, replacing it when the
     * camera is rebuilt for a new size.
     */
    private List<LSOCamLayer> cameraLayers;

    private int compWidth;
    private int compHeight;

    private Context context;

    /**
     * Each manager holds its own queued adds and removals, which only the render loop applies.
     */
    private LayerManager foregroundLayers;

    private LayerManager backgroundLayers;

    private LayerManager extraLayers;

    /**
     * Static, so it is shared by every instance: false while any render thread is inside run(),
     * which lets start() wait for an earlier thread to finish releasing.
     */
    private static AtomicBoolean threadIdle = new AtomicBoolean(true);

    private SurfaceTexture displaySurfaceTexture;

    /**
     * True while a setSurface() request is staged and not yet applied; setDisplaySurface() clears
     * it, dropping such a request.
     */
    private AtomicBoolean surfacePending = new AtomicBoolean(false);

    private AtomicBoolean sizePending = new AtomicBoolean(false);

    /**
     * Staged by setSurface() and copied into the live sizes by applySurfaceChange() on the render
     * thread.
     */
    private int pendingCompWidth;
    private int pendingCompHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;
    private SurfaceTexture pendingSurfaceTexture;

    /**
     * While true the loop pauses the camera and sleeps 10 ms per iteration without rendering.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Holds the latest extractor started by addGreenFileAsync(); its callbacks read this field, so
     * they act on whichever extractor it holds at that moment.
     */
    FrameExtractor2 frameExtractor = null;

    /**
     * Single slot for the foreground layer being added by addGreenFileAsync(); the loop hands it
     * to sendCamLayer() and clears it once the foreground manager reports applied adds.
     */
    LSOCamLayer pendingLayer;

    /**
     * Counts video-backed foreground layers; addGreenFileAsync() refuses new videos once it
     * exceeds 5, and removeLayer() and removeForeGroundLayer() lower or reset it.
     */
    private int videoLayerCount = 0;

    /**
     * Layers produced by frame extractors, kept so removeLayer() can recognise them and decrement
     * the video count for each one once.
     */
    private List<LSOCamLayer> extractorLayers = new ArrayList<LSOCamLayer>();

    /**
     * Enables the 30 ms fallback draw when no new camera frame arrives; changeCamera() clears it
     * while switching.
     */
    private AtomicBoolean renderReady = new AtomicBoolean(false);

    private SurfaceRenderer  surfaceRenderer;
    /**
     * Set by setRelativeLayout(); renderFrame() draws the surfaceRenderer texture only while it is
     * true.
     */
    private AtomicBoolean relativeBound = new AtomicBoolean(false);

    //前景和背景.
    private ForegroundVideoLayer foregroundVideo = null;
    private BitmapCamLayer foregroundBitmap = null;


    private LSOSegmentType segmentType = LSOSegmentType.GREEN_MATTING;
    private LSOBodySegmentMode bodySegmentMode = LSOBodySegmentMode.FAST;

    /**
     * Set when a background or green-file layer is queued and cleared by the loop once it is
     * installed; the background setters refuse new requests while it is set.
     */
    private AtomicBoolean backgroundBusy = new AtomicBoolean(false);

    /**
     * The installed background layer, as opposed to backgroundVideo below, which is a video still
     * waiting for its first frame; setBackGroundVideoPath() keeps at most one video pending.
     */
    private LSOCamLayer backgroundLayer = null;
    private MediaVideoLayerPlain backgroundVideo;
    /**
     * Volume applied when the pending video is installed; negative volumes passed in leave it
     * unchanged.
     */
    private float backgroundVolume = 1.0f;

    /**
     * Set by setCameraSize() while running; the loop rebuilds the camera layer and then clears it,
     * and further size requests are ignored until then.
     */
    private AtomicBoolean cameraSizeChanging = new AtomicBoolean(false);


    private OnLayerTextureOutListener textureOutListener;

    private OnCameraSizeChangedListener cameraSizeListener = null;

    private OnCameraChangedListener cameraChangedListener;
    private CameraLayer2 cameraLayer;

    /**
     * Time of the last drawn frame, used for the 30 ms fallback draw.
     */
    private long lastFrameMs = 0;
    /**
     * Clock base for elapsedUs(); -1 until the first call.
     */
    private long baseTimeUs = -1;

    /**
     * Offscreen buffer and pixel reader for takePictureAsync(); created on demand and dropped
     * after a successful read.
     */
    private FrameBuffer3 frameBufferRender = null;
    private PixelReader pixelReader = null;
    private AtomicBoolean takePictureRequested = new AtomicBoolean(false);


    /**
     * Only records the composition size and creates the empty layer managers; no GL or camera work
     * happens until start().
     */
    public LSOSegmentLiveRunnable(Context context, int width, int height) {
        this.context = context;
        this.compWidth = width;
        this.compHeight = height;

        cameraLayers = new ArrayList<LSOCamLayer>();
        this.foregroundLayers = new LayerManager();
        this.backgroundLayers = new LayerManager();
        this.extraLayers = new LayerManager();

    }

    /**
     * 设置前置还是后置摄像头
     *
     * @param front
     */
    public void setFrontCamera(boolean front) {
        // Read when run() creates the camera layer; changeCamera() also overwrites it with the
        // layer's actual facing.
        frontCamera = front;
    }


    /**
     * 设置显示的surface和尺寸,
     * UI线程显示的surfaceTexture和需要显示的宽高.
     * <p>
     * 只保存相关参数.
     *
     * @param st
     * @param width
     * @param height
     */
    public void setDisplaySurface(SurfaceTexture st, int width, int height) {
        // Must be called before start(): run() builds its first EGL window surface from this
        // SurfaceTexture and uses these sizes for the viewport and camera layer.
        this.displaySurfaceTexture = st;
        surfaceWidth = width;
        surfaceHeight = height;
        this.surfacePending.set(false);
    }


    /**
     * Waits for an earlier render thread to go idle (one 30 ms sleep, then up to 100 polls of 1
     * ms), starts a thread only if none is running, and blocks on startLock for at most 3000 ms
     * until run() calls wakeStarter(). The result is whatever run() stored in started, false when
     * EGL surface creation failed.
     */
    public boolean start() {
         //确保上一个线程退出.
        if (!threadIdle.get()) {
            LSOLog.e(this.getClass().getName() + "start. but  is not released.");

            TimeUtil.sleepMillis(30);
        }

         //确保上一个线程退出.
        if (!threadIdle.get()) {
            LSOLog.e(this.getClass().getName() + " is not released.");
        }

        int i = 0;
        while (!threadIdle.get() && i < 100) {
            TimeUtil.sleepMillis(1);
            i++;
        }

        // If the earlier thread is still busy after roughly 130 ms, no thread is started and
        // started keeps its current value.
        if (threadIdle.get()) {
            if (!running.get()) {
                //开启线程.
                (new Thread(this)).start();
                //然后等待,等到初始化完毕才返回.
                wakeFlag = false;
                // The wait ends on wakeStarter()'s notify or after 3 seconds, whichever comes
                // first; start() does not check which.
                synchronized (startLock) {
                    try {
                        startLock.wait(3000L);
                    } catch (InterruptedException e) {
                        LSOLog.e("Camera Runnable wait out.", e);
                    }
                }
            }
        }
        return started;
    }

    /**
     * 切换比例和显示的surface; 只保存参数, 在渲染线程中执行.
     *
     * @param compWidth     比例的宽
     * @param compHeight    比例的高
     * @param surface       需要更换到的surface, 类似SurfaceTexture等
     * @param viewWidth  需要的surface的宽
     * @param viewHeight 需要的surface的高
     */
    public void setSurface(int compWidth,
                           int compHeight,
                           SurfaceTexture surface,
                           int viewWidth,
                           int viewHeight) {
        //上次没处理完或者,线程没开或者,参数错误则直接返回;
        //不允许:SurfaceTexture为空
        if (surfacePending.get() ||
                        !this.running.get() ||
                        surface == null ||
                        compWidth <= 0 ||
                        compHeight <= 0 ||
                        viewWidth <= 0 ||
                        viewHeight <= 0) {
            // Refused while an earlier request is still pending, before the thread runs, or with a
            // null surface or any non-positive size; a refusal only logs.
            LSOLog.d(" switchCompSurface method not work  is Running is:" + this.running.get());

            return;
        }
        //如果所有的参数都和原来一样, 则不做切换;
        else if (compWidth == this.compWidth &&
                        compHeight == this.compHeight &&
                        viewWidth == this.surfaceWidth &&
                        viewHeight == this.surfaceHeight
                        && surface == this.displaySurfaceTexture) {

            LSOLog.d("all value is same  switchCompSurface method not work ");
            return;
        }

        // Nothing is applied here: applySurfaceChange() copies these on the render thread just
        // before the next drawn frame and rebuilds the EGL surface only when the SurfaceTexture
        // object differs. For example, going from 720x1280 to 1080x1080 with the same texture
        // keeps the EGL surface and only re-lays out the layers.
        this.pendingSurfaceTexture = surface;
        this.pendingCompWidth = compWidth;
        this.pendingCompHeight = compHeight;
        this.pendingSurfaceWidth = viewWidth;
        this.pendingSurfaceHeight = viewHeight;

        sizePending.set(true);
        surfacePending.set(true);

        LSOLog.d("switchCompSurface work . newSurface != this.surface is: " + (pendingSurfaceTexture != this.displaySurfaceTexture));

    }


    /**
     * The flag makes the loop pause the camera and skip drawing, and the loop reopens the camera
     * on the first iteration after it clears; the same value is passed unchanged to
     * setLayersActive() on all three managers.
     */
    public void onActivityPaused(boolean isPause) {
        this.paused.set(isPause);

        backgroundLayers.setLayersActive(isPause);
        foregroundLayers.setLayersActive(isPause);
        extraLayers.setLayersActive(isPause);

    }


    public boolean isRunning() {
        return this.running.get();
    }

    /**
     * 根据当前点击的点, 返回位置处有效的Layer.
     * 先看前景区域,如果没有,则看摄像头区域,如果有.则返回对应的摄像头图层对象.
     *
     * @param x
     * @param y
     * @return
     */
    public ILayerInterface getTouchPointLayer(float x, float y) {
        // Hit-test order: foreground layers, then the camera layer's on-screen rectangle if it is
        // active and touch-enabled, then extra layers, and finally the foreground lookup again.
        ILayerInterface foreLayer = null;

        if ((foreLayer = foregroundLayers.findLayerAt(x, y)) != null) {
            return foreLayer;
        }

        /**
         * 摄像头区域.
         */
        if (cameraLayer != null) {
            LSORect r = cameraLayer.getCurrentRectInView();
            // Edges count as inside: with r at x=0, y=100, width 720, height 960, a touch at (360,
            // 1060) hits because 1060 equals 100 + 960.
            if (x >= r.x && x <= (r.x + r.width) &&
                    y >= r.y && y <= (r.y + r.height)) {
                if (cameraLayer.isActiveAtTime() && cameraLayer.getTouchEnable()) { //摄像头要开始过.
                    return cameraLayer;
                }
            }
        }

        if ((foreLayer = extraLayers.findLayerAt(x, y)) != null) {
            return foreLayer;
        }
        return foregroundLayers.findLayerAt(x, y);
    }

    //RenderThread渲染线程;
    @Override
    public void run() {
        // threadIdle stays false from here until the last line of run(), after the finally block
        // has released everything.
        threadIdle.set(false);
        try {
            eglCore = new EglCore(1);

            eglSurface = new EglWindowSurface(eglCore, new Surface(displaySurfaceTexture));
            // On failure the core is freed and start() is woken with started still false.
            started = eglSurface.create();

            if (!started) {//未创建成功
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }

                wakeStarter();
            } else {

                eglSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);//设置窗口大小,
                GlViewport.apply(); //使窗口尺寸生效
                GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);//清空画布;

                //初始化第一个移动的layer.
                cameraLayer = new CameraLayer2(context, compWidth, compHeight, frontCamera);
                /*****初始化移动Layer**************/
                cameraLayer.setContext(context);

                /*****初始化移动Layer**************/
                cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                // The same size, init, scale, resume and listener sequence is repeated, with green
                // matting restored, when the loop rebuilds the camera for a new size.
                cameraLayer.initLayer();//打开摄像头;
                cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                cameraLayer.resumeCamera();//这是SurfaceTexture.
                cameraLayer.setOnLayerTextureOutListener(textureOutListener);
                cameraLayers.add(cameraLayer);
                // started and running become true only after the camera layer exists, so start()
                // reports success only with a camera layer in place.
                started = true;
                running.set(true);

                surfaceRenderer = new SurfaceRenderer(surfaceWidth,surfaceHeight);
                surfaceRenderer.setup();

                // start() is released before LayerShader.init() and the timestamps below, so it
                // can return while those are still being set.
                wakeStarter(); // 启动完毕然后唤醒开启者,
                LayerShader.init();
                LSOLog.d(this.getClass().getName() + " gles context setup. then start init Layer... comp size : " + compWidth + " x " + compHeight);

                // Long.MAX_VALUE matches the Long.MAX_VALUE end times set on the layers added to
                // these managers.
                backgroundLayers.setTimestamp(Long.MAX_VALUE);
                foregroundLayers.setTimestamp(Long.MAX_VALUE);

                renderReady.set(true);
                lastFrameMs = TimeUtil.nowMillis();

                // Each iteration handles pause, draws if a camera frame is ready or 30 ms passed,
                // installs a pending background, rebuilds the camera on a size change, applies
                // foreground removals and adds and extra-layer changes, then sleeps toward a 30 ms
                // cadence.
                while (running.get()) {
                    long frameStart = TimeUtil.nowMillis();

                    if (paused.get()) {

                        if (cameraLayer != null) {
                            cameraLayer.pauseCamera();
                        }
                        TimeUtil.sleepMillis(10);//如果处在后台,则不用绘制图像.
                        continue;
                    }

                    else if(cameraLayer!=null && cameraLayer.isPaused()){
                        // The first unpaused iteration after a pause reopens the camera.
                        cameraLayer.resumeCamera();
                        LSOLog.d("camera has been resumed...");

                    }

                    // Drawing happens on a new camera frame or, with renderReady set, after more
                    // than 30 ms without a draw, so layers keep updating without camera frames;
                    // staged surface changes are applied right before drawing so the draw uses the
                    // new sizes.
                    if ((this.cameraLayer != null && this.cameraLayer.isFrameAvailable()) ||
                        (TimeUtil.nowMillis() - lastFrameMs > 30 && renderReady.get())){
                        lastFrameMs = TimeUtil.nowMillis();
                        applySurfaceChange();
                        renderFrame();
                    }

                    //处理背景变化
                    if (backgroundVideo != null) {
                        // The pending video is configured and initialized on the render thread
                        // whenever ensureColorFilter() reports false.
                        if (!backgroundVideo.ensureColorFilter()) {
                            backgroundVideo.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                            backgroundVideo.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                            backgroundVideo.setEndTimeUs(Long.MAX_VALUE);
                            backgroundVideo.initLayer();
                        }

                        // The pending video is swapped in only once it has a frame and
                        // MediaPlayerSource.activeFlag is set, replacing every background layer at
                        // once; busy then clears and notifyRecordStarted() fires.
                        if (backgroundVideo.hasNewFrame() && (MediaPlayerSource.activeFlag.get())) { //新增加了背景视频.
                            backgroundLayers.clearAll();
                            backgroundLayers.addLayer(backgroundVideo);
                            if (backgroundVideo.getMediaPlayer() != null) {
                                backgroundVideo.setAudioVolume(backgroundVolume);
                            }
                            backgroundLayer = backgroundVideo;
                            backgroundVideo = null;
                            backgroundBusy.set(false);
                            notifyRecordStarted();
                        }
                    } else {
                        // Without a pending video, removals run before adds, so a background
                        // replaced by setBackGroundBitmapPath() is removed before its successor is
                        // added; busy clears once an add has landed.
                        backgroundLayers.applyRemovals();
                        if (backgroundLayers.applyPendingAdds()) {
                            backgroundBusy.set(false);
                        }
                    }


                    //处理镜头变化
                    if(cameraSizeChanging.get()){
                        // Green matting state is read from the old camera layer before its release
                        // so the rebuilt layer keeps the same level.
                        boolean isGreen = false;
                        int level=0;
                        if(cameraLayer != null){
                            isGreen = cameraLayer.isGreenMatting();
                            level= cameraLayer.getGreenMattingLevel();
                        }
                        if(cameraLayer !=null){
                            cameraLayer.releaseResources();
                            cameraLayer = null;
                        }
                        // Cleared before the new layer is added so only the rebuilt camera is
                        // drawn.
                        cameraLayers.clear();
                        cameraLayer = new CameraLayer2(context, compWidth, compHeight, frontCamera);
                        cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight );
                        cameraLayer.initLayer();//打开摄像头;
                        cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                        if(isGreen){
                            cameraLayer.setGreenMattingLevel(level);
                        }
                        cameraLayer.resumeCamera();//这是SurfaceTexture.
                        cameraLayer.setOnLayerTextureOutListener(textureOutListener);
                        cameraLayer.setAfterDoGreenMatting(true);
                        cameraLayers.add(cameraLayer);
                        cameraSizeChanging.set(false);
                        if(cameraSizeListener !=null){
                            cameraSizeListener.onCameraSize(cameraLayer.previewHeight,cameraLayer.previewWidth); //需要是宽高颠倒过来.
                        }
                    }

                    // Removals run before adds, so a layer replaced with queueRemove plus queueAdd
                    // is gone before its successor appears; applied removals trigger
                    // notifyRecordCompleted().
                    if (foregroundLayers.applyRemovals()) {
                        notifyRecordCompleted();
                    }



                    //处理前景图片(可能是GIF/WEBP/video
                    if (foregroundLayers.applyPendingAdds()) {//新增加了前景图片.
                        // pendingLayer is passed to sendCamLayer() only after the manager reports
                        // applied adds, so the receiver gets a layer already in the foreground
                        // set.
                        if (pendingLayer != null) {
                            sendCamLayer(pendingLayer);//添加layer到 onAddLayer
                            pendingLayer = null;//重新设置layer为空;
                        }
                        backgroundBusy.set(false); //最后设置为空闲状态.
                    }

                    //处理额外的图层;
                    extraLayers.applyPendingChanges();

                    //处理刷帧;
                    long nowMs = TimeUtil.nowMillis();
                    // Targets about 30 ms per iteration: if this one took 8 ms, sleepMs is 22 and
                    // the thread sleeps 17 ms; at 21 ms, sleepMs is 9 and no sleep happens.
                    long sleepMs = 30 - (nowMs - frameStart);
                    if (sleepMs > 10) {
                        TimeUtil.sleepMillis((int) sleepMs - 5);
                    }
                }
            }
        } catch (Exception e) {
            // start() is woken here in case it is still waiting; the error is reported with code
            // 1200.
            wakeStarter();
            e.printStackTrace();
            notifyCode(1200);
            LSOLog.e("camera runnable is error!!!", e);

        } finally {
            // Layers and renderers are freed while the EGL surface and core still exist; those two
            // are released last.
            LayerShader.shutdown();
            running.set(false);

            // release everything we grabbed

            backgroundLayers.releaseAll();
            extraLayers.releaseAll();
            foregroundLayers.releaseAll();

            if (cameraLayer != null) {
                cameraLayer.releaseResources();
                cameraLayer = null;
            }
            if (surfaceRenderer != null) {
                surfaceRenderer.release();
                surfaceRenderer = null;
            }
            if (this.frameBufferRender != null) {
                frameBufferRender.release();
                frameBufferRender = null;
            }
            // The texture listener gets onReleaseOnGPU() here on the render thread and is then
            // dropped, so a later start needs it registered again.
            if(textureOutListener !=null){
                textureOutListener.onReleaseOnGPU();
                textureOutListener = null;
            }
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // Cleared, so running again needs a new setDisplaySurface() call.
            this.displaySurfaceTexture = null;

            //随意保证这里能被调用到.
            wakeStarter();
        }
        LSOLog.d(this.getClass().getName() + " released... ");
        // Marked idle only after all release work, so start() on another instance waits for it.
        threadIdle.set(true);
    }

    /**
     * 加图片layer
     *
     * @param bitmapPath
     * @return
     */
    public LSOCamLayer addBitmapLayer(String bitmapPath) {
        // Returns the layer as soon as it is queued; it joins the foreground set on the render
        // thread at the loop's next applyPendingAdds(). Returns null when not running, when the
        // path is not a bitmap asset, or on any exception.
        if (running.get() == false) {
            return null;
        }

        try {
            LSOAsset asset = new LSOAsset(bitmapPath);
            if (asset.isBitmap()) {
                BitmapCamLayer layer = new BitmapCamLayer(asset.bitmapAsset);
                layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                layer.setEndTimeUs(Long.MAX_VALUE);
                foregroundLayers.queueAdd(layer); // 在前景中添加layer.
                layer.setContext(context);
                layer.isRenderDisabled();
                return layer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same as the path variant, but wraps an in-memory Bitmap.
     */
    public LSOCamLayer addBitmapLayer(Bitmap bmp) {
        if (running.get() == false) {
            return null;
        }

        try {
            LSOAsset asset = new LSOAsset(bmp);
            if (asset.isBitmap()) {
                BitmapCamLayer layer = new BitmapCamLayer(asset.bitmapAsset);
                layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                layer.setEndTimeUs(Long.MAX_VALUE);
                foregroundLayers.queueAdd(layer); // 在前景中添加layer.
                layer.setContext(context);
                layer.isRenderDisabled();
                return layer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 针对gif文件加一个GIF图层;
     *
     * @param gifPath
     * @return
     */
    public LSOCamLayer addGifPath(String gifPath) {
        // A GIF whose width times height exceeds the composition area uses VIDEO_SCALE_TYPE,
        // otherwise ORIGINAL; for example 800x600 (480,000) in a 720x1280 composition (921,600)
        // stays at original size. The layer loops and has no end time.
        if (running.get() == false) {
            return null;
        }
        try {
            LSOAsset asset = new LSOAsset(gifPath);
            if (asset.isGif()) {
                GifLayer2 layer = new GifLayer2(asset.gifAsset);

                layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                if (layer.originalHeight * layer.originalWidth > compWidth * compHeight) {//如果gif的分辨率超过了原来的分辨率.就是缩放到合适的大小,否则就是原始大小
                    layer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
                } else {
                    layer.setScaleType(LSOScaleType.ORIGINAL);
                }

                layer.setEndTimeUs(Long.MAX_VALUE);
                layer.setLooping(true);//默认设置循环.
                foregroundLayers.queueAdd(layer); //添加到pending列表;
                layer.isRenderDisabled();
                return layer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LSOLog.e("add gif path error. ", e);
        }
        return null;
    }


    /**
     * An image path becomes a CameraPreviewLayer with green matting; a video over 2,088,960
     * pixels, or any video with force set, goes through a FrameExtractor2 whose output layer is
     * added on completion; other videos become a VideoPlayerLayer2 with green matting. A video
     * that fails to prepare or has no video track returns without calling the listener.
     */
    public void addGreenFileAsync(String videoPath,boolean force,final  OnAddPathListener listener) {
        if (running.get() == false) {
            return;
        }

        // Reset so a layer left from an earlier call is not queued again.
        pendingLayer = null;
        if(TimeUtil.isImageFile(videoPath)){
            ImageAsset asset = new ImageAsset(videoPath);
            if( asset.deleteFiles()){
                pendingLayer =  new CameraPreviewLayer(asset);
                attachVideoLayer(listener,true);
            }
        }else{
            MediaSource source = new MediaSource(videoPath);
            if(source.prepare() && source.hasVideo()){
                // With videoLayerCount at 5 a new video is still accepted and the count becomes 6;
                // after that every video is refused, as is any longer than 120,000,000 us.
                if(videoLayerCount >5 || source.getDurationUs()>(120*1000*1000)){//同时加入大于5路视频,或者时长大于2分钟,则返回失败
                    listener.onSuccess(null,false);
                }else{
                    // A 1920x1080 source (2,073,600 pixels) stays below the threshold and plays
                    // directly unless force is set; 2560x1440 (3,686,400) goes through the
                    // extractor.
                    if((source.getWidth() * source.getHeight()) > 2088960 || force){ //大于1920X1088
                        videoLayerCount++; //视频加1;
                        setAddPathListener(listener);
                        frameExtractor = new FrameExtractor2(context,source);
                        frameExtractor.setProgressListener(new OnProgressExtractListener() { //当提取到bitmap
                            @Override
                            public void onProgress(Bitmap bmp) { //当自动抠好一帧,通知这里. 返回bmp
                                // Each processed frame, or null, is swapped into the extractor's
                                // output layer; that layer only joins the foreground in
                                // onCompleted().
                                if(bmp !=null){
                                    if(frameExtractor != null){
                                        if(frameExtractor.outputLayer != null){  //成功.
                                            BitmapCamLayer layer = (BitmapCamLayer) frameExtractor.outputLayer;
                                            layer.switchBitmap(bmp,false);
                                        }
                                    }
                                }else{
                                    if(frameExtractor != null){
                                        if(frameExtractor.outputLayer != null){
                                            BitmapCamLayer layer = (BitmapCamLayer) frameExtractor.outputLayer;
                                            layer.switchBitmap(null,false);
                                        }

                                    }

                                }
                            }
                        });
                        frameExtractor.setCompletedListener(new OnCompletedExtractListener() { //当全部播放完毕.
                            @Override
                            public void onCompleted(Bitmap bmp) {
                                LSOLog.d(" frame extractor onCompleted()");
                                if(frameExtractor != null){
                                    // The output layer is remembered in extractorLayers for
                                    // removeLayer()'s counting and queued with green false, so no
                                    // matting level is set on it.
                                    pendingLayer = frameExtractor.outputLayer;
                                    extractorLayers.add(pendingLayer);
                                }
                                attachVideoLayer(listener,false);
                            }

                            @Override
                            public void onError(int errorType,String errorMsg) {
                                listener.onError(LSOError.LSOEXTRACTOR_ERROR);

                            }
                        });

                        frameExtractor.start();
                    }else{
                        videoLayerCount ++;
                        pendingLayer = new VideoPlayerLayer2(context,source);
                        attachVideoLayer(listener,true);
                    }
                }
            }
        }
    }


    /**
     * Configures the shared pendingLayer and queues it into the foreground; green sets a matting
     * level of 80. The area rule matches addGifPath(): a 1920x1080 clip (2,073,600) in a 720x1280
     * composition (921,600) uses VIDEO_SCALE_TYPE. backgroundBusy is cleared by the loop when the
     * add lands, which is also when sendCamLayer() receives the layer.
     */
    void attachVideoLayer(OnAddPathListener listener,boolean green){
        if(pendingLayer !=null){
            setAddPathListener(listener);
            pendingLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
            if(pendingLayer.originalHeight * pendingLayer.originalWidth > compWidth * compHeight){
                pendingLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
            }else{
                pendingLayer.setScaleType(LSOScaleType.ORIGINAL);
            }
            pendingLayer.setContext(context);
            pendingLayer.setEndTimeUs(Long.MAX_VALUE);
            if(green){
                pendingLayer.setGreenMattingLevel(80);
            }
            pendingLayer.setLooping(true);//默认设置循环.
            foregroundLayers.queueAdd(pendingLayer); //添加到pending列表;
            backgroundBusy.set(true);
        }else{
            // With no layer to add, the listener gets onSuccess(null, false) at once.
            if(listener != null){
                listener.onSuccess(null,false);
            }
        }
    }


    /**
     * 删除一个Layer, 前景中的或额外的图层.
     *
     * @param bmpLayer
     * @param listener
     */
    public void removeLayer(LSOCamLayer bmpLayer, OnRemoveCompletedListener listener) {

        // Only the foreground branch stores the removal listener and adjusts videoLayerCount;
        // extra-layer removals are queued without either, and a layer found in neither manager is
        // ignored.
        if (running.get() == false) { //未开始, 则直接返回.
            return;
        }
        if (foregroundLayers.containsLayer(bmpLayer) == true) {
            // videoLayerCount is decremented for VideoPlayerLayer2 and extractor-made layers and
            // never goes below zero.
            if((bmpLayer instanceof VideoPlayerLayer2 || extractorLayers.remove(bmpLayer)) && videoLayerCount >0){
                videoLayerCount--;
            }
            setRemoveCompletedListener(listener);
            this.foregroundLayers.queueRemove(bmpLayer); //添加到pending列表;
        }else if(extraLayers.containsLayer(bmpLayer)){
            this.extraLayers.queueRemove(bmpLayer);
        }
    }

    /**
     * 这里设置的滤镜, 是针对摄像头的.
     *
     * @param filter
     */
    public void setFilter(LanSongFilter filter) {
        // Forwarded straight to the camera layer from the calling thread; does nothing before
        // run() has created it.
        if(cameraLayer!=null){
            cameraLayer.setFilter(filter);
        }
    }

    /**
     * 设置美颜特效.
     * @param value
     */
    public void setBeautyLevel(float value){
        // Also forwarded directly; ignored when there is no camera layer.
        if(cameraLayer!=null){
            cameraLayer.setBeautyLevel(value);
        }
    }


    /**
     * Reports the camera layer's getFilterState() value, or 1 when there is no camera layer.
     */
    public int getZoom() {
        if(cameraLayer!=null){
            return cameraLayer.getFilterState();
        }
        return 1;
    }




    /**
     * Passes the level to the camera layer's applyFilters(); no effect without a camera layer.
     */
    public void setZoom(int level) {
        if(cameraLayer!=null){
            cameraLayer.applyFilters(level);
        }
    }

    /**
     * Forwards the point to setFilterSize(x, y) on the camera layer.
     */
    public void doFocus(int x, int y) {
        if(cameraLayer!=null){
            cameraLayer.setFilterSize(x,y);
        }
    }

    /****
     * 翻转摄像头;
     */
    public void changeCamera() {
        // Runs only with a camera layer and a front camera present. renderReady is cleared so the
        // loop's 30 ms fallback draw pauses, and the managers are set active true before and false
        // after ensureColorFilter(); frontCamera is then read back from the layer so later
        // rebuilds keep the same facing.
        if(cameraLayer!=null && CameraLayer.isSupportFrontCamera()){
            renderReady.set(false);
            backgroundLayers.setLayersActive(true);
            foregroundLayers.setLayersActive(true);
            extraLayers.setLayersActive(true);
            cameraLayer.ensureColorFilter();
            this.frontCamera = cameraLayer.isFrontCamera();
            renderReady.set(true);
            foregroundLayers.setLayersActive(false);
            backgroundLayers.setLayersActive(false);
            extraLayers.setLayersActive(false);
        }
    }

    /**
     * 根据摄像头情况设置闪光灯的开和关.
     *
     */
    public void changeFlash(){
        // Calls the camera layer's pauseFilter(); no effect without a camera layer.
        if(cameraLayer!=null){
            cameraLayer.pauseFilter();
        }
    }

    /**
     * Binding hands the layout the surfaceRenderer, which exists only once run() has created it,
     * and sets relativeBound so renderFrame() draws its texture; unbinding passes null. The layout
     * is resized to the current surface size, and because this changes view layout params it
     * belongs on the thread that owns the view.
     */
    public void setRelativeLayout(LSOCamRelativeLayout relativeLayout, boolean bind) {
        if(relativeLayout !=null){
            if (bind) {
                relativeBound.set(true);
                relativeLayout.bindViewLayer(surfaceRenderer);
            } else {
                relativeBound.set(false);
                relativeLayout.bindViewLayer(null);
            }
            relativeLayout.invalidate();
            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            if (params.height != surfaceHeight || params.width != surfaceWidth) {
                params.height = surfaceHeight;
                params.width = surfaceWidth;
                relativeLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * 设置处理的类型
     * @param type
     */
    public void setSegmentType(LSOSegmentType type){
        // The type is stored even without a camera layer but reaches the camera only when one
        // exists: green matting disables the effect and enables matting, body segmentation does
        // the reverse, and any other type turns both off. setCameraSize() refuses changes while
        // BODY_SEGMENT is stored.
        this.segmentType = type;
        if(cameraLayer!=null){
            if(type == LSOSegmentType.GREEN_MATTING){
                cameraLayer.setEffectEnabled(false);
                cameraLayer.setGreenMatting();
            }else if(type == LSOSegmentType.BODY_SEGMENT){
                cameraLayer.cancelGreenMatting();
                cameraLayer.setEffectEnabled(true);
            }else{
                cameraLayer.setEffectEnabled(false);
                cameraLayer.cancelGreenMatting();
            }
        }
    }

    /**
     * 设置分割模式, 默认是fast,快速模式
     * @param mode
     */
    public void setBodySegmentMode(LSOBodySegmentMode mode){
        // Unlike setSegmentType(), the mode is stored only when a camera layer exists, so
        // getBodySegmentMode() reports FAST before start; FAST makes the effect inactive and every
        // other mode active.
        if(cameraLayer !=null){
            bodySegmentMode = mode;
            if(mode == LSOBodySegmentMode.FAST){
                cameraLayer.setEffectActive(false);
            }else{
                cameraLayer.setEffectActive(true);
            }
        }
    }

    public LSOSegmentType getSegmentType(){
        return this.segmentType;
    }

    public LSOBodySegmentMode getBodySegmentMode(){
        return this.bodySegmentMode;
    }


    /**
     * True while a background or green-file add is queued but not yet installed by the loop.
     */
    public boolean isBackGroundAdding() {
        return backgroundBusy.get();
    }

    /**
     * 设置背景图片.
     *
     * @param bitmapPath
     * @return
     */
    public boolean setBackGroundBitmapPath(String bitmapPath) {
        // Returns false only while another add is pending; otherwise true, even when not running,
        // when a video background is still pending, or when the image fails the asset check and
        // nothing is queued. The old background is queued for removal before the new one is
        // queued, and the loop applies removals first.
        if (backgroundBusy.get()) {
            LSOLog.e("setBackGroundBitmapPath error. is setting...");
            return false;
        }
        if (running.get() && this.backgroundVideo == null) { //不等于空, 已有视频在设置中
            if (backgroundLayer != null) {
                backgroundLayers.queueRemove(backgroundLayer);
                backgroundLayer = null;
            }

            ImageAsset asset = new ImageAsset(bitmapPath);
            if(asset.deleteFiles()){
                backgroundLayer = new CameraPreviewLayer(asset);
                backgroundLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                backgroundLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                backgroundLayer.setEndTimeUs(Long.MAX_VALUE);
                backgroundLayers.queueAdd(backgroundLayer);
                backgroundBusy.set(true); //先设置为true; 然后在绘制的地方在设置为false;
            }else{
                LSOLog.e("setBackGroundBitmapPath error. file path:"+bitmapPath);
            }
        }
        return true;
    }

    /**
     * 设置背景视频
     *
     * @param videoPath
     */
    public  void setBackGroundVideoPath(String videoPath, float volumeVal, final OnSetCompletedListener listener) {
        // Every refusal reports onSuccess(false): busy, not running, another video pending, or a
        // source that fails to prepare or has no video. On success only the pending video is
        // stored; the loop initializes it, waits for its first frame, then replaces the whole
        // background set with it.
        if (backgroundBusy.get()) {
            if (listener != null) {
                listener.onSuccess(false);
            }
            LSOLog.e("setBackGroundVideoPath error. is adding...");
            return;
        }
        if (running.get() && this.backgroundVideo == null) { //不等于空, 已有视频在设置中
           MediaSource source = new MediaSource(videoPath);
           if(source.prepare() && source.hasVideo()){
               setSetCompletedListener(listener);
               backgroundVideo = new MediaVideoLayerPlain(source, volumeVal);
               // The layer receives volumeVal as given, but backgroundVolume, applied again on
               // install, only changes for non-negative values: -1 keeps the previous volume, 1.0
               // by default.
               if (volumeVal >= 0) {
                   backgroundVolume = volumeVal;
               }
               backgroundBusy.set(true); //先设置为true; 然后在绘制的地方在设置为false;
           }else{
               if (listener != null) {
                   listener.onSuccess(false);
               }
           }

        } else {
            if (listener != null) {
                LSOLog.e("setBackGroundVideoPath error. maybe is setting...");
                listener.onSuccess(false);
            }
        }
    }

    /**
     * Prefers the installed background and falls back to the pending video; null if neither
     * exists.
     */
    public  LSOCamLayer getBackGroundLayer() {
        if (this.backgroundLayer == null) {
            return this.backgroundVideo;
        } else {
            return this.backgroundLayer;
        }
    }


    public  LSOCamLayer getCameraLayer() {
        return this.cameraLayer;
    }

    /**
     * The pending video is checked before the installed layer; an installed bitmap background
     * yields null.
     */
    public MediaPlayer getMediaPlayer() {
        if (backgroundVideo != null) {
            return backgroundVideo.getMediaPlayer();
        } else if (backgroundLayer != null && (backgroundLayer instanceof MediaVideoLayerPlain)) {
            return ((MediaVideoLayerPlain) backgroundLayer).getMediaPlayer();
        }
        return null;
    }

    /****
     * 设置一个bitmap类型的图层.
     * @param asset
     */
    public void setForeGroundBitmap(LSOAsset asset) {
        // These setters keep at most one foreground bitmap or foreground video: both current ones
        // are queued for removal before the new bitmap is queued, so a null or non-bitmap asset
        // just clears them.
        if (running.get() == false) { //未开始, 则直接返回.
            return;
        }

        if (this.foregroundBitmap != null) {
            foregroundLayers.queueRemove(foregroundBitmap);
            foregroundBitmap = null;
        }

        if (foregroundVideo != null) {
            foregroundLayers.queueRemove(foregroundVideo);
            foregroundVideo = null;
        }
        if (asset != null && asset.isBitmap()) {
            try {
                foregroundBitmap = new BitmapCamLayer(asset.bitmapAsset);
                foregroundBitmap.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                foregroundBitmap.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                foregroundBitmap.setEndTimeUs(Long.MAX_VALUE);
                foregroundLayers.queueAdd(foregroundBitmap); //添加到pending列表;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 增加一个视频作为前景图层.
     *
     * @param mvRgbPath
     * @param mvAlphaPath
     */
    public void setForeGroundVideoPath(String mvRgbPath, String mvAlphaPath) {
        // The asset is built before the running check and any exception is caught and logged.
        // Setting the same RGB path again is ignored; otherwise the current foreground video and
        // bitmap are queued for removal and the new layer is queued.
        try {
            LSOMvAsset2 asset = new LSOMvAsset2(mvRgbPath, mvAlphaPath);
            if (running.get() == false) { //未开始, 则直接返回.
                LSOLog.e("setForeGroundVideoPath error!" + asset.getDurationUs() + " size:" + asset.width + " x " + asset.height);
                return;
            }

            if (foregroundVideo != null) {
                if(foregroundVideo.getOriginalPath().equals(mvRgbPath)){
                    LSOLog.d("setForeGroundVideoPath error. same path.");
                    return;
                }
                foregroundLayers.queueRemove(foregroundVideo);
                foregroundVideo = null;
            }

            if (this.foregroundBitmap != null) {
                foregroundLayers.queueRemove(foregroundBitmap);
                foregroundBitmap = null;
            }
            foregroundVideo = new ForegroundVideoLayer(asset);
            foregroundVideo.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
            foregroundVideo.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
            foregroundVideo.setEndTimeUs(Long.MAX_VALUE);
            foregroundLayers.queueAdd(foregroundVideo); //添加到pending列表;
        } catch (Exception e) {
            e.printStackTrace();
            LSOLog.e("setForeGroundVideoPath error!", e);
        }
    }


    /**
     * 删除操作放到GL线程中去执行.
     */
    public void removeBackGroundLayer() {
        if (this.backgroundLayers != null) {
            backgroundLayers.requestClear();
        }
    }

    /**
     * Besides requesting the clear, resets the video count and extractor list so
     * addGreenFileAsync() accepts new videos again.
     */
    public void removeForeGroundLayer() {
        if (this.foregroundLayers != null) {
            foregroundLayers.requestClear();
            foregroundVideo = null;
            videoLayerCount = 0;
            extractorLayers.clear();
        }
    }

    /**
     * 得到摄像头的尺寸;
     * @return
     */
    public LSOCameraSizeType getCameraSize(){
        // The size type is a static on RearCameraLayer, shared by all instances.
        return RearCameraLayer.sizeType;
    }

    /**
     * 手动设置摄像头的宽高;
     * @param type
     */
    public void setCameraSize(LSOCameraSizeType type)
    {
        // Ignored while a rebuild is pending, when the type is unchanged, or in body segmentation.
        // The static type is updated even when not running, but a rebuild is flagged only while
        // running; the loop then recreates the camera layer and reports the new preview size.
        if(cameraSizeChanging.get() || type ==RearCameraLayer.sizeType){
            return;
        }

        if(getSegmentType() == LSOSegmentType.BODY_SEGMENT){
            LSOLog.e("setCameraSize error.  body segment not support change size");
            return;
        }

        RearCameraLayer.sizeType = type;
        if(running.get()){
            cameraSizeChanging.set(true);
        }
    }

    /**
     * Stored so run() and camera rebuilds attach it to each new camera layer; on a live layer it
     * is attached now and the camera is resumed.
     */
    public void setOnCameraLayerTextureOutListener(OnLayerTextureOutListener listener){
        this.textureOutListener = listener;
        if(cameraLayer !=null){
            cameraLayer.resumeCamera();//这是SurfaceTexture.
            cameraLayer.setOnLayerTextureOutListener(listener);
        }
    }

    /**
     * 当摄像头尺寸改变时.
     * @param listener
     */
    public void setOnCameraSizeChangedListener(OnCameraSizeChangedListener listener){
        // Invoked from the render thread after the loop rebuilds the camera layer.
        this.cameraSizeListener = listener;
    }

    /**
     * 当摄像头变化后回调;
     * @param listener
     */
    public void setOnCameraChangedListener(OnCameraChangedListener listener){
        // Forwarded to the camera layer present at call time.
        cameraChangedListener = listener;
        if(cameraLayer !=null){
            cameraLayer.setOnCameraChangedListener(cameraChangedListener);
        }
    }

    /**
     * Runs on the GL thread. The EGL surface is rebuilt only when the SurfaceTexture object
     * changes; a size-only change just updates the viewport and re-lays out camera, background,
     * extra and foreground layers. A failed build releases the EGL core and throws, which ends the
     * render loop.
     */
    private void applySurfaceChange() throws Exception {
        // Without a pending flag, a staged texture and positive staged sizes nothing changes, and
        // a flagged request stays pending.
        if (surfacePending.get() && pendingSurfaceTexture != null && pendingSurfaceHeight > 0 && pendingSurfaceWidth > 0) {
            if (pendingSurfaceTexture != this.displaySurfaceTexture) {
                if (eglSurface != null) {
                    eglSurface.release();
                    eglSurface = null;
                }

                eglSurface = new EglWindowSurface(eglCore, new Surface(pendingSurfaceTexture));
                boolean success = eglSurface.create();
                if (!success) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e(this.getClass().getName() + " build window surface error.");
                    throw new Exception("LSOCameraRender build window surface error.");
                }
                this.displaySurfaceTexture = pendingSurfaceTexture;
            }
            // Composition and view sizes are taken together, so every layer below is laid out with
            // one consistent pair.
            this.compWidth = pendingCompWidth;
            this.compHeight = pendingCompHeight;
            this.surfaceWidth = pendingSurfaceWidth;
            this.surfaceHeight = pendingSurfaceHeight;

            // makeCurrent is repeated because the window surface may just have been recreated.
            eglSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


            //换比例的时候, 更新摄像头、背景、额外和前景图层的位置.
            for (LSOCamLayer camLayer : cameraLayers) {
                camLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
            }
            // Each manager is locked while its layer list is walked, so code that synchronizes on
            // the same manager cannot change the list during the loop.
            synchronized (backgroundLayers) {
                for (LSOCamLayer camLayer : backgroundLayers.getLayers()) {
                    camLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                }
            }
            synchronized (extraLayers) {
                for (LSOCamLayer camLayer : extraLayers.getLayers()) {
                    camLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                }
            }
            synchronized (foregroundLayers) {
                for (LSOCamLayer camLayer : foregroundLayers.getLayers()) {
                    camLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                }
            }

            // Cleared last, so a new setSurface() is accepted only after these sizes are live.
            surfacePending.set(false);
            sizePending.set(false);
        }
    }


    /**
     * Microseconds since the first call, at millisecond resolution: the first call stores the base
     * and returns 0; if that was at 5,000 ms, a call at 5,033 ms returns 33,000. renderFrame()
     * calls it separately for each step, so layers in one frame can see slightly different times.
     */
    private long elapsedUs() {
        if (baseTimeUs == -1) {
            baseTimeUs = TimeUtil.nowMillis() * 1000;
            return 0;
        } else {
            return (TimeUtil.nowMillis() * 1000) - baseTimeUs;
        }
    }

    /**
     * Two passes per frame: each group is first updated and prepared (background, extra, camera
     * drawLayer, renderer texture, foreground), then after viewport setup the groups are output in
     * the same order and the result is flushed and presented with the elapsed time.
     */
    private void renderFrame() {
        if (eglSurface != null) {
            eglSurface.makeCurrent();
            //第一步:更新摄像头图像,得到纹理;
            for (LSOCamLayer camLayer : cameraLayers) {
                camLayer.setCurrentTimeUs(elapsedUs());
            }
            backgroundLayers.updateLayers(elapsedUs());
            backgroundLayers.startLayers();


            extraLayers.updateLayers(elapsedUs());
            extraLayers.startLayers();

            for(LSOCamLayer camLayer: cameraLayers){
                 if(camLayer.isActiveAtTime()){
                     camLayer.drawLayer();
                }
            }

            if(surfaceRenderer !=null){
                surfaceRenderer.updateTexture();
            }

            foregroundLayers.updateLayers(elapsedUs());
            foregroundLayers.startLayers();


            GlViewport.set(surfaceWidth, surfaceHeight);
            GlViewport.apply(); //使窗口尺寸生效
            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);//清空画布;

            // A failed shader check reports code 1204 and clears running, so the loop ends after
            // this iteration and the finally block releases everything.
            if(!LayerShader.isLayerValid(0,0,0,0,1)){
                this.notifyCode(1204);
                this.cancel();
                running.set(false);
                return;
            }
            backgroundLayers.suspendLayers();
            extraLayers.suspendLayers();
            for(LSOCamLayer camLayer: cameraLayers){
                if(camLayer.isActiveAtTime()){
                    camLayer.renderOutput();
                }
            }

            foregroundLayers.suspendLayers();
            if (surfaceRenderer != null && relativeBound.get()) {
                surfaceRenderer.drawTexture();
            }

            LayerShader.flushLayers();

            eglSurface.setPresentationTime(elapsedUs());
            eglSurface.swapBuffers();

            // A picture request repeats the output pass into an offscreen buffer after the
            // on-screen swap, leaving the displayed frame unchanged.
            if(takePictureRequested.get()){
                // When the aligned sides multiply to less than 2,088,960 (1088 x 1920), h becomes
                // 1088 and w 1920; larger compositions keep their aligned sizes.
                int h = TimeUtil.alignTo16(compWidth);
                int w = TimeUtil.alignTo16(compHeight);
                int min = 1088 * 1920;
                if (h * w < min) { //默认为1920*1088的,
                    h = 1088;
                    w = 1920;
                }

                if (frameBufferRender == null) {
                    frameBufferRender = new FrameBuffer3(h, w);
                }
                frameBufferRender.bind();

                // A failed check returns with the request still set, so capture is tried again on
                // the next drawn frame.
                if (!LayerShader.isLayerValid(0, 0, 0, 0, 7)) {
                    return;
                }

                backgroundLayers.reloadLayers();
                extraLayers.reloadLayers();

                for (LSOCamLayer camLayer : cameraLayers) { //这是摄像头
                    // Each camera layer is wrapped in beginFrameCapture() and endFrameCapture()
                    // while rendering into the offscreen buffer.
                    camLayer.beginFrameCapture();
                    camLayer.renderOutput();
                    camLayer.endFrameCapture();
                }
                foregroundLayers.reloadLayers();

                LayerShader.flushLayers();

                if (pixelReader == null) {
                    pixelReader = new PixelReader(h, w);
                    LSOLog.d("take picture out  size is :"+h+" x "+w);
                }

                pixelReader.mapBuffer();
                ByteBuffer byteBuffer = pixelReader.mapBuffer();

                // A null buffer leaves the request set and keeps the frame buffer for another try
                // next frame; a successful read sends h, w and the pixels, then drops the reader
                // and frees the buffer.
                if (byteBuffer != null) {
                    sendFrame(h,w,byteBuffer);
                    pixelReader = null;
                    takePictureRequested.set(false);
                }
                frameBufferRender.unbind();

                if (takePictureRequested.get() == false) {
                    frameBufferRender.release();
                    frameBufferRender = null;
                }
            }
        }
    }

    /**
     * Ignored while a picture is still pending, so the first listener stays in place; the capture
     * runs on the render thread during the next drawn frame.
     */
    public void takePictureAsync(OnTakePictureListener listener){
        if(!takePictureRequested.get()){
            setOnTakePictureListener(listener);
            takePictureRequested.set(true);
        }
    }

    /**
     * Notifies under the lock so a start() waiting on startLock wakes; with no waiter the notify
     * has no effect.
     */
    private void wakeStarter() {
        synchronized (this.startLock) {
            wakeFlag = true;
            this.startLock.notify();
        }
    }


    /**
     * Static query of the legacy Camera API; any exception counts as no front camera.
     */
    public static boolean isSupportFrontCamera(){
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {//摄像头是前置摄像头.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only clears the flag: the loop finishes its current iteration and the render thread then
     * releases its resources itself.
     */
    public void cancel() {
        running.set(false);
    }


    /**
     * Delegates to cancel(), so teardown happens later on the render thread, not in this call.
     */
    @Override
    public void release() {
        cancel();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running.set(false);
    }
}
