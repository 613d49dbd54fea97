/*
 * Base for one layer of a VLog composition. It keeps the layer's source size, the composition and
 * view sizes and its time window, along with transform settings pushed into a FrameRenderer and a
 * chain of filters. Subclasses call setSourceInfo, which creates the transformer, and
 * setCompAndViewSize before initialize. Then, for each frame, they set a texture with
 * setTextureId, call renderFrame, and show the result with drawToViewport. renderFrame runs
 * beauty, color and user filters, then the transform. Filter changes from other threads are staged
 * under filterLock and take effect only in the next applyFilters.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VLog的图层基类;
 */
public abstract class LSOVLogLayer {

    private int layerType; // 图层的类型


    /**
     * When true, setSelected passes false as the second argument to setEffectEnabled.
     */
    protected boolean layoutFixed=false; //固定,不可以动
    private String tag=null; //图层tag标记;

    private String sourcePath=null; // 图层资源的路径,可以是视频, 图片的路径.
    
    /**
     * Set by setSourceInfo; every filter pass in applyFilters runs at this size.
     */
    protected int sourceWidth; // 图层的宽高;
    protected int sourceHeight; // 图层的宽高;

    protected int compWidth;   //合成内容的宽高;
    protected int compHeight;

    private int viewWidth; // 视图宽高;
    private int viewHeight; // 视图宽高;

    /**
     * Read only by getDisplayDurationUs, and only when the layer is open-ended.
     */
    private long compEndTimeUs; //合成的总时长(时间最长的图层). 

    /**
     * 0 means visible and 4 means hidden; setVisibility stores no other value.
     */
    private AtomicInteger visibility =new AtomicInteger(0); // 组件显示由这个visibility控制.
    /**
     * Updated by isVisibleAt and read by isActive and applyFilters, so isVisibleAt has to run
     * first in each frame.
     */
    protected long currentTimeUs = 0;

    /**
     * Created by setSourceInfo. setPosition and initialize use it without a null check, so
     * setSourceInfo must come first; the other transform setters do nothing until then.
     */
    private FrameRenderer transformer;
   
    /**
     * Start equal to the source size; setScaledValue replaces these together with scaleWidth and
     * scaleHeight.
     */
    private float layerWidth;  // 图层的宽高. 默认是原始视频的宽高
    private float layerHeight;
    
    private float scaleWidth;  // 图层 肉眼看到的宽高;
    private float scaleHeight;
    
    
    private float rotation; //当前图层的选中角度;
    
    /**
     * Composition pixels with y growing downward, as setPosition(LSOLayerPosition) places TOP at
     * scaleHeight/2. setCompAndViewSize resets them to the composition center.
     */
    private float positionX; //当前图层中心点 在VLog制作 中的X轴位置
    private float positionY; //当前图层中心点 在VLog制作 中的Y轴位置
    //设置的比例显示大小:
    private float fitWidth ;  //比如铺满时候的宽高;
    private float fitHeight ;
    
    private long startTimeUs = 0;       // 图层在合成中的开始时间
    /**
     * When true, the layer lasts until compEndTimeUs instead of for displayDurationUs.
     */
    private AtomicBoolean openEnded = new AtomicBoolean(false);
    /**
     * Long.MAX_VALUE until setSourceInfo copies in the source duration.
     */
    protected long displayDurationUs = Long.MAX_VALUE;
    private long originalDurationUs; 
    
    private ViewportRenderer viewport;
    private float audioVolume=0.0f;
    
    private AtomicBoolean selected = new AtomicBoolean(false); //是否被选中.
    /**
     * Holds the input texture before renderFrame and the transformed output after it.
     */
    private int textureId;  //输入的纹理ID
    
    /**
     * initialized makes initialize run only once until releaseResources clears it. rendered marks
     * that renderFrame has run since the layer was last deactivated.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean rendered = new AtomicBoolean(false);

    private boolean mirrorX,mirrorY; //是否左右镜像
    private LSOLayerPosition position=LSOLayerPosition.NONE;

    private boolean positionAnchored=false;

    private float opacity=1.0f; //当前选中的透明度;
    
    
    private FilterAdjuster colorFilters;   //色彩类滤镜.
    private BeautyFilterChain beautyFilter;//美颜类.
    
    /**
     * Guards the three filter lists and the lazy creation of colorFilters and beautyFilter, so
     * changes made from other threads do not interleave with the render pass in applyFilters.
     */
    private Object filterLock=new Object();
    
    /**
     * Changes are staged: addedFilters and removedFilters hold work that applyFilters applies to
     * activeFilters, which is the list actually drawn.
     */
    private List<FilterRenderer2> addedFilters = new ArrayList<FilterRenderer2>();
    private List<FilterRenderer2> removedFilters =  new ArrayList<FilterRenderer2>();
    private List<FilterRenderer2> activeFilters =  new ArrayList<FilterRenderer2>();
	
    /**
     * 构造函数;
     */
    protected LSOVLogLayer(int type) {
    		layerType=type;

    	 this.viewport = new ViewportRenderer();
    }
    
    /**
     * 初始化, 加载资源, 设置视频, 图片的大小,时长等信息;
     * 获得时间, 调用此函数. 
     */
    protected final void setSourceInfo( String filePath ,  int width, int height,long duration){
        // Resets the layer size to the source size, rotation to 0 and the display duration to the
        // full source duration. The transformer is created only on the first call, so later calls
        // keep its earlier size.
        this.sourcePath=filePath;
    	this.sourceWidth=width;
    	this.sourceHeight=height;
    	
    	this.originalDurationUs = duration;
    	
    	this.layerWidth=sourceWidth;
    	this.layerHeight=sourceHeight;
    	rotation=0;
    	
    	displayDurationUs=this.originalDurationUs;
    	if(transformer==null){
    		transformer = new FrameRenderer(sourceWidth, sourceHeight);
    	}
    }
    /**
     * 获得图层的类型
     * @return 返回图层的类型
     */
    public int getLayerType(){
    	return layerType;
    }
    /**
     * 获取图层的原始播放时长,, 视频图层则为视频本身的时长;  单位是微秒
     * @return 返回原始播放时长
     */
    public long getOriginalDurationUs() {
        return originalDurationUs;
    }
    /**
     * 设置合成的结束时间;
     * @param timeUs
     */
    protected final void setCompEndTime(long timeUs){
    	this.compEndTimeUs=timeUs;
    }
    /**
     * 获得当前图层持续时间;
     * 
     * @return 微秒单位
     */
    public long getDisplayDurationUs() {
    	// An open-ended layer lasts from its start to the composition end. For example, start
    	// 2,000,000 and end 10,000,000 give 8,000,000.
    	if(openEnded.get()){
    		return (compEndTimeUs-startTimeUs);
    	}else{
    		return displayDurationUs;
    	}
    }
    /**
     *  需要外部来调用;
     *  设置当前图层的持续时间,(显示时长)
     *  时长单位是微秒
     *  默认显示时长是整个视频的时长;
     *  
     *  比如选择了一个5秒长的视频. 而你本图层设置为2秒长. 
     *  那本图层只在2秒的区间显示. 其他时刻不显示. 
     * @param t　单位微秒; 
     */
    public void setDisplayDurationUs(long t) {
    	// Must be strictly greater than one second: 1,000,000 is rejected and logged, and the old
    	// value is kept.
    	if (t > 1000000 ) {
           this.displayDurationUs = t;
        } else {
           LSOLog.e("setLayerDurationUs error. (时长最短是1秒)");
        }
    }
    /**
     * 需要内部来调用;
     * 得到当前图层的开始时间;
     * @return 开始时间
     */
    public  long getStartTimeOfComp(){
    	return  startTimeUs;
    }
    /**
     * 设置当前的合成视频宽高和 显示的View视图宽高;
     * 设置合成的视频宽高, 是VLog内部自动调用;
     * 
     * 
     * @param cw 合成视频宽
     * @param ch 合成视频高
     * @param vw 显示的View视图宽
     * @param vh 显示的View视图高
     */
    protected final void setCompAndViewSize(int cw,int ch,int vw,int vh){
        this.compWidth=cw;
        this.compHeight=ch;

        // Recenters the stored position only; setPosition is what pushes an offset to the
        // transformer.
        positionX=compWidth/2.0f;
        positionY=compHeight/2.0f;
        
        
        this.viewWidth=vw;
        this.viewHeight=vh;
        
    }
    /**
     * 得到当前图层在VLog合成中的占位, 不包含旋转角度, 只有水平和垂直方向.
     * 
     * @return 这个范围的rectangle
     */
    public LSORect getCurrentRectInComp(){
    	// Builds an axis-aligned box from the center and the layer size. For example, a 720x1080
    	// layer centered at (960, 540) gives (600, 0, 720, 1080).
    	float x = positionX - (layerWidth / 2);
		float y = positionY - (layerHeight / 2);
    	return (new LSORect(x ,y, layerWidth, layerHeight));
    }
    /**
     * 设置当前图层的音量
	 * 
     * @param volume 音轨音量
     */
    public void setAudioVolume(float volume){
    	this.audioVolume=volume;
    }
    
    public float getAudioVolume(){
    	return this.audioVolume;
    }
    /**
     * 获得当前图层在View视图中的位置;
     * @return
     */
    public LSORect getCurrentRectInView(){
    	// Scales the composition rectangle into view pixels. For example, a 1920x1080 composition
    	// shown in a 960x540 view gives rates of 0.5, so (600, 0, 720, 1080) becomes (300, 0, 360,
    	// 540).
    	float rateX = viewWidth / (float)(compWidth);
        float rateY = viewHeight / (float)(compHeight);
    	
		float x = (positionX - (layerWidth / 2)) * rateX;
		float y = (positionY - (layerHeight / 2)) * rateY;
    	return (new LSORect(x ,y, layerWidth*rateX, layerHeight*rateY));
    }
    
    /**
     * 设置当前图层是否被选中;
     * @param isSelected
     */
    public void setSelected( boolean isSelected){
    	selected.set(isSelected);
    	
        if (transformer != null) { 
           // The second argument is false when the layout is fixed.
           transformer.setEffectEnabled( isSelected  ,!layoutFixed );
        }
    }
    /**
     * 判断图层是否被选中;
     * @return
     */
    public boolean isSelected(){
       return this.selected.get();
    }
    /**
     * 进行对象初始化;  
     * @return
     */
    protected int initialize(){

        // Runs only once: later calls return 0 at once until releaseResources clears the flag.
        // Needs setSourceInfo and setCompAndViewSize to have run, since it uses the transformer
        // and both sizes.
        if ( initialized.get()){
            return 0;
        }

        initialized.set(true);
      
    	transformer.setSurfaceSize(this.compWidth, this.compHeight);
        viewport.setSize(viewWidth, viewHeight);
        
        return 0;
    }


    /**
     * 设置当前选择框大小; 发生变化时,同时要调用此函数.
     * @param outW
     * @param outH
     */
    protected final void setOutputSize(int  outW, int outH) {
        viewport.updateSize(outW, outH);
    }


    /**
     * Determine if the layer can render a frame at this moment.
     */
    protected boolean canDraw() {
        // Returns false here; a subclass that can draw overrides it.
        return false;
    }
    /**
     * Determine if the layer should render a frame at this timestamp.
     *
     * @param t1 the current time
     * @return true if this layer is visible at this time
     */
    protected final boolean isVisibleAt(long t1) {
       	// Records t as the layer's current time as a side effect; isActive and the filter time
       	// step use it later.
       	currentTimeUs = t1;
        //如果图层visible;
    	if( visibility.get()==0 ){//可见状态
			return true;
		}else{
			return false;
		}
    }
    
    /**
     * 设置当前选中的纹理ID;
     * 比如当前选中的是视频解码后的id, 或者是图片的ID;
     * @param id
     */
    protected final void setTextureId(int id){
    	this.textureId=id;
    }
    /**
     * 内部渲染处理 ;
     * 1) 先使用滤镜滤镜效果;
     * 2) 再进行矩阵变化后 ;返回变换后的纹理ID
     */
    protected void renderFrame( ){
    	// Marks the layer as rendered, so isActive calls onDeactivated once the layer leaves its
    	// window. textureId is replaced by the filtered, then transformed, result. A fresh input
    	// must therefore be set with setTextureId before each call, or the previous output is
    	// processed again.
    	rendered.set(true);
    	textureId=applyFilters(textureId);
    	textureId=transformer.renderFrame(  textureId);
    }
    
    protected void drawToViewport(  ){
    	 if (viewport != null) {
            viewport.drawTexture(textureId);
         }
    }
    
    /**
     * Set the base timestamp for this layer timeline.
     * 
     */
    protected final void setStartTimeUs(long t) {
    	this.startTimeUs = t;
    }
    /** 
     * Set the tag name
     * 设置标记;
     * @param tag
     */
    public void setTag(String tag){
    	this.tag=tag;
    }
    /**
     * get the tag name;
     * 获得本图层上的标记tag;
     * @return
     */
    public String getTag(){
    	return this.tag;
    }
    public  int getVisibility( ){
    	return visibility.get();
    }
    /**
     * 设置图层的显示或隐藏
     * 
     * @param value 只接收两个值: 0 设置为可见, 4 设置为隐藏; 其他值设置为可见
     */
    public void setVisibility(int value){  
    	// Any value other than 0 or 4, such as 8, makes the layer visible.
    	if( value == 0 || value==4){
    		visibility.set(value);
    	}else{
    		visibility.set(0);
    	}
    }
    /**
     * 设置图层的显示或隐藏
     * @param value  false设置为隐藏
     */
    public void setVisibility(boolean value){
    	if( value ){
    		setVisibility(0);
    	}else{
    		setVisibility(4);
    	}
    }
    /**
     * Determine whether to add this layer to the encoder.
     */
    protected boolean isActive() {
    	// The window runs from 5,000 us before startTimeUs through startTimeUs +
    	// displayDurationUs, or has no end when open-ended. For example, start 2,000,000 and
    	// duration 3,000,000 give 1,995,000 to 5,000,000. Time comes from the last isVisibleAt
    	// call.
    	boolean active=false;
			if( visibility.get() == 4 ){
				active=false;
			}
			
			//当前时间不小于起始时间时, 判断是否在显示时长内;
			if( this.currentTimeUs >= (startTimeUs - 5000)){
				active = openEnded.get() || currentTimeUs <= (startTimeUs + displayDurationUs);
			}
			
			// onDeactivated fires once per stretch of rendering: rendered is cleared here and set
			// again by the next renderFrame.
			if(!active && rendered.get()) {
               onDeactivated();
               rendered.set(false);
          }
			return active;
    }
    
    /**
     * 在当前图层数据无效之后, 调用这个接口，如视频图层播放完成后;
     */
    protected void onDeactivated(){
    	
    }
    
    // Transformer
    /**
     * 设置当前图层的填充类型
     * 设置Layer的视频,图片充满整个显示画面, 还是比例或等比缩小填充, 或按原始大小进行填充;
     *  
     *如当前合成vlog尺寸为1920x1080, 如果插入layer的是 720x1080的视频/图片,则需要合理显示
     *
     * 要不全屏显示, 或者90%等比例的缩小.
     */
    public void setScaleType(LSOScaleType type){
      
    	Vector2 moveTo;
    	// VIDEO_SCALE_TYPE uses TimeUtil.fitInside and CROP_FILL_COMPOSITION uses TimeUtil.fitSize
    	// against the composition size. FILL_COMPOSITION stretches to exactly the composition
    	// size, such as 1920x1080 whatever the source aspect. Any other type keeps the source
    	// size, such as 720x1080.
    	if(type==LSOScaleType.VIDEO_SCALE_TYPE){ //如果是视频填充,则宽高比不会变.充满宽或高.
    		moveTo = TimeUtil.fitInside(sourceWidth, sourceHeight, compWidth, compHeight);
    	}else if(type==LSOScaleType.CROP_FILL_COMPOSITION){ //按比例填充,.
    		 moveTo= TimeUtil.fitSize(sourceWidth, sourceHeight, compWidth, compHeight);
    	}else if(type==LSOScaleType.FILL_COMPOSITION) {
    		moveTo= new Vector2(compWidth, compHeight);
    	}else{
    		moveTo=new Vector2(sourceWidth, sourceHeight);
    	}
    	this.fitWidth=moveTo.x;
    	this.fitHeight=moveTo.y;
        setScaledValue(this.fitWidth ,this.fitHeight);
        	
    }
    /**
     * 设置当前图层的显示宽高;
     * @param w 
     * @param h
     */
    public void  setScaledValue(float w,float h){
    	// Does nothing before setSourceInfo. After that, the layer and scale sizes get the same
    	// values and the transformer receives them through moveBy.
    	if(transformer!=null){
    		transformer.moveBy( w, h);
    		this.layerWidth=w;   //设置了缩小比例值
        	this.layerHeight=h;
        	this.scaleWidth=w;
        	this.scaleHeight=h;
    	}
    }
    /**
     * 获取当前图层的宽
     * @return
     */
    public float getLayerWidth(){
		return this.layerWidth;
	}
    /**
     * 获取当前图层的高
     * @return
     */
	public float getLayerHeight(){
		return this.layerHeight;
	}
	/**
     * 获取当前图层缩放后的宽
     * @return
     */
    public float getScaleWidth(){
		return this.scaleWidth;
	}
    /**
     * 获取当前图层缩放后的高
     * @return
     */
	public float getScaleHeight(){
		return this.scaleHeight;
	}
    /**
     * 获得当前选择框是选中角度
     * @return
     */
    public float getRotation() {
        return rotation;
    }
    /**
     * 设置当前选择框的旋转角度
     * @param rotation
     */
    public void setRotation(float rotation) {
    	 float angle=rotation;
    	 // The transformer gets the angle folded into [0, 360), while getRotation returns the raw
    	 // value. For example, -90 sends 270 and 725 sends 5. Nothing is stored when there is no
    	 // transformer.
    	 while(angle>=360)
    		 angle=angle-360;
    	 while(angle<0)
    		 angle=360+angle;
    	 
    	if( transformer!=null){
    		this.rotation=rotation;
        	transformer.setRotation(angle);
    	}
    }
    /**
     * 设置镜像. mirrorX,镜像图片左右切换,  mirrorY, 镜像图片上下切换 
     * @param mirrorX 水平镜像X;
     * @param mirrorY 垂直镜像Y
     */
    public void setLayerMirror(boolean mirrorX,boolean mirrorY) {
    	// The flags are stored only when the transformer exists, so they match what it was told.
    	if( transformer!=null){
    		this.mirrorX=mirrorX;
        	this.mirrorY=mirrorY;
    		transformer.setFlip(mirrorX,mirrorY);
    	}
    }
    /**
     * 取消当前图层的镜像
     */
    public void cancelLayerMirror() {
    	if( transformer!=null){
    		mirrorX=false;
        	mirrorY=false;
    		transformer.resetTransform();
    	}	
    }
    
    public boolean isMirrorX() {
    	return mirrorX;
    }
    public boolean isMirrorY(){
    	return mirrorY;
    }
    /**
     * 设置当前选中Layer在VLog中的中心点位置;
     * @param x  单位像素
     * @param y
     */
    public void setPosition(float x, float y) {
    	this.positionX=x;  
    	this.positionY=y;
    	
    	this.position=LSOLayerPosition.NONE;
    	// Any explicit point clears the anchored position. The transformer receives y measured
    	// from the bottom edge: a composition 1080 high with y 100 gives 980.
    	this.positionAnchored=false;

        float oy = compHeight - y;
        this.transformer.setOffset(x, oy);
	}
    /**
     *设置当前图层选中的位置;LSPLayerPosition
     *图片的位置, 被固定在画面中间的位置.经常用于 竖屏背景显示时居中显示 使用.
     *
     */
    public void setPosition(LSOLayerPosition pos) {
    	// Computes the center that puts the layer's scaled edges against the chosen composition
    	// edges, then calls setPosition(x, y). For example, RIGHT_TOP with a composition 1920 wide
    	// and a 720x405 layer gives (1560, 202.5). NONE leaves the position unchanged.
    	float h = compHeight;  //;
    	this.position=pos;
    	if( pos==LSOLayerPosition.LEFT_TOP){ //图片定位在左上角
    		setPosition( scaleWidth/2 ,  scaleHeight/2 );
    	}else if( pos == LSOLayerPosition.LEFT_BOTTOM ) { //左下角.
    		setPosition( scaleWidth/2 ,  h-scaleHeight/2 );
    	}else if( pos==LSOLayerPosition.RIGHT_TOP){
    		setPosition( compWidth-scaleWidth/2 ,  scaleHeight/2 );
    	}else if( pos==LSOLayerPosition.RIGHT_BOTTOM){
    		setPosition(  compWidth-scaleWidth/2 ,  h-scaleHeight/2 );
    	}else if( pos==LSOLayerPosition.LEFT){ //图片定位在左侧.
    		this.setPosition( scaleWidth/2, compHeight/2.0f );
        }
        else if( pos==LSOLayerPosition.RIGHT){ //图片定位在右侧.
        	this.setPosition( compWidth-scaleWidth/2, compHeight/2.0f );
        }else if( pos == LSOLayerPosition.TOP){ //在顶部.
            this.setPosition( compWidth/2.0f, scaleHeight/2 );
        }else if( pos == LSOLayerPosition.BOTTOM){
            this.setPosition( compWidth/2.0f, h-scaleHeight/2 );
        }else if( pos == LSOLayerPosition.CENTER ){ //居中显示
        	this.setPosition(compWidth/2.0f, compHeight/2.0f );
        }
    }
    /**
     * 得到当前图层的中心点位置X,
     */
    public float getPositionX() {
    	return this.positionX;
    }

    public float getPositionY() {
    	return this.positionY;
    }

    /**
     * The red, green and blue percents go to the transformer's effect radius, offset and angle
     * respectively.
     */
    public void setRedPercent(float perc) {
    	if( transformer!=null){
    		transformer.setEffectRadius(perc);
    	}
    }
    public void setGreenPercent(float perc) {
    	if( transformer!=null){
    		transformer.setEffectOffset(perc);
    	}
    }
    public void setBluePercent(float perc) {
    	if( transformer!=null){
    		transformer.setEffectAngle(perc);
    	}
    }
    /**
     * 修改图片的透明度.
     * @param opacity：透明值
     */
    public void setOpacityPercent(float opacity) {
    	// Ignored while the layer is selected. Otherwise the same value goes to all four effect
    	// parameters, replacing what the red, green and blue setters wrote.
    	if( transformer!=null && (!selected.get()) ){
    		this.opacity=opacity;
    		transformer.setEffectRadius(opacity);
    		transformer.setEffectOffset(opacity);
    		transformer.setEffectAngle(opacity);
    		transformer.setEffectStrength(opacity);
    	}
    }
    /**
     * 得到当前透明度
     * @return
     */
    public float getOpacityPercent(){
    	return this.opacity;
    }

    /**
     * 创建色彩类滤镜(只创建一次);
     */
    private void ensureColorFilters(){
    	// Creates the adjuster once, under filterLock, so concurrent callers share one instance.
    	// The getters call this too, so reading any value creates the adjuster, and from then on
    	// applyFilters runs the color pass every frame.
    	synchronized(filterLock){
    		if( colorFilters == null ){
    			colorFilters = new FilterAdjuster(null);
    		}
    	}
    }
	
    public void setBrightnessPercent2X(float brightness) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setBrightness(brightness);
    	}
	}
    /**
     * 获取当前选择框亮度滤镜值.
     * @return
     */
    public float getBrightnessPercent() {
		ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getBrightness();
		}
        return -1;
	}
    /**
     * 调整对比度;
     */
    public void setContrastFilterPercent2X(float contrast) { 
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setContrast(contrast);
    	}
	}
    /**
     * 获得对比度的值;
     * @return
     */
    public float getContrastFilterPercent() {
		ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getContrast();
		}
		return -1;
	}
    /**
     * 调整饱和度
     * @param saturation
     */
    public void setSaturationFilterPercent2X(float saturation) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setSaturation(saturation);
    	}
	}
    /**
     * 获得当前的饱和度
     * @return
     */
    public float getSaturationFilterPercent(){
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getSaturation();
		}
		return -1;
    }
    /**
     * 调整当前选中的白平衡
     * @param temperature
     */
    public void setWhiteBalanceFilterPercent2X(float temperature) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setTemperature(temperature);
    	}
	}
    public float getWhiteBalanceFilterPercent(){ /** 得到当前选择框的白平衡 (色温) 值**/
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getTemperature();
		}
		return -1;
	}
    /**
     * 设置当前选择框的色彩值(色调)
     * 
     * @param hue
     */
    public void setHueFilterPercent2X(float hue) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setHue(hue);
    	}
	}
    /**
     * 获得当前选择框的色彩值(色调)
     * @return
     */
    public float getHueFilterPercent(){  ///得到当前选择框的色彩值(色调)
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getHue();
		}
		return -1;
	}
    /**
     * 曝光
     * @param exposure
     */
    public void setExposurePercent2X(float exposure) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setExposure(exposure);
    	}
	}
    public float getExposurePercent(){  ///获得曝光.
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getExposure();
		}
		return -1;
	}
    
    /**
     * 锐化
     * @param sharpness
     */
    public void setSharpFilterPercent2X(float sharpness) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setSharpness(sharpness);
    	}
	}
    public float getSharpFilterPercent(){   ///锐化.
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getSharpness();
		}
		return -1;
	}
    /**
     * 晕影
     * @param distance
     */
    public void setVignetteFilterPercent2X(float distance) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setVignette(distance);
    	}
	}
    
    public float getVignetteFilterPercent(){  /// 晕影
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getVignette();
		}
		return -1;
	}
    
    /**
     * 逆光
     * @param ifValue
     */
    public void setIFFilterPercent2X(float ifValue) {
    	ensureColorFilters();
    	if( colorFilters!=null ){
    		colorFilters.setSoftBrightness(ifValue);
    	}
	}
    public float getIFFilterPercent(){  ///逆光
    	ensureColorFilters();
		if( colorFilters!=null ){
			return colorFilters.getSoftBrightness();
		}
		return -1;
	}
    /**
     * 设置图片的美颜值, 为0时不做美颜处理; 
     * @param beautyLevel
     */
    public void setBeautyLevel(float beautyLevel){
    	 synchronized(filterLock){
		    	if( beautyFilter == null ) {
		            beautyFilter = new BeautyFilterChain(null);
		        }
    	 }
        // Level 0 disables the chain instead of releasing it, so the object stays and applyFilters
        // still calls process on it.
        if( beautyLevel == 0 ) {
        	beautyFilter.disable();
        }else{
        	beautyFilter.setBeautyLevel(beautyLevel);
        }
    }
    
    /**
     * 设置滤镜，如果之前添加过滤镜，那么会自动删除
     * 
     * @param filter 设置的滤镜
     */
    public void setFilter(LanSongFilter filter) {
    	 synchronized(filterLock){
    	    	// Everything drawn or pending is queued for destruction, which happens on the
    	    	// render thread in applyFilters.
    	    	if (activeFilters.size() > 0) {
    	            removedFilters.addAll(activeFilters);
    	            activeFilters.clear();
    	        }
    	        removedFilters.addAll(addedFilters);
    	        addedFilters.clear();
    	        if (filter != null) {
    	            // A blur filter expands into two passes, one per blur body, run in that order.
    	            if (filter instanceof LanSongGaussianBlurFilter) {
    	                LanSongGaussianBlurFilter f2 = (LanSongGaussianBlurFilter) filter;
    	                addedFilters.add(new FilterRenderer2(null, f2.getBlurBody1()));
    	                addedFilters.add(new FilterRenderer2(null, f2.getBlurBody2()));
    	            } else if (filter instanceof LanSongBlurFilter) {
    	                LanSongBlurFilter f2 = (LanSongBlurFilter) filter;
    	                addedFilters.add(new FilterRenderer2(null, f2.getBlurBody1()));
    	                addedFilters.add(new FilterRenderer2(null, f2.getBlurBody2()));
    	            } else {
    	                addedFilters.add(new FilterRenderer2(null, filter));
    	            }
    	        }
    	 }      
    }
    /**
     * 移除当前的滤镜;
     * @param filter
     */
    public void removeFilter(LanSongFilter filter) {
    	 synchronized(filterLock){
    		 if (filter != null) {
 	            // Only active filters are searched, and a match is found with equals on the
 	            // wrapped filter; a filter still waiting in addedFilters is not matched.
 	            for (FilterRenderer2 f : activeFilters) {
 	                if (filter.equals(f.filter)) {
 	                    removedFilters.add(f);
 	                }
 	            }
 	        }
    	 }
        
    }
    
    /**
     * 增加滤镜,如果之前添加过滤镜，那么会同时应用两个或者更多
     * @param filter
     */
    public void addFilter(LanSongFilter filter) {
        synchronized(filterLock){
        	if (filter != null) {
	            // Skipped when an equal filter is already active; each accepted call wraps the
	            // filter in a new FilterRenderer2.
	            for (FilterRenderer2 f : activeFilters) {
	                if (f.filter.equals(filter)) {
	                    return;
	                }
	            }
	            addedFilters.add(new FilterRenderer2(null, filter));
	        }
        }
    
    }
    /**
     * 清除当前所有的滤镜
     */
    public void removeAllFilter() {
    	 synchronized(filterLock){
		    	if (activeFilters.size() > 0) {
			        removedFilters.addAll(activeFilters);
			        activeFilters.clear();
			    }
			    removedFilters.addAll(addedFilters);
			    addedFilters.clear();
    	 }
    } 
    
    
    
    private int applyFilters(int texId){
    	int returnTexId=texId;
    	 synchronized(filterLock){
    		 // Filter time is relative to the layer start. For example, at composition time
    		 // 3,500,000 with start 2,000,000, the filters see 1,500,000.
    		 long timeStep=currentTimeUs-startTimeUs;
    		 
    		 // The order is fixed: beauty, then color adjustments, then user filters. Each pass
    		 // takes the previous pass's texture, and all run at the source size.
    		 if( beautyFilter!=null){
    			 returnTexId=beautyFilter.process(sourceWidth, sourceHeight, texId, timeStep);
    		 }
    		 
    		 if(colorFilters!=null){
    			 returnTexId=colorFilters.applyFilters(sourceWidth, sourceHeight, returnTexId, timeStep);
    		 }
    		 
    		 // Removals are handled before additions. destroy runs even for a filter that never
    		 // became active, such as one that setFilter replaced before it was drawn.
    		 if( removedFilters.size()>0){
 		       for(FilterRenderer2 f:removedFilters) {
 		            	if( activeFilters.contains( f) ){
 		            		activeFilters.remove(f);
 		            	}
 		            	f.destroy();
 		        }
 		        removedFilters.clear();
 		     }

 		    // Additions go to the end of activeFilters, so user filters draw in the order they
 		    // were added.
 		    if (addedFilters.size()>0){
 		        for(FilterRenderer2 f:addedFilters) {
 		          if (!activeFilters.contains(f)) {
 		                     activeFilters.add(f);
 		           }
 		        }
 		         addedFilters.clear();
 		     }
 		     if( activeFilters.size() > 0){
 		         for(FilterRenderer2 f:activeFilters) {
 		        	returnTexId=  f.drawFrame(sourceWidth, sourceHeight, returnTexId, timeStep);
 		         }
 		    }
    	 }
    	return  returnTexId; 
    } 
    /**
     * Initializes a layer.
     */
    protected void onInitialize() {
    }

    /**
     * Called immediately before drawing a frame on this layer.
     */
    protected void onStart() {
    }

    /***
     * Draw a frame if available.
     */
    protected abstract void drawFrame(boolean isKeyFrame);

    @Override
    public String toString(){
    	StringBuilder b=new StringBuilder();
    	b.append("Layer Size: "+this.getLayerWidth()+" x "+this.getLayerHeight());
    	b.append("\n position:"+getPositionX()+" x "+getPositionY());
    	return b.toString();
    }
    
    
    /***********************接下来函数是为UI调整预留.*************************/
    /**
     * 暂停使用函数.
     */
    public  LSOPoint getAdjustCenterPositionInView(){
    	// Returns the composition center in composition pixels, whatever the layer's position.
    	LSOLog.e("call layer function1");
    	return  new LSOPoint( (float)this.compWidth/2, (float)this.compHeight/2);
    }
    /**
     * 暂停使用函数.
     */
    public void setAdjustCenterPositionInView(float x, float y) {
    	LSOLog.e("call layer function2");
    }
    /**
     * 暂停使用函数.
     */
    public void setAdjustScaledValue(float width, float height) {
    }
    /**
     * 暂停使用函数.
     */
    public float getAdjustScaleWidth( ){
    	LSOLog.e("call layer  adjust width");
    	return sourceWidth;
    }
    /**
     * 暂停使用函数.
     */
    public float getAdjustScaleHeight(){
    	LSOLog.e("call layer function3");
    	return sourceHeight;
    }
    /**
     * 暂停使用函数.
     * @return
     */
    public float getAdjustRotationAngle(){
    	LSOLog.e("call layer function4");
    	return 0;
    }
    /**
     * 暂停使用函数.
     * @param angle
     */
    public void setAdjustRotationAngle(float angle){
    	LSOLog.e("call layer function5");
    }
    
    
   /***************************/ 
    protected void releaseResources(){
    	// Destroys and clears the filters under the lock and replaces the viewport with a fresh
    	// one, then clears initialized so initialize can run again.
    	synchronized(filterLock){
    		
    		if(colorFilters !=null){
    			colorFilters.release();
    			colorFilters=null;
    		}
    		if(beautyFilter !=null){
    			beautyFilter.release();
    			beautyFilter=null;
    		}
    		
    		 for(FilterRenderer2 fp:removedFilters){
    			 fp.destroy();
    		 }
    		 removedFilters.clear();
    		 
    		 for(FilterRenderer2 fp:activeFilters){
    			 fp.destroy();
    		 }
    		 activeFilters.clear();
    		 viewport.release();
    		 viewport = new ViewportRenderer();
    	}
        initialized.set(false);
    }

	

}
