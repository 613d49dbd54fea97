/*
 * Runs a camera compositing loop on its own thread, which owns an EGL context and a window surface
 * built on the display SurfaceTexture. Each tick draws the background group, the above-background
 * group, the camera preview layer, the foreground group and an optional bound view, then presents
 * the frame. While recording is on, the same layers are drawn again into a CameraRecorder segment,
 * and a finished segment is handed to a save thread. Public methods called from other threads
 * mostly set atomics, pending fields or queued layer changes, which the loop applies at a safe
 * point in the next tick. start() blocks on a lock until the render thread signals setup, and a
 * static flag makes a new instance wait for the previous thread's teardown.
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

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LSOCameraSegmentRunnable extends LSOCameraRunnableCallback  implements Runnable
{

    /**
     * Monitor for the start handshake: awaitStart waits on it in the caller's thread and
     * signalStart notifies it from the render thread.
     */
    private final Object lock = new Object();

    private Context context;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Composition size passed to every layer; replaced on the render thread by deleteFiles from
     * the pending values set in setSurface.
     */
    private int compWidth, compHeight;
    private boolean frontCamera = false;

    /**
     * Written by run from the window surface check and returned by start once awaitStart returns.
     */
    private boolean started = false;
    /**
     * True from a successful EGL setup until the loop ends; cancel clears it, and most
     * layer-adding methods do nothing while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private SurfaceTexture displaySurfaceTexture;

    private EglCore eglContext;
    private EglWindowSurface eglWindow;

    /**
     * Layers drawn between the above-background and foreground groups; run adds the camera preview
     * layer here.
     */
    private List<LSOCamLayer> layers;
    private LayerManager foregroundLayers;    //前景图层.
    private LayerManager backgroundLayers;    //backgroundLayers  是最下面的图层.
    private LayerManager aboveBackgroundLayers; //背景图上的图.


    /**
     * Audio layers that play during recording and are merged by buildAudioMixer; addAudio appends
     * without removing earlier entries.
     */
    List<LSOCamAudioLayer> audioLayers = new ArrayList<LSOCamAudioLayer>();

    /**
     * Finished segments in recording order; recordedDurationUs holds the sum of their durations
     * and is recomputed in deleteLastRecord.
     */
    List<LSORecordFile> recordFiles = new ArrayList<LSORecordFile>();
    Object listLock = new Object();
    long recordedDurationUs = 0;
    /**
     * Cap on total recorded time; the default Long.MAX_VALUE means no cap.
     */
    private long maxDurationUs=Long.MAX_VALUE;


    /**
     * Static, so it is shared by every instance: false while any render thread is running and set
     * true only after run's finally block has released GL resources.
     */
    private static AtomicBoolean released = new AtomicBoolean(true);

    /**
     * Set by setSurface and cleared by deleteFiles once the new surface is applied; while it is
     * set, setSurface rejects further requests.
     */
    private AtomicBoolean surfaceChangeRequested = new AtomicBoolean(false);
    private AtomicBoolean surfaceChangeInProgress = new AtomicBoolean(false);

    /**
     * Written on the caller's thread and read on the render thread only after
     * surfaceChangeRequested is seen as true.
     */
    private SurfaceTexture pendingSurfaceTexture;
    private int pendingCompWidth;
    private int pendingCompHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;


    /**
     * When false, getTouchPointLayer only tests the camera layer.
     */
    private boolean layerTouchEnabled = false;

    /**
     * While true, each rendered tick is also encoded into recordSegment; pauseRecord or reaching
     * maxDurationUs clears it.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Encoder for the segment in progress; the loop hands it to saveSegmentAsync once recording is
     * false, then nulls it.
     */
    private CameraRecorder recordSegment = null;

    /**
     * Allows timed ticks when no camera frame is ready; changeCamera clears it during the switch.
     */
    private AtomicBoolean cameraReady = new AtomicBoolean(false);
    private CameraPreviewLayer2 cameraLayer;
    /**
     * Time of the last render tick; a new tick starts when a camera frame is ready or more than 30
     * ms have passed.
     */
    private long lastTickMs = 0;

    private boolean micMuted = false;

    private LSOCamAudioLayer currentAudioLayer;

    /**
     * Renders a bound view into the output; the preview pass draws it only when viewBound is true,
     * and the recording pass always draws it.
     */
    private SurfaceRenderer viewRender;
    private AtomicBoolean viewBound = new AtomicBoolean(false);

    //背景video
    private VideoPlayerLayer backgroundVideoLayer;
    /**
     * Active background layer; a video set through setBackGroundVideoPath waits in
     * backgroundVideoLayer until its player is ready and is then moved here.
     */
    private LSOCamLayer backgroundBitmapLayer;

    /**
     * Volume applied to the background video when it becomes active; negative values passed to
     * setBackGroundVideoPath leave it unchanged.
     */
    private float backgroundVolume=1.0f;

    /**
     * 前景透明带有mask的MV
     */
    private ForegroundVideoLayer foregroundVideoLayer = null;
    /**
     * The foreground bitmap and the foreground video exclude each other: setting either one queues
     * removal of both.
     */
    private BitmapCamLayer foregroundBitmapLayer = null;


    /**
     * Only stores sizes and creates empty layer managers; all GL objects are built later in run on
     * the render thread.
     */
    public LSOCameraSegmentRunnable(Context context, int compWidth, int comHeight)
    {
        super();
        this.context = context;
        this.compWidth = compWidth;
        this.compHeight = comHeight;

        layers = new ArrayList<LSOCamLayer>();

        foregroundLayers = new LayerManager();
        backgroundLayers = new LayerManager();
        aboveBackgroundLayers = new LayerManager();

    }

    public void setFrontCamera(boolean faceCamera)
    {
        this.frontCamera = faceCamera;
    }

    /**
     * For example, 15_000_000 sets a 15 second cap; zero or a negative value keeps the previous
     * cap.
     */
    public void setRecordDurationUs(long durationUs)
    {
        //这里做下判断，只有当传入的值大于0的时候，才设置.
        if(durationUs>0)
        {
            this.maxDurationUs=durationUs;
        }
    }

    /**
     * Must be called before start, because run wraps displaySurfaceTexture in a Surface for the
     * window; clearing the flag drops any pending surface change.
     */
    public void setDisplaySurface(SurfaceTexture sur, int surW, int surH)
    {
        this.surfaceWidth = surW;
        this.surfaceHeight = surH;
        this.displaySurfaceTexture = sur;
        surfaceChangeRequested.set(false);
    }



    /**
     * 启动
     *
     * @return
     */
    public boolean start()
    {

        // Waits for an earlier render thread to finish teardown: one 30 ms sleep, then up to 100
        // polls of 1 ms. If the flag is still false, no thread is started and the current started
        // value is returned.
        if (!released.get())
        {
            LSOLog.e(getClass().getName() + "start. but  is not released.");
            TimeUtil.sleepMillis(30);
        }

        if (!released.get())
        {
            LSOLog.e(getClass().getName() + " is not released.");
        }
        int delayCount = 0;
        while (!released.get() && delayCount < 100)
        {
            TimeUtil.sleepMillis(1);
            delayCount += 1;
        }
        if (released.get() && !running.get())
        {
            // awaitStart returns after the render thread calls signalStart or after 3 seconds,
            // whichever comes first.
            new Thread(this).start();
            awaitStart();
        }
        return started;
    }

    /**
     * 在运行状态下，可以切换显示到新的Surface上. 同时设置层的大小.尺寸大小
     *
     * @param comWidth
     * @param compHeight
     * @param newSurface
     * @param surfaceWidth
     * @param surfaceHeight
     */
    public void setSurface(int comWidth, int compHeight, SurfaceTexture newSurface, int surfaceWidth, int surfaceHeight)
    {

        // Records the change only when running, when no change is already pending and when every
        // size is positive; the render thread applies it at the start of its next tick.
        if ( surfaceChangeRequested.get() == false && running.get() && newSurface != null &&
                comWidth > 0 && compHeight > 0 &&
                (surfaceWidth > 0 && surfaceHeight > 0))
        {
            // If every value matches the current state, the request is ignored and only logged.
            if (comWidth != compWidth || compHeight != this.compHeight || surfaceWidth != this.surfaceWidth || surfaceHeight != this.surfaceHeight || newSurface != this.displaySurfaceTexture)
            {
                this.pendingSurfaceTexture = newSurface;
                this.pendingCompWidth = comWidth;
                this.pendingCompHeight = compHeight;
                this.pendingSurfaceWidth = surfaceWidth;
                this.pendingSurfaceHeight = surfaceHeight;

                surfaceChangeInProgress.set(true);
                surfaceChangeRequested.set(true);
                LSOLog.d("switchCompSurface work . newSurface != this.surface is: "+(newSurface != this.displaySurfaceTexture) );

            } else
            {
                LSOLog.d("all value is same  switchCompSurface method not work ");
            }
        } else
        {

            LSOLog.d(" switchCompSurface method not work  is Running is:"+ running.get());
        }
    }




    private AtomicBoolean paused=new AtomicBoolean(false);

    /**
     * 当Activity 调用pause时通知我们.
     * @param isPause
     */
    public void onActivityPaused(boolean isPause){

        // While paused, the loop skips rendering and sleeps 10 ms per iteration.
        paused.set(isPause);

        // The pause flag is passed straight to each manager's setLayersActive.
        backgroundLayers.setLayersActive(isPause);
        foregroundLayers.setLayersActive(isPause);
        aboveBackgroundLayers.setLayersActive(isPause);

        // The camera is closed on pause; on resume the renderer is rebuilt here and the loop calls
        // resumeCamera once it sees the layer paused.
        if(cameraLayer != null){
            if(isPause){
                cameraLayer.closeCamera();
            }else{
                cameraLayer.rebuildRenderer();
            }
        }
    }

    public boolean isRunning()
    {
        return running.get();
    }

    /**
     * Hit-tests in priority order: the camera layer first, if the point lies in its view rect and
     * it is active and touch-enabled; then, when layerTouchEnabled is set, the foreground,
     * above-background and background groups. Returns null when nothing matches.
     */
    public ILayerInterface getTouchPointLayer(float x, float y)
    {

        if (cameraLayer != null)
        {
            LSORect rect = cameraLayer.getCurrentRectInView();
            // Bounds are inclusive: with x 100 and width 200, touches from 100 through 300 match.
            if (x >= rect.x && x <= rect.x + rect.width && y >= rect.y && y <= rect.y + rect.height)
            {

                if (cameraLayer.isActiveAtTime() && cameraLayer.getTouchEnable())
                {
                    return cameraLayer;
                }
            }
        }

        if (layerTouchEnabled)
        {
            LSOCamLayer layer = foregroundLayers.findLayerAt(x, y);
            if (layer != null)
            {
                return layer;
            }
            layer = aboveBackgroundLayers.findLayerAt(x, y);

            if (layer != null)
            {
                return layer;
            }

            layer = backgroundLayers.findLayerAt(x, y);
            if (layer != null)
            {
                return layer;
            }
        }
        return null;
    }

    /**
     * 设置所有的层都可以点击
     *
     * @param enable
     */
    public void setAllLayerTouchEnable(boolean enable)
    {
        layerTouchEnabled = enable;
    }

    @Override
    public void run()
    {
        // Cleared first, so a start on any instance waits until this thread has finished.
        released.set(false);
        try
        {
            eglContext = new EglCore(1);

            eglWindow = new EglWindowSurface(eglContext, new Surface(displaySurfaceTexture));


            started = eglWindow.isValid();
            // On an invalid window, the context is released and the waiting caller is woken so
            // that start returns false.
            if (!started)
            {
                if (eglContext != null)
                {
                    eglContext.release();
                    eglContext = null;
                }
                signalStart();
            } else
            {
                // The context must be current before any layer or shader is created, since they
                // allocate GL objects.
                eglWindow.makeCurrent();

                GlViewport.set(surfaceWidth, surfaceHeight);

                GlViewport.apply();
                GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);


                cameraLayer = new CameraPreviewLayer2(context, compWidth, compHeight, frontCamera);
                cameraLayer.setContext(context);
                cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                cameraLayer.initLayer();
                cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);

                layers.add(cameraLayer);

                started = true;
                // Set before signalStart, so isRunning is already true when start returns.
                running.set(true);

                viewRender = new SurfaceRenderer(surfaceWidth, surfaceHeight);
                viewRender.setup();

                signalStart();

                LayerShader.init();

                LSOLog.d(this.getClass().getName() + " gles context setup. then start init Layer... comp size : " + compWidth + " x " + compHeight);

                // These two managers get the cap as it stands at thread start.
                backgroundLayers.setTimestamp(maxDurationUs);
                foregroundLayers.setTimestamp(maxDurationUs);

                long frameDelayMs = 0;

                cameraReady.set(true);

                this.lastTickMs = TimeUtil.nowMillis();
                while (running.get())
                {
                    frameDelayMs = TimeUtil.nowMillis();

                    // Paused path: nothing is drawn.
                    if( paused.get() ){

                        if(cameraLayer !=null ){
                            cameraLayer.ensureColorFilter();
                        }

                        TimeUtil.sleepMillis(10);
                        continue;
                    }

                    if(cameraLayer !=null) {
                        if (cameraLayer.isPaused()) {

                            cameraLayer.resumeCamera();
                            LSOLog.d("camera has been resumed...");
                        }
                    }

                    // A tick runs on a new camera frame or, if the camera stalls, after 30 ms, so
                    // overlays keep updating; deleteFiles applies any pending surface change
                    // before renderFrame draws.
                    if ( (cameraLayer  !=null && cameraLayer.isFrameAvailable() )  ||  (TimeUtil.nowMillis() - lastTickMs > 30 &&  cameraReady.get() ))
                    {
                        this.lastTickMs = TimeUtil.nowMillis();
                        // surface changed
                        deleteFiles();

                        //begineRender update all layer.
                        renderFrame();


                        // Recording pass: after the preview is presented, the same layer calls run
                        // again against the recorder, and the view renderer is drawn whether or
                        // not it is bound.
                        if (recording.get())
                        {
                            //录制占主流程
                            if (recordSegment != null)
                            {
                                recordSegment.start(eglContext);

                                backgroundLayers.suspendLayers();
                                aboveBackgroundLayers.suspendLayers();

                                for (LSOCamLayer layer : layers)
                                {
                                    if (layer.isActiveAtTime())
                                    {
                                        layer.renderOutput();
                                    }
                                }

                                foregroundLayers.suspendLayers();

                                if (viewRender != null)
                                {
                                    viewRender.drawTexture();
                                }

                                // drawFrame returns the elapsed time of this segment, and the
                                // total is that plus recordedDurationUs; for example, 4_000_000
                                // recorded plus 11_000_000 reaches a 15_000_000 cap, so recording
                                // stops and the next tick saves the segment.
                                segmentStartUs = recordSegment.drawFrame();

                                if ((segmentStartUs + recordedDurationUs) >=maxDurationUs) {
                                    recording.set(false);

                                }
                                // Reports both the segment time and the running total.
                                setProgress(segmentStartUs, (segmentStartUs + recordedDurationUs));
                            }

                            backgroundLayers.releaseAll();
                            foregroundLayers.releaseAll();
                            aboveBackgroundLayers.releaseAll();

                        } else
                        {
                              //保存完成...
                                if (recordSegment != null && saveThread == null)
                                {
                                    // The segment is finished on a separate thread so the render
                                    // loop does not block on encoding. If a save is already in
                                    // flight, recordSegment is kept and handed over on a later
                                    // tick.
                                    saveSegmentAsync(recordSegment);
                                    // Cleared so that isRecording turns false and the next
                                    // startRecord creates a new recorder.
                                    recordSegment = null;
                                }

                        }
                    }

                    // A staged background video is set up once (size, scale, end time, init) when
                    // ensureColorFilter reports it is not ready. When its player is ready it
                    // replaces the whole background group and moves to backgroundBitmapLayer, so
                    // this block runs until the swap. Until then, queued background changes are
                    // not applied.
                    if (backgroundVideoLayer != null)
                    {
                        boolean valid = backgroundVideoLayer.ensureColorFilter();
                        if (!valid)
                        {
                            backgroundVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                            backgroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                            backgroundVideoLayer.setEndTimeUs(maxDurationUs);
                            backgroundVideoLayer.initLayer();

                        }

                        if (backgroundVideoLayer.isPlayerReady())
                        {
                            backgroundLayers.removeAllLayers();
                            backgroundLayers.addLayer(backgroundVideoLayer);

                            if (backgroundVideoLayer.getPlayer() != null)
                            {
                                backgroundVideoLayer.setAudioVolume(backgroundVolume);
                            }
                            backgroundBitmapLayer = backgroundVideoLayer;
                            backgroundVideoLayer = null;
                        }
                    }else{
                        backgroundLayers.applyPendingChanges();
                    }

                    // Queued adds and removes take effect here on the render thread, at the end of
                    // the tick.
                    foregroundLayers.applyPendingChanges();
                    aboveBackgroundLayers.applyPendingChanges();

                    //用于帧率稳定...
                    long delayMs=30L -  (TimeUtil.nowMillis() - frameDelayMs);
                    // Paces the loop to about 30 ms: if a tick took 12 ms, delayMs is 18 and the
                    // thread sleeps 13 ms; when 10 ms or less remain, it does not sleep.
                    if( delayMs >10){
                      TimeUtil.sleepMillis( (int) delayMs -5 );
                    }

                }
            }

        } catch (Exception e)
        {
            // Wakes a caller still blocked in awaitStart if the failure came before the first
            // signal.
            signalStart();//避免其他线程在等待.
            e.printStackTrace();
            notifyCode(1200);
            LSOLog.e("camera runnable is error!!!",  e);
        } finally
        {

            // Deleting record files and releasing audio are submitted to TaskExecutor; GL objects
            // are then released with the context last, since the layers and renderers need it
            // while releasing.
            releaseRecordResources();

            releaseAudioResources();

            LayerShader.shutdown();

            this.running.set(false);
            backgroundLayers.clearAll();
            aboveBackgroundLayers.clearAll();
            foregroundLayers.clearAll();
            if (cameraLayer != null)
            {
                cameraLayer.releaseResources();
            }

            if (viewRender != null)
            {
                viewRender.release();
                viewRender = null;
            }

            if(snapshotRender != null){
                snapshotRender.release();
                snapshotRender =null;
            }

            if (eglWindow != null)
            {
                eglWindow.release();
                eglWindow = null;
            }

            if (eglContext != null)
            {
                eglContext.release();
                eglContext = null;
            }


            displaySurfaceTexture = null;

            cameraLayer = null;
            // Repeated so that no caller can stay blocked after the thread ends, whatever path led
            // here.
            signalStart();//避免其他线程在等待.
        }

        LSOLog.d(this.getClass().getName() + " released... ");
        // Only now may a later start on any instance launch a new render thread.
        released.set(true);

    }


    /**
     * Accepts each side from 1 through 1919; for example, 1920 x 1080 is rejected and returns
     * null. The layer is queued into the foreground group and is drawn from the next tick on.
     */
    public LSOCamLayer addSurfaceLayer(int width, int height)
    {
        if (!(width > 0 && height > 0 && width < 1920 && height < 1920))
        {

            LSOLog.e("addSurfaceLayer error. width height is " + width + " x " + height);

            return null;
        }

        CameraTextureLayer  layer = new CameraTextureLayer(width, height, null);

        layer.setContext(context);
        layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
        layer.setScaleType(LSOScaleType.ORIGINAL);

         foregroundLayers.queueAdd(layer);
          layer.isRenderDisabled();

        return layer;
    }



    /**
     * 给前景添加一个Bitmap层，注意：前景在绿色相机层上.
     *
     * @param bitmap
     * @return
     */
    public LSOCamLayer addBitmapLayer(Bitmap bitmap)
    {
        // Returns null when not running, when the bitmap does not form a bitmap asset, or when
        // construction throws; the layer is queued and appears after the next tick applies the
        // queue.
        if (running.get())
        {
            BitmapCamLayer  layer = null;
            try
            {
                LSOAsset asset = new LSOAsset(bitmap);

                if (asset.isBitmap())
                {
                    layer = new BitmapCamLayer(asset.bitmapAsset);


                    layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);

                    layer.setEndTimeUs(maxDurationUs);

                     foregroundLayers.queueAdd(layer);
                    layer.setContext(context);
                    layer.isRenderDisabled();
                    return layer;

                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return null;
    }
    
    /**
     * 该Bitmap 图层，设置到绿色抠图层上方.该层会遮挡背景的mv
     * @param bitmap
     * @return
     */
    public LSOCamLayer addBitmapLayerAboveBackGround(Bitmap bitmap) {
        // Same as addBitmapLayer, but queued into the group whose render calls come after the
        // background group and before the camera layer.
        if(running.get()){
            BitmapCamLayer  layer=null;
            try {
             LSOAsset asset = new LSOAsset(bitmap);

                if(asset.isBitmap()){
                    layer = new BitmapCamLayer(asset.bitmapAsset);

                    layer.setCompAndViewSize(compWidth,compHeight, surfaceWidth, surfaceHeight);

                    layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                    layer.setEndTimeUs(maxDurationUs);
                     aboveBackgroundLayers.queueAdd(layer);
                    layer.setContext(context);
                    layer.isRenderDisabled();
                    return layer;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 移除某个图层.
     *
     * @param mlayer
     */
    public void removeLayer( LSOCamLayer mlayer)
    {
        // Only the foreground and above-background groups are searched; background and camera
        // layers are not removed here, and removal is queued for the next tick.
        if (running.get())
        {

             if (foregroundLayers.containsLayer(mlayer))
             {
                 foregroundLayers.queueRemove(mlayer);

             } else if (aboveBackgroundLayers.containsLayer(mlayer))
             {
                 aboveBackgroundLayers.queueRemove(mlayer);
             }
        }
    }

    public void setFilter(LanSongFilter filter)
    {
         if(cameraLayer !=null){
             cameraLayer.setFilter(filter);
         }
    }

    public void setBeautyLevel(float level)
    {
        if(cameraLayer !=null){
            cameraLayer.setBeautyLevel(level);
        }
    }


    /**
     * 获取当前使用的是哪个放大倍数
     * @return
     */
    public int getZoom()
    {
        // Falls back to 1 when the camera layer is not built yet or has been released.
        if(cameraLayer !=null){
            return cameraLayer.getOutputTexture();
        }
        return  1;
    }

    public void setZoom(int level)
    {
        if(cameraLayer !=null){
            cameraLayer.applyFilters(level);
        }
    }

    /**
     * 设置录制的分辨率，必须在视频开启前设置.
     * @param size
     */
    public void setPreviewSize(LSOCameraSizeType size)
    {
        // Writes a static field, so it affects every camera layer that reads it after this call,
        // in any instance.
        RearCameraLayer.sizeType = size;
    }

    public void doFocus(int x, int y)
    {
        if(cameraLayer !=null){
            cameraLayer.setRendererSize(x, y);
        }
    }

    /**
     * Runs on the caller's thread. cameraReady is cleared during the switch so the loop does not
     * start timed ticks against a half-switched camera, and the groups are set active around the
     * switch and inactive afterward.
     */
    public void changeCamera()
    {

        /**
         * 当正在录制；或者不支持前置摄像头时，都不允许切换.
         */
        if(cameraLayer != null && isRecording()== false && CameraLayer.isSupportFrontCamera() ){

            cameraReady.set(false);

            backgroundLayers.setLayersActive(true);
            foregroundLayers.setLayersActive(true);
            aboveBackgroundLayers.setLayersActive(true);

            cameraLayer.switchCamera();

            cameraReady.set(true);

            foregroundLayers.setLayersActive(false);
            backgroundLayers.setLayersActive(false);
            aboveBackgroundLayers.setLayersActive(false);
        }
    }


    public void changeFlash()
    {

        if(cameraLayer !=null){
            cameraLayer.onPause();
        }
    }

    public void startRecord()
    {
        // Rejected while already recording or once the finished segments reach the cap.
        if ( !recording.get() && recordedDurationUs< maxDurationUs )
        {
            // Waits up to 2 seconds for an earlier stop task; if it is still alive, recording does
            // not start.
            if( stopThread !=null){
                try {
                    stopThread.join(2000);
                    if (stopThread.isAlive()) {
                        LSOLog.e("startRecord error. previous stop task is still running.");
                        return;
                    }
                    stopThread =null;
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }

            // With no finished files, the timeline restarts at zero.
            if (recordFiles.isEmpty())
            {  //没有录制文件时置为0.
                recordedDurationUs =0;
                segmentStartUs=0;
            }


            // Each audio layer resumes and seeks to segmentStartUs plus recordedDurationUs, so the
            // music lines up with the combined recording.
            for (LSOCamAudioLayer layer : audioLayers )
            {
                layer.setHeld(false);

                layer.resumePlayback();
                layer.syncPlayback(segmentStartUs + recordedDurationUs);
            }


            // Only created here; the render thread calls start(eglContext) on it during each
            // recording tick.
            recordSegment = new CameraRecorder(compWidth, compHeight,micMuted);
            recording.set(true);
        } else
        {

            LSOLog.d("startRecord error. recording is :"+ recording.get()+" bigger then max:"+( recordedDurationUs>= maxDurationUs));
        }
    }


    public boolean isRecording()
    {
        // Both conditions must hold: after pauseRecord the segment is still set until the loop
        // hands it off, and this returns false during that window.
        if (recording.get() && recordSegment != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void setMicMute(boolean mute)
    {
        this.micMuted = mute;

    }

    public void pauseRecord()
    {
        // Ignored while a stop task is pending, so that task controls the last segment.
        if( stopThread !=null){
            return;
        }
        // Clearing the flag makes the next tick pass recordSegment to saveSegmentAsync.
        recording.set(false);

        for (LSOCamAudioLayer layer : audioLayers)
        {
            layer.pausePlayback();
        }
    }



    /**
     * 异步完成录制合并等。适合于统一层处理.
     */
    public void stopRecordAsync()
    {
        if( stopThread !=null){
            return;
        }

        // Any active segment is paused first, so the render loop hands it to saveSegmentAsync
        // before CameraSegmentStopTask merges the files.
        if (recording.get() || recordSegment != null)
        {
            stopping=true;
            pauseRecord();
        }

        if( stopThread ==null)
        {
            stopThread = new Thread(new CameraSegmentStopTask(this));
            stopThread.start();
        }
    }

    /**
     * stopping is cleared through clearStopping; stopThread stays set until startRecord has joined
     * it; saveThread guards against a second save thread.
     */
    boolean stopping=false;
    Thread stopThread=null;
    Thread saveThread=null;
    //--------------------------------------------------------------------------------------------------------------------------------
    CameraRecorder pendingRecordSegment;
    /**
     * Stores the segment in pendingRecordSegment for SegmentFinishTask; if a save thread is
     * already set, it returns without storing, and the caller keeps the segment for a later tick.
     */
    private void saveSegmentAsync(CameraRecorder segment)
    {
        if (saveThread != null )
        {
            return;
        }
        else{
            pendingRecordSegment =segment;
            saveThread = new Thread(new SegmentFinishTask(this));
            saveThread.start();
        }
    }

    /**
     * Refused while a segment is still recording or not yet handed off. Deletes the last file and
     * rebuilds the total from what remains: segments of 3, 5 and 4 seconds leave 8_000_000.
     */
    public boolean deleteLastRecord()
    {
        if (recording.get() || recordSegment != null)
        {
            LSOLog.e("deleteLastRecord error. is recording...");

            return false;
        }
        if (recordFiles.size() > 0)
        {
            FileUtils.deleteFile(recordFiles.get(  recordFiles.size() - 1).path );

            recordFiles.remove(recordFiles.size() -1 );

            recordedDurationUs = 0;
            if (recordFiles.size() > 0)
            {
                for (LSORecordFile seg : recordFiles)
                {
                    recordedDurationUs += seg.durationUs;
                }
            }

            segmentStartUs = 0;
            LSOLog.d("delete last record .segment size" + recordFiles.size() + " duration is : " + recordedDurationUs);

            return true;
        }

        return false;
    }

    /**
     * 获取当前已经录制的视频的长度，单位：us微妙.
     *
     * 1秒 = 1000000微妙.
     */
    public long getRecordDurationUs()
    {
        // Covers finished segments only, not the segment in progress.
        return recordedDurationUs;
    }

    /**
     * 获取录像文件列表.
     * @return
     */
    public List<LSORecordFile> getRecordFiles()
    {
        // Returns a copy, so changes the caller makes do not affect the internal list; returns
        // null while a segment is active.
        if (recording.get() || recordSegment != null)
        {
            LSOLog.e("getRecordFiles error. is recording...");
            return null;
        }
        else
        {
            List<LSORecordFile> segments = new ArrayList<LSORecordFile>();
            segments.addAll(recordFiles);

            return segments;
        }
    }
    
    public LSOCamAudioLayer addAudio(String audioPath, boolean loopPlay)
    {
        // Audio can only be added before any segment exists.
        if (isRecording())
        {
            LSOLog.e("add audio layer error. is recording...");

            return null;
        } else if (recordFiles.isEmpty() == false)
        {
            LSOLog.e( "not support add audio after record video...");

            return null;
        }

        MediaSource source = new MediaSource(audioPath);
        if (source.prepare() && source.hasAudio())
        {
            // The new layer starts paused with no loop end; startRecord resumes it. The previous
            // currentAudioLayer stays in audioLayers.
            currentAudioLayer = new LSOCamAudioLayer(source);
            currentAudioLayer.setStartTimeOfComp(recordedDurationUs);
            currentAudioLayer.pausePlayback();
            currentAudioLayer.setHeld(false);
            currentAudioLayer.setLoopEndUs(Long.MAX_VALUE);

            audioLayers.add(currentAudioLayer);
            currentAudioLayer.setLooping(loopPlay);

            return currentAudioLayer;

        } else
        {
            LSOLog.e("addAudioLayer error.path is :" + audioPath);

        }
        return null;
    }

    public void removeAudio()
    {
        // Removes only the most recent layer added by addAudio, and only when not recording.
        if (!isRecording() && currentAudioLayer != null)
        {
            if (audioLayers.contains(currentAudioLayer))
            {
                currentAudioLayer.release();
                audioLayers.remove(currentAudioLayer);

                currentAudioLayer = null;
            }
        }
    }

    /**
     * 把视频关联到一个View,   同时把View 切成一个Layer。
     * @param layout
     * @param enabled
     */
    public void setRelativeLayout(LSOCamRelativeLayout layout, boolean enabled)
    {
        // viewBound decides whether the preview pass draws the view; the layout is then resized to
        // the surface size if it differs.
        if (layout != null)
        {
            if (enabled)
            {
                viewBound.set(true);
                layout.bindViewLayer(viewRender);
            } else
            {
                viewBound.set(false);
                layout.bindViewLayer(null);
            }
            layout.invalidate();

            ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (params.height != surfaceHeight || params.width != surfaceWidth)
            {
                params.height = surfaceHeight;
                params.width = surfaceWidth;

                layout.setLayoutParams(params);
            }
        }
    }

    /**
     * The segment controls map onto the camera layer's recording-enabled flag; isSegmenting
     * returns false when there is no camera layer.
     */
    public void setSegmentEnable()
    {
        if(cameraLayer !=null){
            cameraLayer.setRecordingEnabled(true);
        }
    }

    public boolean isSegmenting()
    {
        if(cameraLayer !=null && cameraLayer.isRecordingEnabled()){
            return true;
        }else{
            return false;
        }
    }

    public void cancelSegment()
    {
        if(cameraLayer !=null){
            cameraLayer.setRecordingEnabled(false);
        }
    }

    /**
     * Sets the camera layer's beauty-enabled flag, which isSegmentGoodModel reads back.
     */
    public void segmentUseGoodModel(boolean useGoodModel)
    {
        if(cameraLayer !=null){
            cameraLayer.setBeautyEnabled(useGoodModel);
        }
    }

    public boolean isSegmentGoodModel()
    {

        if(cameraLayer !=null && cameraLayer.isBeautyEnabled()){
            return true;
        }else{
            return false;
        }
    }


    public boolean isGreenMatting()
    {

        if(cameraLayer !=null && cameraLayer.isGreenMatting() ){
            return true;
        }else{
            return false;
        }
    }



    /**
     * Logs an error and changes nothing when the camera layer does not exist yet.
     */
    public void setGreenMatting()
    {
        if (cameraLayer != null)
        {

            cameraLayer.setGreenMatting();
        }
        else{
            LSOLog.e("setGreenMatting error. camera  layer is null");
        }
    }



    public void cancelGreenMatting()
    {
        if (cameraLayer != null)
        {
            cameraLayer.cancelGreenMatting();
        }
    }


    /**
     * 针对图片,
     * 设置背景图片缩放方式:保持宽高比,然后放大,裁剪会有一些边会被裁剪掉<br>
     * @param path
     */
    public void setBackGroundBitmapPath(String path)
    {
        // Queues removal of the current background, which may be a video moved in by the loop,
        // before adding the bitmap; if the path is not a bitmap, the group is left without that
        // layer. A staged background video is kept and replaces the group once its player is
        // ready.
        if (running.get())
        {
            if (backgroundBitmapLayer != null)
            {
                backgroundLayers.queueRemove(backgroundBitmapLayer);
                backgroundBitmapLayer = null;
            }

            try
            {
                LSOAsset asset = new LSOAsset(path);
                if(asset.isBitmap()){
                    backgroundBitmapLayer = new BitmapCamLayer(asset.bitmapAsset);

                    backgroundBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    backgroundBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);

                    backgroundBitmapLayer.setEndTimeUs(maxDurationUs);
                    backgroundLayers.queueAdd(backgroundBitmapLayer);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 针对视频,设置音乐的音量. 一般音乐的音量范围在0-1.0f之间,该方法可以设置音量大小；<br>
     * 针对视频,设置背景图片缩放方式:保持宽高比,然后放大,裁剪会有一些边会被裁剪掉<br>
     * 只支持mp4或mov文件.<br>
     * @param path
     * @param volume 传入负数时不修改音量.
     */
    public void setBackGroundVideoPath(String path, float volume)
    {
        // Accepts only paths ending in mp4 or mov, in any case, that contain a video track:
        // "a.MOV" passes and "a.mkv" is rejected. The layer is only staged here; the loop
        // initializes it and swaps it in.
        if (running.get())
        {
            MediaSource source = new MediaSource(path);

            String ext = TimeUtil.extractExtension(path);

            boolean isOk = source.prepare() && source.hasVideo() && ("mp4".equalsIgnoreCase(ext) || "mov".equalsIgnoreCase(ext));

             if (isOk)
            {
                backgroundVideoLayer = new VideoPlayerLayer(source, volume);

                backgroundVideoLayer.setContext(context);

                if(volume >=0){
                    backgroundVolume=volume;
                }
            }

        }
    }


    /**
     * 获取背景图片层。这里的背景图片层，是在绿色抠图层最下方的图片层. <br>
     * 1.设置滤镜. <br>
     * 2.设置显示位置. <br>
     * 3.设置xy轴翻转. <br>
     * 4.设置旋转角度. <br>
     * @return 可为null. <br>
     */
    public LSOCamLayer getBackGroundLayer()
    {
        // Returns the active background, or the staged video when no background is active yet.
        return backgroundBitmapLayer==null ?  backgroundVideoLayer : backgroundBitmapLayer;
    }
    /**
     * 获取摄像头层 <br>
     * 设置滤镜. <br>
     * 设置美颜 <br>
     * 设置显示位置. <br>
     * @return <br>
     */
    public LSOCamLayer getCameraLayer()
    {
        return cameraLayer;
    }
    public MediaPlayer getMediaPlayer()
    {
        MediaPlayer player = null;
        // The staged video is checked first; otherwise a player is returned only if the active
        // background is a video layer.
        if (backgroundVideoLayer != null)
        {
            player = backgroundVideoLayer.getPlayer();
        } else if (backgroundBitmapLayer != null)
        {
            if (backgroundBitmapLayer instanceof VideoPlayerLayer)
            {
                player = ((VideoPlayerLayer) backgroundBitmapLayer).getPlayer();
            }
        }
        return player;
    }

    /**
     * 主动渲染状态下，添加或者修改图片.
     *
     * @param asset
     */
    public void setForeGroundBitmap(LSOAsset asset)
    {
        // Clears any foreground bitmap or video first, so a null or non-bitmap asset just removes
        // the foreground.
        if (running.get())
        {
            if (foregroundBitmapLayer != null)
            {
                foregroundLayers.queueRemove(foregroundBitmapLayer);
                foregroundBitmapLayer = null;
            }
            if (foregroundVideoLayer != null)
            {
                foregroundLayers.queueRemove(foregroundVideoLayer);
                foregroundVideoLayer = null;
            }

            if (asset != null && asset.isBitmap())
            {
                try
                {
                    foregroundBitmapLayer = new BitmapCamLayer(asset.bitmapAsset);

                    foregroundBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    foregroundBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                  
                    foregroundBitmapLayer.setEndTimeUs(maxDurationUs);
                   foregroundLayers.queueAdd(foregroundBitmapLayer);


                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * 设置255黑色透明通道MV的前景，注意colorPath为颜色MP4路径，alphPath 为透明通道黑色遮罩MP4路径
     */
    public void setForeGroundVideoPath(String colorPath, String alphaPath) {

        try {
            // The asset is built before the running check, so the error log can report its
            // duration and size.
            LSOMvAsset2 asset = new LSOMvAsset2(colorPath, alphaPath);
            if (running.get()) {
                if (foregroundVideoLayer != null) {
                    // Same color path as the current foreground video: nothing is replaced.
                    if (foregroundVideoLayer.getOriginalPath().equals(colorPath)) {
                        LSOLog.d("setForeGroundVideoPath error. same path.");
                        return;
                    }
                    foregroundLayers.queueRemove(foregroundVideoLayer);
                    foregroundVideoLayer = null;

                }
                if (foregroundBitmapLayer != null) {
                    foregroundLayers.queueRemove(foregroundBitmapLayer);
                    foregroundBitmapLayer = null;
                }

                foregroundVideoLayer = new ForegroundVideoLayer(asset);
                foregroundVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                foregroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                foregroundVideoLayer.setEndTimeUs(maxDurationUs);
                foregroundLayers.queueAdd(foregroundVideoLayer);
            } else {
                LSOLog.e( "setForeGroundVideoPath error!" + asset.getDurationUs() +" size:"+ asset.width+" x "+asset.height );
            }
        } catch (Exception e) {
            e.printStackTrace();
            LSOLog.e("setForeGroundVideoPath error!", e);
        }
    }

    public void removeBackGroundLayer()
    {
        if (backgroundLayers != null)
        {
            // The group is cleared through the manager's request.
            backgroundLayers.requestClear();
        }
    }

    public void removeForeGroundLayer()
    {
        if (foregroundLayers != null)
        {
            foregroundLayers.requestClear();
            // Dropping the reference means a later setForeGroundVideoPath with the same color path
            // is not skipped as a duplicate.
            foregroundVideoLayer = null;
        }

    }






    /**
     * Applies a pending surface change on the render thread at the start of a tick. A new texture
     * gets a new window surface; if that surface is invalid, the context is released and the
     * exception ends the loop through run's catch. The same texture changes only the sizes. If the
     * pending values are not valid, the request stays pending and is checked again each tick.
     */
    private void deleteFiles() throws Exception
    {
        if (surfaceChangeRequested.get())
        {

            if (pendingSurfaceTexture != null && pendingSurfaceHeight > 0 && pendingSurfaceWidth > 0)
            {

                if (pendingSurfaceTexture != displaySurfaceTexture)
                {

                    if (eglWindow != null)
                    {
                        eglWindow.release();
                        eglWindow = null;
                    }

                    eglWindow = new EglWindowSurface(eglContext, new Surface(pendingSurfaceTexture));

                    if (!eglWindow.isValid())
                    {
                        if (eglContext != null)
                        {
                            eglContext.release();
                            eglContext = null;
                        }
                        LSOLog.e( this.getClass().getName() + " build window surface error.");
                        throw new Exception("LSOCameraRender build window surface error.");
                    }
                }
                displaySurfaceTexture = pendingSurfaceTexture;
                compWidth = pendingCompWidth;
                compHeight = pendingCompHeight;

                surfaceWidth = pendingSurfaceWidth;
                surfaceHeight = pendingSurfaceHeight;

                eglWindow.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


                // Camera, background and foreground layers are all resized here.
                for (LSOCamLayer layer : layers)
                {
                    layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                }
                // Each manager is locked while its list is iterated, so that the iteration is
                // guarded.
                synchronized (backgroundLayers)
                {
                    for (LSOCamLayer layer : backgroundLayers.getLayers())
                    {
                        layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    }
                }
                synchronized (aboveBackgroundLayers)
                {
                    for (LSOCamLayer layer : aboveBackgroundLayers.getLayers())
                    {
                        layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    }
                }
                synchronized (foregroundLayers)
                {
                    for (LSOCamLayer layer : foregroundLayers.getLayers())
                    {
                        layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
                    }
                }
                surfaceChangeRequested.set(false);
                surfaceChangeInProgress.set(false);

            }
        }
    }

    private void releaseRecordResources()
    {

        if (recordFiles != null)
        {
            // Deletion runs on TaskExecutor rather than the thread being torn down.
            TaskExecutor.getInstance().submit(new DeleteRecordFilesTask(this));
        }
    }

    private void releaseAudioResources()
    {
        if (audioLayers != null)
        {
            TaskExecutor.getInstance().submit(new ReleaseAudioLayersTask(this));
        }
    }


    /**
     * -1 means no frame has been timed yet.
     */
    private long timeBaseUs = -1;

    private long getTimelineUs()
    {

        // The first call fixes the base and returns 0; a call 40 ms later returns 40_000.
        // Precision is 1000 µs, because the clock is read in milliseconds.
        if (timeBaseUs == -1)
        {
            timeBaseUs = TimeUtil.nowMillis() * 1000;
            return 0;
        } else
        {
            return TimeUtil.nowMillis() * 1000 - timeBaseUs;
        }
    }
    
    /**
     * Updates and starts the background groups, draws the camera layers, updates the view texture
     * and foreground, then runs the output calls in the order background, above-background,
     * camera, foreground and view before presenting. Each getTimelineUs call reads the clock
     * again, so the groups can get slightly different times.
     */
    private void renderFrame()
    {
        if (eglWindow != null)
        {
            eglWindow.makeCurrent();

            for (LSOCamLayer layer : layers)
            {
                layer.setCurrentTimeUs(getTimelineUs());
            }

            backgroundLayers.updateLayers(getTimelineUs());
            backgroundLayers.startLayers();

            aboveBackgroundLayers.updateLayers(getTimelineUs());
            aboveBackgroundLayers.startLayers();

            for (LSOCamLayer layer : layers)
            {
                if (layer.isActiveAtTime())
                {
                    layer.drawLayer();
                }
            }

            if (viewRender != null)
            {
                viewRender.updateTexture();
            }


            foregroundLayers.updateLayers(getTimelineUs());
            foregroundLayers.startLayers();


            GlViewport.set(surfaceWidth, surfaceHeight);
            GlViewport.apply();

            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            // On failure, reports the code, clears running so the loop exits, and skips presenting
            // this frame.
            if (!LayerShader.isLayerValid(0f, 0f, 0f, 0f, 1))
            {
                notifyCode(1204);

                this.cancel();
                running.set(false);
                return;
            }


            backgroundLayers.suspendLayers();
            aboveBackgroundLayers.suspendLayers();


            for (LSOCamLayer layer : layers)
            {
                if (layer.isActiveAtTime())
                {

                    layer.renderOutput();
                }
            }

            foregroundLayers.suspendLayers();


            // The view appears in the preview only while bound through setRelativeLayout.
            if (viewRender != null && viewBound.get())
            {
                viewRender.drawTexture();
            }

            LayerShader.flushLayers();

            eglWindow.setPresentationTime(getTimelineUs());
            eglWindow.swapBuffers();

            // Runs after the swap and redraws the same layer state into an off-screen buffer when
            // a picture is requested.
            takeFrame();
        }
    }
    //--------------------------------------------------------------------------------------
    private AtomicBoolean takePictureRequested=new AtomicBoolean(false);

    public void takePictureAsync(OnTakePictureListener listener){
        // Ignored while a request is still outstanding; the render thread serves it after a later
        // frame.
        if(takePictureRequested.get()==false){
            setOnTakePictureListener(listener);
            takePictureRequested.set(true);
        }
    }

    private FrameBuffer3 snapshotRender=null;
    private PixelReader snapshotHelper=null;
    private void takeFrame(){

        if(takePictureRequested.get()){

            int snapshotWidth =TimeUtil.alignTo16(compWidth);
            int snapshotHeight=TimeUtil.alignTo16(compHeight);


            // Small outputs are raised to a fixed 1088 x 1920 buffer: if the aligned size is 720 x
            // 1280, its area of 921600 is below 2088960, which is 1088 x 1920, so the larger
            // buffer is used.
            if(snapshotWidth*snapshotHeight<2088960){
                snapshotWidth=1088;
                snapshotHeight=1920;
            }

            if(snapshotRender==null){
                snapshotRender=new FrameBuffer3(snapshotWidth,snapshotHeight);
            }

            snapshotRender.bind();

            // Returns with the request still set, so the next frame tries again.
            if (!LayerShader.isLayerValid(0.f, 0f, 0f, 0f, 7)) {
                return; }

            backgroundLayers.reloadLayers();
            aboveBackgroundLayers.reloadLayers();

              for (LSOCamLayer lsoCamLayer : layers) {
                  lsoCamLayer.beginFrameCapture();
                  lsoCamLayer.renderOutput();
                  lsoCamLayer.endFrameCapture();
              }

              foregroundLayers.reloadLayers();

            LayerShader.flushLayers();

            if(snapshotHelper==null){
                  snapshotHelper =new PixelReader(snapshotWidth,snapshotHeight);
                LSOLog.d("take picture out  size is :"+ snapshotWidth +" x "+snapshotHeight);
            }

            // 第一次调用的结果不使用.
            snapshotHelper.mapBuffer();
            // If the mapped buffer is null, the request, the helper and the render buffer are kept
            // for another try on the next frame.
            final ByteBuffer buffer = snapshotHelper.mapBuffer();

            if (null != buffer)
            {
                sendFrame(snapshotWidth, snapshotHeight, buffer);
                // On success the helper is dropped and the render buffer is released after
                // unbinding, so the next picture recreates both at the current size.
                snapshotHelper =null;
                takePictureRequested.set(false);
            }
            snapshotRender.unbind();
            if(!takePictureRequested.get()){
                snapshotRender.release();
                snapshotRender=null;
            }
        }
    }
    //--------------------------------------------------------------------------------------
    long segmentStartUs=0;

    final void awaitStart()
    {
        synchronized (lock)
        {
            try
            {
                // Returns on notify or after 3 seconds; an interrupt is logged and the method
                // returns.
                lock.wait(3000);
            } catch (InterruptedException ie)
            {
                LSOLog.e("Camera Runnable wait out.", ie);
            }
        }
    }

    final void signalStart()
    {
        synchronized (lock)
        {
            // Wakes one caller waiting in awaitStart.
            lock.notify();
        }
    }

    /**
     * 获取是否支持前置摄像头. <br>
     */
    static public boolean isSupportFrontCamera()
    {

        // Scans every camera's info for a front-facing one; any exception leaves the result false.
        boolean flag = false;
        try
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraNum = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraNum; i++)
            {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                { //前置摄像头
                    flag = true;
                    break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return flag;
    }

    public void cancel()
    {
        // Only clears the flag; the loop exits at its next check and run's finally block does the
        // release.
        running.set(false);

    }


    @Override
    public void release()
    {
        cancel();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        running.set(false);
    }

    /**
     * 把所有音频层合成到一个混音器中, 没有音频层时返回null.
     */
    AudioMixEncodePad buildAudioMixer()
    {
        // Returns null when there are no audio layers. Each layer is marked held and added as a
        // segment with its original duration and composition start, then trimmed to its display
        // duration with its volume and looping; recordedDurationUs is passed to initHead.
        if (audioLayers != null && audioLayers.size() > 0)
        {
            AudioMixEncodePad mixer = new AudioMixEncodePad();
            mixer.initHead(recordedDurationUs);
            for (LSOCamAudioLayer layer : audioLayers)
            {
                layer.setHeld(true);
                AudioFileLayer track = mixer.addSegment(layer.deleteFiles(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
                if (track != null)
                {
                    track.setRange(0, layer.getDisplayDurationUs());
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
     * 合并所有录制片段, 返回输出文件路径.
     * @param useOriginalFile 只有一个片段时,是否直接返回该片段的路径.
     */
    String mergeRecordFiles(boolean useOriginalFile)
    {
        String outPath = FileUtils.createTempPath();
        // One segment: either its own path is returned or it is copied to a new temp path,
        // depending on useOriginalFile.
        if (recordFiles.size() == 1)
        {
            if (useOriginalFile)
            {
                outPath = recordFiles.get(0).path;
            } else
            {
                TimeUtil.copyFile(recordFiles.get(0).path, outPath);
            }
        } else
        {
            VideoConcat editor = new VideoConcat();
            List<String> paths = new ArrayList<String>();
            for (LSORecordFile file : recordFiles)
            {
                String path = file.path;
                //跳过不大于10240字节的片段.
                if ((FileUtils.fileExist(path) ? new File(path).length() : 0L) > 10240L)
                {
                    paths.add(file.path);
                }
            }
            editor.executeConcatMP4(paths, outPath);
        }
        return outPath;
    }

    /**
     * Called by CameraSegmentStopTask once the result is reported.
     */
    static void clearStopping(LSOCameraSegmentRunnable runnable) {
        // Static helper so the stop task can reset this package field; stopThread is cleared
        // later, by startRecord after its join.
        runnable.stopping = false;
    }
}
