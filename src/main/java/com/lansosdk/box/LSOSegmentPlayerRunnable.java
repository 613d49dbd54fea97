/*
 * Plays a cut range of one video through a segmenting decoder, with background and overlay layers,
 * on a SurfaceTexture, and exports the same composition to a file. prepare() opens the source,
 * starts the SegmentDecoder on its own thread and clamps the range. startIfReady() launches run(),
 * which creates the EGL window surface and the segment layer and then loops. The static helpers
 * take the instance as an argument and do the GL-thread work: pending tasks, preview frames and
 * export. Setters called from other threads only write atomic flags and pending fields, which
 * processPendingTasks and applySwitchedSurface later consume on the GL thread. Export steps a
 * timeline by frameIntervalUs into a VideoEncoder, mixes all layer audio in AudioMixEncodePad,
 * then merges the two streams.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Segment player: prepare() starts the segment decoder, startIfReady() starts the GL thread (run),
 * and all GL work then runs on that thread's Looper through RenderHandler2. Only one instance can
 * be prepared at a time because runningGuard is static.
 */
public class LSOSegmentPlayerRunnable extends LSOSegmentPlayerFeedback implements Runnable {

    /**
     * Set by compareAndSet in startIfReady so that at most one render thread is started, and
     * cleared in run()'s finally so a later startIfReady can start a new one.
     */
    private AtomicBoolean runFlag = new AtomicBoolean(false);
    /**
     * Set by drawPreviewFrame when the layer check fails; it stops the renderFrames loop and stops
     * runExport from ending or merging the stream, and run() clears it on exit.
     */
    AtomicBoolean cancelled = new AtomicBoolean(false);

    Context context;
    EglWindowSurface windowSurface;
    EglCore eglCore;


    private String sourcePath;
    /**
     * Timeline step for export and the look-ahead for the next frame's comp time; prepare()
     * replaces the default with the source's interval. At 40000 µs over a 10 s range, renderFrames
     * encodes 250 frames.
     */
    private long frameIntervalUs = 33000;

    /**
     * Composition size, read from the decoder output in prepare() and replaced by a completed
     * surface switch.
     */
    int width;
    int height;
    /**
     * View size, used as the preview viewport and passed with the composition size to every layer.
     */
    int surfaceWidth;
    int surfaceHeight;
    SurfaceTexture surfaceTexture;
    LayerGroup backgroundLayers;
    LayerGroup layers;

    /**
     * Requested cut range in microseconds; the constructor and prepare() narrow it to a valid span
     * of the source.
     */
    private long startUs;
    private long endUs;

    /**
     * Static, so it is shared by every instance: prepare() refuses while any instance holds it,
     * and run()'s finally or release() gives it back.
     */
    private static AtomicBoolean runningGuard = new AtomicBoolean(false);

    private SegmentDecoder segmentDecoder = null;

    /**
     * Holds the full source length until prepare() finishes, then the length of the cut range; it
     * is used as every layer's display duration and as the export end.
     */
    long durationUs = 0;
    FrameDecoder4 frameDecoder = null;
    int frameRate = 25;
    int encodeBitrate = 0;
    /**
     * Raised by switchCompSurface after the pending fields are written, and lowered by
     * applySwitchedSurface on the GL thread once they are applied. While it is raised, new switch
     * requests are dropped.
     */
    private AtomicBoolean compSwitchPending = new AtomicBoolean(false);
    private int pendingWidth;
    private int pendingHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;
    private SurfaceTexture pendingSurfaceTexture;

    /**
     * An end time that is not after the start makes the player use the whole source. For example,
     * st=5000000 and et=2000000 log a warning and give 0..Long.MAX_VALUE, which prepare() later
     * cuts down to the duration.
     */
    public LSOSegmentPlayerRunnable(Context c, String path, long st, long et) {
        context = c;
        if (et > st) {
            startUs = st;
            endUs = et;
        } else {
            startUs = 0;
            endUs = Long.MAX_VALUE;
            LSOLog.w(this.getClass().getName() + "  input start end time error.input is " + st + " -- " + et);
        }
        sourcePath = path;

    }

    public static void initSegment(Context context, String dir, String one, String two) {
        // The segment model is loaded only when both dir and one are non-null; the setup with two
        // always runs.
        if (dir != null && one != null) {
            SegmentModelManager.loadModel(context, HardwareInfo.cachePath, dir, one);
        }
        TenLineManager.setup(context, HardwareInfo.cachePath, two);
    }


    public static void setSegmentLevel(int level) {
        // Written to a static field, so it affects every player, not only this one.
        SegmentModelManager.segmentLevel = level;
    }


    public boolean prepare() {
        // The guard is tested and then set in two steps, with no compareAndSet.
        if (runningGuard.get() == true) {
            for (int i = 0; i < 10; i++) {
                LSOLog.e(this.getClass().getName() + " has running. setup this render error.");
            }
            return false;
        }

        // Claimed before the source is opened and given back below if opening fails, so a failed
        // prepare() does not block later calls.
        runningGuard.set(true);

        MediaSource mediaInfo = new MediaSource(sourcePath);
        if (mediaInfo.prepare()) {
            durationUs = mediaInfo.getDurationUs();
            backgroundLayers = new LayerGroup(true);
            layers = new LayerGroup(false);
            // The decoder receives the range as given; the clamping below changes only durationUs
            // and the fields.
            segmentDecoder = new SegmentDecoder(mediaInfo, this.startUs, this.endUs);
            this.frameIntervalUs = mediaInfo.getFrameIntervalUs();

            segmentDecoder.setFrameListener(new SegmentFrameListener(this));
            segmentDecoder.setCompletionListener(new SegmentPlayerEndListener(this));
            segmentDecoder.setProgressListener(new SegmentPlayerTimeListener(this));
            (new Thread(segmentDecoder)).start();

            // Read after the decoder thread has started, from the decoder rather than from the
            // MediaSource.
            width = segmentDecoder.getOutputWidth();
            height = segmentDecoder.getOutputHeight();

            // With a source of 8 s and a range of 2 s..Long.MAX_VALUE, endUs becomes 8 s and
            // durationUs becomes 6 s.
            if (endUs < 0 || endUs > durationUs) {
                endUs = durationUs;
            }
            if (startUs < 0) {
                startUs = 0;
            }
            durationUs = endUs - startUs;
            // The export progress starts from the same span; onBackgroundDecodeProgress later
            // subtracts the first decoded timestamp from it.
            exportDurationUs = durationUs;
            return true;
        }
        runningGuard.set(false);
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 设置导出的帧率; 不设置的话, 默认是25;
     * 需在20-60之间;
     *
     * @param value
     */
    public void setFrameRate(int value) {
        // Both bounds are accepted; any other value is logged and the previous rate (25 by
        // default) is kept.
        if (value >= 20 && value <= 60) {
            frameRate = value;
        } else {
            LSOLog.e("setFrameRate error. value must >=20 and <=60; input is :" + value);
        }
    }


    /**
     * 设置编码的码率, 需大于300*1024;
     * 不设置的话, 按导出的宽高计算;
     *
     * @param value
     */

    public void setExportBitRate(int value) {
        // The limit is 307200 bits per second. While the value stays 0, runExport computes the
        // bitrate from the export pixel count.
        if (value > 300 * 1024) {
            encodeBitrate = value;
        } else {
            LSOLog.e("setExportBitRate error. value must >300*1024 :" + value);
        }
    }


    /**
     * 设置播放的surface,
     * 以及控件的宽度和高度;
     *
     * @param surface        控件的SurfaceTexture
     * @param surfaceWidth:  控件宽度;
     * @param surfaceHeight: 控件高度;
     */
    public void setSurface(SurfaceTexture surface, int surfaceWidth, int surfaceHeight) {
        // Only stores the values. startIfReady needs surfaceTexture to be non-null, and
        // processPendingTasks builds a window surface from it when none exists.
        this.surfaceTexture = surface;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    private int inputWidth;
    private int inputHeight;

    public void setInputSize(int w, int h) {
        // startExport fits this size to the chosen preset; a non-positive fitted side makes export
        // fall back to the composition size.
        inputWidth = w;
        inputHeight = h;
    }

    /***
     * 切换合成的宽高和surface;
     * 如果所有参数都和当前相同, 则不切换;
     * 新的参数在渲染线程中生效;
     */
    public void switchCompSurface(int newVideoWidth,
                                  int newVideoHeight,
                                  SurfaceTexture newSurface,
                                  int newSurfaceWidth,
                                  int newSurfaceHeight) {


        // Only one switch can be pending at a time; a call made before the GL thread has applied
        // the last one is silently dropped.
        if (compSwitchPending.get()) {
            return;
        }
        // Invalid arguments are ignored with no log and no callback.
        if (newSurface == null || newVideoWidth <= 0 || newVideoHeight <= 0
                || newSurfaceHeight <= 0 || newSurfaceWidth <= 0) {
            return;
        }

        // The surface is compared by reference, so passing the same SurfaceTexture with a new size
        // still triggers a switch.
        if (newVideoWidth == this.width &&
                newVideoHeight == height && newSurfaceWidth == surfaceWidth &&
                newSurfaceHeight == surfaceHeight && newSurface == surfaceTexture) {
            LSOLog.d("all value is same  switchCompSurface method not work ");
            return;
        }
        // All pending values are written before the atomic set, so the GL thread sees them once it
        // sees the flag.
        pendingSurfaceTexture = newSurface;
        pendingWidth = newVideoWidth;
        pendingHeight = newVideoHeight;
        pendingSurfaceWidth = newSurfaceWidth;
        pendingSurfaceHeight = newSurfaceHeight;
        compSwitchPending.set(true);
        LSOLog.d("switchCompSurface work . newSurface == this.surface is: " + (newSurface == surfaceTexture));
    }

    /**
     * 获取抠像图层的一份拷贝
     *
     * @return
     */
    public LSOLayer copySegmentLayer() {
        // Returns null until run() has created the segment layer.
        if (segmentLayer != null) {
            return segmentLayer.ensureColorFilter();
        }
        return null;
    }


    private Timer previewTimer = null;

    final void startPreviewTimer() {
        // Any earlier timer is cancelled first, so only one schedule is ever active.
        stopPreviewTimer();
        previewTimer = new Timer();
        // The period is 1000/25, which is 40 ms in integer division, whatever frameRate is set to.
        previewTimer.schedule(new RenderTimerTask(this), 0, 1000 / 25);
    }

    private void stopPreviewTimer() {
        if (previewTimer != null) {
            previewTimer.cancel();
            previewTimer = null;
        }
    }

    /**
     * 获取触摸点上边layer
     * 1, 优先从 layers中获取,文字和贴图等
     * 2, 如果可以背景和画面触摸,取背景上的layer.一般用于背景的移动;
     *
     * @param x
     * @param y
     * @return
     */
    public LSOLayer getTouchPointLayer(float x, float y) {

        // Overlay layers, which include the segment layer, are searched first; background layers
        // are searched only when touch is enabled and nothing was hit.
        LSOLayer layer = layers.findLayerAt(x, y);
        if (backgroundTouchEnabled && layer == null) {
            layer = backgroundLayers.findLayerAt(x, y);
        }
        return layer;
    }

    private boolean backgroundTouchEnabled;

    /**
     * 设置背景是否可以接收touch消息
     *
     * @param b
     */
    public void setBackGroundTouchEnable(boolean b) {
        backgroundTouchEnabled = b;
    }

    private BitmapLayer3 segmentLayer = null;

    /**
     * 当前正在播放的人像(或绿幕)图层
     *
     * @return
     */
    public LSOLayer getSegmentLayer() {
        return segmentLayer;
    }

    /**
     * Recorded even when no background exists, so the getter can return a value that was never
     * applied.
     */
    private int blurPercent = 0;
    /**
     * blurFilter and customFilter are kept exclusive on the background: each setter removes the
     * other one before applying its own.
     */
    LanSongGaussianBlurFilter blurFilter;
    LanSongFilter customFilter;

    /**
     * 设置背景高斯模糊的程度
     * 如果设置成0.则取消模糊处理,
     * 设置时会先移除背景上的滤镜.
     *
     * @param per
     */
    public void setBackGroundBlurPercent(int per) {
        // Any custom filter is removed first. A value of 0 removes the blur; any other value
        // reuses the existing blur filter and only changes its factor.
        if (backgroundLayer != null) {
            if (customFilter != null) {
                backgroundLayer.removeFilter(customFilter);
                customFilter = null;
            }
            if (per == 0) {
                if (blurFilter != null) {
                    backgroundLayer.removeFilter(blurFilter);
                    blurFilter = null;
                }
            } else {
                if (blurFilter == null) {
                    blurFilter = new LanSongGaussianBlurFilter();
                    // The blur is attached with setFilter, while a custom filter is attached with
                    // addFilter.
                    backgroundLayer.setFilter(blurFilter);
                }
                blurFilter.setBlurFactor(per);
            }

        } else {
            LSOLog.e("setBackGroundBlurPercent error. back ground  is null. please add backGround first...");
        }
        blurPercent = per;
    }

    /**
     * 获取背景layer的模糊百分比(如果之前设置的话)
     *
     * @return
     */
    public int getBackGroundBlurPercent() {
        return blurPercent;
    }


    /**
     * 设置一个滤镜到背景上, 动态的切换.一个背景无论是 模糊和 滤镜也好(只能有一种,或没有);
     * 所以,如果背景有正在模糊的,则先取消,然后使用当前设置的; 如果null ,则等于没有;
     *
     * @param filter
     */
    public void setBackGroundFilter(LanSongFilter filter) {
        if (backgroundLayer != null) {
            // Both the blur and the old custom filter are removed, so after this call at most the
            // new filter remains.
            if (blurFilter != null) {
                backgroundLayer.removeFilter(blurFilter);
                blurFilter = null;
            }
            if (customFilter != null) {
                backgroundLayer.removeFilter(customFilter);
                customFilter = null;
            }
            if (filter != null) {
                backgroundLayer.addFilter(filter);
            }
            // A null argument leaves the background with no filter, and the getter then returns
            // null.
            customFilter = filter;
        } else {
            LSOLog.e("setBackGroundBlurPercent error. back ground  is null. please add backGround first...");
        }
    }

    /**
     * 获取当前背景layer上的滤镜.
     *
     * @return
     */
    public LanSongFilter getBackGroundFilter() {
        return customFilter;
    }

    public LSOLayer getBackGroundLayer() {
        return backgroundLayer;
    }

    /**
     * Assigned when a background path is applied in processPendingTasks; the filter setters act on
     * it, and runExport gives it the frame decoder when it is a video layer.
     */
    LSOLayer backgroundLayer;

    RenderHandler2 handler;

    /**
     * True from setBackGroundPath until processPendingTasks finishes, so overlapping background
     * requests are rejected.
     */
    AtomicBoolean addingPath = new AtomicBoolean(false);
    LSOAsset pendingAsset; // 当前正在设置的背景;

    /**
     * 设置本次的背景. 在播放过程中,动态改变背景;
     * 背景可以是视频或图片;
     * 如果上一次的背景还在添加中, 则回调失败;
     *
     * @param path
     */
    public void setBackGroundPath(String path, OnAddPathListener listener) {
        try {
            // Before run() has created the handler the call returns with no callback to the
            // listener.
            if (handler == null) {
                return;
            }
            if (addingPath.get()) { // 正在添加, 禁止再次添加
                LSOLog.e("setBackGroundPath error. is adding...path: " + path);

                if (listener != null) {
                    // A rejected request still reports to the listener, with a null layer and
                    // false.
                    listener.onSuccess(null, false);
                }
                return;
            }

            // Built before addingPath is set, so an exception from the asset leaves the flag clear
            // and goes to the catch below.
            pendingAsset = new LSOAsset(path);
            addingPath.set(true);
            setAddPathListener(listener);


            sendPercent();
            // Removing any queued message 3 before sending a new one leaves at most one queued.
            handler.removeMessages(3);
            handler.sendMessage(handler.obtainMessage(3));
        } catch (Exception e) {
            e.printStackTrace();
            LSOLog.e("setBackGroundPath error. path error:" + path);
            if (listener != null) {
                listener.onSuccess(null, false);
            }
        }
    }

    public void clearBackGround() {
        if (backgroundLayers != null) {
            // Only the group is asked to clear; backgroundLayer and the filter fields keep their
            // values.
            backgroundLayers.requestClear();
        }
    }

    /**
     * 在带抠像的画面上添加普通贴图或水印;
     * 显示到视频结束;
     *
     * @param bitmap
     * @return
     */
    public LSOLayer addBitmapLayer(LSOAsset bitmap, long startTimeUs) {
        // Requires a running render thread and a bitmap asset. The layer is queued as pending and
        // returned at once, before the GL thread has added it.
        if (handler != null && bitmap != null && bitmap.isBitmap()) {
            BitmapImageLayer layer = new BitmapImageLayer(bitmap.bitmapAsset, 3, context);
            layer.setCompAndViewSize(width, height, this.surfaceWidth, this.surfaceHeight);
            layer.setStartTimeOfComp(startTimeUs);
            layers.addPendingLayer(layer);

            // The display duration equals the cut length, so the layer shows from its start time
            // until the end.
            layer.setDisplayDurationUs(durationUs);
            handler.requestUpdate();
            return layer;
        } else {
            LSOLog.w("addBitmapLayer error byteBuffer is null");
        }
        return null;
    }

    private String audioPath;
    private float audioVolume = 1.0f;
    private long audioStartUs;
    private long audioEndUs;

    public boolean setAudioPath(String path, float vol, long st, long et) {
        MediaSource info = new MediaSource(path);
        // The file is accepted only if it prepares, has audio, and has 0 <= st < et.
        if (info.prepare() && info.hasAudio() && et > st && st >= 0L) {
            audioPath = path;
            audioVolume = vol;
            audioStartUs = st;
            audioEndUs = et;

            // If the span is longer than the file, the end is set to the audio duration rather
            // than to start plus duration. For example, st=2 s and et=20 s on a 10 s file give
            // audioEndUs=10 s, so the span is 8 s.
            if ((audioEndUs - audioStartUs) > info.getDurationUs()) {
                audioEndUs = info.getAudioDurationUs();
            }
            // The segment layer's own audio is muted when that layer already exists; before run()
            // creates it, this has no effect.
            setSegmentVolume(0.0f);


            return true;
        } else {
            LSOLog.e("addAudioLayer error.path is :" + path);
            return false;
        }
    }

    /**
     * The layer is removed from each container that may hold it: the segment layer's sub-layers,
     * the overlays and the backgrounds.
     */
    public synchronized void removeLayerAsync(LSOLayer layer) {

        if (segmentLayer != null) {
            segmentLayer.removeSubLayer(layer);
        }
        if (layers != null) {
            layers.removeLayer(layer);
        }
        if (backgroundLayers != null) {
            backgroundLayers.removeLayer(layer);
        }
    }


    AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * One of the conditions tryStartExport needs, together with exporting, a handler and an open
     * frameGate.
     */
    AtomicBoolean exportReady = new AtomicBoolean(false);
    /**
     * Starts open. processPendingTasks closes it when a video background starts decoding and opens
     * it for a bitmap background; export is not requested while it is closed.
     */
    AtomicBoolean frameGate = new AtomicBoolean(true);

    public void prepareAsync(OnPrepareListener prepareListener) {
        // If the player can start now, the listener is called on the caller's thread; otherwise it
        // is stored for a later callback.
        if (this.startIfReady()) {
            prepareListener.onSuccess(true);
        } else {
            this.setPrepareListener(prepareListener);
        }
    }

    /**
     * 如果控件的surface已经准备好,就开始
     * @return
     */
    final boolean startIfReady() {
        // Requires prepare() to have set the prepared flag and a surface to be set. Otherwise the
        // listener is stored and invoked later. The render thread starts once (runFlag, cleared when
        // run() ends); while it runs the answer is true.
        if (prepared.get() == true && surfaceTexture != null) {
            if (runFlag.compareAndSet(false, true)) {
                Thread t = new Thread(this);
                t.start();
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * 开始播放.
     */
    public void startPreview() {
        // Preview is refused while exporting or when prepare() has not created the decoder.
        if (exporting.get() || segmentDecoder == null) {
            LSOLog.e("startPreview error.  exporting or mediaInfo2=null.  code is 20013");
            return;
        }
        startPreviewTimer();
    }


    public void startExport(LSOExportType type) {
        if (exporting.get()) {
            return;
        }
        // inputWidth and inputHeight come from setInputSize; with the default TYPE, or any type
        // not listed, the input size is kept unchanged.
        Vector2 input = new Vector2(inputWidth, inputHeight);

        Vector2 vc = input;

        if (type == LSOExportType.TYPE_480P) {
            vc = TimeUtil.fitTo480x848(input);
        } else if (type == LSOExportType.TYPE_540P) {
            vc = TimeUtil.fitTo544x960(input);
        } else if (type == LSOExportType.TYPE_720P) {
            vc = TimeUtil.fitTo720(input);
        } else if (type == LSOExportType.TYPE_1080P) {
            vc = TimeUtil.fitTo1088(input);
        } else if (type == LSOExportType.TYPE_4K) {
            vc = TimeUtil.fitTo2160(input);
        }

        // A fit with a non-positive side falls back to the composition size.
        if (vc.x > 0 && vc.y > 0) {
            exportWidth = (int) vc.x;
            exportHeight = (int) vc.y;
        } else {
            exportWidth = width;
            exportHeight = height;
        }
        // The flag is set before tryStartExport, so if export cannot start now a later
        // tryStartExport call can still start it.
        exporting.set(true);
        notifyPercent(1);
        tryStartExport();
    }

    final void tryStartExport() {
        if (exporting.get() && exportReady.get()
                && handler != null && frameGate.get()) {
            // The preview timer is stopped before export is requested, and runExport starts it
            // again when it ends.
            stopPreviewTimer();
            handler.requestExport();
        }
    }

    final void applySwitchedSurface() throws Exception {
        // Runs on the GL thread. It returns quietly unless a switch is pending with a usable
        // surface and size.
        if (!compSwitchPending.get() || pendingSurfaceTexture == null ||
                pendingSurfaceHeight <= 0 || pendingSurfaceWidth <= 0) return;
        // A new window surface is built only when the SurfaceTexture object changes; a change of
        // size only reuses the current one.
        if (pendingSurfaceTexture != surfaceTexture) {
            // 释放之前的构建的WindowSurface; 然后重新创建;
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }

            surfaceTexture = pendingSurfaceTexture;
            windowSurface = new EglWindowSurface(eglCore, new Surface(pendingSurfaceTexture), false);
            // On failure the EGL context is released and an exception is thrown before the flag is
            // cleared, so the switch stays pending.
            if (windowSurface.create() == false) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                LSOLog.e(this.getClass().getName() + " build window surface error.");
                throw new Exception(this.getClass().getName() + " build window surface error.");
            }

        }

        width = pendingWidth;
        height = pendingHeight;
        surfaceWidth = pendingSurfaceWidth;
        surfaceHeight = pendingSurfaceHeight;

        // The window surface is made current before the viewport and clear, so they act on the new
        // surface.
        windowSurface.makeCurrent();

        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

        //更新当前控件所有的layer
        synchronized (backgroundLayers) {
            for (LSOLayer layer : backgroundLayers.getLayers()) {
                // Each layer gets the new composition and view sizes while its group is locked.
                layer.setViewSizeOnly(width, height, surfaceWidth, surfaceHeight);
            }
        }
        synchronized (layers) {
            for (LSOLayer layer : layers.getLayers()) {
                layer.setViewSizeOnly(width, height, surfaceWidth, surfaceHeight);
            }
        }
        // Cleared only after every step has succeeded, so switchCompSurface keeps refusing new
        // requests until now.
        compSwitchPending.set(false);// 恢复默认;
    }

    final void buildAudioMix() {
        // The mix head length is the cut duration; each layer whose addSegment returns null adds
        // no audio.
        audioMixPad = new AudioMixEncodePad();
        audioMixPad.initHead(durationUs);
        for (LSOLayer layer : backgroundLayers.getLayers()) {
            AudioFileLayer afileLayer = audioMixPad.addSegment(layer.getSourcePathInternal(), layer.getOriginalDurationUs(), 0);
            if (afileLayer != null) {
                // Background audio keeps its cut range and always loops over the whole export.
                afileLayer.setRange(layer.getCutStartTimeUs(), layer.getCutEndTimeUs());
                afileLayer.setVolume(layer.getAudioVolume());
                afileLayer.setLooping(true);
            }
        }
        for (LSOLayer layer : layers.getLayers()) {
            AudioFileLayer afileLayer = audioMixPad.addSegment(layer.getSourcePathInternal(), layer.getOriginalDurationUs(), 0);
            if (afileLayer != null) {
                afileLayer.setVolume(layer.getAudioVolume());
                // Overlay audio loops only when the layer reports that it needs a refresh.
                afileLayer.setLooping(layer.needsRefresh());
            }
        }

        if (audioPath != null) {
            AudioCommandEditor cmdEditor = new AudioCommandEditor();
            // The start and length are passed in seconds. For example, 2000000..7500000 µs gives a
            // start of 2.0 s and a length of 5.5 s.
            String decodedPath = cmdEditor.extractPcmSegment(audioPath, audioStartUs / 1000000.0f,
                    audioEndUs / 1000000.0f - audioStartUs / 1000000.0f);
            AudioFileLayer afileLayer = audioMixPad.addSegment(decodedPath, audioEndUs - audioStartUs, 0);
            if (afileLayer != null) {
                afileLayer.setVolume(audioVolume);
            }
        }


        // Mixing starts here and runs alongside video encoding; runExport waits for its output
        // path only after all frames are encoded.
        audioMixPad.start();
    }

    AudioMixEncodePad audioMixPad;
    int exportWidth = 0;
    int exportHeight = 0;
    /**
     * -1 means no background decode progress has arrived yet in this export; runExport resets it
     * afterwards.
     */
    long firstProgressUs = -1L;
    long exportDurationUs = 0L;
    /**
     * 1.0 reports render progress directly; 0.4 maps it into the 60..100 band after the decode
     * phase.
     */
    float progressScale = 1.0f; // 进度条的缩小值
    String exportTempPath;

    /**
     * Set by startExport; cleared by cancelExport, by a render failure, or when runExport
     * finishes.
     */
    AtomicBoolean exporting = new AtomicBoolean(false);

    /**
     * 如果为true,则表示activity已暂停,
     */
    AtomicBoolean paused = new AtomicBoolean(false);


    /**
     * GL循环刷新线程
     */
    @Override
    public void run() {
        // Runs on the render thread: it builds EGL and the segment layer, then blocks in
        // Looper.loop() until quitLooper(). Until then getSegmentLayer and copySegmentLayer return
        // null and setSegmentVolume has no effect.
        try {
            TimeUtil.logRunning(this.getClass().getName());

            eglCore = new EglCore(1);
            windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
            if (windowSurface.create() == false) {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                LSOLog.e(this.getClass().getName() + " build window surface error.");
            }

            windowSurface.makeCurrent();

            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

            LayerShader.init();
            segmentLayer = new BitmapLayer3(segmentDecoder);
            segmentLayer.setCompAndViewSize(width, height, surfaceWidth, surfaceHeight);

            segmentLayer.setStartTimeOfComp(0);
            segmentLayer.setDisplayDurationUs(durationUs);
            segmentLayer.initTransform();
            // The segment layer is put in the overlay group, so it draws above the background and
            // is found first by getTouchPointLayer.
            layers.addLayer(segmentLayer);

            Looper.prepare();
            // Created after Looper.prepare() so it can use this thread's Looper; isRunning and
            // setBackGroundPath both test that it is non-null.
            handler = new RenderHandler2(this, this);

            deleteFiles();

            Looper.loop();


        } catch (Exception e) {
            LSOLog.e(this.getClass().getName() + " run is error!!!", e);
        } finally {
            // Clearing runFlag and cancelled lets startIfReady start this instance again; giving
            // back the static guard lets any instance prepare again.
            stopPreviewTimer();
            runFlag.set(false);
            cancelled.set(false);
            LayerShader.shutdown();
            layers.clearAllLayers();
            backgroundLayers.clearAllLayers();

            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (frameDecoder != null) {
                frameDecoder.stop();
                frameDecoder = null;
            }
            if (segmentDecoder != null) {
                segmentDecoder.cancel();
                segmentDecoder = null;
            }
            runningGuard.set(false);
            TimeUtil.sleepMillis(10);

        }
    }

    /**
     * Steps time from 0 by frameIntervalUs until durationUs, until export is cancelled, or until
     * the cancelled flag is set. It returns false only when the layer check fails, which reports
     * 1204; an encoder error reports 1200 and the loop goes on.
     */
    private boolean renderFrames(VideoEncoder e) {
        long currUs = 0l;
        while (exporting.get() && !cancelled.get() && currUs < durationUs) {

            if (!LayerShader.isLayerValid(backgroundRed, backgroundGreen,
                    backgroundBlue, backgroundAlpha, 6)) {
                notifyExportResult(1204);
                return false;
            }

            GlUtils.clearColor(backgroundRed, backgroundRed, backgroundRed, backgroundAlpha);

            // When progressScale is 0.4, half-way gives 50*0.4+60=80, so rendering fills the last
            // 40% after the 60% decode phase.
            float progress = currUs * 100.0f / durationUs;
            int percent = (int) progress;
            if (progressScale != 1.0f) {
                percent = (int) (progress * progressScale);
                percent += 60; // 补差
            }
            notifyPercent(percent);

            // Layers are set to the current time, then their comp time is moved one interval ahead
            // so the next frame's data can be prepared now.
            backgroundLayers.updateLayersTime(currUs);
            layers.updateLayersTime(currUs);

            // 在这里提前准备下一帧的数据;
            backgroundLayers.updateLayersCompTime(currUs + frameIntervalUs);
            layers.updateLayersCompTime(currUs + frameIntervalUs);

            for (LSOLayer layer : backgroundLayers.getLayers()) {
                if (cancelled.get() || !exporting.get()) {
                    break;
                }
                if (layer.checkDisplayState()) {
                    layer.applyTransform();
                }
            }
            for (LSOLayer layer : layers.getLayers()) {
                if (cancelled.get() || !exporting.get()) {
                    break;
                }
                if (layer.checkDisplayState()) {
                    layer.applyTransform();
                }
            }


            // The export viewport is set again every frame, after the transforms have been
            // applied.
            GlViewport.set(exportWidth, exportHeight);
            GlUtils.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

            backgroundLayers.processLayers();
            layers.processLayers();

            LayerShader.flushLayers();

            // currUs is passed as the frame timestamp, so the output timing follows
            // frameIntervalUs rather than frameRate.
            e.encodeFrame(currUs);
            if (e.getEncodeState() == -2) { //编码数据有问题;
                notifyExportResult(1200);
            }

            currUs += frameIntervalUs;
        }
        return true;
    }


    public void onActivityPaused(boolean paused) {
        // While this is true, drawPreviewFrame draws nothing.
        this.paused.set(paused);
    }


    public long getDurationUs() {
        return durationUs;
    }


    public void cancelExport() {
        // Only lowers the flag; renderFrames stops at its next check, and runExport then deletes
        // the temp file and reports no completion.
        if (exporting.get()) {
            exporting.set(false);
        }
    }

    public boolean isExporting() {
        return exporting.get();
    }

    /**
     * 播放器是否运行了
     *
     * @return
     */
    public boolean isRunning() {
        // True once run() has created the handler.
        if (handler != null) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * 设置分离人像音频的音量
     *
     * @param value
     */
    public void setSegmentVolume(float value) {
        // Before run() creates the segment layer this has no effect.
        if (segmentLayer != null) {
            segmentLayer.setAudioVolume(value);
        }
    }



    /**
     * With a running loop, a quit is requested and run()'s finally does the cleanup; if the thread
     * never started, the decoder is cancelled here. In both cases the static guard is given back
     * at once.
     */
    @Override
    public void release() {

        if (handler != null) {
            handler.requestQuit();
        } else if (!runFlag.get() && segmentDecoder != null) {
            segmentDecoder.cancel();
            segmentDecoder = null;
        }
        runningGuard.set(false);

    }

    /**
     * 背景视频解码的进度, 导出时占总进度的前60%
     */
    static void onBackgroundDecodeProgress(LSOSegmentPlayerRunnable runnable, long ptsUs) {
        if (runnable.exporting.get()) {
            // The first timestamp seen in an export becomes the zero point and is subtracted from
            // exportDurationUs.
            if (runnable.firstProgressUs == -1L) {
                runnable.firstProgressUs = ptsUs;
                runnable.exportDurationUs -= runnable.firstProgressUs;
            }
            // Decoding fills the first 60%. For example, with a zero point of 0 and a span of 10
            // s, a timestamp of 5 s gives 50*0.6=30.
            int percent = (int) ((ptsUs - runnable.firstProgressUs) * 100.0f / runnable.exportDurationUs * 0.6f);
            runnable.progressScale = 0.4f;
            runnable.notifyPercent(percent);
        }
    }

    static void quitLooper() {
        // Quits the Looper of the calling thread, so it must run on the render thread.
        Looper.myLooper().quit();
    }

    /**
     * 预览时绘制一帧到控件上
     */
    static void drawPreviewFrame(LSOSegmentPlayerRunnable runnable) {
        // Nothing is drawn while paused. If the layer check fails, 1204 is reported and cancelled
        // is set.
        if (!runnable.paused.get()) {
            if (!LayerShader.isLayerValid(runnable.backgroundRed, runnable.backgroundRed,
                    runnable.backgroundRed, runnable.backgroundAlpha, 7)) {
                runnable.notifyExportResult(1204);
                runnable.cancelled.set(true);
                return;
            }
            // The layer time is set to 0 on each call.
            runnable.backgroundLayers.updateLayersTime(0L);
            runnable.layers.updateLayersTime(0L);
            runnable.backgroundLayers.refreshLayers();
            runnable.layers.refreshLayers();

            runnable.windowSurface.makeCurrent();
            GlViewport.set(runnable.surfaceWidth, runnable.surfaceHeight);
            GlUtils.clearColor(runnable.backgroundRed, runnable.backgroundGreen,
                    runnable.backgroundBlue, runnable.backgroundAlpha);
            GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);

            runnable.backgroundLayers.processLayers();
            runnable.layers.processLayers();
            LayerShader.flushLayers();

            // Every preview frame is presented with timestamp 0.
            runnable.windowSurface.setPresentationTime(0L);
            runnable.windowSurface.swapBuffers();
        }
    }

    /**
     * 在GL线程中处理待添加的图层, surface的切换和新设置的背景
     */
    static void processPendingTasks(LSOSegmentPlayerRunnable runnable) {
        // Runs on the GL thread. It first renders the pending layers, then builds a window surface
        // if one is missing and a SurfaceTexture is set, then applies any pending switch; switch
        // errors are logged and not rethrown.
        runnable.backgroundLayers.renderLayersSafe(runnable.eglCore);
        runnable.layers.renderLayersSafe(runnable.eglCore);
        if (runnable.windowSurface == null && runnable.surfaceTexture != null) {
            runnable.windowSurface = new EglWindowSurface(runnable.eglCore, new Surface(runnable.surfaceTexture), false);
            if (runnable.windowSurface.create() == false) {
                if (runnable.eglCore != null) {
                    runnable.eglCore.release();
                    runnable.eglCore = null;
                }
                LSOLog.e(runnable.getClass().getName() + " build window surface error.");
            }
        }
        try {
            runnable.applySwitchedSurface();
        } catch (Exception e) {
            LSOLog.e(runnable.getClass().getName() + "  check surface Event error", e);
        }

        LSOLayer layer = null;
        if (runnable.pendingAsset != null) {
            if (runnable.pendingAsset.isVideo()) {
                // A video background is decoded on its own FrameDecoder4 thread; the previous
                // decoder is stopped first so only one runs.
                layer = new ImageLayer2(runnable.pendingAsset.videoAsset.media, runnable.context);
                MediaSource source = runnable.pendingAsset.videoAsset.media;

                // 背景视频在单独的线程中解码;
                if (runnable.frameDecoder != null) {
                    runnable.frameDecoder.stop();
                    runnable.frameDecoder = null;
                }
                // Closed before the new decoder starts, so export waits until this background is
                // ready.
                runnable.frameGate.set(false);
                runnable.frameDecoder = new FrameDecoder4(source, runnable.getDurationUs());
                runnable.frameDecoder.setListener(new SegmentPlayerFlagListener(runnable));
                new Thread(runnable.frameDecoder).start();
            } else if (runnable.pendingAsset.isBitmap()) {
                runnable.frameGate.set(true);
                layer = new BackgroundBitmapLayer(runnable.pendingAsset.bitmapAsset, runnable.context);
            }

            if (layer != null) {
                layer.setCompAndViewSize(runnable.width, runnable.height, runnable.surfaceWidth, runnable.surfaceHeight);
                layer.initTransform();
                layer.setDisplayDurationUs(runnable.durationUs);
                // A pending asset is set only together with addingPath, so it replaces all
                // backgrounds, is scaled to fill the composition, and drops the filter references.
                if (runnable.addingPath.get()) {
                    runnable.backgroundLayers.clearAllLayers();
                    runnable.backgroundLayers.addLayer(layer);
                    layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
                    runnable.blurFilter = null;
                    runnable.customFilter = null;
                    runnable.backgroundLayer = layer;
                } else {
                    runnable.layers.addLayer(layer);
                }
            }
        }
        // These are reset even when no layer was built, so the add-path listener is always
        // notified, with whether a layer was built.
        runnable.addingPath.set(false);
        runnable.pendingAsset = null;
        runnable.sendSuccess(layer != null);
    }

    /**
     * 导出模式: 编码所有帧, 再和混合后的音频合并
     */
    static boolean runExport(LSOSegmentPlayerRunnable runnable) throws Exception {
        LSOLog.d(runnable.getClass().getName() + " run export mode ....");
        // An export started without startExport uses the composition size.
        if (runnable.exportWidth == 0 || runnable.exportHeight == 0) {
            runnable.exportWidth = runnable.width;
            runnable.exportHeight = runnable.height;
        }
        // During export the video background takes its frames from the background frame decoder.
        if (runnable.backgroundLayer instanceof ImageLayer2) {
            ((ImageLayer2) runnable.backgroundLayer).setFrameProvider(runnable.frameDecoder);
        }
        // Both sides are aligned to 16 before the encoder is set up.
        runnable.exportHeight = TimeUtil.alignTo16(runnable.exportHeight);
        runnable.exportWidth = TimeUtil.alignTo16(runnable.exportWidth);

        // Selection is cleared and layers switch to the export viewport; both are restored to the
        // composition size after encoding.
        runnable.layers.deselectAll();
        runnable.backgroundLayers.deselectAll();
        runnable.layers.updateLayersViewport(true, runnable.exportWidth, runnable.exportHeight);
        runnable.backgroundLayers.updateLayersViewport(true, runnable.exportWidth, runnable.exportHeight);

        runnable.buildAudioMix();

        VideoEncoder encoder = new VideoEncoder();
        encoder.init();
        runnable.exportTempPath = FileUtils.createVideoPath();
        int fps = runnable.frameRate == 0 ? 25 : runnable.frameRate;
        int bitrate = runnable.encodeBitrate;
        if (bitrate == 0) {
            // With no bitrate set, it is computed from the export pixel count.
            bitrate = TimeUtil.bitrateForPixels(runnable.exportWidth * runnable.exportHeight);
        }
        encoder.setup(runnable.eglCore, runnable.exportWidth, runnable.exportHeight,
                bitrate, fps, runnable.exportTempPath);
        // The encoder's surface is made current before the viewport, the clear and
        // LayerShader.init, and LayerShader is shut down again after encoding.
        encoder.makeCurrent();

        GlViewport.set(runnable.exportWidth, runnable.exportHeight);
        GlUtils.clearColor(runnable.backgroundRed, runnable.backgroundGreen,
                runnable.backgroundBlue, runnable.backgroundAlpha);
        GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
        LayerShader.init();

        encoder.start();
        // A failed layer check clears exporting, which skips the end-of-stream and the merge
        // below.
        if (!runnable.renderFrames(encoder)) {
            runnable.exporting.set(false);
        }
        if (!runnable.cancelled.get() && runnable.exporting.get()) {
            encoder.signalEndOfStream();
        }
        LayerShader.shutdown();
        encoder.release();

        // Progress state is reset so the next export starts again from the -1 zero point.
        runnable.progressScale = 1.0f;
        runnable.firstProgressUs = -1L;
        runnable.layers.updateLayersViewport(false, runnable.width, runnable.height);
        runnable.backgroundLayers.updateLayersViewport(false, runnable.width, runnable.height);

        if (!runnable.cancelled.get() && runnable.exporting.get()) {
            String audioOutPath = runnable.audioMixPad.waitForPath();
            String outputPath = FileUtils.createVideoPath();
            // If the mixed audio is missing or the merge fails, completion is still reported, with
            // the video-only temp file.
            if (FileUtils.fileExist(audioOutPath)
                    && DrawPadAllRunnable2.mergeAudioVideo(runnable.exportTempPath, audioOutPath, outputPath)) {
                FileUtils.deleteFile(runnable.exportTempPath);
                runnable.exporting.set(false);
                runnable.notifyExportCompleted(outputPath);
            } else {
                runnable.exporting.set(false);
                runnable.notifyExportCompleted(runnable.exportTempPath);
            }
        } else {
            // After a cancel or a failure the temp file is deleted and no completion callback is
            // made.
            FileUtils.deleteFile(runnable.exportTempPath);
        }
        LSOLog.d(runnable.getClass().getName() + " exit export mode ....");
        // Preview restarts after every export, whether it succeeded or not, and the method always
        // returns true.
        runnable.startPreviewTimer();
        return true;
    }
}
