/*
 * Renders a set of layers frame by frame on its own thread into an encoder input surface,
 * producing an MP4 of fixed length at a fixed frame rate rather than in real time. startDrawPad
 * starts the thread and blocks until encoder and EGL setup has succeeded or failed. The thread
 * then loops: it applies queued layer additions, removals and reorders, draws all layers, stamps
 * each frame with a time derived from its index, and stops once that time reaches the requested
 * duration. Other threads never touch the layer list directly; they queue work in pendingLayers,
 * removedLayers or the order fields, which the render thread drains at the top of each frame.
 * releaseDrawPad clears the running flag and waits on the same handshake until the thread has
 * finished encoding and released every layer and GL object.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 此类作用做为多张图片拼接用。
 * 此类创建新的子线程,最终以mp4文件保存。
 */
public class DrawPadPictureExecute extends DrawPad implements Runnable
{
    final private String outputPath;//MP4文件输出位置
    /**
     * Replaced in run by a value computed from the pad area when checkBitRate is set or when it is
     * 0.
     */
    private int bitRate; //视频输出码率
    /**
     * Compared in microseconds against each frame's timestamp to end the loop.
     */
    private final int durationSeconds;//输出的视频长度, Seconds

    /**
     * Spaces the frame timestamps; a value of 0 makes run fall back to 25.
     */
    private final int frameRate;

    private EglCore renderCore; //渲染核心.用于初始化EGL
    /**
     * Window surface over the encoder's input surface; drawing to it and swapping buffers feeds
     * frames to the encoder.
     */
    private EglWindowSurface encoder=null;
    /**
     * Configured and started on the render thread, then stopped and released when the loop ends.
     */
    private VideoEncoder muxer=null;

    /**
     * Adjusts the computed nanosecond timestamps; a negative result makes the loop skip writing
     * that frame.
     */
    private FrameTimer ptsClock=null;

    /**
     * Written by the render thread before it signals, and read by startDrawPad after the wait.
     */
    private boolean initialized=false;

    /**
     * Layers queued by removeLayer; detached and released only on the render thread.
     */
    private ArrayList<Layer> removedLayers;
    /**
     * Layers built by the add methods, waiting to be prepared and added on the render thread.
     */
    private ArrayList<Layer> pendingLayers;

    /**
     * Guards bottomLayer and topLayer, which hold reorder requests not yet applied.
     */
    private Object orderLock=new Object();
    private Layer bottomLayer = null;
    private Layer topLayer = null;

    /**
     * Set by the render thread after setup succeeds; cleared by releaseDrawPad or when the
     * duration is reached.
     */
    private boolean running;

    final private Object frameLock = new Object();
    /**
     * Handshake flag for awaitReady and signalReady, read and written under frameLock.
     */
    private volatile boolean ready = false;

    /**
     * Passed to most layers created here; setUpdateMode never changes it.
     */
    private DrawPadUpdateMode updateMode=DrawPadUpdateMode.AUTO_FLUSH;

    /**
     * Count of frames rendered so far; each frame's timestamp is derived from it.
     */
    private long frameCount = 0;

    /**
     * 构造函数
     * @param context  当前Activity的Context
     * @param width   要输出的MP4的宽度
     * @param height   要输出的MP4高度
     * @param second   输出的时间,单位秒, 输出到指定时间,自动停止
     * @param fps   输出的帧率
     * @param bitrate 最大的码率
     * @param outpath MP4输出的路径
     */
    public DrawPadPictureExecute(Context context, int width, int height,int second, int fps,int bitrate, String outpath)
    {
        super(context,width,height);

        removedLayers = new ArrayList<Layer>();
        pendingLayers = new ArrayList<Layer>();

        bitRate=bitrate;
        frameRate=fps;
        durationSeconds = second;
        outputPath=outpath;
    }

    @Override
    public boolean startDrawPad() {
        if (!running) {
            setOutFrameEnabled(true);
            Thread t=new Thread(this);
            t.start();
            // Blocks until run signals after setup, so the returned flag reports whether encoder
            // and EGL setup succeeded.
            awaitReady();
        }
        return initialized;
    }

    public boolean startDrawPad(boolean isTwoEGL14Context) {
        // The flag goes to setRefreshPaused before the thread is started.
        setRefreshPaused(isTwoEGL14Context);
        return startDrawPad();
    }

    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }

    @Override
    public void releaseDrawPad() {
        // Clearing running ends the loop; the wait returns once run has written the last frame,
        // stopped the encoder and released the layers and EGL objects.
        if (running) {
            setOutFrameEnabled(false);

            running = false;
            awaitReady();
        }
        running = false;
    }

    @Override
    public void release() {
        releaseDrawPad();
    }

    //------------------------------------------------------------------------------------------
    //
    /**
     * 等待初始化完毕或完成
     */
    private void awaitReady() {
        // The flag is cleared as the wait takes it, so a signal sent before the wait is not lost
        // and none is taken twice. The same wait serves both startup and shutdown.
        synchronized (frameLock) {
            // Loops so that spurious wakeups and ignored interrupts go back to waiting.
            while (!ready) {
                try {
                 frameLock.wait();
                } catch (InterruptedException ix) {
                    // ignore
                }
            }
            ready = false;
        }
    }
    /**
     * 发送信号
     *
     */

    private void signalReady() {
        synchronized (frameLock) {
            ready = true;
            // notify wakes only one waiting thread.
            frameLock.notify();
        }
    }

    /**
     * @param mode
     * @param fps
     * @hide
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps){
        //这里不支持设置其他updateMode.
    }

    /**
     * Thread runnable method
     */
    @Override
    public void run() {
        try {
            muxer = new VideoEncoder();

            ptsClock = new FrameTimer();

            // checkPadSize, padWidth and padHeight are inherited; the size is rounded to even
            // values only when the flag is set.
            if(checkPadSize){
                padWidth=TimeUtil.alignEven(padWidth);//让宽度是2的整数倍
                padHeight=TimeUtil.alignEven(padHeight);//让高度是2的整数倍
            }

            //----根据实际的宽高 计算出真实的码率.
            if(checkBitRate || bitRate==0){
                bitRate= TimeUtil.maxBitrate(padWidth*padHeight,bitRate);
            }

            muxer.configure(padWidth, padHeight, bitRate, frameRate, outputPath);

            renderCore=new EglCore(null,1);
            // Rendering targets the encoder's input surface, so every buffer swap becomes an
            // encoded frame.
            encoder=new EglWindowSurface(renderCore,muxer.getInputSurface(),false);

            initialized=encoder.create();//是否初始化成功.
            // On failure the encoder and EGL objects are torn down and the waiting caller is
            // released with initialized false.
            if(!initialized){
                if (renderCore != null) {
                    renderCore.release();
                    renderCore = null;
                }
                if(muxer!=null){
                    muxer.stop();
                    muxer.release();
                }

                encoder.release();
                encoder=null;
                /**
                 * 报错保护
                 */
                signalReady();
                return ;
            }
            // The context must be current on this thread before any GL call below.
            encoder.makeCurrent();

            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            muxer.start();
            ptsClock.start();

            // running is set before the signal, so a stopDrawPad right after startDrawPad sees it
            // and waits for shutdown.
            running = true;
            signalReady();

            GlViewport.set(padWidth, padHeight);
            GlViewport.apply();

            frameCount = 0;
            long timeTranm=0;
            // Nothing here paces the loop against the wall clock; frames are produced as fast as
            // they render.
            while (running){

                // Queued changes take effect before drawing, so a layer added or removed from
                // another thread shows up in or leaves the next frame.
                applyPendingLayers();//在编码前处理图层改变列表。

                // While either pause is set, no frame is drawn or counted, so frameCount and the
                // timestamps do not advance.
                if(!isRecordPaused() && !isRefreshPaused()){
                     /**
                     *   更新图层信息, 进行合成操作, 取得新的texture, 当有新贴图时, 进行绘制操作
                     */

                    for (Layer layer:layers){
                        if(layer instanceof MVLayer)
                        ((MVLayer)layer).releaseFilterChain();

                        if(layer instanceof GifLayer)
                        ((GifLayer)layer).applyAnimations();
                        if(layer instanceof CanvasLayer)
                        ((CanvasLayer)layer).applyAnimations();
                    }

                    LayerShader.isLayerValid(0f,0f,0f,0f, 6);
                    // Drawing holds this pad's monitor, so other code synchronizing on this
                    // instance cannot run between the animation step and onDraw.
                    synchronized (this){
                        for(Layer layer:layers){
                            layer.applyAnimations();
                        }
                        onDraw();
                    }
                    LayerShader.shutdown();


                        // Timestamp in microseconds from the frame index: at 25 fps frame 0 is 0,
                        // frame 1 is 40000 and frame 3 is 120000; a frameRate of 0 uses 25 instead
                        // of dividing by zero.
                        if(frameRate!=0){
                            timeTranm = frameCount *1000*1000 / frameRate;
                        }else{
                            timeTranm = frameCount *1000*1000 / 25;
                        }
                        frameCount++;

                    // Layers get the timestamp of the frame just drawn, taken before frameCount
                    // was incremented.
                    for(Layer layer:layers){
                       layer.setCurrentTimeUs(timeTranm);
                    }

                    muxer.drainEncoder(false);

                    // Converted to nanoseconds for the presentation time; for example, 40000 us
                    // becomes 40000000 ns.
                    long tempPtsnsec= timeTranm*1000;
                    if(ptsClock !=null){
                        long pts=ptsClock.adjustTimestamp(tempPtsnsec);
                        if(pts>=0){
                            writeFrame(pts);
                        }
                    }else{
                        writeFrame(tempPtsnsec);
                    }
                    notifyRunTime(timeTranm);
                    notifyThreadProgress(timeTranm);
                    // Both in microseconds: with 10 seconds the loop stops at the 251st frame at 25 fps.
                    if(timeTranm >=this.durationSeconds*1000000L){
                        running=false;
                    }
                }
            }

            //最后一帧
            muxer.drainEncoder(false);
            // Swaps once more using the last frame's timestamp, without passing it through
            // ptsClock.
            writeFrame(timeTranm *1000);
            running=false;

            if(muxer!=null){
                muxer.stop();
                muxer.release();
            }

            // Layer release happens here on the render thread, where the GL context is current;
            // queued layers that were never added are released too.
            if(pendingLayers.size()>0){
                for (int i = pendingLayers.size()-1; i >=0 ; i--) {
                    Layer layer= pendingLayers.get(i);
                    layer.release();
                    pendingLayers.remove(i);
                }
                pendingLayers.clear();
            }

            if(removedLayers.size()>0){
                for (int i = removedLayers.size()-1; i >=0 ; i--) {
                    Layer layer= removedLayers.get(i);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }

            if(layers.size()>0){
                for (int i = layers.size()-1; i >=0 ; i--) {
                    Layer layer= layers.get(i);
                    layer.release();
                    layers.remove(i);
                }
                layers.clear();
            }

            // The surface is released before the EGL core it was created from.
            if(encoder !=null)
            {
                encoder.release();
                encoder=null;
            }

            if(renderCore!=null)
            {
                renderCore.release();
                renderCore=null;
            }
            // Listeners are told first; the signal after this wakes a waiting releaseDrawPad.
            notifyRecordFinished();

            signalReady();
        } catch (Exception e) {
            // Signals first, so neither startDrawPad nor releaseDrawPad blocks forever after an
            // exception.
            signalReady();
            e.printStackTrace();
            notifyError(-101);

            Log.e("lansosdk", "DrawPad run is error!!!");
        }
    }

    /**
     * 把某个图层设置到底部.
     * @param layer 要切换的图层
     */
    public void bringToBack(Layer layer){
        // Only records the request; applyPendingLayers performs the move on the render thread, and
        // a later call replaces one not yet applied.
        synchronized (orderLock){
            bottomLayer =layer;
        }
    }
    /**
     * 把某个图层设置到顶部.
     * @param layer 要切换的图层
     */
    public void bringToFront(Layer layer){
        synchronized (orderLock){
            topLayer =layer;
        }
    }

    /**
     * 添加一个BitmapLayer图层
     * @param bitmap 要添加的图片bitmap
     * @param filter 图片特效,如果没有需要赋null
     * @return  BitmapLayer
     */
    @Override
    public BitmapLayer addBitmapLayer(final Bitmap bitmap, LanSongFilter filter) {
        // The layer is only queued here; it is prepared and added on the render thread at the
        // start of the next loop pass.
        final BitmapLayer layer=new BitmapLayer(bitmap,padWidth, padHeight,filter,updateMode);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }

    /**
     * 添加一个当前pad大小的,空的Data图层.
     */
    @Override
    public DataLayer addDataLayer(final int dwidth,final int dheight) {
        // Queued the same way as addBitmapLayer, with no filter.
        final DataLayer layer=new DataLayer(dwidth, dheight,padWidth, padHeight,null,updateMode);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }

    /**
     * 添加一个CanvasLayer图层
     * @return CanvasLayer
     */
    @Override
    public CanvasLayer addCanvasLayer() {
        final CanvasLayer layer=new CanvasLayer(padWidth, padHeight,null,updateMode);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }

    /**
     * 添加一个MVLayer图层
     * @param file 要添加的MV文件完整路径
     * @param needLoopPlay 透明动画是否需要循环播放,因为如果不需要，可以设置false,减少内存占用.true表示循环播放, false表示只播放一次.
     * @return MVLayer
     */
    public MVLayer addMVLayer(final String file,final String alphaFile,boolean needLoopPlay) {
        final MVLayer layer=new MVLayer(file,alphaFile, padWidth, padHeight,updateMode);
        // Looping is set before queuing, so it is already in place when the render thread prepares
        // the layer.
        layer.setLooping(needLoopPlay);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }
    /**
     * 添加一个MVLayer图层.
     * @param file 要添加的MV文件完整路径
     * @return MVLayer
     */
    public MVLayer addMVLayer(final String file,final String alphaFile) {
        // This overload always plays once.
        final MVLayer layer=new MVLayer(file,alphaFile, padWidth, padHeight,updateMode);
        layer.setLooping(false);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }

        layer.isReady();

        return layer;
    }

    /**
     * 建立一个GIF图层,同时指定GIF的路径,
     * @param file 指定GIF的本地路径.
     * @return GifLayer
     */
    public GifLayer addGifLayer(String file){

        // Built without updateMode, unlike the bitmap, data, canvas and MV layers.
        final GifLayer layer=new GifLayer(file,padWidth, padHeight);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }
    /**
     * 建立一个GIF图层,同时指定GIF的资源文件地址,放在raw目录下
     * @see DrawPad#addGifLayer(String)
     * @param resid GIF所在的资源ID,放到raw目录里.
     * @return GifLayer
     */
    public GifLayer addGifLayer(int resid){


        // Uses the pad's context to read the raw resource.
        final GifLayer layer=new GifLayer(context,resid,padWidth, padHeight);
        synchronized (pendingLayers){
            pendingLayers.add(layer);
        }
        layer.isReady();
        return layer;
    }

    /**
     * 删除一个图层
     * @param layer  要删除的图层对象
     */
    @Override
    public void removeLayer(Layer layer) {

        // The layer is still drawn until the render thread handles the queue; a layer still in
        // pendingLayers can be removed, because additions are applied before removals.
        synchronized (removedLayers) {
            removedLayers.add(layer);
        }
    }

    @Override
    protected final void onDraw() {
        // Layers are drawn in list order.
        for (Layer layer:layers) {
            layer.drawContent();
        }
    }

    /**
     * Runs only on the render thread at the top of each loop pass; each queue is drained under its
     * own lock, so add and remove calls from other threads block only briefly.
     */
    private void applyPendingLayers() {
        synchronized (pendingLayers) {
            if(pendingLayers.size()>0){
                for(int i=0;i<pendingLayers.size();i++)
                {
                    Layer  layer=pendingLayers.get(i);
                    // Layers are prepared and added in the order they were queued.
                    layer.prepare();
                    addLayer(layer);
                }
                pendingLayers.clear();
            }
        }

        synchronized (removedLayers) {
            if(removedLayers.size()>0){
                for(int i= removedLayers.size()-1;i>=0;i--)
                {
                    Layer  layer= removedLayers.get(i);
                    // Detached from the list before release, so a released layer is never drawn.
                    detachLayer(layer);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }
        }

        synchronized (orderLock){
            if(bottomLayer!=null){
                // If the layer is not in the list, for example because it was already removed, the
                // request stays stored and is checked again on every pass.
                if(layers.contains(bottomLayer)){
                    sendLayerToBack(bottomLayer);
                    bottomLayer =null;
                }
            }
            if(topLayer!=null){
                if(layers.contains(topLayer)){
                    bringLayerToFront2(topLayer);
                    topLayer =null;
                }
            }
        }
    }

    private void writeFrame(long timestampNs ) {

        // Progress is reported in microseconds; the presentation time is then set and swapBuffers
        // hands the drawn frame to the encoder.
        notifyProgress(timestampNs / 1000);

        encoder.setPresentationTime(timestampNs);
        encoder.swapBuffers();


    }
}
