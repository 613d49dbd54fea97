/*
 * Draws a list of layers on its own render thread and can send each frame to a preview window, a
 * hardware video encoder, or both. startDrawPad starts the thread and waits on frameLock while
 * run() sets up the EGL core, the optional preview surface and, when recording is enabled and not
 * paused, the encoder. Calls made from other threads to add, remove or reorder layers are posted
 * to the DrawPadHandler that run() creates; calls already on the render thread change the layer
 * list directly. For each frame, drawAndEncodeFrame works out a running time and passes it to
 * every layer, then draws the layers to the preview surface and again to the encoder surface. The
 * encoder timestamp comes from a frame counter, the mic or PCM audio clock, or an override value.
 * Release posts message 3 and waits; once Looper.loop() returns, run() shuts down the audio,
 * encoder, layers and EGL, in that order.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;

/**
 * 创建一个DrawPad画板,用于在编码器的输入Surface上,或者view的显示surface上画图像。<br>
 * 它提供一个Android Canvas 的画板，通过创建一个CanvasLayer，你可以在上面画任意你想画的东西。
 */
public class DrawPadViewRunnable extends DrawPad implements Runnable {
    /**
     * Created in run() from displaySurface and left null when no display surface was set; run()
     * then marks the preview as paused.
     */
    private EglWindowSurface previewSurface;// 预览的Surface

    /**
     * Created by startEncoder and set back to null by stopEncoder and by the teardown in run().
     * segmentStart and segmentStop check this field together with encoderSurface to tell whether a
     * segment is recording.
     */
    private MediaEncoder encoder = null;// 硬编对象。
    private boolean recordMic = false;// 是否录制mic
    private EglWindowSurface encoderSurface = null;// 硬编的输入Surface
    /**
     * Created only in startEncoder when recordMic is set. Its frame count and last frame time give
     * the video timestamps while the mic is recording.
     */
    private MicLine micLine = null;

    /**
     * External PCM source. setRecordMic and setRecordExtraPcm keep it and mic recording from being
     * active at the same time.
     */
    private AudioLine audioLine = null;
    /**
     * Set from audioLine.stop() when recording stops. segmentStop muxes this file into the video
     * only when it is non-null.
     */
    private String audioRecordPath;
    private EglCore eglCore;

    /**
     * Created on the render thread after Looper.prepare(), so it stays null until run() gets that
     * far; every add and remove path checks it first.
     */
    DrawPadHandler handler;

    /**
     * Incremented by nextPtsUs. Reset to zero when the encoder starts and when the thread starts
     * and ends, so timestamps count from the current segment.
     */
    private long frameCount = 0;// 在非精确模式下用来计算下一帧的PTS的数据。
    /**
     * Set true only after setup has finished and just before Looper.loop(). Every layer-adding
     * method that checks this flag rejects calls until then.
     */
    boolean running = false;
    /**
     * Value returned by startDrawPad. It is false if the preview surface could not be created.
     */
    private boolean started = false;
    private Thread drawThread;// 工作线程
    private String encodePath = null;// 硬编码时的path
    private int encodeWidth;
    private int encodeHeight;
    private int encodeBitrate;
    private int encodeFrameRate;
    private boolean encodeEnabled;
    private long lastWallTimeMs = 0;
    /**
     * When true, both the running time and the encoder timestamp come from the video-driven
     * currentPtsNs and ptsOverrideNs instead of the wall clock. setUpdateMode overwrites it.
     */
    private boolean useMainVideoPts = false;

    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

    private int updateFps = 0;
    /**
     * Microseconds, taken as System.currentTimeMillis()*1000 when refresh is paused while running.
     */
    private long pauseStartUs = 0;
    /**
     * Sum of paused microseconds. It is subtracted from the wall-clock running time and reset to
     * zero whenever the running time restarts.
     */
    private long pausedTotalUs = 0;
    private long currentPtsNs = 0;
    /**
     * Starts at -1 so that a first frame with timestamp 0 still passes the strictly-greater check.
     * A frame whose timestamp is not above this value is not encoded.
     */
    private long lastEncodePtsNs = -1;
    private long lastFrameStartNs = 0;
    /**
     * Read only when useMainVideoPts is set. A value of zero means nextPtsUs assigns the timestamp
     * instead.
     */
    long ptsOverrideNs = 0;
    private SpeedController speedController;
    private float encodeSpeed = 1.0f;
    /**
     * A value of -1 turns looping off. setLoopingWhenReachTime accepts only values above one
     * second.
     */
    private long loopingTimeUs = -1;

    public DrawPadViewRunnable(Context context, int width, int height) {
        super(context, width, height);
        // Starts with an empty list. Layers can only be added once the thread is running and the
        // handler exists.
        layers = new ArrayList<Layer>();
    }

    /**
     * Used to choose between changing the layer list directly and posting to the handler.
     * drawThread is null before run() starts, so this returns false then.
     */
    private boolean isOnDrawThread() {
        if (Thread.currentThread() == drawThread) {
            return true;
        }
        return false;
    }

    /**
     * Monitor used for the handshakes between the caller and the render thread in startDrawPad,
     * releaseDrawPad and segmentStop.
     */
    private final Object frameLock = new Object();
    private Surface displaySurface = null;

    /**
     * Default of 40 ms. In AUTO_FLUSH mode with a non-zero fps, run() replaces it with
     * 1000/updateFps using integer division, for example 30 fps gives 33 ms.
     */
    private long frameIntervalMs = 40;// 帧定时器间隔40ms
    private Timer frameTimer = null;

    /**
     * run() reads this only once, so it must be set before startDrawPad to get a preview.
     */
    public void setDisplaySurface(Surface s) {
        displaySurface = s;
    }

    /**
     * Stores the encoder settings. Width and height pass through TimeUtil.alignTo16 before they
     * are checked, so the encoder and the encode viewport both use the adjusted size.
     */
    public void setEncoderEnable(int width, int height, int bitrate, int fr,
            String path) {

        this.encodePath = path;
        this.encodeWidth = width;
        this.encodeHeight = height;
        this.encodeBitrate = bitrate;
        this.encodeFrameRate = fr;

        // 重新进行大小调整
        this.encodeWidth = TimeUtil.alignTo16(this.encodeWidth);
        this.encodeHeight = TimeUtil.alignTo16(this.encodeHeight);

        // Encoding is turned on only when there is a path and all four numbers are positive.
        // Otherwise a warning is logged and encodeEnabled stays false, so the encoder is never
        // started.
        if (this.encodePath != null && this.encodeWidth > 0
                && this.encodeHeight > 0 && this.encodeBitrate > 0
                && this.encodeFrameRate > 0) {
            encodeEnabled = true;
        } else {
            encodeEnabled = false;
            LSOLog.w("set encode enable error. may be some param is error."
                    + this.encodePath + this.encodeWidth + "x"
                    + this.encodeHeight + "br:" + encodeBitrate + " fr:"
                    + this.encodeFrameRate);
        }
    }

    /**
     * 设置使用主视频的Pts做为画板的Pts;
     *
     * @param flag true or false
     */
    public void setUseMainVideoPts(boolean flag) {
        // This only logs; the flag is still applied while the pad is running.
        if(running){
            LSOLog.e("set use main Video pts ERROR!!!, DrawPad is using...");
        }
        this.useMainVideoPts = flag;
    }

    public void adjustEncodeSpeed(float speed) {
        if (speedController != null) {
            speedController.setSpeed(speed);
        }
        // The speed is kept so that startEncoder can apply it to the SpeedController it creates
        // for the next segment.
        this.encodeSpeed = speed;
    }

    /**
     * 启动画板线程,将创建工作线程，并等待工作线程初始化结束.
     */
    @Override
    public boolean startDrawPad() {
        // Starts the thread only when it is not already running, then waits at most 500 ms. If
        // setup takes longer, started may still be false when it is returned.
        if (running == false) {
            setOutFrameEnabled(true);
            new Thread(this).start();

            waitForFrame();
        }
        return started;
    }
    public boolean startDrawPad(boolean previewPaused) {
        // The refresh pause is applied before the thread starts, so the first frames already see
        // it.
        setRefreshPaused(previewPaused);
        return startDrawPad();
    }
    @Override
    public void stopDrawPad(){
        this.releaseDrawPad(); 
    }
    
    @Override
    public void release(){
        this.releaseDrawPad(); 
    }
    
    /**
     * 释放
     * */
    @Override
    public void releaseDrawPad() {
        // Recording and refresh are paused first so no further frames are drawn. Message 3 is then
        // posted to the render thread, and the caller waits up to 500 ms for the notify at the end
        // of run().
        if(running){
            setOutFrameEnabled(false);
            pauseRecordDrawPad();
            pauseRefreshDrawPad();
            handler.sendMessage(handler.obtainMessage(3));
            waitForFrame();
        }
        // These flags are cleared even when the pad was not running.
        padActive=false;
        running=false;
    }

    public void setRecordMic(boolean isRecordMic) {
        recordMic = isRecordMic;
        // Turning on the mic drops any external PCM line, so only one audio source feeds the
        // encoder.
        if (recordMic && audioLine != null) {
            audioLine.release();
            audioLine = null;
        }
    }

    public void setRecordExtraPcm(boolean isRecord, int sampRate, int channel,int bits) {
        // Passing false leaves any existing line as it is. Passing true turns off the mic and
        // replaces any previous line with a new one using the given format.
        if (isRecord) {
            if (recordMic) {
                recordMic = false;
            }
            if (audioLine != null) {//如果已经使能了,就先停止
                audioLine.release();
                audioLine = null;
            }
            audioLine = new AudioLine(sampRate, channel,bits);
        }
    }
    public AudioLine getAudioLine() {
        return audioLine;
    }
    public String getAudioRecordPath() {
        return audioRecordPath;
    }

    public boolean isRunning() {
        return running;
    }

    /************************ 内部函数 *************************/
    // 等待工作线程的通知,最多等待500ms
    private void waitForFrame() {
        // The wait is capped at 500 ms so the caller is never blocked longer than that. An
        // interrupt is logged and the method returns normally.
        frameReady = false;
        synchronized (frameLock) {
            try {
                frameLock.wait(500);
            } catch (InterruptedException e) {
                LSOLog.e("wait time out:" + e.toString());
            }
        }
    }

    // 通知等待的线程继续
    private void notifyFrame() {
        // Wakes one waiting thread. It is called at the end of setup, after stopEncoder, on
        // teardown and on errors.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
    }

    private volatile boolean frameReady = false;


    /************************ 释放Layers *************************/
    // 释放layer相关
    private void releaseLayers() {
        // Goes from last to first so removing an item does not shift the indices still to be
        // visited. Each layer is released before it leaves the list.
        synchronized (this) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer layer = layers.get(i);
                layer.release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /************************
     * Layers 绘图来源：GPU 显示： previewSurface
     *************************/
    // 把layer画到预览的surface上
    private void drawLayersToPreview() {

        // Only advances each layer's animations; the drawing happens afterwards in
        // setLayersVisible. drawAndEncodeFrame calls this before the preview pass, and before the
        // encode pass when the preview is paused, so that animations are applied before drawing.
        synchronized (this) {
            for (Layer layer : layers) {
                layer.applyAnimations();
            }
        }
    }
    
    // 依次让每个层完成一次绘制
    @Override
    protected final void onDraw() {
        // Each layer draws between enableTransform and disableTransform so that one layer's
        // transform does not affect the next.
        for (Layer layer : layers) {
            layer.enableTransform();
            layer.drawContent();
            layer.disableTransform();
        }
    }

    // 按预览(false)或编码(true)来绘制各层
    private void setLayersVisible(boolean flag) {
        // true is the encode pass, where each layer is marked ended before drawing. false is the
        // preview pass, where each layer is asked to redraw.
        synchronized (this) {
            for (Layer layer : layers) {
                if (flag) {
                    layer.markEnded();
                } else {
                    layer.requestRedraw();
                }
                layer.drawContent();
            }
        }
    }

    /************************ 开启，停止录制 *************************/
    // 开始硬编，如果正在硬编，则返回,打开失败返回false
    final boolean startEncoder() {
        // Returns false when encoding is off or an encoder already exists. Every failure after
        // that reports code 1201 through notifyStopped.
        if (encodeEnabled == false || encoder != null) {
            LSOLog.e("yuvEncoder startPreview is error, may be param error or yuvEncoder is not null");
            return false;
        }

        encoder = new MediaEncoder();//创建一个硬编码对象
        speedController = new SpeedController();

        try {
            encoder.configureVideo(encodeWidth, encodeHeight, encodeBitrate,
                    encodeFrameRate, encodePath);
        } catch (Exception e) {
            e.printStackTrace();
            notifyStopped(1201);
            encoder = null;
            return false;
        }
        // The encoder surface shares eglCore with the preview, so the same GL resources draw to
        // both surfaces.
        encoderSurface = new EglWindowSurface(eglCore, encoder.getInputSurface());// 硬编的输入Surface

        boolean ret = encoderSurface.create();
        if (ret) {
            setRecordPaused(false);
            // Timing is reset so each new segment starts at timestamp 0. lastEncodePtsNs goes back
            // to -1 so the first frame passes the greater-than check.
            frameCount = 0;// 编码时间戳PTS清空
            lastFrameStartNs = 0;
            currentPtsNs = 0;
            lastEncodePtsNs = -1;// a new segment's times start again
            speedController.reset();
            speedController.setSpeed(encodeSpeed);

            // An audio track is configured either for the mic or for an external PCM line. With
            // neither, the file contains only video.
            if (recordMic) {
                encoder.configureAudio();// 写入声道,表示打开麦克风
                micLine = new MicLine();
                micLine.setProcessor(encoder);
            }else{
                if(audioLine!=null){
                    encoder.configureAudio();
                }
            }
            // 先启动encoder
            try{
                // The encoder starts only after its video and audio settings are configured.
                encoder.start();
            }catch(Exception e){   
                e.printStackTrace();
                notifyStopped(1201);
                return false;
            }
        } else {
            LSOLog.e("create yuvEncoder surface error .!!!");
            encoderSurface = null;
            notifyStopped(1201);
            return false;
        }
        return true;
    }

    // 停止硬编
    final void stopEncoder() {

        // Audio is stopped first so audioRecordPath is set before the video stream ends;
        // segmentStop reads it right after the wait.
        if (micLine != null) {
            micLine.stop();
            micLine.stopIfRunning();
            micLine = null;
        }
        if(audioLine!=null){
            audioRecordPath=audioLine.stop();
            audioLine.release();
            audioLine = null;   
        }
        
        
        try {
           if (encoder != null) {
                // Marks the end of the stream before stopping so the encoder can finish its
                // output.
                encoder.signalEndOfStream(-1);//添加结束标示符
                encoder.stop();
                encoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }

        // Wakes segmentStop, which is waiting on frameLock. Recording is then paused so
        // drawAndEncodeFrame will not start a new encoder by itself.
        notifyFrame();
        setRecordPaused(true);
    }
    
    
    // 更新层信息,层的数据都准备好时返回true
    private boolean updateLayers2() {
        // Returns whether this frame may be drawn. In ALL_VIDEO_READY it returns false as soon as
        // any layer cannot draw, and no layer is attached in that case. In AUTO_FLUSH it calls
        // canDraw on every layer, attaches them all and returns true. Any other mode returns
        // false.
        synchronized (this) {

            // An empty list is only logged. With no layers, ALL_VIDEO_READY still returns true and
            // an empty frame is drawn.
            if (layers.isEmpty()) {
                LSOLog.e("WARNNING: no layer in DrawPad...");
            }
        }

        // Layers that were released or marked deleted are dropped before checking readiness, so
        // they cannot block a frame.
        removeFinishedLayers();

        synchronized (this) {// 保证布局里面的元素不会改变！
            if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {

                synchronized (this) {
                    for (Layer layer : layers) {
                        if (!layer.canDraw()) {

                            return false;
                        }
                    }

                    for (Layer layer : layers) {
                        layer.onAttached();// 真正更新一下。
                    }
                }
                return true;
            } else if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {

                synchronized (this) {
                    for (Layer layer : layers) {
                        layer.canDraw();// 视频自动刷。
                        layer.onAttached();
                    }
                }

                return true;
            }
            return false;
        }
    }

    // 线程函数,
    @Override
    public void run() {
        // Setup order matters: EGL core, preview surface, encoder, then the Looper and handler.
        // The handler needs a prepared Looper, and make-current needs an existing surface.
        try {
            drawThread = Thread.currentThread();
            // Applies the 16-alignment to the encode size again when checkPadSize is set.
            if(checkPadSize){
                this.encodeWidth  = TimeUtil.alignTo16(this.encodeWidth);
                this.encodeHeight = TimeUtil.alignTo16(this.encodeHeight);
            }
            // Both surfaces are built on this one EGL core.
            eglCore = new EglCore(1);
            if (displaySurface != null) {
                previewSurface = new EglWindowSurface(eglCore, displaySurface);
                // If the preview surface cannot be created, the core is released and the waiter is
                // notified, so startDrawPad returns false without running the loop.
                started = previewSurface.create();//创建预览的surface
                if (started==false) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }

                    notifyFrame();//异常,中止,让外边的代码继续走
                    return;
                }
            }
            // Encoding starts at once only when recording is not paused; otherwise
            // drawAndEncodeFrame starts it later when recording resumes.
            if (isRecordPaused() == false && encodeEnabled) {
                startEncoder();
            }

            Looper.prepare();

            handler = new DrawPadHandler(this, this);// 绑定handler.

            frameCount = 0;
            // The frame timer runs only in AUTO_FLUSH mode with a non-zero fps. With fps 25 it
            // fires every 40 ms.
            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH && updateFps != 0) {
                frameIntervalMs = 1000 / updateFps;
                frameTimer = new Timer();
                frameTimer.schedule(new FrameTimerTask(this), 0, frameIntervalMs);
            }
            // The preview surface is made current by preference. With no preview, the encoder
            // surface is made current so GL calls have a context.
            if (previewSurface != null) {
                previewSurface.makeCurrent();// gl指向预览的屏幕。
                GlViewport.set(padWidth, padHeight);
            } else if (encoderSurface != null) {
                encoderSurface.makeCurrent();
                GlViewport.set(encodeWidth, encodeHeight);
            }
            // A missing surface pauses its pass, so drawAndEncodeFrame skips the preview or the
            // encoding for that surface.
            if (previewSurface == null) {
                setPreviewPaused();
            }

            if (encoderSurface == null) {
                setRecordPaused(true);
            }
            // started and running are set before notifyFrame so the woken caller sees the final
            // values.
            started = true;
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);// 黑色
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);// 清屏一下。
            running = true;
            notifyFrame();

            // The shaders are initialised here, after a surface has been made current, on the
            // thread that will use them.
            LayerShader.init();// 创建

            // Blocks and handles posted messages until the Looper quits. Everything below is
            // teardown.
            Looper.loop();// 开始loop

            running = false;
            LayerShader.shutdown();
            // The audio sources are stopped before the encoder. The external line's file path is
            // kept for segmentStop.
            if (micLine != null) {
                micLine.stop();
                micLine.stopIfRunning();
                micLine = null;
            }

            if(audioLine!=null){
                audioRecordPath=audioLine.stop();
                audioLine.release();
                audioLine = null;
            }
           
            if (frameTimer != null) {
                frameTimer.cancel();
                frameTimer = null;
            }

            frameCount = 0;
            // The encoder is stopped and cleared here, so the stopEncoder call below does not
            // signal end of stream again.
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }
            releaseLayers();
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            LayerShader.shutdown();
            // Releases the encoder surface, if one is left, and notifies waiters.
            stopEncoder();
            super.release();
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            displaySurface = null;
            encodeEnabled = false;

            // Releases the caller waiting in releaseDrawPad and then reports that recording has
            // finished.
            notifyFrame();// 解锁一下。
            notifyRecordFinished();

        } catch (Exception e) {
            // On any exception the waiter is still released so it does not wait out the full
            // timeout. Code 1200 is reported, then a 20 ms sleep gives that notification time to
            // be delivered.
            notifyFrame();
            e.printStackTrace();
            LSOLog.e("DrawPadViewRunnable error.", e);
            notifyStopped(1200);
            TimeUtil.sleepMillis(20);//等待20ms,使上面的通知函数可以运行
        }
    }

    /**
     * Quits the Looper of the thread that runs the finalizer when the pad is still marked running.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (running == true) {
            Looper.myLooper().quit();
            running = false;
        }
        running = false;

    }

    // 设置layers更新的模式
    @Override
    public void setUpdateMode(DrawPadUpdateMode m, int fps) {
        // AUTO_FLUSH turns off main-video timestamps and every other mode turns them on, replacing
        // any earlier setUseMainVideoPts. updateFps is read only in run(), so it must be set
        // before starting.
        synchronized (this) {
            updateMode = m;
            updateFps = fps;
            if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                useMainVideoPts = false;// 如果是自动刷新,则不能设置这个值。
            } else {
                useMainVideoPts = true;
            }
        }
    }
    
    public void bringLayerToFront(Layer layer){
        // Reordering happens on the render thread through messages 15 and 16. Before the handler
        // exists the call does nothing.
        if(handler !=null){
            handler.sendMessage(handler.obtainMessage(15,layer));
        }
    }
    public void bringLayerToBack(Layer layer){
        if(handler !=null){
            handler.sendMessage(handler.obtainMessage(16,layer));
        }
    }
    
    public void changeLayerLayPosition(Layer layer,int position){
        // Position changes go through the handler, and only when both it and the layer exist.
        if(handler !=null && layer!=null){
            LayerPositionChange change = new LayerPositionChange(layer, position);
            handler.postPositionChange(change);
        }
    }
    
    public void swapTwoLayerPosition(Layer layer1, Layer layer2){
        if(handler !=null && layer1!=null && layer2!=null){
            LayerPositionChange change = new LayerPositionChange(layer1, layer2);
            handler.postPositionChange(change);
        }        
    }
    
    /*
     * 开始分段录制
     */
    public void segmentStart() {
        // Each segment writes to a new temp file, and the previous audio path is cleared. Message
        // 18 is sent only when no encoder is active, so a segment that is already recording keeps
        // going.
        encodePath= FileUtils.createTempPath();
        audioRecordPath=null;
        if (encoder == null && encoderSurface == null) {
            handler.sendMessage(handler.obtainMessage(18));
        }
    }
    /*
     * 结束录制,并停止。
     * 并且把声音合成到视频里,输出出来.
     */
    public String segmentStop() {
        // Message 19 stops encoding on the render thread, and the caller waits up to 500 ms. When
        // audio was recorded, it is muxed into a new temp file and that path is returned.
        // Otherwise the video path is returned, or null when nothing was recording.
        if (encoder != null && encoderSurface != null) {
            handler.sendMessage(handler.obtainMessage(19));
            waitForFrame();
            if(audioRecordPath!=null &&  encodePath!=null){
                String  audioAttachVideo =  FileUtils.createTempPath();
                FfmpegCommands.muxAudioWithVideo(encodePath, audioRecordPath, audioAttachVideo);
                return audioAttachVideo;
            }else{
                return  encodePath;
            }
        }
        return null;
    }

    @Override
     public void pauseRefreshDrawPad(){
         super.pauseRefreshDrawPad();
         // The pause start time is recorded only while running, in microseconds.
         if(running){
             pauseStartUs=System.currentTimeMillis()*1000;
         }    
    }
    @Override
    public void resumeRefreshDrawPad(){
        super.resumeRefreshDrawPad();
        // Adds the length of the pause to pausedTotalUs. For example, pausing at 5,000,000 µs and
        // resuming at 7,500,000 µs adds 2,500,000 µs, which drawAndEncodeFrame subtracts from the
        // running time.
        if(pauseStartUs>0){ 
            long connectTime = System.currentTimeMillis()*1000 - pauseStartUs;
            pausedTotalUs+=connectTime;
        }
    }

    /**
     * Allows only one main video layer per pad. The flag is never cleared in this class.
     */
    private boolean mainVideoAdded = false;// 是否已经添加了主视频层,只允许添加一次
    /************************ 增加layers *************************/
    // 添加主视频层到画板上，这一层是从视频添加的层
    public VideoLayer addMainVideoLayer(int w, int h,LanSongFilter f) {
        // The main video layer gets timestamps enabled; the other video layers do not. Calls from
        // other threads are posted to the handler.
        if (w > 0 && h > 0 && running && !mainVideoAdded) {
            VideoLayer mainVideo = new VideoLayer(context, handler,null, w,
                    h, padWidth, padHeight,f,updateMode);
            
            mainVideo.enableTimestamp();
            if (isOnDrawThread()) {
                addLayerSafely(mainVideo);
            } else {
                handler.postAddLayer(mainVideo);
            }
            mainVideo.isReady();
            mainVideoAdded = true;
            return mainVideo;
        } else {
            LSOLog.e("video width or height  is zero .add Video AeLayer Error");
            return null;
        }
    }
    // 添加2个视频层
    public TwoVideoLayer addTwoVideoLayer(int w, int h) {
        // Needs a positive size and a running pad. Otherwise it logs and returns null.
        if (w > 0 && h > 0 && running) {
            TwoVideoLayer video = new TwoVideoLayer(context, handler,null,null, w,  h, padWidth, padHeight, updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(video);
            } else {
                handler.postAddLayer(video);
            }
            video.isReady();
            return video;
        } else {
            LSOLog.e("video width or height  is zero .add Video AeLayer Error");
            return null;
        }
    }
    /**
     * 添加一个视频层
     *@param w      layer width
     *@param h      layer height
     *@param f      LanSongFilter object
     */
    public VideoLayer addVideoLayer(int w, int h,LanSongFilter f) {
        if (w > 0 && h > 0 && running) {
            VideoLayer layer = new VideoLayer(context, handler, null,w, h,padWidth, padHeight,f,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(layer);
            } else {
                handler.postAddLayer(layer);
            }
            layer.isReady();
            return layer;
        } else {
            LSOLog.e("video width or height  is zero .add VideoLayer  Error");
            return null;
       } 
    }
    /**************************
     * 
     * video2   start
     * *******************
     */
    public VideoLayer2 addVideoLayer2(String path)
    {
        // The source must prepare successfully before a layer is built. If it fails, or the pad is
        // not running, null is returned.
        if( running ){
            MediaSource info = new MediaSource(path);
            if(info.prepare())
            {
                VideoLayer2 layer2 = new VideoLayer2(context,info,padWidth,padHeight,null,updateMode);
                if (isOnDrawThread()) {
                    addLayerSafely(layer2);
                } else {
                    handler.postAddLayer(layer2);
                }
                layer2.isReady();
                return layer2;
            }
            else
            {
                return null;
            }
        }
        else {
            return null;
        }
    }
    //video2  end
    
    
    public LSOAECompositionLayer addAECompositionLayer(LSOAeCompositionAsset aeComposition,final long startUs,final long endUs) {
        // Does not check running or the handler. The time range is set after the add, on both the
        // direct path and the posted path.
        LSOAECompositionLayer layer = new LSOAECompositionLayer(aeComposition,padWidth, padHeight);
        if (isOnDrawThread()){
            addLayerSafely(layer);
        }else{
            handler.postAddLayer(layer);
            layer.isReady();
        }       
        layer.setTimeRange(startUs, endUs);
        return layer;
    }

    /**
     *add one album composition layer.
     *@param album album asset
     *@param startUs time stamp of the layer will start at.
     *@param endUs    time stamp of the layer will end at
     */
   public LSOPhotoAlbumLayer addPhotoAlbumLayer(LSOPhotoAlbumAsset album,final long startUs,final long endUs) {
                // On the render thread the layer is prepared and added directly through addLayer
                // rather than addLayerSafely. From other threads it is posted. A null album
                // returns null.
                if(album!=null){
                    LSOPhotoAlbumLayer layer = new LSOPhotoAlbumLayer(album,padWidth, padHeight);    
                    if(isOnDrawThread()){
                        layer.prepare();
                        addLayer(layer);
                    }else{
                        handler.postAddLayer(layer);
                        layer.isReady();
                    }
                    layer.setTimeRange(startUs, endUs);
                    return layer;
                }else{
                    return null;
                }
    }
    
   /**
    * 画板渲染到某个时间后从头循环。
    * @param loopingTimeUs
    */
    public void setLoopingWhenReachTime(long loopingTimeUs) {  
        synchronized (this) {
            // Only times above one second are accepted. For example, 500,000 µs is ignored and
            // 3,000,000 µs loops playback back to 0 after three seconds.
            if(loopingTimeUs>1*1000000){//大于1s.
                this.loopingTimeUs = loopingTimeUs;
            }
        }
    }

    /**
     * 在运行的时候,添加一个自定义层.
     *         
     * @return true 成功,false添加失败.
     */
    public boolean addCustemLayer(Layer layer) {
        // Adds a layer built by the caller, using the same direct-or-posted path as the other add
        // methods. Returns false when the pad is not running.
        if (handler != null && running) {
            if (isOnDrawThread()) {
                addLayerSafely(layer);
            } else {
                handler.postAddLayer(layer);
            }
            layer.isReady();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap,LanSongFilter f) {
        // Builds a BitmapLayer with the pad size and current update mode, then adds it directly or
        // through the handler. Returns null when not running.
        if (handler != null && running) {
            BitmapLayer bmp = new BitmapLayer(bitmap, padWidth, padHeight,f,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(bmp);
            } else {
                handler.postAddLayer(bmp);
            }
            bmp.isReady();
            return bmp;
        } else {
            LSOLog.e("DrawPad is not running . add BitmapLayer error!");
        }
        return null;
    }

    public TextureLayer addTextureLayer(int textureId, int w,int h ,LanSongFilter f) {
        // Wraps an existing texture id of size w by h. The same running and handler checks apply.
        if (handler != null && running) {
            TextureLayer texture = new TextureLayer(textureId, w, h,padWidth, padHeight,f,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(texture);
            } else {
                handler.postAddLayer(texture);
            }
            texture.isReady();
            return texture;
        } else {
            LSOLog.e("DrawPad is not running . add BitmapLayer error!");
        }
        return null;
    }
    
    @Override
    public DataLayer addDataLayer(int w , int h) {
        // Builds a DataLayer of size w by h without a filter, then adds it directly or through the
        // handler. Returns null when not running.
        if (handler != null && running) {
            DataLayer data = new DataLayer(w, h,padWidth, padHeight,null,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(data);
            } else {
                handler.postAddLayer(data);
            }
            data.isReady();
            return data;
        } else {
            LSOLog.e("DrawPad is not running . add DataLayer error!");
        }
        return null;
    }

    public GifLayer addGifLayer(String gifPath) {
        // Builds a GIF layer from a file path, then adds it directly or through the handler.
        // Returns null when not running.
        if (handler != null && running) {
            GifLayer gif = new GifLayer(gifPath, padWidth, 
                    padHeight);
            if (isOnDrawThread()) {
                addLayerSafely(gif);
            } else {
                handler.postAddLayer(gif);
            }
            gif.isReady();
            return gif;

        } else {
            LSOLog.e("DrawPad is not running . add gifPath error!");
        }
        return null;
    }
    
    public GifLayer addGifLayer2(String gifPath) {
        if (handler != null && running) {
            // Builds a GifLayer from a file path through the same steps as addGifLayer(String).
            GifLayer gif = new GifLayer(gifPath, padWidth, padHeight);
            if (isOnDrawThread()) {
                addLayerSafely(gif);
            } else {
                handler.postAddLayer(gif);
            }
            gif.isReady();
            return gif;

        } else {
            LSOLog.e("DrawPad is not running . add gifPath error!");
        }
        return null;
    }
    
    
    public boolean addSubLayer(SubLayer subLayer){
        // Unlike the other add methods, no isReady call is made. Returns true once the layer is
        // added or posted.
        if (handler != null && running) {
             if (isOnDrawThread()) {
                addLayerSafely(subLayer);
            } else {
                handler.postAddLayer(subLayer);
            }
        }else{
            return false;
        }
        return true;
    }
    
    public GifLayer addGifLayer(int resId) {
        // Builds a GIF layer from a resource id using the context. Returns null when the pad is
        // not running.
        if (handler != null && running) {
            GifLayer gif = new GifLayer(context,resId, padWidth, padHeight);
            if (isOnDrawThread()) {
                addLayerSafely(gif);
            } else {
                handler.postAddLayer(gif);
            }
            gif.isReady();
            return gif;

        } else {
            LSOLog.e("DrawPad is not running . add gifPath error!");
        }
        return null;
    }

    public MVLayer addMVLayer(LSOAsset lsoAsset) {
        // Needs a non-null asset and uses its mvAsset field to build the layer.
        if (handler != null && running && lsoAsset!=null) {
            MVLayer layer = new MVLayer(lsoAsset.mvAsset, padWidth, padHeight,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(layer);
            } else {
                handler.postAddLayer(layer);
            }
            layer.isReady();
            return layer;

        } else {
            LSOLog.e("DrawPad is not running . add MVLayer error!");
        }
        return null;
    }

 
    public MVLayer2 addMVLayer2(LSOMvAsset2 mvAsset)throws Exception{
        // A null asset or a stopped pad logs an error and returns null rather than throwing.
        if (handler != null && running && mvAsset!=null) {      
          MVLayer2 layer = new MVLayer2(mvAsset, padWidth, padHeight,updateMode);
          if (isOnDrawThread()) {
              addLayerSafely(layer);
          } else {
              handler.postAddLayer(layer);
          }
          layer.isReady();
          return layer;
      } else {
          LSOLog.e("DrawPad is not running . add MVLayer error!");
      }  
         return null;
    }
  
    public MVLayer addMVLayer(String colorFilePath, String maskFilePath){
        if (handler != null && running) {
            // A failure while building the asset from the colour and mask files is caught. The
            // method then falls through to the error log and returns null.
            try {
                MaskedVideoAsset mvdata = new MaskedVideoAsset(colorFilePath, maskFilePath);
                MVLayer layer = new MVLayer(mvdata, padWidth, padHeight,updateMode);
                if (isOnDrawThread()) {
                    addLayerSafely(layer);
                } else {
                    handler.postAddLayer(layer);
                }
                layer.isReady(); 
                return layer;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } 
        LSOLog.e("DrawPad is not running . add MVLayer error!");
        return null;
    }
    
// 添加一层View到 画板上
    public CanvasLayer addViewLayer()  {
        // Builds a CanvasLayer with the pad size, the same as addCanvasLayer, but logs an error
        // when the pad is not running.
        if (handler != null && running) {
            CanvasLayer layer = new CanvasLayer(padWidth, padHeight,null,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(layer);
            } else {
                handler.postAddLayer(layer);
            }
            layer.isReady();
            return layer;
        } else {
            LSOLog.e("DrawPad is not running . add ViewLayer error!");
        }
        return null;
    }
    /**
     * 添加一个画布层
     * 
     * @return 返回新建的 CanvasLayer 对象; 如画板没有运行，则返回空.
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        // Returns null without logging when the pad is not running or the handler is missing.
        if (handler != null && running) {
            CanvasLayer layer = new CanvasLayer(padWidth, padHeight,null,updateMode);
            if (isOnDrawThread()) {
                addLayerSafely(layer);
            } else {
                handler.postAddLayer(layer);
            }
            layer.isReady();
            return layer;
        } else {
            return null;
        }
    }

    /************************ 移除layers *************************/
    /**
     * 从画板上删除层。
     * 
     * @param layer 待删除的层.
     */
    @Override
    public void removeLayer(Layer layer) {
        // The layer is marked deleted first, so removeFinishedLayers drops it on the next frame
        // even before message 11 is handled.
        if (handler != null && running) {
            layer.markDeletedFromPad();// 先标记一下。
            if (isOnDrawThread()) {
                removeLayerSafely(layer);
            } else {
                handler.sendMessage(handler.obtainMessage(11,layer));
            }
        } else {
            LSOLog.w("DrawPad is not running . remove layer failed!");
        }
    }

    @Override
    public void removeAllLayer(){
        // Clears directly on the render thread; from other threads it posts message 21. It only
        // logs when not running.
        if (handler != null && running) {
            if (isOnDrawThread()) {
                clearLayers();
            } else {
                handler.sendMessage(handler.obtainMessage(21));
            }
        } else {
            LSOLog.w("DrawPad is not running . remove layer failed!");
        }
    }
    public DrawPadHandler getHandler() {
        return handler;
    }

    /************************ 添加和删除层的自定义函数 *************************/
    //   增加一个layer 
    final void addLayerSafely(Layer layer) {
        // A SubLayer is flagged as laid out by the user instead of being prepared. Every other
        // layer is prepared before it joins the list.
        if (layer != null) {
            if(layer instanceof SubLayer){
                ((SubLayer)layer).setLayoutByUser(true);
            }else{
                layer.prepare();
            }
            addLayer(layer);
        }
    }
// 删除一个layer  
    final void removeLayerSafely(Layer layer) {    
        // The layer is detached and released, then a frame is drawn at once so the output no
        // longer shows it.
        if (layer != null) {
            detachLayer(layer);
            layer.release();
            drawFrame(); 
        }
    }

    // 删除标记后的layer
    private void removeFinishedLayers() {
        // Goes from last to first so removing an item does not disturb the remaining indices.
        // Released or marked layers are released again and then removed.
        if (layers.isEmpty()) {
            return;
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.isReleased() || layer.isDeleteFromPad()) {
                layer.release();
                layers.remove(layer);// 从布局中删除，
            }
        }
    }

    // 画一帧:先画到预览surface上,再画到编码surface上
    private void drawAndEncodeFrame() {
        // Runs one frame on the render thread, in this order: check readiness, compute the running
        // time and timestamp, draw the preview, then draw to the encoder.
        updateLayers();

        // 层没有准备好或者画板暂停刷新时,不画这一帧
        if (updateLayers2() == false || isRefreshPaused()) {
            // On a skipped frame, finished layers are still removed and encoded output is still
            // drained, so the encoder keeps emitting data while drawing waits.
            lastFrameStartNs = System.currentTimeMillis() * 1000000;
            removeFinishedLayers();
            if (isRecordPaused() == false && encodeEnabled &&  encoderSurface != null) {
                encoder.drainVideo();
            }
            return;
        }
       
        // Timing and the preview run only when something consumes the frame, either a preview that
        // is not paused or an active recording.
        if (isPreviewPaused() == false || (encodeEnabled && isRecordPaused() == false)) {//运行下面
            
            removeFinishedLayers();

            long  running_time_us = 0;
            
            // Running time comes from the video timestamp, or else from the wall clock since the
            // last restart minus paused time. For example, runTime 2,000,000 µs plus 3000 ms
            // elapsed minus 500,000 µs paused gives 4,500,000 µs.
            if(useMainVideoPts){
                running_time_us = currentPtsNs/1000;
            }
            else if (lastWallTimeMs==0 || this.runTimeReset){
                running_time_us = this.runTime;//先等于定制的开始运行时间，从这个时间开始往后运行。
                lastWallTimeMs = System.currentTimeMillis();//记录一下开始的墙钟
                this.runTimeReset= false;
                this.pausedTotalUs=0;
            }
            else{//否则的话，更新对应的时间。
                running_time_us = this.runTime + (System.currentTimeMillis() - lastWallTimeMs)*1000 - pausedTotalUs;
            }
            
            // A large paused total can make the result negative, so it is clamped to zero.
            if(running_time_us <0){
                running_time_us = 0;
            }
            // Once past the loop point, the wall clock restarts and this frame is drawn at time 0.
            if(loopingTimeUs > 0 && running_time_us > loopingTimeUs){
                lastWallTimeMs = System.currentTimeMillis();
                this.runTimeReset= false;
                this.pausedTotalUs=0;
                running_time_us = 0;
            }
            
            // 先派发运行时间,再渲染
            notifyRunTime(running_time_us);

            notifyThreadProgress(running_time_us);            
           
            // Every layer receives the same time before any drawing, so all layers in one frame
            // stay in sync.
            for (Layer layer : layers) {
                layer.setCurrentTimeUs(running_time_us);
            }
            
            if (encodeEnabled && isRecordPaused() == false && encoderSurface != null){
                // With main-video timestamps, ptsOverrideNs is used when it is non-zero. Otherwise
                // the frame counter supplies the timestamp.
                if (useMainVideoPts) {// 使用主视频或兄弟视频时间戳。
                    lastFrameStartNs =0;
                    currentPtsNs =0;
                    currentPtsNs = ptsOverrideNs;
                    if (currentPtsNs == 0)// 如果为0，则自动分配。
                        currentPtsNs =  nextPtsUs() * 1000;
                } else {
                    // The mic clock drives the timestamp. Starting the mic resets it to 0. While
                    // capturing, it is the audio frame count times the frame length plus the time
                    // since the last audio frame; for example, 100 frames gives about
                    // 2,321,995,600 ns plus that offset.
                    if (micLine != null) {// 如果正在录制MIC,
                        if (micLine.isRunning() == false) {
                            micLine.start();
                            currentPtsNs = 0;
                        } else {
                            if (micLine.paused) {
                                micLine.resume();
                            } else {// 不在暂停中，采集也没停止。
                                long runPts = (System.nanoTime() - micLine.lastFrameTimeNs);
                                // 每个音频帧约23.22ms (1024/44100秒)
                                currentPtsNs =  (long) (2.3219956E07F * micLine.frameCount + runPts);
                            }
                        }
                    }else if(audioLine!=null){
                        // The external PCM line starts at timestamp 0 and then reports its own
                        // current timestamp in nanoseconds.
                        if(audioLine.isRecording()==false){
                            audioLine.start();
                            lastFrameStartNs=0;
                            currentPtsNs=0;
                        }else{
                            currentPtsNs=audioLine.getCurrentPTSNS();
                        }
                    } else {
                        // With no audio clock, timestamps advance by one frame interval per drawn
                        // frame.
                        currentPtsNs = nextPtsUs() * 1000;
                    }
                }
                // Progress is reported in microseconds, converted from the nanosecond timestamp.
                notifyProgress(currentPtsNs / 1000);
            }
 
            if (previewSurface != null && isPreviewPaused() == false) {
                previewSurface.makeCurrent();// 先设置为预览的。
                GlViewport.set(padWidth, padHeight);
                GlViewport.apply();
                // If the background colour check fails, the frame is not drawn and code 1204 is
                // reported.
                if (LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 3) == false) {
                    notifyStopped(1204);
                } else {
                    drawLayersToPreview();// 先画preview.
                    setLayersVisible(false);
                    LayerShader.flushLayers();
                    // The output frame callback gets the encoder timestamp in microseconds, and
                    // any pending snapshot is taken before the buffer swap.
                    renderOutFrame(currentPtsNs / 1000);
                    if (isSnapShotPending()) {
                        captureSnapShot();
                    }
                    previewSurface.setPresentationTime(currentPtsNs);
                    previewSurface.swapBuffers();
                }
            }
        }
        //下面是录制或者编码出去的代码。
        if (isRecordPaused() == false && encodeEnabled) {
            // An encoder is started on demand when recording resumes without one, for example
            // after segmentStart.
            if (encoderSurface == null) {
                startEncoder();
            }
            // Only frames with a strictly later timestamp are encoded. For example, two frames
            // both at 40,000,000 ns result in the second one being logged and dropped.
            if ( encoderSurface != null && currentPtsNs > lastEncodePtsNs) {
                encoderSurface.makeCurrent();
                GlViewport.set(encodeWidth, encodeHeight);
                if (LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 2) == false) {
                    notifyStopped(1204);
                } else {
                    // Animations are advanced here only when the preview pass did not already do
                    // it for this frame.
                    if (isPreviewPaused()) {
                        drawLayersToPreview();
                    }     
                    setLayersVisible(true);
                    LayerShader.flushLayers();
                    // Pending encoder output is drained before the new frame is submitted. The
                    // last encoded timestamp is recorded before the swap.
                    encoder.drainVideo();
                    lastEncodePtsNs = currentPtsNs;
                
                    if(speedController !=null){        
                        // The speed controller rescales the timestamp. A negative result means the
                        // frame is not submitted to the encoder.
                        long  ptsUs= speedController.adjustTimestamp(currentPtsNs);
                        if(ptsUs>=0){
                            encoderSurface.setPresentationTime(ptsUs);
                            encoderSurface.swapBuffers();//这是阻塞函数 从硬编出来
                        }
                    }else{
                        encoderSurface.setPresentationTime(currentPtsNs);
                        encoderSurface.swapBuffers();//这是阻塞函数 从硬编出来
                   }
                }
            } else {
                LSOLog.e("encode error; drop this frame!! current TimeStamp (NS):" + currentPtsNs+ " last :" + lastEncodePtsNs);
            }
        } else {
            // While recording is paused, the mic is paused too, so its frame count stops and
            // timestamps continue without a gap on resume.
            if (encoderSurface != null && micLine != null
                    && micLine.paused == false) {
                micLine.pause();
            }
        }
    }

    final void drawFrame() {
        // Finished layers are cleared again after drawing, including those marked during this
        // frame.
        drawAndEncodeFrame();
        removeFinishedLayers();
    }

    // 按帧率计算下一帧的时间戳,帧率无效时按25帧计算
    private long nextPtsUs() {
        // The counter is incremented first, so the first timestamp is one interval rather than 0.
        // For example, at 30 fps frame 3 gives 100,000 µs, and a rate of 0 uses 25 fps, giving
        // 40,000 µs per frame.
        frameCount++;
        if (encodeFrameRate <= 0) {
            return frameCount * 1000000 / 25;
        } else {
            return frameCount * 1000000 / encodeFrameRate;
        }
    }

}
