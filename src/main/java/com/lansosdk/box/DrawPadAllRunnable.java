/*
 * Renders a stack of layers off-screen on a dedicated thread and encodes each composed frame into
 * a video file. startDrawPad spawns the thread; run sets up the encoder and GL state, then signals
 * the caller through the waitLock/frameReady handshake. Layer additions, removals and reordering
 * requested from other threads are queued under their own locks. The draw thread applies them at
 * the end of every loop pass, so the layers list is only changed there while running. Frame
 * timestamps come from a frame counter in AUTO_FLUSH mode, or from the video layers' own pts in
 * ALL_VIDEO_READY mode.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * 在独立线程中绘制所有图层, 并编码保存为视频.
 */
public class DrawPadAllRunnable extends DrawPad implements Runnable {

    /**
     * Guards the three reordering requests (bringToBackLayer, bringToFrontLayer, pendingPosition)
     * between caller threads and applyPendingChanges.
     */
    private Object layerLock = new Object();

    private final String videoPath;

    /**
     * Monitor for the start/stop handshake. frameReady is volatile, but it is only set and cleared
     * while this lock is held.
     */
    private final Object waitLock = new Object();
    private FrameTimer stateHolder = new FrameTimer("");
    private volatile boolean frameReady = false;

    private int encodeBitrate = 0;
    private int frameRate = 25;
    private VideoEncoder encoder;

    /**
     * Value returned by startDrawPad. It is false when videoPath is null, encoder setup fails or
     * run throws.
     */
    private boolean started = false;

    /**
     * Layers created off the draw thread wait here until the draw thread prepares and adds them.
     * The list is its own lock.
     */
    private ArrayList<Layer> pendingLayers;
    private ArrayList<Layer> removedLayers;
    /**
     * Set under the removedLayers lock. The next pass clears every layer and drops any individual
     * removals still queued.
     */
    private boolean removeAllPending;
    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
    private LayerPositionChange pendingPosition = null;

    /**
     * Loop flag for run. It is cleared from other threads by releaseDrawPad and release, so it
     * must stay volatile.
     */
    private volatile boolean running = false;

    /**
     * Assigned at the top of run and compared with the current thread to choose between immediate
     * and queued layer adds.
     */
    private Thread drawThread;

    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.AUTO_FLUSH;

    // 在AUTO_FLUSH模式下,DrawPad自身计算pts.
    private long frameCount = 0;
    /**
     * Shared by all layers as the current frame time. AUTO_FLUSH computes it from frameCount, and
     * ALL_VIDEO_READY copies a video layer's pts into it.
     */
    private long presentationTimeUs = 0;

    /**
     * @param context 上下文
     * @param padWidth  宽
     * @param padHeight 高
     * @param frameRate  帧率
     * @param encodeBitrate  码率
     * @param savedPath 保存视频的路径, 不可为Null.
     */
    public DrawPadAllRunnable(Context context, int padWidth, int padHeight,int frameRate ,int encodeBitrate,
                             String savedPath) {
        // Both pending lists must exist before any add or remove call, since those lock on the
        // lists themselves.
        super(context, padWidth, padHeight);

        removedLayers = new ArrayList<Layer>();
        pendingLayers = new ArrayList<Layer>();

        this.encodeBitrate=encodeBitrate;
        this.frameRate=frameRate;
        this.videoPath=savedPath;
    }

    /**
     * 设置编码码率
     * 
     * @param bitRate 码率
     */
    public void setEncodeBitrate(int bitRate) {
        this.encodeBitrate = bitRate;
    }


    // 当前是否在Draw线程
    private boolean refreshLayerIndices()
    {
        // True only inside run after drawThread is set. Before the thread starts, drawThread is
        // null, so adds are queued.
        if (Thread.currentThread() == drawThread)
        {
            return true;
        }
        return false;
    }



    /**
     * 开始进行画板的绘制工作
     * <p>
     * 
     * 手动调用, 一般在所有图层添加完毕后调用
     * 
     * @return 是否启动成功
     */
    @Override
    public boolean startDrawPad() {
        // Repeated calls while running skip the thread start and just return the earlier result.
        if (!running) {
            setOutFrameEnabled(true);
            new Thread(this).start();
            // Blocks until run signals: after a failed setup, after a successful start, or from
            // the exception path.
            awaitFrameReady();
        }
        return started;
    }

 
    /**
     * 开始绘制(刷新)与否
     * 
     * @param paused  false绘制, true不绘制
     * @return 是否启动成功
     */
    public boolean startDrawPad(boolean paused) {
        // Setting the pause before the thread starts makes the loop sleep without drawing. The
        // encoder start is then deferred until the first unpaused pass.
        setRefreshPaused(paused);
        return startDrawPad();
    }
    /**
     * DrawPad,从暂停中恢复
     */
    public void resumeDrawPad() {
        setRefreshPaused(false);
    }

    /**
     * 关闭画板，关闭后，不能再使用
     */
    @Override
    public void stopDrawPad() {
        releaseDrawPad();
    }
    /**
     * 释放DrawPad,要放入线程或者onDestroy中.
     */
    @Override
    public void releaseDrawPad() {
        // Clearing running ends the loop. The wait then lasts until run has stopped the encoder,
        // released the layers and sent its final signal.
        if (running) {
            setOutFrameEnabled(false);
            running = false;
            awaitFrameReady();
        }

        padActive = false;
        running = false;
    }
    /**
    * 释放画板
    */
    @Override
    public void release() {
        // Same stop-and-wait as releaseDrawPad, but frame output and padActive are left untouched.
        if (running) {
            running = false;
            awaitFrameReady();
        }
        running = false;
    }

    /**
     * 需画板没有启动的时候设置更新方式
     * 
     * @param mode 更新方式
     * @param fps 帧率
     */
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // Layers receive updateMode when they are constructed, so only layers added after this
        // call use the new mode.
        updateMode = mode;
        frameRate = fps;
    }

    /**
     * Blocks the caller until the draw thread calls signalFrameReady. The flag is cleared as the
     * wait takes it, so a signal sent before this call is not lost. Interrupts are swallowed and
     * the wait resumes.
     */
    private void awaitFrameReady() {
        synchronized (waitLock) {
            while (!frameReady) {
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                }
            }
            frameReady = false;
        }
    }
    /**
     * notify wakes a single waiter, which matches the one caller blocked in startDrawPad,
     * releaseDrawPad or release.
     */
    private void signalFrameReady() {
        synchronized (waitLock) {
            frameReady = true;
            waitLock.notify();
        }
    }

    @Override
    public void run() {

        // With no output path, the caller is woken with started false and no encoder or GL state
        // is created.
        if (videoPath==null) 
        {
            LSOLog.e( "videoPath is null! error");
            this.started=false;
            signalFrameReady();
            return;
        }
        
        try {
            if(checkPadSize)
            {// 宽高对齐到16的整数倍.
                this.padWidth=TimeUtil.alignTo16(this.padWidth);
                this.padHeight=TimeUtil.alignTo16(this.padHeight);
            }
            
            drawThread = Thread.currentThread();

            // The bitrate is recomputed from the pixel count whenever checkBitRate is set or no
            // bitrate was given.
            if (checkBitRate || this.encodeBitrate==0) {// 如果强制小于,或者等于0.则按照比率计算
                this.encodeBitrate = TimeUtil.maxBitrate(this.padWidth * this.padHeight,this.encodeBitrate);
            }

            encoder = new VideoEncoder();
            encoder.init();
            started = encoder.setup(this.padWidth, this.padHeight, this.encodeBitrate, this.frameRate,
                    this.videoPath);

            // A failed setup must still signal, otherwise startDrawPad never returns.
            if (started == false) {
                signalFrameReady();// 唤醒startDrawPad中的等待,否则会一直卡住.
                return;
            }
            // Makes the encoder's GL context current on this thread, and every GL call below
            // depends on it. Unless the pad starts paused, the encoder starts here.
            encoder.makeCurrent();

            GlUtils.clearColor(0f, 0f, 0f, 0f);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            if (shouldWait() == false) {
                if (encoder != null) {
                    encoder.start();
                }
            }
            // running is set before the signal, so a caller that returns from startDrawPad already
            // sees isRunning true.
            running = true;
            started = true;
            signalFrameReady();

            GlViewport.set(this.padWidth,this.padHeight);
            GlViewport.apply();

            LayerShader.init();



            while (running) {

                // While paused or empty, the loop polls every 2 ms. The body still falls through
                // to updateLayers and applyPendingChanges, so queued layers arrive even when
                // nothing is drawn.
                if (shouldWait() || layers.size() <= 0)
                {
                    TimeUtil.sleepMillis(2);
                    // With no layers and no pause, tickFrame is called. While paused, nothing is
                    // ticked.
                    if(layers.size()==0 && !shouldWait() ){
                        tickFrame();// 暂停时不刷新.
                    }
                } else {

                    // Starts an encoder whose start was skipped because the pad began paused.
                    if (encoder != null && !encoder.isStarted()) {
                        encoder.start();
                    }


                    // Spins until every video layer reports its size, before any pts is read.
                    for (Layer layer : this.layers)
                    {
                        if(layer instanceof VideoLayer ){
                           VideoLayer tvl=(VideoLayer) layer;
                           while(tvl.isSizeUnset()){ /* 等待视频尺寸就绪 */};
                        }
                    }
                    
                    
                    // In ALL_VIDEO_READY, the last video layer in the list sets the frame time. A
                    // pts of -1 advances the time by 40000 us instead, e.g. 1,000,000 becomes
                    // 1,040,000.
                    for (Layer layer : this.layers)
                    {
                        if(layer instanceof VideoLayer ){
                           long pts =((VideoLayer) layer).ensureIoSize();
                           if (updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                               if (pts == -1) {// 不是正常的帧
                                   presentationTimeUs+= 40000;
                               }else{
                                   presentationTimeUs = pts;
                               }
                           }
                           
                        }
                        if (layer instanceof MVLayer) {
                            ((MVLayer) layer).releaseFilterChain();
                        }
                    }



                    // Frame time in AUTO_FLUSH is frameCount * 1,000,000 / frameRate. At 25 fps,
                    // frame 1 is 40000 us and frame 50 is 2,000,000 us. A frameRate of 0 falls
                    // back to 25.
                    if (updateMode == DrawPadUpdateMode.AUTO_FLUSH) {
                        frameCount++;
                        if (frameRate != 0) {
                            presentationTimeUs = frameCount * (1000 * 1000) / frameRate;
                        } else {
                            presentationTimeUs = frameCount * (1000 * 1000) / 25;
                        }
                    }

                    // Before drawing, each video layer checks its cut range and pulls any newly
                    // decoded texture, and each canvas layer gets onAttached.
                    for (Layer layer : this.layers)
                    {
                        if(layer instanceof VideoLayer ) 
                        {
                        	((VideoLayer) layer).updateDecodeState();//每一次要判断是否已经超出截取范围了
                            ((VideoLayer) layer).updateTextureIfSignaled();//每一次都要更新视频纹理；
                        }
                        if(layer instanceof CanvasLayer) {
                            ((CanvasLayer) layer).onAttached();
                        }
                    }

                  
                    drawFrame();
                    
                    // When the encoder reports state -2, stop code 1200 is sent and the loop ends
                    // after this pass.
                    if(encoder!=null && encoder.getEncodeState()==-2L)
                    {
                        notifyStopped(1200);
                        running=false;
                    }

                }

                // Queued removals, additions and moves are applied after the frame is drawn, so
                // the layers list is stable during iteration.
                updateLayers();
                applyPendingChanges();

            }

            // Shutdown order: shader state first, then the encoder is stopped, the layers released
            // and the encoder released. The final signal wakes a caller blocked in releaseDrawPad
            // or release.
            LayerShader.shutdown();
            if (encoder != null) {
                encoder.stop();
            }
            releaseLayers();// 释放所有的layer

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            running = false;

            notifyRecordFinished();

            signalFrameReady();

        } catch (Exception e) {
            // On any failure, GL and encoder resources are freed, started and running are cleared,
            // and stop code 1200 is reported. The signal then unblocks whichever caller is
            // waiting.
            LSOLog.e( "DrawPad run is error!!!", e);

            LayerShader.shutdown();

            releaseLayers();// 释放所有的layer
            try {
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            } catch (Exception e2) {
                e2.printStackTrace();

                LSOLog.e( "DrawPad run is error!!!", e2);

            }

            running = false;
            started = false;
            notifyStopped(1200);


            signalFrameReady();

            e.printStackTrace();

        }
    }

    /**
     * 把一个Layer,移动到最底层.
     * 当前Layer列表中, 第0层为最底层,即,放置在第0个位置,就是最底层,依此类推.
     * @param layer  要移动哪一个layer,不可为空
     */
    public void bringToBack(Layer layer) {
        // Only the latest request is kept. Repeated calls before the next pass overwrite the
        // earlier layer.
        synchronized (layerLock) {
            bringToBackLayer = layer;
        }
    }
    /**
     * 把一个Layer,移动到最前面.
     * 当前Layer列表中, 第0层为最底层,依此类推最后一个放置在最前面.
     * 
     * @param layer  要移动哪一个layer,不可为空
     */
    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            bringToFrontLayer = layer;
        }
    }

    /**
     * 把一个Layer移动到指定位置.
    * 当前Layer列表中, 第0层为最底层,依此类推. 
     * @param layer  要移动哪一个layer,不可为空
     * @param toPosition   移动到哪个位置
     */
    public void changeLayerPosition(Layer layer, int toPosition) {
        // Unlike bringToBack, the first pending move wins. Further calls are ignored until
        // applyPendingChanges consumes it.
        synchronized (layerLock) {
            if (pendingPosition == null) {
                pendingPosition = new LayerPositionChange(layer, toPosition);
            }
        }
    }
    /**
     * 交换两个Layer层的位置.
     * 当前Layer列表中, 第0层为最底层,依此类推.
     * 
     * @param layer1  要交换的第一个layer,不可为空
     * @param layer2  要交换的第二个layer,不可为空
     */
    public void swapTwoLayerPosition(Layer layer1,Layer layer2){
        
        synchronized (layerLock) {
            // Shares the single pendingPosition slot with changeLayerPosition, so only one move or
            // swap can be pending at a time.
            if (pendingPosition == null) {
                pendingPosition = new LayerPositionChange(layer1, layer2);
            }
        }
    }
    
   
   
   /**
    * 添加一个静态有图片图层,bitmap图片大小,层大小相同. 
    * @param bitmap 要显示的图片,可以是本地图片,网络图片等, 可显示带透明信息的PNG图片.
    * @param filter 添加区域滤镜, 设置为NULL时, 该图层显示图片的原始内容.
    * @return BitmapLayer对象,成功;    null失败
    */
    @Override
   public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
       // A null bitmap is logged and null is returned. No layer is queued.
       BitmapLayer layer = null;
       if (bitmap != null) {
           layer = new BitmapLayer(bitmap,this.padWidth,this.padHeight, filter,updateMode);
           // On the draw thread, prepare runs and the layer joins the list at once. From any other
           // thread, it is queued and prepared later on the draw thread. Every add method below
           // follows this same pattern.
           if (refreshLayerIndices()) {
               layer.prepare();
               addLayer(layer);
           } else {
               synchronized (pendingLayers) {
                   pendingLayers.add(layer);
               }
               layer.isReady();
           }
       } else {
           LSOLog.w("addBitmapLayer error byteBuffer is null");
       }
       return layer;
   }
    
    /**
     * 添加一个(静态)数据Layer,bitmap图片大小,层大小相同. 
     * @return DataLayer对象
     */
     @Override
    public DataLayer addDataLayer(int width,int height) {
         // The layer is created with no filter.
         DataLayer layer = new DataLayer(width,height,this.padWidth,this.padHeight, null,updateMode);
        if (refreshLayerIndices()) {
            layer.prepare();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }
    
     

    /**
     * 添加一个视频Layer,同{@link VideoLayer}.
     * <p>
     * 内部会自动检测该视频是否有旋转角度.如果有,并且系统版本Build.VERSION.SDK_INT小于21的,
     * 会自动旋转后输出显示,宽高要调换,并在输出图像时,要调用 {@link VideoLayer#getIOWidth()},
     * {@link VideoLayer#getIOHeight()}来判断宽高,角度等.
     * 
     * 
     * @param filter 指定该layer所使用的滤镜, 如果不需要滤镜,可以传null.
     * @param videoPath 指定一个视频作为该Layer的来源.
     * @return VideoLayer对象 or NULL
     */
    public VideoLayer addVideoLayer(String videoPath, LanSongFilter filter) {
        MediaSource info = new MediaSource(videoPath);
        // Returns null unless the draw thread is running and the source prepares successfully.
        if (running) {
            if (info.prepare()) {
                VideoLayer layer;
                int w,h;
                // For 90 or 270 degree sources on API 21 and up, width and height are swapped. For
                // example, a 1920x1080 stream rotated 90 becomes a 1080x1920 layer. Below API 21,
                // the codec size is kept and the layer is rotated afterwards.
                if(info.vRotateAngle==90 || info.vRotateAngle==270){
                    if (Build.VERSION.SDK_INT >= 21) {
                        w = info.vCodecHeight;
                        h = info.vCodecWidth;
                    } else {
                        w = info.vCodecWidth;
                        h = info.vCodecHeight;
                    }
                }else{
                    w = info.vCodecWidth;
                    h = info.vCodecHeight;
                }
                layer = new VideoLayer(videoPath,w,h,this.padWidth,this.padHeight,filter,updateMode);
                
                if (refreshLayerIndices()) {
                    layer.prepare();
                    addLayer(layer);
                } else {
                    synchronized (pendingLayers) {
                        pendingLayers.add(layer);
                    }
                    layer.isReady();
                }
                
                // Below API 21, the layer gets the opposite turn: 90 maps to 270 and 270 maps to
                // 90.
                if( info.vRotateAngle==90 || info.vRotateAngle==270){
                    if (Build.VERSION.SDK_INT < 21) {
                        if(info.vRotateAngle==90){
                            layer.setRotate(270);
                        }else{
                            layer.setRotate(90);
                        }
                    }
                }
                return layer;
            }
        }
        LSOLog.e("addVideoLayer 返回null: ");
        return null;
    }

    /**
     * 添加一个MV资源的layer
     * 
     * @param colorVideoPath 颜色视频地址
     * @param maskVideoPath 遮罩视频地址
     * @param compressMask 当前未使用
     * @return MVLayer对象
     * 
     * @see MVLayer
     */

    public MVLayer addMVLayer(String colorVideoPath, String maskVideoPath, boolean compressMask) {
        // Any exception while building the MV asset or layer is printed, and null is returned.
        try {
            MVLayer layer = new MVLayer(new MaskedVideoAsset(colorVideoPath, maskVideoPath), padWidth, padHeight,updateMode);
            if (refreshLayerIndices()) {
                layer.prepare();
                addLayer(layer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.isReady();
            }
            return layer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加一个MV资源的layer;
     * 
     * @param colorVideoPath 颜色视频地址
     * @param maskVideoPath 遮罩视频地址
     * @return MVLayer对象
     * @see MVLayer
     */
    public MVLayer addMVLayer(String colorVideoPath, String maskVideoPath) {
        try {
            MVLayer layer = new MVLayer(new MaskedVideoAsset(colorVideoPath, maskVideoPath), padWidth, padHeight,updateMode);
            if (refreshLayerIndices()) {
                layer.prepare();
                addLayer(layer);
            } else {
                synchronized (pendingLayers) {
                    pendingLayers.add(layer);
                }
                layer.isReady();
            }
            return layer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
   
    
    /**
     * 工作在Gif Layer通道,可添加一个gif图片作为layer.支持GIF动画.
     * 
     * @param  gifPath 新建时指定的该GIF动画的地址.
     * @return GifLayer对象
     */
    public GifLayer addGifLayer(String gifPath){
        // GIF layers get no filter or update mode.
        GifLayer layer=new GifLayer(gifPath,this.padWidth,this.padHeight);
        if (refreshLayerIndices()) {
            layer.prepare();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }
    /**
     * 从资源id添加一个gif图层.
     * @param resId gif资源id
     * @return GifLayer对象
     */
    public GifLayer addGifLayer(int resId){
        GifLayer layer=new GifLayer(this.context,resId,this.padWidth,this.padHeight);
        if (refreshLayerIndices()) {
            layer.prepare();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }
    

    /**
     * 添加一个画板Layer
     * @return CanvasLayer对象
     */
   @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(this.padWidth,this.padHeight, null,updateMode);
        if (refreshLayerIndices()) {
            layer.prepare();
            addLayer(layer);
        } else {
            synchronized (pendingLayers) {
                pendingLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }
    
    /**
     * 删除某一个Layer
     * @param layer 要删除的图层
     */
   @Override
    public void removeLayer(Layer layer) {
        // The layer is marked deleted at once. Detaching and releasing wait for the draw thread. A
        // null layer is ignored.
        if (layer != null) {
            layer.markDeletedFromPad();
            synchronized (removedLayers) {
                removedLayers.add(layer);
            }
        }

    }

    /**
     * 删除所有Layer的相关说明,参照{@link #removeLayer(Layer)}
     */
    @Override
    public void removeAllLayer() {

        synchronized (removedLayers) {
            removeAllPending = true;
        }

    }

    public boolean isRunning() {
        return running;
    }

    private void applyPendingChanges() {

        // Removals run before additions within a pass. Queued layers are detached and released in
        // reverse order.
        synchronized (removedLayers) {
            if (removeAllPending) {
                clearLayers();
                removedLayers.clear();
                removeAllPending = false;
            }
            int size = removedLayers.size();
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    Layer layer = removedLayers.get(i);
                    detachLayer(layer);
                    layer.release();
                    removedLayers.remove(i);
                }
                removedLayers.clear();
            }

        }

        // Layers queued from other threads are prepared here, on the draw thread, in the order
        // they were added.
        synchronized (pendingLayers) {
            int size = pendingLayers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Layer layer = pendingLayers.get(i);
                    layer.prepare();
                    addLayer(layer);
                }
                pendingLayers.clear();
            }
        }
        // Moves are applied after additions, so they can target a layer queued in the same pass.
        // The order is position change, then back, then front.
        synchronized (this.layerLock) {
            if (pendingPosition != null) {
                moveLayer(pendingPosition);
                pendingPosition = null;
            }
           if(bringToBackLayer !=null){
               sendLayerToBack(bringToBackLayer);
               bringToBackLayer=null;
           }
           if(bringToFrontLayer !=null){
               bringLayerToFront2(bringToFrontLayer);
               bringToFrontLayer=null;
           }
        }
    }

    /**
     * Runs on the draw thread after the loop ends. It releases queued, removed and active layers,
     * each from the end of its list.
     */
    private void releaseLayers()
    {
        int size = pendingLayers.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                pendingLayers.get(i).release();
                pendingLayers.remove(i);

            }
            pendingLayers.clear();
        }
        size=removedLayers.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                removedLayers.get(i).release();
                removedLayers.remove(i);
            }
            removedLayers.clear();
        }
        size=layers.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                layers.get(i).release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * A record pause or a refresh pause each stop drawing and encoding.
     */
    private boolean shouldWait() {
        return isRecordPaused() || isRefreshPaused();
    }
    @Override
    protected final void onDraw() {
        // Wraps each layer's draw in its transform enable and disable calls, in list order from
        // the bottom layer up.
        for (final Layer layer : layers) {
            layer.enableTransform();
            layer.drawContent();
            layer.disableTransform();
        }
    }

    private void drawFrame() {

        if (isRecordPaused() == false)
        {
            for (final Layer layer : layers) {
                // Every layer is given the same frame time before the progress listeners are told.
                layer.setCurrentTimeUs(presentationTimeUs);
            }
            notifyThreadProgress(presentationTimeUs);
            notifyProgress(presentationTimeUs);

            // If this check fails, stop code 1204 is sent and the frame is neither drawn nor
            // encoded.
            boolean layerValid= LayerShader.isLayerValid(0, 0, 0, 0, 6);
            if(!layerValid){
                notifyStopped(1204);
                return;
            }
            // Layers apply animations and draw in list order, so later layers are drawn over
            // earlier ones.
            synchronized (this) {
                if (encoder != null) {
                    for (Layer layer : layers) {
                        layer.applyAnimations();
                        layer.drawContent();
                    }
                }
            }

            LayerShader.flushLayers();

            // The time is captured once, so the encoder and the out-frame callback get the same
            // pts for this frame.
            final long pts = this.presentationTimeUs;
            if (encoder != null) {
                encoder.encodeFrame(pts);
            }
            renderOutFrame(pts);

        } else {
            LSOLog.e("all frames is not available. or check pts is error.");
        }
    }
}
