/*
 * Renders one video through a GPUImageFilter, with optional bitmap, video, view and canvas pens
 * drawn over it, and encodes the result to outputPath on a worker thread. startDrawPad starts run
 * and blocks until run signals through lock and ready that setup has finished or failed; release,
 * releaseDrawPad and stopDrawPad clear running and block until run signals again after cleanup.
 * Other threads only queue pens in pendingPens and removedPens, and flushPens moves them into
 * activePens on the render thread, which owns the GL context. Each loop pass decodes a frame for
 * each video pen, draws all active pens with blending and submits the frame to the encoder with a
 * presentation time.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 单视频的滤镜效果。
 *
 */
public class DrawPadVideoFilterExecute extends DrawPad implements Runnable {

    private final String videoPath;
    private final String outputPath;

    private int width;
    private int height;
    private int bitRate = 0;
    /**
     * Overwritten in the constructor by the probed vFrameRate; it drives the derived timestamps
     * when useMainVideoPts is false.
     */
    private float frameRate = 25;
    private MediaSource mVideoInfo;
    private VideoEncoder encoder;
    private EglCore eglCore;
    private EglWindowSurface eglSurface;

    /**
     * Pens queued from any thread and not yet initialised; guarded by synchronizing on the list
     * itself, as removedPens is.
     */
    private ArrayList<Pen> pendingPens;
    private ArrayList<Pen> activePens; //激活的画笔，正在使用中。
    private ArrayList<Pen> removedPens; //将要删除的画笔。

    private VideoPen mainVideoFilterPen;
    /**
     * lock and ready form a handshake: run sets ready and notifies, waitForReady waits for it, and
     * startDrawPad clears ready so a later stop waits for the end-of-run signal.
     */
    private final Object lock = new Object();
    private volatile boolean ready = false;
    /**
     * Set only once setup in run has finished and cleared when the render loop ends; clearing it
     * from another thread ends the loop.
     */
    private boolean running;
    private GPUImageFilter filter = null;
    //是否同步到 主视频pts上;
    private boolean  useMainVideoPts=false;
    private DrawPadUpdateMode  updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * Frames encoded so far, used to derive timestamps when the main video's PTS is not used.
     */
    private long frameCount;

    public DrawPadVideoFilterExecute(Context ctx, String videoPath,
                                     int outW , int outH,int bitRate,
                                     String outputPath,
                                     GPUImageFilter filter) {
        super(ctx,outW,outH);

        eglSurface=null;
        running=false;
        encoder=null;
        this.frameCount=0;

        this.videoPath = videoPath;
        activePens = new ArrayList<>();
        removedPens = new ArrayList<>();
        pendingPens = new ArrayList<>();

        // Probed on the caller's thread so frame rate, codec size and rotation are known before
        // the worker starts.
        mVideoInfo =new MediaSource(this.videoPath);
        mVideoInfo.prepare();

        this.frameRate = mVideoInfo.vFrameRate;
        this.bitRate=bitRate;
        this.outputPath=outputPath;
        this.filter=filter;
    }

    /**
     * 释放,和start DrawPad相对应.
     */
    @Override
    public void releaseDrawPad(){
        // If not running this returns at once; otherwise it ends the loop and blocks until run has
        // released the encoder, pens and EGL objects.
        if(running){
            running = false;
            waitForReady();
        }
        running = false;
    }

    /**
     * 需要在start之前调用.
     */
    public void setUseMainVideoPts(boolean use){

        // Ignored with a log while running, because the render loop reads the flag on every frame.
        if(running){
            Log.e("DrawPadVideoFilterExecute","set use main Video pts ERROR!!!, DrawPad is using...");
        }else{
            this.useMainVideoPts=use;
        }
    }
    /**
     * 设置刷新模式,和AddPen进去的视频 或者其他 配合使用.
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode,int timeMS){
        // Locked on this to match the read in checkFramesAvailable; pens already created keep the
        // mode they were given.
        synchronized (this) {
            this.updateMode=mode;
        }
    }

    /**
     * 开始,展开各种进程.
     */
    @Override
    public boolean startDrawPad(){
        if(!running){
            // Blocks until run signals, then clears ready so a later releaseDrawPad waits for the
            // end-of-run signal instead of returning on this one. Returns false when run bailed
            // out before setup finished, for example on a null outputPath.
            Thread task=new Thread(this);
            task.start();
            this.waitForReady();
            ready = false;
        }
        return running;
    }

    @Override
    public void stopDrawPad(){
        releaseDrawPad();
    }

    /**
     * 得到主视频的实体对象.
     * 每个drawpad都有主要参考的视频,解码速率以这个为准.
     */
    public VideoPen getMainVideoFilterPen(){
        return mainVideoFilterPen;
    }

    public void release() {
        if (running) {
            running = false;
            waitForReady();
        }
        running = false;
    }

    private void waitForReady() {
        synchronized (lock) {
            // Loops to survive spurious wake-ups; an interrupt is swallowed and the wait goes on.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void signalReady() {
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
    }

    /**
     * Works on partly built state: each resource is null-checked, and encoder stop and release sit
     * in separate try blocks so a failing stop still lets release run.
     */
    private void releaseAfterError() {
        running = false;
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                encoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder = null;
        }
        synchronized (pendingPens) {
            for (Pen pen : pendingPens) {
                pen.release();
            }
            pendingPens.clear();
        }
        synchronized (removedPens) {
            for (Pen pen : removedPens) {
                pen.release();
            }
            removedPens.clear();
        }
        for (Pen pen : activePens) {
            pen.release();
        }
        activePens.clear();
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    @Override
    public void run() {

        if(videoPath==null || outputPath==null){
            Log.e("DrawPadVideoFilterExecute","mvideoPath or outputpath is null! error");
            signalReady();
            return;
        }

        // These early returns call signalReady, so a caller waiting in startDrawPad is released.
        if(mVideoInfo.vBitRate==0 || mVideoInfo.vCodecHeight==0 || mVideoInfo.vCodecWidth==0){
            Log.e("DrawPadVideoFilterExecute","mVideoInfo is error");
            signalReady();
            return;
        }

        try {

            encoder = new VideoEncoder();
            // The encoder runs at pad size with the source frame rate truncated to int, so 29.97
            // becomes 29.
            encoder.configure(padWidth,padHeight, bitRate,  (int)(mVideoInfo.vFrameRate), outputPath);

            eglCore = new EglCore( null,  1);

            // The window surface wraps the encoder's input surface; making it current binds the GL
            // context to this thread, so all drawing and pen init in flushPens happen here.
            eglSurface = new EglWindowSurface(eglCore, encoder.getInputSurface(), false);
            eglSurface.makeCurrent();

            width=mVideoInfo.vCodecWidth;
            height=mVideoInfo.vCodecHeight;
            mainVideoFilterPen=new VideoPen(null, videoPath, width,height, padWidth, padHeight,filter,updateMode);
            mainVideoFilterPen.init();
            mainVideoFilterPen.fitToView(padWidth,padHeight);
            mainVideoFilterPen.setLogID("FilterPen ");

            // Only 90 and 270 degree metadata changes the pen; other angles draw as decoded.
            if(mVideoInfo.vRotateAngle==90.0f){
                mainVideoFilterPen.setRotate90();
            }else if(mVideoInfo.vRotateAngle==270.0f){
                mainVideoFilterPen.setRotate270();
            }

            activePens.add(mainVideoFilterPen);

            // The encoder starts before running is set and ready is signalled, so startDrawPad
            // returns true only once encoding can take frames.
            encoder.start();

            running = true;
            signalReady();

            GLES20.glViewport(0, 0, padWidth, padHeight);

            // Stays -1 until the main decoder yields its first frame.
            long currentPTS=-1;
            FrameTimer frameTimer = new FrameTimer("DrawPadVideoFilterExecute");
            while (!mainVideoFilterPen.isEndofFile() && running) {
                // Flushed before and after decoding so pens added or removed meanwhile are applied
                // on this GL thread.
                flushPens();
                /**
                 * 先解码主视频
                 */
                if( mainVideoFilterPen.getFrameAvailable()==false){
                    // Feeds and drains until drainDecoder returns a non-negative PTS, which is
                    // kept in currentPTS, then waits for the frame to reach the texture.
                    do{
                        mainVideoFilterPen.feedDecoder();

                    }while((currentPTS=mainVideoFilterPen.drainDecoder())<0);

                    mainVideoFilterPen.awaitFrameAvailable();
                }
                flushPens();

                /**
                 * 解码其他的输入;
                 */
                for (Pen pen : activePens) {

                    // The main pen is in activePens too, but it already has its frame, so only the
                    // other video pens decode here.
                    if(pen instanceof VideoPen){
                        VideoPen vp=(VideoPen)pen;
                        if( vp.getFrameAvailable()==false){
                            do{
                                vp.feedDecoder();
                            }while(vp.drainDecoder()<0);
                            vp.awaitFrameAvailable();
                        }
                    }
                    if(pen instanceof VideoPen){
                        VideoPen vp=(VideoPen)pen;
                        if( vp.getFrameAvailable()==false){
                            do{
                                vp.feedDecoder();
                            }while(vp.drainDecoder()<0);
                            vp.awaitFrameAvailable();
                        }
                    }
                }
                // A pass where a pen lacks a frame draws and encodes nothing, and frameCount does
                // not advance.
                if (checkFramesAvailable() == false ) {
                    Log.e("DrawPadVideoFilterExecute", "frame is not available---->");
                    continue;
                }
                if(useMainVideoPts){
                    // With the main video PTS in use, FrameTimer can drop a frame; dropped frames
                    // are not encoded.
                    if(frameTimer.shouldRender(currentPTS)==false){
                        continue;
                    }
                }

                // Clears to transparent black so nothing from the previous frame shows through.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


                GLES20.glEnable(GLES20.GL_BLEND);
                // ONE, ONE_MINUS_SRC_ALPHA blends premultiplied colour; pens draw in activePens
                // order, so the main pen, added first, sits at the bottom.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);


                for (Pen pen : activePens) {
                    pen.draw();
                }

                GLES20.glDisable(GLES20.GL_BLEND);

                mainVideoFilterPen.isEndofFile();
                encoder.drainEncoder();
                frameCount++;

                //设置当前帧的pts, 得到的pts是us,所以需要乘以1000转换为ns
                if (useMainVideoPts) {
                    eglSurface.setPresentationTime(currentPTS * 1000);
                } else {
                    if(frameRate!=0){
                        // frameCount is incremented before this, so the first frame gets one frame
                        // period rather than zero: at 25 fps frameCount 1 gives 1000000/25 = 40000
                        // us, set as 40000000 ns. frameRate is cast to long, so 29.97 divides as
                        // 29, and zero falls back to 25.
                        currentPTS = frameCount * 1000 * 1000 / (long)frameRate;
                    }else{
                        currentPTS = frameCount * 1000 * 1000 / 25;
                    }
                    eglSurface.setPresentationTime(currentPTS * 1000);
                }
                // Submits the drawn frame to the encoder's input surface with the timestamp just
                // set.
                eglSurface.swapBuffers();

                // Progress is reported in microseconds.
                notifyProgress(currentPTS);
            }

            // This last drain runs only when the loop ended at end of file rather than through a
            // stop.
            if (running) {
                encoder.drainEncoder();
            }
            running = false;
            /**************************清除相关的工作*************************************/
            if(encoder!=null){
                encoder.stop();
                encoder.release();
            }
            /**
             * 删除所有的pen,针对各种画笔的release
             */
            if (pendingPens.size() > 0) {
                // Pens are released newest first.
                for (int i = pendingPens.size() - 1; i >= 0; i--) {
                    Pen vp = pendingPens.get(i);
                    vp.release();
                    pendingPens.remove(i);
                }
                pendingPens.clear();
            }
            if (removedPens.size() > 0) {
                for (int i = removedPens.size() - 1; i >= 0; i--) {
                    Pen vp = removedPens.get(i);
                    vp.release();
                    removedPens.remove(i);
                }
                removedPens.clear();
            }
            if (activePens.size() > 0) {
                for (int i = activePens.size() - 1; i >= 0; i--) {
                    Pen vp = activePens.get(i);
                    vp.release();
                    activePens.remove(i);
                }
                activePens.clear();
            }
            if(eglSurface!=null){
                eglSurface.release();
                eglSurface=null;
            }
            if(eglCore!=null){
                eglCore.release();
                eglCore=null;
            }
            // Signals after cleanup so a caller blocked in releaseDrawPad returns only once the
            // resources are gone.
            notifyRecordFinished();
            signalReady();

        }catch (Exception e) {
            // Any failure in setup or the loop still signals, so neither startDrawPad nor a stop
            // call blocks forever.
            releaseAfterError();
            signalReady();

            e.printStackTrace();

            Log.e("DrawPadVideoFilterExecute","DrawPad run is error!!!");
        }
    }

    /**
     * 添加一个图片方式的画笔
     *
     * @param bitmap
     */
    public BitmapPen addBitmapPen(Bitmap bitmap) {

        // The pen is queued and only initialised when the render loop next runs flushPens; if it
        // is added before startDrawPad or after the loop ends, it stays pending until cleanup
        // releases it.
        BitmapPen lp = new BitmapPen(bitmap,padWidth,padHeight,updateMode);

        synchronized (pendingPens) {
            pendingPens.add(lp);
        }
        lp.waitInit();
        return lp;
    }

    /**
     * 添加一个视频方式的画笔.
     *
     * @param bitmap 视频路径
     */
    public VideoPen addVideoPen( String bitmap, int dstWidth, int dstHeight) {
        // bitmap is a video path here, and this pen has no filter. Rotation comes from a separate
        // MediaSource probe of the same file after waitInit.
        VideoPen pen = new VideoPen(null,bitmap, dstWidth, dstHeight, padWidth, padHeight,null,updateMode);
        synchronized (pendingPens) {
            pendingPens.add(pen);
        }
        pen.waitInit();
        MediaSource info=new MediaSource(bitmap);
        info.prepare();
        if(info.vRotateAngle==90.0f){
            pen.setRotate90();
        }else if(info.vRotateAngle==270.0f){
            pen.setRotate270();
        }
        return pen;
    }

    public VideoPen obtainVideoFilterPen( String bitmap, int dstWidth, int dstHeight,GPUImageFilter filter) {
        // Same as addVideoPen, but the pen draws through the given filter.
        VideoPen pen = new VideoPen(null,bitmap, dstWidth, dstHeight, padWidth, padHeight,filter,updateMode);
        synchronized (pendingPens) {
            pendingPens.add(pen);
        }
        pen.waitInit();
        MediaSource info=new MediaSource(bitmap);
        info.prepare();
        if(info.vRotateAngle==90.0f){
            pen.setRotate90();
        }else if(info.vRotateAngle==270.0f){
            pen.setRotate270();
        }
        return pen;
    }

    public ViewPen addViewPen() {
        ViewPen pen = new ViewPen(padWidth, padHeight,updateMode);

        synchronized (pendingPens) {
            pendingPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }
    public CanvasPen addCanvasPen(){
        CanvasPen pen=new CanvasPen(padWidth,padHeight,updateMode);
        synchronized (pendingPens) {
            pendingPens.add(pen);
        }
        pen.waitInit();
        return pen;
    }

    /**
     * 移除一个画笔
     *
     * @param pen
     */
    public void removePen(Pen pen) {
        // Only queues the pen; flushPens on the render thread removes it from activePens and
        // releases it, so its GL resources are freed on the thread owning the context.
        synchronized (removedPens) {
            removedPens.add(pen);
        }
    }

    /**
     * 正式使用OPENGL绘制前.
     * 1,先获取需要pen各自的帧,如果帧没有处理好.
     *
     * 2,直接亮度,各种参数
     *
     * @return true表示当前帧是有效的,可以直接render
     */
    private boolean checkFramesAvailable() {
        // Returns false with no active pens or once stopped. In ALL_VIDEO_READY every active pen
        // must have a frame, while AUTO_FLUSH skips that check; on success resetFrameInvalid is
        // called on each video pen before drawing.
        if(activePens.isEmpty()){
            return false;
        }else if(!running){
            return false;
        }else{
            synchronized (this) {
                if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                    for (Pen pen : activePens) {
                        if (pen.getFrameAvailable() == false) {
                            return false;
                        }
                    }
                } else if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {

                }
            }
            //赋值新的数据.
            for (Pen pen : activePens) {

                if(pen instanceof VideoPen){
                    VideoPen vp=(VideoPen)pen;
                    vp.resetFrameInvalid();
                }

            }
            for (Pen pen : activePens) {

                if(pen instanceof VideoPen){
                    VideoPen vp=(VideoPen)pen;
                    vp.resetFrameInvalid();
                }

            }
            return true;
        }
    }

    /**
     * Pending pens are initialised in queue order on this GL thread and added only once even if
     * queued twice, though init runs for each entry.
     */
    private void flushPens() {
        synchronized (pendingPens) {
            if (pendingPens.size() > 0) {
                for (int i = 0; i < pendingPens.size(); i++) {
                    Pen vp = pendingPens.get(i);
                    vp.init();
                    if (activePens.contains(vp) == false) {
                        activePens.add(vp);
                    }
                }
                pendingPens.clear();
            }
        }
        // Removals run after additions, so a pen queued for both in one pass is initialised,
        // added, then removed and released.
        synchronized (removedPens) {
            if (removedPens.size() > 0) {
                for (int i = removedPens.size() - 1; i >= 0; i--) {
                    Pen vp = removedPens.get(i);
                    if (activePens.contains(vp)) {
                        activePens.remove(vp);
                    }
                    vp.release();
                    removedPens.remove(i);
                }
                removedPens.clear();
            }
        }
    }

}
