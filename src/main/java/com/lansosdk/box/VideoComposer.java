/*
 * Decodes a source video through FrameExtractor, draws each decoded frame on a GL pad with
 * optional layers, filters and a mask, and encodes the result into a temp file through
 * VideoEncoder. Setters and add methods only store settings and layers. prepare starts decoding,
 * works out pad size and rotation, sets up the encoder and then sets running. render, called on
 * the thread that is to own the GL work, loops frame by frame until the source finishes or cancel
 * clears running. Once running, layers can be added only from that render thread, and getTempPath
 * gives the output file, which render deletes after a cancel.
 */
package com.lansosdk.box;

import static com.lansosdk.box.DrawPadUpdateMode.AUTO_FLUSH;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES30;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在画板上绘制原视频的画面, 并可叠加图片层, Gif层, MV层, 画布层, 自定义层和滤镜, 编码输出到临时文件.
 * */

public final class VideoComposer{
	private Thread renderThread;
	private final Object lock= new Object();
    private Context context;
    private String path;
    /**
     * prepare sets it true at its end, and cancel or the end of render clears it. The add methods
     * check it to decide whether a layer may still be added freely, and render loops only while it
     * holds.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean finished=false;
    /**
     * Length in microseconds: the constructor fills it from vDuration in seconds, and setTimeRange
     * narrows it.
     */
    private long durationUs;
    private MediaSource mediaInfo;
    
    private int speedMode=0;
    private float speedFactor=1.0f;
    
    private boolean canceled=false;

    private int bitRate=0;
    
    private boolean hasCrop=false;
    private int cropX=0;
    private int cropY=0;
    private int cropWidth=0;
    private int cropHeight=0;
    
    private long startUs=0;
    /**
     * Stays -1 unless setTimeRange receives an end after the start, and prepare hands it to
     * setSliceRange unchanged.
     */
    private long endUs=-1;

    /**
     * -1 means no output size was set, since setOutputSize stores only positive pairs.
     */
    private int outWidth=-1;
    private int outHeight=-1;
    private int rotation;//当不裁剪,不改分辨率时,我们旋转方向到0.
    private BitmapLayer timedBitmapLayer = null;//带显示时间段的图片层.
    
    private boolean useShader=false;//是否用了shader
    private EncodedPacket currentFrame=null;

    private String tempPath;//视频解码,编码输出的临时文件位置
    protected FrameCallback  frameCallback=null;
    
    private FrameExtractor frameSource;
    private VideoEncoder renderer;
    private VideoDataLayer videoLayer;
    private OnLayerAlreadyListener layerListener=null;
    
    
    /**
     * prepare fills in the pad and frame sizes, so until then they are 0 and any layer made before
     * prepare is built with a 0x0 pad.
     */
    private int padWidth;
    private int padHeight;
    private int frameWidth;
    private int frameHeight;
    private float bgRed=0.0f;
    private float bgGreen=0.0f;
    private float bgBlue=0.0f;
    private float bgAlpha=1.0f;

    
    /*=============视频画板相关的定义============*/
    private List<Layer> layers = new ArrayList<Layer>();
    private BitmapLayer positionedLayer = null;//定好位置的bitmaplayer
    private BitmapLayer singleLayer = null; // 唯一的bitmaplayer
    private List<LanSongFilter> filters = new ArrayList<LanSongFilter>();

    private Bitmap maskBitmap = null;
    
	/**
	 * 传入一个上下文this和一个媒体信息.
	 */
	public VideoComposer(Context ctx, MediaSource info) {
		context =ctx;
		path = info.filePath;
		mediaInfo = info;
		// vDuration is in seconds, so for example 2.5 gives 2,500,000 us.
		durationUs = (long) (mediaInfo.vDuration * 1000*1000);
	}

	/**
	 * 设置背景颜色
	 * @param color
	 */
	public void setBackgroundColor(int color) {
        // Each channel is scaled from 0..255 to 0..1 for the GL clear color: red 255 gives 1.0 and
        // 128 gives about 0.502, while bgAlpha is left as it is.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        this.bgRed = (float) red / 255.0f;
        this.bgGreen = (float) green / 255.0f;
        this.bgBlue = (float) blue / 255.0f;
    }
	
	
	/**
	 * 当显示的速度发生变化时, 需要在调用prepare前调用,可实现慢放的功能
	 * @param mode
	 * @param scale -慢放的系数;
	 */
	public void setSpeed(int mode, float scale){
		this.speedMode=mode;
		this.speedFactor=scale;
	}
	
	/**
	 * Returns null until prepare has created the FrameExtractor.
	 */
	public Bitmap getFrameBitmap(){
		if(frameSource!=null){
			return frameSource.getPreviewBitmap();
		}else{
			return null;
		}
	}
	
	
	/**
	 * 裁剪原视频的一部分区域.<br>
	 * @param x 裁剪的x, 必须>=0
	 * @param y 裁剪的y, 必须>=0
	 * @param width 裁剪视频的宽度,必须>0
	 * @param height 裁剪视频的高度,必须>0
	 * 
	 * 裁剪区域必须在原始视频的宽度和高度之内, 否则不裁剪.
	 */
	public void setCrop(int x,int y, int width,int height ){
		// Bounds are checked against getWidth()/getHeight(). On a 1280x720 source, x=100 with
		// width=1200 reaches 1300, so the call is only logged and any earlier crop stays in
		// effect.
		if(x>=0 && y>=0 && width >0 && height > 0 &&
				(x+width<=mediaInfo.getWidth()) &&
				(y +height) <=mediaInfo.getHeight())
		{
			hasCrop=true;
			cropX=x;
			cropY=y;
			cropWidth=width;
			cropHeight=height;
			
		}else{
			LSOLog.e("Crop video value error."+width+" x "+height );
		}
	}
	/**
	 * 设置编码的起始和结束的时间戳,微妙单位.(1S=1000毫秒)=(1000*1000微妙)
	 * 默认是完整时间. 如果是从头开始,而结束的时间不确定,则可以写成
	 * setTimeRange(0,Long.MAX_VALUE);
	 * 结束时间超过视频时长时, 按视频时长处理.
	 * @param startUs,视频开始时间,从0开始.
	 * @param endUs,视频结束时间.
	 */
	public void setTimeRange(long startUs,long endUs){
		
		// The start must lie in [0, full length), or it falls back to 0.
		if(startUs>=0 && startUs < (long) (mediaInfo.vDuration * 1000*1000)){
			this.startUs=startUs;
		}else{
			this.startUs=0;
		}

		// For a 10 s video (10,000,000 us), setTimeRange(2,000,000, Long.MAX_VALUE) clamps the end
		// to 10,000,000 and sets durationUs to 8,000,000.
		if(endUs>this.startUs){
			if(endUs<=mediaInfo.vDuration*1000*1000){
				this.endUs=endUs;
			}else{
				this.endUs= (long) (mediaInfo.vDuration * 1000*1000); 
			}
			this.durationUs=this.endUs-this.startUs;
		}else{ 
			// With no usable end, a positive start only shortens durationUs from its current value
			// (10,000,000 - 3,000,000 = 7,000,000) and endUs keeps its previous value, while a
			// start of 0 puts endUs back to -1.
			if(this.startUs>0){
				this.durationUs=durationUs-this.startUs;
			}else{
				this.endUs=-1;
			}
		}
	}
	
	/**
	 * 设置输出的宽高,这里一般是针对不裁剪,也不旋转视频来说的, 对于裁剪或者旋转的视频,请使用setCrop实现;
	 *如果原片素材为480x720, 需要输出一个480x640的视频, 则可以使用如下代码
	   setOutputSize(480,640);
     */ 
	public void setOutputSize(int width,int height)
	{
		if(width>0 && height>0){
			this.outWidth=width;
			this.outHeight=height;
		}
	}
	/**
	 * 设置编码时的码率, 为0时根据原片宽高计算.
	 * @param bit 
	 */
	public void setBitRate(int bit){
		this.bitRate=bit;
	}

	/**
	 * 是否使用shader来进行一些颜色处理, 默认不用.
	 */
	public void enableShader(){
		this.useShader=true;
	}
	
	/**
	 * Null filters are ignored, and render applies the filters to the video layer in the order
	 * they were added.
	 */
	public void addFilter(LanSongFilter filter){
		if(filter!=null && filters!=null){
			filters.add(filter);
		}
	}
	
	public void addFilters(List<LanSongFilter> filterList){
		if(filters!=null){
			filters.addAll(filterList);
		}
	}
	
	
	public void setLayerListener(OnLayerAlreadyListener listener) {
		layerListener=listener;
	}
	
	public void setMaskBitmap(Bitmap bitmap){
		maskBitmap=bitmap;
	}
	
	/**
	 * 添加一个有位置的图片层
	 * @param bitmap
	 * @param position
	 * @return
	 */
	public BitmapLayer addPositionedBitmapLayer(Bitmap bitmap,LSOLayerPosition position){
		// Before running the layer is only listed, and prepare and render later give it its pad
		// size and GL prepare. Once running, only the render thread (for example inside
		// frameCallback) may add a layer, and it is resized and prepared at once because render's
		// own prepare pass is already over; any other thread gets null.
		if(!running.get()){
			BitmapLayer layer = new BitmapLayer(bitmap,padWidth, padHeight,null,AUTO_FLUSH);
			layer.setPosition(position);
			layers.add(layer);
			return layer;
		}else{
			if(isRenderThread()){
				BitmapLayer layer = new BitmapLayer(bitmap,padWidth, padHeight,null,AUTO_FLUSH);
				layer.setPosition(position);
				
				layer.onPadSizeChanged(padWidth, padHeight);
				layer.prepare();
				layers.add(layer);
				return layer;
			}
			return null;
		}
	}
	
	/**
	 * 添加一个图片层. 处理开始后, 只能在绘制线程中调用.
	 */
	public BitmapLayer addBitmapLayer(Bitmap bitmap) {
		if(!running.get()){
			BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
			layers.add(layer);
			return layer;
		}else{
			if(isRenderThread()){
				BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
				layer.onPadSizeChanged(padWidth, padHeight);
				layer.prepare();
				layers.add(layer);
				return layer;
			}
			return null;
		}
	}
	
	/**
	 * start and end go to addDisplayTimeRange, and the same before/after-running rules as
	 * addBitmapLayer apply.
	 */
	public BitmapLayer addTimedBitmapLayer(Bitmap bitmap,long start,long end) {
		if(!running.get()){
			BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
			layer.addDisplayTimeRange(start, end);
			layers.add(layer);
			return layer;
		}else{
			if(isRenderThread()){
				BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
				layer.addDisplayTimeRange(start, end);
				
				layer.onPadSizeChanged(padWidth, padHeight);
				layer.prepare();
				layers.add(layer);
				return layer;
			}
			return null;
		}
	}
	/**
	 * 设置一个只在时间段内有效的Bitmaplayer, 在prepare前有效.
	 * @param bitmap 图片bitmap
	 * @param startUs 开始时间
	 * @param endUs 结束时间
	 * @return 相应的bitmaplayer层.
	 */
	public BitmapLayer setTimedBitmapLayer(Bitmap bitmap,long startUs,long endUs) {
		// Kept apart from the layer list and drawn after the listed layers but below the
		// positioned layer. It is accepted only before running, and a second call replaces the
		// earlier layer.
		if(!running.get()){
			timedBitmapLayer=new BitmapLayer(bitmap,padWidth, padHeight,null,AUTO_FLUSH);
			timedBitmapLayer.addDisplayTimeRange(startUs, endUs);
			timedBitmapLayer.setScaledToPadSize();
			return timedBitmapLayer;
		}else{
			return null;
		}
	}
	
	/**
	 * 设置唯一的一个图片层, 在prepare前有效.
	 * @param bitmap
	 */
	public BitmapLayer setSingleBitmapLayer(Bitmap bitmap) {
		// Can be set once and only before running; render draws it first, beneath the video,
		// scaled to the pad size.
		if(!running.get() && singleLayer==null){
			singleLayer=new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
			return singleLayer;
		}
		return null;
	}
	/**
	 * 设置一个有位置信息的bitmaplayer.
	 * @param bitmap
	 * @param position
	 * @return
	 */
	public BitmapLayer setPositionedBitmapLayer(Bitmap bitmap,LSOLayerPosition position){
		// Only one is allowed, set before running; render draws it last, above every other layer.
		if(!running.get() && positionedLayer==null){
			positionedLayer=new BitmapLayer(bitmap, padWidth, padHeight,null,AUTO_FLUSH);
			positionedLayer.setPosition(position);
			return positionedLayer;
		}
		return null;
	}
	
	/**
	 * 添加mv带透明通道的层
	 * @param colorpath
	 * @param masked
	 * @return
	 */
	public MVLayer addMvLayer(String colorpath,String masked) {
		// Any exception while building the MV asset is printed and turned into a null result.
		if(!running.get()){
			try {
				MVLayer v = new MVLayer(new MaskedVideoAsset(colorpath, masked), padWidth, padHeight,AUTO_FLUSH);
				layers.add(v);
				return v;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 *  加入一个gif层
	 * @param gifPath
	 * @return
	 */
	public GifLayer addGifLayer(String gifPath,LSOLayerPosition pos){
		// Unlike the bitmap add methods, the GIF, MV and canvas add methods never accept a layer
		// once running, even from the render thread.
		if(!running.get()){
			GifLayer gif=new GifLayer(gifPath,padWidth, padHeight);
			gif.setPosition(pos);
			layers.add(gif);
			return gif;
		}else{
			return null;
		}
	}
	/**
	 * 用资源id添加一个gif层
	 * @param resid
	 * @return
	 */
	public GifLayer addGifResourceLayer(int resid) {
		if(!running.get()){
			GifLayer g = new GifLayer(context,resid,padWidth, padHeight);
			layers.add(g);
			return g;
		}else{
			return null;
		}
	}
	
	/**
	 * 在画板中加入一个画布层,通过canvas来绘制文字或者图片.
	 */

	public CanvasLayer addCanvasLayer(){
		if(!running.get()){
			CanvasLayer layer = new CanvasLayer(padWidth, padHeight,null,AUTO_FLUSH);
			layers.add(layer);
			return layer;
		}else{
			return null;
		}
	}
	
	/**
	 * 添加一个自定义层, 这个自定义层,可以继承Sublayer层来自定义.
	 * @param layer
	 */
	
	public boolean addSubLayer(SubLayer layer){
		// Checks neither running nor the calling thread, and marks the layer as laid out by the
		// user before listing it.
		if(layers!=null && layer!=null){
			layer.setLayoutByUser(true);
			layers.add(layer);
			return true;
        }
		return false;
	}

    /**
     * 准备解码, 画板大小和编码器.
     */
	public void prepare() throws Exception {
		// Must run before render, and it already starts decoding through startPreview.
		frameSource=new FrameExtractor(mediaInfo);
		tempPath=FileUtils.createTempPath();
		renderer=new VideoEncoder();
		renderer.init();

		// A bit rate of 0 is replaced with TimeUtil.maxBitrate for the source pixel count.
		if(bitRate==0){
			bitRate= TimeUtil.maxBitrate(mediaInfo.vWidth*mediaInfo.vHeight,bitRate);
		}
		
		if(hasCrop){
			frameSource.setCropRect(cropX, cropY, cropWidth, cropHeight);
		}
		if(outWidth>0 && outHeight>0){
			frameSource.setOutputSize(outWidth, outHeight);
		}
		
		
		// With neither crop nor output size, the extractor leaves frames unrotated and the source
		// angle is kept in rotation for the video layer to apply. In every other case rotation is
		// 0.
		if(hasCrop==false && outWidth<=0 && outHeight<=0){
			frameSource.autoRotate=false;
			rotation=(int) mediaInfo.vRotateAngle;
		}else{
			rotation=0;
		}
		
		frameSource.setSliceRange(startUs, endUs);
		if(speedMode>0){
			frameSource.setPreviewFrames(speedMode, speedFactor);
		}
		
		frameSource.startPreview();

		if(useShader){ 
			LayerShader.enableAo();
		}
		
		// Pad size is taken from the output size first, then the crop size, then the source's
		// getWidth/getHeight. The frame size matches the pad size except in that last case, where
		// it uses vWidth/vHeight.
		if(outHeight>0 && outWidth >0){
			padWidth=outWidth;
			padHeight=outHeight;
			frameWidth=outWidth;
			frameHeight=outHeight;
    	}else{
    		if(hasCrop){
    			padWidth=cropWidth;
    			padHeight=cropHeight;
    			frameWidth=cropWidth;
    			frameHeight=cropHeight;
    		}else{
    			padWidth=mediaInfo.getWidth();
    	    	padHeight=mediaInfo.getHeight();
    	    	frameWidth=mediaInfo.vWidth;
    			frameHeight=mediaInfo.vHeight;
    		}
    	}
		// Forced sizes replace only the pad size and leave the frame size as it is; render then
		// tells configureRotation that a forced size is in use.
		if(forcedHeight>0 && forcedWidth>0){
			padWidth = forcedWidth;
			padHeight = forcedHeight;
		}
		
		
		renderer.setup(padWidth, padHeight, bitRate,(int)mediaInfo.vFrameRate, tempPath);
    	
        // Layers added before prepare were built with a 0x0 pad, so each one gets the real size
        // here.
        for (Layer layer : layers) {
        	layer.onPadSizeChanged(padWidth, padHeight); 
        }
        if (positionedLayer != null) {
        	positionedLayer.onPadSizeChanged(padWidth, padHeight);
        }
        if (singleLayer != null) {
        	singleLayer.onPadSizeChanged(padWidth, padHeight);
        }
        if (timedBitmapLayer != null) {
        	timedBitmapLayer.onPadSizeChanged(padWidth, padHeight);
        }
        // From here on, the add methods accept layers only from the render thread.
        running.set(true);
	}
	private boolean isRenderThread() {
		if(Thread.currentThread()==renderThread){
			return true;
		}else{
			return false;
		}
	}

	
	 /**
     * 逐帧绘制所有层并编码.
	 * @throws Exception 
     */
	public void render() throws Exception {
		// Records this thread so the add methods can recognise it. The encoder's GL context is
		// made current here, so every later GL call in this method depends on staying on this
		// thread.
		renderThread=Thread.currentThread();
		renderer.start();
		renderer.makeCurrent();
		GlViewport.set(padWidth, padHeight);
		//=======设置背景的颜色
		GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
		//=====================
		GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
    	
    	// Layers are prepared here on the GL thread rather than in prepare.
    	videoLayer = new  VideoDataLayer(frameWidth, frameHeight,padWidth,padHeight, null,AUTO_FLUSH);
    	videoLayer.configureRotation((forcedHeight>0 && forcedWidth>0), rotation);
    	
    	if(maskBitmap!=null){
    		videoLayer.setMaskBitmapWithRecycle(maskBitmap, false);
    	}
    	
    	if(!filters.isEmpty())
    	{
    		videoLayer.switchFilterList(filters);
    	}
    	

        for (Layer layer : layers) {
        	layer.prepare();
        }
        if (positionedLayer != null) {
        	positionedLayer.prepare();
        }
        if (singleLayer != null) {
        	singleLayer.prepare();
        	singleLayer.setScaledValue(padWidth, padHeight);
        }
        if (timedBitmapLayer != null) {
        	timedBitmapLayer.prepare();
        }
        // The listener runs once before the loop and gets the video layer and pad size, so it can
        // adjust the video layer before the first frame.
        if(layerListener!=null){
        	layerListener.onLayerAlready(videoLayer,padWidth, padHeight);
        }
        videoLayer.updateFilters(); // do once
        
        // When hasFrames is false the loop goes round again without drawing, until a frame
        // arrives, the source finishes or running is cleared.
        while (running.get() && frameSource!=null && !frameSource.isFinished()) { 	
        	if(frameSource!=null && frameSource.hasFrames()){
            	currentFrame = frameSource.nextFrame();
    			long time=currentFrame.timestamp;
    			
                for (Layer layer : layers) {
                	// MV layers drop their filter chain on every frame before the new timestamp is
                	// set.
                	if(layer instanceof MVLayer) {
                		MVLayer v = (MVLayer) layer;
                		v.releaseFilterChain(); 
                	}
                }
                if (singleLayer != null) {
                	singleLayer.setCurrentTimeUs(time);
                }
                if (positionedLayer != null) {
                	positionedLayer.setCurrentTimeUs(time);
                	
                }
                if (timedBitmapLayer != null) {
                	timedBitmapLayer.setCurrentTimeUs(time);
                }
                for (Layer layer : layers) { 
                	layer.setCurrentTimeUs(time);
                }
                // The angle passed is 360 minus rotation, so 90 gives 270 and 0 gives 360.
                videoLayer.pushNV21DataToTexture(currentFrame.data,360-rotation, false,true); //数据提交到texture中去.
               
                // If LayerShader.isLayerValid returns false for the background values, the method
                // returns at once.
                if (LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 4) == false) {
                	return;
                }
                // Each frame makes three passes over the same layers: filters first, then
                // animations, then drawing.
                if(singleLayer!=null){
                	singleLayer.updateFilters();
                }
    			videoLayer.updateFilters();
    			
    			for (Layer layer : layers) {
                	layer.updateFilters();
                }
            	if (positionedLayer != null) {
            		positionedLayer.updateFilters();
                }
            	if (timedBitmapLayer != null) {
            		timedBitmapLayer.updateFilters();
                }
            	/*=============更新相应的特效*/
            	if(singleLayer!=null){
            		singleLayer.applyAnimations();
            	}
            	videoLayer.applyAnimations();
            	
            	for (Layer layer : layers) {
                	layer.applyAnimations();
                }
            	if (positionedLayer != null) {
            		positionedLayer.applyAnimations();
                }
            	if (timedBitmapLayer != null) {
            		timedBitmapLayer.applyAnimations();
                }

            	/*=============绘制相应的层*/
                if(singleLayer!=null){
                	// Draw order sets the stacking: single layer at the bottom, then the video,
                	// then the listed layers in the order added, then the timed layer, with the
                	// positioned layer on top.
                	singleLayer.drawContent();
                }
                videoLayer.drawContent();
                for (Layer layer : layers) {
                	layer.drawContent();
                }

                if (timedBitmapLayer != null) {
                	timedBitmapLayer.drawContent();
                }
                if (positionedLayer != null) {
                	positionedLayer.drawContent();
                }
                LayerShader.flushLayers();
              
                // Pending encoder output is drained before the callback runs. The callback runs on
                // this thread, so it may add bitmap layers, and the frame is then encoded with its
                // own timestamp.
                renderer.drainEncoder();
                if(time>=0 && frameCallback!=null){
                	frameCallback.onFrame(time);
                }
                renderer.encodeFrame(time); //按时间戳编码当前画面
            } 
        }
        // The video layer and listed layers are released but stay in their field and list; only
        // the three single layers are set to null.
        videoLayer.release(); // 释放相应的数据,防止内存泄漏.
        for (Layer layer : layers) {
        	layer.release();
        }
        renderer.stop();
        renderer.release();
        renderer=null;
        
        if(positionedLayer!=null){
        	positionedLayer.release();
        	positionedLayer=null;
        }
       
        if(singleLayer!=null){
        	singleLayer.release();
        	singleLayer=null;
        }
        if(timedBitmapLayer!=null){
        	timedBitmapLayer.release();
        	timedBitmapLayer=null;
        }
        
        if(frameSource!=null){
        	frameSource.stop();
        }
        
        // running is still true after a normal finish and false only when cancel ran, in which
        // case the temp file is deleted.
        if (!running.get()) {
			FileUtils.deleteFile(tempPath);
			LSOLog.d("VideoOneDo GPU Driver canceled...");
		}
       
        running.set(false);
	}
	
	
	public String getTempPath(){
		return tempPath;
	}
	
	
    
	/**
	 * 取消编码进行中的任务.
	 */
	public void cancel(){
		// Only the flag is cleared here; render notices it at its next loop check and does its own
		// cleanup. releasePreview is called whether or not running was set.
		if(running.get()){
			canceled=true;
			running.set(false);
		}
		if(frameSource!=null){
			frameSource.releasePreview();
		}
	}

	/**
	 * Takes the same steps as cancel.
	 */
	protected void cancelNow(){
		if(running.get()){
			canceled=true;
			running.set(false);
		}
		if(frameSource!=null){
			frameSource.releasePreview();
		}
	}


	// 外部指定的画板宽高, 都>0时代替计算出的画板大小.
	int forcedWidth;
	int forcedHeight;
}
