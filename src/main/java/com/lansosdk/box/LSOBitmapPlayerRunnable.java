/*
 * Shows one bitmap as an editable layer on a screen surface, using a dedicated OpenGL render
 * thread, with optional overlay bitmap layers, a replaceable background image with blur or filter,
 * and single-frame capture. setup() starts the thread and blocks until initialisation ends. The
 * thread builds the EGL context and the segment layer, sets state 603, then idles until
 * startPreview() moves it to 604 and previewLoop() begins paced drawing. Other threads only set
 * atomic flags or pending fields (surface switch, background asset, picture request, pause, stop),
 * and the render thread applies them between frames. cancel() sets the stop flag and joins the
 * render thread from a helper thread, and the finally block of run() frees every GL resource and
 * returns the state to 601.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LSOBitmapPlayerRunnable extends LSOEditPlayerFeedback implements Runnable {
    /**
     * Monitor shared by setup() (waitForStart), the end of run(), and waitForFrame() from pause
     * handling and the cancel helper.
     */
    private final Object lock = new Object();  // guards frameReady
    private volatile boolean frameReady = false;
    /**
     * Moves 601 to 602 in setup(), 602 to 603 at the end of thread init, 603 to 604 in
     * startPreview(), and back to 601 in the finally block of run(), which also releases a setup()
     * caller blocked in waitForStart() if init throws.
     */
    private AtomicInteger state2 = new AtomicInteger(601);// 线程运行的状态: 601 空闲, 602 初始化中, 603 初始化完成, 604 预览中
    private AtomicBoolean stopRequested = new AtomicBoolean(false); // 是否请求停止. 其他线程修改

    private EglCore eglCore;               /** EGL (OpenGL ES) setup */
    private EglWindowSurface windowSurface; /** 用来显示的 surface */

    private Context context;
    private LayerGroup layerManager;

    private int surfaceWidth;          /** surface 宽度 */
    private int surfaceHeight;         /** surface 高度 */
    private SurfaceTexture surfaceTexture;

    private Bitmap bitmap;
    private boolean recycleBitmap = false;
    private int compWidth;    /** 合成的宽度 */
    private int compHeight;   /** 合成的高度 */
    private BitmapTextureLayer segmentLayer;   /**分割后的整体layer*/
    private LSOLayer backgroundLayer; /** 背景layer*/
    private int backgroundBlurPercent=0; /** 背景的高斯模糊度*/
    private  LanSongGaussianBlurFilter backgroundBlurFilter;
    private  LanSongFilter  backgroundFilter;
/**
 * Used as an open-ended duration so the bitmap layers never reach their end time.
 */
private final long maxDurationUs= Long.MAX_VALUE;

    private PlaybackClock frameTimer;  /** 帧率控制器. */
    private long lastFrameTimeUs=0;
    /**
     * previewLoop draws a frame only after this many microseconds have passed on frameTimer, so
     * 40000 limits preview to about 25 frames per second.
     */
    private long frameIntervalUs=40000; // 25fps  1/25=40000us; 28fps  1/28=35714us; 29.97fps  1/29.97=33367us;30fps   1/30*1000us= 33333us; 50fps  1/50=20000us;
    
    private FrameBuffer3 pictureRenderer = null;
    private PixelReader pictureReader = null;
    private AtomicBoolean takePictureRequested = new AtomicBoolean(false);

    public LSOBitmapPlayerRunnable(Context context, Bitmap bitmap, boolean recycleWhenEnd) {
        this.context = context;
        this.bitmap = bitmap;
        this.recycleBitmap =recycleWhenEnd;
        setDurationUs(maxDurationUs);
        frameTimer = new PlaybackClock();
        layerManager = new LayerGroup(false);

        // pendingThread is static, so this waits up to one second for the cancel helper of a
        // previous instance to finish joining its render thread before this instance uses shared
        // GL helpers.
        Thread prevThread=pendingThread;
        if(prevThread!=null){ //等待上一个实例的取消线程结束.
            try {
                prevThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pendingThread=null;
        }
        compWidth = bitmap.getWidth();
        compHeight = bitmap.getHeight();

        // 2088960 is 1920 x 1088 pixels; larger bitmaps get a smaller composition that fits a
        // 1920x1088 box when wider than tall, or a 1088x1920 box otherwise (square bitmaps use the
        // portrait box).
        if((compWidth*compHeight)>(2088960)){
            Vector2 newVec;
            if(compWidth>compHeight){
                newVec  =TimeUtil.fitSize(compWidth, compHeight, 1920, 1088);
            }else{
                newVec  =TimeUtil.fitSize(compWidth, compHeight, 1088, 1920);
            }
            compWidth=(int)newVec.x;
            compHeight=(int)newVec.y;
        }
    }

    /** 设置渲染表面(要求此函数必须要在线程运行前调用) */
    public void setSurface(SurfaceTexture surfaceTexture,int viewWidth, int viewHeight) {
        this.surfaceTexture = surfaceTexture;
        surfaceWidth = viewWidth;
        surfaceHeight = viewHeight;
    }
    /**
     * 用来适配surface的宽高
     */
    private AtomicBoolean adjustSurface=new AtomicBoolean(false);
    /**
     * Has effect only while previewing (state 604); while the flag is true previewLoop clears the
     * screen each frame but skips drawing the layers.
     */
    public void setAdjustSurface(boolean resetSurface){
        if(state2.get()==604){
            adjustSurface.set(resetSurface);
        }
    }
    private AtomicBoolean surfaceSwitchPending=new AtomicBoolean(false); //是否等待切换view的标记.

    private SurfaceTexture pendingSurfaceTexture;
    private int pendingCompWidth;
    private int pendingCompHeight;
    private int pendingSurfaceWidth;
    private int pendingSurfaceHeight;

    /**
     * 要求surface大小改变后重新更新布局, 把变动写的要求写到队列中.
     *
     * @param width
     * @param height
     * @param surface
     */
    public void switchCompSurface(int width, int height, SurfaceTexture surface,int viewWidth,int viewHeight){
        // A request is recorded only when no earlier switch is still pending, the surface is
        // non-null, the state is 604 and all four sizes are positive; the render thread applies it
        // at the start of its next frame.
        if(!surfaceSwitchPending.get() && surface !=null &&
                (state2.get()==604) &&
                (width>0) && (height>0) && (viewWidth>0) &&(viewHeight>0)){
            if((width==this.compWidth) && (height==this.compHeight) &&
                    (viewWidth==surfaceWidth) && (viewHeight==surfaceHeight) &&
                    (surface ==this.surfaceTexture)){
                LSOLog.d("all value is same  switchCompSurface method not work ");
                return;
            }else{
                this.pendingSurfaceTexture=surface;
                pendingCompWidth=width;
                pendingCompHeight=height;
                pendingSurfaceWidth=viewWidth;
                pendingSurfaceHeight=viewHeight;
                // Stops layer drawing until the render thread has applied the new sizes, and
                // previewLoop clears this flag together with surfaceSwitchPending.
                adjustSurface.set(true);
                surfaceSwitchPending.set(true);
                LSOLog.d("switchCompSurface work . newSurface == this.surface is: "+(surface ==this.surfaceTexture));

            }
        }
        else{
            if(state2.get()==604){
                LSOLog.e(" XXX switchCompSurface error. comp size :"+width+" x "+height+" surface:"+viewWidth+" x "+viewHeight);
            }
        }
    }

    /** 添加切割过程中,分割后的画面图层; */
    public LSOLayer addSegmentLayer(){
        LSOLayer ret=null;

        try {
            // The layer is always created, but it is sized and queued into layerManager only once
            // preview has started (isRunning); before that it is returned without being queued,
            // and any exception makes the method return null.
            BitmapImageLayer  imgLayer =new BitmapImageLayer(new BitmapAsset(bitmap,false), 8, context);

            if(isRunning()){
                imgLayer.setCompAndViewSize(compWidth ,compHeight,surfaceWidth, surfaceHeight);
                imgLayer.shiftStartTime(0);
                imgLayer.setSourceEndTimeUs(maxDurationUs);
                imgLayer.setDisplayDurationUs(maxDurationUs);
                layerManager.addPendingLayer(imgLayer);
                imgLayer.canProcessOnGpu();
            }
            ret=imgLayer;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /** 获取当前点击位置的图层 */
    public LSOLayer getTouchPointLayer(float x,float y){
        return  layerManager.findLayerAt(x, y);
    }

    /** 获取切割后的图层, */
    public LSOLayer getSegmentLayer() {
        return segmentLayer;
    }

    private AtomicBoolean backgroundLoading=new AtomicBoolean(false);
    private List<LSOAsset> backgroundAssets=null;
    private Object backgroundLock=new Object();
    /**
     * 给编辑器添加一个背景图片
     * @param  assetBitmap 待添加的Asset
     */
    public void setBackGroundPath(LSOAsset assetBitmap,OnAddAssetProgressListener listener){

        // Only one background request may be pending; a second call before the render thread
        // consumes the first is rejected and the listener is told the add failed with a null
        // result.
        if(backgroundLoading.get()){
            if(listener!=null){
                listener.onAddAssetCompleted(null, false);
            }
            LSOLog.e("addConcatLayerListAsync error. loading busy...");
            return ;
        }
        setOnAddVideoProgressListener(listener);
        // The list and the loading flag are set together under backgroundLock so applyBackground()
        // on the render thread never sees one without the other.
        synchronized (backgroundLock){
            backgroundAssets=new ArrayList<>();
            backgroundAssets.add(assetBitmap);
            backgroundLoading.set(true);
        }
    }
    /**
     * 添加一个图片layer到叠加
     * @param asset
     * @return
     */
    public LSOLayer addBitmapLayer(LSOAsset asset) {
        // Null or non-bitmap assets return null without adding anything; valid layers are queued
        // as pending and picked up by the render thread.
        if(asset!=null && asset.isBitmap()){
            BitmapImageLayer imgLayer =new BitmapImageLayer(asset.bitmapAsset, 3, context);
            imgLayer.setCompAndViewSize(compWidth, compHeight,surfaceWidth, surfaceHeight);
            imgLayer.setStartTimeOfComp(0);
            imgLayer.setDisplayDurationUs(maxDurationUs);
                    layerManager.addPendingLayer(imgLayer);
            imgLayer.setSourceEndTimeUs(maxDurationUs);
            imgLayer.canProcessOnGpu();
            return imgLayer;
        }else{
            LSOLog.w("addBitmapLayer error byteBuffer is null");
            return null;
        }
    }
    /**
     * 把一个图层从叠加图层中移除.
     */
    public void removeLayerAsync(LSOLayer layer) {
        if(layerManager!=null){
            layerManager.removeLayer(layer);
        }
    }


    /**
     * 获取所有的叠加层图层
     * @return
     */
    public List<LSOLayer> getAllOverLayLayers() {
        if(layerManager!=null){
            return layerManager.copyLayers();
        }else{
            return null;
        }
    }

    /** 设置运行函数
     * set() 并不限制任意线程调用,会有一个状态同步来控制.
     *  1 只能运行一次.不能多次运行, 用完后通过release销毁.
     */
    public boolean setup(){
        // Only the first call from the idle state starts the render thread; the caller blocks in
        // waitForStart() until init leaves state 602, then gets true only if init reached 603,
        // while later calls return true once any state above 601 is set.
        if(state2.get()==601){
            state2.set(602);
            glThread=new Thread(this);
            glThread.start();
            waitForStart(); //当前线程在这里等待.
            if(state2.get()==603){
                return true;
            }else{
                return false;
            }
        }
        else if(state2.get()>601){ // 说明已经运行过了.
            return true;
        }else{
            return false;
        }
    }
   public void startPreview(boolean isUseExtAudio){
        // Without a surface there is nothing to preview, so error 1205 is reported and the state
        // stays at 603.
        if (surfaceTexture == null) {
            deliverError(1205);
            return;
        }
        // Moving to 604 ends the idle loop in run() and lets previewLoop() start.
        if(state2.get()==603 ){
            state2.set(604);
        }else{
            LSOLog.w("call start preview . nothing to do . is playing is true");
        }
    }


    @Override
    public  void run() {
        try {
            TimeUtil.logRunning(getClass().getName());
            
            eglCore =new EglCore(1);
            if (surfaceTexture != null) {
                // When editing is not enabled the thread reports it, wakes the blocked setup()
                // caller and exits; the finally block resets the state to 601, so setup() returns
                // false.
                if(!TimeUtil.isEditEnabled()){
                    TimeUtil.reportVideoAuthFailed();
                    notifyWaiters();
                    return ;
                }
                windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                if(!windowSurface.isValid()){
                    if(eglCore!=null){
                        eglCore.release();
                        eglCore=null;
                    }
                    LSOLog.e(getClass().getName()+" build window surface error.");
                    throw new Exception(getClass().getName()+" build window surface error.");
                }
            }

            windowSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtils.clearColor(backgroundRed,backgroundGreen ,backgroundBlue, backgroundAlpha);// 设置清屏颜色，预览可以看到的
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);// clearColor设置屏幕颜色
            LayerShader.init();

            // The segment layer is built here on the render thread because it needs the current
            // EGL context; it is added directly instead of as a pending layer.
            segmentLayer =new BitmapTextureLayer(context,bitmap) ;
            segmentLayer.setCompAndViewSize(compWidth, compHeight,surfaceWidth, surfaceHeight);
            segmentLayer.shiftStartTime(0);
            segmentLayer.setSourceEndTimeUs(maxDurationUs);
            segmentLayer.setDisplayDurationUs(maxDurationUs);
            segmentLayer.initTransform();

            layerManager.addLayer(segmentLayer);
            // Setting 603 before notifying makes waitForStart() in setup() see the finished state
            // and return true.
            state2.set(603);
            notifyWaiters();
            //等待startPreview()后进入预览循环.
           while (state2.get()==603 && !stopRequested.get()){
                layerManager.renderLayersSafe(eglCore);
                applyBackground();
                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed,backgroundGreen ,backgroundBlue, backgroundAlpha);// 设置清屏颜色，预览可以看到的
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);// clearColor设置屏幕颜色
                TimeUtil.sleepMillis(10);
            }
            TimeUtil.sleepMillis(5);
           if(!stopRequested.get()) {
               layerManager.renderLayersSafe(eglCore);
           }
			   // Runs until stopRequested is set, either by cancel() or by a failed layer check
			   // inside the loop.
			   previewLoop();
            TimeUtil.logCompleted(getClass().getName());
            // Signals waitForFrame() in the cancel helper that the loop has finished, letting it
            // go on to join this thread.
            synchronized (lock) {
                frameReady = true;
                lock.notify();
            }
        } catch (Exception e) {
             LSOLog.e(getClass().getName()+" run is error!!!", e);
        } finally {
            SourcePool.getInstance().clear();
            state2.set(601);
            // Clearing the stop flag together with the idle state leaves the object in its idle
            // state, whether run() ends normally or after an exception.
            stopRequested.set(false);
            state2.set(601);
            LayerShader.shutdown();
            if(backgroundLayer!=null){
                backgroundLayer.releaseResources();
                backgroundLayer=null;
            }
            layerManager.clearAllLayers();
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // The bitmap is recycled only if the constructor was told to recycle it at the end,
            // and only once, since the flag and reference are cleared.
            if(recycleBitmap &&(bitmap!=null) && !bitmap.isRecycled()){
                bitmap.recycle();
                bitmap=null;
                recycleBitmap=false;
            }
            state2.set(601);

            TimeUtil.sleepMillis(10);
        }
    }

	 /**
	  * Runs on the render thread under backgroundLock; it consumes the pending request from
	  * setBackGroundPath(), builds a crop-fill layer that replaces and releases the old
	  * background, and drops the blur and filter references because they belonged to the old
	  * layer.
	  */
	 private void applyBackground()throws Exception{
	        synchronized (backgroundLock){
	            List<LSOLayer> layers=null;
	            if(backgroundLoading.get()){
	                layers= new ArrayList<>();
	                if((backgroundAssets==null) || (backgroundAssets.size()<=0)){
	                    return ;
	                }
	                LSOAsset asset=backgroundAssets.get(0);
	                if(asset.bitmapAsset!=null) {
	                    BitmapImageLayer imageLayer = new BitmapImageLayer(asset.bitmapAsset,2, context);
	                    imageLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
	                    imageLayer.initTransform();
	                    notifyAddAssetProgress(100, 1, 1);
	                    imageLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
	                    imageLayer.setDisplayDurationUs(maxDurationUs);
	                    layers.add(imageLayer);
	                    if(backgroundLayer!=null){ // 先销毁旧的.
	                        backgroundLayer.releaseResources();
	                        backgroundLayer=null;
	                    }
	                    backgroundBlurFilter=null;
	                    backgroundFilter=null;
	                    backgroundLayer=imageLayer;
	                }
	                // The request is cleared and the loading flag reset even when the asset had no
	                // bitmap, so a new setBackGroundPath() call is accepted afterwards.
	                backgroundAssets.clear();
	                backgroundAssets=null;
	                backgroundLoading.set(false);
	                notifyLayersChanged(layers);
	            }
	        }
	    }
    /** 设置背景的模糊度，注意本函数只能单独使用，不能跟addFilter滤镜一起使用。*/
    public void setBackGroundBlurPercent(int percent) {
        // Blur and filter are mutually exclusive on the background: any plain filter is removed
        // first, 0 removes the blur, and other values create the blur filter once and then only
        // update its factor.
        if(backgroundLayer !=null){
            if(backgroundFilter!=null){
                backgroundLayer.removeFilter(backgroundFilter);
                backgroundFilter=null;
            }
            if(percent==0){
                if(backgroundBlurFilter!=null)
                {
                    backgroundLayer.removeFilter(backgroundBlurFilter);
                    backgroundBlurFilter=null;
                }
            }else{
                if(backgroundBlurFilter==null){
                    backgroundBlurFilter=new LanSongGaussianBlurFilter();
                    backgroundLayer.setFilter(backgroundBlurFilter);
                }
                backgroundBlurFilter.setBlurFactor(percent);
            }
        }else{
            LSOLog.e("setBackGroundBlurPercent error. back ground  is null. please add backGround first...");
        }
        // The value is stored even when there is no background yet, so getBackGroundBlurPercent()
        // returns the last requested value.
        backgroundBlurPercent=percent;
    }
    public int getBackGroundBlurPercent(){
        return backgroundBlurPercent;
    }
    /**
     * 背景的滤镜,设置新滤镜时会移除旧滤镜和模糊.
     * 当设置null时候,代表不使用滤镜.
     */
    public void setBackGroundFilter(LanSongFilter filter) {

        // Both the blur and any earlier filter are removed before the new one is added, so at most
        // one filter stays on the background; passing null leaves it unfiltered.
        if(backgroundLayer !=null){
            if(backgroundBlurFilter!=null){
                backgroundLayer.removeFilter(backgroundBlurFilter);
                backgroundBlurFilter=null;
            }

            if(backgroundFilter!=null){
                backgroundLayer.removeFilter(backgroundFilter);
                backgroundFilter=null;
            }
            if(filter!=null){
                backgroundLayer.addFilter(filter);
            }
            backgroundFilter=filter;
        }else{
            LSOLog.e("setBackGroundBlurPercent error. back ground  is null. please add backGround first...");
        }
    }
    /**
     * 获取背景的滤镜.
     * @return
     */
    public LanSongFilter getBackGroundFilter(){
        return backgroundFilter;
    }

	  private boolean previewLoop() throws Exception {
        // Each loop pass first applies pending layers and background requests, even while paused,
        // and then, unless paused, applies any surface switch and draws at most one paced frame.
        layerManager.updateLayersViewport(false, compWidth, compHeight); //由于处于preview状态,去设置一下viewport信息.
        frameTimer.start();
        frameTimer.setDurationUs(maxDurationUs);
        windowSurface.makeCurrent();
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtils.clearColor(backgroundRed,backgroundGreen ,backgroundBlue, backgroundAlpha);// 设置清屏颜色，预览可以看到的
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);// clearColor设置屏幕颜色

		while (!stopRequested.get()) {
            layerManager.renderLayersSafe(eglCore);
            applyBackground();
            if(paused.get()){
                TimeUtil.sleepMillis(5);
                continue;
            }
            if(windowSurface==null){
                // Rebuilds the window surface if it has been released; a failed build releases the
                // EGL context and ends the thread through the exception.
                if(surfaceTexture!=null){
                    windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);
                    if(!windowSurface.isValid()){
                        if(eglCore!=null){
                            eglCore.release();
                            eglCore=null;
                        }
                        LSOLog.e(getClass().getName()+" build window surface error.");
                        throw new Exception(getClass().getName()+" build window surface error.");
                    }
                }
            }
            if(surfaceSwitchPending.get()){
                if((pendingSurfaceTexture!=null) && (pendingSurfaceHeight>0)  && (pendingSurfaceWidth>0) ){
                    // A new EGL window surface is created only when the texture object really
                    // changed; a switch with the same texture only updates the composition and
                    // view sizes.
                    if(pendingSurfaceTexture!=surfaceTexture){
                        if(windowSurface!=null){
                            windowSurface.release();
                            windowSurface=null;
                        }
                        surfaceTexture =pendingSurfaceTexture;
                        windowSurface=  new EglWindowSurface(eglCore,new Surface(pendingSurfaceTexture),false);
                        if(!windowSurface.isValid()){
                            if(eglCore!=null){
                                eglCore.release();
                                eglCore=null;
                            }
                            LSOLog.e(getClass().getName()+" build window surface error.");
                            throw new Exception(getClass().getName()+" build window surface error.");
                        }
                    }
                    compWidth=pendingCompWidth;
                    compHeight=pendingCompHeight;
                    surfaceWidth=pendingSurfaceWidth;
                    surfaceHeight=pendingSurfaceHeight;
                    windowSurface.makeCurrent();
                    GlViewport.set(surfaceWidth, surfaceHeight);
                    GlUtils.clearColor(backgroundRed,backgroundGreen ,backgroundBlue, backgroundAlpha);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
                    // Every layer gets the new sizes while layerManager is locked, so no layer is
                    // added or removed during the update.
                    synchronized (layerManager){
                        for(LSOLayer anyLayer : layerManager.getLayers()){
                            anyLayer.setViewSizeOnly(compWidth ,compHeight,surfaceWidth, surfaceHeight);
                        }
                    }
                    surfaceSwitchPending.set(false);
                    adjustSurface.set(false);
                }
            }
            boolean updateDisplay=false;   //1需要刷新= true.
            if(frameTimer!=null){
                    long videohurryTime=frameTimer.getCurrentTimeUs();
                    // A frame is drawn on the first pass (clock at 0) or when the clock passes the
                    // last frame time plus frameIntervalUs; with the last frame at 80000 us and an
                    // interval of 40000 us, the next draw happens once the clock exceeds 120000
                    // us, and otherwise the loop sleeps 2 ms.
                    if(videohurryTime==0 || videohurryTime>(lastFrameTimeUs +frameIntervalUs)){
                        lastFrameTimeUs =frameTimer.getCurrentTimeUs();
                        updateDisplay=true;
                    }
            }
            
            if(updateDisplay) {
            	long timeUs =lastFrameTimeUs;
            	
                GlUtils.clearColor(backgroundRed,backgroundGreen, backgroundBlue, backgroundAlpha);
                // If the layer check fails, error 1204 is reported and the stop flag is set; the
                // continue then leaves the loop at its next condition check.
                if(!LayerShader.isLayerValid(0.0f,0.0f,0.0f,0.0f,7)){
                    notifyError(1204);
                    stopRequested.set(true);
                    continue;
                }
                GlUtils.clearColor(0.0f,0.0f,0.0f,0.0f);
                if(backgroundLayer!=null){
                    backgroundLayer.onTimeChanged(timeUs);
                }
                layerManager.updateLayersTime(timeUs);
                if(backgroundLayer!=null && backgroundLayer.checkDisplayState()){
                    backgroundLayer.applyTransform();
                }
                layerManager.refreshLayers();
                windowSurface.makeCurrent();
                GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtils.clearColor(backgroundRed,backgroundGreen ,backgroundBlue, backgroundAlpha);// 设置清屏颜色，预览可以看到的
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);// clearColor设置屏幕颜色
                if(!adjustSurface.get()){ // 没有在适配surface时才绘制图层
                    if(backgroundLayer!=null){
                        backgroundLayer.refreshTexture();
                    }
                    layerManager.processLayers();
                }
                LayerShader.flushLayers();
                // The presentation time is given in nanoseconds, hence the microsecond timestamp
                // times 1000.
                windowSurface.setPresentationTime(timeUs *1000L);
                windowSurface.swapBuffers();

                // Capture renders the same layers again into an offscreen framebuffer whose sides
                // come from TimeUtil.alignTo16 applied to the composition size, reads the pixels
                // back and passes them to sendFrame().
                if(takePictureRequested.get()){
                        int width16=TimeUtil.alignTo16(compWidth);
                        int height16=TimeUtil.alignTo16(compHeight);
                        if(pictureRenderer==null){
                            pictureRenderer = new FrameBuffer3(width16, height16);
                        }
                        pictureRenderer.bind();
                        if(LayerShader.isLayerValid(0.0f,0.0f,0.0f,0.0f,7)){
                            if(backgroundLayer!=null){
                                backgroundLayer.stopTouchMove();
                                backgroundLayer.refreshTexture();
                                backgroundLayer.endTouchMove();
                            }
                            layerManager.resetLayers();
                            LayerShader.flushLayers();
                            if(pictureReader==null){
                                pictureReader=new PixelReader(width16,height16);
                                LSOLog.d("take picture out  size is :"+width16+" x "+height16);
                            }
                            pictureReader.mapBuffer();
                            ByteBuffer bytes=pictureReader.mapBuffer();
                            // Only a successful read clears the request and frees the framebuffer;
                            // if no bytes come back the request stays set and the framebuffer is
                            // kept for the next frame.
                            if(bytes!=null) {
                                this.sendFrame(width16, height16, bytes);
                                pictureReader=null;
                                takePictureRequested.set(false);
                            }
                            pictureRenderer.unbind();
                            if(!takePictureRequested.get()){
                                pictureRenderer.release();
                                pictureRenderer=null;
                            }
                        }
                }
                
            }else{
            	TimeUtil.sleepMillis(2);
            }
            
        }
        LSOLog.d(getClass().getName()+" exit preview mode...");
      
        return true;
    }


    /**
     * 拍照出一帧画面，
     * @param listener
     */
    public void takePictureAsync(OnTakePictureListener listener) {
        // While a capture is pending, new calls are ignored and the listener stays the one
        // registered first.
        if(!takePictureRequested.get()) {
            setOnTakePictureListener(listener);
            takePictureRequested.set(true);
        }
        
    }
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Sets the pause flag, then waits at most five 20 ms waits for frameReady; that flag is set
     * only when run() finishes its preview, so this normally returns after about 100 ms.
     */
    public void onActivityPaused(boolean isPause) {

        paused.set(isPause);
        waitForFrame();
  
    }
    public void cancel() {
        // Any state from 602 upward counts as started; the stop flag is read by the render loops,
        // and the join runs on a helper thread so the caller does not block.
        if(state2.get() >=602){
            //1 设置忽略标记.
            stopRequested.set(true);
            
            // Stored in the static field so the next constructor can wait for this helper before
            // starting a new instance.
            pendingThread = new Thread(new CancelTask2(this));
            pendingThread.start();
        }
    }
    static Thread pendingThread=null;
    private volatile Thread glThread=null;



    /**
     * 代表运行已经OK.
     * @return
     */
    public boolean isRunning() {
        // True only in state 604, after startPreview(); initialisation alone (603) is not counted.
        if(state2.get()> 603){ // 从initok之后算.
            return true;
        }
        return false;
    }
    

    /**
     * Waits for the player to start.
     * <p>
     * Called from the non-player thread.
     */
    private void waitForStart() {
        synchronized (lock) {
            // Timed 200 ms waits re-check the state, so a notify sent before this thread reached
            // wait() cannot leave setup() blocked forever.
            while (state2.get() == 602) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) {
                    // discard
                }
            }
        }

    }
    private void notifyWaiters(){
        synchronized (lock) {
            lock.notify();
        }
    }
    final void waitForFrame() {
        // Clears the flag first so only a signal sent after this call counts; the wait gives up
        // after five completed 20 ms waits, and interrupted waits do not count toward the five.
        frameReady = false;
        synchronized (lock){
            int count=0;
            while (!frameReady ){
                if(count>=5){
                    break;
                }
                try {
                    lock.wait(20);
                    count++;
                } catch (InterruptedException ie) {
                    // discard
                }
            }
        }
        frameReady=false;
    }
    @Override
    public void release() {
        // Release is asynchronous: it returns before the render thread has finished and freed its
        // resources.
        cancel();
    }

    private static final class CancelTask2 implements Runnable {
        private final LSOBitmapPlayerRunnable owner;

        CancelTask2(LSOBitmapPlayerRunnable owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Waits briefly for the end-of-preview signal, then joins the render thread without a
            // timeout, and clears the static reference so later constructors skip their wait.
            owner.waitForFrame();
            Thread t = owner.glThread;
            if (t != null) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            pendingThread = null;
        }
    }
}
