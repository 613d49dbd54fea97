/*
 * Runs its own draw thread that owns a video encoder's GL context, composes the pad's layers on
 * each loop pass and encodes each frame to the output path. Calls from other threads don't change
 * the layer list directly: new layers, removals, reorders and filter swaps are parked in fields,
 * each guarded by its own lock, and the draw thread applies them in applyPendingChanges at the end
 * of every pass. startDrawPad and releaseDrawPad wait on the thread through the
 * waitReady/notifyReady handshake on pauseLock. Frame timestamps either come from a frame counter
 * and frameRate (AUTO_FLUSH) or follow the video layers' times (ALL_VIDEO_READY).
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * 创建一个paddraw, 并进行解码 /编码 /合成.
 * <p>
 * 本pad有专门线程运行, 所有绘制都在paddraw线程执行.
 */
public class DrawPadAllExecute extends DrawPad implements Runnable {
    /**
     * Output file for the encoder; when null, run gives up before creating the encoder and
     * startDrawPad returns false.
     */
    private final String path;
    /**
     * Monitor for the start/stop handshake between caller threads and the draw thread, paired with
     * ready.
     */
    private final Object pauseLock = new Object();
    private FrameTimer logger = new FrameTimer("");
    /**
     * Set by notifyReady and cleared by waitReady, so a signal sent before anyone waits is kept
     * until the next wait takes it.
     */
    private volatile boolean ready = false;

    /**
     * Zero means run derives the rate from the pad area with TimeUtil.maxBitrate.
     */
    private int bitRate = 0;
    /**
     * Divisor for AUTO_FLUSH timestamps; a value of 0 makes run fall back to 25 fps.
     */
    private int frameRate = 25;

    /**
     * Created, started, stopped and released only inside run on the draw thread.
     */
    private VideoEncoder encoder;

    /**
     * Value returned by startDrawPad; it becomes true only after encoder.setup succeeds.
     */
    private boolean started = false;


    /**
     * Layers created off the draw thread, waiting to be prepared and added on the next pass; the
     * list object is also its own lock.
     */
    private ArrayList pendingLayers;  // all pending layers
    /**
     * Layers queued for detach and release on the next pass; this list's monitor also guards
     * removeAllPending.
     */
    private ArrayList removedLayers;  // layers waiting to be removed
    private boolean removeAllPending; // pending remove all layer

    // layer back/front
    private Object layerLock = new Object();
    /**
     * Back and front requests are single slots, so a later call before the next pass replaces the
     * earlier layer.
     */
    private Layer backLayer = null;
    private Layer frontLayer = null;
    /**
     * Only one reorder is held at a time; changeLayerPosition and swapTwoLayerPosition ignore new
     * requests until this one is applied.
     */
    private LayerPositionChange pendingReorder = null;

    // filter change list pair
    private Object filterLock = new Object();
    /**
     * Only the latest switchFilterTo or switchFilterList call before a pass takes effect, since
     * each overwrites filterLayer and the mode.
     */
    private int filterMode = 0; // 0 none, 1 single filter, 2 filter list
    private Layer filterLayer = null;
    private ArrayList filterList = null;
    private LanSongFilter filter = null;

    /**
     * Loop condition of run; clearing it from another thread ends the loop after the current pass.
     */
    private boolean running = false;
    /**
     * Recorded at the top of run; until then isOnDrawThread is false for every caller, so layers
     * added before start are queued.
     */
    private Thread drawThread;

    /**
     * Passed to every new layer and checked each pass to pick the timestamp source.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;

    /**
     * Counts AUTO_FLUSH frames; the first drawn frame uses count 1, so its timestamp is one frame
     * interval, not zero.
     */
    private long frameCount = 0;

    /**
     * Timestamp in microseconds given to every layer, to the progress callbacks and to the encoder
     * for the current frame.
     */
    private long presentationTimeUs = 0;

    /**
     * 构造方法
     *
     * @param context    上下文, 一般是activity.this
     * @param width      输出宽度
     * @param height     输出高度
     * @param frameRate  视频帧率
     * @param bitRate    视频码率, 为0时根据宽高计算.
     * @param outputPath 视频保存路径, 不能为null.
     */
    public DrawPadAllExecute(Context context, int width, int height, int frameRate, int bitRate, String outputPath) {
        super(context, width, height);
        removedLayers = new ArrayList();
        pendingLayers = new ArrayList();
        filterList = null;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        path = outputPath;
    }

    /**
     * Decides whether an add method may prepare a layer at once, which needs the encoder's GL
     * context current on this thread, or must queue it.
     */
    private boolean isOnDrawThread() {
        if (Thread.currentThread() == drawThread) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 开始线程, 并等待paddraw线程完成初始化工作.
     * <p>
     * 注意<br>
     * 调用此方法前, 请先初始化完成各个layer.<br>
     *
     * @return true表示启动成功, false表示失败.
     */
    @Override
    public boolean startDrawPad() {
        // Spawns the thread only when not already running, then blocks until run reports encoder
        // setup success or failure; a second call while running returns the existing started
        // value.
        if (!running) {
            setOutFrameEnabled(true);
            new Thread(this).start();
            waitReady();
        }
        return started;
    }

    /**
     * 开始线程, 并等待paddraw线程完成初始化工作.
     *
     * @param isRefresh 是否自动刷新.
     * @return true表示启动成功, false表示失败.
     */
    public boolean startDrawPad(boolean isRefresh) {
        // The flag is handed to setRefreshPaused, whose state hasAvailableLayers reads to decide
        // whether frames are drawn.
        setRefreshPaused(isRefresh);
        return startDrawPad();
    }

    /**
     * 释放, 等同于releaseDrawPad方法.
     */
    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // Clearing running ends the loop; waitReady then blocks until run has stopped the encoder,
        // released layers and sent its final signal.
        if (running) {
            setOutFrameEnabled(false);
            running = false;
            waitReady();

        }
        outFrameEnabled = false;
        running = false;
    }

    @Override
    public void release() {
        // Same shutdown wait as releaseDrawPad but leaves the out-frame setting untouched.
        if (running) {
            running = false;
            waitReady();
        }
        running = false;
    }


    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // fps replaces frameRate, so it changes AUTO_FLUSH timestamps for later frames; layers
        // already created keep the mode they were built with.
        updateMode = mode;
        frameRate = fps;
    }

    /**
     * Blocks the caller until the draw thread calls notifyReady; ready is reset as the wait takes
     * it, so a notification sent before the wait is not lost. Interrupts are swallowed and the
     * wait continues.
     */
    private void waitReady() {
        synchronized (pauseLock) {
            while (!ready) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                }
            }
            ready = false;
        }
    }

    /**
     * notify wakes one waiter; the flag stays set until a waitReady consumes it.
     */
    private void notifyReady() {
        synchronized (pauseLock) {
            ready = true;
            pauseLock.notify();
        }
    }

    @Override
    public void run() {
        if (null == path) {
            LSOLog.e("path is null! error");
            started = false;
            notifyReady();
            return;
        }

        try {
            // Rounds both pad dimensions to multiples of 16 before the encoder is configured with
            // them.
            if (checkPadSize) {
                padWidth = TimeUtil.alignTo16(padWidth);
                padHeight = TimeUtil.alignTo16(padHeight);
            }
            drawThread = Thread.currentThread();
            if (checkBitRate || bitRate == 0) {
                // Runs when the bitrate check is on or no bitrate was given, computing a rate from
                // width times height and the requested value.
                bitRate = TimeUtil.maxBitrate(padWidth * padHeight, bitRate);
            }
            // 1,初始化encoder
            encoder = new VideoEncoder();
            encoder.init();
            // On setup failure started stays false and the thread signals and exits without
            // entering the loop.
            started = encoder.setup(padWidth, padHeight, bitRate, frameRate, path);
            if (!started) {
                notifyReady();
                return;
            }
            // Binds the encoder's GL context to this thread; every later GL call here, including
            // layer prepare, relies on it.
            encoder.makeCurrent();
            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


            // The encoder is only started now if drawing is not paused; otherwise the loop starts
            // it on the first pass that draws.
            if (hasAvailableLayers()) {
                if (encoder != null) {
                    encoder.start();
                }
            }

            // Both flags are set before the signal so that startDrawPad reads started as true when
            // it wakes.
            running = true;
            started = true;
            notifyReady();

            // 初始化
            GlViewport.set(padWidth, padHeight);
            GlViewport.apply();
            LayerShader.init();

            Layer layer;
            // Each pass either composes and encodes one frame or sleeps 2 ms, then applies queued
            // layer changes.
            while (running) {
                if (hasAvailableLayers() && layers.size() > 0) {
                    if (encoder != null && !encoder.isStarted()) {
                        encoder.start();
                    }

                    for (Layer layertemp : layers) {
                        layer = layertemp;
                        if (layer instanceof VideoLayer) {
                            VideoLayer videoLayer = (VideoLayer) layer;
                            // Holds the draw thread in this loop until every video layer reports
                            // its size as set, before any size or time is read.
                            while (videoLayer.isSizeUnset()) {
                            }
                        }
                    }
                    for (Layer layertemp : layers) {
                        layer = layertemp;
                        if (layer instanceof VideoLayer) {
                            // In ALL_VIDEO_READY mode a returned -1 advances the clock by 40000 µs
                            // (1000000/25); any other value is taken as the frame time, and with
                            // several video layers the last one in the list wins.
                            long time = ((VideoLayer) layer).ensureIoSize();
                            if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                                if (time == -1) {
                                    presentationTimeUs += 1000000 / 25;
                                } else {
                                    presentationTimeUs = time;
                                }
                            }
                        }
                        if (layer instanceof MVLayer) {
                            MVLayer mvlayer = (MVLayer) layer;
                            mvlayer.releaseFilterChain();
                        }
                        if (layer instanceof GifLayer) {
                            GifLayer gifLayer = (GifLayer) layer;
                            gifLayer.applyAnimations();
                        }
                    }

                    if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                        //内部有增加计数, 用于绘制.
                        frameCount++;
                        if (this.frameRate != 0) {
                            presentationTimeUs = frameCount * 1000 * 1000 / this.frameRate;
                        } else {
                            presentationTimeUs = frameCount * 1000 * 1000 / 25; //25 fps
                        }
                    }

                    // Video layers fetch their decoded texture and canvas layers are notified just
                    // before the frame is drawn, after the timestamp is fixed.
                    for (Layer layertemp : layers) {
                        layer = layertemp;
                        if (layer instanceof VideoLayer) {
                            VideoLayer videoLayer = (VideoLayer) layer;
                            videoLayer.updateDecodeState();
                            videoLayer.updateTextureIfSignaled();
                        }
                        if (layer instanceof CanvasLayer) {
                            CanvasLayer canvasLayer = (CanvasLayer) layer;
                            canvasLayer.onAttached();
                        }
                    }


                    drawFrame();

                    if (encoder != null) {
                        // A result of -2 reports error -101 and ends the loop, so the normal
                        // shutdown below still runs.
                        long result = encoder.drainEncoder(false);
                        if (result == -2) {
                            notifyError(-101);
                            running = false;
                        }
                    }

                } else {
                    TimeUtil.sleepMillis(2);
                    // With no layers at all and drawing not paused, tickFrame is still called on
                    // each idle pass.
                    if (layers.size() == 0) {
                        if (hasAvailableLayers()) {
                            tickFrame();
                        }
                    }
                }
                // Queued changes are applied after the frame, so a layer added during a pass first
                // appears in the next one.
                updateLayers();
                applyPendingChanges();
            }

            // Shutdown order: shader, encoder stop, layers, then encoder release;
            // notifyRecordFinished comes only after the output is finalised.
            LayerShader.shutdown();
            if (encoder != null) {
                encoder.stop();
            }
            releaseLayers();

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            running = false;
            notifyRecordFinished();
        } catch (Exception e) {
            LSOLog.e("DrawPad run is error!!!");
            LayerShader.shutdown();
            releaseLayers();

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            running = false;

            started = false;
            notifyError(-101);

            notifyReady();
            e.printStackTrace();
            return;
        }

        // Final signal that releases the caller waiting in releaseDrawPad or release.
        notifyReady();
    }

    /**
     * 移动指定layer到底层.
     *
     * @param layer the layer
     */
    public void bringToBack(Layer layer) {
        // Only recorded here; the draw thread moves the layer at the end of the next pass.
        synchronized (layerLock) {
            backLayer = layer;
        }
    }

    /**
     * 把当前的layer指定到顶层
     *
     * @param layer 要移到顶层的layer
     */
    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            frontLayer = layer;
        }
    }


    /**
     * 更改层的位置; <br>
     *
     * @param layer the layer
     * @param index 层的新位置.
     */
    public void changeLayerPosition(Layer layer, int index) {
        synchronized (layerLock) {
            // A request made while another is still pending is dropped, not queued.
            if (pendingReorder == null) {
                pendingReorder = new LayerPositionChange(layer, index);
            }
        }
    }

    /**
     * 置换两个层的位置.
     *
     * @param layer1 第一个layer
     * @param layer2 the layer2
     */
    public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
        synchronized (layerLock) {
            if (pendingReorder == null) {
                pendingReorder = new LayerPositionChange(layer1, layer2);
            }
        }
    }


    /**
     * 增加一个bitmap图层
     * <p>
     * 增加到Pad中显示.
     * <p>
     * 此方法可以在任意线程执行
     *
     * @param bitmap 输入的图片.
     * @return 返回这个bitmapLayer, 如果为空, 说明失败.
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        // A null bitmap logs a warning and returns null; otherwise the layer is prepared now on
        // the draw thread or queued for preparation there.
        if (bitmap != null) {
            BitmapLayer bitmapLayer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);
            if (isOnDrawThread()) {
                bitmapLayer.prepare();
                addLayer(bitmapLayer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(bitmapLayer);
                }
                bitmapLayer.isReady();
            }
            return bitmapLayer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
        }
        return null;
    }

    @Override
    public DataLayer addDataLayer(int w, int h) {
        // Same add pattern as the other layer types: immediate on the draw thread, queued
        // otherwise.
        DataLayer dataLayer = new DataLayer(w, h, padWidth, padHeight, null, updateMode);
        if (isOnDrawThread()) {
            dataLayer.prepare();
            addLayer(dataLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(dataLayer);
            }
            dataLayer.isReady();
        }
        return dataLayer;
    }

    /**
     * 增加视频图层. 只有在DrawPad运行时才能增加.
     * 视频旋转90/270度视频后,宽高与输入要求是反的.
     *
     * @param videoPath     视频路径
     * @param lanSongFilter 增加视频滤镜, 可以为null.
     * @return VideoLayer, 失败时返回null.
     */
    public VideoLayer addVideoLayer(String videoPath, LanSongFilter lanSongFilter) {

        MediaSource info = new MediaSource(videoPath);
        // Returns null unless the pad is running and the source prepares successfully.
        if (running && info.prepare()) {
            int w, h;
            // On SDK 21 and up, a 90 or 270 degree video uses swapped codec sizes, e.g. a
            // 1920x1080 stream becomes a 1080x1920 layer.
            if (info.vRotateAngle == 90 || info.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= 21) {
                    w = info.vCodecHeight;// 交换输入宽高
                    h = info.vCodecWidth;
                } else {
                    w = info.vCodecWidth;
                    h = info.vCodecHeight;
                }
            } else {
                w = info.vCodecWidth;
                h = info.vCodecHeight;
            }

            VideoLayer videoLayer = new VideoLayer(videoPath, w, h, padWidth, padHeight, lanSongFilter, updateMode);
            if (isOnDrawThread()) {
                videoLayer.prepare();
                addLayer(videoLayer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(videoLayer);
                }
                videoLayer.isReady();
            }
            // Below SDK 21 the codec size is kept and the layer is rotated by the opposite angle
            // instead, 90 becoming 270 and 270 becoming 90.
            if ((info.vRotateAngle == 90 || info.vRotateAngle == 270) && Build.VERSION.SDK_INT < 21) {
                if (info.vRotateAngle == 90) {
                    videoLayer.setRotate(270);
                } else if (info.vRotateAngle == 270) {
                    videoLayer.setRotate(90f);
                }
            }
            return videoLayer;
        } else {
            LSOLog.e("addVideoLayer 返回null: ");
            return null;
        }
    }

    /**
     * 增加MV图层, MV皮肤是指特别制作的视频文件,除去透明部分其他内容一样的视频文件(带透明通道视频).
     *
     * @param maskvideopath MV皮肤的路径: 带透明通道的视频.
     * @param rgbVideoPath  RGB视频
     * @param loop          合成时,是否循环播加.
     * @return the mv layer
     */
    public MVLayer addMVLayer(String maskvideopath, String rgbVideoPath, boolean loop) {
        // Arguments are passed to MVLayer in RGB-then-mask order, the reverse of this method's
        // parameters.
        MVLayer mvLayer = new MVLayer(rgbVideoPath, maskvideopath, padWidth, padHeight, updateMode);
        if (isOnDrawThread()) {
            mvLayer.prepare();
            addLayer(mvLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(mvLayer);
            }
            mvLayer.isReady();
        }

        return mvLayer;
    }

    /**
     * 增加MV图层, MV皮肤是指特别制作的视频文件,除去透明部分其他内容一样的视频文件(带透明通道视频).
     *
     * @param maskVideoPath MV皮肤的路径: 带透明通道的视频.
     * @param rgbVideoPath  RGB视频
     * @return the mv layer
     */
    public MVLayer addMVLayer(String maskVideoPath, String rgbVideoPath) {
        MVLayer mvLayer = new MVLayer(rgbVideoPath, maskVideoPath, padWidth, padHeight, updateMode);
        if (isOnDrawThread()) {
            mvLayer.prepare();
            addLayer(mvLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(mvLayer);
            }
            mvLayer.isReady();
        }
        return mvLayer;
    }

    /**
     * 增加GIF 图片.
     *
     * @param gifpath gif图片的绝对路径.
     * @return the Gif layer
     */
    public GifLayer addGifLayer(String gifpath) {
        // Queued when called off the draw thread, so the GIF is decoded and prepared on the next
        // pass.
        GifLayer gifLayer = new GifLayer(gifpath, padWidth, padHeight);
        if (isOnDrawThread()) {
            gifLayer.prepare();
            addLayer(gifLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(gifLayer);
            }
            gifLayer.isReady();
        }
        return gifLayer;

    }

    /**
     * 增加GIF 图片.
     *
     * @param resID gif文件的ID.
     * @return the Gif layer
     */
    public GifLayer addGifLayer(int resID) {
        // Loads the GIF from app resources using the pad's context; otherwise identical to the
        // path version.
        GifLayer gifLayer = new GifLayer(context, resID, padWidth, padHeight);
        if (isOnDrawThread()) {
            gifLayer.prepare();
            addLayer(gifLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(gifLayer);
            }
            gifLayer.isReady();
        }
        return gifLayer;
    }

    /**
     * 增加CanvasLayer.
     * <p>
     * 增加Java画笔层;
     * 具体可以查看{@linkplain CanvasLayer}
     *
     * @return the Canvas layer
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        // Canvas layers get onAttached called each drawn pass before drawing.
        CanvasLayer canvasLayer = new CanvasLayer(padWidth, padHeight, null, updateMode);
        if (isOnDrawThread()) {
            canvasLayer.prepare();
            addLayer(canvasLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(canvasLayer);
            }
            canvasLayer.isReady();
        }
        return canvasLayer;
    }

    /**
     * 增加一个YUVlayer.
     * 可以显示YUV数据.
     *
     * @param dataWidth  数据的宽度
     * @param dataHeight 数据的高度
     * @return the YUV layer
     */
    public VideoDataLayer addYUVLayer(int dataWidth, int dataHeight) {
        // Data size is the YUV frame size; the layer is scaled to the pad size.
        VideoDataLayer yuvLayer = new VideoDataLayer(dataWidth, dataHeight, padWidth, padHeight, null, updateMode);
        if (isOnDrawThread()) {
            yuvLayer.prepare();
            addLayer(yuvLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(yuvLayer);
            }
            yuvLayer.isReady();
        }
        return yuvLayer;
    }

    /**
     * remove layer
     * <p>
     * 此方法, 可以在任何线程执行
     *
     * @param layer 需要删除的Layer.
     */
    @Override
    public void removeLayer(Layer layer) {
        // The layer is flagged at once but is only detached and released on the draw thread during
        // the next pass; null is ignored.
        if (layer != null) {
            layer.markDeletedFromPad();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }
    }

    @Override
    public void removeAllLayer() {
        // Only sets a flag; clearLayers runs on the draw thread at the next pass.
        synchronized (removedLayers) {
            removeAllPending = true;
        }
    }

    /**
     * 判断当前paddraw线程是否已经在执行.
     *
     * @return true表示在执行, false表示没有执行.
     */
    public boolean isRunning() {
        return running;
    }

    private void applyPendingChanges() {
        // remove layers
        synchronized (removedLayers) {
            // A pending remove-all clears the pad and discards queued individual removals, which
            // then are not detached one by one.
            if (removeAllPending) { // remove all list
                clearLayers();
                removedLayers.clear();
                removeAllPending = false;
            }

            if (removedLayers.size() > 0) {
                Layer layer;
                // Walks backwards so removing by index does not shift entries still to be visited.
                for (int i = removedLayers.size() - 1; i >= 0; i--) {
                    layer = (Layer) removedLayers.get(i);
                    detachLayer(layer);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }
        }

        // add layers
        synchronized (pendingLayers) {
            Layer layer;
            if (pendingLayers.size() > 0) {
                // Layers are prepared here on the draw thread, where the GL context is current,
                // and added in the order they were queued.
                for (int i = 0; i < pendingLayers.size(); i++) {
                    layer = (Layer) pendingLayers.get(i);
                    layer.prepare();
                    addLayer(layer);
                }
                pendingLayers.clear();
            }
        }

        // Reorder is applied before back and front moves, so a layer sent to the front this pass
        // ends on top even if also reordered.
        synchronized (layerLock) {
            if (pendingReorder != null) {
                moveLayer(pendingReorder);
                pendingReorder = null;
            }

            if (backLayer != null) {
                sendLayerToBack(backLayer);
                backLayer = null;
            }
            if (frontLayer != null) {
                bringLayerToFront2(frontLayer);
                frontLayer = null;
            }
        }

        synchronized (filterLock) {
            // Applied once and then cleared, so each switch call takes effect on exactly one pass.
            if (filterMode > 0 && filterLayer != null) {
                if (filterMode == 1) {
                    filterLayer.setFilter(filter);
                } else {
                    filterLayer.setFilterList(filterList);
                }
                filterLayer = null;
                filterMode = 0;
                filterList = null;
                filter = null;
            }
        }
    }

    /**
     * 切换filter.
     * <p>
     * 此方法, 可以在任何线程执行
     *
     * @param layer         切换的对象
     * @param lanSongFilter 需要切换到的滤镜. <br>
     */
    public void switchFilterTo(Layer layer, LanSongFilter lanSongFilter) {
        // A null layer leaves any earlier pending switch unchanged.
        synchronized (filterLock) {
            if (layer != null) {
                filterLayer = layer;
                filterMode = 1;
                filter = lanSongFilter;
                filterList = null;
            }
        }
    }

    /**
     * 切换filter链表.
     * <p>
     * 此方法, 可以在任何线程执行
     *
     * @param layer      切换的对象
     * @param filterList the filter list
     */
    public void switchFilterList(Layer layer, ArrayList<LanSongFilter> filterList) {
        synchronized (filterLock) {
            if (layer != null) {
                filterLayer = layer;
                filterMode = 2;
                this.filterList = filterList;
                filter = null;
            }
        }
    }

    /**
     * Runs only on the draw thread at shutdown and releases queued, removed and active layers
     * without taking their locks.
     */
    private void releaseLayers() {
        Layer layer;
        if (pendingLayers.size() > 0) {
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                layer = (Layer) pendingLayers.get(i);
                layer.release();
                pendingLayers.remove(i);
            }
            pendingLayers.clear();
        }
        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                layer = (Layer) removedLayers.get(i);
                layer.release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                layer = layers.get(i);
                layer.release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * Drawing is skipped whenever recording or refresh is paused.
     */
    private boolean hasAvailableLayers() {
        if (isRecordPaused() || isRefreshPaused()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected final void onDraw() {
        Layer layer;
        for (Layer layertemp : layers) {
            layer = layertemp;
            layer.enableTransform();
            layer.drawContent(); //gl
            layer.disableTransform();
        }
    }

    private void drawFrame() {
        if (!isRecordPaused()) {
            Layer layer;

            for (Layer layertemp : layers) {
                layer = layertemp;
                // Every layer receives the same timestamp before the progress callbacks run.
                layer.setCurrentTimeUs(presentationTimeUs);
            }
            notifyThreadProgress(presentationTimeUs);
            notifyProgress(presentationTimeUs);

            // When this check fails, error -105 is reported and the frame is neither drawn nor
            // encoded.
            if (!LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 6)) {
                notifyError(-105);
                return;
            }

            synchronized (this) {
                if (null != encoder) {
                    for (Layer layertemp : layers) {
                        layer = layertemp;
                        layer.applyAnimations();
                        layer.drawContent();
                    }
                }
            }

            LayerShader.shutdown();

            // The same timestamp goes to the encoder and to the out-frame render, keeping both
            // outputs aligned.
            long pts = presentationTimeUs;
            if (encoder != null) {
                encoder.encodeFrame(pts);
            }
            renderOutFrame(pts);
        } else {
            LSOLog.e("all frames is not available. or check pts is error.");
        }
    }
}
