/*
 * Runs a drawing pad on its own render thread, which sets up one EGL context, an optional window
 * surface for display and an optional hardware encoder surface, then loops on an Android Looper
 * while other threads post layer changes through the RenderHandler. Frames are produced by
 * encodeFrame: it gathers layer content according to the update mode, derives a timestamp, draws
 * to the display surface and, when recording is allowed, draws again to the encoder surface.
 * startDrawPad, releaseDrawPad and segmentStop block on a shared lock for up to 500 ms until the
 * render thread signals. Encoding needs segmentStart to have set an output path and a positive
 * encoder size, bitrate and frame rate; each segment gets its own file and its own timestamps
 * starting from zero.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;

/**
 * 用于DrawPad 的Runnable类;
 */

public class DrawPadViewRunnable2 extends DrawPad implements Runnable {

    /**
     * Monitor shared by waitForSignal and notifySignal; the render thread notifies it when setup
     * fails or ends, when an encoder stops, at the end of teardown and after a run failure.
     */
    private final Object lock = new Object();
    /**
     * Created on the render thread inside run and null until then, so most add and remove methods
     * refuse to act before the pad runs.
     */
    RenderHandler handler;
    /**
     * Set true only after run finishes setup, and false when the looper exits or releaseDrawPad
     * returns.
     */
    boolean running = false;
    private Thread renderThread;

    private Timer frameTimer = null;
    private Surface displaySurface = null;        // SurfaceHolder to render to

    private EglCore eglCore;
    private EglWindowSurface displayOutput;    // SurfaceHolder output

    private volatile boolean frameSignal = false;
    /**
     * Value returned by startDrawPad: false if the display surface failed to set up, true once
     * setup completes, and still false if the 500 ms wait ends before setup does.
     */
    private boolean ready = false;


    private VideoEncoder2 encoder = null;
    private EglWindowSurface encoderOutput = null;
    private String outputPath = null;
    private int encodeWidth;
    private int encodeHeight;
    private int encodeBitrate;
    private int encodeFrameRate;

    /**
     * Wall-clock milliseconds taken when the clock branch of encodeFrame last used runTime as its
     * base; 0 means not yet taken.
     */
    private long lastSystemTime = 0;
    private boolean useMainVideoPts = false;
    /**
     * Timer period in milliseconds for AUTO_FLUSH; run replaces it with 1000 / updateFps when a
     * rate is set.
     */
    private long frameIntervalMs = 40;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    private int updateFps = 0;

    /**
     * Both are in microseconds (wall-clock milliseconds times 1000); encodeFrame subtracts
     * pausedDuration from the clock-derived run time.
     */
    private long pauseStartTime = 0;
    private long pausedDuration = 0;

    private boolean mainVideoLayerAdded = false;
    /**
     * Frames counted in the current segment when timing by frame rate; reset each time an encoder
     * starts.
     */
    private long frameCount5 = 0;
    /**
     * Encoder timestamps in nanoseconds; lastEncodeTimestamp starts at -1 so a first frame at 0
     * passes the strictly increasing check.
     */
    private long encodeTimestamp = 0;
    private long lastEncodeTimestamp = -1;
    /**
     * Main video time in the unit of encoder timestamps; encodeFrame divides it by 1000 for the
     * run time and subtracts mainVideoStartPts, captured when an encoder starts, for the encoder
     * timestamp.
     */
    long mainVideoPts = 0;
    private long mainVideoStartPts = -1;


    /**
     * Created with each encoder and given the stored speed; it maps raw encode timestamps to the
     * ones written, and only a positive result is submitted.
     */
    private SpeedController timestampAdjuster;
    private float speed = 1.0f;

    /**
     * Starts with an empty layer list; nothing renders until startDrawPad launches the render
     * thread.
     */
    public DrawPadViewRunnable2(Context context, int width, int height) {
        super(context, width, height);
        layerList = new ArrayList<Layer>();
    }


    /**
     * Lets the add and remove methods act directly when already on the render thread instead of
     * posting to the handler.
     */
    private boolean isRenderThread() {
        if (Thread.currentThread() == renderThread) {
            return true;
        }
        return false;
    }

    /**
     * Must be set before startDrawPad: run reads it once to build the display output, and without
     * it the preview stays paused.
     */
    public void setDisplaySurface(Surface displaySurface) {
        this.displaySurface = displaySurface;
    }

    /**
     * 设置硬编码编码器的参数<br>
     * 注意:宽高会对齐到16的倍数 <br>
     * <p>
     */
    public void setEncoderEnable(int w, int h, int bitrate, int frameRate) {
        // Values are only stored here; startEncoder builds the encoder later, and any non-positive
        // value keeps canStartEncoder false.
        this.encodeWidth = w;
        this.encodeHeight = h;
        this.encodeBitrate = bitrate;
        this.encodeFrameRate = frameRate;

        encodeWidth = TimeUtil.alignTo16(encodeWidth);
        encodeHeight = TimeUtil.alignTo16(encodeHeight);

    }

    /**
     * 判断编码器的尺寸是否正确, 码率,帧率是否正确;
     *
     * @return
     */
    private boolean canStartEncoder() {
        // encodeFrame checks this every frame, so pausing recording stops encoding without tearing
        // the encoder down.
        if (encodeWidth > 0 && encodeHeight > 0 && encodeBitrate > 0 && encodeFrameRate > 0
                && outputPath != null) {
            if (isRecordPaused()) {
                return false;

            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 强制设定输出帧的pts<br>
     * 使用主视频的时间戳作为录制视频的时间戳<br>
     */
    public void setUseMainVideoPts(boolean use) {

        // Only logs when the pad is running; the value still changes.
        if(running){
            LSOLog.e("set use main Video pts ERROR!!!, DrawPad is using...");
        }
        useMainVideoPts = use;
    }


    /**
     * 在录制的过程中动态修改录制视频的变速参数;
     *
     * @param v 速度
     */
    public void adjustEncodeSpeed(float v) {
        // The speed is also kept so that the adjuster built for the next segment starts with it.
        if (timestampAdjuster!=null){
            timestampAdjuster.setSpeed(v);
        }
        this.speed=v;
    }


    /**
     * 实现Runnable接口的, 启动一个线程。<br>
     *
     * @return
     */
    @Override
    public boolean startDrawPad() {

        // A call while already running starts no second thread and just returns the current ready
        // value.
        if (running == false) {
            setOutFrameEnabled(true);
            new Thread(this).start();
            waitForSignal();
        }
        return ready;
    }


    /**
     * 启动DrawPad
     *
     * @param refreshPaused true表示drawPad设置为暂停;false表示drawPad启动;
     */
    public boolean startDrawPad(boolean refreshPaused) {
        setRefreshPaused(refreshPaused);
        return startDrawPad();
    }

    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    @Override
    public void release() {
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // Recording and refresh are paused before message 3 is posted, then the caller waits up to
        // 500 ms; the flags are cleared even when the pad wasn't running.
        if (running) {
            setOutFrameEnabled(false);
            pauseRecordDrawPad();
            pauseRefreshDrawPad();
            handler.sendMessage(handler.obtainMessage(3));
            waitForSignal();
        }
        padActive = false;
        running = false;
    }

    /**
     * true表示drawPad正在运行;<br>
     *
     * @return
     */
    public boolean isRunning() {
        return running;
    }


    /**
     * lock.wait returns on a notify or after 500 ms, and an interrupt is only logged, so callers
     * continue either way.
     */
    private void waitForSignal() {
        frameSignal = false;
        synchronized (lock) {
            try {
                lock.wait(500); // 最多等待500毫秒
            } catch (InterruptedException exception) {
                LSOLog.e("wait time out:" + exception.toString());
            }
        }
    }

    /**
     * Wakes one thread blocked in waitForSignal.
     */
    private void notifySignal() {
        synchronized (lock) {
            frameSignal = true;
            lock.notify();
        }
    }

    /**
     * 内部函数，释放所有的图层
     */
    private void releaseLayers() {
        // Walks from the end so removing by index never shifts an entry not yet visited; each
        // layer is released before it is removed.
        synchronized (this) {
            for (int i = (layerList.size() - 1); i >= 0; i--) {
                layerList.get(i).release();
                layerList.remove(i);
            }
            layerList.clear();
        }
    }

    /**
     * encodeFrame calls this before the display pass, and before the encoder pass only when the
     * preview is paused, since otherwise the display pass has already done it.
     */
    private void prepareLayers() {
        synchronized (this) {
            for (Layer layer : layerList) {
                layer.prepareDraw();
            }
        }
    }

    @Override
    protected final void drawAllLayers() {
        // Unlike setLayersActive this runs draw, endDraw and afterDraw on each layer and takes no
        // lock.
        for (Layer layer : layerList) {
            layer.draw();
            layer.endDraw();
            layer.afterDraw();
        }
    }

    /**
     * Draws every layer to the current surface, using the encoder variant when encoding is true
     * and the display variant otherwise, each followed by endDraw.
     */
    private void setLayersActive(boolean encoding) {
        synchronized (this) {
            for (Layer layer : layerList) {
                if (encoding) {
                    layer.drawForEncoder();
                } else {
                    layer.drawForDisplay();
                }
                layer.endDraw();
            }
        }
    }

    final boolean startEncoder() {

        // Acts only when no encoder exists and canStartEncoder holds; a configuration failure
        // reports 1201 and leaves encoder null so a later frame can try again.
        if (canStartEncoder() && encoder == null) {
            encoder = new VideoEncoder2();
            timestampAdjuster=new SpeedController();
            try {
                encoder.configureVideo(encodeWidth, encodeHeight, encodeBitrate, encodeFrameRate, outputPath);
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(1201);
                encoder = null;
                return false;
            }
            // The EGL surface wraps the encoder's input surface, so drawing to it and swapping
            // buffers feeds frames to the encoder.
            encoderOutput = new EglWindowSurface(eglCore, encoder.getInputSurface());
            if (encoderOutput.setup()) {
                // Clears the record pause and resets the per-segment counters; mainVideoStartPts
                // takes the current main video time so this segment's main-video timestamps start
                // at zero.
                setRecordPaused(false);
                frameCount5 = 0;
                mainVideoStartPts = mainVideoPts;
                encodeTimestamp = 0;
                lastEncodeTimestamp = -1;

                timestampAdjuster.reset();
                timestampAdjuster.setSpeed(speed);

                try {
                    encoder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(1201);
                    // Clears encoder and encoderOutput so later frames skip encoding and a later
                    // call can retry.
                    encoderOutput.release();
                    encoderOutput = null;
                    try {
                        encoder.release();
                    } catch (Exception releaseError) {
                        releaseError.printStackTrace();
                    }
                    encoder = null;
                    return false;
                }
                return true;

            } else {
                encoderOutput = null;
                notifyError(1201);
                return false;
            }
        } else {
            LSOLog.e("yuvEncoder startPreview is error, may be param error or yuvEncoder is not null:");
            return false;
        }
    }

    /**
     * The stream is ended before the encoder is released; an exception in either step is only
     * printed, and the EGL surface is released regardless. The signal wakes any caller in
     * waitForSignal, and the record pause keeps canStartEncoder false until recording resumes.
     */
    final void stopEncoder() {
        try {
            if (encoder != null) {
                encoder.signalEndOfStream(-1L);
                encoder.release();
                encoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encoderOutput != null) {
            encoderOutput.release();
            encoderOutput = null;
        }
        notifySignal();
        setRecordPaused(true);
    }

    private boolean renderLayers() {

        synchronized (this) {
            if (layerList.isEmpty()) {
                LSOLog.w("no layer in drawpad...");
            }
        }
        // Layers flagged removed are dropped before polling, so they take no part in the
        // ALL_VIDEO_READY check.
        removeFinishedLayers();
        synchronized (this) {
            // ALL_VIDEO_READY: if any layer reports no new frame, no layer is updated and the
            // frame is skipped. AUTO_FLUSH updates every layer whether or not it polled a frame.
            // Any other mode renders nothing. The nested locks on this are reentrant.
            if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                // 所有图层都要有数据
                synchronized (this) {
                    for (Layer layer : layerList) {
                        if (!layer.pollFrame()) {
                            return false;
                        }
                    }
                }
                // 更新内容并绘制图层
                synchronized (this) {
                    for (Layer layer : layerList) {
                        layer.updateContent();
                    }
                }
                return true;

            } else if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                // 更新内容并绘制图层
                synchronized (this) {
                    for (Layer layer : layerList) {
                        layer.pollFrame();
                        layer.updateContent();
                    }
                }
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * 实现Runnable的函数;<br>
     */
    @Override
    public void run() {
        try {
            // Stored first so that isRenderThread is true for any call made on this thread.
            renderThread = Thread.currentThread();
            if (checkPadSize) {
                encodeHeight = TimeUtil.alignTo16(encodeHeight);
                encodeWidth = TimeUtil.alignTo16(encodeWidth);
            }

            // One EGL context serves both the display and encoder surfaces; makeCurrent switches
            // between them each frame.
            eglCore = new EglCore(1);

            // Without a display surface the pad can still run for encoding alone; a failed display
            // setup releases the context, wakes the waiting starter and ends the thread with ready
            // false and running never set.
            if (displaySurface != null) {
                displayOutput = new EglWindowSurface(eglCore, displaySurface);
                ready = displayOutput.setup();
                if (ready == false) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    notifySignal();
                    return;
                }
            }

            // Starts an encoder here only if segmentStart already set an output path; otherwise
            // encodeFrame starts it later.
            if (canStartEncoder()) {
                // 判断编码器是不是需要启用；
                startEncoder();
            }

            // Looper.prepare gives this thread a message queue before the handler is built; loop()
            // below keeps dispatching messages until the looper quits, and all teardown after it
            // runs only then.
            Looper.prepare();
            handler = new RenderHandler(this, this);
            frameCount5 = 0;

            // For AUTO_FLUSH with a rate, a Timer drives frames: 25 fps gives 1000 / 25 = 40 ms,
            // and 30 fps gives 33 ms because of integer division.
            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH && updateFps != 0) {
                frameIntervalMs = 1000 / updateFps;
                frameTimer = new Timer();
                frameTimer.schedule(new FlushTask(this), 0, frameIntervalMs);
            }

            // The display surface takes precedence for the first current context and viewport;
            // with neither surface nothing is made current here.
            if (displayOutput != null) {
                displayOutput.makeCurrent();
                GlViewport.setViewport(padWidth, padHeight);
            } else if (encoderOutput != null) {
                encoderOutput.makeCurrent();
                GlViewport.setViewport(encodeWidth, encodeHeight);
            }
            // A missing output is marked paused so encodeFrame skips that pass.
            if (displayOutput == null) {
                setPreviewPaused();
            }

            if (encoderOutput == null) {
                setRecordPaused(true);
            }
            // ready and running are set before notifySignal so the woken startDrawPad sees them.
            ready = true;
            GlViewport.clear();
            running = true;
            notifySignal();

            LayerShader.init();
            Looper.loop();
            running = false;
            LayerShader.shutdown();


            // Teardown order: stop the timer so no more flush tasks arrive, finish and release the
            // encoder, release layers while the EGL context still exists, then the display
            // surface, then the context.
            if (frameTimer != null) {
                frameTimer.cancel();
                frameTimer = null;
            }
            frameCount5 = 0;

            // Release all remaining GL resources
            if (encoder != null) {
                try {
                    encoder.signalEndOfStream(-1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                encoder.release();
                encoder = null;
            }

            releaseLayers();
            if (displayOutput != null) {
                displayOutput.release();
                displayOutput = null;
            }


            // encoder is already null here, so stopEncoder only releases the encoder surface,
            // signals waiters and pauses recording.
            stopEncoder();
            // Calls DrawPad.release directly, because this class's own release override would go
            // back into releaseDrawPad.
            releaseSuper();
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            displaySurface = null;
            setRecordPaused(true);
            notifySignal();

            notifyRecordFinished();


        }catch (Exception e){
            // An exception anywhere in setup, loop or teardown still wakes a waiting caller and
            // reports 1200.
            this.notifySignal();
            e.printStackTrace();
            LSOLog.e("DrawPadViewRunnable2 run body error",e);
            notifyError(1200);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (running) {
            Looper.myLooper().quit();
            running = false;
        }
        running = false;
    }


    /**
     * 设置更新方式，分为全手动或者自动。自动刷新时不使用主视频的pts
     *
     * @param mode
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // updateFps is read only when run starts, so changing it afterwards doesn't retime the
        // timer. Choosing AUTO_FLUSH switches timing back to the clock, though a later
        // addMainVideoLayer turns main-video timing on again.
        synchronized (this) {
            updateMode = mode;
            updateFps = fps;
            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                useMainVideoPts = false;
            }
        }
    }

    /**
     * 将图层显示到前排
     *
     */
    public void bringLayerToFront(Layer layer) {
        // Does nothing before run has created the handler; bringLayerToBack behaves the same way.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(15, layer));
        }
    }

    /**
     * 将图层显示到后排
     *
     */
    public void bringLayerToBack(Layer layer) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(16, layer));
        }
    }

    /**
     * 改变图层的层次位置<br>
     * 使用handler传递到渲染线程处理.
     *
     * @param layer      要改变层次的图层
     * @param layerIndex 图层将要放到那个层 ,从0开始;
     */
    public void changeLayerLayPosition(Layer layer, int layerIndex) {
        // Ignored silently when the handler or the layer is null; swapTwoLayerPosition does the
        // same.
        if (handler != null && layer != null) {
            LayerOperation operation = new LayerOperation(layer, layerIndex);
            handler.postLayerOperation(operation);
        }
    }

    /**
     * 交换2个图层的层次位置<br>
     * 使用handler传递到渲染线程处理.
     *
     * @param srcLayer 图层1
     * @param dstLayer 图层2
     */
    public void swapTwoLayerPosition(Layer srcLayer, Layer dstLayer) {
        if (handler != null && srcLayer != null && dstLayer != null) {
            LayerOperation operation = new LayerOperation(srcLayer, dstLayer);
            handler.postLayerOperation(operation);

        }
    }


    /**
     * 开启一个段录制,您可以多次调用该函数,一个drawPad录制出来多个段;
     * <br>
     * 段落和段落之间的时间戳是独立计算的
     */
    public void segmentStart() {
        // The new path is what startEncoder writes to and what segmentStop returns. Recording
        // resumes and message 18 is posted only when neither an encoder nor its surface exists;
        // handler is used without a null check, so the pad must already be running.
        outputPath = FileUtil.newFilePath();
        if (encoder == null && encoderOutput == null) {
            // yuvEncoder为空,表示之前没有录制
            resumeRecordDrawPad();
            // 必须去设置暂停为false,才能录制
            handler.sendMessage(handler.obtainMessage(18));
        }
    }

    /**
     * 停止一个段录制.<br>
     * <br>
     * 在调用segmentStart后可以调用该函数，让视频段落真正完成.可以多次调用,生成多个段视频;
     *
     * @return 返回录制好的文件路径
     */
    public String segmentStop() {
        // Only an active encoder yields a path; recording is paused first so encodeFrame stops
        // feeding it, then the caller waits up to 500 ms for the signal before returning.
        if (encoder != null && encoderOutput != null) {
            // yuvEncoder不为空,表示需要停止当前的录制
            pauseRecordDrawPad();
            handler.sendMessage(handler.obtainMessage(19));
            waitForSignal();
            return outputPath;
        } else {
            return null;
        }
    }


    @Override
    public void pauseRefreshDrawPad() {
        super.pauseRefreshDrawPad();
        if (running) {
            // Microseconds, to match pausedDuration and the clock-based run time.
            pauseStartTime = System.currentTimeMillis() * 1000;
        }
    }

    @Override
    public void resumeRefreshDrawPad() {
        super.resumeRefreshDrawPad();
        // Adds the length of the pause: pausing for 2 s adds 2,000,000 to pausedDuration, which
        // encodeFrame subtracts from the clock time.
        if (pauseStartTime > 0) {
            long currentTime = System.currentTimeMillis() * 1000;
            long offsetTime = currentTime - pauseStartTime;
            pausedDuration += offsetTime;
        }
    }

    /**
     * 添加主视频图层, 录制时使用主视频的时间戳.
     *
     * @param width      要添加视频的宽度
     * @param height
     * @param videoFilter 特效
     */
    public VideoLayer addMainVideoLayer(int width, int height, LanSongFilter videoFilter) {

        // Allowed once per pad and only while running; the same log line is written whichever
        // condition fails.
        if (width <= 0 || height <= 0 || running == false || mainVideoLayerAdded == true) {
            LSOLog.e("video width or height  is zero .add Video AeLayer Error");
            return null;
        }

        VideoLayer videoLayer = new VideoLayer(context, handler, null,
                width, height, padWidth, padHeight, videoFilter, updateMode);

        videoLayer.enableTimestamp();

        // On the render thread the layer is prepared and added at once; otherwise the add is
        // posted, and onAdded below runs right away in either case. Setting useMainVideoPts
        // afterwards switches encodeFrame to main-video timing.
        if (isRenderThread()) {
            addLayerNow(videoLayer);
        } else {
            handler.postAddLayer(videoLayer);
        }
        videoLayer.onAdded();
        useMainVideoPts = true;
        mainVideoLayerAdded = true;
        return videoLayer;
    }

    /**
     * 添加两个视频的图层<br>
     *
     * @param width      要添加视频的宽度
     * @param height
     */
    public TwoVideoLayer addTwoVideoLayer(int width, int height) {

        if (width <= 0 || height <= 0 || running == false) {
            LSOLog.e("video width or height  is zero .add Video AeLayer Error");
            return null;
        }

        TwoVideoLayer twoVideoLayer = new TwoVideoLayer(context, handler, null, null,
                width, height, padWidth, padHeight, updateMode);

        if (isRenderThread()) {
            addLayerNow(twoVideoLayer);
        } else {
            handler.postAddLayer(twoVideoLayer);
        }
        twoVideoLayer.onAdded();

        return twoVideoLayer;
    }


    /**
     * 添加视频类型的图层<br>
     *
     * @param width  要添加视频的宽度
     * @param height
     * @param filter 特效
     */
    public VideoLayer addVideoLayer(int width, int height, LanSongFilter filter) {

        if (width <= 0 || height <= 0 || running == false) {
            LSOLog.e("video width or height  is zero .add Video AeLayer Error");
            return null;
        }

        VideoLayer videoLayer = new VideoLayer(context, handler, null,
                width, height, padWidth, padHeight, filter, updateMode);

        if (isRenderThread()) {
            addLayerNow(videoLayer);
        } else {
            handler.postAddLayer(videoLayer);
        }
        videoLayer.onAdded();

        return videoLayer;
    }

    /**
     * 添加自定义的图层。
     *
     * @param layer
     */
    public boolean addCustemLayer(Layer layer) {

        // Takes any Layer and reports failure as false rather than null.
        if (handler == null || running == false) {
            return false;
        }

        if (isRenderThread()) {
            addLayerNow(layer);
        } else {
            handler.postAddLayer(layer);
        }

        layer.onAdded();
        return true;
    }

    /**
     * 添加图片图层<br>
     *
     * @param bitmap
     * @param filter 特效
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add BitmapLayer error!");
            return null;
        }

        BitmapLayer bitmapLayer = new BitmapLayer(bitmap, padWidth, padHeight, filter,updateMode);

        if (isRenderThread()) {
            addLayerNow(bitmapLayer);
        } else {
            handler.postAddLayer(bitmapLayer);
        }
        bitmapLayer.onAdded();

        return bitmapLayer;
    }

    /**
     * 添加一个纹理图层。<br>
     * <p>
     *
     * @param textureID
     * @param w      纹理宽度
     * @param h      纹理高度
     * @param effect 特效
     */
    public TextureLayer addTextureLayer(int textureID, int w, int h, LanSongFilter effect) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add BitmapLayer error!");
            return null;
        }

        TextureLayer textureLayer = new TextureLayer(textureID, w, h,
                padWidth, padHeight, effect,updateMode);


        if (isRenderThread()) {
            addLayerNow(textureLayer);
        } else {
            handler.postAddLayer(textureLayer);
        }
        textureLayer.onAdded();

        return textureLayer;
    }

    /**
     * 添加数据图层<br>
     */
    @Override
    public DataLayer addDataLayer(int w, int h) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add DataLayer error!");
            return null;
        }
        DataLayer dataLayer = new DataLayer(w, h, padWidth, padHeight, null,updateMode);

        if (isRenderThread()) {
            addLayerNow(dataLayer);
        } else {
            handler.postAddLayer(dataLayer);
        }
        dataLayer.onAdded();

        return dataLayer;
    }

    /**
     * 添加gif到layer<br>
     *
     * @return 返回该图层;
     */
    public GifLayer addGifLayer(String absoluteSrcPath) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add gifPath error!");
            return null;
        }
        GifLayer gifLayer = new GifLayer(absoluteSrcPath, padWidth, padHeight);

        if (isRenderThread()) {
            addLayerNow(gifLayer);
        } else {
            handler.postAddLayer(gifLayer);
        }
        gifLayer.onAdded();

        return gifLayer;
    }

    /**
     * 添加gif到layer<br>
     *
     * @param resId gif资源id
     * @return 返回该图层;
     */
    public GifLayer addGifLayer(int resId) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add gifPath error!");
            return null;
        }

        GifLayer gifLayer = new GifLayer(context, resId, padWidth, padHeight);

        if (isRenderThread()) {
            addLayerNow(gifLayer);
        } else {
            handler.postAddLayer(gifLayer);
        }
        gifLayer.onAdded();

        return gifLayer;
    }

    /**
     * 添加透明MV图层到DrawPad里面<br>
     */
    public MVLayer addMVLayer(String colorPartFilePath, String aFilePath) {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add MVLayer error!");
            return null;
        }

        // Any exception from building the data source or the layer is printed and turned into a
        // null return.
        try {
            MVLayer mvLayer = new MVLayer(new MvDataSource(colorPartFilePath, aFilePath),
                    padWidth, padHeight,updateMode);

            if (isRenderThread()) {
                addLayerNow(mvLayer);
            } else {
                handler.postAddLayer(mvLayer);
            }
            mvLayer.onAdded();
            return mvLayer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        LSOLog.e("DrawPad is not running . add MVLayer error!");
        return null;
    }


    /**
     * UI上一个View <br>
     *
     * @return 返回添加好的ViewLayer
     */
    public ViewLayer addViewLayer() {
        if (handler == null || running == false) {
            LSOLog.e("DrawPad is not running . add ViewLayer error!");
            return null;
        }
        ViewLayer viewLayer = new ViewLayer(padWidth, padHeight, null,updateMode);

        if (isRenderThread()) {
            addLayerNow(viewLayer);
        } else {
            handler.postAddLayer(viewLayer);
        }
        viewLayer.onAdded();


        return viewLayer;
    }


    /**
     * 添加画板到图层
     *
     * @return
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        if (handler == null || running == false) {
            return null;
        }
        CanvasLayer canvasLayer = new CanvasLayer(padWidth, padHeight, null,updateMode);
        if (isRenderThread()) {
            addLayerNow(canvasLayer);
        } else {
            handler.postAddLayer(canvasLayer);
        }
        canvasLayer.onAdded();

        return canvasLayer;

    }

    /**
     * 移除图层.释放图层的资源。<br>
     *
     * @param layer 要删除的图层
     */
    @Override
    public void removeLayer(Layer layer) {

        if (handler == null || running == false) {
            LSOLog.w("DrawPad is not running . remove layer failed!");
            return;
        }
        // The layer is flagged first, then removed at once on the render thread or through message
        // 11 otherwise.
        layer.markRemoving();
        if (isRenderThread()) {
            removeLayerNow(layer);
        } else {
            handler.sendMessage(handler.obtainMessage(11, layer));
        }
    }

    /**
     * 删除DrawPad中所有的图层.
     */
    @Override
    public void removeAllLayer() {
        if (handler == null || running == false) {
            LSOLog.w("DrawPad is not running . remove layer failed!");
            return;
        }

        if (isRenderThread()) {
            clearLayers();
        } else {
            handler.sendMessage(handler.obtainMessage(21));
        }
    }

    public RenderHandler getHandler() {
        return handler;
    }


    /**
     * Used by the add methods when already on the render thread; prepare runs before the layer
     * joins the list.
     */
    final void addLayerNow(Layer layer) {
        if (layer != null) {
            layer.prepare();
            addLayer(layer);
        }
    }

    /**
     * Renders a frame right away, so the output reflects the removal without waiting for the next
     * scheduled frame.
     */
    final void removeLayerNow(Layer layer) {
        if (layer != null) {
            detachLayer(layer);
            layer.release();
            refreshEncode();
        }
    }

    /**
     * True when any layer is flagged removed; encodeFrame uses it to retry a skipped frame after
     * dropping such layers.
     */
    private boolean hasReadyLayer() {

        if (layerList.isEmpty()) {
            return false;
        }
        boolean isReady = false;
        for (Layer layer : layerList) {
            if (layer.isRemoved()) {
                isReady = true;
                break;
            }
        }
        return isReady;
    }

    /**
     * Restarts the scan after each removal, because removing from the list inside a for-each would
     * make the iterator throw ConcurrentModificationException; the loop ends after a pass with no
     * removal.
     */
    private void removeFinishedLayers() {

        boolean ok = false;
        do {
            ok = false;
            if (layerList.isEmpty()) {
                break;
            }

            for (Layer layer : layerList) {
                if (layer.isRemoved()) {
                    layerList.remove(layer);
                    layer.release();
                    ok = true;
                    break;
                }
            }
        } while (ok == true);

    }

    /**
     * 内部函数，编码帧图像
     */
    private void encodeFrame() {
        // updateLayers, runTime and runTimeReset come from DrawPad; a frame is drawn only when
        // renderLayers accepts it for the current update mode.
        updateLayers();
        if (renderLayers()) {

            removeFinishedLayers();
            // 刷新当前运行时间
            long now;
            // Time in microseconds. With main-video timing it is mainVideoPts / 1000. Otherwise
            // the first frame, or one after runTimeReset, takes runTime and records the wall
            // clock; later frames add elapsed wall time: 2000 ms since then, runTime 0 and 500,000
            // paused give 2,000,000 + 0 - 500,000 = 1,500,000.
            if (useMainVideoPts) {
                now = mainVideoPts / 1000;
            } else if ((lastSystemTime == 0) || runTimeReset) {
                now = runTime;
                lastSystemTime = System.currentTimeMillis();
                runTimeReset = false;
            } else {
                long system = System.currentTimeMillis();
                now = (system - lastSystemTime) * 1000 + runTime - pausedDuration;
            }

            notifyRunTime(now);
            notifyThreadProgress(now);

            // 刷新显示的内容，不管有没有绑定显示窗口
            for (Layer layer : layerList) {
                layer.onTimeUpdate(now);
            }
            // 显示输出
            if (!isPreviewPaused() && (displayOutput != null)) {
                displayOutput.makeCurrent();
                GlViewport.setViewport(padWidth, padHeight);
                GlViewport.clear();
                if (LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 2)) {
                    prepareLayers();
                    setLayersActive(false);
                    LayerShader.flushLayers();
                    renderOutFrame(now);//这里通知输出帧
                    if (isSnapShotPending()) {
                        captureSnapShot();
                    }
                    displayOutput.setPresentationTime(now * 1000);
                    displayOutput.swapBuffers(); // 交换到屏幕上
                } else {
                    notifyError(1204);
                }
            }

            // 编码输出
            if (canStartEncoder()) {

                // The encoder starts lazily on the first frame after segmentStart or a recording
                // resume.
                if (encoderOutput == null) {
                    startEncoder();
                }

                if (encoderOutput != null) {
                    // Frame-rate timing: at 25 fps the fourth frame (count 3) gets 3 * 1,000,000 /
                    // 25 = 120,000 us, times 1000 = 120,000,000 ns. Main-video timing uses the
                    // offset from the segment start instead.
                    if (useMainVideoPts) {
                        encodeTimestamp = mainVideoPts - mainVideoStartPts;
                    } else {
                        encodeTimestamp = (encodeFrameRate <= 0) ?
                                frameCount5 * 1000000 / 25 :
                                frameCount5 * 1000000 / encodeFrameRate;

                        encodeTimestamp = encodeTimestamp * 1000;
                        frameCount5++;
                    }

                    // A frame whose timestamp doesn't advance, such as a main video time unchanged
                    // since the last frame, is logged and dropped.
                    if (encodeTimestamp > lastEncodeTimestamp) {
                        encoderOutput.makeCurrent();
                        GlViewport.setViewport(encodeWidth, encodeHeight);
                        if (LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 2)) {
                            // The display pass didn't run, so layers are prepared here instead.
                            if (isPreviewPaused()) {
                                prepareLayers();
                            }
                            setLayersActive(true);
                            LayerShader.flushLayers();
                            // Pending encoded output is drained before the new frame is submitted.
                            encoder.drainOutput();

                            lastEncodeTimestamp = encodeTimestamp;

                            long timeStamp = encodeTimestamp;

                            if (timestampAdjuster != null) {
                                timeStamp = timestampAdjuster.adjustTimestamp(encodeTimestamp);
                            }

                            if (timeStamp > 0) {
                                encoderOutput.setPresentationTime(timeStamp); // 设置编码帧的时间戳
                                encoderOutput.swapBuffers(); // 交换到编码器
                                notifyProgress(timeStamp/1000);
                            }
                        } else {
                            notifyError(1204);
                        }
                    } else {
                        LSOLog.e("encode error; drop this frame!! "
                                + "current TimeStamp (NS):" + encodeTimestamp
                                + " last :" + lastEncodeTimestamp);
                    }
                }
            }
        } else {
            // When no frame was drawn, dropping flagged layers and retrying lets the remaining
            // layers render; once the flagged layers are gone the retry's own check finds none and
            // stops. The encoder is drained either way so pending output keeps moving.
            if (hasReadyLayer()) {
                removeFinishedLayers();
                encodeFrame();
            }
            if (canStartEncoder() && encoderOutput != null) {
                encoder.drainOutput();
            }
        }
    }

    /**
     * 刷新画面<br>
     * 立即渲染一帧, 并移除已结束的图层
     */
    final void refreshEncode() {
        // Draws one frame on demand; the trailing removal drops layers flagged during that frame.
        encodeFrame();
        removeFinishedLayers();
    }

    /**
     * Quits the looper of the calling thread, so it must be called on the render thread for run to
     * leave Looper.loop and tear down.
     */
    static void quitLooper() {
        Looper.myLooper().quit();
    }

    static void moveLayerToFrontNow(DrawPadViewRunnable2 runnable, Layer layer) {
        if (layer != null) {
            runnable.moveLayerToFront(layer);
        }
    }

    static void moveLayerToBackNow(DrawPadViewRunnable2 runnable, Layer layer) {
        if (layer != null) {
            runnable.moveLayerToBack(layer);
        }
    }

    private void releaseSuper() {
        super.release();
    }

}
