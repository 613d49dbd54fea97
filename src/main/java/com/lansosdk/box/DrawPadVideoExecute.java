/*
 * Renders a source video through a stack of layers on a background thread and encodes the
 * composited frames to a file, optionally combining the result with a mixed audio track
 * afterwards. startDrawPad prepares the source, starts run() on a new thread and blocks on a start
 * signal until run either fails setup or has the encoder and main video layer ready;
 * releaseDrawPad clears running and blocks on the same signal until run finishes. Layers added or
 * removed from other threads wait in two queues and are moved onto the pad by processLayerQueues
 * at the end of each render pass. Each pass reads the main video layer's pts, draws all layers
 * into the encoder's EGL surface stamped with that pts, and drains the encoder, until
 * mainVideoLayer.updateDecodeState returns true or running is cleared. When addSubAudio has set up
 * audio, the video is encoded to a temp file and then joined with the audio by videoAddAudio.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 *
 * 使用硬编码执行;<br>
 *
 * 先渲染\编码完成后在添加音频;<br>
 */
public class DrawPadVideoExecute extends DrawPad implements Runnable {
    private static final String logTag = LanSoEditorBox.TAG;
    private final String videoPath;
    private final String outputPath;
    private EglCore eglCore;
    private EglWindowSurface videoEncoderWrapper = null;
    /**
     * Set on the render thread from the encoder surface's create() result and returned by
     * startDrawPad once the start signal arrives; stays false when setup fails before that point.
     */
    private boolean prepared = false;
    /**
     * Re-created and prepared in startDrawPad; run reads its bit rate, codec size, rotation and
     * frame rate, and addSubAudio reads its duration and audio fields.
     */
    private MediaSource mediaInfo;
    private GPUImageFilter filter = null;
    /**
     * Holds the startUs constructor value; when greater than zero run builds the main layer with
     * the start-position constructor.
     */
    private long startTimeMs = 0;

    private int videoWidth;
    private int videoHeight;

    private int bitRate = 0;
    /**
     * Replaced by the source's frame rate in both constructors; drawFrame divides by it only when
     * main-video pts are off, and falls back to 25 when it is 0.
     */
    private float frameRate = 25;// 视频的帧率
    /**
     * 设置为true时, 用主视频的Pts做为输出的pts.<br>
     */
    private boolean useMainVideoPts = false;
    /**
     * Passed to every layer created after it is set, including the main layer that run builds.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    /**
     * Only stored here; setUpdateMode logs a warning when it differs from frameRate.
     */
    private int updateFps = 0;

    /**
     * Pending queue: layers made by the add methods wait here until processLayerQueues, on the
     * render thread, prepares them and attaches them to the pad's own list (super.layers).
     */
    private ArrayList<Layer> layers;
    /**
     * Layers marked for removal; processLayerQueues detaches and releases them on the render
     * thread.
     */
    private ArrayList<Layer> removedLayers;
    private VideoLayer mainVideoLayer;

    private VideoEncoder videoEncoder = null;

    /**
     * Non-null once addSubAudio has run; its presence makes run encode to a temp file and may
     * start AudioInsertTask.
     */
    AudioInsertManager audioInsertManager = null;
    private Thread audioInsertThread = null;
    /**
     * Temp video file the encoder writes to when audio is inserted; videoAddAudio later combines
     * it with audioPath into outputPath.
     */
    private String tempAudioPath = null;
    String audioPath = null;

    /**
     * When false, run starts the audio insert thread itself; when true, run joins
     * audioInsertThread after encoding.
     */
    boolean audioPending;

    private final Object startLock = new Object();
    /**
     * Cleared by waitStart as it consumes a signal, so each signalStart releases exactly one wait.
     */
    private volatile boolean startSignaled = false;
    /**
     * Set true by run after setup succeeds; clearing it from another thread ends the render loop
     * at its next check.
     */
    private boolean running    = false;
    /**
     * Pts of the last frame read from the main video layer, in microseconds; -1 until the first
     * one arrives.
     */
    private long videoPtsUs    = -1;
    /**
     * Set by updateLayerPts when the main layer yields a pts and cleared after that frame is
     * handled, so each main-layer frame is drawn at most once.
     */
    private boolean ptsUpdated = false;

    private FrameTimer frameTimer;
    /**
     * Counts drawn frames; it feeds the output time only when useMainVideoPts is false.
     */
    private long frameCount = 0;

    /**
     * 根据视频路径正常渲染;
     *
     * @param videoPath VideoPath
     */
    public DrawPadVideoExecute(Context context, String videoPath, int padWidth, int padHeight, int bitrate, GPUImageFilter fitler, String output) {
        // The source is prepared here only to read its frame rate; startDrawPad builds and
        // prepares a fresh MediaSource before starting the thread.
        super(context, padWidth, padHeight);
        this.frameTimer = new FrameTimer(logTag);
        this.videoPath = videoPath;
        this.removedLayers = new ArrayList<Layer>();
        this.layers = new ArrayList<Layer>();

        this.mediaInfo = new MediaSource(this.videoPath, false);
        this.mediaInfo.prepare();
        frameRate = this.mediaInfo.vFrameRate;
        this.filter = fitler;
        this.bitRate = bitrate;
        this.outputPath = output;
        // Both constructors turn main-video pts on, overriding the field's false default, so
        // output timestamps follow the source frames unless setUseMainVideoPts(false) is called
        // before starting.
        useMainVideoPts = true;
    }

    /**
     * 从某一个时间点开始做具体的特效渲染
     *
     * @param startUs 指定开始时间;
     */
    public DrawPadVideoExecute(Context context, String videoPath, long startUs, int padWidth, int padHeight, int bitrate, GPUImageFilter fitler, String output) {
        super(context, padWidth, padHeight);
        this.frameTimer = new FrameTimer(logTag);
        this.videoPath = videoPath;
        this.removedLayers = new ArrayList<Layer>();

        this.layers = new ArrayList<Layer>();

        this.mediaInfo = new MediaSource(this.videoPath, false);
        this.mediaInfo.prepare();
        frameRate = this.mediaInfo.vFrameRate;
        this.filter = fitler;
        this.bitRate = bitrate;
        this.outputPath = output;
        this.startTimeMs = startUs;
        useMainVideoPts = true;
    }

    /**
     * 启动DrawPadVideo子线程,并等待MediaCodec初始化是否成功.
     */
    @Override
    public boolean startDrawPad() {
        // A second call while running does nothing and returns the earlier prepared result.
        if (!running) {
            this.mediaInfo = new MediaSource(this.videoPath, false);
            if (this.mediaInfo.prepare()) {
                // 启动了线程,如果是音画分离,注意音频的导入问题.
                Thread vthread = new Thread(this);
                vthread.start();
                // Blocks until run signals, either on a setup failure (prepared stays false) or
                // after the encoder is ready and running is true.
                waitStart();
            } else {
                Log.e(logTag, " Draw pad video execute Error, video path maybe not support.!!!");
            }
        }
        return prepared;
    }

    public boolean startDrawPad(boolean manualStart) {
        // Passing true pauses refresh before the thread starts, so run neither starts the encoder
        // nor draws until refresh is resumed; queued layer changes are still applied each pass.
        setRefreshPaused(manualStart);
        return startDrawPad();
    }

    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    /**
     * 当前执行器是包含释放功能的.
     */
    @Override
    public void releaseDrawPad() {
        // Clearing running makes run leave its loop; waitStart then blocks until run has finished
        // cleanup and sent its final signal. When not running it returns at once without waiting.
        if (running) {
            running = false;
            waitStart();
        }
        running = false;
    }

    public void release() {
        // Same shutdown handshake as releaseDrawPad.
        if (running) {
            running = false;
            waitStart();
        }
        running = false;
    }

    /**
     * 主视频作为后台层,强制设置 视频的时间Pts给 输出.
     *
     * @param useMainVideoPts
     */
    public void setUseMainVideoPts(boolean useMainVideoPts) {
        // Refused while running because drawFrame reads the flag on every frame.
        if (running) {
            Log.e(logTag, "set use main Video pts ERROR!!!, DrawPad is using...");
            return;
        }
        this.useMainVideoPts = useMainVideoPts;
    }

    /**
     * 设置输出FPS的控制模式;
     *
     * @param mode
     * @param fps 帧率值;
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // Locks on this, the same monitor drawFrame holds while drawing layers.
        synchronized (this) {
            updateMode = mode;
            updateFps = fps;
            // updateFps is compared with the source frame rate only to log a warning; e.g. a 30
            // fps source with fps 25 logs it, while 25 with 25 stays silent.
            if (frameRate != updateFps) {
                Log.w(logTag, "set update mode  fps is:" + fps + "but init frame rate is:" + frameRate + " setting not used");
            }
        }

    }

    /**
     * Blocks the caller until the render thread calls signalStart. The flag is cleared as the wait
     * takes it, so a signal sent before this call is not lost. Interrupts are ignored and the wait
     * continues.
     */
    private void waitStart() {
        synchronized (startLock) {
            while (!startSignaled) {
                try {
                    startLock.wait();
                } catch (InterruptedException ie) { /* not expected */ }
            }
            startSignaled = false;
        }
    }

    /**
     * notify wakes one waiting thread; if nobody waits yet the flag stays set and the next
     * waitStart returns at once.
     */
    private void signalStart() {
        synchronized (startLock) {
            startSignaled = true;
            startLock.notify();
        }
    }

    @Override
    public void run() {
        // Every early return signals first so the thread blocked in startDrawPad is released;
        // prepared is still false at these points.
        if (videoPath == null || outputPath == null) {
            Log.e(logTag, "mvideoPath or outputpath is null! error");
            signalStart();
            return;
        }
        // A zero source bit rate, width or height aborts before any encoder or EGL object is
        // created.
        if (mediaInfo.vBitRate == 0 || mediaInfo.vCodecHeight == 0 || mediaInfo.vCodecWidth == 0) {
            Log.e(logTag, "mVideoInfo is error");
            signalStart();
            return;
        }
        try {
            // if this video is audio, and need insert and add outside.
            if (audioInsertManager != null && !audioPending) {
                audioInsertThread = new Thread(new AudioInsertTask(this));
                audioInsertThread.start();
            }
            //
            this.videoEncoder = new VideoEncoder();
            // With audio to insert, video goes to a temp path first and outputPath is written
            // later by the mux step. The frame rate is truncated to int, e.g. 29.97 becomes 29.
            if (audioInsertManager != null) {
                this.tempAudioPath = FileUtils.createVideoPath();
                this.videoEncoder.configure(padWidth, padHeight, bitRate, (int) mediaInfo.vFrameRate, tempAudioPath);
            } else {
                this.videoEncoder.configure(padWidth, padHeight, bitRate, (int) mediaInfo.vFrameRate, outputPath);
            }

            // The EGL context belongs to this thread, so all GL calls, texture updates and layer
            // draws below must stay on it.
            this.eglCore = new EglCore(null, 1);
            // 得到编码器的渲染Texture
            this.videoEncoderWrapper = new EglWindowSurface(eglCore, videoEncoder.getInputSurface(), false);
            // The create() result becomes the prepared flag that startDrawPad returns.
            this.prepared = videoEncoderWrapper.create();

            // Setup failure: the EGL core, encoder and surface are released before signaling, and
            // running stays false.
            if (!prepared) {
                if (this.eglCore != null) {
                    this.eglCore.release();
                    this.eglCore = null;
                }
                if (videoEncoder != null) {
                    this.videoEncoder.stop();
                    this.videoEncoder.release();
                }

                this.videoEncoderWrapper.release();// 就要释放.

                this.videoEncoderWrapper = null;
                signalStart();
                return;
            }
            // 使编码器的的Texture作为GLES录制的输入surface
            this.videoEncoderWrapper.makeCurrent();
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // On Lollipop and newer a 90 or 270 degree source gets a layer with width and height
            // swapped, e.g. 1920x1080 coded at 90 gives 1080x1920; older versions keep the coded
            // size and call setRotate on the layer below.
            if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoWidth = mediaInfo.vCodecHeight;
                videoHeight = mediaInfo.vCodecWidth;
            } else {
                videoWidth = mediaInfo.vCodecWidth;
                videoHeight = mediaInfo.vCodecHeight;
            }

            if (startTimeMs > 0) {
                // startTimeMs is set from the startUs constructor argument and is passed to the
                // layer as is.
                this.mainVideoLayer = new VideoLayer(context, videoPath, startTimeMs, videoWidth, videoHeight, padWidth, padHeight, filter, updateMode);
            } else {
                this.mainVideoLayer = new VideoLayer(context, null, videoPath, videoWidth, videoHeight, padWidth, padHeight, filter, updateMode);
            }
            // The main layer is prepared and attached directly here, not through the pending
            // queue.
            this.mainVideoLayer.prepare();

            if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mediaInfo.vRotateAngle == 90) {
                    mainVideoLayer.setRotate(90);
                } else if (mediaInfo.vRotateAngle == 270) {
                    mainVideoLayer.setRotate(270);
                }
            }
            addLayer(mainVideoLayer);

            // 非暂停状态时启动编码器.
            if (!isActive()) {
                this.videoEncoder.start();
            }

            // running is set before signaling so startDrawPad returns with the pad already marked
            // running.
            this.running = true;
            signalStart();

            GLES20.glViewport(0, 0, padWidth, padHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            LayerShader.init();

            // Ends when the main layer's updateDecodeState returns true or releaseDrawPad clears
            // running.
            while (!mainVideoLayer.updateDecodeState() && running) {
                // encode the frame.
                if (!isActive()) {
                    if (!videoEncoder.isStarted()) {
                        videoEncoder.start();// 生命周期一致
                    }

                    // 渲染每一层的数据...放在这里,可以自动跳帧, 一定放在前面.
                    drainVideoLayers();// 多layer时,计算pts给主layer的取帧线程
                    updateLayerPts();

                    // Only a fresh main-layer pts leads to a texture update and a draw; otherwise
                    // the pass just polls decode state and drains the encoder.
                    if (ptsUpdated) {
                        updateTextures();// 更新Texture 必须放在共享Context的线程.
                        drawFrame(); // 不马上合屏,放在下面录一起.
                        mainVideoLayer.updateDecodeState();
                        videoEncoder.drainEncoder();
                        ptsUpdated = false;
                    } else {
                        mainVideoLayer.updateDecodeState();
                        videoEncoder.drainEncoder();
                    }
                }
                // 必须放在最后一个,否则可能有问题.
                processLayerQueues();
            }
            LayerShader.shutdown();
            // A final drain happens only on normal completion; after releaseDrawPad cleared
            // running the encoder is stopped without it.
            if (running) {
                videoEncoder.drainEncoder();
            }
            if (videoEncoder != null) {
                this.videoEncoder.stop();
                this.videoEncoder.release();
                this.videoEncoder = null;
            }

            // Layers are released while the EGL context still exists, before the surface and core
            // are released.
            releaseLayers();
            // 释放
            if (this.videoEncoderWrapper != null) {
                this.videoEncoderWrapper.release();
                this.videoEncoderWrapper = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            // if this video is audio,need join and add outside.
            if (running && audioInsertManager != null && tempAudioPath != null) {
                if (audioPending) {
                    try {
                        audioInsertThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only an m4a audioPath is muxed; the extension is the text after the last dot,
                // e.g. /a/b.m4a gives m4a. With any other extension outputPath is not written here
                // and the video stays at tempAudioPath.
                if (audioPath != null) {
                    String tmp = audioPath;
                    String ext = "";
                    if (tmp != null) {
                        int dot = tmp.lastIndexOf('.');
                        if (dot >= 0) {
                            ext = tmp.substring(dot + 1);
                        }
                    }
                    if (ext.equals("m4a")) {
                        videoAddAudio(tempAudioPath, audioPath, outputPath);
                    }
                }
            }
            // when all done.
            running = false;
            // Finish notification, then the final signal that releases a caller waiting in
            // releaseDrawPad.
            notifyRecordFinished();
            signalStart();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "DrawPad run is error!!!");
            try {
                releaseLayers();
                if (this.videoEncoderWrapper != null) {
                    this.videoEncoderWrapper.release();
                    this.videoEncoderWrapper = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                if (videoEncoder != null) {
                    this.videoEncoder.stop();
                    this.videoEncoder.release();
                    this.videoEncoder = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            running = false;
            notifyStopped(1200);
            signalStart();// 确保wait不会一直错过去.
        }
    }

    private Object layerLock  = new Object();
    /**
     * Single-slot reorder requests: each keeps only the latest layer asked for and is applied and
     * cleared by processLayerQueues.
     */
    private Layer  backLayer  = null;
    private Layer  frontLayer = null;

    /**
     * 将此层放在背景层;
     *
     * @param layer 要移动的layer;
     */
    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            backLayer = layer;
        }
    }
    /**
     * 将此层移动到最前面.
     */
    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            frontLayer = layer;
        }
    }



    /**
     * Null until run has built the main layer.
     */
    public VideoLayer getMainVideoLayer() {
        return mainVideoLayer;
    }

    /**
     * @param subpath    添加的音频
     * @param startTimeUs 开始时间
     * @param endTimeUs  结束时间
     * @param vol        原始背景音量0----1.0f
     * @param subvol     添加音频的音量0----1.0f
     * @return
     */
    public boolean addSubAudio(String subpath, long startTimeUs, long endTimeUs, float vol, float subvol) {
        // The first call sets up the audio manager and registers the main track; later calls only
        // add sub tracks.
        if (audioInsertManager == null) {
            audioInsertManager = new AudioInsertManager(context);
            // A source without audio gets a silent PCM main track as long as the video, so sub
            // audio has a base to mix into.
            if (!mediaInfo.hasAudio()) {
                if (mediaInfo.vDuration > 0) {

                    // Byte size of 16-bit stereo PCM at 44100 Hz, treating vDuration as seconds:
                    // 2.5 s gives 2.5*44100*2*2 = 441000 bytes.
                    long totalBytes = (long) (mediaInfo.vDuration * 44100 * 2 * 2);

                    // The count passes through an int here before alignment, so it must fit in an
                    // int.
                    totalBytes = TimeUtil.alignTo4((int) totalBytes);

                    String tempName = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), "pcm");

                    File tempFile = new File(tempName);
                    byte[] byteArray = new byte[1024 * 100];
                    for (int i = 0; i < byteArray.length; i++) {
                        byteArray[i] = 0;
                    }
                    if (totalBytes > 0) {
                        try {
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            // Writes whole 102400-byte chunks of zeros, then the remainder; 441000
                            // bytes would be four chunks plus 31400.
                            for (int i = 0; i < totalBytes / byteArray.length; i++) {
                                fos.write(byteArray, 0, byteArray.length);
                            }
                            fos.write(byteArray, 0, (int) (totalBytes % byteArray.length));
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The duration is passed as vDuration times 1000, truncated to int; sample
                    // rate and channel count match the zero data written above.
                    audioInsertManager.addMainAudioPCM(tempName, 44100, 2, (int) (mediaInfo.vDuration * 1000), 1.0f, true);
                }
            } else {
                // A source with audio has executeDeleteVideo write into a temp file whose
                // extension is the audio codec name, and that file becomes the main track.
                BoxVideoEditor videoEditor = new BoxVideoEditor();
                String audiofile = mediaInfo.aCodecName;
                String extractedVoicePcm = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), audiofile);
                videoEditor.executeDeleteVideo(videoPath, extractedVoicePcm);
                audioInsertManager.addMainAudioPCM(extractedVoicePcm, 44100, 2, (int) (mediaInfo.aDuration * 1000), 1.0f, true);
            }
        }
        if (audioInsertManager != null) {
            return audioInsertManager.addSubAudio(subpath, startTimeUs, endTimeUs, vol, subvol);
        }
        return false;
    }

    // 添加一个图片,供选择.
    public BitmapLayer addBitmapLayer(Bitmap bitmap) {
        // Each add method queues the layer in the pending list; it is prepared and attached on the
        // render thread at the end of the next pass, so it is not drawn before then.
        BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, null, updateMode);
        synchronized (layers) {
            layers.add(layer);
        }
        layer.isReady();
        return layer;
    }
    // 添加一个数据Layer.
    @Override
    public DataLayer addDataLayer(int width, int height) {
        DataLayer layer = new DataLayer(width, height, padWidth, padHeight, null, updateMode);
        synchronized (layers) {
            layers.add(layer);
        }
        layer.isReady();
        return layer;
    }

    /**
     * 对于添加的视频layer, 注意解码器需要消耗资源.
     */
    public VideoLayer addVideoLayer(String videoPath, int w, int h, GPUImageFilter fitler) {
        // Returns null unless the pad is running and the file probes successfully; the layer size
        // follows the same rotation rule run uses for the main layer.
        MediaSource info = new MediaSource(videoPath, false);
        if (running  ) {
            if (info.prepare()) {
                int tmpw, tmph;
                if ((info.vRotateAngle == 90 || info.vRotateAngle == 270) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tmpw = info.vCodecHeight;
                    tmph = info.vCodecWidth;
                } else {
                    tmpw = info.vCodecWidth;
                    tmph = info.vCodecHeight;
                }
                VideoLayer layer = new VideoLayer(context, null, videoPath, tmpw, tmph, padWidth, padHeight, fitler, updateMode);
                synchronized (layers) {
                    layers.add(layer);
                }
                layer.isReady();
                if ((info.vRotateAngle == 90 || info.vRotateAngle == 270) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (info.vRotateAngle == 90) {
                        layer.setRotate(90);
                    } else if (info.vRotateAngle == 270) {
                        layer.setRotate(270);
                    }
                }
                return layer;
            }
        }
        return null;
    }
    // 添加一个MV文件
    public MVLayer addMVLayer(String videopath, String alphapath, boolean isRepeat) {
        MVLayer mvLayer = new MVLayer(videopath, alphapath, padWidth, padHeight, updateMode);
        mvLayer.setLooping(isRepeat);
        synchronized (layers) {
            layers.add(mvLayer);
        }
        mvLayer.isReady();
        return mvLayer;
    }

    /**
     * Same as the three-argument form with looping off.
     */
    public MVLayer addMVLayer(String videopath, String alphapath) {
        MVLayer mvLayer = new MVLayer(videopath, alphapath, padWidth, padHeight, updateMode);
        mvLayer.setLooping(false);
        synchronized (layers) {
            layers.add(mvLayer);
        }
        mvLayer.isReady();
        return mvLayer;
    }

    // 添加一个Gif对象.
    public GifLayer addGifLayer(String filename) {
        GifLayer gifLayer = new GifLayer(filename, padWidth, padHeight);
        synchronized (layers) {
            layers.add(gifLayer);
        }
        gifLayer.isReady();
        return gifLayer;
    }

    public GifLayer addGifLayer(int id) {
        // The GIF comes from a resource id, read through the context.
        GifLayer gifLayer = new GifLayer(context, id, padWidth, padHeight);
        synchronized (layers) {
            layers.add(gifLayer);
        }
        gifLayer.isReady();
        return gifLayer;
    }

    // 添加一个Canvas,具体绘制由App层完成.
    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer canvasLayer = new CanvasLayer(padWidth, padHeight, null, updateMode);
        synchronized (layers) {
            layers.add(canvasLayer);
        }
        canvasLayer.isReady();
        return canvasLayer;
    }

    @Override
    public void removeLayer(Layer layer) {
        if (layer != null) {
            // Marked at once, but detached and released only by the render thread in
            // processLayerQueues.
            layer.markDeletedFromPad();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }
    }

    private void processLayerQueues() {

        // prepare and addLayer run here on the render thread, not in the add methods that filled
        // the queue.
        synchronized (layers) {
            if (layers.size() > 0) {
                for (int i = 0; i < layers.size(); i++) {
                    final Layer layer = layers.get(i);
                    layer.prepare();
                    addLayer(layer);
                }
                layers.clear();
            }
        }

        synchronized (removedLayers) {
            if (removedLayers.size() > 0) {
                // Iterates from the end so remove(i) does not shift entries still to be visited.
                for (int i = removedLayers.size() - 1; i >= 0; i--) {
                    Layer layer = removedLayers.get(i);
                    detachLayer(layer);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }
        }
        // A back request is applied before a front request, so if both name the same layer it ends
        // up in front.
        synchronized (layerLock) {
            if (backLayer != null) {
                sendLayerToBack(backLayer);
                backLayer = null;
            }
            if (frontLayer != null) {
                bringLayerToFront2(frontLayer);
                frontLayer = null;
            }
        }
    }

    /**
     * Releases pending, removed and attached layers, each list from its end; run calls it after
     * the loop and on the exception path.
     */
    private void releaseLayers() {
        /**
         * 释放的时候, 要倒序释放.
         */
        if (layers.size() > 0) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer layer = layers.get(i);
                layer.release();
                layers.remove(i);
            }
            layers.clear();
        }

        if (removedLayers.size() > 0) {
            for (int i = removedLayers.size() - 1; i >= 0; i--) {
                Layer layer = removedLayers.get(i);
                layer.release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        if (super.layers.size() > 0) {
            for (int i = super.layers.size() - 1; i >= 0; i--) {
                Layer layer = super.layers.get(i);
                layer.release();
                super.layers.remove(i);
            }
            super.layers.clear();
        }

    }

    /**
     * Returns true when recording or refresh is paused; callers render and encode only when it is
     * false.
     */
    private boolean isActive() {
        return isRecordPaused() || isRefreshPaused();
    }

    private void drawFrame() {
        // Record pause skips drawing even when a new pts was read, so that frame is dropped.
        if (isRecordPaused()) {
            return;
        }
        if (useMainVideoPts) {
            // With main-video pts, frameTimer.shouldRender may skip this pts; frameCount then does
            // not advance.
            boolean canKeep = frameTimer.shouldRender(videoPtsUs);
            if (!canKeep) {
                return;
            }
        }
        LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 6);
        synchronized (this) {
            for (Layer layer : super.layers) {
                layer.applyAnimations();
                layer.drawContent();
            }
        }
        LayerShader.shutdown();
        frameCount++;

        long timeNs;
        // Output time in microseconds; without main-video pts, frame 50 at 25 fps gives
        // 1000000*50/25 = 2000000.
        if (useMainVideoPts) {
            timeNs = videoPtsUs;
        } else {
            if (frameRate != 0) {
                timeNs = (long) (1000000L * frameCount / frameRate);
            } else {
                timeNs = 1000000L * frameCount / 25;
            }
        }

        long timeUs = timeNs;

        for (Layer layer : super.layers) {
            layer.setCurrentTimeUs(videoPtsUs);
        }
        // The encoder timestamp always comes from videoPtsUs converted to nanoseconds, e.g. 40000
        // us becomes 40000000 ns; timeUs is used only for the progress callbacks.
        videoEncoderWrapper.setPresentationTime(videoPtsUs * 1000);
        videoEncoderWrapper.swapBuffers();

        notifyProgress(timeUs);
        notifyThreadProgress(timeUs);

    }

    private void updateLayerPts() {
        // Reads a pts from each video layer, but only a non-negative value from the main layer is
        // kept and marks the pass for drawing; MV and GIF layers get their per-pass calls here
        // too.
        long pts = 0;
        for (Layer layer : super.layers) {
            if (layer instanceof VideoLayer) {
                VideoLayer videoLayer = (VideoLayer) layer;
                pts = videoLayer.ensureIoSize();
                if (pts >= 0) {
                    if (videoLayer == mainVideoLayer) {
                        videoPtsUs = pts;// 只对主layer的pts感兴趣,其他layer的基本是错的.
                        ptsUpdated = true;
                    }
                }
            }
            if (layer instanceof MVLayer) {
                MVLayer mvLayer = (MVLayer) layer;
                mvLayer.releaseFilterChain();
            }
            if (layer instanceof GifLayer) {
                GifLayer gifLayer = (GifLayer) layer;
                gifLayer.applyAnimations();
            }
        }
    }

    private void drainVideoLayers() {
        // Spins on each video layer until isSizeUnset returns false; the loop runs this before
        // updateLayerPts on every unpaused pass.
        for (Layer layer : super.layers) {
            if (layer instanceof VideoLayer) {
                VideoLayer videoLayer = (VideoLayer) layer;
                while (videoLayer.isSizeUnset()) ; // 清空多余帧
            }
        }
    }

    // 切换到自己的线程,更新一下.
    private void updateTextures() {
        // Runs on the render thread that holds the EGL context; each video layer gets
        // shouldDrawFrame then onAttached, and canvas layers get applyAnimations.
        for (Layer layer : super.layers) {
            if (layer instanceof VideoLayer) {
                VideoLayer videoLayer = (VideoLayer) layer;
                videoLayer.shouldDrawFrame();
                videoLayer.onAttached();// 切换到drawpadthread,更新新的video layerBitmap
            }
            if (layer instanceof CanvasLayer) {
                CanvasLayer canvasLayer = (CanvasLayer) layer;
                canvasLayer.applyAnimations();
            }
        }
    }

    /**
     * 把音频文件合并到视频中, 音视频均直接拷贝. <br>
     * 非线程安全.
     *
     * @param videoName 输入视频
     * @param audioName 输入音频
     * @param outName   输出视频
     * @return 执行结果.
     */
    public int videoAddAudio(String videoName, String audioName, String outName) {// 覆盖音轨
        // Argument list with two inputs, copy for both codecs and -y so an existing outName is
        // overwritten; the editor's result code is returned unchanged.
        List<String> commands = new ArrayList<>();
        commands.add("-i");
        commands.add(videoName);
        commands.add("-i");
        commands.add(audioName);
        commands.add("-vcodec");
        commands.add("copy");
        commands.add("-acodec");
        commands.add("copy");
        commands.add("-y");
        commands.add(outName);

        String[] commandsArray = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            commandsArray[i] = commands.get(i);
        }
        BoxVideoEditor videoEditor = new BoxVideoEditor();
        return videoEditor.executeVideoEditor(commandsArray);
    }
}
