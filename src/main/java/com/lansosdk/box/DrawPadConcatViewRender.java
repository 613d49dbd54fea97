/*
 * Runs one render thread that owns an EGL context on a preview Surface and plays a timeline of
 * concatenated video and image segments, with overlay and audio layers on top. Concat calls append
 * segments through a TimeCounter, which returns each segment's start and the running end, while
 * add calls place overlays at explicit time ranges. Visual layers added from other threads are
 * posted to a LayerQueue and taken in by the render thread's handlePendingAdd calls. setup()
 * starts the thread and blocks until GL setup ends, and the thread then idles, updating layers,
 * until startPreview() clears the paused flag. runPreviewLoop() then draws frames from a
 * PlaybackClock or from seek positions until the clock completes or cancel() is called. So
 * updateDrawPadSize and setSurface must come before setup(), and setup() before startPreview().
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 无缝拼接的时间线。<br>
 *
 */

public class DrawPadConcatViewRender extends ListenerFeedback implements Runnable {


    /**
     * Monitor shared by awaitSetup/signalSetupDone and waitForRenderDone/signalRenderDone. Each
     * waiter wakes at least every 200 ms, so a missed notify only delays the check.
     */
    final Object lock = new Object();
    /**
     * 渲染线程结束的标志
     */
    volatile boolean renderDone = false;
    /**
     * 是否初始化了,即是否执行run()函数了.
     */
    private volatile boolean setupReady = false;
    /**
     * Written by the render thread during GL setup and read by setup() and startPreview(); it
     * becomes true once setup reaches its end.
     */
    private boolean ready = false;
    private int pendingCount = 0;
    /**
     * Set by cancel() and not cleared anywhere in this class. A later setup() thread therefore
     * leaves its idle loop at once and only releases resources.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private EglWindowSurface eglWindowSurface;
    private Context context;
    private EglCore eglCore;
    private Surface previewSurface = null;
    private boolean previewLooping = true;
    private int drawPadWidth;
    private int drawPadHeight;
    /**
     * Stops setup() from starting a second thread. It is cleared by cancel() and by the error path
     * in run().
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Holds the concatenated timeline: appendSegment returns a new segment's start, and
     * getDurationUs the running end, which is the default preview length.
     */
    private TimeCounter timeCalculator;
    /**
     * Concatenated base segments, drawn before the overlays in each frame.
     */
    private LayerQueue videoLayers;
    private LayerQueue overlayLayers;
    private Thread renderThread;
    /**
     * Created by runPreviewLoop. Pause, resume and seek leave it alone while it is still null.
     */
    private PlaybackClock playbackClock;
    /**
     * A clock-driven frame is drawn only once the clock passes lastFrameUs by more than this, so
     * playback runs at no more than 25 frames per second (1,000,000 / 40,000).
     */
    private long frameIntervalUs = 40000L;// 每帧间隔时间，单位（us）
    private AudioLayerList audioLayers;
    /**
     * Starts true. run() stays in its idle loop while it is set, and only startPreview() clears
     * it.
     */
    private AtomicBoolean paused = new AtomicBoolean(true);
    /**
     * Replaces the concatenated length when positive; set through setDrawPadDurationUs.
     */
    private long drawPadDurationUs = 0;
    /**
     * Zero until runPreviewLoop computes it.
     */
    private long durationUs;
    // 纪录最后的时间
    private long lastFrameUs = 0;
    // 是否正在定位
    private AtomicBoolean seeking = new AtomicBoolean(false);
    // 进行视频定位的时间
    private long seekUs = -1;
    private boolean resumed;
    /**
     * Backs isPreviewing() only. The render loop sets it but never reads it, so pause, resume and
     * seek change what callers see, not how frames are drawn.
     */
    private AtomicBoolean previewing = new AtomicBoolean(false);


    /**
     * Static, so it is shared by all instances. It holds the latest cancel thread, which
     * updateDrawPadSize joins before a new size is taken.
     */
    static Thread cancelThread = null;


    /**
     * 构造
     *
     * @param context
     */
    public DrawPadConcatViewRender(Context context) {
        this.context = context;
        timeCalculator = new TimeCounter();
        videoLayers = new LayerQueue();
        overlayLayers = new LayerQueue();
        audioLayers = new AudioLayerList();
    }

    /**
     * 开始时, 确认后的画布尺寸.
     *
     * @param width
     * @param height
     */
    public void updateDrawPadSize(int width, int height) {

        // Waits up to 1000 ms for the pending cancel to see the previous render thread finish. The
        // static reference is cleared even if that time runs out.
        if (cancelThread != null) {
            try {
                cancelThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelThread = null;
        }
        drawPadWidth = width;
        drawPadHeight = height;
    }

    /**
     * 设置是否循环显示。<br>
     *
     * @param loop
     */
    public void setPreviewLooping(boolean loop) {
        previewLooping = loop;
    }


    /**
     * 开始预览的surface
     *
     * @param surface
     */
    public void setSurface(Surface surface) {
        previewSurface = surface;
    }

    /**
     * 判断当前是否是 OpenGL的线程。
     *
     * @return true 在GL线程里面, false不在GL线程
     */
    private boolean isRenderThread() {
        // renderThread is assigned only inside run(), so before setup() every caller counts as off
        // the render thread.
        return (Thread.currentThread() == renderThread) ? true : false;
    }

    /**
     * 设置图片图层内容到渲染器里; <br>
     *
     * @param buffer          图片资源
     * @param startDisplayUs  开始显示的时间
     * @param displayTimeByUs 显示的时长,单位微妙
     * @return BitmapLayer, 刷新图层内容, 删除图层都需使用它.
     */
    public BitmapLayer addBitmapLayer(LSOBitmapAsset buffer, long startDisplayUs, long displayTimeByUs) {
        if (buffer != null) {
            BitmapLayer layer = new BitmapLayer(buffer.getBitmap(), drawPadWidth, drawPadHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
            // On the render thread the layer is prepared and added at once. From any other thread
            // it is queued for the render loop to take in, then isReady() is called.
            if (isRenderThread()) {
                layer.prepare();
                overlayLayers.addLayer(layer);
            } else {
                overlayLayers.postLayer(layer);
                layer.isReady();
            }
            // Overlays are not appended to the TimeCounter, so adding them never changes the
            // preview length.
            layer.addDisplayTimeRange(startDisplayUs, displayTimeByUs);
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    /**
     * 添加一个画布图层到渲染器里。
     *
     * @return CanvasLayer类的对象，画布图层，
     * 画布的大小同渲染器的分辨率相同
     */
    public CanvasLayer addCanvasLayer() {

        // No display range is set here, unlike the other overlay add methods.
        CanvasLayer layer = new CanvasLayer(drawPadWidth, drawPadHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
        if (isRenderThread()) {
            layer.prepare();
            overlayLayers.addLayer(layer);
        } else {
            overlayLayers.postLayer(layer);
            layer.isReady();
        }
        return layer;
    }

    /**
     * 将一个Gif图片图层加入到渲染器。
     *
     * @param gifPath         文件路径
     * @param startDisplayUs  开始显示时间
     * @param displayTimeByUs 显示的时长
     * @return GifLayer Gif图层，通过该类控制Gif图片
     */
    public GifLayer addGifLayer(String gifPath, long startDisplayUs, long displayTimeByUs) {
        GifLayer layer = new GifLayer(gifPath, drawPadWidth, drawPadHeight);

        if (isRenderThread()) {
            layer.prepare();
            overlayLayers.addLayer(layer);
        } else {
            overlayLayers.postLayer(layer);
            layer.isReady();
        }
        layer.addDisplayTimeRange(startDisplayUs, displayTimeByUs);
        return layer;
    }


    /**
     * 将一个Gif图片图层加入到渲染器里
     *
     * @param gifBuffer       gif资源
     * @param startDisplayUs  开始时间
     * @param displayTimeByUs 显示的时长
     * @return GifLayer类的对象，Gif图层，通过该类控制Gif图片
     */
    public GifLayer addGifLayer(LSOGifAsset gifBuffer, long startDisplayUs, long displayTimeByUs) {
        // gifBuffer must not be null, since its path is read before any check.
        GifLayer layer = new GifLayer(gifBuffer.path, drawPadWidth, drawPadHeight);

        if (isRenderThread()) {
            layer.prepare();
            overlayLayers.addLayer(layer);
        } else {
            overlayLayers.postLayer(layer);
            layer.isReady();
        }
        layer.addDisplayTimeRange(startDisplayUs, displayTimeByUs);
        return layer;
    }

    /**
     * 将一个MV图层加入到渲染器里。
     *
     * @param mvDir           MV资源文件包所在的目录。
     * @param mvConfigPath    MV图层的配置文件路径。
     * @param startDisplayUs  开始显示的时间。
     * @param displayTimeByUs 显示的时长。
     * @return MVCacheLayer MV图层; 参数为null时返回null.
     */
    public MVCacheLayer addMVLayer(String mvDir, String mvConfigPath, long startDisplayUs, long displayTimeByUs) {

        if (mvDir != null && mvConfigPath != null) {
            MVCacheLayer layer = new MVCacheLayer(mvDir, mvConfigPath, drawPadWidth, drawPadHeight, DrawPadUpdateMode.AUTO_FLUSH);

            if (isRenderThread()) {
                layer.prepare();
                overlayLayers.addLayer(layer);
            } else {
                overlayLayers.postLayer(layer);
                layer.isReady();
            }
            layer.addDisplayTimeRange(startDisplayUs, displayTimeByUs);
            return layer;
        } else {
            return null;
        }
    }


    /**
     * 将一个MV图层加入到渲染器里。
     *
     * @param mvBuffer        MV资源
     * @param startDisplayUs  开始显示的时间
     * @param displayTimeByUs 显示的时长
     * @return MVLayer; 资源为null时返回null.
     */
    public MVLayer addMVLayer(LSOMVAsset mvBuffer, long startDisplayUs, long displayTimeByUs) {

        if (mvBuffer != null) {
            // Built from the asset's color path and mask path.
            MVLayer layer = new MVLayer(mvBuffer.getColorPath(), mvBuffer.maskPath, drawPadWidth, drawPadHeight, DrawPadUpdateMode.AUTO_FLUSH);

            if (isRenderThread()) {
                layer.prepare();
                overlayLayers.addLayer(layer);
            } else {
                overlayLayers.postLayer(layer);
                layer.isReady();
            }
            layer.addDisplayTimeRange(startDisplayUs, displayTimeByUs);
            return layer;
        } else {
            return null;
        }
    }

    /**
     * 从渲染器里清除一个图层
     *
     * @param layerIndex
     */
    public void removeLayer(Layer layerIndex) {
        // Removed from both queues because a handle may be an overlay or a concat layer. The
        // TimeCounter is not touched, so removing a concat segment leaves the timeline length as
        // it was.
        if (layerIndex != null) {
            overlayLayers.removeLayer(layerIndex);
            videoLayers.removeLayer(layerIndex);
        }
    }


    /**
     * Clears both queues but keeps the timeline length held by timeCalculator.
     */
    public void removeAllLayers() {
        if (overlayLayers != null) {
            overlayLayers.removeAllLayers();
        }
        if (videoLayers != null) {
            videoLayers.removeAllLayers();
        }
    }

    /**
     * 从渲染器里清除一个音频图层
     *
     * @param layerIndex
     */
    public void removeAudioLayer(AudioPreviewLayer layerIndex) {
        if (layerIndex != null) {
            audioLayers.remove(layerIndex);
        }
    }

    public void removeALLAudioLayer() {
        if (audioLayers != null) {
            audioLayers.removeAll();
        }
    }

    /**
     * 向渲染器里增加一个音频图层; <br>
     * 裁剪的结束时间不超过音频时长.
     *
     * @param audio 音频资源
     */
    public AudioPreviewLayer addAudioLayer(LSOAudioAsset audio, long atTimeUs, long cutStartTimeUs, long cutEndTimeUs) {

        // Example: a 10 s asset with cutStart 2 s, cutEnd 15 s and atTimeUs 5 s has cutEnd clamped
        // to 10 s and plays on the timeline from 5 s to 13 s.
        if (audio != null) {

            if (cutEndTimeUs > audio.getDurationUs()) {
                cutEndTimeUs = audio.getDurationUs();
            }
            AudioPreviewLayer layer = new AudioPreviewLayer(audio.getSource(), cutStartTimeUs, cutEndTimeUs);
            layer.setTimeRange(atTimeUs, atTimeUs + (cutEndTimeUs - cutStartTimeUs));
            // Audio goes straight into its list, not through a pending queue like the visual
            // layers.
            audioLayers.add(layer);
            return layer;
        } else {
            return null;
        }
    }


    /**
     * 将一张图片拼接到渲染器里, 与前面的内容重叠1秒(1000000us).<br>
     *
     * @param buffer 图片资源
     * @param timeUs 拼接时传入的时间参数
     * @return 返回该图片图层 用于刷新和删除图片
     */
    public BitmapLayer concatBitmapLayer(LSOBitmapAsset buffer, long timeUs) {
        if (buffer != null) {
            BitmapLayer layer = new BitmapLayer(buffer.getBitmap(), drawPadWidth, drawPadHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
            // Concat layers always go through the pending queue, even on the render thread, and
            // the render loop takes them in later.
            videoLayers.postLayer(layer);
            layer.isReady();
            // Each image is shown for timeUs and overlaps the previous content by 1000000 us.
            layer.setDisplayTimeRange(timeCalculator.appendSegment(timeUs, 1000000), timeCalculator.getDurationUs());
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }

    /**
     * 将视频拼接到渲染器里.
     *
     * @param asset  VideoAsset
     * @param option LSOVideoOption 视频选项
     * @return VideoConcatLayer
     */
    public VideoConcatLayer concatVideoLayer(LSOVideoAssetOld asset, LSOVideoOption2 option) {
        if (asset != null) {
            // A null option means default LSOVideoOption2 values.
            if (option == null) {
                option = new LSOVideoOption2();
            }
            VideoConcatLayer layer = new VideoConcatLayer(context, asset, option, drawPadWidth, drawPadHeight);

            videoLayers.postLayer(layer);
            layer.isReady();

            // Only the cut part of the asset counts toward the timeline, and option.overLapTimeUS
            // is passed as its overlap with the previous segment.
            long durationUs = TimeUtil.getCutDurationUs(asset.getDurationUs(), option.cutStartUS, option.cutEndUS);

            layer.setConcatTimeRange(timeCalculator.appendSegment(durationUs, option.overLapTimeUS), timeCalculator.getDurationUs());

            return layer;
        } else {
            LSOLog.w("concatVideoLayer error asset is null");
            return null;
        }
    }


    /**
     * 初始化整个渲染器。
     *
     * @return 是否初始化成功
     */
    public boolean setup() {
        // A second call while running returns false at once without waiting.
        if (!running.get()) {
            paused.set(true);
            running.set(true);
            // 等待开始初始化。
            setupReady = false;
            renderDone = false;
            new Thread(this).start();

            // Blocks until run() signals, either after GL setup or from its error path.
            awaitSetup();
            return ready;
        }
        return false;
    }


    /**
     * 初始化设置完成后,同步设置要预览的surface
     * 注意：需要在setup() 之后才能执行 ,否则 ready为fasle
     */
    public boolean startPreview() {
        // Clearing paused lets run() leave its idle loop. If the surface is missing or invalid,
        // paused stays true and the thread keeps idling.
        if (previewSurface != null && previewSurface.isValid()) {
            paused.set(false);
            return ready;
        }
        return false;
    }

    @Override
    public void run() {
        try {
            TimeUtil.logRunning(getClass().getName());
            eglCore = new EglCore(1);

            if (previewSurface != null) {
                eglWindowSurface = new EglWindowSurface(eglCore, previewSurface);
                ready = eglWindowSurface.create();

                if (!ready) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e("DrawPadConcatViewRender build window surface error.");
                    throw new Exception("DrawPadConcatViewRender build window surface error.");
                }
            }
            eglWindowSurface.makeCurrent();// 激活预览surface.

            // Recorded only after EGL setup, so add calls made before this point are queued rather
            // than prepared directly.
            renderThread = Thread.currentThread();

            GlViewport.set(drawPadWidth, drawPadHeight);

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            LayerShader.init();

            ready = true;
            // Signalled before the idle loop, so setup() returns while the thread is still waiting
            // for startPreview().
            signalSetupDone();

            // Idle loop: while paused, it takes in queued layers and updates them every 5 ms, so
            // layers added after setup() are handled on this thread before the first frame.
            while (paused.get() && running.get() && !cancelled.get()) {
                videoLayers.handlePendingRemove();
                videoLayers.handlePendingAdd();
                videoLayers.updateLayers();
                overlayLayers.handlePendingRemove();
                overlayLayers.handlePendingAdd();
                overlayLayers.updateLayers();
                audioLayers.update();
                TimeUtil.sleepMillis(5);
            }

            TimeUtil.sleepMillis(5);
            // One more pass after leaving the idle loop picks up layers posted between the last
            // idle pass and startPreview().
            if (running.get() && !cancelled.get()) {
                // 先解码一次.
                videoLayers.handlePendingRemove();
                videoLayers.handlePendingAdd();
                videoLayers.updateLayers();
                overlayLayers.handlePendingRemove();
                overlayLayers.handlePendingAdd();
                overlayLayers.updateLayers();
                audioLayers.update();
            }

            // After cancel() the preview loop is skipped and resources are only released. The
            // completion callback below also fires only when not cancelled.
            if (!cancelled.get()) {
                runPreviewLoop();
            } else {
                releaseLayersAndEgl();
            }
            deleteTempFiles();

            // 给一个渲染结束的标示，如果结束了，给一个done的信号。
            LSOLog.d("DrawPadConcatView render completed...");
            // Setting renderDone wakes any waitForRenderDone caller, such as a CancelTask.
            signalRenderDone();
            if (!cancelled.get()) {
                notifyCompleted(this);
            }
        } catch (Exception e) {
            // Every exception lands here, including the window surface failure above. It reports
            // error code 1200, releases GL objects, clears running, and wakes both waiters so a
            // pending setup() returns.
            LSOLog.e("DrawPad ConcatRender run is error!!!", e);
            notifyError(1200);

            LayerShader.shutdown();
            if (eglWindowSurface != null) {
                eglWindowSurface.release();
                eglWindowSurface = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            deleteTempFiles();
            running.set(false);
            // 让等待中的setup()返回
            signalSetupDone();
            signalRenderDone();
            e.printStackTrace();
        }
    }


    /**
     * 设置拼接视频的全局时长, 大于1秒时有效.
     *
     * @param timeUs
     */
    public void setDrawPadDurationUs(long timeUs) {
        // Values of 1 s or less are ignored and the concatenated length stays in use. For example,
        // 3,000,000 sets a 3 s preview.
        if (timeUs > 1 * 1000 * 1000) {
            drawPadDurationUs = timeUs;
        }
    }


    /**
     * 预览主循环: 按时钟或seek位置渲染画面, 结束后释放资源.<br>
     *
     * @throws Exception
     */
    private boolean runPreviewLoop() throws Exception {
        previewing.set(true);
        // The length comes from the concatenated segments unless setDrawPadDurationUs set an
        // override.
        durationUs = timeCalculator.getDurationUs();

        if (drawPadDurationUs > 0) {
            durationUs = drawPadDurationUs;
        }
        totalDuration = durationUs;
        playbackClock = new PlaybackClock();
        playbackClock.setDurationUs(durationUs);
        // The loop below ends only when the clock reports completed or on cancel.
        playbackClock.setLooping(previewLooping);
        previewing.set(true);

        // Marks the concat video layer with the greatest concatStartUs as the last segment.
        // Because the test is strictly greater, a layer starting at 0 is never picked, and on
        // equal starts the first one found is kept.
        if (videoLayers != null && videoLayers.getLayers().size() > 0) {
            VideoConcatLayer concatVideoLayer = null;
            long concatVieoTimeUs = 0;
            for (Layer layer : videoLayers.getLayers()) {
                if (layer instanceof VideoConcatLayer && ((VideoConcatLayer) layer).concatStartUs > concatVieoTimeUs) {
                    concatVideoLayer = (VideoConcatLayer) layer;
                    concatVieoTimeUs = concatVideoLayer.concatStartUs;
                }
            }
            if (concatVideoLayer != null) {
                concatVideoLayer.setLastSegment();
            }
        }

        previewing.set(true);
        running.set(true);

        long nowUs = -1;
        boolean seeking_flag = false;
        while (!cancelled.get() && !(playbackClock != null && playbackClock.completed.get())) {

            // 先把所有的解码过程全部先执行一遍
            videoLayers.runDecoders();
            overlayLayers.runDecoders();

            if (seeking.get()) {
                // The layers are told once when seek mode begins, and seeking_flag remembers this
                // so the first clock-driven frame after seeking can clear it again.
                if (!seeking_flag) {
                    //让里面的解码对象丢掉解码
                    videoLayers.setSeeking(true);
                    overlayLayers.setSeeking(true);
                    audioLayers.setSeeking(true);
                    seeking_flag = true;
                }
                // Renders only when seekUs has changed since the last seek frame. Repeated seeks
                // to the same time just sleep 4 ms.
                if (nowUs != seekUs) {

                    nowUs = seekUs;
                    renderFrame(nowUs);
                } else {
                    TimeUtil.sleepMillis(4);
                }
            } else {
                long clockUs = -1;
                boolean draw = false;
                // Draws when the clock reads 0 or has passed lastFrameUs by more than
                // frameIntervalUs. For example, with lastFrameUs at 80000 the next frame needs a
                // clock above 120000 us.
                if (playbackClock != null// 时间戳开始了
                        && ((clockUs = playbackClock.getCurrentTimeUs()) == 0 || clockUs > lastFrameUs + frameIntervalUs)) {
                    // The clock is read again here, so the stored time may be slightly later than
                    // the value that passed the test.
                    lastFrameUs = playbackClock.getCurrentTimeUs();
                    draw = true;
                }

                if (draw) {

                    if (seeking_flag) {
                        seeking_flag = false;
                        videoLayers.setSeeking(false);
                        overlayLayers.setSeeking(false);
                        audioLayers.setSeeking(false);
                    }
                    renderFrame(lastFrameUs);
                } else {
                    // Between frames the layers keep updating and the thread sleeps 5 ms.
                    resumed = false;
                    videoLayers.updateLayers();
                    overlayLayers.updateLayers();
                    audioLayers.update();
                    TimeUtil.sleepMillis(5);
                }
            }
        }

        // Reached on cancel or when the clock completes. Resources are released here, on the
        // thread that owns the GL context.
        previewing.set(false);
        releaseLayersAndEgl();

        return true;
    }

    /** Releases the layers and EGL objects on this thread, which owns the GL context. */
    private void releaseLayersAndEgl() {
        overlayLayers.releaseAll();
        videoLayers.releaseAll();
        audioLayers.releaseAll();

        if (eglWindowSurface != null) {
            eglWindowSurface.release();
            eglWindowSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * 渲染一帧,包括 底图帧 叠加图层帧
     *
     * @param timeUs
     */
    private void renderFrame(long timeUs) {

        // When LayerShader rejects these values, this frame is neither drawn nor swapped, and
        // error code 1204 is reported.
        if (!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 3)) {
            notifyError(1204);
            return;
        }
        notifyProgress(timeUs);
        sendProgressTime(timeUs);
        // 叠加图层的设置
        videoLayers.setTimeUs(timeUs);
        overlayLayers.setTimeUs(timeUs);

        // At time 0 every queue gets resetToStart, whether the 0 comes from the first frame or
        // from a seek to 0.
        if (timeUs == 0) {
            videoLayers.resetToStart();
            overlayLayers.resetToStart();
            audioLayers.resetToStart();
        }

        // Video segments are drawn before overlays in each frame.
        videoLayers.drawFrame(timeUs);
        overlayLayers.drawFrame(timeUs);

        videoLayers.finishFrame();
        overlayLayers.finishFrame();
        audioLayers.syncTo(timeUs);
        LayerShader.flushLayers();
        // The presentation time is given in nanoseconds, hence timeUs * 1000.
        eglWindowSurface.setPresentationTime(timeUs * 1000);
        eglWindowSurface.swapBuffers();
    }

    /**
     * 是否正在预览
     *
     * @return
     */
    public boolean isPreviewing() {
        return previewing.get();
    }

    /**
     * 暂停;
     */
    public void pausePreview() {
        // Does nothing before runPreviewLoop has created the clock. It also never sets the paused
        // field that run() waits on.
        if (playbackClock != null) {
            previewing.set(false);
            playbackClock.setPaused(true);
            videoLayers.setPaused(true);
            overlayLayers.setPaused(true);
            audioLayers.setPaused(true);
        }
    }

    /**
     * 恢复;
     */
    public void resumePreview() {
        if (playbackClock != null) {
            previewing.set(true);
            playbackClock.setPaused(false);
            videoLayers.setPaused(false);
            overlayLayers.setPaused(false);
            audioLayers.setPaused(false);
            resumed = true;
        }
    }

    /**
     * 设置Seek状态.
     *
     * @param isSeek
     */
    public void setSeekMode(boolean isSeek) {
        // Passing false ends seek mode, and the next clock-driven frame clears the layers' seeking
        // state.
        seeking.set(isSeek);
        previewing.set(!isSeek);
    }


    /**
     * 让预览的画面seek到指定的时间.<br>
     *
     * @param timeUs
     */
    public void seekToUs(long timeUs) {
        // 设置定位状态为true,定位状态后，显示画面。
        seeking.set(true);
        previewing.set(false);

        // The render loop reads seekUs. lastFrameUs is moved too, so the frame-interval check
        // after seeking measures from the seek point.
        seekUs = timeUs;
        if (playbackClock != null) {
            // Before runPreviewLoop the clock is null, so only seekUs and lastFrameUs change.
            playbackClock.seekTo(timeUs);
            // 定位播放在此时间
            audioLayers.seekTo(timeUs);
        }
        lastFrameUs = seekUs;
    }

    /**
     * 预览的总时长.
     *
     * @return 时长us
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * 停止预览
     */
    public void cancel() {
        // Acts only on the first call while running. Waiting for the render thread is handed to a
        // CancelTask thread, so cancel() returns at once.
        if (running.get()) {
            running.set(false);
            cancelled.set(true);
            cancelThread = new Thread(new CancelTask(this));
            cancelThread.start();
        }
    }

    /**
     * 查询渲染器是否正在运行。
     *
     * @return
     */
    public boolean isRunning() {
        return running.get();
    }


    /**
     * Ignores interrupts and re-checks every 200 ms, so it returns only once setupReady is set.
     */
    private void awaitSetup() {
        synchronized (lock) {
            while (!setupReady) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    // 通知setup()初始化已结束
    private void signalSetupDone() {
        synchronized (lock) {
            setupReady = true;
            lock.notify();
        }
    }


    private void signalRenderDone() {
        synchronized (lock) {
            renderDone = true;
            lock.notify();
        }
    }

    /**
     * 等待渲染线程结束.
     */
    void waitForRenderDone() {
        // renderDone is reset after waking, so a later wait blocks again until the next signal.
        synchronized (lock) {
            while (!renderDone) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        renderDone = false;
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // Does nothing if the renderer is not running.
        cancel();
    }

    @Override
    public void finalize() {
        release();
    }

    /**
     * Blocks on its own thread until the render thread signals renderDone, so joining cancelThread
     * means waiting for rendering to end.
     */
    private static final class CancelTask implements Runnable {
        private final DrawPadConcatViewRender owner;

        CancelTask(DrawPadConcatViewRender owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.waitForRenderDone();
            LSOLog.d("DrawPadConcatViewRender canceled ...");
        }
    }


}
