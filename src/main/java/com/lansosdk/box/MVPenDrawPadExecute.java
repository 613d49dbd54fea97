/*
 * Renders a main video, plus any pens added while it runs, into a hardware encoder that writes a
 * video file. startDrawPad starts a worker thread (run) and blocks on lock until the worker
 * signals readiness. The worker builds the encoder, an EGL surface on the encoder's input surface
 * and the main VideoPen, then loops until the main video ends or running is cleared. Each pass
 * merges the pending add and remove queues into pens, decodes a frame for each VideoPen, updates
 * textures, draws every pen in list order, and stamps the frame's presentation time. The add and
 * remove methods touch only the pending queues; pens itself is changed on the worker thread.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 以一个主Video驱动绘制, 可以再加入其他画笔, 并把画面编码输出到文件.
 */
public class MVPenDrawPadExecute extends DrawPad implements Runnable {
    private final String videoPath; //主视频的地址.
    private final String outputPath;
    /**
     * Prepared in the constructor on the caller's thread, so run can check the main video's
     * bitrate and codec size before any GL setup.
     */
    private MediaSource videoInfo;
    /**
     * Monitor for ready, shared by the start handshake and the release handshake.
     */
    private final Object lock = new Object();
    private volatile boolean ready = false;

    private int videoWidth; // 视频的宽度高度.
    private int videoHeight;
    private int bitRate = 0; // 比特率设置
    /**
     * Drives only the synthetic timestamps used when useMainVideoPts is false, with 0 falling back
     * to 25 fps; the encoder is configured with the source's own vFrameRate.
     */
    private int frameRate = 25; // 帧率设置.

    private GPUImageFilter filter; // 滤镜设置.  只设置主视频特效

    /**
     * Can change only while the pad is stopped, because the render loop reads it on every frame.
     */
    private boolean useMainVideoPts = false; // 是否使用mainVideoPen的pts时间戳.
    /**
     * Handed to every pen created here; under ALL_VIDEO_READY, updateInputTextures draws nothing
     * until every pen has a frame.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    /**
     * Stored by setUpdateMode and compared there with frameRate to decide whether to log a
     * warning.
     */
    private int updateFrameRate = 0;

    private EglCore eglCore;
    private EglWindowSurface eglSurface = null;

    /**
     * Filled by the add methods from any thread under its own monitor, and emptied by
     * flushPenQueues on the worker.
     */
    private ArrayList pendingAddPens;//等待加入队列的 画笔.
    private ArrayList pens;
    private ArrayList pendingRemovePens;// 等待删除队列的 画笔

    /**
     * Its end of stream ends the render loop, and its decoded pts feeds the timing.
     */
    private VideoPen mainVideoPen;

    private VideoEncoder videoEncoder = null;

    /**
     * Set true by the worker once the encoder has started; releaseDrawPad clears it to end the
     * loop, and the worker clears it on exit or error.
     */
    private boolean running = false;
    /**
     * Counts encoded frames; it is the base for the synthetic timestamps.
     */
    private long frameCount = 0;

    /**
     * @param activity
     * @param mvideoPath  输入主视频的路径.
     * @param outWidth    输出视频的宽度.
     * @param outHeight   输出视频的高度.
     * @param videoRate   视频帧率
     * @param videoBitRate 输出视频的码率
     * @param fliter      是GPUImage滤镜
     * @param output      输出后视频的路径.
     */
    public MVPenDrawPadExecute(Activity activity, String mvideoPath, int outWidth, int outHeight, int videoRate, int videoBitRate, GPUImageFilter fliter, String output) {
        super(activity, outWidth, outHeight);
        this.videoPath = mvideoPath;

        pens = new ArrayList();
        pendingRemovePens = new ArrayList();
        pendingAddPens = new ArrayList();

        this.filter = fliter;
        // A failed prepare is not reported here; run later rejects a source whose bitrate or codec
        // width or height is 0.
        videoInfo = new MediaSource(this.videoPath);
        videoInfo.prepare();

        frameRate = videoRate;
        bitRate = videoBitRate;
        outputPath = output;
    }


    @Override
    public boolean startDrawPad() {
        // Blocks until the worker thread has built the encoder and signalled readiness, or has
        // failed and signalled from the catch block or from its early checks.
        if (!running) {
            ready = false;
            new Thread(this).start();
            waitUntilReady();
        }
        // Returns true only if the worker got past setup and has not already finished.
        return running;
    }

    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // ready is reset before stopping, so this wait returns once the worker has finished its
        // cleanup.
        boolean wait = false;
        synchronized (lock) {
            if (running) {
                ready = false;
                running = false;
                wait = true;
            }
        }
        if (wait) {
            waitUntilReady();
        }
        running = false;
    }

    public void release() {
        releaseDrawPad();
    }

    public void setUseMainVideoPts(boolean use) {
        // Changes are refused while running.
        if (running) {
            Log.e("lansosdk", "set use main Video pts ERROR!!!, DrawPad is using...");
        } else {
            useMainVideoPts = use;
        }
    }

	/**
	 * 设置DrawPad工作模式, 和画面刷新的帧率.
	 * <p>
	 * @param mode 刷新模式
	 * @param fps  刷新的帧率,
	 */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // Uses the same monitor under which updateInputTextures reads updateMode, so a pass never
        // sees the mode change partway through.
        synchronized (this) {
            updateMode = mode;
            updateFrameRate = fps;
            // Only logs a warning when fps differs from the constructor's frame rate; mode and fps
            // are stored either way.
            if (frameRate != updateFrameRate) {
                Log.w("lansosdk", "set update mode  fps is:" + fps + "but init frame rate is:" + frameRate + " setting not used");
            }
        }
    }

    /**
     * The loop guards against spurious wakeups, and interrupts are swallowed, so the caller keeps
     * waiting until signalReady runs.
     */
    private void waitUntilReady() {
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    /**
     * ready is set under lock before notify, so a waiter that reaches the check later still sees
     * it and does not block.
     */
    private void signalReady() {
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
    }

    @Override
    public void run() {
        // These early returns call signalReady, so a startDrawPad caller is released.
        if (videoPath == null || outputPath == null) {
            Log.e("lansosdk", "mvideoPath or outputpath is null! error");
            signalReady();
            return;
        }
        // A zero bitrate or codec size is treated as an unreadable main video, so no encoder or GL
        // objects are built.
        if (videoInfo.vBitRate == 0 || videoInfo.vCodecHeight == 0 || videoInfo.vCodecWidth == 0) {
            Log.e("lansosdk", "mVideoInfo is error");
            signalReady();
            return;
        }
        try {
            videoEncoder = new VideoEncoder();
            // Uses the pad size and the source frame rate; bitRate is passed through unchanged.
            videoEncoder.configure(padWidth, padHeight, bitRate, (int) videoInfo.vFrameRate, outputPath);
            eglCore = new EglCore(null, 1);

            // Making the encoder's input surface current sends all GL drawing below into the
            // encoder.
            eglSurface = new EglWindowSurface(eglCore, videoEncoder.getInputSurface(), false);
            eglSurface.makeCurrent();

            videoWidth = videoInfo.vCodecWidth;
            videoHeight = videoInfo.vCodecHeight;

            //主视频是video本身分辨率.
            mainVideoPen = new VideoPen(null, videoPath, videoWidth, videoHeight, padWidth, padHeight, filter, updateMode);
            mainVideoPen.init();
            // init already runs fitToView when the pad size is positive, in which case this call
            // returns at once because of sizeInitialized.
            mainVideoPen.fitToView(padWidth, padHeight);
            mainVideoPen.setLogID("MainVideo ");
            // Only exact 90 and 270 rotation metadata are handled; any other angle leaves the pen
            // unrotated.
            if (videoInfo.vRotateAngle == 90.0f) {
                mainVideoPen.setRotate90();
            } else if (videoInfo.vRotateAngle == 270.0f) {
                mainVideoPen.setRotate270();
            }
            pens.add(mainVideoPen);

            videoEncoder.start();
            // running must be true before signalReady so the blocked startDrawPad returns true.
            running = true;
            signalReady();
            GLES20.glViewport(0, 0, padWidth, padHeight);
            // Holds the main video's latest decoded pts; the value times 1000 is passed as the
            // presentation time.
            long currentPts = 0;
            FrameTimer timer = new FrameTimer("lansosdk");

            while (!mainVideoPen.isEndofFile() && running) {

                // The queues are flushed before and after decoding, so pens added while the
                // decoder was waiting join this same pass.
                flushPenQueues();

                if (!mainVideoPen.getFrameAvailable()) { // 主video帧不可用时, 解码下一帧
                    // Feeds and drains until drainDecoder returns a pts of 0 or more, meaning a
                    // frame was produced, or until the pen is marked for release.
                    do {
                        mainVideoPen.feedDecoder();
                        currentPts = mainVideoPen.drainDecoder();
                        if (currentPts >= 0) {
                            // Waits up to 500 ms for the SurfaceTexture callback; a false result
                            // is ignored here.
                            mainVideoPen.awaitFrameAvailable();
                            break;
                        }
                    } while (!mainVideoPen.isWillRelease());
                }

                flushPenQueues();
                // The main pen is in this list too, but its frame is already available, so it is
                // not decoded twice.
                for (Object item : pens) {
                    Pen pen = (Pen) item;
                    if (pen instanceof VideoPen) {
                        VideoPen vpen = (VideoPen) pen;
                        if (!vpen.getFrameAvailable()) {// 次video帧不可用时, 解码下一帧
                            do {
                                vpen.feedDecoder();
                                if (vpen.drainDecoder() >= 0) {
                                    vpen.awaitFrameAvailable();
                                    break;
                                }
                            } while (!vpen.isWillRelease());
                        }
                    }
                    if (pen instanceof MVPen) {
                        MVPen mvpen = (MVPen) pen;
                        mvpen.getFrameAvailable();
                    }
                }

                // This is false when there are no pens, when stopped, or when an ALL_VIDEO_READY
                // pen lacks a frame; nothing is then drawn and the loop retries.
                boolean textureOK = updateInputTextures(currentPts);
                if (textureOK) {
                    if (useMainVideoPts) { //使用主视频的时间戳时, 由timer判断是否绘制这一帧.
                        // In this mode the timer decides from the main video's pts whether this
                        // frame is drawn; the drawing steps match the other branch.
                        if (timer.shouldRender(currentPts)) {
                            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            PenShader.buildLayer();
                            for (Object item : pens) {
                                Pen pen = (Pen) item;
                                // drawFBO must come before draw, because VideoPen.draw samples the
                                // FBO texture that drawFBO fills; pens later in the list are drawn
                                // over earlier ones.
                                pen.drawFBO();
                                pen.draw();
                            }
                            PenShader.destoryLayer();
                            mainVideoPen.isEndofFile();
                            videoEncoder.drainEncoder();
                            frameCount++;
                            if (useMainVideoPts) {
                                eglSurface.setPresentationTime(currentPts * 1000);
                            } else {
                                if (frameRate != 0) {
                                    // For example, with frameRate 25 the third frame gets 3 *
                                    // 1000000 / 25 = 120000, passed on as 120000000.
                                    currentPts = (frameCount * 1000000) / frameRate;
                                } else {
                                    currentPts = (frameCount * 1000000) / 25;
                                }
                                eglSurface.setPresentationTime(currentPts * 1000);
                            }
                            // Swapping submits the frame to the encoder's input surface; the
                            // presentation time must be set before this.
                            eglSurface.swapBuffers();
                            notifyThreadProgress(currentPts);
                            notifyProgress(currentPts);
                        }
                    } else {
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        PenShader.buildLayer();
                        for (Object item : pens) {
                            Pen pen = (Pen) item;
                            pen.drawFBO();
                            pen.draw();
                        }
                        PenShader.destoryLayer();
                        mainVideoPen.isEndofFile();
                        videoEncoder.drainEncoder();
                        frameCount++;
                        if (useMainVideoPts) {
                            eglSurface.setPresentationTime(currentPts * 1000);
                        } else {
                            if (frameRate != 0) {
                                currentPts = (frameCount * 1000000) / frameRate;
                            } else {
                                currentPts = (frameCount * 1000000) / 25;
                            }
                            eglSurface.setPresentationTime(currentPts * 1000);
                        }

                        eglSurface.swapBuffers();
                        notifyThreadProgress(currentPts);
                        notifyProgress(currentPts);
                    }

                }
            }
            // The final drain runs only after the main video ends on its own; after releaseDrawPad
            // the encoder is stopped without it.
            if (running) {
                videoEncoder.drainEncoder();
            }

            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
            }

            // Pens and EGL are released here on the worker, which owns the context.
            releasePensAndEgl();
            running = false;
            notifyRecordFinished();
            // This signal answers the wait in releaseDrawPad, whose ready was reset before running
            // was cleared.
            signalReady();
        } catch (Exception e) {
            // Signals even on failure so startDrawPad cannot stay blocked; the encoder, EGL and
            // pens are released on this path too.
            running = false;
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                } catch (Exception e2) { /* not started */ }
                videoEncoder.release();
            }
            releasePensAndEgl();
            signalReady();
            e.printStackTrace();
            Log.e("lansosdk", "DrawPad run is error!!!");
            return;
        }
    }

    /**
     * Releases every pen and then the EGL surface and context, on the worker thread, since the
     * pens' GL textures belong to this thread's EGL context.
     */
    private void releasePensAndEgl() {
        // Pens still waiting in either queue are released too, even ones that flushPenQueues never
        // initialized.
        if (pendingAddPens.size() > 0) {
            for (int i = pendingAddPens.size() - 1; i >= 0; i--) {
                Pen bak = (Pen) pendingAddPens.get(i);
                bak.release();
                pendingAddPens.remove(i);
            }
            pendingAddPens.clear();
        }

        if (pendingRemovePens.size() > 0) {
            for (int i = pendingRemovePens.size() - 1; i >= 0; i--) {
                Pen bak = (Pen) pendingRemovePens.get(i);
                bak.release();
                pendingRemovePens.remove(i);
            }
            pendingRemovePens.clear();
        }
        if (pens.size() > 0) {
            for (int i = pens.size() - 1; i >= 0; i--) {
                Pen bak = (Pen) pens.get(i);
                bak.release();
                pens.remove(i);
            }
            pens.clear();
        }
        // The surface is released before the core it was created from.
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

	/**
	 * 为DrawPad增加BitmapPen.
	 * 
	 * @param bmp
	 */
    public BitmapPen addBitmapPen(Bitmap bmp) {
        // The pen is only queued here; its init runs on the worker in flushPenQueues, and waitInit
        // waits for that.
        BitmapPen pen = new BitmapPen(bmp, padWidth, padHeight, updateMode);
        synchronized (pendingAddPens) {
            pendingAddPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }

    /**
     * 为DrawPad增加DataPen.
     *
     * @param dataWidth
     * @param dataHeight
     */
    public DataPen addDataPen(int dataWidth, int dataHeight) {
        DataPen pen = new DataPen(padWidth, padHeight, dataWidth, dataHeight, updateMode);
        synchronized (pendingAddPens) {
            pendingAddPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }

	/**
	 * 创建一个新的VideoPen, 需要指定滤镜.
	 * 视频信息无法获取时返回null.
	 */
    public VideoPen obtainVideoPen(String videopath, GPUImageFilter filter) {
        // If prepare fails, nothing is queued and null is returned.
        MediaSource info = new MediaSource(videopath);
        if (info.prepare()) {
            VideoPen pen = new VideoPen(null, videopath, info.vWidth, info.vHeight, padWidth, padHeight, filter, updateMode);
            synchronized (pendingAddPens) {
                pendingAddPens.add(pen);
            }
            // Must be called while the pad is running: VideoPen.waitInit returns only after the
            // worker calls init in flushPenQueues.
            pen.waitInit();//等待完成创建.

            // Rotation is applied after init, because isScaleValid needs the ratios that fitToView
            // sets during init.
            if (info.vRotateAngle == 90.0f) {
                pen.setRotate90();
            } else if (info.vRotateAngle == 270.0f) {
                pen.setRotate270();
            }
            return pen;
        } else {
            return null;
        }
    }

    /**
     * 为DrawPad增加MVPen 画笔.
     *
     * @param videopath
     * @param maskpath
     */
    public MVPen addMVPen(String videopath, String maskpath) {
        MediaSource info = new MediaSource(videopath, false);
        info.prepare();

        MVPen pen = new MVPen(videopath, maskpath, padWidth, padHeight, updateMode);
        synchronized (pendingAddPens) {
            pendingAddPens.add(pen);
        }
        pen.waitInit();//等待完成创建.

        return pen;
    }

    /**
     * 为DrawPad增加ViewPen 画笔.
     *
     * @return ViewPen
     */
    public ViewPen addViewPen() {
        ViewPen pen = new ViewPen(padWidth, padHeight, updateMode);
        synchronized (pendingAddPens) {
            pendingAddPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }

    /**
     * 为DrawPad增加CanvasPen 画笔.
     *
     * @return CanvasPen
     */
    public CanvasPen addCanvasPen() {
        CanvasPen pen = new CanvasPen(padWidth, padHeight, updateMode);
        synchronized (pendingAddPens) {
            pendingAddPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }

    public void removePen(Pen pen) {
        if (pen != null) {
            // The pen is marked first, so its draw calls skip and its decode loops can exit before
            // the worker removes and releases it in flushPenQueues.
            pen.setWillRelease();
            //加入删除队列
            synchronized (pendingRemovePens) {
                pendingRemovePens.add(pen);
            }
        }
    }

    private boolean updateInputTextures(long currentPts) {
        if (pens.isEmpty()) {
            return false;
        }

        // running is not checked against pens already mid-flush; it only stops texture updates
        // for the current pass.
        if (!running) {
            return false;
        }

        // A single pen without a frame ends the pass with false before any texture is touched.
        synchronized (this) {
            if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                for (Object item : pens) {
                    Pen pen = (Pen) item;
                    if (!pen.getFrameAvailable()) { // 等待所有画笔的帧可用
                        return false;
                    }
                }
            }
        }

        /*如果之前已经更新过TexImage, 则update一次, 以便释放上一帧, 允许下一帧到来*/
        for (Object item : pens) {
            Pen pen = (Pen) item;
            if (pen instanceof VideoPen) {
                VideoPen vpen = (VideoPen) pen;
                vpen.resetFrameInvalid();
            }
        }

        // Canvas pens latch their latest image into their texture here.
        for (Object item : pens) {
            Pen pen = (Pen) item;
            if (pen instanceof CanvasPen) { // 更新canvasPEN
                CanvasPen vpen = (CanvasPen) pen;
                vpen.updateTexImage();
            }
        }
        for (Object item : pens) {
            Pen pen = (Pen) item;
            if (pen instanceof MVPen) { //获取MV, 进行处理.
                // MV pens are given the main video's current pts to choose their frame.
                MVPen mpen = (MVPen) pen;
                mpen.getFrameToTexture(currentPts);
            }
        }

        return true;
    }

    /**
     * 把in/out pen队列里的pen更新到mainList
     * <p>
     * 工作线程里才调用,
     */
    private void flushPenQueues() {
        // init runs here because it needs the worker's current EGL context; the contains check
        // keeps pens free of duplicates.
        synchronized (pendingAddPens) {
            if (pendingAddPens.size() > 0) {
                for (int i = 0; i < pendingAddPens.size(); i++) {
                    Pen bak = (Pen) pendingAddPens.get(i);
                    bak.init();
                    if (!pens.contains(bak)) {
                        pens.add(bak);
                    }
                }
                pendingAddPens.clear();
            }
        }

        /*待删除画笔队列为0时, 无需对等待删除pens进行排列,提升效率.*/
        synchronized (pendingRemovePens) {
            if (pendingRemovePens.size() > 0) {
                // Each pen is removed from pens before release, so the draw loop never sees a
                // released pen; pens that were never added are still released.
                for (int i = pendingRemovePens.size() - 1; i >= 0; i--) {
                    Pen bak = (Pen) pendingRemovePens.get(i);
                    if (pens.contains(bak)) {
                        pens.remove(bak);
                    }
                    bak.release();
                    pendingRemovePens.remove(i);
                }
                pendingRemovePens.clear();
            }
        }
    }
}
