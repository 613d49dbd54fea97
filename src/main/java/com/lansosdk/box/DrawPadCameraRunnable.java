/*
 * Runs a camera-fed drawing pad on its own thread: startDrawPad spawns the thread, which makes an
 * EGL context on the display surface, opens a CameraLayer and then loops, drawing every layer to
 * the screen and, while recording, into an encoder input surface. Callers on other threads add,
 * remove or reorder layers by queuing requests under locks, and the loop applies them on each
 * pass. Helper threads built from DrawPadCameraStopTask and DrawPadCameraReleaseTask, plus a Timer
 * running FrameTask, take part in starting encoders and ending segments. waitForFrame and
 * notifyFrame let callers block until the loop signals. Frame times follow the microphone, an
 * extra AudioLine, or a frame counter, and after the loop a temporary video file is muxed with
 * recorded audio into the output path.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主要绘制层是CameraLayer 可增加/移除各个子层.
 */
public class DrawPadCameraRunnable extends DrawPad implements Runnable {

    /**
     * When set and no external CameraLayer was given, runDrawLoop creates the camera layer at
     * 1920x1080, or 1080x1920 when the pad is taller than it is wide, instead of at pad size;
     * being static it affects every instance.
     */
    public static boolean forceCamera1080P = false;

    public static boolean forceExtMini = false;

    /**
     * Monitor for the waitForFrame/notifyFrame handshake between calling threads and the draw
     * thread; frameDone is the flag it guards.
     */
    private final Object waitLock = new Object();
    /**
     * Guards the three one-shot reorder requests, so a caller writing one and the loop consuming
     * and clearing it cannot interleave.
     */
    private Object layerLock = new Object();//两个层次顺序变化锁。
    private boolean cameraFrontFacing = false;
    private LanSongFilter cameraFilter = null;
    private Thread drawThread;
    private CameraLayer cameraLayer;
    /**
     * Layers created off the draw thread; processLayerQueues prepares and attaches them on the
     * next pass.
     */
    private ArrayList<Layer> pendingLayers;
    /**
     * Layers queued by removeLayer for detaching and release on the draw thread; this list's
     * monitor also guards removeAllPending.
     */
    private ArrayList<Layer> removedLayers;
    private boolean removeAllPending;
    private int encodeWidth;
    private int encodeHeight;
    private int encodeBitrate;
    private int encodeFps;
    private boolean encoderEnabled;
    private long currentTimestamp = 0;
    /**
     * Period of the FrameTask timer, recomputed as 1000 / fps with integer division, so 30 fps
     * gives 33 ms.
     */
    private long frameIntervalMs = 40;// in ms 1000*1000/25 microSec = 40ms
    /**
     * Presentation time of the last encoded frame, in nanoseconds; -1 means none yet, so a first
     * frame at time 0 still passes the strictly-increasing check.
     */
    private long lastEncodedTimestamp = -1;
    private boolean fullScreen = false;
    private Surface displaySurface = null;
    private volatile boolean frameDone = false;
    private EglCore eglCore;
    private EglWindowSurface displayWindow;
    /**
     * Set only after the camera is previewing and cleared by releaseDrawPad, by run's error path,
     * or by the loop itself when the mp3 mixer has stopped; clearing it ends the draw loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private long frameCount = 0;
    private MediaEncoder yuvEncoder = null;
    /**
     * Maps raw frame times to output times at encodeSpeed; a new one is made for each encoder in
     * startPreview and released in stopAndRelease.
     */
    private SpeedController timeStampSmoother = null;
    private float encodeSpeed = 1.0f;
    private Object segmentLock = new Object();
    /**
     * Set by the segmentStop methods; the loop then starts one release thread, stopAndRelease
     * clears it, and startPreview refuses to start while it is set.
     */
    private boolean segmentPending = false;
    /**
     * When set, video goes straight to encodePath instead of a temporary file, and the mux after
     * the loop is skipped.
     */
    private boolean segmentMode = false;
    private EglWindowSurface encoderWindow = null;
    private boolean started = false;
    private String encodePath = null;
    /**
     * Temporary video file used when an AudioLine exists outside segment mode; after the loop it
     * is muxed with musicRecordPath into encodePath and then deleted.
     */
    private String mergeTempPath = null;
    /**
     * Lets waitForFrame stop waiting after one 5 s wait while the mux runs, instead of looping
     * until notified.
     */
    private boolean mergeInProgress = false;
    private boolean recordMic = false;
    private float audioVolume = 1.0f;
    private MicLine micLine = null;
    private Object audioLock = new Object();
    private AudioLine audioLine = null;
    /**
     * Wall-clock start of AudioLine recording in microseconds; -1 means not yet taken, and the
     * loop fills it from audioLine.startTimeUs.
     */
    private long audioBaseTimestamp = -1;
    /**
     * Offset added to AudioLine-driven timestamps; it is in microseconds, since the loop scales it
     * by 1000 into the nanosecond timestamp.
     */
    private long audioOffset = 0;
    private AudioPlayer2 mp3Mixer = null;
    /**
     * When set, stopAndRelease only pauses the mp3 mixer and keeps the AudioLine, and startPreview
     * resumes it and rebases the clock, so music carries on across segments.
     */
    private boolean keepMp3Audio = false;
    private String musicRecordPath = null;
    /**
     * Once the encoder has started, waitForFrame loops in 5 s waits until notified instead of
     * waiting once.
     */
    private boolean encoderReady = false;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;
    /**
     * Total paused time in microseconds, summed by resumeRecordDrawPad and subtracted from
     * AudioLine-driven timestamps.
     */
    private long pauseDuration = 0;
    private long pauseStartTime = 0;
    private long lastFrameTimeMillis = 0;
    private Layer bringToBackLayer = null;//下次循环轮询查询此值
    private Layer bringToFrontLayer = null;
    private boolean editMode = false;
    /**
     * Only the latest move or swap request survives until the next pass; a later call overwrites
     * an earlier one.
     */
    private LayerPositionChange layerPositionChange = null;
    private Thread encodeThread;
    /**
     * Keeps the encoder-start thread to a single instance; while it is set the loop also skips the
     * encode block.
     */
    boolean encodeThreadStarted = false;
    private Thread cancelThread;
    /**
     * Keeps the segment release thread to a single instance per request.
     */
    boolean cancelThreadStarted = false;
    private Timer frameTimer = null;
    /**
     * Set when a frame should be encoded and cleared by the loop after each attempt, so each
     * request yields at most one frame; guarded by encodeLock.
     */
    boolean pendingEncode = false;
    Object encodeLock = new Object();

    /**
     * The queue lists are created here, so layers can be queued or removed before startDrawPad
     * runs.
     */
    public DrawPadCameraRunnable(Context context, int padWidth, int padHeight) {
        super(context, padWidth, padHeight);
        removedLayers = new ArrayList<>();
        pendingLayers = new ArrayList<>();
        encoderReady = false;
    }

    public void setCameraParam(boolean facing, LanSongFilter filter) {
        cameraFrontFacing = facing;
        cameraFilter = filter;
    }

    /**
     * Applies at once to an existing smoother and microphone, and is also kept so startPreview
     * applies it to the next encoder and microphone.
     */
    public void adjustEncodeSpeed(float speed) {
        if (timeStampSmoother != null) {
            timeStampSmoother.setSpeed(speed);
        }
        if (micLine != null) {
            micLine.setSampleSpeed(speed);
        }
        encodeSpeed = speed;
    }

    /**
     * 设置一个外部的CameraLayer, 设置后不再内部创建CameraLayer.
     *
     * @param layer 一个CameraLayer
     */
    public void setExtCameraLayer(CameraLayer layer) {
        cameraLayer = layer;
    }

    public float getTouchX(float x) {
        return x;
    }

    public float getTouchY(float y) {
        return y;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Only the surface is kept; runDrawLoop returns without starting when it is null.
     */
    public void setDisplaySurface(View view, Surface surface) {
        displaySurface = surface;
    }

    public void setEncoderEnable(int width, int height, int bitrate, int framerate, String path) {
        encodePath = path;
        encodeWidth = width;
        encodeHeight = height;
        encodeBitrate = bitrate;
        encodeFps = framerate;

        // Recording is enabled only when all four values are positive; for example 30 fps gives
        // frameIntervalMs = 1000 / 30 = 33.
        if (encodeWidth > 0 && encodeHeight > 0 && encodeBitrate > 0 && encodeFps > 0) {
            encoderEnabled = true;
            frameIntervalMs = 1000 / (long)encodeFps;
        } else {
            encoderEnabled = false;
            LSOLog.w("set yuvEncoder enable error. may be some param is error.");
        }
    }

    /**
     * 用三个必要的参数,比如宽高和保存的路经, 来设置编码器.<br>
     * 得到合适的码率和帧率
     */
    public void setEncoderParams(int width, int height, String path) {
        encodePath = path;
        encodeWidth = width;
        encodeHeight = height;

        // The bitrate comes from the pixel count via TimeUtil.maxBitrate, and the frame rate is
        // fixed at 25, so frameIntervalMs becomes 40.
        encodeBitrate = TimeUtil.maxBitrate(encodeWidth * encodeHeight, 0);
        encodeFps = 25;
        if (encodeWidth > 0 && encodeHeight > 0 && encodeBitrate > 0) {
            encoderEnabled = true;
            frameIntervalMs = 1000 / (long)encodeFps;
        } else {
            encoderEnabled = false;
            LSOLog.w("set yuvEncoder enable error. may be some param is error.");
        }
    }

    @Override
    public boolean startDrawPad() {
        // Starts only when not already running, then blocks until the loop signals or 5 s pass;
        // the result is whether the display surface was created and the camera came up.
        if (!running.get()) {
            setOutFrameEnabled(true);
            new Thread(this).start();
            waitForFrame();
        }
        return started;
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
        // Waits for any encoder-start thread first, so teardown does not race an encoder that is
        // still being built.
        joinEncodeThread();
        keepMp3Audio = false;
        // Clearing running makes the loop exit; the final waitForFrame blocks until the loop's
        // closing notifyFrame, or until a timeout.
        if (running.get()) {
            running.set(false);
            setOutFrameEnabled(false);
            joinCancelThread();
            pauseRecordDrawPad();
            pauseRefreshDrawPad();
            waitForFrame();
        }
        padActive = false;

        running.set(false);
        segmentMode = false;
        // The camera is released even when the pad was not running.
        CameraHelper.releaseCamera();
    }

    /**
     * Microphone and AudioLine are exclusive: enabling the microphone releases any AudioLine. A
     * fresh MicLine is created and returned whether flag is true or false, after the previous one
     * is stopped.
     */
    public MicLine setRecordMic(boolean flag) {
        recordMic = flag;
        if (recordMic) {
            if (audioLine != null) {
                audioLine.release();
                audioLine = null;
            }
        }
        if (micLine != null) {
            micLine.stopIfRunning();
            micLine = null;
        }
        micLine = new MicLine();
        return micLine;
    }

    /**
     * Switches audio to caller-fed PCM: the microphone is stopped, any earlier AudioLine is
     * released and a new one is prepared. With enable false it returns null and changes nothing.
     */
    public AudioLine setRecordExtraPcm(boolean enable, int channel, int sampleRate, int bitRate) {
        if (enable) {
            synchronized (audioLock) {
                if (recordMic) {
                    recordMic = false;
                    if (micLine != null) {
                        micLine.stopIfRunning();
                        micLine = null;
                    }
                }
                if (audioLine != null) {
                    audioLine.release();
                    audioLine = null;
                }

                audioLine = new AudioLine(channel, sampleRate, bitRate);
                audioLine.prepare();
                return audioLine;
            }
        }
        return null;
    }

    public AudioLine setRecordExtraMp3(String path) {
        return setRecordExtraMp3(path, 0);
    }

    /**
     * Returns null when the file cannot be prepared or has no audio. An existing AudioLine is
     * reused without starting a new mixer, and an offset of 0 leaves any earlier offset in place.
     */
    public AudioLine setRecordExtraMp3(String path, long offset) {
        MediaSource info = new MediaSource(path);
        if (!info.prepare() || !info.hasAudio()) {
            return null;
        }
        synchronized (audioLock) {
            if (recordMic) {
                recordMic = false;
                if (micLine != null) {
                    micLine.stopIfRunning();
                    micLine = null;
                }
            }
            if (audioLine == null) {
                audioLine = new AudioLine(info.aChannels, info.aSampleRate, info.aBitRate);
                audioLine.prepare();
                mp3Mixer = new AudioPlayer2(path, audioLine);
                mp3Mixer.start();
            }
            if (offset != 0) {
                audioOffset = offset;
            }
            return audioLine;
        }
    }

    /**
     * 设置是否处于编辑模式. <br>
     * 开启后, 启动编码器时会启用LayerShader的Ao处理.
     *
     * @param edit 是否为编辑模式
     */
    @Override
    public void setEditModeVideo(boolean edit) {
        editMode = edit;
    }

    public MicLine getMicLine() {
        return micLine;
    }

    public AudioLine getAudioLine() {
        return audioLine;
    }

    /**
     * startPreview applies the stored volume again to the microphone when a recording begins.
     */
    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
        if (micLine != null) {
            micLine.setVolume(this.audioVolume);
        }
    }

    /**
     * The live AudioLine's path wins; otherwise the path saved when stopAndRelease stopped the
     * last AudioLine is returned.
     */
    public String getMusicRecordPath() {
        if (audioLine != null) {
            return audioLine.getOutputPath();
        }
        return musicRecordPath;
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    protected final void onDraw() {
        // Each layer is drawn with its transform enabled only around drawContent.
        for (final Layer l : layers) {
            l.enableTransform();
            l.drawContent();
            l.disableTransform();
        }
    }

    /**
     * force selects the encoder pass, where each layer gets markEnded before drawing; the display
     * pass calls requestRedraw instead. The layers monitor is held for the whole pass.
     */
    private void drawLayers(boolean force) {
        synchronized (layers) {
            for (final Layer l : layers) {
                if (force) {
                    l.markEnded();
                } else {
                    l.requestRedraw();
                }
                l.drawContent();
            }
        }
    }

    /**
     * With an AudioLine outside segment mode the video is written to a new temporary path so it
     * can be muxed with the audio later. On failure the encoder is dropped, waiters are woken and
     * false is returned.
     */
    private boolean startYuvEncoder(int bitrate) {
        if (editMode) {
            LayerShader.enableAo();
        }
        if (null != yuvEncoder) {
            try {
                if (audioLine != null && !segmentMode) {
                    mergeTempPath = FileUtils.createTempPath();
                    yuvEncoder.configureVideo(encodeWidth, encodeHeight, bitrate, encodeFps, mergeTempPath);
                } else {
                    yuvEncoder.configureVideo(encodeWidth, encodeHeight, bitrate, encodeFps, encodePath);
                }
                return true;
            } catch (Exception e) {
                LSOLog.e("DrawPad Camera Error.", e);
                yuvEncoder = null;
                notifyFrame();
                return false;
            }
        } else {
            return false;
        }
    }

    // 创建并启动编码器及其录制用的Surface
    final boolean startPreview() {
        // Runs only when recording is enabled, no encoder exists and no segment stop is pending.
        // It tries the full bitrate, then 75% on a fresh encoder; 4,000,000 falls back to
        // 3,000,000.
        if (encoderEnabled && yuvEncoder == null && !segmentPending) {
            timeStampSmoother = new SpeedController();

            yuvEncoder = new MediaEncoder();
            if (!startYuvEncoder(encodeBitrate)) {
                yuvEncoder = new MediaEncoder();
                if (!startYuvEncoder((int)(encodeBitrate * 0.75f))) {
                    yuvEncoder = null;
                    notifyStopped(1201);
                    yuvEncoder = null;
                    timeStampSmoother = null;
                    setRecordPaused(true);
                    notifyFrame();
                    return false;
                }
            }
            // The encoder surface is built on the same EglCore as the display window, so the loop
            // can switch between the two with makeCurrent.
            encoderWindow = new EglWindowSurface(eglCore, yuvEncoder.getInputSurface());
            if (encoderWindow.create()) {
                setRecordPaused(false);
                // Counters reset per recording so timestamps restart at zero and the first frame
                // passes the check against -1.
                frameCount = 0;
                currentTimestamp = 0;
                lastEncodedTimestamp = -1;
                timeStampSmoother.reset();
                timeStampSmoother.setSpeed(encodeSpeed);

                frameTimer = new Timer();
                // The timer fires immediately and then every frameIntervalMs.
                frameTimer.schedule(new FrameTask(DrawPadCameraRunnable.this), 0, frameIntervalMs);
                // A microphone is wired to this encoder as its processor, so its samples land in
                // the same file; a segment-mode AudioLine instead restarts its frame count.
                if (recordMic) {
                    yuvEncoder.configureAudio();
                    micLine.setVolume(audioVolume);
                    micLine.setProcessor(yuvEncoder);
                    micLine.setSampleSpeed(encodeSpeed);
                } else if (audioLine != null && segmentMode) {
                    audioLine.resetFrameCount();
                }
                // Music kept across segments resumes here, and the base time is set to now in
                // microseconds with pauseDuration cleared, so the new segment's timestamps start
                // near zero.
                if (keepMp3Audio && mp3Mixer != null) {
                    mp3Mixer.resume();
                    audioBaseTimestamp = System.currentTimeMillis() * 1000;
                    pauseDuration = 0;
                }
                try {
                    // A failure to start the encoder is reported through notifyStopped, leaves
                    // encoderReady false, and the method still wakes waiters and returns true.
                    yuvEncoder.start();
                    encoderReady = true;
                } catch (Exception e) {
                    encoderReady = false;
                    notifyStopped(1201);
                }

                notifyFrame();
                return true;
            } else {
                LSOLog.e("create yuvEncoder surface error .!!!");
                encoderWindow = null;
                notifyStopped(1201);
                notifyFrame();
                return false;
            }
        } else {
            LSOLog.w("yuvEncoder startPreview is error, may be param error or yuvEncoder is running");
            notifyStopped(1201);
            notifyFrame();
            return false;
        }
    }

    /**
     * Blocks until the encoder-start thread ends; the reference is dropped only after a join that
     * was not interrupted.
     */
    private void joinEncodeThread() {
        if (encodeThreadStarted && encodeThread != null) {
            try {
                encodeThread.join();
                encodeThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void joinCancelThread() {
        if (cancelThreadStarted && cancelThread != null) {
            try {
                cancelThread.join();
                cancelThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends one recording. Audio is handled first under audioLock, then the timer is cancelled so
     * no further ticks run, and the encoder is drained and stopped before its input surface is
     * released. With keepMp3Audio the music only pauses and the AudioLine survives; otherwise the
     * AudioLine's file path is saved to musicRecordPath. Finally encodePath goes to
     * notifyRecordPath and segmentPending is cleared so startPreview can run again.
     */
    final void stopAndRelease() {
        synchronized (this) {
            synchronized (audioLock) {
                if (micLine != null) {
                    micLine.stop();
                    micLine.stopIfRunning();
                    micLine = null;
                }
                if (keepMp3Audio) {
                    if (mp3Mixer != null) {
                        mp3Mixer.pause();
                    }
                } else {
                    if (audioLine != null) {
                        musicRecordPath = audioLine.stop();
                        audioLine.release();
                        audioLine = null;
                    }
                    if (mp3Mixer != null) {
                        mp3Mixer.stop();
                        mp3Mixer = null;
                    }
                }
            }
            if (frameTimer != null) {
                frameTimer.cancel();
                frameTimer = null;
            }
            try {
                if (yuvEncoder != null) {
                    yuvEncoder.drainVideo();
                    yuvEncoder.stop();
                    yuvEncoder = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (timeStampSmoother != null) {
                timeStampSmoother.release();
                timeStampSmoother = null;
            }
            if (encoderWindow != null) {
                encoderWindow.release();
                encoderWindow = null;
            }
            notifyRecordPath(encodePath);
            segmentPending = false;
        }
    }

    @Override
    public void run() {
        // Any exception from the loop stops the pad and releases GL and encoder resources; the
        // finally block wakes waiters even if release itself throws.
        try {
            runDrawLoop();
        } catch (Exception e) {
            running.set(false);
            try {
                releaseDrawResources();
            } finally {
                notifyFrame();
            }
            e.printStackTrace();
            notifyStopped(1200);
            LSOLog.e("DrawPad run is error!!!", e);
        }
    }

    /** Stops the encoders and releases the layers, the window surface and the EGL core. */
    private void releaseDrawResources() {
        // The encoder and its surface go first, while the EglCore they were built on is still
        // alive; the core is released last.
        stopAndRelease();
        clearAllLayers();
        super.release();
        if (displayWindow != null) {
            displayWindow.release();
            displayWindow = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * 主要的录制逻辑
     */
    private void runDrawLoop() throws Exception {
        // When checkPadSize is set, each encode dimension is passed through TimeUtil.alignTo16
        // before any encoder is configured.
        if (checkPadSize) {
            encodeHeight = TimeUtil.alignTo16(encodeHeight);
            encodeWidth = TimeUtil.alignTo16(encodeWidth);
        }
        // Recorded so refreshLayerIndices can tell whether a caller is running on this thread.
        drawThread = Thread.currentThread();
        // Without a display surface the pad cannot start; started stays false and startDrawPad is
        // woken.
        if (null == displaySurface) {
            started = false;
            notifyFrame();
            return;
        }
        eglCore = new EglCore(1);
        displayWindow = new EglWindowSurface(eglCore, displaySurface);
        started = displayWindow.create();
        if (!started) {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            notifyFrame();
            return;
        }

        // A camera layer is created only if setExtCameraLayer did not supply one.
        if (cameraLayer == null) {

            if (forceCamera1080P) {
                int srcWidth = 1920;
                int srcHeight = 1080;
                if (padWidth < padHeight) {
                    srcWidth = 1080;
                    srcHeight = 1920;
                }
                LSOLog.w("force cameraLayer Size is " + srcWidth + " x " + srcHeight);
                cameraLayer = new CameraLayer(context, cameraFrontFacing, srcWidth, srcHeight, cameraFilter,
                        DrawPadUpdateMode.AUTO_FLUSH);
            } else {
                cameraLayer = new CameraLayer(context, cameraFrontFacing, padWidth, padHeight, cameraFilter,
                        DrawPadUpdateMode.AUTO_FLUSH);
            }
        }
        cameraLayer.setOrientation(encodeFps, fullScreen);
        frameCount = 0;
        // The display surface is made current before the camera layer is prepared, so that work
        // runs with this context current.
        displayWindow.makeCurrent();
        GlViewport.set(padWidth, padHeight);
        GlViewport.apply();
        GlUtils.clearColor(0.f, 0.f, 0.f, 1.f);

        // If prepare throws or the camera is not previewing, the EGL core and camera layer are
        // released, started becomes false and startDrawPad is woken.
        try {
            cameraLayer.prepare();
        } catch (Exception e) {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (cameraLayer != null) {
                cameraLayer.release();
                cameraLayer = null;
            }
            started = false;
            notifyFrame();
            return;
        }
        // running is set only once the camera previews; the notifyFrame releases the caller
        // blocked in startDrawPad.
        if (cameraLayer.isPreviewing()) {
            addLayer(cameraLayer);
            running.set(true);
            notifyFrame();
        } else {
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (cameraLayer != null) {
                cameraLayer.release();
                cameraLayer = null;
            }
            started = false;
            notifyFrame();

            LSOLog.e("camera open error... not preview");
            return;
        }

        LayerShader.init();

        // Each pass applies queued layer changes, may start a segment release thread, draws the
        // display frame, may encode one frame, applies queues again and sleeps 1 ms.
        while (running.get()) {

            updateLayers();
            processLayerQueues();

            // Segment teardown runs on its own thread, started once per pending stop, so the draw
            // loop keeps rendering meanwhile.
            synchronized (segmentLock) {
                if (segmentPending && !cancelThreadStarted) {
                    cancelThreadStarted = true;
                    cancelThread = new Thread(new DrawPadCameraReleaseTask(DrawPadCameraRunnable.this));
                    cancelThread.start();
                }
            }

            if (cameraLayer != null && cameraLayer.isSizeUnset()) {
                drawCameraFrame();
            }

            // Encoding runs only while recording is enabled and not paused; otherwise the branch
            // below pauses the microphone.
            if (encoderEnabled && !isRecordPaused()) {
                // With no encoder surface yet, a single helper thread is started to create it;
                // while its flag is set the encode block below is skipped.
                if (encoderWindow == null && !encodeThreadStarted) {
                    encodeThreadStarted = true;
                    encodeThread = new Thread(new DrawPadCameraStopTask(DrawPadCameraRunnable.this));
                    encodeThread.start();
                }
                synchronized (encodeLock) {
                    if (pendingEncode && !isRefreshPaused() && !encodeThreadStarted) {
                        // A frame is encoded only when the camera layer's releaseFilterChain
                        // returns true.
                        if (cameraLayer != null && cameraLayer.releaseFilterChain()) {
                            encodeFrame:
                            {
                                if (encoderWindow != null) {
                                    long reservedTimeUs;
                                    // Timestamp source priority: the microphone clock, then the
                                    // AudioLine's wall-clock time, then a plain frame counter.
                                    if (micLine != null) {
                                        // Starting the microphone resets lastEncodedTimestamp so a
                                        // frame at time 0 is accepted.
                                        if (!micLine.isRunning()) {
                                            micLine.start();
                                            lastEncodedTimestamp = -1;
                                            reservedTimeUs = 0;
                                        } else if (micLine.paused) {
                                            micLine.resume();
                                            reservedTimeUs = 0;
                                        } else {
                                            long elapsed = System.nanoTime() - micLine.lastFrameTimeNs;
                                            // Video time follows the microphone clock: the count of
                                            // audio frames fed, times one frame (1024/44100 s) in ns, plus the
                                            // nanoseconds elapsed since the last frame was fed.
                                            reservedTimeUs = (long) (23219956f * micLine.frameCount + elapsed);
                                        }
                                    } else if (audioLine != null) {
                                        // On the AudioLine's first start, timing is based on its
                                        // start time and pauses are cleared, so video time counts
                                        // from the start of audio.
                                        if (!audioLine.isRecording()) {
                                            audioLine.start();
                                            lastEncodedTimestamp = -1;
                                            audioBaseTimestamp = audioLine.startTimeUs;
                                            pauseDuration = 0;
                                            reservedTimeUs = 0;
                                        } else {
                                            if (audioBaseTimestamp < 0) {
                                                audioBaseTimestamp = audioLine.startTimeUs;
                                            }
                                            if (audioBaseTimestamp > 0) {
                                                // Wall clock in microseconds minus base and paused
                                                // time, then times 1000 into nanoseconds; 2,000,000
                                                // us after base with 500,000 us paused gives
                                                // 1,500,000 us, or 1,500,000,000 ns.
                                                reservedTimeUs = System.currentTimeMillis() * 1000 - audioBaseTimestamp - pauseDuration;
                                                reservedTimeUs *= 1000;
                                                if (audioOffset != 0) {
                                                    reservedTimeUs += audioOffset * 1000;
                                                }
                                                // Once the mp3 mixer is no longer running the loop
                                                // is ended, which finishes the recording when the
                                                // music ends.
                                                if (mp3Mixer != null && !mp3Mixer.isRunning()) {
                                                    running.set(false);
                                                }
                                            } else {
                                                audioBaseTimestamp = audioLine.startTimeUs;
                                                reservedTimeUs = 0;
                                                LSOLog.w("audio play is too slow. drop this frame");
                                            }
                                        }
                                    } else {
                                        // Counter fallback with 25 fps as the default for a
                                        // non-positive rate; frame 10 at 25 fps gives 10 *
                                        // 1,000,000 / 25 = 400,000 us, or 400,000,000 ns.
                                        reservedTimeUs = (encodeFps <= 0 ?
                                                frameCount * 1000000L / 25 :
                                                frameCount * 1000000L / encodeFps) * 1000;
                                        frameCount++;
                                    }
                                    if (timeStampSmoother != null) {
                                        // The smoother rescales the raw time for the current
                                        // encode speed.
                                        currentTimestamp = timeStampSmoother.adjustTimestamp(reservedTimeUs);
                                    } else {
                                        currentTimestamp = reservedTimeUs;
                                    }
                                    // Timestamps must strictly increase; an equal or older one
                                    // skips encoding and falls through to the drop log.
                                    if (currentTimestamp > lastEncodedTimestamp) {
                                        // The encoder surface is made current and sized to the
                                        // encode resolution, the layers are drawn into it, and
                                        // then the display surface and pad viewport are restored
                                        // for the next display pass.
                                        encoderWindow.makeCurrent();
                                        GlViewport.set(encodeWidth, encodeHeight);

                                        LayerShader.isLayerValid(0, 0, 0, 0, 1);//reset layerShader.

                                        notifyProgress(currentTimestamp / 1000);
                                        drawLayers(true);
                                        LayerShader.flushLayers();

                                        // Pending encoder output is drained before the new frame
                                        // is submitted, and the presentation time is set before
                                        // swapBuffers hands the frame to the encoder.
                                        yuvEncoder.drainVideo();
                                        lastEncodedTimestamp = currentTimestamp;
                                        encoderWindow.setPresentationTime(currentTimestamp);//设置时间戳
                                        encoderWindow.swapBuffers();//提交数据到OpenGL

                                        displayWindow.makeCurrent();
                                        GlViewport.set(padWidth, padHeight);
                                        // Leaving the labeled block skips the drop log below.
                                        break encodeFrame;
                                    }
                                }
                                LSOLog.e("yuvEncoder error; drop this frame!! current TimeStamp (NS):" + currentTimestamp
                                        + " last :" + lastEncodedTimestamp);
                            }
                            // Cleared whether the frame was encoded or dropped, so one request
                            // gives at most one attempt.
                            pendingEncode = false;
                        }
                        if (running.get()) {
                            // The out-frame callback receives the frame time in microseconds.
                            renderOutFrame(currentTimestamp / 1000);
                        }
                    }
                }
            } else {
                // While recording is paused but an encoder exists, the microphone is paused too;
                // the encode path resumes it.
                if (encoderWindow != null && micLine != null && !micLine.paused) {
                    micLine.pause();
                }
            }

            // A second queue pass picks up layer requests made while this pass was drawing.
            processLayerQueues();

            TimeUtil.sleepMillis(1);
        }

        // Drains the encoder's remaining output once the loop has stopped.
        if (yuvEncoder != null) {
            yuvEncoder.drainVideo();
        }

        LayerShader.shutdown();
        running.set(false);
        releaseDrawResources();
        joinCancelThread();//有可能退出的过程中加入
        // Muxing runs only when a temporary video and a recorded audio path both exist outside
        // segment mode; mergeInProgress lets waiters stop waiting during it.
        if (mergeTempPath != null && musicRecordPath != null
                && !segmentMode) {
            mergeInProgress = true;
            muxAudioVideo(mergeTempPath, musicRecordPath, encodePath);
            FileUtils.deleteFile(mergeTempPath);
            mergeInProgress = false;
        }

        // Reset so a later start needs a new display surface and encoder settings.
        displaySurface = null;
        encoderEnabled = false;
        cameraLayer = null;
        notifyFrame();
        notifyRecordFinished();
    }

    /**
     * Skipped while refresh is paused or when there is no display window.
     */
    private void drawCameraFrame() {
        if (displayWindow != null && !isRefreshPaused()) {
            displayWindow.makeCurrent();
            //可以用来计算MV录制过程中,每帧的运行时间.
            if (!(lastFrameTimeMillis != 0 && !runTimeReset)) {
                notifyRunTime(0);
                lastFrameTimeMillis = System.currentTimeMillis();
                runTimeReset = false;
            } else {
                long runFrameMs = System.currentTimeMillis() - lastFrameTimeMillis;
                notifyRunTime(runFrameMs * 1000);//运行时间,微秒.
            }

            for (final Layer l : layers) {
                l.setCurrentTimeUs(currentTimestamp / 1000);//注意赋值,必须在applyAnimations之前
            }
            // Progress and layer time both use the last encoded timestamp, converted to
            // microseconds.
            notifyThreadProgress(currentTimestamp / 1000);
            synchronized (layers) {
                for (final Layer l : layers) {
                    l.applyAnimations();
                }
            }

            GlViewport.set(padWidth, padHeight);
            GlViewport.apply();
            GlUtils.clearColor(0.f, 0.f, 0.f, 1.f);

            // If the shader check fails, notifyStopped is called and this frame is neither drawn
            // nor shown.
            if (!LayerShader.isLayerValid(0, 0, 0, 0, 1)) {
                notifyStopped(1204);
                return;
            }
            drawLayers(false);
            LayerShader.flushLayers();

            // The snapshot is taken after drawing and before the swap, so it holds this frame's
            // content.
            if (isSnapShotPending()) {
                captureSnapShot();
            }

            displayWindow.setPresentationTime(currentTimestamp);
            displayWindow.swapBuffers();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running.set(false);
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps)
    {
        LSOLog.e("setUpdateMode is not used");
    }
    @Override
    public void pauseRecordDrawPad() {
        // The pause start is recorded in microseconds so resumeRecordDrawPad can add the paused
        // span to pauseDuration.
        super.pauseRecordDrawPad();
        if (mp3Mixer != null) {
            mp3Mixer.pause();
        }
        pauseStartTime = System.currentTimeMillis() * 1000;
    }

    @Override
    public void resumeRecordDrawPad() {
        super.resumeRecordDrawPad();
        if (mp3Mixer != null) {
            mp3Mixer.resume();
        }
        if (audioLine != null) {
            audioLine.markTimestamp();
        }
        // For a pause at 10,000,000 us and a resume at 12,500,000 us, pauseDuration grows by
        // 2,500,000, which later AudioLine timestamps subtract.
        long tempTime = System.currentTimeMillis() * 1000 - pauseStartTime;
        pauseDuration += tempTime;
    }

    /**
     * Waits for the previous segment's release thread, gives this segment a new temporary path and
     * resets timing so its timestamps start at zero. With no encoder present it unpauses recording
     * and sets pendingEncode, which lets the loop start the encoder-start thread.
     */
    public void segmentStart() {
        segmentMode = true;
        if (cancelThreadStarted && cancelThread != null) {
            LSOLog.w("WARNNING:: warting for yuvEncoder cancel...");
            joinCancelThread();
        }
        encodePath = FileUtils.createTempPath();
        musicRecordPath = null;
        segmentPending = false;
        if (timeStampSmoother != null) {
            timeStampSmoother.reset();
        }
        lastEncodedTimestamp = -1;

        if (yuvEncoder == null && encoderWindow == null) {
            setRecordPaused(false);
            pendingEncode = true;
        }
    }

    /**
     * Waits for any encoder start, pauses recording and returns if no encoder exists. Otherwise it
     * flags segmentPending for the loop's release thread, drops music keeping for an AudioLine and
     * stops the microphone at once.
     */
    public void segmentStopAsync() {
        if (encodeThreadStarted && encodeThread != null) {
            LSOLog.w("waiting yuvEncoder started");
            joinEncodeThread();
        }
        segmentMode = true;
        setRecordPaused(true);
        if (yuvEncoder == null || encoderWindow == null) {
            return;
        }
        synchronized (segmentLock) {
            if (audioLine != null) {
                keepMp3Audio = false;
            }
            segmentPending = true;
        }
        synchronized (audioLock) {
            if (micLine != null) {
                micLine.stop();
                micLine.stopIfRunning();
                micLine = null;
            }
        }
    }

    /**
     * Same steps as segmentStopAsync, then blocks in waitForFrame before returning this segment's
     * path.
     */
    public String segmentStop() {
        joinEncodeThread();
        segmentMode = true;
        setRecordPaused(true);
        if (yuvEncoder == null || encoderWindow == null) {
            return null;
        }
        synchronized (segmentLock) {
            if (audioLine != null) {
                keepMp3Audio = false;
            }
            segmentPending = true;
        }
        synchronized (audioLock) {
            if (micLine != null) {
                micLine.stop();
                micLine.stopIfRunning();
                micLine = null;
            }
        }
        waitForFrame();
        return encodePath;
    }

    /**
     * 停止当前分段, 返回该分段的文件路径
     *
     * @param keepAudio
     *            后面重启音画时，是否保持音乐的播放
     */
    public String segmentStop(boolean keepAudio) {
        // Does not wait; the returned path belongs to a segment the loop has not yet finalized.
        // keepAudio takes effect only when an AudioLine exists.
        joinEncodeThread();
        setRecordPaused(true);
        this.segmentMode = true;

        if (yuvEncoder == null || encoderWindow == null) {
            return null;
        }

        synchronized (audioLock) {
            if (micLine != null) {
                micLine.stop();
                micLine.stopIfRunning();
                micLine = null;
            }
        }
        synchronized (segmentLock) {
            if (audioLine != null) {
                keepMp3Audio = keepAudio;
            }
            segmentPending = true;
        }
        return encodePath;
    }

    /**
     * 异步停止当前分段
     *
     * @param keepAudio
     *            后面重启音画时，是否保持音乐的播放
     */
    public void segmentStopAsync(boolean keepAudio) {
        // Same as segmentStop(boolean), with no path returned.
        joinEncodeThread();
        setRecordPaused(true);
        this.segmentMode = true;

        if (yuvEncoder == null || encoderWindow == null) {
            return;
        }

        synchronized (audioLock) {
            if (micLine != null) {
                micLine.stop();
                micLine.stopIfRunning();
                micLine = null;
            }
        }
        synchronized (segmentLock) {
            if (audioLine != null) {
                keepMp3Audio = keepAudio;
            }
            segmentPending = true;
        }
    }

    public CameraLayer getCameraLayer() {
        return this.cameraLayer;
    }

    /**
     * 增加一个VideoLayer
     */
    public VideoLayer addVideoLayer(int width, int height, LanSongFilter filter) {
        final VideoLayer l = new VideoLayer(context, null, null, width, height,
                padWidth, padHeight, filter, updateMode);
        // On the draw thread the layer is prepared and attached at once; from any other thread it
        // is queued, and processLayerQueues prepares it on the next pass. The other add methods
        // follow the same pattern.
        if (refreshLayerIndices()) {
            l.prepare();
            addLayer(l);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(l);
            }
            l.isReady();
        }
        return l;
    }

    public boolean addCustemLayer(Layer layer) {
        if (refreshLayerIndices()) {
            layer.prepare();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.isReady();
        }
        return true;
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        final BitmapLayer l = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);
        if (refreshLayerIndices()) {
            l.prepare();
            addLayer(l);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(l);
            }
            l.isReady();
        }
        return l;
    }

    public BitmapLayer addBitmapLayer(Bitmap bitmap, boolean isRecycle) {
        final BitmapLayer l = new BitmapLayer(bitmap, padWidth, padHeight, isRecycle);
        if (refreshLayerIndices()) {
            l.prepare();
            addLayer(l);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(l);
            }
            l.isReady();
        }
        return l;
    }

    public VideoLayer2 addVideoLayer2(String srcpath) {
        final MediaSource info = new MediaSource(srcpath);
        if (!info.prepare()) {
            return null;
        }

        final VideoLayer2 l = new VideoLayer2(context, info, padWidth, padHeight, null, updateMode);
        if (refreshLayerIndices()) {
            l.prepare();
            addLayer(l);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(l);
            }
            l.isReady();
        }

        return l;
    }

    @Override
    public DataLayer addDataLayer(int x, int y) {
        final DataLayer l = new DataLayer(x, y, this.padWidth, this.padHeight, null,updateMode);
        if (refreshLayerIndices()) {
            l.prepare();
            addLayer(l);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(l);
            }
            l.isReady();
        }
        return l;
    }

    /**
     * GIF, MV and canvas layers are created only while the pad is running; otherwise null is
     * returned.
     */
    public GifLayer addGifLayer(String path) {
        if (running.get()) {
            final GifLayer l = new GifLayer(path, this.padWidth, this.padHeight);
            if (refreshLayerIndices()) {
                l.prepare();
                addLayer(l);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(l);
                }
                l.isReady();
            }
            return l;
        } else {
            return null;
        }
    }

    public GifLayer addGifLayer(int res) {
        if (running.get()) {
            final GifLayer l = new GifLayer(context, res, padWidth, padHeight);
            if (refreshLayerIndices()) {
                l.prepare();
                addLayer(l);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(l);
                }
                l.isReady();
            }
            return l;
        } else {
            return null;
        }
    }

    public MVLayer2 addMVLayer(LSOMvAsset2 mvAsset) {
        if (running.get()) {
            try {
                final MVLayer2 l = new MVLayer2(mvAsset,this.padWidth, this.padHeight,updateMode);
                if (refreshLayerIndices()) {
                    l.prepare();
                    addLayer(l);
                } else {
                    synchronized (pendingLayers) {
                        pendingLayers.add(l);
                    }
                    l.isReady();
                }
                return l;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LSOLog.e("add MVLayer error!");
        return null;
    }
    /**
     * Builds the same CanvasLayer as addCanvasLayer but logs when the pad is not running.
     */
    public CanvasLayer addViewLayer() {
        if (running.get()) {
            final CanvasLayer l = new CanvasLayer(padWidth, padHeight, null,updateMode);
            if (refreshLayerIndices()) {
                l.prepare();
                addLayer(l);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(l);
                }
                l.isReady();
            }
            return l;
        } else {
            LSOLog.e("DrawPad is not running . add ViewLayer error!");
            return null;
        }
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        if (running.get()) {
            final CanvasLayer l = new CanvasLayer(padWidth, padHeight, null,updateMode);
            if (refreshLayerIndices()) {
                l.prepare();
                addLayer(l);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(l);
                }
                l.isReady();
            }
            return l;
        } else {
            return null;
        }
    }

    @Override
    public void removeLayer(Layer layer) {
        // The layer is marked at once, but detaching and release happen on the draw thread at the
        // next pass; null is ignored.
        if (null != layer) {
            layer.markDeletedFromPad();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }
    }

    @Override
    public void removeAllLayer() {
        synchronized (removedLayers) {
            // Only a flag is set; processLayerQueues clears the layers on its next pass.
            removeAllPending = true;
        }
    }

    private boolean refreshLayerIndices() {
        // Before the loop starts drawThread is null and no current thread equals it, so every add
        // is queued.
        return Thread.currentThread() == drawThread;
    }

    /**
     * Removals and removeAll run before additions, so a layer queued for adding in the same pass
     * survives a removeAll.
     */
    private void processLayerQueues() {
        synchronized (removedLayers) {
            // Walks backwards so remove(i) does not shift entries not yet visited.
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                final Layer layer = removedLayers.get(i);
                detachLayer(layer);
                layer.release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
            if (removeAllPending) {
                clearLayers();
                removeAllPending = false;
            }
        }
        synchronized (pendingLayers) {
            if (pendingLayers.size() > 0) {
                for (int i = 0; i < pendingLayers.size(); i++) {
                    final Layer layer = pendingLayers.get(i);
                    layer.prepare();
                    addLayer(layer);
                }
                pendingLayers.clear();
            }
        }

        // Reorder requests are applied once each, in the order back, front, then move or swap, and
        // cleared.
        synchronized (layerLock) {
            if (bringToBackLayer != null) {
                sendLayerToBack(bringToBackLayer);
                bringToBackLayer = null;
            }
            if (bringToFrontLayer != null) {
                bringLayerToFront2(bringToFrontLayer);
                bringToFrontLayer = null;
            }
            if (layerPositionChange != null) {
                moveLayer(layerPositionChange);
                layerPositionChange = null;
            }
        }

        synchronized (layers) {
            for (final Layer layer : layers) {
                layer.canDraw();
                layer.onAttached();
            }
        }
    }

    /**
     * Teardown on the draw thread after the loop: releases every queued, removed and attached
     * layer, working from the end of each list.
     */
    private void clearAllLayers() {
        if (pendingLayers.size() > 0) {
            for (int i = pendingLayers.size() - 1; i >= 0; i--) {
                pendingLayers.get(i).release();
                pendingLayers.remove(i);
            }
            pendingLayers.clear();
        }
        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                removedLayers.get(i).release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                layers.get(i).release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * Before the encoder is ready it waits once for up to 5 s. Afterwards it loops in 5 s waits
     * until notifyFrame sets frameDone, leaving early after a wait if a mux is in progress; an
     * interrupt is logged and waiting continues.
     */
    private void waitForFrame() {
        frameDone = false;
        synchronized (waitLock) {
            if (encoderReady) {
                while (!frameDone) {
                    try {
                        waitLock.wait(5000);
                        if (mergeInProgress) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LSOLog.e("DrawPadCamera wait out.", e);
                    }
                }
            } else {
                try {
                    waitLock.wait(5000);
                } catch (InterruptedException e) {
                    LSOLog.e("DrawPadCamera wait out.", e);
                }
            }
        }
    }

    /**
     * Wakes one waiter and sets frameDone so a looping waiter exits.
     */
    final void notifyFrame() {
        synchronized (waitLock) {
            frameDone = true;
            waitLock.notify();
        }
    }

    /**
     * Only recorded; the loop applies it on its next pass, and a second call before then replaces
     * the first.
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
     * Shares one slot with swapTwoLayerPosition, so only the latest of either request is applied.
     */
    public void changeLayerLayPosition(Layer layer, int index) {
        synchronized (layerLock) {
            layerPositionChange = new LayerPositionChange(layer, index);
        }
    }

    public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
        synchronized (layerLock) {
            layerPositionChange = new LayerPositionChange(layer1, layer2);
        }
    }

}
