/*
 * Runs a camera preview on its own GL thread and can record the composited layers to a video file.
 * startDrawPad spawns the thread that executes run(), which builds the EGL context, the preview
 * window surface and the camera layer, then signals back through the frameLock handshake so the
 * caller learns whether start succeeded. Each loop pass applies queued layer additions, removals
 * and reorderings, draws all layers to the preview when the camera has a new frame, and, once an
 * encoder surface exists and a frame is requested, draws them again to the encoder with a
 * timestamp taken from the mic, the PCM line or a frame count. Calls made off the draw thread
 * queue layer work in pendingLayers, removedLayers and the reorder fields, which the draw thread
 * applies. Stopping clears running; the thread then drains and releases the encoder and audio,
 * merges recorded PCM audio into the output when there is some, and frees the layers and EGL.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 说明:本类继承于DrawPad, 在单独的线程中运行摄像头的预览, 并可以把画面编码录制成视频;
 */

public class LSOCameraRunnableOLD extends DrawPad implements Runnable {
    /**
     * Guards the three pending reorder fields below; any thread may set them, and
     * applyPendingLayers on the draw thread reads and clears them.
     */
    private Object layerLock = new Object();
    /**
     * Monitor for the waitForFrame/signalFrame handshake; frameReady is the flag it guards,
     * volatile because waitForFrame resets it before taking the lock.
     */
    private final Object frameLock = new Object();
    private Surface displaySurface = null;
    private volatile boolean frameReady = false;
    /**
     * True while teardown merges audio into the output; a waitForFrame loop that sees it stops
     * waiting.
     */
    private boolean mergingAudio = false;
    private EglWindowSurface previewWindow;
    /**
     * Created by startEncoding and released in teardown; startEncoding refuses to run while it is
     * non-null, so one encoding session exists at a time.
     */
    private YuvEncoder yuvEncoder = null;
    private TimeStamper timeStamper = null;
    /**
     * Kept so that a timeStamper or micLine created after adjustEncodeSpeed still gets the chosen
     * speed.
     */
    private float encodeSpeed = 1.0f;
    private Object loopLock = new Object();
    private boolean outputPending = false;
    private boolean encoderReady = false;
    /**
     * Wraps the encoder's input surface in this EGL context; while it is null no frame is encoded.
     */
    private EglWindowSurface encoderSurface = null;
    private boolean recordMic = false;
    private float audioVolume = 1.0f;
    /**
     * The mic and the extra PCM line are kept mutually exclusive by setRecordMic and
     * setRecordExtraPcm.
     */
    private MicLine micLine = null;
    private Object audioLock = new Object();
    private AudioLine extraAudioLine = null;
    private FrameGrabber frameGrabber = null;
    private boolean releasing = false;
    /**
     * Filled from extraAudioLine.stop() during teardown; together with tempPath it triggers the
     * audio merge.
     */
    private String audioOutputPath = null;
    private EglCore eglCore;
    private boolean useFrontCamera = false;
    private LanSongFilter cameraFilter = null;
    private long frameCount = 0;
    /**
     * Set true only after the camera layer is previewing, so it gates the draw loop and the
     * add*Layer methods that return null when not running.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by the draw thread before signalFrame and read by startDrawPad after its wait
     * returns.
     */
    private boolean startSucceeded = false;
    private String outputPath = null;
    /**
     * Set only when the PCM line is active: video then goes here first and is merged with the
     * audio into outputPath at teardown.
     */
    private String tempPath = null;
    private long recordStartTime = 0;
    /**
     * Layers created off the draw thread, waiting for applyPendingLayers to set them up on the GL
     * thread; guarded by its own monitor.
     */
    private ArrayList<Layer> pendingLayers;
    /**
     * Layers marked removed, released on the draw thread by applyPendingLayers; its monitor also
     * guards removeAllPending.
     */
    private ArrayList<Layer> removedLayers;
    private boolean removeAllPending;
    /**
     * Decides in waitForFrame whether to keep waiting until signalled or to wait once with a
     * timeout.
     */
    private boolean encoderStarted = false;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;

    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
    private LayerMove pendingLayerMove = null;


    private int encodeWidth;
    private int encodeHeight;
    private int encodeBufferSize;
    /**
     * Fixed at 25 by setEncoderParams and passed to the camera layer and the encoder.
     */
    private int frameRate;
    private CameraLayer2 cameraLayer;
    /**
     * True only when setEncoderParams got a positive width, height and computed size; the loop
     * encodes only while it holds.
     */
    private boolean encodeReady;
    /**
     * Wall-clock millis of the first previewed frame, or of the frame after a time reset; runtime
     * is measured from it.
     */
    private long lastFrameTime = 0;
    /**
     * The thread executing runLoop; isDrawThread compares against it.
     */
    private Thread drawThread;
    /**
     * Presentation time of the current frame in nanoseconds; layers and callbacks receive it
     * divided by 1000, in microseconds.
     */
    private long currentTimestamp = 0;
    /**
     * Starts at -1 so a first frame stamped 0 still passes the strictly-increasing check before
     * encoding.
     */
    private long lastEncodedTimestamp = -1;
    private long audioStartTime = -1; // 音频开始时间(微秒)
    private long timeOffset = 0;
    private long pausedDuration = 0; // 暂停的总时长
    private long pauseStartTime = 0; // 暂停开始时间
    private long frameIntervalMs = 40; //如果用定时器刷新时, 刷新间隔.
    private boolean editModeVideo = false;
    private Thread encodeThread;
    /**
     * Set when the loop spawns the DrawLoopTask thread; while true the loop skips the encode step
     * and releaseDrawPad joins that thread.
     */
    boolean encodeThreadRunning = false;
    private boolean pendingFlag = false;
    private Timer frameTimer = null;
    /**
     * Encoding happens only while this is true under frameRequestLock; the loop clears it once an
     * available camera frame has been handled.
     */
    boolean frameRequested = false;
    Object frameRequestLock = new Object();
    private List<LSOAudioLayer> audioLayers;

    /**
     * 说明:初始化DrawPadRunnable,设置宽度和高度;
     *
     * @param width
     * @param height
     */
    public LSOCameraRunnableOLD(Context ctx, int width, int height) {
        super(ctx, width, height);

        // These static contexts are set before any camera layer or clock computation can run.
        CameraLayer.mContext = ctx;
        Clock.context = ctx;
        removedLayers = new ArrayList<Layer>();
        pendingLayers = new ArrayList<Layer>();

        audioLayers = new ArrayList<LSOAudioLayer>();
        encoderStarted = false;
    }

    /**
     * True only on the loop thread, where a GL context is current, so add*Layer can set a layer up
     * immediately instead of queueing it.
     */
    private boolean isDrawThread() {

        if (Thread.currentThread() == drawThread) {
            return true;
        }

        return false;

    }


    /**
     * 说明:设置摄像头参数,在startDrawPad前调用有效;
     *
     * @param isFrontCamera true:使用前置摄像头;false:使用后置摄像头,
     * @param filter        摄像头图层使用的滤镜;
     */
    public void setCameraParam(boolean isFrontCamera, LanSongFilter filter) {
        // Read only when runLoop creates the camera layer, which it does only while cameraLayer is
        // null, so later calls don't change a running camera.
        useFrontCamera = isFrontCamera;
        cameraFilter = filter;
    }


    /**
     * 改变编码速度
     *
     * @param speed
     */
    public void adjustEncodeSpeed(float speed)
    {
        // Applies the speed to objects already alive and stores it so startEncoding can apply it
        // to ones created later.
        if (timeStamper != null) {
            timeStamper.setSpeed(speed);
        }
        if (micLine != null) {
            micLine.setSampleSpeed(speed);
        }
        encodeSpeed = speed;
    }

    public float getTouchX(float x) {
        return (x);
    }

    public float getTouchY(float y) {
        return (y);
    }
    /**
     * 说明:设置预览的Surface;
     * @param view
     * @param surface 预览用的Surface;
     */
    public void setDisplaySurface(View view, Surface surface) {
        // The view argument is unused; if surface is still null when the thread starts, runLoop
        // reports start failure.
        displaySurface = surface;
    }

    /**
     * 配置编码器参数,初始化编码器;
     *
     * @param width   编码器输出的视频宽度;
     * @param height  编码器输出的视频高度;
     * @param pathStr 保存的视频地址;
     */
    public void setEncoderParams(int width, int height, String pathStr) {
        outputPath = pathStr;
        encodeWidth = width;
        encodeHeight = height;
        // The value from Clock.calcBitrate for the pixel count is later passed as the quality
        // argument to the encoder's setup.
        encodeBufferSize = Clock.calcBitrate(encodeWidth * encodeHeight, 0);
        frameRate = 25;
        if (encodeWidth > 0 && encodeHeight > 0 && encodeBufferSize > 0) {
            encodeReady = true;
            // With frameRate 25 the timer period is 1000 / 25 = 40 ms.
            frameIntervalMs = (1000 / frameRate);
        } else {
            encodeReady = false;
            LSOLog.w("set yuvEncoder enable error. may be some param is error.");
        }
    }

    /**
     * 说明:开启一个线程,即本类的run函数, 用来预览摄像头画面;<p>
     *
     * @return true:开启成功; false:失败;
     * <p>
     * 本函数是阻塞方法, 会等待预览线程启动后再返回.
     */
    @Override
    public boolean startDrawPad() {
        // running becomes true only once the loop is running, so while it is already running the
        // call starts nothing and returns the flag from the earlier start.
        if (running.get() == false) {
            setThreadRunning(true);
            new Thread(this).start();
            // Blocks until runLoop signals success or failure, or the wait times out.
            waitForFrame();
        }

        return startSucceeded;
    }

    /**
     * 说明:停止预览并释放, 等同于调用了releaseDrawPad方法;
     */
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
        // Lets the encode thread finish before teardown starts.
        if (encodeThreadRunning && encodeThread != null) {
            try {
                encodeThread.join();
                encodeThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        releasing = false;

        // Clearing running ends the draw loop; waitForFrame then blocks until teardown's final
        // signalFrame or a timeout.
        if (running.get()) {
            running.set(false);
            setThreadRunning(false);
            pauseRecordDrawPad();
            pauseRefreshDrawPad();
            waitForFrame();
        }
        padStarted = false;
        running.set(false);
        encoderReady = false;
        // Runs whether or not the loop was running, so release is safe to call more than once.
        renderer.releaseAll();
    }

    /**
     * 配置录制时,是否带录制声音,返回新建的MicLine, 方便动态设置mic的声音大小;
     *
     * @param recordMic true:录制,false:不录制
     */
    public MicLine setRecordMic(boolean recordMic) {
        this.recordMic = recordMic;
        // Mic and PCM recording exclude each other, so enabling the mic drops the PCM line.
        if (this.recordMic && extraAudioLine != null) {
            extraAudioLine.release();
            extraAudioLine = null;
        }
        if (micLine != null) {
            micLine.releaseMic();
            micLine = null;
        }
        // A fresh MicLine is created and returned whatever the flag is; only recordMic decides
        // whether startEncoding attaches it to the encoder.
        micLine = new MicLine();
        return micLine;
    }

    /**
     * 录制时,是否带PCM音乐文件;
     *
     * @param record true:录制
     * @param sr     sample rate 例如:44100
     * @param ch     channels 例如2
     * @param bit    bit 例如16bit
     * @return 返回AudioLine的实例;用以动态设置audio的一些属性.
     */
    public AudioLine setRecordExtraPcm(boolean record, int sr, int ch, int bit) {
        // When record is false nothing changes and null is returned; otherwise, under audioLock,
        // the mic is disabled and any previous PCM line is replaced.
        if (record) {
            synchronized (audioLock) {
                if (recordMic) {
                    recordMic = false;
                    if (micLine != null) {
                        micLine.releaseMic();
                        micLine = null;
                    }
                }
                if (extraAudioLine != null) {
                    extraAudioLine.release();
                    extraAudioLine = null;
                }
                extraAudioLine = new AudioLine(sr, ch, bit);
                extraAudioLine.prepare();
                return extraAudioLine;
            }
        }
        return null;
    }

    @Override
    public void finize() {
        super.finize();
        // Called after the superclass cleanup so the renderer is released last.
        renderer.releaseAll();
    }

    /**
     * 本方法在startDrawPad之前调用,主要用于设置编辑模式的录制;
     *
     * @param value
     */
    @Override
    public void setEditModeVideo(boolean value) {
        // Read in startEncoder, which switches LayerShader into edit mode before the encoder is
        // set up.
        editModeVideo = value;
    }


    public MicLine getMicLine() {
        return micLine;
    }

    public AudioLine getAudioLine() {
        return extraAudioLine;
    }


    /**
     * 说明:设置mic音量,如果调用过setRecordMic方法,需要在开始录制后设置有效;
     *
     * @param volume 音量;
     */
    public void setAudioVolume(float volume) {
        audioVolume = volume;
        // The volume is also stored and reapplied by startEncoding when the mic is attached.
        if (micLine != null) {
            micLine.setVolume(audioVolume);
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    protected final void resetLayers() {
        // Each layer is reset in the order state, refresh, texture.
        for (Layer layer : layers) {
            layer.resetState();
            layer.refresh();
            layer.resetTexture();
        }
    }

    /**
     * Each layer is drawn for the encoder or for the preview, then refreshed; the layers lock
     * keeps the list stable against concurrent changes.
     */
    private void updateLayersState(boolean isRecording) {
        synchronized (layers) {
            for (Layer layer : layers) {
                if (isRecording)
                    layer.drawForEncode();
                else
                    layer.drawForPreview();

                layer.refresh();
            }
        }
    }

    /**
     * Returns true only if the encoder exists and setup succeeds; on failure it drops the encoder
     * and wakes any waiter so startDrawPad or releaseDrawPad cannot hang.
     */
    private boolean startEncoder(int quality) {
        if (editModeVideo) {
            LayerShader.enableEditMode();
        }

        if (yuvEncoder != null) {
            try {
                // A temporary file is used only when a PCM line exists, so video and audio can be
                // merged at teardown.
                if (extraAudioLine != null) {
                    // 先写到临时文件, 录制结束后再和音频合并到最终地址.
                    tempPath = FileUtils.createTempPath();
                    yuvEncoder.setup(encodeWidth, encodeHeight, quality, frameRate, tempPath);
                } else {
                    yuvEncoder.setup(encodeWidth, encodeHeight, quality, frameRate, outputPath);
                }
                return true;
            } catch (Exception e) {
                LSOLog.e("DrawPad Camera Error.", e);
                yuvEncoder = null;
                signalFrame();
                return false;
            }
        }
        return false;
    }

    final boolean startEncoding() {
        // Requires valid encode parameters and no live encoder, which makes a second start a
        // logged error instead of a second session.
        if (encodeReady && yuvEncoder == null) //参数有效且yuvEncoder为空才继续;
        {
            timeStamper = new TimeStamper();
            yuvEncoder = new YuvEncoder();
            // Setup is tried at the full quality value and then at 75% of it; for example
            // 4,000,000 first and 3,000,000 second, and failure of both disables encoding.
            if (!startEncoder(encodeBufferSize) && !startEncoder((int) (encodeBufferSize * 0.75f))) {
                yuvEncoder = null;
                setUpdateModeError(1201);
                yuvEncoder = null;
                timeStamper = null;
                setEncodeDisabled(true);
                signalFrame();
                return false;
            }

            // The encoder's input surface is wrapped in the same EGL context as the preview so
            // both can be drawn from this thread.
            encoderSurface = new EglWindowSurface(eglCore, yuvEncoder.getInputSurface());
            if (encoderSurface.create()) {
                setEncodeDisabled(false);

                // Timing restarts from zero for each encoding session so timestamps start at 0 and
                // increase from there.
                frameCount = 0;
                currentTimestamp = 0;
                lastEncodedTimestamp = -1;
                timeStamper.reset();
                timeStamper.setSpeed(encodeSpeed);
                frameTimer = new Timer();
                // The FrameTask runs at once and then every frameIntervalMs, 40 ms at 25 fps.
                frameTimer.schedule(new FrameTask(this), 0, frameIntervalMs);
                // Audio is enabled only when the mic flag is set, and the mic then feeds the same
                // encoder at the current volume and speed.
                if (recordMic) {
                    yuvEncoder.enableAudio();
                    micLine.setVolume(audioVolume);
                    micLine.setEncoder(yuvEncoder);
                    micLine.setSampleSpeed(encodeSpeed);
                }
                try {
                    // A start failure sets the error but still returns true, because the surface
                    // was created.
                    yuvEncoder.start();
                    encoderStarted = true;
                } catch (Exception e) {
                    encoderStarted = false;
                    setUpdateModeError(1201);
                }
                signalFrame();
                return true;
            } else {
                LSOLog.e("create yuvEncoder surface error .!!!");
                encoderSurface = null;
                setUpdateModeError(1201);
                signalFrame();
                return false;
            }
        } else {
            // Reached when parameters are invalid or an encoder already exists; the waiter is
            // still woken.
            LSOLog.w("yuvEncoder startPreview is error, may be param error or yuvEncoder is running");
            setUpdateModeError(1201);
            signalFrame();
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // Any exception from the loop, including one rethrown after teardown, wakes the waiter
            // and is reported as error 1200.
            runLoop();
        } catch (Exception e) {
            signalFrame();
            e.printStackTrace();
            setUpdateModeError(1200);
            LSOLog.e("camera runnable is error!!!", e);
        }
    }

    private void runLoop() throws Exception {

        // With rotated encoding the output sizes are aligned by Clock.alignSize before any encoder
        // uses them.
        if (this.rotateEncode) {
            encodeHeight = Clock.alignSize(encodeHeight);
            encodeWidth = Clock.alignSize(encodeWidth);
        }

        // Recorded first so isDrawThread is already true for work done on this thread during
        // setup.
        drawThread = Thread.currentThread();

        // Each failure path below sets startSucceeded false and calls signalFrame so the blocked
        // startDrawPad returns.
        if (displaySurface == null) {
            startSucceeded = false;
            signalFrame();

        } else {
            // The preview window surface is created in this new EGL context; start fails if it
            // cannot be created.
            eglCore = new EglCore(1);
            previewWindow = new EglWindowSurface(this.eglCore, this.displaySurface);
            startSucceeded = this.previewWindow.create();
            if (!startSucceeded) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }

                signalFrame();
            } else {
                if (cameraLayer == null) {
                    //添加摄像头图层2;
                    cameraLayer = new CameraLayer2(this.context, useFrontCamera, viewWidth, this.viewHeight, cameraFilter, DrawPadUpdateMode.AUTO_FLUSH);
                }
                // The camera layer is given the encode frame rate, 25 once setEncoderParams has
                // run.
                cameraLayer.setFrameRate(frameRate);
                frameCount = 0;

                // The preview surface must be current before viewport setup and camera layer
                // setup, which use GL.
                previewWindow.makeCurrent();
                glViewport.set(this.viewWidth, this.viewHeight);
                glViewport.apply();
                GlUtils.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
                try {
                    // If camera setup throws, EGL and the layer are released and the method
                    // returns without entering the loop.
                    this.cameraLayer.setup();
                } catch (Exception e) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    if (cameraLayer != null) {
                        cameraLayer.releaseLayer();
                        cameraLayer = null;
                    }
                    startSucceeded = false;
                    signalFrame();
                    return;
                }

                // A camera that did not start previewing counts as a failed start.
                if (cameraLayer.isPreviewing() == false) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    if (cameraLayer != null) {
                        cameraLayer.releaseLayer();
                        cameraLayer = null;
                    }

                    startSucceeded = false;
                    signalFrame();
                    LSOLog.e("camera open error... not preview");
                } else {
                    // The camera layer goes in first, so it sits below layers added later.
                    addLayerInternal(this.cameraLayer);

                    running.set(true);
                    // running is set before signalling, so startDrawPad sees the loop as started
                    // when it wakes.
                    signalFrame();

                    LayerShader.init();
                    // An exception in the loop is kept until the teardown below has run, so the
                    // encoder, audio, timer, layers and EGL are released on that path too.
                    Exception loopError = null;
                    try {
                        while (running.get()) {
                            // Each pass waits for a refresh, then applies queued layer changes
                            // before drawing.
                            waitForRefresh();
                            applyPendingLayers();
                            // 空的同步块, 只用来和其他线程同步;
                            synchronized (loopLock) {
                            }
                            // The preview is drawn only for a new camera frame and only while the
                            // pad is not paused.
                            if (cameraLayer != null && cameraLayer.hasNewFrame()) {
                                if (previewWindow != null && !isDrawPadPaused()) {
                                    previewWindow.makeCurrent();
                                    // lastFrameTime changes only in the else branch, so the
                                    // runtime counts from the first frame or the last reset; 2,000
                                    // ms after it the value is 2,000,000 µs.
                                    if (lastFrameTime != 0 && !timeReset) {
                                        setRunTimeUs((System.currentTimeMillis() - lastFrameTime) * 1000);
                                    } else {
                                        setRunTimeUs(0);
                                        lastFrameTime = System.currentTimeMillis();
                                        timeReset = false;
                                    }

                                    // Layers get the same microsecond time the last encoded frame
                                    // was stamped with.
                                    for (Layer layer : layers) {
                                        layer.updateFrameTime(currentTimestamp / 1000);
                                    }

                                    onPreviewProgress(currentTimestamp / 1000);

                                    synchronized (layers) {
                                        for (Layer layer : layers) {
                                            layer.updateTexture();
                                        }
                                    }

                                    glViewport.set(viewWidth, viewHeight);
                                    glViewport.apply();
                                    GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);

                                    // A failed beginDraw sets error 1204 and skips drawing,
                                    // snapshot and swap for this frame.
                                    if (!LayerShader.beginDraw(0.0f, 0.0f, 0.0f, 0.0f, 1))
                                        setUpdateModeError(1204);
                                    else {
                                        updateLayersState(false);
                                        LayerShader.endDraw();
                                        // Snapshots are taken after endDraw and before swap, while
                                        // the frame is still in the preview surface.
                                        if (hasPendingSnapshot()) {
                                            takeSnapshot();
                                        }

                                        previewWindow.setPresentationTime(currentTimestamp);
                                        previewWindow.swapBuffers();

                                    }
                                }

                            }

                            // The encode step runs only with valid encode parameters; otherwise,
                            // if an encoder surface exists and the mic is running unpaused, the
                            // mic is paused instead.
                            if (encodeReady && !isFrameRequestedOrStopped()) {
                                // Before any encoder surface exists, one DrawLoopTask thread is
                                // started, and this step is skipped while that thread runs.
                                if (encoderSurface == null && !encodeThreadRunning) {

                                    encodeThreadRunning = true;
                                    encodeThread = new Thread(new DrawLoopTask(this));
                                    encodeThread.start();

                                }
                                synchronized (frameRequestLock) {
                                    // A requested frame is encoded only while not paused, with no
                                    // encode thread running and a camera frame available.
                                    if (frameRequested && !isDrawPadPaused() && !encodeThreadRunning) {
                                        if (cameraLayer != null && cameraLayer.isFrameAvailable()) {
                                            if (encoderSurface != null) {
                                                // The frame timestamp comes from the first audio
                                                // source present: the mic, then the PCM line, else
                                                // the frame count.
                                                if (micLine != null) {
                                                    if (!micLine.isMicRunning()) {
                                                        micLine.startMic();
                                                        // Starting the mic restarts the timeline at 0, and
                                                        // -1 lets that first frame through.
                                                        lastEncodedTimestamp = -1;
                                                        currentTimestamp = 0;
                                                    } else {
                                                        if (micLine.paused)
                                                        {
                                                            micLine.resumeMic();
                                                            currentTimestamp = 0;
                                                        } else {
                                                            // The time is a fixed constant times the mic's
                                                            // buffer count plus the nanoseconds elapsed since
                                                            // its start time.
                                                            currentTimestamp = (long) (2.3219956E07F * micLine.bufferCount + (System.nanoTime() - micLine.startTimeNs));
                                                        }
                                                    }
                                                } else if (extraAudioLine != null)//录制了PCM
                                                {
                                                    // The PCM line is started by the first encoded
                                                    // frame, and its start time becomes the zero point
                                                    // of the timeline.
                                                    if (!extraAudioLine.isRecording()) {
                                                        extraAudioLine.start();
                                                        lastEncodedTimestamp = -1;
                                                        audioStartTime = extraAudioLine.startTimeUs; // 记录开始时间
                                                        pausedDuration = 0;
                                                        currentTimestamp = 0;
                                                    } else {
                                                        if (audioStartTime < 0) {
                                                            audioStartTime = extraAudioLine.startTimeUs;
                                                        }

                                                        if (audioStartTime > 0) {
                                                            // Microseconds since the audio start, less pauses,
                                                            // times 1000 for nanoseconds; 2,500,000 µs elapsed
                                                            // with 500,000 µs paused gives 2,000,000,000 ns.
                                                            currentTimestamp = (System.currentTimeMillis() * 1000 - audioStartTime - pausedDuration) * 1000;// 纳秒
                                                        } else {
                                                            // A start time that is not yet positive means the
                                                            // line has not produced one; the timeline stays at 0
                                                            // and the frame is expected to be dropped.
                                                            audioStartTime = extraAudioLine.startTimeUs;
                                                            currentTimestamp = 0;
                                                            LSOLog.w("audio play is too slow. drop this frame");
                                                        }
                                                    }
                                                } else {
                                                    // Without audio the time follows the frame count;
                                                    // frame 3 at 25 fps gives 3 × 1,000,000 / 25 =
                                                    // 120,000 µs, then × 1000 = 120,000,000 ns.
                                                    if (frameRate <= 0)
                                                        currentTimestamp = (frameCount * 1000000 / 25) * 1000;
                                                    else
                                                        currentTimestamp = (frameCount * 1000000 / frameRate) * 1000;
                                                    frameCount++;
                                                }

                                                if (timeStamper != null) {
                                                    // The timeStamper maps the raw time through the
                                                    // encode speed before the monotonic check.
                                                    currentTimestamp = timeStamper.convert(currentTimestamp);
                                                }

                                                // Encoded timestamps must strictly increase; an
                                                // equal or earlier one drops the frame.
                                                if (currentTimestamp > lastEncodedTimestamp) {

                                                    // The encoder surface is drawn at the encode size,
                                                    // then the preview surface is made current again.
                                                    encoderSurface.makeCurrent();
                                                    glViewport.set(encodeWidth, encodeHeight);
                                                    glViewport.apply();
                                                    LayerShader.beginDraw(0f, 0f, 0f, 0f, 1);

                                                    onEncodeFrame(currentTimestamp / 1000);
                                                    updateLayersState(true);

                                                    LayerShader.endDraw();

                                                    // Pending encoder output is drained before the next
                                                    // frame is submitted.
                                                    yuvEncoder.drainVideo();
                                                    lastEncodedTimestamp = currentTimestamp;
                                                    encoderSurface.setPresentationTime(currentTimestamp);
                                                    encoderSurface.swapBuffers();

                                                    // 恢复到原尺寸,也就是预览尺寸.
                                                    previewWindow.makeCurrent();
                                                    // Only the viewport is set here; the preview draw
                                                    // applies it again before use.
                                                    glViewport.set(viewWidth, viewHeight);

                                                } else {
                                                    LSOLog.e("yuvEncoder error; drop this frame!! current TimeStamp (NS):" + currentTimestamp + " last :" + lastEncodedTimestamp);
                                                }
                                            } else {
                                                LSOLog.e("yuvEncoder error; drop this frame!! current TimeStamp (NS):" + currentTimestamp + " last :" + lastEncodedTimestamp);
                                            }
                                            // The request is cleared even when the frame is
                                            // dropped, so one request yields at most one frame.
                                            frameRequested = false;
                                        }
                                        // Progress is posted in microseconds, and only while still
                                        // running.
                                        if (running.get())
                                            postProgress(currentTimestamp / 1000);

                                    }
                                }
                            } else if (encoderSurface != null && micLine != null && micLine.paused == false)
                                micLine.pauseMic();

                            // Applied again after drawing so changes queued during this pass take
                            // effect before the next refresh.
                            applyPendingLayers();
                            Clock.sleepMs(1);
                        }
                    } catch (Exception e) {
                        loopError = e;
                    }

                    // Teardown order: drain video, release the shader, stop audio, cancel the
                    // timer, end and release the encoder, then merge, so the merge reads finished
                    // files.
                    if (yuvEncoder != null) {
                        yuvEncoder.drainVideo();
                    }
                    LayerShader.release();
                    running.set(false);
                    // Locks this object and audioLock so setRecordExtraPcm cannot swap the audio
                    // line while it is being stopped.
                    synchronized (this) {
                        synchronized (audioLock) {
                            if (micLine != null) {
                                micLine.stopMic();
                                micLine.releaseMic();
                                micLine = null;
                            }
                            if (extraAudioLine != null) {
                                // stop() returns the PCM output path that the merge below needs.
                                audioOutputPath = extraAudioLine.stop();
                                extraAudioLine.release();
                                extraAudioLine = null;
                            }
                        }

                        if (frameTimer != null) {
                            frameTimer.cancel();
                            frameTimer = null;
                        }
                        try {
                            if (yuvEncoder != null) {
                                // End of stream is signalled before release so the encoder can
                                // finish the file.
                                yuvEncoder.signalEndOfStream(-1);
                                yuvEncoder.release();
                                yuvEncoder = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (timeStamper != null) {
                            timeStamper.release();
                            timeStamper = null;
                        }
                        if (encoderSurface != null) {
                            encoderSurface.release();
                            encoderSurface = null;
                        }

                        // Merging happens only when video went to a temp file and audio produced a
                        // path; the temp file is deleted afterwards.
                        if (tempPath != null && audioOutputPath != null) {
                            mergingAudio = true;
                            mergeAudioVideo(tempPath, audioOutputPath, outputPath);
                            FileUtils.deleteFile(tempPath);
                            mergingAudio = false;
                        }

                        // Completion is posted with the final path after any audio merge has run;
                        // a loop that failed posts none, and run() reports its error.
                        if (loopError == null) {
                            postCompleted(outputPath);
                        }
                        outputPending = false;
                    }
                    // Layers, then the base class, then the preview surface, then the EGL context
                    // are released, so the context outlives the layer resources.
                    clearAllLayers();
                    super.release();
                    if (previewWindow != null) {
                        previewWindow.release();
                        previewWindow = null;
                    }
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }

                    displaySurface = null;
                    encodeReady = false;
                    cameraLayer = null;
                    // Wakes a releaseDrawPad blocked in waitForFrame now that teardown is done.
                    signalFrame();

                    onThreadFinished();
                    if (loopError != null) {
                        // The loop's exception is rethrown only after cleanup, so run() still logs
                        // and reports it.
                        throw loopError;
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        // Clearing running ends a loop still running when the object is finalized.
        running.set(false);
    }

    /**
     * @param updateMode
     * @param fpsMs      本类不使用此方法.
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode updateMode, int fpsMs) {

        // The update mode is fixed for this class; the call only logs.
        LSOLog.e("setUpdateMode is not used");
    }


    @Override
    public void pauseRecordDrawPad() {

        super.pauseRecordDrawPad();

        // The pause start is stored in microseconds, the unit pausedDuration and the PCM
        // timestamps use.
        pauseStartTime = System.currentTimeMillis() * 1000;

    }


    @Override
    public void resumeRecordDrawPad() {
        super.resumeRecordDrawPad();
        if (extraAudioLine != null) {
            extraAudioLine.resumeRecord();
        }

        // 恢复时计成暂停时间;
        long pauseEnd = System.currentTimeMillis() * 1000;
        // For example a pause from 10,000,000 µs to 10,500,000 µs adds 500,000 µs to
        // pausedDuration.
        long pauseDur = pauseEnd - pauseStartTime;
        pausedDuration += pauseDur;
    }

    public CameraLayer2 getCameraLayer() {
        return this.cameraLayer;
    }


    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        BitmapLayer bitmapLayer;
        // Like every add*Layer method: on the draw thread the layer is set up and added now;
        // elsewhere it is queued and marked pending until applyPendingLayers sets it up.
        bitmapLayer = new BitmapLayer(bitmap, this.viewWidth, this.viewHeight, filter, updateMode);
        if (isDrawThread()) {
            bitmapLayer.setup();
            addLayerInternal(bitmapLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(bitmapLayer);
            }
            bitmapLayer.markPending();
        }

        return bitmapLayer;
    }

    /**
     * Unlike the addGif, MV, View and Canvas variants, the bitmap, video and data layer methods do
     * not check running and queue even when stopped.
     */
    public BitmapLayer addBitmapLayer(Bitmap bitmap, boolean canEncoder) {
        BitmapLayer bitmapLayer;
        bitmapLayer = new BitmapLayer(bitmap, this.viewWidth, this.viewHeight, canEncoder);
        if (isDrawThread()) {
            bitmapLayer.setup();
            addLayerInternal(bitmapLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(bitmapLayer);
            }
            bitmapLayer.markPending();
        }

        return bitmapLayer;
    }

    public VideoLayer2 addVideoLayer2(String path) {

        BoxMediaInfo mediaPlayer = new BoxMediaInfo(path);
        // Returns null when the media info cannot be prepared.
        if (mediaPlayer.prepare()) {
            VideoLayer2 videoLayerSrc = new VideoLayer2(this.context, mediaPlayer, this.viewWidth, this.viewHeight, null, updateMode);
            if (isDrawThread()) {
                videoLayerSrc.setup();
                addLayerInternal(videoLayerSrc);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(videoLayerSrc);
                }
                videoLayerSrc.markPending();
            }
            return videoLayerSrc;
        } else {
            return null;
        }

    }

    /**
     * 说明:新增一个自定义的数据图层,返回DataLayer;
     *
     * @param width  需要渲染的区域宽度
     * @param height 需要渲染的区域高度
     * @return DataLayer
     */
    @Override
    public DataLayer addDataLayer(int width, int height) {
        DataLayer dataLayer;

        // The data layer gets its own content size and is placed in the view-sized pad.
        dataLayer = new DataLayer(width, height, viewWidth, viewHeight, null, updateMode);
        if (isDrawThread()) {
            dataLayer.setup();
            addLayerInternal(dataLayer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(dataLayer);
            }
            dataLayer.markPending();
        }
        return dataLayer;
    }


    public GifLayer addGifLayer(String path) {
        // Returns null when the pad is not running.
        if (running.get()) {
            GifLayer glLayer = new GifLayer(path, this.viewWidth, this.viewHeight);
            if (isDrawThread()) {
                glLayer.setup();
                addLayerInternal(glLayer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(glLayer);
                }
                glLayer.markPending();
            }
            return glLayer;
        }
        return null;

    }

    public GifLayer addGifLayer(int resId) {
        if (running.get()) {
            GifLayer glLayer = new GifLayer(context, resId, this.viewWidth, this.viewHeight);

            if (isDrawThread()) {
                glLayer.setup();
                addLayerInternal(glLayer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(glLayer);
                }
                glLayer.markPending();
            }
            return glLayer;
        }
        return null;

    }

    /**
     * 增加一个MV图层;
     * @param lsoMvAsset MV资源;
     * @return 返回MVLayer类;
     */
    public MVLayer2 addMVLayer(LSOMvAsset2 lsoMvAsset) {
        if (running.get()) {
            // Any exception while building the layer is logged and null is returned.
            try {
                MVLayer2 layer = new MVLayer2(lsoMvAsset, this.viewWidth, this.viewHeight, updateMode);
                if (isDrawThread()) {
                    layer.setup();
                    addLayerInternal(layer);
                } else {
                    synchronized (pendingLayers) {
                        pendingLayers.add(layer);
                    }
                    layer.markPending();
                }
                return layer;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LSOLog.e("add MVLayer error!");
        return null;
    }


    /**
     * 说明:向DrawPad中增加一个ViewLayer图层;
     *
     * @return ViewLayer
     */
    public ViewLayer addViewLayer() {
        if (running.get()) {
            // Returns null and logs when the pad is not running.
            ViewLayer layer = new ViewLayer(viewWidth, viewHeight, null, updateMode);
            if (isDrawThread()) {
                layer.setup();
                addLayerInternal(layer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            return layer;
        } else {
            LSOLog.e("DrawPad is not running . add ViewLayer error!");
            return null;
        }
    }


    /**
     * 参考 addViewLayer, 作用一致.
     *
     * @return
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        if (running.get()) {
            CanvasLayer layer = new CanvasLayer(viewWidth, viewHeight, null, updateMode);
            if (isDrawThread()) {
                layer.setup();
                addLayerInternal(layer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.markPending();
            }
            return layer;
        }
        return null;
    }


    /**
     * 继承自DrawPad,用来从预览渲染管道中移除指定的图层;
     *
     * @param layer ; 需要移除的图层;
     */
    @Override
    public void removeLayer(Layer layer) {
        // The layer is marked at once, but it is removed and released only on the draw thread in
        // the next applyPendingLayers.
        if (layer != null) {
            layer.markRemoved();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }
    }

    @Override
    public void removeAllLayer() {
        synchronized (removedLayers) {
            // Only a flag is set; the draw thread performs the removal after any individually
            // queued removals.
            removeAllPending = true;
        }
    }


    /**
     * 说明:增加一个音频图层;
     *
     * @param path      音频的地址;
     * @param timeStart 本音频在场景中的开始时间;
     */
    public LSOAudioLayer addAudioLayer(String path, long timeStart) {
        AudioSource assetAudioDecoder = new AudioSource(path);
        // The audio layer is made only for a source that prepares and has an audio track; it
        // starts at timeStart, does not loop and has no end limit.
        if (assetAudioDecoder.prepare() && assetAudioDecoder.hasAudio()) {
            LSOAudioLayer layer = new LSOAudioLayer(assetAudioDecoder);
            layer.setStartTimeOfComp(timeStart);
            layer.prepareAudio();
            layer.setLooping(false);
            layer.setEndTime(Long.MAX_VALUE);
            audioLayers.add(layer);
            return layer;
        } else {
            LSOLog.e("addAudioLayer error.path is :" + path);
            return null;
        }
    }


    /**
     * 删除指定的音频图层;
     *
     * @param layer 音频图层;
     */
    public void removeAudioLayer(LSOAudioLayer layer) {
        // Only a layer held in the list is released, so unknown or duplicate layers are ignored.
        if (audioLayers != null && layer != null && audioLayers.contains(layer)) {
            layer.release();
            audioLayers.remove(layer);
        }
    }

    /**
     * 删除所有的音频图层;
     */
    public void removeAllAudioLayer() {
        if (audioLayers != null) {
            // Every audio layer is released before the list is cleared.
            for (LSOAudioLayer layer : audioLayers) {
                layer.release();
            }
            audioLayers.clear();
        }
    }


    /**
     * Runs on the draw thread in a fixed order: removals, remove-all, additions, reordering, then
     * each layer's own pending state.
     */
    private void applyPendingLayers() {
        synchronized (removedLayers) {
            // Walks backwards so removing by index does not shift the entries still to visit.
            for (int i = (removedLayers.size() - 1); i >= 0; i--) {
                Layer l = removedLayers.get(i);
                removeLayerInternal(l);
                l.releaseLayer();
                removedLayers.remove(i);
            }
            removedLayers.clear();
            // Remove-all runs after the single removals, so layers queued for both are released
            // once by the loop.
            if (removeAllPending) {
                removeAllLayersInternal();
                removeAllPending = false;
            }
        }

        synchronized (pendingLayers) {
            if (pendingLayers.size() > 0) {
                for (int i = 0; i < pendingLayers.size(); i++) {
                    Layer l = pendingLayers.get(i);
                    // Setup happens here because this thread has the GL context current.
                    l.setup();
                    addLayerInternal(l);
                }
                pendingLayers.clear();
            }
        }

        // At most one back, one front and one move are kept, so a newer request made before this
        // runs replaces the older one.
        synchronized (layerLock) {
            if (bringToBackLayer != null) {
                moveToBack(bringToBackLayer);
                bringToBackLayer = null;
            }

            if (bringToFrontLayer != null) {
                moveToFront(bringToFrontLayer);
                bringToFrontLayer = null;
            }
            if (pendingLayerMove != null) {
                applyLayerMove(pendingLayerMove);
                pendingLayerMove = null;
            }
        }

        // Each active layer applies its own queued changes and updates its state before drawing.
        synchronized (layers) {
            for (Layer layer : layers) {
                layer.applyPending();
                layer.updateState();
            }
        }
    }

    /**
     * Called only after the loop has ended, on the draw thread, so it takes no locks; queued,
     * removed and active layers are all released.
     */
    private void clearAllLayers() {
        if (pendingLayers.size() > 0) {
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                pendingLayers.get(i).releaseLayer();
                pendingLayers.remove(i);
            }
            pendingLayers.clear();
        }
        if (removedLayers.size() > 0) {
            for (int i = (removedLayers.size() - 1); i >= 0; i--) {
                removedLayers.get(i).releaseLayer();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        if (layers.size() > 0) {
            for (int i = (layers.size() - 1); i >= 0; i--) {
                layers.get(i).releaseLayer();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * frameReady is cleared before the lock is taken; a signal can then come before or during the
     * wait.
     */
    private void waitForFrame() {
        frameReady = false;
        synchronized (frameLock) {
            // With a started encoder the wait repeats every 5 s until signalled, or until an audio
            // merge is seen in progress.
            if (encoderStarted) // 编码器已启动时, 一直等到收到通知;
            {
                while (!frameReady) {
                    try {
                        // A 5 s timeout bounds each wait, so a lost notify delays the caller but
                        // does not block it forever.
                        frameLock.wait(5000);
                        if (mergingAudio) {
                            break;
                        }
                    } catch (InterruptedException ie) {
                        LSOLog.e("DrawPadCamera wait out.", ie);
                    }
                }
            } else {
                // Without a started encoder there is a single wait of at most 5 s, whether or not
                // a signal arrives.
                try {
                    frameLock.wait(5000);
                } catch (InterruptedException ie) {
                    LSOLog.e("DrawPadCamera wait out.", ie);
                }
            }
        }
    }

    /*
     * 这里和上面waitForFrame是成对的;
     */
    private void signalFrame() {
        // Sets the flag under the lock before notify, and wakes a single waiter.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
    }

    /**
     * Only recorded here; the move happens in the next applyPendingLayers.
     */
    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            bringToBackLayer = layer;
        }
    }

    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            bringToFrontLayer = layer;
        }
    }

    /**
     * Replaces any move not yet applied; two calls before the next pass leave only the second.
     */
    public void changeLayerLayPosition(Layer layer, int position) {
        synchronized (layerLock) {
            pendingLayerMove = new LayerMove(layer, position);
        }
    }

    /**
     * Shares the pending move slot with changeLayerLayPosition, so the later of the two calls
     * wins.
     */
    public void swapTwoLayerPosition(Layer layer, Layer swapToLayer) {
        synchronized (layerLock) {
            pendingLayerMove = new LayerMove(layer, swapToLayer);
        }
    }


}
