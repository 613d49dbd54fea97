/*
 * Abstract base for one layer of a GPU compositing pipeline. It holds a source's size, timing,
 * view position, scale and rotation, and turns each frame's source texture into a container-sized
 * output. Subclasses call setOriginalSource and setCompAndViewSize first. On the render thread,
 * initTransform records the GL thread. Per frame, checkDisplayState decides visibility and merges
 * staged filters and mosaic rects, updateRenderState builds or frees background, green-matting and
 * mask renderers, applyTransform runs queued tasks, the filter chain and the transform, and
 * refreshTexture draws the result. Public setters mostly stage work under effectLock, maskLock,
 * backgroundLock or atomic flags for those per-frame methods; releaseResources frees every GPU
 * object.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;
import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for concrete layers. Hooks such as onPrepare, onTimeChanged, canProcessOnGpu,
 * needsRefresh and getSourcePathInternal return neutral defaults here. Several public queries
 * (speed, thumbnails, audio volume) only log and return a default in this class.
 */
public abstract class LSOLayer extends ReverseEventDispatcher implements ILayerInterface{

    
    protected Context context;
    protected String tag="";
    
    //layer类型
    private int layerType;  
    
    /**************基础操作部分******************/
    /**
     * 图层的路径;
     */
    protected String originalPath=null;
     
    /**
     * Current pixel size of the source, changed by setOriginalSource and setAssetSize. It sizes
     * every filter stage except the base, mask and texture-listener stages, and it is the input
     * size of a new LayerTransform.
     */
    protected int assetWidth,assetHeight;
    /**
     * Raised when the asset size changes after it was already known. applyTransform then rebuilds
     * the transform on the render thread and clears the flag.
     */
    private AtomicBoolean sizeDirty=new AtomicBoolean(false);//内部标记使用
    
    /**
     * View size is the preview surface; positionX/Y and layerWidth/Height are measured in it.
     * Container size is the composition output. Their ratio converts between the two spaces, e.g.
     * view 540x960 and container 1080x1920 give a factor of 2.
     */
    protected int viewWidth,viewHeight;
    protected int containerWidth,containerHeight;
    /**
     * Upper bound for currentTimeUs in checkDisplayState, and the end point used for the duration
     * of a looping layer.
     */
    protected long sourceEndTimeUs;
    

    
    /**
     * Holds only 0 (shown) or 4 (hidden), because setVisibility maps every other value to 0.
     */
    private AtomicInteger visibilityState=new AtomicInteger(0);  //默认是显示的.
    
    /**
     * 渲染播放时,当前播放的时间戳, 
     */
    protected long currentTimeUs=0;    
    protected long lastRenderTimeUs=0;
    
    /**
     * Captured from the first setOriginalSource call that supplies a size, and kept once both
     * values are non-zero. The base filters, the mask, the texture listener and
     * setScaleToCompPercent size their work from it.
     */
    protected int originalWidth=0,originalHeight=0;

    private Object userObject=null;
    /**
     * Created by the first setCompAndViewSize or setViewSizeOnly call. Until then, most
     * transform-related setters do nothing. It is rebuilt in applyTransform when sizeDirty is set,
     * and released by releaseResources.
     */
    private LayerTransform transformIO;
    
    /**************图层基本变换部分******************/
    //保存缩放后的尺寸和角度, 其中 width/height保存的只是缩放后的值, 不包括角度.
    protected float layerWidth, layerHeight;
    /**
     * Keeps the angle exactly as the caller gave it, such as -90. Only the copy sent to the
     * transform is normalised into 0..360.
     */
    protected float rotation;
    /**
     * Center of the layer in view coordinates, with y growing downwards. The transform receives y
     * flipped as viewHeight - y.
     */
    private float positionX,positionY;
    
    /**
     * Filled by setScaleType. resetScaleSize falls back to the asset size when it is still zero.
     */
    private float defaultWidth,defaultHeight;   //用来记录图层最开始的比例显示的宽和高.
    
    /**
     * 图层, 在最终合成时开始的位置和持续的时间
     */
    private long startTimeOfComp=0;    
    /**
     * Always the clamped value from clampTransitionDuration. The transition takes up the last
     * transitionDurationUs of the layer's display time.
     */
    protected long transitionDurationUs=0;
    protected long displayDurationUs;  //图层显示的时间,单位us
    protected long originalDurationUs;  //原视频/音频的时长
    /**
     * Set equal to the source duration in setOriginalSource.
     */
    protected long thumbnailDurationUs;  
    
    /**
     * Stays zero until setNextLayerDurationUs is called, and setTransitionMaskPath refuses to work
     * while it is below 1.
     */
    private long nextLayerDurationUs; //下一个图层的时间, 用来限制转场的时长.
    
    /**
     * For concat layers, index 0 drops the lower time bound in checkDisplayState. Every later
     * concat layer only appears strictly after its start.
     */
    protected int layerIndex=0;
    
    
    /************视频图层处理部分*******************/
    protected long cutEndTimeUs=0;  //裁剪的终点时间.
    protected long cutStartTimeUs=0; //裁剪的起始时间戳
  
    /**
     * Stored and returned as given; nothing in this class applies it.
     */
    private LSORect cropRect;
   
    /**
     * Draws the final texture at container size. It is created in the constructor and recreated by
     * refreshTexture whenever the container size no longer matches.
     */
    protected ViewportRenderer textureIO = null;
    private AtomicBoolean selectedFlag = new AtomicBoolean(false);
    private AtomicBoolean touchEnabled=new AtomicBoolean(true);//默认是可以接触的,当为false时候是不可以的
    private AtomicBoolean touchingFlag = new AtomicBoolean(false);
    
    /**
     * -1 means no texture. updateRenderState stores the raw source texture here, then
     * applyAllFilters and the transform replace it with their outputs in turn.
     */
    protected int textureId = -1;
    
    /**
     * Makes initTransform run once. releaseResources clears it so a later initialisation can run
     * again.
     */
    private AtomicBoolean transformStarted = new AtomicBoolean(false);
    /**
     * Optional GPU hook called inside applyAllFilters. A returned id of -1, or an exception, keeps
     * the texture it was given.
     */
    private OnLayerTextureOutListener textureOutListener;
    private boolean dirtyFlag=false;
    
    
    

    /**
     * Notified through notifyDurationChanged, and only for layer types 1 and 2.
     */
    private LayerEventListener startTimeListener = null;
    /**
     * Receives start and end times from playEffect, playAnimation and playTransition.
     */
    private EdgeHandler effectPlayer = null;
    /**
     * When true, refreshTexture draws nothing unless forceRenderFlag is set.
     */
    private boolean visibilityOnlyExport=false;
    
    
    /**
     * While set, getDisplayDurationUs measures up to sourceEndTimeUs and non-concat layers ignore
     * their end time in checkDisplayState. setDisplayDurationUs and setCutDurationUs clear it.
     */
    private AtomicBoolean loopingFlag=new AtomicBoolean(false);
    /**
     * Remembers whether the last visibility check showed the layer. Framebuffers are then released
     * once, on the frame the layer turns hidden, instead of on every hidden frame.
     */
    private AtomicBoolean displayedFlag=new AtomicBoolean(false);
  
        
    
    /****此变量用来支持预览时的手势.****/
    protected float touchRotateAngle = 0.0f;

    /****图层的镜像处理****/
    private boolean mirrorX,mirrorY;
    
    /**
     * Last preset passed to setPosition(LSOLayerPosition). Any later direct setPosition(x, y)
     * resets it to NONE.
     */
    protected LSOLayerPosition layerPosition=LSOLayerPosition.NONE;
    /**
     * Set by the preset overload just before it calls setPosition(x, y), so that call keeps
     * layerPosition; the call then clears the flag again.
     */
    private boolean positionPreset=false;
       
    /****************滤镜部分**********************/
    private float opacityPercent=1.0f;       
    /**
     * Created on demand by ensureColorFilter. applyAllFilters runs it after the beauty stage.
     */
    private FilterAdjuster colorFilterChain;
    private BeautyFilterChain beautyFilterChain;
    /**
     * Values cached for the getters. The filter chains receive them at the moment they are set.
     */
    private float brightness=1.0f,contrast=1.0f,saturation=1.0f,whiteBalance=1.0f,hue=1.0f,exposure=1.0f,sharpness=1.0f;
        private float beautyLevel=0.0f;    
        /**
         * Guards the filter, mosaic, effect and animation lists and the color and beauty chains.
         * Setters on any thread and the render-thread methods that read or change these share this
         * single lock.
         */
        private Object effectLock = new Object();
        /**
         * Staging lists: setters add to pendingFilters and removedFilters, and checkDisplayState
         * moves them into activeFilters, destroying the removed renderers on the render thread.
         */
        private List<FilterRenderer2> pendingFilters = new ArrayList<>();
        private List<FilterRenderer2> removedFilters = new ArrayList<>();
        private List<FilterRenderer2> activeFilters = new ArrayList<>();
        /**
         * Entries flagged through requestReset stay here until the next applyAllFilters releases
         * and removes them. Until then they still count toward the size limits.
         */
        private List<LSOEffect> effects = new ArrayList<>();
        private List<LSOAnimation> animations = new ArrayList<>();
        /**
         * Single head and end animation slots. Setting a new one flags the previous one for
         * removal.
         */
        private LSOAnimation layerEndAnimation = null;
        private LSOAnimation layerHeadAnimation = null;
        private PlaybackSource transition = null;

    /**
     * Built with baseFilters in updateRenderState, and kept after matting is turned off so a later
     * level change can reach it. greenMattingLevel starts at TimeUtil.defaultFrameRate.
     */
    private GreenMattingFilter greenMatting;
    private AtomicBoolean greenMattingEnabled = new AtomicBoolean(false);
    /**
     * Holds three renderers while matting is enabled: the GreenMattingFilter, a PassThroughFilter
     * and a BitmapFilter.
     */
    private ArrayList<FilterRenderer2> baseFilters = new ArrayList<>();
    private int greenMattingLevel= TimeUtil.defaultFrameRate;
    
    private FilterRenderer2 maskFilter=null;//用于实现遮罩图片的操作.
    private Object maskLock = new Object();
    /**
     * Bitmap handed from setMaskBitmapWithRecycle to updateRenderState, which clears it once a
     * mask renderer has been built from it.
     */
    private Bitmap maskBitmap=null;
    private int maskState=0; //0表示空闲 1表示正在设置新的遮罩, 2表示取消遮罩.
    private boolean maskFlag=false;
    
    /**
     * Same staging scheme as the filter lists: new and removed rects are merged into
     * activeMosaicRects by checkDisplayState.
     */
    private List<LSOMosaicRect>  newMosaicRects=new ArrayList<LSOMosaicRect>();
    private List<LSOMosaicRect>  removedMosaicRects= new ArrayList<LSOMosaicRect>();
    private List<LSOMosaicRect>  activeMosaicRects=new ArrayList<LSOMosaicRect>();
    
    //此值用来标记当前是否在绿幕处理之后处理其他的滤镜.
    private boolean afterGreenMatting=false;
    
    /**
     * Only stored; getAudioVolume returns it.
     */
    private float audioVolume=1.0f;  //音频的音量调整
    
    
    protected AtomicBoolean forceRenderFlag=new AtomicBoolean(false);//用来定义当前图层是否需要进行强制渲染.
    protected AtomicBoolean needsUpdateFlag=new AtomicBoolean(true);//用来标记当前图层的状态是否需要更新状态.
    
    /**
     * Written under backgroundLock by the background setters. updateRenderState reads it each
     * frame to create or free the matching background renderer; type 1 needs none because the
     * color goes straight into the transform.
     */
    private int backgroundType=0;//0 是透明色, 1是纯色, 2是图片, 3是模糊处理.
    private Object backgroundLock = new Object();
    
    /**
     * Built for type 3 from the layer's own source texture, which updateRenderState passes in
     * through setFilterId.
     */
    private BlurLayer textureBackgroundFilter = null;  //背景的模糊方式
    /**
     * Pushed into the blur renderer by applyTransform whenever it differs from the renderer's
     * current factor.
     */
    private float backgroundBlurLevel=0.0f;
    private float backgroundRed,backgroundGreen,backgroundBlue,backgroundAlpha;//范围为0.0f---1.0f;
    private String backgroundBitmapPath;
    /**
     * Rebuilt whenever backgroundBitmapSource is no longer the object the renderer was created
     * from.
     */
    private VideoSourceLayer backgroundFilter = null;//用来绘制背景图片.
    private BitmapAsset backgroundBitmapSource = null;//仅限于在背景类型为2的时候使用.
 
   
    /**
     * Creates textureIO at once because initTransform and refreshTexture use it before any size is
     * set. The background starts fully transparent. pendingTasks is a synchronized list because
     * any thread may add to it while the render thread drains it.
     */
    protected LSOLayer(int layerType,Context context) {
        
        this.context=context;
        this.layerType=layerType;
        
        textureIO = new ViewportRenderer();
        
        backgroundRed=0.0f;backgroundGreen=0.0f;backgroundBlue=0.0f;backgroundAlpha=0.0f;
        pendingTasks=Collections.synchronizedList(new ArrayList<Runnable>(16));
    }   
    
    private List<Runnable> pendingTasks;
    /**
     * GL thread id recorded by initTransform. Until that happens, queueEvent compares the caller's
     * id with the default value.
     */
    private long glThreadId;
    
    /**
     *因为一些处理可能需要在EGL环境下处理, 暂时暴露出此接口, 
     *接口的使用应该郑重启用
     * @param r
     */
    public void queueEvent(Runnable r) {
        // Runs the task at once on the GL thread; otherwise queues it. applyTransform and
        // refreshTexture drain the queue at their start, and releaseResources drops any tasks
        // still waiting.
        if(Thread.currentThread().getId() ==glThreadId){ 
            r.run();
        }else{
            if(pendingTasks!=null) {
                pendingTasks.add(r);
            }
        }
    }    
    
    /**
     * Layer type codes tested by these predicates: 8 here; 1 and 2 for concat layers; 3 bitmap; 5
     * video effect; 7 together with 1 for video.
     */
    public boolean isCopyLayer(){
    	if(this.layerType==8){
            return true;
        }
        return false;
    }
    
    
   
    
    
    //设置输入的路径,时间等信息.
    final protected void setOriginalSource(String path,final int width,int height,final long orinalDurationUs){
        
        // Records the first real size only. A later source with a different size changes
        // assetWidth/Height but leaves originalWidth/Height alone.
        if(originalWidth==0 || originalHeight==0){
            originalWidth=width;
            originalHeight=height;
        }
        
        // Marks the size dirty only when a previous size existed. On the first call, the transform
        // is created later directly from this size, so no rebuild is needed.
        if(this.assetWidth != 0){
            sizeDirty.set(true);
        }
        
        this.originalPath=path;
        this.assetWidth=width;
        this.assetHeight=height;

        originalDurationUs = orinalDurationUs;
        thumbnailDurationUs=orinalDurationUs;

        // A new source resets the cut range to the whole clip, the display duration to the source
        // length, the layer size to the asset size and the rotation to zero.
        cutEndTimeUs = originalDurationUs;

        this.layerWidth = width ;
        this.layerHeight = height;
        
        LSOLog.d(" asset size is :"+width+" x "+height+" duration:"+originalDurationUs);
        this.rotation = 0;
        displayDurationUs= orinalDurationUs;
        
        // Keeps any existing background renderers on the same source and size as the layer.
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.setSource(path, width, height, orinalDurationUs);
        }
        
        if(this.backgroundFilter != null){
            this.backgroundFilter.setSource(path,width,height,orinalDurationUs);
        }
    }
    
  
    final protected void setAssetSize(int width,int height){
        // Unlike setOriginalSource, this always marks the size dirty, so the next applyTransform
        // rebuilds the transform.
        this.sizeDirty.set(true);
        this.assetWidth=width;
        this.assetHeight=height;
        this.layerWidth = width ;
        this.layerHeight = height;
        
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.setSize(width,height);
        }
        
        if(this.backgroundFilter != null){
            this.backgroundFilter.setSize(width,height);
        }
    }

    final protected void setSourceEndTimeUs(long endUs){
        this.sourceEndTimeUs = endUs;
    }
    
    /**
     * 当view surface创建或者大小变化时候, 设置界面尺寸和合成的尺寸, 并把图层放到中心点.
     */
    final protected void setCompAndViewSize(int vw,int vh,int compWidth,int compHeight){
        this.viewWidth = vw;
        this.viewHeight = vh;
        
        // Recentres the layer in the view. With a 720x1280 view, the center becomes (360, 640).
        positionX = viewWidth  / 2.0f;
        positionY = viewHeight / 2.0f;
        
        this.containerWidth = compWidth;
        this.containerHeight= compHeight;
        
        // The transform is created only once here; later size changes go through the resize or
        // rebuild path in applyTransform.
        if(this.transformIO == null){
            this.transformIO = new LayerTransform(this.assetWidth, this.assetHeight,this.viewWidth,this.viewHeight);
        }
        
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
        }
        
        if(this.backgroundFilter != null){
            this.backgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
        }
    }
    
    /**
     * 设置界面尺寸和合成的尺寸, 不改变图层位置.
     * @param vw
     * @param vh
     * @param compW
     * @param compH
     */
    final protected void setViewSizeOnly(int vw,int vh,int compW,int compH){
        // Same as setCompAndViewSize except that positionX/Y are left as they were.
        this.viewWidth = vw;
        this.viewHeight = vh;
        this.containerWidth = compW;
        this.containerHeight= compH;
        
        if(this.transformIO == null){
            this.transformIO = new LayerTransform(this.assetWidth, this.assetHeight,this.viewWidth,this.viewHeight);
        }
        
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
        }
        
        if(this.backgroundFilter != null){
            this.backgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
        }
    }
    
 
    public int getLayerType(){
        return layerType;
    }
    public boolean isConcatVideoLayer(){
        if(this.layerType==1){
            return true;
        }
        return false;
    }
    public boolean isConcatBitmapLayer(){
        if(this.layerType==2){
            return true;
        }
        return false;
    }
    public boolean isConcatLayer(){
        if(this.layerType==2 || this.layerType==1){
            return true;
        }
        return false;
    }
    public boolean isVideoEffectLayer(){
        if(this.layerType==5){
            return true;
        }
        return false;
    }
    public boolean isBitmapLayer(){
        if(this.layerType==3){
            return true;
        }
        return false;
    }
    public boolean isVideoLayer(){
        if(this.layerType==7 ||this.layerType==1){
            return true;
        }
        return false;
    }
    
    public String getOriginalPath(){
        return this.originalPath;
    }
    public long getOriginalDurationUs(){
        return this.originalDurationUs;
    }

    public int getOriginalWidth(){
        return this.originalWidth;
    }
    public int getOriginalHeight(){
        return this.originalHeight;
    }    
    public void setUserObject(Object obj){
        this.userObject=obj;
    }
    public Object getUserObject(){
        return this.userObject;
    }   
    public int getLayerIndex(){
        return layerIndex;
    }
    
    /**
     * For a looping layer, the duration runs from its comp start to the source end: start 2s and
     * source end 10s give 8s.
     */
    public long getDisplayDurationUs(){
        if(loopingFlag.get()){
            return sourceEndTimeUs-startTimeOfComp;
        }else{
            return this.displayDurationUs;
        }
    }    
    public long getThumbnailDurationUs(){
        return this.thumbnailDurationUs;
    }

    /**
     * 设置图层时长
     * @param time
     */
    public void setDisplayDurationUs(long time){
        // Concat video layers take their length from setCutDurationUs. For other layers, a new
        // duration stops looping and notifies the listener for concat layers.
        if(this.layerType==1){
            LSOLog.e("concat video not support setDisplayDuration. sue setCutDurationUs()");//只能setCutDuration
            return;
        } 
        this.loopingFlag.set(false);
        this.displayDurationUs=time;
        this.needsUpdateFlag.set(true);
        notifyDurationChanged();
    }
    
 
    public long getStartTimeOfComp(){
        return this.startTimeOfComp;
    }
    /**
     * only for video layer, play time between (startUs--stopUs)
     * @param startUs:must >=0;
     * @param stopUs:must < Original Layer duration;
     */
    public void setCutDurationUs(final long startUs,long stopUs){
        if(this.layerType==7 || this.layerType==1){
            // Clamps the end to the source length, then accepts only 0 <= start < end. For a 5s
            // clip, (1s, 7s) becomes (1s, 5s), while (3s, 3s) is rejected with a log message.
            if(stopUs>originalDurationUs){
                stopUs = originalDurationUs;
            }
            if(stopUs > startUs && startUs>=0){
                this.cutStartTimeUs=startUs;
                this.cutEndTimeUs=stopUs;
                this.needsUpdateFlag.set(true);
                this.loopingFlag.set(false);
            }else{
                LSOLog.e("setCutDurationUs error. end Time <= start Time ");
            }
        }else{
            LSOLog.e("setCutDurationUs error. layer type is not video. use  setDisplayDurationUs ");
        }
    }

    public long getCutStartTimeUs(){
        return this.cutStartTimeUs;
    }
    public long getCutEndTimeUs(){
        return this.cutEndTimeUs;
    }
    public void setCropRect(LSORect rect){
        this.cropRect=rect;
    }
    public LSORect getCropRect(){
        return cropRect;
    }
    
    public void setCropRectToOriginal(){
        LSOLog.e("setCropRectToOriginal error. call parent method .");
    }
    
    public void setCropRectPercent(float left,float top,float width,float height){
        if(this.layerType==7 || this.layerType==1){

        }else{
            LSOLog.e("setCropRect error. only video layer support.");
        }
    }
 
    /**
     * 设置是否循环播放;
     * 不支持拼接图层
     * 
     */
    public void setLooping(boolean flag){
        
        // Concat layers are placed back to back by time, so looping is refused for them.
        if(isConcatLayer()){
            LSOLog.w("concat layer not support looping. (\u62fc\u63a5\u56fe\u5c42\u4e0d\u652f\u6301\u5faa\u73af)");
            return;
        }
        this.loopingFlag.set(flag);
           
    }
    public LXSize getScaleSizeInView() {
        // Uses the larger container/view ratio for both axes. View 540x960 and container 1080x1920
        // give 2, so a 300x200 layer reports 600x400.
        float scale = Math.max( (float)this.containerWidth/this.viewWidth, (float)this.containerHeight/this.viewHeight);
        float sW = this.layerWidth * scale;
        float sH = this.layerHeight* scale;
        return new LXSize(sW,sH);
    }

    /**
     * 设置相对于合成的尺寸
     * @param pw 相对于合成的宽度
     * @param ph 相对于合成的高度
     */
    public void  setScaleSizeInView(int pw ,int ph) {
        // Inverse of getScaleSizeInView. It passes the new size to the transform but leaves
        // scaleType as it was.
        float scale = Math.max( (float)this.viewWidth/this.containerWidth, (float)this.viewHeight/this.containerHeight);
        this.layerWidth= pw * scale;
        this.layerHeight=ph * scale;

        if(this.transformIO!=null){
            this.transformIO.setPosition(this.layerWidth,this.layerHeight);
        }
    }

    /**
     * 获取中心点相对于实际合成时候的位置.
     * @return LSOPoint
     */
    @Override
    public LSOPoint getCenterPositionInView() {
        // Scales each axis by its own ratio. Center (270, 480) in a 540x960 view becomes (540,
        // 960) in a 1080x1920 composition.
        float pX =positionX * (float)this.containerWidth/ (float)this.viewWidth;
        float pY =positionY * (float)this.containerHeight/(float)this.viewHeight;
        return new LSOPoint(pX,pY);
    }

    /**
     * 设置中心点相对于实际合成时候的位置.
     * @param px x
     * @param py y
     */
    @Override
    public void setCenterPositionInView(final float px, final float py) {

        // Converts to view coordinates and goes through setPosition, so any preset position is
        // dropped.
        float lsPX =px * (float)this.viewWidth/ (float)this.containerWidth;
        float lsPY =py * (float)this.viewHeight/(float)this.containerHeight;

        this.setPosition(lsPX,lsPY);
    }

    /**
     * 获取当前图层相对于实际合成时候的真实信息
     * @return LSORect
     */
    @Override
    public LSORect getCurrentRectInView() {

        // Builds an axis-aligned box from the center and the scaled size, ignoring rotation.
        // Center (270, 480) and size 200x100 in a view half the composition's size give left 340,
        // top 860, size 400x200.
        float ratioW =(float) this.containerWidth / (float)this.viewWidth;
        float ratioH =(float) this.containerHeight/ (float)this.viewHeight;

        //得到左上角的坐标.
        float lsLeft   = positionX - this.layerWidth/2.0f;
        float lsTop    = positionY - this.layerHeight/2.0f;

        float realLeft = lsLeft * ratioW;
        float realTop  = lsTop  * ratioH;

        float realWidth = this.layerWidth * ratioW;
        float realHeight= this.layerHeight * ratioH;

        return new LSORect(realLeft,realTop,realWidth,realHeight);

    }

    /**
     * 设置或取消当前图层为选中状态;
     * @param flag true:显示边界 false:取消边界
     */
    public void setSelected(boolean flag){
        this.selectedFlag.set(flag);
        
        if(this.transformIO!=null){ 
            if(TimeUtil.initialized==false){
                this.transformIO.setSoftEdge(flag);
            }
         }
     }
    /**
     * 设置选中时候边框的颜色.
     * 目前只是先留个接口在这里,这里并没有实际效果.
     * @param color
     */
    public void setSelectedColor(int color){
        if(this.transformIO!=null){ 
            if(TimeUtil.initialized==false){
                Color.red(color);
                Color.green(color); 
                Color.blue(color);
            }
        }
    }
    
    /**
     * 设置显示区域
     * @param left
     * @param top
     * @param width
     * @param height
     */
    public void setVisibleRect(float left,float top, float width, float height){
        // Forwards the crop to the transform; before the transform exists, the call has no effect.
        if(this.transformIO!=null){
            this.transformIO.setCrop(left, top, width, height);
        }
    }
     
     /**
      * 当前图层是否已设置为选中状态;
      * @return true已经是选中状态
      */
     public boolean isSelected(){
            return this.selectedFlag.get();
        }
     
     /**
      * 设置当前图层是否可以触摸
      * @param flag
      */
     public void setTouchEnable(boolean flag){
       this.touchEnabled.set(flag);
         
       // Turning touch back on leaves the edge as it is.
       if(flag==false){  //设置了不可以触摸, 就不再绘制边界.
           if(this.transformIO!=null){
               this.transformIO.setSoftEdge(false);
           }
       }
     }
     
     /**
      * 当前图层是否可以接触;
      * @return
      */
     public boolean getTouchEnable(){
         return this.touchEnabled.get();
     }
     
     /**
      * 当前图层是否在被触摸中.
      * @param flag
      */
     public void setTouching(boolean flag){
           this.touchingFlag.set(flag);
     }
     /**
      * 当前图层是否在触摸中;
      * @return true 正在被触摸, false未被触摸.
      */
     public boolean isTouching(){
         return touchingFlag.get();
     }
     
     
     protected void onPrepare(){}
    
    
     
    
     
    //在GL线程中初始化变换, 只执行一次, 并记录GL线程的id.
    protected int initTransform() {
        
        // Needs transformIO, which setCompAndViewSize or setViewSizeOnly must have created,
        // because it is used without a null check.
        if(this.transformStarted.get()) return 0;
        
        this.transformStarted.set(true);
        this.transformIO.resetEffect();
        this.transformIO.setColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        this.textureIO.setSize(this.containerWidth, this.containerHeight);
        
        // From now on, queueEvent runs tasks from this thread immediately instead of queueing
        // them.
        glThreadId=Thread.currentThread().getId();
        return 0;
    }
    
    
    final protected void setTextureSize(int width, int height){
        this.textureIO.updateSize(width, height);    
    }
    
    protected boolean canProcessOnGpu(){
       return false;
    }
    
    protected void onPrepare(EglCore eglCore){} 

    /**
     * Subclasses may override this hook; the base version only stores the time and reports
     * success.
     */
    protected boolean onTimeChanged(long currentTimeUs){
        this.currentTimeUs=currentTimeUs;
        return true;
    }
    
    final protected void setLastRenderTimeUs(long lastRenderTimeUs){
        this.lastRenderTimeUs=lastRenderTimeUs;
    }

    
    protected final void updateRenderState(int sourceTexture) {
        
        // Must run on the GL thread before applyTransform each frame. It brings the background,
        // green-matting and mask renderers in line with the state the setters staged.
        this.textureId = sourceTexture;
        
        synchronized(backgroundLock){
            if(this.backgroundType==2){
                // Compares by identity: a new BitmapAsset from setBackGroundBitmap replaces the
                // old renderer, which is then rebuilt from the new source.
                if(this.backgroundFilter != null && this.backgroundBitmapSource!=this.backgroundFilter.source){
                    this.backgroundFilter.release();
                    this.backgroundFilter=null;
                }
                if(this.backgroundFilter==null && this.backgroundBitmapSource!=null){
                    this.backgroundFilter=new VideoSourceLayer(this.context,this.backgroundBitmapSource);
                    this.backgroundFilter.init();
                    this.backgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
                    this.backgroundFilter.draw();
                }
            }else{
                // Leaving type 2 frees the renderer and its bitmap source together. A source is
                // released here only when a renderer had been built from it.
                if(this.backgroundFilter != null){
                    this.backgroundFilter.release();
                    this.backgroundFilter=null;
                    
                    if(this.backgroundBitmapSource!=null){
                        this.backgroundBitmapSource.release();
                        this.backgroundBitmapSource=null;
                    }
                }
            }
            
            // The blur background gets no path, only the asset size and the current display
            // duration; its input texture arrives through setFilterId on each frame.
            if (this.backgroundType==3) {
                if(this.textureBackgroundFilter == null) {
                    this.textureBackgroundFilter = new BlurLayer(this.context);
                    this.textureBackgroundFilter.setSource(null, this.assetWidth, this.assetHeight, this.displayDurationUs);
                    this.textureBackgroundFilter.init();
                    this.textureBackgroundFilter.setViewport(viewWidth,viewHeight,containerWidth,containerHeight);
                    this.textureBackgroundFilter.draw();
                    this.textureBackgroundFilter.setBlurFactor(backgroundBlurLevel);//及时更新;
                }    
            }else{
                if(this.textureBackgroundFilter!=null){
                    this.textureBackgroundFilter.release();
                    this.textureBackgroundFilter = null;
                }
            }
        }
        
        // Turning matting off destroys the three base renderers, so turning it on again builds new
        // ones with the current level.
        if(this.greenMattingEnabled.get()==false && this.baseFilters.isEmpty()==false){
            for(FilterRenderer2 bg: this.baseFilters){
                bg.destroy();
            }
            this.baseFilters.clear();
        }
        
        // The chain runs matting first, then a pass-through copy, then the bitmap stage, in this
        // order.
        if(this.greenMattingEnabled.get() && this.baseFilters.isEmpty()){
            //添加绿幕抠图用到的滤镜.
            this.greenMatting=new GreenMattingFilter();
            this.greenMatting.setLevel(greenMattingLevel);
            FilterRenderer2 bt1=new FilterRenderer2(context,this.greenMatting);
            bt1.initProgram(context);
            
            this.baseFilters.add(bt1);
            
            PassThroughFilter ptf=new PassThroughFilter();
            FilterRenderer2 bt2=new FilterRenderer2(context,ptf);
            bt2.initProgram(context);
            this.baseFilters.add(bt2);
            
            BitmapFilter bt=new BitmapFilter();
            // The third base filter draws a black bitmap created here. The true flag is passed
            // with it to setBitmapOnGPU.
            bt.setBitmapOnGPU(TimeUtil.createBlackBitmap(),true );

            FilterRenderer2 rf=new FilterRenderer2(context, bt);
            rf.initProgram(context);
            this.baseFilters.add(rf);
        }
        
        synchronized(maskLock){
           // Only the latest request counts. A set followed by a cancel before this runs leaves
           // state 2, so no mask is built and the old one is destroyed. The state always returns
           // to 0 afterwards.
           if(this.maskState==1 && this.maskBitmap!=null ){
               if(this.maskFilter!=null){
                   this.maskFilter.destroy();
                   this.maskFilter=null;
               }
               LanSongMaskBlendFilter mf=new LanSongMaskBlendFilter();
               mf.setBitmapOnGPU(this.maskBitmap, this.maskFlag);
               this.maskFilter=new FilterRenderer2(context, mf);
               this.maskBitmap=null;
           } 
           
           if(this.maskState==2 && this.maskFilter!=null){
               this.maskFilter.destroy();
               this.maskFilter=null;
           }
           this.maskState=0;
        }
        
        // The blur background samples the raw source texture, before any layer filter or
        // transform.
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.setFilterId(sourceTexture);
        }
        
    }

 
    
    /**
     * 执行滤镜, 并对图层做变换处理.
     */
    protected void applyTransform() {
        
        // Queued GL tasks run before the filters so they see this frame's state. Tasks added while
        // draining are run in the same loop.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }
       
        if (this.textureId==-1) {
            LSOLog.e(" layer transformIO  id  is -1. error.");
        }
        
        // Filters run in source space before the transform places the layer in the view.
        this.textureId= applyAllFilters(this.textureId);
        
        //如果尺寸发生了变化;
        if(this.sizeDirty.get() ) {
            // A new asset size needs a new transform. The saved center is restored after the scale
            // type and rotation are applied again, because the new transform starts from its own
            // pivot. Sizes set with setScaledValue are not passed again.
            float savedX=this.positionX, savedY=this.positionY;
            
            if(transformIO!=null){
                transformIO.release();
                transformIO=null;
            }
            //根据新的大小初始化, 并使缩放比例, 角度和位置重新生效.
            transformIO = new LayerTransform(this.assetWidth, this.assetHeight,this.viewWidth,this.viewHeight);
            this.transformIO.resetEffect();
            this.transformIO.setColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            if(this.scaleType != LSOScaleType.NONE){
                this.setScaleType(this.scaleType);
            }
            this.positionX =transformIO.getPivotX();
            this.positionY =this.viewHeight-transformIO.getPivotY();
            this.setRotation(this.rotation);  
            this.setPosition( savedX, savedY );
            
            this.sizeDirty.set(false);
        }else{
            //在当前的有效纹理尺寸发生变化时, 动态配置TranformIO的textureSize.
            if(this.viewWidth!=this.transformIO.getWidth()|| this.viewHeight!=this.transformIO.getHeight()){
                // A view size change with the same asset resizes the transform in place. The
                // position is then taken from the transform's pivot, flipped back to y-down; the
                // previous center is not restored.
                this.transformIO.resize(this.viewWidth, this.viewHeight);
                this.transformIO.setColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                if(this.scaleType != LSOScaleType.NONE){
                    this.setScaleType(this.scaleType);
                }
                
                this.positionX =transformIO.getPivotX();
                this.positionY =this.viewHeight-transformIO.getPivotY();
            }
          }

        // From here on, textureId is the transform's output, not the source texture.
        this.textureId = this.transformIO.draw(textureId);
        
        if (this.textureId==-1) {
            LSOLog.e(" layer transformIO  id  is -1. error.");
        }
       
        // Sends the blur factor only when it has changed, then prepares both background frames for
        // refreshTexture.
        if(this.textureBackgroundFilter!=null){
            if(this.textureBackgroundFilter.getBlurFactor() != backgroundBlurLevel){
                this.textureBackgroundFilter.setBlurFactor(backgroundBlurLevel);
            }
            this.textureBackgroundFilter.prepareFrame();
        }
        
        if(this.backgroundFilter!=null){
            this.backgroundFilter.prepareFrame();
        }
    }
    
    protected void refreshTexture() {
        
        // Drains queued tasks here too, because this method may run on a frame where
        // applyTransform did not.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
            
        }
        
        //仅在导出时显示的图层, 不强制渲染时不绘制.
        if ( visibilityOnlyExport && (forceRenderFlag.get()==false) ) {
            return;
        }
        
    	// Rebuilds the output renderer when the container size changes, e.g. after
    	// setCompAndViewSize with a new composition size.
    	if (textureIO.getWidth() != this.containerWidth || textureIO.getHeight() != this.containerHeight ){
            this.textureIO.release();
            this.textureIO=null;
            
        	this.textureIO = new ViewportRenderer();
        	this.textureIO.setSize(this.containerWidth, this.containerHeight);
    	}
        
        // The background renderers flush their frames before the layer's own texture is drawn.
        if(this.textureBackgroundFilter!=null){
            this.textureBackgroundFilter.flushFrame();
        }
        if(this.backgroundFilter != null){
            this.backgroundFilter.flushFrame();
        }
        this.textureIO.drawTexture(this.textureId);
    }
    
    public void setOnLayerTextureOutListener(OnLayerTextureOutListener listener){
        this.textureOutListener=listener;
    }
    
    final protected void setStartTimeListener(LayerEventListener listener) {
        this.startTimeListener = listener;
    }
    final protected void setEffectPlayListener(EdgeHandler listener) {
        this.effectPlayer = listener;
    }
    final protected void notifyDurationChanged(){
        if (startTimeListener != null) {
            // Only concat layers (types 1 and 2) report duration changes, because their
            // neighbours' start times depend on them.
            if ((this.layerType==1 ) || (this.layerType==2)) {
                this.needsUpdateFlag.set(true);
                startTimeListener.onLayerEvent();
            }
        }
    }

    final protected void shiftStartTime(long startTimeUs) {

        // A negative start counts as 0 when computing the shift, but startTimeOfComp stores the
        // argument as given. Moving from 2s to 5s shifts an effect at 2.5s to 5.5s.
        long realStartTimeUs=0;
        if(startTimeUs>=0){
            realStartTimeUs=startTimeUs;
        }
        long updateTime=realStartTimeUs-this.startTimeOfComp;
        
        this.startTimeOfComp =startTimeUs;
        // Moves every animation and effect by the same amount and gives each the layer's new
        // start, so they keep their offset inside the layer.
        synchronized (this.effectLock) {

            if(this.animations!=null && this.animations.size() >0){
                for (int i =this.animations.size()-1; i>=0;i--) {
                    LSOAnimation af = this.animations.get(i);
                    af.setStartTimeOfCompAndLayerStartTime(af.getStartTimeOfComp()+updateTime, startTimeOfComp);
                }
            }
            
            if(this.effects!=null && this.effects.size() >0){
                for (int i =effects.size()-1; i>=0;i--) {
                    LSOEffect af = effects.get(i);
                    af.setStartTimeOfCompAndLayerStartTime(af.getStartTimeOfComp()+updateTime, this.startTimeOfComp);
                }
            }
        }
    
    }
    /**
     * 设置图层在合成时开始播放的时间;
     * 不去设置此值,图层的播放时间是从0开始播放;
     * concat layer 不支持;
     * @param startTimeOfComp
     */
    public void setStartTimeOfComp(final long startTimeOfComp) {
        // Unlike shiftStartTime, this leaves existing effects and animations at their old times.
        // Negative values are ignored without a message.
        if (isConcatLayer()) {
            LSOLog.e("setStartTimeOfComp error. layer is concat layer(\u62fc\u63a5\u56fe\u5c42\u4e0d\u652f\u6301\u5f00\u59cb\u65f6\u95f4)");
            return;

        } else {

            if (startTimeOfComp >=0) {
                this.startTimeOfComp= startTimeOfComp;
                this.notifyDurationChanged();
            }
        }
    } 
    
    
    
    
    public void setTag(String tag){
        this.tag=tag;
    }
    public String getTag(){
        return this.tag;
    }
    
    
    /**
     * 获取图层可见性状态;
     */
    public int getVisibility(){
        return this.visibilityState.get();
    }

    
    /**
     * 图层可见属性状态;
     * 0表示显示,4表示不显示, 其他值按显示处理
     * @param flag
     */
    public void setVisibility(int flag) {
        // Values other than 0 and 4 count as shown.
        if(flag==0 || flag==4){
            this.visibilityState.set(flag);
        }else{
            this.visibilityState.set(0);
        }
    }
    public void setVisibility(boolean visible) {
        if(visible){
            setVisibility(0);
        }else{
            setVisibility(4);
        }
    }   
            
    /**
     * 设置仅在导出时显示
     * @param flag
     */
    public void setVisibilityOnlyExport(boolean flag){
        this.visibilityOnlyExport=flag;
    }
    
    protected final boolean checkDisplayState(){
        
        // Clamps the clock so time past the source end is treated as the last source frame.
        if(this.currentTimeUs>this.sourceEndTimeUs){
            this.currentTimeUs=this.sourceEndTimeUs;
        }
        synchronized (this.effectLock) {
            // Removals are processed before additions. setFilter can therefore drop the old
            // renderers and add new ones in one merge.
            if (this.removedFilters.size()> 0) {  //如果有删除的滤镜, 删掉.
                for (FilterRenderer2 bp : this.removedFilters) {
                    if (this.activeFilters.contains(bp)) {
                        this.activeFilters.remove(bp);
                    }
                    bp.destroy();
                }
                this.removedFilters.clear();  //清理
            }
            if (this.pendingFilters.size() > 0) {
                for (FilterRenderer2 bp : this.pendingFilters) {
                    if (!this.activeFilters.contains(bp)) {
                        this.activeFilters.add(bp);
                    }
                }
                this.pendingFilters.clear();
            }
            
            // Same merge for mosaic rects: released rects are dropped before new ones are added.
            if(this.removedMosaicRects.size() >0){//如果有要删除的马赛克区域;
                for(LSOMosaicRect bp: this.removedMosaicRects){
                    if(this.activeMosaicRects.contains(bp)){
                        this.activeMosaicRects.remove(bp);
                    }
                    bp.release();
                }
                this.removedMosaicRects.clear();
            }
            //新增的区域.
            if(this.newMosaicRects.size()>0){
                for(LSOMosaicRect bp: this.newMosaicRects){
                    if(!this.activeMosaicRects.contains(bp)){
                        this.activeMosaicRects.add(bp);
                    }
                }
                this.newMosaicRects.clear();
            }
        }
        
        //不显示的图层;
        if(this.visibilityState.get()==4){
             return false;
        }
        //处理该图层显示或不显示的职责.
        
        if(this.isConcatLayer()==true){//拼接图层,多个拼接图层会平铺开.
            // Start is exclusive and end inclusive, so at a shared boundary the earlier layer
            // wins. A layer from 0s to 3s shows at t=3s, and the next one, starting at 3s, only
            // shows after 3s. Index 0 has no lower bound.
            if(this.currentTimeUs>this.startTimeOfComp || this.layerIndex==0){
                if(this.currentTimeUs<=(startTimeOfComp+displayDurationUs)){
                    displayedFlag.set(true);
                    return true;
                }
            }
        }else{    //普通图层, 支持循环播放.
            // Non-concat layers show from an inclusive start; a looping layer never reaches its
            // end.
            if(currentTimeUs >=this.startTimeOfComp ){
                if(this.loopingFlag.get()==true || this.currentTimeUs<= (startTimeOfComp+displayDurationUs)){

                    displayedFlag.set(true);
                    return true;
                }
            }
        }
        
        //如果不显示,就清除 滤镜上次缓冲的资源;
        if(displayedFlag.get()==true){
            // Frees framebuffers once, on the frame the layer becomes hidden; displayedFlag
            // prevents repeating it on every hidden frame.
            drawFilters(); //保证不显示图层时,把滤镜里的资源释放掉.
            displayedFlag.set(false);
        }
        
        return false;
    }

    public boolean isDisplayAtCurrentTime(){
        return checkDisplayState();
    }
    
    /**
     * Despite its name, this draws nothing: it releases framebuffers of the transform filter and
     * of the base, beauty, color and active-filter stages. It follows the same stage order as
     * applyAllFilters and leaves mosaic, mask, animation and effect stages untouched.
     */
    protected void drawFilters(){
        
        
        if (this.transformIO != null) {
            this.transformIO.releaseFilter();
        }

        if(this.afterGreenMatting==false && this.baseFilters.isEmpty()==false){
            for(int i=0;i<this.baseFilters.size();i++){
                this.baseFilters.get(i).releaseFramebuffer();
            }
        }
        
        
        if(this.beautyFilterChain!=null){
            BeautyFilterChain bch=this.beautyFilterChain;
            if(bch.stages!=null){
                for(FilterRenderer2 bp: bch.stages){
                    bp.releaseFramebuffer();
                }
            }
        }
        
        if(this.colorFilterChain!=null){
            for(FilterRenderer2 bp: this.colorFilterChain.filterNodes){
                bp.releaseFramebuffer();
            }
        }
        
        if(this.activeFilters.size()>0){
            for(FilterRenderer2 bp: this.activeFilters){
                bp.releaseFramebuffer();
            }
        }
        
        if(this.afterGreenMatting && this.baseFilters.isEmpty()==false){
            for(int i=0;i<this.baseFilters.size();i++){
                this.baseFilters.get(i).releaseFramebuffer();
            }
        }
        
    }
    
    /**
     * 重置图层尺寸到原始的显示比例的大小.
     */
    public void resetScaleSize(){
        if(this.transformIO!=null){
            // Without a prior setScaleType, resetting falls back to the raw asset size. The call
            // has no effect before the transform exists.
            if(defaultWidth==0 || defaultHeight==0){
                defaultWidth  = this.assetWidth;
                defaultHeight = this.assetHeight;
            }
            
            this.transformIO.setPosition(defaultWidth, defaultHeight);
            this.layerWidth  = defaultWidth;
            this.layerHeight = defaultHeight;
        }
    }
    
    //显示的大小.
    protected LSOScaleType scaleType = LSOScaleType.NONE;
   /**
    * 预设当前图层, 在画面上占的比例.
    * @param type 
    */
    public  void setScaleType(LSOScaleType type){
        Vector2 ns;
        // Stores the type so applyTransform can apply it again after resizes. Sizes come from
        // TimeUtil.fitInside or fitSize of asset into view, from the full view for
        // FILL_COMPOSITION, or from the asset size otherwise. The layer's center is not moved.
        this.scaleType=type;
        
        if(type==LSOScaleType.VIDEO_SCALE_TYPE){    
            ns = TimeUtil.fitInside( this.assetWidth, this.assetHeight, viewWidth, viewHeight);
        }else if(type== LSOScaleType.CROP_FILL_COMPOSITION){
            ns = TimeUtil.fitSize( this.assetWidth, this.assetHeight, viewWidth, viewHeight);
        }else  if(type== LSOScaleType.FILL_COMPOSITION){
            ns=new Vector2(this.viewWidth,this.viewHeight);
        }else{
            ns= new Vector2(this.assetWidth,this.assetHeight);
        }

        this.defaultWidth  =ns.x;
        this.defaultHeight =ns.y;
        this.layerWidth = ns.x;
        this.layerHeight = ns.y;
        
        if(transformIO!=null){
            this.transformIO.setPosition(ns.x, ns.y);
        }else{
            LSOLog.e("set scale type  error. transform is null.");
        }
    }
    
    @Override
    public void setScaledValue(float xx, float yy){
        // A manual size clears scaleType, so applyTransform will not replace it with a preset
        // after a resize.
        scaleType = LSOScaleType.NONE;
        this.layerWidth = xx;
        this.layerHeight= yy;
        
        if(transformIO!=null){
            this.transformIO.setPosition(xx, yy);
        }
    }

    
    public void setScaleToCompPercent(float percent){
        this.scaleType = LSOScaleType.NONE;
        if(this.transformIO!=null){
            // Fits the first-recorded source size into a box that is percent of the view,
            // truncated to int. With a 720x1280 view and 0.5, the box is 360x640.
            Vector2 nsf=TimeUtil.fitSize(originalWidth, originalHeight, (int)(this.viewWidth*percent), (int)(this.viewHeight *percent));
            this.layerWidth = nsf.x;
            this.layerHeight = nsf.y;
            this.transformIO.setPosition(nsf.x, nsf.y);
        }
    }
    
    public float getLayerWidth(){
        return this.layerWidth;
    }
    public float getLayerHeight(){
        return this.layerHeight;
    }
    
    /**
     * 返回画面显示时候的layerWidth.
     * @return 缩放后的宽度
     */
    @Override
    public float getScaleWidth() {
        return this.layerWidth;
    }
    /**
     * 返回画面显示时候的layerHeight.
     * @return 缩放后的高度
     */
    @Override
    public float getScaleHeight() {
        return this.layerHeight;
    }

    @Override
    public float getRotation() {
        return rotation;
    }
   /**
    * 设置图层角度, 该函数内的角度是在图层原始图片的基准上做旋转.
    * @param rotation 角度
    */
    @Override
    public void setRotation(final float rotation) {

        this.rotation =rotation;
        // Normalises before passing the angle to the transform: -90 becomes 270 and 725 becomes 5,
        // while getRotation still returns the raw value.
        float realAngle =rotation;

        //把角度转换到360度以内;
        while(realAngle>=360){
            realAngle-=360;
        }
        while(realAngle<0){
            realAngle+=360;
        }
        if(transformIO!=null){
            this.transformIO.setRotation(realAngle);
        }
    }
    
    protected final void stopTouchMove(){
        if (this.transformIO != null) {
            this.transformIO.endDraw();
        }
    }
    
    final protected void endTouchMove() {
        if (this.transformIO != null) {
            transformIO.startDraw();
        }
        // A touch gesture's rotation starts from zero again for the next gesture.
        touchRotateAngle = 0.0f;
    }

    
    
    
    public void setTouchRotateAngle(float fdAngle) {
        touchRotateAngle =fdAngle;
    }

    
    public void setLayerMirror(boolean x, boolean y) {
        // The flags change only when a transform exists, so isMirrorX/Y report what the transform
        // was given.
        if(transformIO!=null){
            this.mirrorX=x;
            this.mirrorY=y;
            this.transformIO.setFlip(x, y);
        }
    }

    public void cancelLayerMirror() {
        if(transformIO!=null){
            this.mirrorX=false;
            this.mirrorY=false;
            this.transformIO.setFlip(false, false);
        }
    }   
    
    public boolean isMirrorX(){
        return this.mirrorX;
    }
    public boolean isMirrorY(){
        return this.mirrorY;
    }
    
    public void setPosition(float xx,float yy){

            this.positionX =xx;
            this.positionY=yy;
            
            // After a preset call, positionPreset is true and layerPosition is kept; the flag is
            // then cleared, so any later direct call resets layerPosition to NONE.
            if(this.positionPreset==false){
                this.layerPosition=LSOLayerPosition.NONE;//只要人工去设置过位置,预设位置就不再生效.
            }
            this.positionPreset =false;
            
            // Flips into the transform's y-up space: with viewHeight 1280, y=100 becomes 1180.
            float nyy= viewHeight-yy;
            if(transformIO!=null){
                transformIO.setPivot(xx,nyy);
            }
    }
    
    public void setPosition(final LSOLayerPosition position){

            // Presets are computed from the current layerWidth/Height, so they should come after
            // sizing. With a 720x1280 view and a 200x100 layer, LEFT_BOTTOM places the center at
            // (100, 1230). NONE moves nothing.
            float xx=0;
            float yy=0;
            this.layerPosition = position;
            this.positionPreset =true;//设置了预设模式.

            if (position == LSOLayerPosition.LEFT_TOP) {

                xx =this.layerWidth/2.0f;
                yy =this.layerHeight/2.0f;
                setPosition(xx, yy);
            }
            else if (position == LSOLayerPosition.LEFT_BOTTOM) {

                xx =this.layerWidth/2.0f;
                yy =(float)viewHeight-(this.layerHeight/2.0f);
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.RIGHT_TOP) {

                xx =(float)viewWidth-(this.layerWidth/2.0f);
                yy =this.layerHeight/2.0f;
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.RIGHT_BOTTOM) {

                xx =(float)viewWidth-(this.layerWidth/2.0f);
                yy =(float)viewHeight-(this.layerHeight/2.0f);
                setPosition(xx, yy);
            } else if (position== LSOLayerPosition.LEFT) {

                xx =this.layerWidth/2.0f;
                yy =(float)viewHeight/2.0f;
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.RIGHT) {
                xx =(float)viewWidth-(this.layerWidth/2.0f);
                yy =(float)viewHeight/2.0f;
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.TOP) {
                xx =(float)viewWidth/2.0f;
                yy =this.layerHeight/2.0f;
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.BOTTOM) {
                xx =(float)viewWidth/2.0f;
                yy =(float)viewHeight-(this.layerHeight/2.0f);
                setPosition(xx, yy);
            } else if (position == LSOLayerPosition.CENTER) {
                xx =(float)viewWidth/2.0f;
                yy =(float)viewHeight/2.0f;
                setPosition(xx, yy);
            }
        
    }   

    /**
     * 获取图层中心点的X坐标;
     * @return x
     */
    public float getPositionX(){
        return this.positionX;
    }
   
    /**
     * 获取图层中心点的Y坐标;
     * @return y
     */
    public float getPositionY(){
        return this.positionY;
    }

    
    
    /**
     * 设置图层的红色通道的百分比.
     * @param value 范围:0.0f~1.0f
     */
    public void setRedPercent(float value){
        if(this.transformIO!=null){
            this.transformIO.setContrast(value);
        }
    }

    /**
     * 设置图层的绿色通道的百分比.
     * @param value 范围:0.0f~1.0f
     */
    public void setGreenPercent(float value){
        if(this.transformIO!=null){
            this.transformIO.setSaturation(value);
        }
    }

    /**
     * 设置图层的蓝色通道的百分比.
     * @param value 范围:0.0f~1.0f
     */
    public void setBluePercent(float value){
        if(this.transformIO!=null){
            this.transformIO.setHue(value);
        }
    }

    /**
     * 设置图层的透明度;
     * @param percent 范围0---1.0之间
     */
    public void setOpacityPercent(float percent) {
        if(this.transformIO!=null){
            // getOpacityPercent reports the last value accepted while a transform existed; values
            // from earlier calls are not stored.
            this.opacityPercent =percent;
            this.transformIO.setContrast(percent);
            this.transformIO.setSaturation(percent);
            this.transformIO.setHue(percent);
            this.transformIO.setBrightness(percent);
        }
    }
    
    
    /**
     * 获取当前的透明度
     * @return 范围[0---1.0之间]
     */
    public float getOpacityPercent() {
        return this.opacityPercent;
    }
    
   
    
    
    public void switchBitmapWithRecycle(Bitmap bmp, boolean recycle) {
        if (this.layerType!=2 && this.layerType==3) {
            LSOLog.d("switchBitmapWithRecycle error. only bitmap layer support this method");
        }
    }


    
   
    
    private void ensureColorFilter() {
        // Creates the color chain under effectLock because applyAllFilters reads it under the same
        // lock on the render thread.
        synchronized (this.effectLock) {
            if (colorFilterChain == null) {
                colorFilterChain = new FilterAdjuster(context);
            }
        }
    }

    /**
     * 设置亮度滤镜, 滤镜支持实时调整
     * @param ivalue 亮度百分比, 范围[0----1.0----2.0] ; 默认为1.0
     */
    
    public void setBrightnessPercent2X(float ivalue) {
        // Each adjustment setter creates the chain first, caches the value for its getter and
        // sends it to the chain at once.
        ensureColorFilter();
        this.brightness=ivalue;
        if(colorFilterChain!=null){
            this.colorFilterChain.setBrightness(ivalue);
        }
    }
    public float getBrightnessPercent2X(){
        return brightness;
    }
    
    /**
     * 设置对比度滤镜, 滤镜支持实时调整
     * @param ivalue 对比度百分比,范围[0----1.0----2.0];默认为1.0
     */
    
    public void setContrastFilterPercent2X(float ivalue) {
        ensureColorFilter();
        this.contrast=ivalue;
        if(colorFilterChain!=null){
            this.colorFilterChain.setContrast(ivalue);
        }

    }
    public float getContrastFilterPercent2X(){
        return contrast;
    }
    
    /**
     * 设置饱和度滤镜, 滤镜支持实时调整
     * @param ivalue 饱和度百分比,范围[0----1.0----2.0];默认为1.0
     */
    
    public void setSaturationFilterPercent2X(float ivalue) {
        ensureColorFilter();
        this.saturation=ivalue;
        
        if(colorFilterChain!=null){
            this.colorFilterChain.setSaturation(ivalue);
        }
     
    }
    public float getSaturationFilterPercent2X(){
        return saturation;
    }
    
    /**
     * 设置白平衡滤镜, 滤镜支持实时调整
     * @param ivalue 白平衡百分比,范围[0----1.0----2.0];默认为1.0
     */

    public void setWhiteBalanceFilterPercent2X(float ivalue) {
        ensureColorFilter();
        
        this.whiteBalance=ivalue;
        if(colorFilterChain!=null){
            colorFilterChain.setTemperature(ivalue);
        }
        
    }
    public float getWhiteBalanceFilterPercent2X(){
        return whiteBalance;
    }
   
    public void setHueFilterPercent2X(float ivalue) {
        ensureColorFilter();
        this.hue=ivalue;
        if(colorFilterChain!=null){
            this.colorFilterChain.setHue(ivalue);
        }
    }
    
    public float getHueFilterPercent2X(){
        return hue;
    }

    /**
     * 设置EV调整滤镜, 滤镜支持实时调整
     * @param ivalue 范围[0----1.0----2.0];默认为1.0 ;
     */

    public void setExposurePercent2X(float ivalue) {
        ensureColorFilter();
        this.exposure=ivalue;
        if(colorFilterChain!=null){
            this.colorFilterChain.setExposure(ivalue);
        }
    }
    public float getExposurePercent2X(){
        return exposure;
    }
    /**
     * 设置锐化调整滤镜, 滤镜支持实时调整
     * @param ivalue: 范围[0----1.0----2.0];默认为1.0 ;
     */

    public void setSharpFilterPercent2X(float ivalue){
        ensureColorFilter();
        this.sharpness=ivalue;
        if(colorFilterChain!=null){
            this.colorFilterChain.setSharpness(ivalue);
        }
    }
    public float getSharpFilterPercent2X(){
        return sharpness;
    }
    
    /**
     * 设置美颜程度, 为0时关闭美颜
     * @param ivalue: 美颜程度
     */

    public void setBeautyLevel(float ivalue){
        // A level of 0 disables the chain but keeps it, so it still stays part of applyAllFilters.
        beautyLevel=ivalue;
        
        synchronized (this.effectLock) {
            if(beautyFilterChain==null){
                beautyFilterChain=new BeautyFilterChain(this.context);
            }
            
        }
        
        if(ivalue==0){
            beautyFilterChain.disable();
        }else{
            beautyFilterChain.setBeautyLevel(ivalue);
        }
    }
    
    public float getBeautyLevel(){
        return beautyLevel;
    }
    
    
    public void setFilter(LanSongFilter bf) {
         synchronized (this.effectLock) {
             // Replaces every active and pending filter. Old renderers are destroyed and new ones
             // attached at the next checkDisplayState. A null argument only clears.
             if (this.activeFilters.size() > 0) {
                 this.removedFilters.addAll(this.activeFilters);
                 this.activeFilters.clear();
             }
             this.removedFilters.addAll(this.pendingFilters);
             this.pendingFilters.clear();
             if (bf != null) {
                //模糊滤镜拆分为两个滤镜处理
                 if(bf instanceof LanSongGaussianBlurFilter){
                     LanSongGaussianBlurFilter df = (LanSongGaussianBlurFilter) bf;
                     this.pendingFilters.add(new FilterRenderer2(this.context,df.getBlurBody1()));
                     this.pendingFilters.add(new FilterRenderer2(this.context,df.getBlurBody2()));

                 }else if(bf instanceof LanSongBlurFilter){
                     LanSongBlurFilter df = (LanSongBlurFilter) bf;
                     this.pendingFilters.add(new FilterRenderer2(this.context,df.getBlurBody1()));
                     this.pendingFilters.add(new FilterRenderer2(this.context,df.getBlurBody2()));
                 }else{
                     this.pendingFilters.add(new FilterRenderer2(this.context,bf));
                 }
             }
         }
    }    
    public void removeFilter(LanSongFilter bf) {
        synchronized (this.effectLock) {
            
            // Matches only renderers already in activeFilters, so a filter added since the last
            // frame can be removed only after it has been merged.
            if (bf != null) {
                if(bf instanceof LanSongGaussianBlurFilter){
                    LanSongGaussianBlurFilter lf = (LanSongGaussianBlurFilter) bf;
                    collectRemovedFilter(lf.getBlurBody1());
                    collectRemovedFilter(lf.getBlurBody2());
                }else if(bf instanceof LanSongBlurFilter){
                    LanSongBlurFilter lf = (LanSongBlurFilter) bf;
                    collectRemovedFilter(lf.getBlurBody1());
                    collectRemovedFilter(lf.getBlurBody2());
                }else{
                    collectRemovedFilter(bf);
                }
            }
        }
    }    
    private void collectRemovedFilter(LanSongFilter bf) {
        // Every active renderer whose filter equals the argument is queued, so duplicates are all
        // removed.
        for(FilterRenderer2 dp: this.activeFilters){
            if(bf.equals(dp.filter)){
                this.removedFilters.add(dp);
            }
        }
    }
    public void addFilter(LanSongFilter bf) {
        synchronized (this.effectLock) {
            if (bf != null) {
                //已经添加过的滤镜不再添加
                boolean exist=false;
                for(FilterRenderer2 dp: this.activeFilters){
                    if(dp.filter.equals( bf)){
                        exist=true;
                        break;
                    }
                }
                if(exist==false){
                    if(bf instanceof LanSongGaussianBlurFilter){
                        LanSongGaussianBlurFilter lf = (LanSongGaussianBlurFilter) bf;
                        this.pendingFilters.add(new FilterRenderer2(this.context,lf.getBlurBody1()));
                        this.pendingFilters.add(new FilterRenderer2(this.context,lf.getBlurBody2()));

                    }else if(bf instanceof LanSongBlurFilter){
                        LanSongBlurFilter lf = (LanSongBlurFilter) bf;
                        this.pendingFilters.add(new FilterRenderer2(this.context,lf.getBlurBody1()));
                        this.pendingFilters.add(new FilterRenderer2(this.context,lf.getBlurBody2()));
                    }else{
                        this.pendingFilters.add(new FilterRenderer2(this.context,bf));
                    }
                }
            }
        }
    }
    
    public void removeAllFilter() {
        // Active and still-pending renderers all go to the removal list; checkDisplayState
        // destroys them on the render thread.
        synchronized (this.effectLock) {
            if (this.activeFilters.size() > 0) {
                this.removedFilters.addAll(this.activeFilters);
                this.activeFilters.clear();
            }
            this.removedFilters.addAll(this.pendingFilters);
            this.pendingFilters.clear();
        }
    }

    /**
     * 设置视频图层的播放速度;<br>
     * 仅限于视频图层/拼接视频图层,其他图层调用此函数会报错;
     * @param speed  速度
     */
    
    public void setVideoSpeed(float speed){
        // In this class, a speed change only marks the layer for an update; subclasses carry out
        // the actual speed.
        if(this.layerType==7 || this.layerType==1){
            this.needsUpdateFlag.set(true);
        }else{
            LSOLog.e("set video speed error. only video support video speed.(\u53ea\u662f\u89c6\u9891\u652f\u6301\u8c03\u901f) ");
        }
    }
    /**
     * 获取视频速度,默认情况速度为1.0;
     * @return 返回
     */
    public float getVideoSpeed(){
        LSOLog.e("get Video speed error. call parent API");
        return 1.0f;
    }
    
    public String getVideoPath(){
        return this.originalPath;
    }
    //倒序视频
    public void setVideoReverseAsync(final boolean flag, OnVideoReverseListener listener){
        if(this.layerType==7 || this.layerType==1){
            this.needsUpdateFlag.set(true);
        }else{
            LSOLog.e("set video reverse error. only video support video reverse.(\u53ea\u662f\u89c6\u9891\u652f\u6301\u5012\u5e8f) ");
        }
    }
    //是否倒序视频的标记
    public boolean isVideoReverse(){
        return  false;
    }

    /**
     * 根据合成的时间戳, 增加一个特效文件;
     * @param fullPath: JSON文件路径
     * @param addAtComTimeUs 在合成中的时间戳, 单位us
     * @return 返回特效对象
     */
    
    public LSOEffect addEffectAtCompTimeUs(String fullPath,long  addAtComTimeUs){
       
        // The time must lie inside the layer, inclusive: for a layer at 2s lasting 8s, 2s..10s is
        // accepted. The effect is built with the layer's span and then moved to the requested comp
        // time.
        if(this.effects.size()>LSOMaxValue.maxLayerEffectCount()){
            LSOLog.e("effect list size is more than "+LSOMaxValue.maxLayerEffectCount());
            return null;
        }
        synchronized (this.effectLock) {
            if(FileUtils.fileExist(fullPath) && addAtComTimeUs>=this.startTimeOfComp && addAtComTimeUs<=(this.startTimeOfComp+this.displayDurationUs)){
                try {
                    LSOEffect ef=new LSOEffect(fullPath,startTimeOfComp,displayDurationUs);
                    ef.setStartTimeOfComp(addAtComTimeUs);
                    this.effects.add(ef);
                    return ef;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is "+fullPath ,e);
                    return null;
                }
            }
            LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
        }
        return null;
    }
    
    
    
    /**
     * 增加一个特效到当前图层的最开始处;
     * @param fullPath: JSON文件路径
     * @return 返回特效对象
     */
    
    public LSOEffect addEffectAtLayerHead(String fullPath){
        // Refused once the list already holds more than 20 entries, including effects still
        // waiting to be removed.
        if(this.effects.size()>20){
            LSOLog.e("effect list size is more than 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u7279\u6548\u4e2a\u6570\u662f20\u4e2a");
            return null;
        }
        synchronized (this.effectLock) {
            if(FileUtils.fileExist(fullPath) ){
                
                try {
                    LSOEffect ef = new LSOEffect(fullPath,startTimeOfComp,displayDurationUs);
                    ef.setStartTimeOfComp(startTimeOfComp);
                    this.effects.add(ef);
                    return ef;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is "+fullPath ,e);
                }
                
            }else{
                LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
            }
        }
        return null;
    }
    public LSOEffect addEffectAtLayerEnd(String fullPath){
                 
        if(this.effects.size()>20){
            LSOLog.e("effect list size is more than 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u7279\u6548\u4e2a\u6570\u662f20\u4e2a");
            return null;
        }
        synchronized (this.effectLock) {
            if(FileUtils.fileExist(fullPath) ){
                 
                 try {
                    LSOEffect ef = new LSOEffect(fullPath,startTimeOfComp,displayDurationUs);
                    // Aligns the effect's end with the layer's end: a layer from 2s to 10s and a
                    // 1.5s effect give a start of 8.5s.
                    ef.setStartTimeOfComp(startTimeOfComp+displayDurationUs-ef.getDisplayDurationUs());
                    this.effects.add(ef);
                    return ef;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is "+fullPath ,e);
                }
                
            }else{
                LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
            }
         }
         return null;
    }
    /**
     * 获取所有的特效列表
     * @return 特效列表的拷贝
     */
    public List<LSOEffect> getAllEffectList(){
        List<LSOEffect> lt;        
        // Returns a copy taken under the lock, so callers can iterate it while the render thread
        // changes the real list.
        synchronized (this.effectLock) {
            lt = new ArrayList<>();
            lt.addAll(this.effects);
        }
        return lt;
    }
    
    /**
     * 把该图层所有特效去除掉.
     */
    public void removeAllEffectList(){
        synchronized (this.effectLock) {
            // Only flags each effect; applyAllFilters releases and removes them on the render
            // thread.
            for(LSOEffect bp: this.effects){
                bp.requestReset();
            }
        }
    }

    /**
     * 从当前图层中, 把该特效去除掉;
     * @param le:LSOEffect
     */
    public void removeEffect(LSOEffect le){
        synchronized (this.effectLock) {
            if(le!=null && this.effects!=null && this.effects.contains(le)){
                le.requestReset();
            }
        }
    }
    public void playEffect(LSOEffect le){
        // Asks the effect player to play the effect's own comp-time range.
        if(le!=null && this.effectPlayer!=null ){
            long endTime=le.getStartTimeOfComp()+le.getDisplayDurationUs();
            this.effectPlayer.onTimeRange(le.getStartTimeOfComp(), endTime);
        }else{
            LSOLog.e("playEffect error. effect is:"+le);
        }
    }
    
    public static boolean isEffectJson(String path){
        // True only when the file exists and TimeUtil.fileContainsMask accepts it.
        if(FileUtils.fileExist(path) && TimeUtil.fileContainsMask(path)){
            return true;
        }else{
            return false;
        }
    }
    
    
    /**
      * 给图层增加一个动画
      */
     
     public LSOAnimation addAnimationAtCompTimeUs(String jsonPath,long addAtComTimeUs){

         // The last constructor argument is 3 for animations placed by comp time, 1 for the head
         // slot and 2 for the end slot.
         if(this.animations.size() > 20){
             LSOLog.e("The maximum number of animations is 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u52a8\u753b\u4e2a\u6570\u662f20\u4e2a)" );
             return null;
         }
         synchronized (this.effectLock){
             if(FileUtils.fileExist(jsonPath) && addAtComTimeUs>=this.startTimeOfComp && addAtComTimeUs<=(this.startTimeOfComp+this.displayDurationUs)){
                 try {
                     LSOAnimation af=new LSOAnimation(jsonPath,this.startTimeOfComp,this.displayDurationUs, 3);
                     af.setStartTimeOfComp(addAtComTimeUs);
                     this.animations.add(af);
                     return af;
                 } catch (Exception e) {
                     LSOLog.e(" addAnimationAtCompTimeUs error. jsonPath is "+jsonPath ,e);
                     return null;
                 }
             }
             LSOLog.e("addAnimationAtCompTimeUs error, file is not exist. or  add time position error.");
         }
        return null;
    }
     
     /**
      * 设置当前图层的开始的动画, 如果已经设置过, 会先移除上一次在开头添加的动画
      */
     
     public LSOAnimation setAnimationAtLayerHead(String jsonPath){
         synchronized (this.effectLock) {
             if(FileUtils.fileExist(jsonPath)  ) {
                 // The previous head animation is flagged for removal only if it is still in the
                 // list. The new one starts at the layer start and takes the head slot.
                 if(this.layerHeadAnimation!=null){
                     if(this.animations!=null){  //先删除开头部分的动画,此为单例
                         if(this.animations.contains(this.layerHeadAnimation)){
                             LSOLog.w("setAnimationAtLayerHead . remove last head animation(\u79fb\u51fa\u4e0a\u4e00\u4e2a\u5165\u573a\u52a8\u753b)");
                             this.layerHeadAnimation.requestReset();
                         }
                     }
                 }
                 try {
                     LSOAnimation af= new LSOAnimation(jsonPath,startTimeOfComp,displayDurationUs, 1);
                     af.applyStartTime(this.startTimeOfComp);
                     this.animations.add(af);
                     this.layerHeadAnimation = af;
                     return this.layerHeadAnimation;
                 } catch (Exception e) {
                     LSOLog.e(" addAnimationAtLayerHead error jsonPath is "+jsonPath,e);
                 }
             }else{
                 LSOLog.e("addAnimationAtLayerHead error, file is not exist.");
             }
             return null;
         }
     }
     
     /**
      * 设置当前图层的结束动画, 如果已经设置过, 会先移除上一次的结束动画, 然后新建一个结束动画
      * @param jsonPath
      */
     
     public LSOAnimation setAnimationAtLayerEnd(String jsonPath){
        
         synchronized (this.effectLock) {
             if(FileUtils.fileExist(jsonPath) ) {
                 if(this.layerEndAnimation != null){
                     if(this.animations!=null){  //先删除结尾部分的动画,此为单例
                         if(this.animations.contains(this.layerEndAnimation)){
                             LSOLog.w("setAnimationAtLayerEnd . remove last end animation(\u79fb\u51fa\u4e0a\u4e00\u4e2a\u51fa\u573a\u52a8\u753b)");
                             this.layerEndAnimation.requestReset();
                         }
                     }
                 }
                 try {
                     LSOAnimation af= new LSOAnimation(jsonPath,startTimeOfComp,displayDurationUs, 2);
                     // Aligns the end of the animation with the end of the layer: a layer from 0s
                     // to 6s and a 1s animation give a start of 5s.
                     af.applyStartTime(startTimeOfComp+displayDurationUs-af.getDisplayDurationUs());
                     this.layerEndAnimation = af;
                     this.animations.add(af);
                     return this.layerEndAnimation;
                 } catch (Exception e) {
                     LSOLog.e(" addAnimationAtLayerEnd. jsonPath is "+jsonPath,e);
                 }
             }else{
                 LSOLog.e("addAnimationAtLayerEnd error, file is not exist.");
             }
             return null;
         }
     }
     
     /**
      * 获取图层的所有动画
      * @return:List<LSOAnimation>
      */
     public List<LSOAnimation> getAllAnimationList(){
         List<LSOAnimation> lt;
         synchronized (this.effectLock) {
             lt = new ArrayList<LSOAnimation>();
             lt.addAll(this.animations);
         }
         return lt;
     }
     
     
     public void removeAllAnimationList(){
         synchronized (this.effectLock) {
             for(LSOAnimation bp: this.animations){
                 bp.requestReset();
             }
         }
     }
     /**
      * 从当前图层移除某个特定动画
      * @param af :
      */
     public void removeAnimation(LSOAnimation af){
         synchronized (this.effectLock) {
             if(af!=null && this.animations!=null && this.animations.contains(af)){
                 af.requestReset();
             }
         }
     }
     
     public void playAnimation(LSOAnimation af){
         // Plays only animations that belong to this layer, over their own comp-time range.
         if(af!=null && this.animations!=null && this.animations.contains(af)){
             long endTime=af.getStartTimeOfComp()+af.getDisplayDurationUs();
             this.effectPlayer.onTimeRange(af.getStartTimeOfComp(), endTime);
         }else{
             LSOLog.e("playAnimation error  animation is null");
         }
     }
     
     
     
     /**
      * 把下一个图层持续的时间设置到当前图层里面来;
      * 转场动画的时长不能超过下一个图层时长的三分之一;
      * 如果下一个图层的时长不大于0, 则取消转场.
      * @param durationUs: 下一个图层持续的时间.
      */

     protected final void setNextLayerDurationUs(long durationUs){
         this.nextLayerDurationUs = durationUs;
         
         // A next layer with no duration leaves no room for a transition, so any existing one is
         // cancelled.
         if(this.nextLayerDurationUs<=0 && this.transition!=null){
             this.cancelTransition();
             LSOLog.d("next layer display duration is less than 0 second. cancel transition. layerIndex:"+this.layerIndex);
         }
         
     }
     protected final long getNextLayerDurationUs(){
         return this.nextLayerDurationUs;
     }

     private long clampTransitionDuration(long dUus){
         // Applies three caps: at most 3s, and at most a third of this layer and of the next one.
         // Integer division applies. A 1s request with a 2.4s layer and a 6s next layer gives
         // 0.8s. Non-positive results become 0.
         long durationUs=dUus;

         if(durationUs >3*1000000){//转场动画最大不能超过3s
             durationUs=3*1000000;
         }

         // 不能超过当前图层显示时长的三分之一
         if(durationUs>this.displayDurationUs/3){
             durationUs=this.displayDurationUs/3;
         }

         // 不能超过下一个图层时长的三分之一
         if(durationUs>this.nextLayerDurationUs/3){
             durationUs=this.nextLayerDurationUs/3;
         }
         if(durationUs <=0){
             durationUs=0;
         }
         return durationUs;
     }
     /**
      * 给当前图层设置一个转场动画的path，要求基于json格式的动画 ;并且动画的分辨率不大于1280x720;
      *  该转场动画只有拼接图层能用, 其他图层不可以
      * @param maskJsonPath  动画json的路径
      * @return: bool 设置成功返回true ,  否则返回false
      */
     public boolean setTransitionMaskPath(String maskJsonPath){

         // A next-layer duration below 1 means none has been set, so there is no transition room.
         if(this.nextLayerDurationUs<1){
             LSOLog.d("setTransitionMaskPath error. next layer duration is litter than 1 second;");
             return false;
         }

         if(this.layerType !=1 && this.layerType!=2 ){
             LSOLog.e(" only concat layer support transition;");

             return false;
         }
         MaskAnimation maf=null;
         // Starts from a 1s default, which clampTransitionDuration may shorten.
         long durationTransitionUs = 1*1000000;

         //已经加载过的动画, 直接复用.
         if(SourcePool.getInstance().contains(maskJsonPath)  ){
             if(this.transition==null){
                 this.transition = new PlaybackSource();
             }
             maf = SourcePool.getInstance().get(maskJsonPath);
             maf.retainRef();
         }else{
             maf = new MaskAnimation(maskJsonPath);

             if(!maf.prepare()){
                 LSOLog.e("setTransitionMaskPathAndDuration error. mask path path is:"+maskJsonPath);
                 return false;
             }else{
                 if(this.transition==null){
                     this.transition = new PlaybackSource();
                 }

                 // Compares pixel counts, so 1280x720 and 720x1280 both pass, while anything with
                 // more than 921600 pixels is released and refused.
                 if((maf.getWidth() *maf.getHeight()) > (720*1280)){
                     LSOLog.e("mask json width and height not bigger then 720x1280");
                     maf.release();
                     return false;
                 }
                 SourcePool.getInstance().put(maskJsonPath, maf);
             }
         }

         durationTransitionUs = clampTransitionDuration(durationTransitionUs);

         this.transitionDurationUs = durationTransitionUs;
         // Starts the mask animation over the clamped duration. Concat neighbours are notified
         // because the transition changes how the layers overlap.
         this.transition.start(maf,this.transitionDurationUs );
         this.needsUpdateFlag.set(true);
         this.notifyDurationChanged();

         return true;
     }
     
     //设置转场动画的时间
     public void setTransitionDurationUs(long durationUs){
         // Works only while a transition is active; the clamped value moves the transition to that
         // position and becomes its new duration.
         long clampedUs = clampTransitionDuration(durationUs);
         
         if(this.transition!=null && this.transition.isActive()){
             this.transition.seekTo(clampedUs);
             this.transitionDurationUs = clampedUs;
             this.notifyDurationChanged();
         }else{
             LSOLog.e("setTransitionDurationUs error  transition is disable");
         }
     }
     
     public void playTransition(){
         if(this.effectPlayer!=null && this.transition!=null && this.transition.isActive()){
             // The transition covers the layer's last transitionDurationUs: start 0s, duration 5s
             // and 0.8s give 4.2s..5s.
             long startTime= this.startTimeOfComp+this.displayDurationUs-this.transitionDurationUs;
             long endTime  = startTime+this.transitionDurationUs;

             this.effectPlayer.onTimeRange(startTime, endTime);
         }else{
             LSOLog.e("playTransition error  transition is disable");
         }
     }
     
     public void cancelTransition(){
         // The transition object is dropped, so the next setTransitionMaskPath creates a new one.
         if(this.transition!=null){
             this.transition.deleteFiles();
             this.transitionDurationUs=0;
             this.transition.seekTo(0);
             this.needsUpdateFlag.set(true);
             this.transition =null;
             this.notifyDurationChanged();
         }
     }

     /**
      * 获取转场动画在合成中开始播放的时间
      * @return
      */

     public long getTransitionStartTimeOfComp(){
         return startTimeOfComp+displayDurationUs-transitionDurationUs;
     }
     
     
     private int applyAllFilters(int mCurrTextureID) {
         
         // Runs the whole chain under effectLock on the render thread. Each stage consumes the
         // previous texture id. Filters get layer-local time; animations and effects get comp
         // time.
         synchronized (this.effectLock) {
             
           int     nextTextureID = mCurrTextureID;
           // Layer-local time: a comp time of 7s for a layer starting at 2s gives 5s.
           long tluS=this.currentTimeUs-this.startTimeOfComp;
           // By default, green matting runs first. With afterGreenMatting set, it runs after the
           // animations instead, further down the chain.
           if(this.afterGreenMatting==false  && this.baseFilters.isEmpty()==false){
               for(int i=0;i<this.baseFilters.size();i++){
                   nextTextureID=this.baseFilters.get(i).drawFrame(this.originalWidth, this.originalHeight, nextTextureID,tluS);
               }
           }
           
           if(this.beautyFilterChain!=null){
               nextTextureID = this.beautyFilterChain.process(this.assetWidth, this.assetHeight, nextTextureID, tluS);
           }
           
           if(colorFilterChain!=null){
               nextTextureID =this.colorFilterChain.applyFilters(this.assetWidth, this.assetHeight, nextTextureID, tluS);
           }
         
           if(this.activeFilters.size()>0){
               for (FilterRenderer2 fil : this.activeFilters) {
                   nextTextureID=fil.drawFrame(this.assetWidth, this.assetHeight, nextTextureID,tluS);
               }
           }
           //如果有额外的纹理处理.
           if(this.textureOutListener!=null){
               // Keeps the input texture so a failing or declining listener leaves the chain
               // unchanged.
               int onGpuTextureId=nextTextureID;
               try {
                   int tid = this.textureOutListener.textureProcessOnGPU(onGpuTextureId, this.originalWidth, this.originalHeight);
                   if(tid!=-1){
                       nextTextureID =tid;
                   }
               } catch (Exception e) {
                   LSOLog.e("LSOCamLayer onLayerTextureOutListener  error. exception is ",e);
                   nextTextureID =onGpuTextureId;
               } 
           }
           //马赛克区域的处理.
           if(this.activeMosaicRects.size()>0){
                for(LSOMosaicRect rect: this.activeMosaicRects){
                    nextTextureID = rect.applyMosaic(this.assetWidth, this.assetHeight,  nextTextureID, tluS);
                }
            }
           
           //先移除已结束的动画, 再绘制其余的动画.
           if(this.animations!=null && this.animations.size() >0){
               // Walks backwards so removing flagged animations does not skip entries; the
               // remaining ones then draw in insertion order.
               for (int i =this.animations.size()-1; i>=0;i--) {
                   LSOAnimation af = this.animations.get(i);
                   if(af.isResetPending()){
                       af.releaseResources();
                       this.animations.remove(af);
                   }
               }
               for(LSOAnimation af: this.animations){
                   nextTextureID = af.renderFrame(this.assetWidth,this.assetHeight,nextTextureID,this.currentTimeUs);
               }
            }
           
           if(this.afterGreenMatting  && this.baseFilters.isEmpty()==false){
               for(int i=0;i<this.baseFilters.size();i++){
                   nextTextureID=this.baseFilters.get(i).drawFrame(this.originalWidth, this.originalHeight, nextTextureID,tluS);
               }
           }
           
           // The mask runs after green matting and animations, at the first-recorded source size,
           // and before the effects.
           if(this.maskFilter!=null){
               nextTextureID =this.maskFilter.drawFrame(this.originalWidth, this.originalHeight, nextTextureID, tluS);
           }
           
           
            if(this.effects!=null && this.effects.size() >0){
                // Same two-step pass as for animations: flagged effects are released and removed
                // first, then the remaining ones draw.
                for (int i =effects.size()-1; i>=0;i--) {
                    LSOEffect af = effects.get(i);
                    if(af.isResetPending()){
                        af.releaseResources();
                        effects.remove(af);
                    }
                }
                for(LSOEffect af: this.effects){
                    nextTextureID = af.renderFrame(this.assetWidth,this.assetHeight,nextTextureID,this.currentTimeUs);
                }
            }

            if(this.transition!=null){
                if(this.currentTimeUs>(startTimeOfComp+displayDurationUs-this.transitionDurationUs)){
                    // Time inside the transition: start 0s, duration 5s, transition 0.8s and
                    // t=4.5s give 0.3s. The transition only runs after its start point.
                    long tlusS=this.currentTimeUs-this.startTimeOfComp-this.displayDurationUs+this.transitionDurationUs;

                    nextTextureID = transition.pushFrame(nextTextureID,this.assetWidth,this.assetHeight,tlusS);
                }
            }
            
            return nextTextureID;
        }
    }


    /**
     * 关闭一个图层的绿幕抠图.
     */
    public void cancelGreenMatting(){
        // Only clears the flag; the next updateRenderState destroys the base renderers.
        this.greenMattingEnabled.set(false);
    }
    /**
     * 当前图层是否开启了绿幕抠图.
     * @return 返回true,则说明有处理,false说明没有处理.
     */
    public boolean isGreenMatting(){
        return this.greenMattingEnabled.get();
    }
    /**
     * 设置绿幕抠图处理.
     */
    public void setGreenMatting(){
        // Turns matting on again with the last level used.
        this.setGreenMattingLevel(this.greenMattingLevel);
    }
    public int getGreenMattingLevel(){
        return this.greenMattingLevel;
    }
    /**
     * 设置绿幕抠图的程度,在开启绿幕后即时生效; 小于等于0时关闭绿幕抠图.
     * @param level
     */
    public void setGreenMattingLevel(int level){
        // The level is stored before the filter exists and applied when updateRenderState builds
        // it. A level of 0 or less turns matting off and keeps the previous level.
        if(level>0){
            this.greenMattingLevel=level;
            if(this.greenMattingEnabled.get() && this.greenMatting!=null){
                this.greenMatting.setLevel(level);
            }
            this.greenMattingEnabled.set(true);            
        }else{
            this.greenMattingEnabled.set(false);
        }
    }
    /**
     * 设置绿幕保留值的程度.
     * @param hold
     */
    public void setGreenMattingHoldValue(int hold){
        // Uses 0 as the lower bound of the hold range.
        setGreenMattingColorHoldRange(0, hold);
    }
    
    
    /**
     * 设置绿幕抠图的保留颜色范围值.
     * @param min
     * @param max
     */
    public void setGreenMattingColorHoldRange(int min,int max){
        
        // Works only after a frame has built the matting filter while matting is enabled; before
        // that, the call is only logged.
        if(this.greenMattingEnabled.get() && this.greenMatting!=null){
            this.greenMatting.setColorHoldRange(min,max);
        }else{
            LSOLog.e( "setGreenMattingColorHoldRange  error  min:"+min+" max:"+max);
        }
    }
    
    /**
     * 设置Mask遮罩图片.
     * @param maskBitmap 遮罩图片
     * @param flag 传递给遮罩滤镜的标记
     */
    
    public void setMaskBitmapWithRecycle(Bitmap maskBitmap,boolean flag){
        // Null or recycled bitmaps are ignored. Otherwise the bitmap is staged for
        // updateRenderState, and a second call before the next frame replaces the first one.
        if(maskBitmap==null || maskBitmap.isRecycled()){
            return ;
        }
        synchronized (this.maskLock) {
            this.maskBitmap=maskBitmap;
            this.maskState =1;//准备新的
            this.maskFlag=flag;
        }
    }
    
    /**
     * 取消一个图片的遮罩操作.
     */
    
    public void cancelMaskBitmap(){
        synchronized (this.maskLock) {
            // updateRenderState destroys the current mask renderer on the next frame.
            maskState=2;
        }
    }
    
    /************************* 对指定区域做模糊/马赛克处理  **********************/
    /**
     * 根据当前图层在合成中的大小, 创建一个默认的LSORect.
     * @return   返回一个默认的LSORect
     */
    public LSORect getDefaultMosaicRect(){
        // Based on the layer's current box in composition coordinates, with its size truncated to
        // int.
        LSORect cr=this.getCurrentRectInView();
        return LSOMosaicRect.defaultRect((int)cr.width, (int)cr.height);
    }
    
    /**
     * 增加一个模糊/马赛克处理
     */
    
    public LSOMosaicRect addMosaicRect(){
        synchronized (this.effectLock) { 
            // The rect gets the container size, the layer's top-left corner and its display
            // duration. It is staged and takes effect after the next checkDisplayState merge.
            LSORect r=this.getCurrentRectInView();
            LSOMosaicRect mr=new LSOMosaicRect(this.containerWidth, this.containerHeight, r.x, r.y, displayDurationUs);
            
            this.newMosaicRects.add(mr);
            return mr;
        }
    }
    
    /**
     * 移除一个模糊/马赛克处理
     * @param lr;
     */
    
    public void removeMosaicRect(LSOMosaicRect lr){
        synchronized (this.effectLock) { 
            if(lr!=null ){
                // Only active rects can be removed; a rect added since the last frame is ignored
                // until it has been merged.
                if(this.activeMosaicRects.contains(lr)){
                    this.removedMosaicRects.add(lr);
                } 
            }
        }
    }
    
    
    /**
     * 移除所有的模糊/马赛克处理
     */
    
    public void removeAllMosaicRect(){
        synchronized (this.effectLock) { 
            // Active rects move to the removal list and are released by the next
            // checkDisplayState. Rects still waiting in newMosaicRects are not affected.
            if (this.activeMosaicRects.size() > 0) {
                this.removedMosaicRects.addAll(this.activeMosaicRects);
                this.activeMosaicRects.clear();
            }
        }
    }
    
    /**
     * 设置当前图层, 是否在绿幕处理之后处理其他的滤镜.
     * @param flag
     */
    public void setAfterDoGreenMatting(boolean flag){
        // Moves the green-matting stages after the animations in applyAllFilters, and changes the
        // release order in drawFilters to match.
        this.afterGreenMatting=flag;
    }
    /**
     * 此值用来设置音频的音量;
     * @param volume
     */
    public void setAudioVolume(float volume){
        this.audioVolume=volume;
    }
    
    public float getAudioVolume(){
        LSOLog.e("get Audio  Volume error. use parent LSOLayer method");
        return this.audioVolume;
    }
    
    
    protected void onAttach(){
        
    }
    protected void onDetach(){
        
    }
    
    
    /**
    * 设置是否强制渲染.
    */
   
   protected void setForceRender(boolean flag){
       // Lets refreshTexture draw layers that are marked to appear only in export.
       this.forceRenderFlag.set(flag);
   }
   
   protected String getSourcePathInternal(){
       return null; 
   }
   protected boolean needsRefresh(){
       return false;
   }
    

    /**
    * 设置背景模糊的程度, 大于0时背景为模糊处理, 并取消纯色背景.
    * @param bl:
    */

   public void setBackGroundBlurLevel(float bl){
       synchronized(this.backgroundLock){
          // Any call clears the background color. A level above 0 switches to a blur background; 0
          // or less returns to a transparent one, so the next frame frees any blur or bitmap
          // renderer. getMaxBlurLevel is not applied as a clamp here.
          this.backgroundBlurLevel=bl;
          this.backgroundRed=0;
          this.backgroundGreen=0;
          this.backgroundBlue=0;
          this.backgroundAlpha=0;
          if(bl >0){
              if(this.transformIO!=null){
                  this.transformIO.setColor(0, 0, 0, 0);
              }
              this.backgroundBitmapPath=null;
              this.backgroundType=3;
          }else{
              this.backgroundType=0;    
          }
       }
   }
   public float getBackGroundBlurLevel(){
       return this.backgroundBlurLevel;
   }
   
   /**
    * 设置当前图层背景为图片, 保存图片路径.
    * @param bitmapPath
    */
   public void setBackGroundBitmap(String bitmapPath){
       synchronized(this.backgroundLock){
           // Drops to transparent first, so if BitmapAsset throws, the layer is left with no
           // background instead of the previous one. On success, the renderer is built on the next
           // frame.
           this.backgroundType=0;//先关闭 再打开;
           this.backgroundRed=0;
           this.backgroundGreen=0;
           this.backgroundBlue=0;
           this.backgroundAlpha=0; 
           if(this.transformIO!=null){
               this.transformIO.setColor(0, 0, 0, 0);
           }
           try {
               
               this.backgroundBitmapPath=bitmapPath;
               
               this.backgroundBitmapSource =new BitmapAsset(bitmapPath);
               
               this.backgroundType =2;
            } catch (Exception e) {
                this.backgroundBitmapPath=null;
                 LSOLog.e("setBackGroundBitmap error.");
            }
       }
   }
   public String getBackGroundBitmapPath(){
       return this.backgroundBitmapPath;
       
   }
   
      
   /**
   * 获取背景色, r,g,b,a范围都是 0.0---1.0之间.
   */
  public float getBackGroundRedColor(){
      return this.backgroundRed;
  }
  public float getBackGroundGreenColor(){
      return this.backgroundGreen;
  }
  public float getBackGroundBlueColor(){
      return this.backgroundBlue;
  } 
  public float getBackGroundAlphaColor(){
      return this.backgroundAlpha;
  }
  
  
  
  
  public void setBackGroundColor(int color){
      synchronized(this.backgroundLock){
          
          this.backgroundType=0;//先关闭 再打开;
          // Converts 0..255 channels to 0..1: 0x80FF0000 gives red 1.0 and alpha about 0.502. The
          // color goes straight into the transform, and applyTransform applies it again after
          // every resize or rebuild.
          this.backgroundRed=android.graphics.Color.red(color)/255.0f;
          this.backgroundGreen=android.graphics.Color.green(color)/255.0f;
          this.backgroundBlue=android.graphics.Color.blue(color)/255.0f;
          this.backgroundAlpha=android.graphics.Color.alpha(color)/255.0f;
          this.backgroundBitmapPath=null;
          
          this.backgroundType =1;
          if(this.transformIO!=null){
              this.transformIO.setColor(this.backgroundRed, this.backgroundGreen, this.backgroundBlue, this.backgroundAlpha);
          }else{
              LSOLog.e("setBackGroundColor error.  transform IO  is null");
          }
      }

  }
  
  public float getMaxBlurLevel(){
      // Fixed value; no setter in this class clamps to it.
      return 8;
  }
  
  public boolean isBackGroundBlur(){
      if(this.backgroundType==3){
          return true;
      }
      return false;
  }
  
  public boolean isBackGroundBitmap(){
      if(this.backgroundType==2){
          return true;
      }
      return false;
  }
  /**
   * 获取图层的缩略图, 由子类实现.
   * @param listener: 缩略图的回调.
   */
  
  public void getThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener){
       // These thumbnail methods only log in this class and return null where a list is expected;
       // subclasses supply real thumbnails.
       LSOLog.e("parent layer getThumbnailAsync call failed . error");
  }

    public List<Bitmap> getThumbnailListWithCount(int count){
        LSOLog.e("parent layer getThumbnailAsync call failed . error");
        return null;
    }

    /**
     * 获取显示用的缩略图列表, 由子类实现.
     */
    public List<Bitmap> getDisplayThumbnailList(){
        LSOLog.e("parent layer getDisplayThumbnailList call failed . error");
        return null;
    }

    /**
     * 回到图层的开始位置, 比如暂停时新加入的视频图层; 父类不做处理.
     */
    public void rewind(){
    }

  @Override
  public String toString(){
      // Reports the size and the center in view coordinates, not composition coordinates.
      StringBuilder sb= new StringBuilder();
      
      sb.append("Layer Size: ");
      sb.append(getLayerWidth());
      sb.append(" x ");
      sb.append(getLayerHeight());
      sb.append("\n position:");
      sb.append(getPositionX());
      sb.append(" x ");
      sb.append(getPositionY());
      
      return sb.toString();
  }
    /**
     * 获取触摸点所在的图层, 父类返回空
     * @param fx 触屏X
     * @param fy 触屏y
     * @return 返回对象
     */
    protected LSOLayer getLayerAtPosition(float fx, float fy) {
        return null;
    }
    
    protected final boolean isTransformNull(){
        // True while either renderer is missing, e.g. before setCompAndViewSize or after
        // releaseResources.
        if(this.transformIO!= null  && this.textureIO!=null){
            return false;
        }
        return true;
    }
    
    
    protected void releaseResources() {
        // Must run on the GL thread because it destroys GPU objects. maskLock is taken inside
        // effectLock, and the texture listener is told to free its GPU state last.
        synchronized (this.effectLock) {
            if(colorFilterChain!=null){
                this.colorFilterChain.release();
                this.colorFilterChain=null; 
            }
            if(beautyFilterChain!=null){
                this.beautyFilterChain.release();
                this.beautyFilterChain=null;
            }
            for(FilterRenderer2 fil: this.removedFilters){
                fil.destroy();
            }
            this.removedFilters.clear();  
            
            for(FilterRenderer2 fil: this.activeFilters){
                fil.destroy();
            }
            this.activeFilters.clear();
            
            for(LSOMosaicRect rect: this.removedMosaicRects){
                rect.release();
            }
            this.removedMosaicRects.clear();                  
           
            for(LSOMosaicRect rect: this.activeMosaicRects){
                rect.release();
            }
            this.activeMosaicRects.clear();
            if(this.animations!=null && this.animations.size() >0){
                for (int i =this.animations.size()-1; i>=0;i--) {
                    LSOAnimation af = this.animations.get(i);
                    af.releaseResources();
                }
             }
            
            if(this.effects!=null && this.effects.size() >0){
                for (int i =this.effects.size()-1; i>=0;i--) {
                    LSOEffect af = this.effects.get(i);
                    af.releaseResources();
                }
             }
            
            if(this.transition!=null){
                this.transition.release();
                this.transition=null;
            }
            
            if(this.transformIO!=null){
                this.transformIO.release();
                this.transformIO =null;
            }
            if(this.textureBackgroundFilter!=null){
                this.textureBackgroundFilter.release();
                this.textureBackgroundFilter=null;
            }
            
            if(this.backgroundFilter != null){
                this.backgroundFilter.release();
                this.backgroundFilter=null;
            }
            
            if(this.textureIO!=null){
                this.textureIO.release();
                this.textureIO = null;
            }
            
            if(!this.baseFilters.isEmpty()){
                for(FilterRenderer2 bg: this.baseFilters){
                    bg.destroy();
                }
                this.baseFilters.clear();
            }
            synchronized (this.maskLock) {
                if(this.maskFilter!=null){
                    this.maskFilter.destroy();
                    this.maskFilter=null;
                }
            }
            if (pendingTasks != null) {
                pendingTasks.clear();
            }
            if (this.textureOutListener!= null) {
                this.textureOutListener.onReleaseOnGPU();
            }
        }
        // Lets initTransform run again, but a new transform must first come from
        // setCompAndViewSize or setViewSizeOnly, because this method sets transformIO to null.
        this.transformStarted.set(false);
    }
}
