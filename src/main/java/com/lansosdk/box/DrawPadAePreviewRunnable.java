/*
 * Drives a layered preview that draws video, MV, AE JSON and bitmap layers onto a caller-supplied
 * Surface while the audio plays. Callers add layers and audio, then startDrawPad launches run() on
 * a new thread. That thread sizes the pad, picks a frame rate, mixes the audio to a WAV file, sets
 * up EGL and starts SlicePlayer. The player's position then decides which frame is drawn. The
 * calling thread and the worker meet through the lock/signaled pair: startDrawPad blocks until
 * setup ends, and stop or cancel clear running and block until the worker's cleanup signals.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.io.IOException;
import java.util.ArrayList;

public class DrawPadAePreviewRunnable extends DrawPad implements Runnable {
    /**
     * Monitor shared by signal() and waitForSignal(); signaled is volatile because cancelWithAsync
     * resets it outside the lock.
     */
    final Object lock = new Object();
    volatile boolean signaled = false;
    private boolean prepared = false;
    /**
     * Set by the worker once setup succeeds; another thread clears it to make the render loop exit
     * at its next check.
     */
    boolean running = false;
    /**
     * When true at the end of run(), notifyRecordFinished is skipped.
     */
    boolean cancelled = false;

    private Context appContext;

    private int width = 0;
    private int height = 0;

    private long frameCounter = 0;

    private int frameRate = 0;

    private AEVideoLayer videoLayer;

    private long durationUs = 0;

    /**
     * Microseconds per frame; run() always recomputes it as 1,000,000 / frameRate, so 25 fps gives
     * 40000.
     */
    private long frameIntervalUs = 60000L;

    private SlicePlayer mediaPlayer;


    private final Object frameLock = new Object();
    /**
     * Index of the last frame drawn, derived from the player position; run() only ever raises it.
     */
    private int currentFrame = 0;

    private EglCore eglCore;
    private Surface surface = null;
    private EglWindowSurface encoder;

    private long startTimeMs = 0;

    private AudioPad audioMixer;
    // 是否进行混音的标志
    private boolean audioLayerAdded = false;
    /**
     * File whose own audio the player can use directly when no separate audio layer replaces it.
     */
    private String audioSourcePath = null;

    /**
     * 背景颜色
     */
    private float bgRed3 = 0.0f;
    private float bgGreen3 = 0.0f;
    private float bgBlue3 = 0.0f;

    /**
     * -1 marks the first loop pass, which draws a frame without consulting the player position.
     */
    private long lastFrameTime = -1;

    private ArrayList<Layer> allLayers;

    private boolean hasMvLayer = false;//是否具有mv图层
    private boolean hasAeJsonLayer = false;

    OnDrawPadCancelAsyncListener cancelListener;

    /**
     * 保存混音的临时文件路径
     */
    String outputPath;

    /**
     * Player and mixer are created once here; run() releases both and sets them to null when it
     * finishes.
     */
    public DrawPadAePreviewRunnable(Context context) {
        super(context);
        appContext = context;
        allLayers = new ArrayList<>();
        mediaPlayer = new SlicePlayer(context);
        audioMixer = new AudioPad();

    }

    @Override
    public void updateDrawPadSize(int w, int h) {
        // Only records the size; run() later pushes it to the base pad, and a nonzero size here
        // stops run() from taking the size from the layers.
        this.width = w;
        this.height = h;
    }

    /**
     * Must be a valid Surface before startDrawPad, or run() fails setup and startDrawPad returns
     * false.
     */
    public void setSurface(Surface inputSuf) {
        surface = inputSuf;
    }

    @Override
    public boolean startDrawPad() {
        // Blocks the caller until the worker signals after setup or on an early failure, then
        // reports whether setup succeeded.
        if (!running) {
            new Thread(this).start();
            waitForSignal();
        }
        return prepared;
    }

    @Override
    public void run() {

        // Each early exit sets prepared false and signals, so the wait in startDrawPad returns.
        if (allLayers.size() == 0) {
            prepared = false;
            signal();
            return;
        }

        if (surface == null || surface.isValid() == false) {
            prepared = false;
            signal();
            return;
        }

        //View添加图层的值;
        if ((width == 0 || height == 0)) {
            // Size comes from the layers when none was set; a later MV or AE JSON layer in list
            // order overwrites an earlier one.
            for (Layer layer : allLayers) {
                if (layer instanceof AEMVLayer) {
                    AEMVLayer mvLayer = (AEMVLayer) layer;
                    width = mvLayer.layerWidth;
                    height = mvLayer.layerHeight;
                }
                if (layer instanceof AEJsonLayer) {
                    AEJsonLayer aeLayer = (AEJsonLayer) layer;
                    width = aeLayer.videoWidth;
                    height = aeLayer.videoHeight;
                }
            }
        }

        if (width == 0 || height == 0) {
            prepared = false;
            signal();
            return;
        }

        // 设置画板的大小和图层的大小,
        super.updateDrawPadSize(width, height);
        // Layers learn the pad size before prepare() is called on them below.
        for (Layer layer : allLayers) {
            layer.onPadSizeChanged(width, height);
        }


        // Priority: the video source's rate (truncated, and only if none was set); otherwise the
        // first MV layer's rate; otherwise the first AE JSON composition's rate. The last two are
        // rounded, e.g. 29.97 + 0.5 = 30.47, which becomes 30.
        if (videoLayer != null) {
            if (frameRate == 0) {
                frameRate = (int) videoLayer.videoSource.vFrameRate;
            }
        } else {
            if (hasMvLayer) {
                for (Layer layer : allLayers) {
                    if (layer instanceof AEMVLayer) {
                        AEMVLayer mvLayer = (AEMVLayer) layer;
                        frameRate = (int) (mvLayer.mediaInfo.vFrameRate + 0.5f);
                        break;
                    }
                }
            } else if (hasAeJsonLayer) {
                for (Layer layer : allLayers) {
                    if (layer instanceof AEJsonLayer) {
                        AEJsonLayer aeLayer = (AEJsonLayer) layer;
                        frameRate = (int) (aeLayer.getDrawable().getComposition().getFrameRate() + 0.5f);
                        break;
                    }
                }
            }
        }

        // With the fallback of 15 fps, frameIntervalUs becomes 1,000,000 / 15 = 66666.
        if (frameRate == 0) {
            LSOLog.w("enc frame rate is 0; setting to 15");
            frameRate = 15;//设置一个可播放的帧率.
        }
        frameIntervalUs = (1000 * 1000) / frameRate;

        try {
            // The mixer needs a main layer; without one it gets a silent track of durationUs in
            // seconds, e.g. 5,000,000 µs gives 5.0.
            if (audioMixer != null) {
                if (!audioMixer.hasMainLayer()) {
                    audioMixer.addSilenceLayer(durationUs / 1000000.0f);
                }
                audioMixer.start();
            }
            cancelled = false;

            eglCore = new EglCore(1);

            if (surface != null) {
                encoder = new EglWindowSurface(eglCore, surface);
                prepared = encoder.create();
                // On failure the EGL context is released and the waiting caller is released with
                // prepared false.
                if (prepared == false) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    signal();
                    return;
                }
            }
            // The context must be current before the viewport, shader and layer GL setup that
            // follow.
            encoder.makeCurrent();
            GlViewport.set(width, height);
            GlViewport.apply();

            LayerShader.init();
            for (Layer layer : allLayers) {
                layer.prepare();
                // padWidth and padHeight come from the base pad, which was resized above.
                layer.setScaledValue(padWidth, padHeight);
            }
            startTimeMs = System.currentTimeMillis();
            running = true;
            prepared = true;


            // If the source file's own audio is in use and no audio layer was added, a mixed WAV
            // is written only when the mixer's current layer changed; otherwise the mixer is
            // dropped and the player uses the source file. In every other case, the mixer's WAV is
            // written.
            if (audioSourcePath != null && !audioLayerAdded) {
                if (audioMixer != null && audioMixer.currentLayer.changed) {
                    outputPath = audioMixer.saveWav();
                    audioMixer.release();
                    audioMixer = null;
                } else {
                    if (audioMixer != null) {
                        audioMixer.release();
                        audioMixer = null;
                    }
                }
            } else {
                if (audioMixer != null) {
                    outputPath = audioMixer.saveWav();
                    audioMixer.release();
                    audioMixer = null;
                }
            }
            running = true;
            // The caller's startDrawPad returns only after the WAV has been written.
            signal();

            // The mixed WAV takes precedence over the original source file for playback.
            if (outputPath != null) {
                mediaPlayer.setDataSource(outputPath);
                mediaPlayer.start();
            } else {
                if (audioSourcePath != null) {
                    mediaPlayer.setDataSource(audioSourcePath);
                    mediaPlayer.start();
                }
            }
            // Advances the layers once before the loop, so the first pass has content to draw.
            refreshLayerIndices();
            // Alternates with drawing: after a frame is drawn it becomes false, and the next pass
            // without a new frame refreshes the layers and sets it back to true, so each drawn
            // frame is followed by one layer advance.
            boolean bitmapShowed = true;//开始时设置为true;

            // The loop also exits when a stop or cancel clears running, or when the player reports
            // completion.
            while (running && !cancelled && mediaPlayer.completed == false) {
                // videoLayer可能为空.
                boolean notEnd;
                // With no video layer, the first AE JSON layer decides the end through
                // releaseFilterChain; if there is none, the first MV layer's decode completion
                // decides it.
                if (videoLayer == null) {
                    notEnd = true;
                    boolean hasJsonLayer = false;

                    for (Layer layer : allLayers) {
                        if (layer instanceof AEJsonLayer) {
                            AEJsonLayer aeLayer = (AEJsonLayer) layer;
                            hasJsonLayer = true;
                            notEnd = !aeLayer.releaseFilterChain();
                            break;
                        }
                    }
                    if (!hasJsonLayer) {
                        for (Layer layer : allLayers) {
                            if (layer instanceof AEMVLayer) {
                                AEMVLayer mvLayer = (AEMVLayer) layer;
                                notEnd = !mvLayer.isDecodeComplete();
                                break;
                            }
                        }
                    }
                } else {
                    notEnd = !videoLayer.isEnd();
                }
                if (notEnd) {

                    boolean frameAvailable;
                    // The frame index is the player position in ms × 1000 / frameIntervalUs. For
                    // example, 1000 ms at 40000 µs gives frame 25. A frame is drawn only when the
                    // index passes the last one, so frames are skipped when rendering lags and the
                    // loop waits when it runs ahead.
                    if (lastFrameTime == -1) {
                        lastFrameTime = 0;
                        frameAvailable = true;
                    } else {

                        int current_frame = (int)(mediaPlayer.getPosition() * 1000 / frameIntervalUs);
                        if (current_frame > currentFrame) {
                            currentFrame = current_frame;
                            frameAvailable = true;
                        } else {
                            frameAvailable = false;
                        }
                    }

                    if (frameAvailable && bitmapShowed) {
                        long currentUs = currentFrame * frameIntervalUs;
                        // If LayerShader rejects the background color, the stop code is reported
                        // and no layers are drawn, but the buffer is still swapped.
                        if (!LayerShader.isLayerValid(bgRed3, bgGreen3, bgBlue3, 0.0f, 3)) {
                            notifyStopped(1204);
                        } else {
                            for (Layer layer : allLayers) {
                                layer.drawContent();
                                layer.setCurrentTimeUs(currentUs);
                            }
                            LayerShader.flushLayers();
                            notifyProgress(currentUs);
                        }
                        bitmapShowed = false;
                        // Presentation time is in nanoseconds, hence currentUs × 1000.
                        encoder.setPresentationTime(currentUs * 1000);
                        encoder.swapBuffers();

                    } else {
                        if (!bitmapShowed) {
                            refreshLayerIndices();
                            bitmapShowed = true;
                        } else {
                            // A 1 ms sleep keeps the loop from spinning while it waits for the
                            // player to advance.
                            TimeUtil.sleepMillis(1);
                        }
                    }
                } else {
                    break;
                }
            }

            // Cleanup runs layers first, then the window surface, base pad, EGL context, player
            // and temp files, and signals last so that stop and cancel wait until everything is
            // released.
            for (Layer layer : allLayers) {
                layer.release();
            }
            videoLayer = null;
            running = false;

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            super.release();

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            deleteTempFiles();
            if (!cancelled) {
                notifyRecordFinished();
            }
            signal();

        } catch (Exception e) {
            // The failure path reports its own stop code, tears down GL state and still signals,
            // so a blocked startDrawPad, stop or cancel returns.
            LSOLog.e("DrawPadAePreview run is error!!!", e);
            notifyStopped(1200);
            LayerShader.shutdown();

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            running = false;
            signal();

            e.printStackTrace();
        }
    }

    /**
     * 刷新各图层; 若MV图层返回0, 按帧率推算时间.
     */
    private long refreshLayerIndices() {
        // The result is the last MV layer's decodeNextFrame value, or -1 when there is no MV
        // layer.
        long back = -1;
        for (Layer layers : allLayers) {
            if (layers instanceof AEMVLayer) {
                AEMVLayer mvLayer = (AEMVLayer) layers;
                back = mvLayer.decodeNextFrame();
            }
            layers.updateFilters();
            layers.applyAnimations();
        }

        // A zero result is replaced by a time derived from the frame count, e.g. frame 10 at 25
        // fps gives 10 × 1,000,000 / 25 = 400000 µs; 25 is also used when frameRate is not
        // positive.
        if (back == 0) {

            if (frameRate <= 0) {
                back = frameCounter * 1000000L / 25;
            } else {
                back = frameCounter * 1000000L / frameRate;
            }
            frameCounter++;
        }
        return back;
    }

    /**
     * 设置画板背景颜色
     *
     * @param r float 值
     * @param g float 值
     * @param b float 值
     */
    public void setbackgroundColor(float r, float g, float b) {
        bgRed3 = r;
        bgGreen3 = g;
        bgBlue3 = b;

    }

    /**
     * 设置bitmap图层
     */
    public BitmapLayer addBitmapLayer(Bitmap bmp) {
        // Null or zero-sized bitmaps are rejected with null; this method does not check whether
        // the pad is running.
        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
            BitmapLayer layer = new BitmapLayer(bmp);
            allLayers.add(layer);
            return layer;
        }
        return null;
    }

    /**
     * 添加视频图层, 同一个.
     */
    public AEVideoLayer addVideoLayer(String videoPath) throws IOException {
        // A successful video source overwrites the pad size and durationUs (vDuration seconds ×
        // 1,000,000). If it has audio, the file goes to the mixer and becomes the direct playback
        // source. Any failure surfaces as IOException.
        MediaSource source = new MediaSource(videoPath);
        if (source.prepare()) {
            try {
                this.width = source.getWidth();
                this.height = source.getHeight();
                videoLayer = new AEVideoLayer(source, width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
                allLayers.add(videoLayer);
                durationUs = (long) (source.vDuration * 1000000.0f);
                if (source.hasAudio()) {
                    audioMixer.addFileLayer(videoPath);
                    audioSourcePath = videoPath;
                }
            } catch (Exception ex) {
                throw new IOException("input File error. please MediaInfo.checkFileReturnString(xxx):" + videoPath);
            }
            return videoLayer;
        }
        throw new IOException("input File error. please MediaInfo.checkFileReturnString(xxx):" + videoPath);
    }

    /**
     * 添加AEJson图层
     */
    public AEJsonLayer addAeLayer(LSOAeDrawable gpuImageAEDrawable) {
        // Accepted only before running and only with a composition. Duration is taken from
        // getCutDuration (× 1000 to µs) only if no earlier layer set it; the interval set here is
        // overwritten by run().
        if (!running && gpuImageAEDrawable != null && gpuImageAEDrawable.getAeDrawable().getComposition() != null) {
            if (durationUs == 0) {
                durationUs = gpuImageAEDrawable.getAeDrawable().getCutDuration() * 1000L;
            }
            AEJsonLayer aeLayer = new AEJsonLayer(gpuImageAEDrawable.getAeDrawable(), gpuImageAEDrawable.getAeDrawable().getComposition().getWidth(), gpuImageAEDrawable.getAeDrawable().getComposition().getHeight());
            frameIntervalUs = (long) (1000000.0f / gpuImageAEDrawable.getJsonFrameRate());
            hasAeJsonLayer = true;
            allLayers.add(aeLayer);
            return aeLayer;
        }
        return null;
    }

    /**
     * 添加MV图层
     */
    public AEMVLayer addMVLayer(String alphaPath, String rgbPaht) {

        // Both sources must prepare and the pad must not be running. Alpha-file audio is preferred
        // and becomes the direct playback source; RGB-file audio only goes to the mixer. Duration
        // comes from the alpha source if still unset.
        MediaSource alphaMediaInfo = new MediaSource(alphaPath);
        MediaSource rgbMediaInfo = new MediaSource(rgbPaht);

        if (alphaMediaInfo.prepare() && rgbMediaInfo.prepare() && !running) {
            AEMVLayer mvLayer = new AEMVLayer(alphaMediaInfo, rgbMediaInfo);
            allLayers.add(mvLayer);
            hasMvLayer = true;
            if (alphaMediaInfo.hasAudio()) {
                audioMixer.addFileLayer(alphaPath);
                audioSourcePath = alphaPath;
            } else if (rgbMediaInfo.hasAudio()) {
                audioMixer.addFileLayer(rgbPaht);
            }
            if (durationUs == 0) {
                durationUs = (long) (alphaMediaInfo.vDuration * 1000000.0f);
            }
            return mvLayer;
        } else {
            LSOLog.w("drawPadAePreview  add mvLayer  error");
            return null;
        }
    }

    /**
     * Returns null once run() has released the mixer, or if no main layer exists yet.
     */
    public AudioLayer getAEAudioLayer() {

        if (audioMixer != null && audioMixer.hasMainLayer()) {
            return audioMixer.currentLayer;
        }
        return null;
    }

    /**
     * 添加pcm音频图层,同样,如果不添加,会用视频/MV中的音频
     */
    public AudioLayer addAudioLayer(String pcmPath) {
        // Setting audioLayerAdded makes run() always write the mixed WAV instead of playing the
        // source file.
        if (prepareAudio()) {
            audioLayerAdded = true;
            return audioMixer.addPcmLayer(pcmPath);
        }
        return null;
    }

    /**
     * 添加wav/mp3/aac音频图层,如果不添加, 导出的AE视频中或MV素材中的声音会自动保留
     */
    public AudioLayer addAudioLayer(String path, long startTimeUs, long endTimeUs, long startOffsetUs) {
        if (prepareAudio()) {
            // Clearing the direct source also forces run() to play the mixed WAV.
            audioSourcePath = null;
            audioLayerAdded = true;
            return audioMixer.addTrimmedLayer(path, startTimeUs, endTimeUs, startOffsetUs);
        }
        return null;
    }

    /**
     * Ensures the mixer has a main layer; a silent one needs a duration, which only an earlier
     * video, MV or AE layer can supply.
     */
    private boolean prepareAudio() {

        if (audioMixer == null) {
            return false;
        }
        if (audioMixer.hasMainLayer()) {
            return true;
        }

        if (durationUs > 0) {
            // 为混音添加一个空的音频图层
            audioMixer.addSilenceLayer(durationUs / 1000000.0f);
            return true;
        } else {
            LSOLog.e("please add AE export files first!!");
            return false;
        }
    }

    /**
     * 获取时长, 单位微秒.
     */
    public long getDurationUS() {
        return durationUs;
    }

    /**
     *
     * 设置内部播放器的声音
     */
    public void setPlayerVolume(float volume) {
        // Has no effect after run() has released the player.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }

    }

    @Override
    public void stopDrawPad() {
        // Stopping and releasing are the same here.
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // Clears running, then waits for the worker's cleanup signal before deleting the mixed
        // WAV; if the pad is not running, there is no wait.
        if (running) {
            running = false;
            waitForSignal();
        }
        FileUtils.deleteFile(outputPath);
        running = false;
    }

    public void cancelDrawPad() {
        // Also sets cancelled, so the worker skips notifyRecordFinished.
        if (running) {
            running = false;
            cancelled = true;
            waitForSignal();
        }
        FileUtils.deleteFile(outputPath);
        running = false;
    }


    /**
     * 异步取消
     */
    public void cancelWithAsync(OnDrawPadCancelAsyncListener listener) {
        // The listener is stored for the waiter; signaled is reset before the waiter thread
        // starts, and nothing happens if the pad is not running.
        cancelListener = listener;
        if (running) {
            signaled = false;
            DrawPadAePreviewWaiter drawPadWaiter = new DrawPadAePreviewWaiter(this);
            new Thread(drawPadWaiter).start();
        }
    }

    public int getCurrentFrame() {
        // Read under frameLock.
        synchronized (frameLock) {
            return currentFrame;
        }
    }

    public boolean isRunning() {
        return running;
    }


    /**
     * The flag is cleared as the wait takes it, so a signal() that fires before this point is
     * not lost; the loop guards against spurious wakeups, and interrupts are swallowed so the
     * wait continues.
     */
    private void waitForSignal() {
        synchronized (lock) {
            while (!signaled) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            signaled = false;
        }
    }


    /**
     * Sets the flag before notify, so a waiter arriving later still sees it and does not block.
     */
    private void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    @Override
    public void finalize() {
        release();
    }
}
