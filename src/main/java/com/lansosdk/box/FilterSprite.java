/*
 * A layer that shows video frames received through a SurfaceTexture. init(), called on the GL
 * thread, builds the filter's shader program and a texture wrapped in a SurfaceTexture, and with a
 * path starts a decoder writing into it. The frame callback, which may come on another thread,
 * sets frameUpdatePending for updateTexImage and frameAvailable for awaitFrameAvailable.
 * setViewPort fits the source aspect ratio into the canvas, sets an orthographic projection and
 * centres the layer; position, size, scale and rotation live in a LayerRenderer that draw() uses.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
* @hide
* 通过SurfaceTexture接收视频帧, 并使用滤镜绘制的贴图类.
* 用Surface作为参数给其他模块(如解码器)输出数据.
*/
public class FilterSprite implements SurfaceTexture.OnFrameAvailableListener , ISprite {
	
	/**
	 * A one-element array so it can be passed to glDeleteTextures; reset to 0 once deleted.
	 */
	private int[] textureIds = new int[1]; // TextureID

	private final int sourceWidth; // 原始视频的宽度
	private final int sourceHeight; // 原始视频的高度

	private final int targetWidth; // 目标渲染的宽度
	private final int targetHeight; // 目标渲染的高度

	/**
	 * True until the first frame callback, so draw() renders nothing before a frame has arrived.
	 */
	private boolean skipDraw = true;

	private GPUImageFilter filter;
	
	private GlRenderState shader;
	
	private final VertexBuffer quad;//矩形绘制器
	private final LayerRenderer transform;

	private SurfaceTexture surfaceTexture;
	private SurfaceVideoDecoder decoder = null;
    private SpriteFrameListener listener;
    private String sourcePath = null;
	
	/**
	 * Layer centre in canvas pixels, y measured from the bottom; setViewPort sets it to the canvas
	 * centre.
	 */
	private float positionX = 0.0f;
	private float positionY = 0.0f;

	private float scaleX;
	private float scaleY;
	
	private int canvasWidth=0;//放置的画布宽度值,即视频画面需要填充的宽度值.
	private int canvasHeight=0;//放置的画布高度值,即视频画面需要填充的高度值.
	

	/**
	 * Set by onFrameAvailable and cleared by updateTexImage after it latches the frame.
	 */
	private boolean frameUpdatePending = false;
	private final Object frameLock = new Object();
	/**
	 * Set at the end of init(); waitInit blocks on frameLock until it is true.
	 */
	private volatile boolean initialized = false;

	/**
	 * Orthographic projection over the canvas, filled by setViewPort; all zeros until then.
	 */
	private float[] mvpMatrix = new float[16];
	private float[] texMatrix;

	private boolean willRelease = false;

	private int zoomPercent = DEFAULT_ZOOM_PERCENT; 
	
	private int scalePercent = DEFAULT_SCALE_PERCENT; //缩放比例, 默认显示100%

	private String logId = null;//logid, 用于调试.
    private int visibility=VISIBLE; //默认可见.
    
	
	@Override
	public void waitInit() {
		// The loop makes an early wake-up wait again; interrupts are ignored.
		synchronized (frameLock) {
			while (!initialized) {
				try {
					frameLock.wait();
				} catch (InterruptedException ie) {
					
				}
			}
		}
	}

	public FilterSprite(SpriteFrameListener l,
			String videoPath, int videoWidth, int videoHeight, int width,int height,
			GPUImageFilter videoFilter) {
		
		quad = new VertexBuffer(GlConstants.FULL_SCREEN_BOX);
		transform = new LayerRenderer(quad);
		
		listener = l;
		sourcePath = videoPath;
		sourceWidth = videoWidth;
		sourceHeight = videoHeight;
		targetWidth = width;
		targetHeight = height;
		
		filter=videoFilter;
	}
	
	/********************外部操作函数************************/
	/**
	 * @param id 为图片/视频/gif/滤镜赋值一个id, 仅仅用于debug.
	 */
	@Override
	public void setLogID(String id){
		logId=id;
	}
	/**
	 * 返回设置的logid
	 */
	@Override
	public String getLogID(){
		return logId;
	}
	
	/**
	 * 初始化函数, 需要在OpenGL线程中调用.
	 * @return
	 */
	@Override
	public int init() {

		texMatrix = new float[16];
        // Without a filter a plain GPUImageFilter is used, so the shader always gets a fragment
        // shader.
        if(filter==null){
        	filter=new GPUImageFilter();
        }
		shader= new GlRenderState(filter.getFragmentShader());
		filter.init(shader.getProgramHandle());
		
		// Create texture for use with SurfaceTexture
		textureIds[0] = FBOProgram.createTextureObject();
		
		transform.setTextureId(textureIds[0]);

		// Wrap the texture in a SurfaceTexture.
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		// The listener is set before the decoder starts, so the first decoded frame already raises
		// onFrameAvailable.
		surfaceTexture.setOnFrameAvailableListener(this);

		// Without a path, frames must come from whatever writes to getSurface(); feedDecoder then
		// returns false and drainDecoder -1.
		if(sourcePath!=null){// 路径为null时不创建解码器
			decoder = new SurfaceVideoDecoder(new Surface(surfaceTexture), sourcePath);
			decoder.prepare();
			decoder.start();
		}
		
		// A positive target size sets the viewport here; otherwise the owner's later setViewPort
		// call does it, and only the first call counts.
		if(targetWidth>0&&targetHeight>0){
			setViewPort(targetWidth, targetHeight);
		}
		synchronized (frameLock) {
			initialized = true;
			frameLock.notify();
		}
		return 0;
	}

	/**
	 * Requires init() to have run, since shader is created there; the old filter is destroyed and
	 * the program rebuilt for the new one, while null changes nothing.
	 */
	public boolean switchFilter(GPUImageFilter f){
		if(f!=null){
			if(filter!=null){
				filter.onDestroy();
			}
			filter=f;
	
			shader.switchShader(filter.getFragmentShader());
			filter.init(shader.getProgramHandle());
			return true;
		}else{
			return false;
		}
	}

	public boolean isEndofFile(){
		if(decoder!=null){
			return decoder.isEndOfStream();
		}else{
			return false;
		}
	}
	
	public boolean feedDecoder() {
		if (decoder != null) {
			return decoder.feedInput();
		}
		return false;
	}

	/**
	 * -1 means no decoder; FilterExecute's loop treats negative values as no frame.
	 */
	public long drainDecoder()
	{
		if(decoder!=null){
		    return decoder.drainOutput(); 
		}else{
			return -1;
		}
	}
	
	/**
	 * 设置zoom百分比, 在下次刷新显示大小时生效.
	 * @param percent 默认zoom为0, 即不变
	 */
	public void setZoom(int percent) {
		// Only stored; the quad scale changes at the next updateScale, run by setScale or
		// setViewPort.
		zoomPercent= percent;
		
		int per=zoomPercent;
	}
	
	/**
	 * 缩放画面, 百分比.
	 * 
	 * 设置显示内容的百分比, 默认100, 即不缩放.
	 * 
	 * @param percent 视频宽高*percent
	 */
	@Override
	public void setScale(int percent) {
		scalePercent=percent;
		updateScale();
	}
	
	/**
	 * 设置旋转, 角度值
	 */
	@Override
	public void setRotate(float rotate) {
		transform.setRotation(rotate);
	}
	
	/**
	 * 设置的位置将在画面的中心点
	 * 外部设置的值以左下角为原点即(0,0), 所以我们这里重置Y坐标.
	 * @param x
	 * @param y
	 */
	@Override
	public void setPosition(float x, float y) {
		// y is flipped against canvasHeight, e.g. on a 720-high canvas y=100 becomes 620; before
		// setViewPort canvasHeight is 0, so y becomes -y.
		positionX = x;
		positionY = canvasHeight-y;
        transform.setPosition(positionX, positionY);
	}

	public void setAlpha(int alpha){
		if(null==shader){return;}
		// Percent maps to 0..1, e.g. 50 gives 0.5; ignored before init().
		float a= (float)alpha/100.0f;
		shader.setAlpha(a);
	}
	
	/**
	 * 刷新显示位置及大小
	 */
	private void updateScale(){
		// Sizes are half-extents: on a 1280x720 canvas at 100%, halfSize is 360 and ratio 1.78,
		// giving width 640 and height 360. Before setViewPort the canvas is 0x0, the ratio is NaN,
		// and both sizes round to 0.
		final float percent = scalePercent / 100.0f;
		final float halfSize = Math.min(canvasWidth, canvasHeight) * percent * 0.5f;

		final float ratio = ((float) canvasWidth) / ((float) canvasHeight);

		int width, height;
		if (ratio < 1.0f) 
		{
			height = Math.round(halfSize / ratio);
			width = Math.round((halfSize)) ;
		} else 
		{
			width = Math.round((halfSize ) * ratio);
			height = Math.round(halfSize);
		}

		transform.setSize(width, height);
		transform.setPosition(positionX, positionY);
        
        // Zoom 0 keeps the full quad (factor 1); zoom 20 shrinks it to 0.8.
        float f=1.0f-zoomPercent/100.0f;
        quad.setVertexScale(f, f);
	}
	
	/**
	 * 获取x坐标轴的缩放系数.
	 * @return x轴的缩放比例.
	 */
	@Override
	public float getScaleX() {
		return transform.getScaleX();
	}

	/**
	 * 获取y坐标轴的缩放系数.
	 * @return y轴的缩放比例.
	 */
	@Override
	public float getScaleY() {
		return transform.getScaleY();
	}
	
	/**
	 * 获取当前显示的角度
	 * @return
	 */
	@Override
	public  float  getRotation(){
		return transform.getRotation();
	}

	/**
	 * 获取当前显示的X的位置.
	 * @return  x方向的坐标
	 */
	@Override
	public float getPositionX(){
		return transform.getPositionX();
	}
	
	/**
	 * 获取当前显示的Y的位置.
	 * @return y方向的坐标
	 */
	@Override
	public float getPositionY(){
		return transform.getPositionY();
	}
	
	/**
	 * 设置放置的画布大小, 只生效一次. 根据原始视频的宽高比例计算画布尺寸, 并设置正交投影.
	 * 
	 * @param w  画布宽度
	 * @param h  画布高度
	 */
	@Override
	public void setViewPort(int w, int h) 
	{
		// Only the first call takes effect; later canvas sizes are ignored.
		if(viewportSet){
			return;
		}
		viewportSet=true;
		float surVideoRatioWH=(float)sourceWidth/sourceHeight;
		float scrRatio=1.0f;
		
		scrRatio=surVideoRatioWH;
		// The canvas keeps the source aspect ratio: a 1080x1920 source in 720x1280 gives a
		// 720x1280 canvas from h, and a 1920x1080 source with w=1280 gives 1280x720 from w.
		if (scrRatio < 1.0f) {// 高度比较大, 需要修改的是宽度.
			canvasHeight = h;
			canvasWidth = (int) ((float)(h * sourceWidth) / sourceHeight);
		} else {
			canvasWidth = w;
			canvasHeight = (int) ((float)(w * sourceHeight) / sourceWidth);
		}

		// Maps canvas pixels, origin at bottom-left, to clip space.
		Matrix.orthoM(mvpMatrix, 0, 0, canvasWidth, 0, canvasHeight, -1, 1);

		//positionX/positionY代表画面的中心点.
		 positionX = (float)canvasWidth / 2;
         positionY = (float)canvasHeight / 2;
         
		// Runs after the canvas size is set, so the layer size is computed from the new canvas.
		updateScale();

		// Canvas size relative to the requested size, e.g. a 1280x720 canvas in 1280x1280 gives
		// scaleX 1 and scaleY 0.5625; the setRotate methods reuse these.
		scaleX=(float)(canvasWidth)/w;
		scaleY=(float)(canvasHeight)/h;
		transform.setScale(scaleX, scaleY);
	}
	
	@Override
	public int getWidth(){
		return this.targetWidth;
	}
	@Override
	public int getHeight(){
		return this.targetHeight;
	}
	private boolean viewportSet=false;
	
	
	/**
	 * scaleX,scaleY的绝对值要在(0, 1.0]以内.
	 * @return 对称操作后是否显示比例还OK
	 */
	private boolean isScaleValid(){
		// Before setViewPort both factors are 0, so this is false and the setRotate methods do
		// nothing.
		if( Math.abs(scaleX)<= 1.0f && Math.abs(scaleX)>0 &&
				Math.abs(scaleY)<=1.0f && Math.abs(scaleY)>0 ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 
	 * 恢复为0度.
	 */
	public void setRotate0(){
		if(isScaleValid()){
			transform.setRotation(0.0f);
			transform.setScale(scaleX, scaleY);
		}
	}
	/**
	 * 对称操作, 根据scaleX/scaleY的当前值旋转并设置反向的缩放.
	 */
	public void setRotate90(){
		if(isScaleValid()){
			transform.setRotation(90.0f);
			transform.setScale(-scaleY,-scaleX);
		}
	}
	
	public void setRotate180(){
		if(isScaleValid()){
			// Negating both axes at rotation 0 turns the image by 180 degrees.
			transform.setRotation(0.0f);
			transform.setScale(-scaleX, -scaleY);
		}
	}
	
	public void setRotate270(){
		if(isScaleValid()){
			transform.setRotation(270.0f);
			transform.setScale(-scaleY, -scaleX);
		}
	}
	
	@Override
	public void release() {
	
		// The decoder is released before the SurfaceTexture it writes into; the texture and
		// program deletions need the GL context current on the calling thread.
		if (decoder!=null) {
			decoder.release();
			decoder=null;
		}
		
		if(surfaceTexture!=null){
			surfaceTexture.release();
			surfaceTexture=null;
		}
		
		if(filter!=null){
			filter.onDestroy();
			filter=null;
		}
		
		if(textureIds[0] > 0){
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureIds[0] = 0;
		}
	
		if(shader!=null){
			shader.release();
			shader = null;
		}
	}
	
	@Override
	public boolean isAvailable() {
         // While releasing or at end of stream this reports ready, so a readiness check does not
         // wait on a layer that will produce no more frames.
         if(willRelease) {
             return true;
         }
         if(isEndofFile()){
        	 return true;
         }
		synchronized (this) {
			return frameUpdatePending;
		}
	}

	/**
	 * 有新帧时更新视频的OPENGL纹理及其变换矩阵, 需要在OPENGL线程中调用.
	 */
	@Override
	public void updateTexImage() {
		// Latches only when a frame is pending; the matrix is read after updateTexImage so it
		// matches the latched frame.
		if (frameUpdatePending) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(texMatrix);
			frameUpdatePending = false;
		}
	}
	/**
	 * 获取一个帧数据是否可以用了.
	 * @return
	 */
	@Override
	public boolean getFrameAvailable(){
		if(willRelease)return true;
		if(isEndofFile()) return true;
		synchronized(this){
		    return frameAvailable;
		}
	
	}
	/**
	 * 将当前的帧无效掉, 并更新纹理.
	 */
	public void resetFrameInvalid(){

		 // Consumes the waiting frame: clears frameAvailable, then latches it into the texture;
		 // does nothing when no frame is waiting.
		 if(frameAvailable)
			    {
					   synchronized(frameWaitLock)
				        {
				        	frameAvailable = false;
				        }  
					   surfaceTexture.updateTexImage();
			           surfaceTexture.getTransformMatrix(texMatrix);
			    }	
	}
	
	@Override
	public SurfaceTexture getVideoTexture() {
		return surfaceTexture;
	}
	/**
	 * 注意 这个函数和上面的区别 返回一个surface对象, 而不是上面的`surfaceTexture
	 * @return
	 */
	public Surface getSurface() {
		// Each call wraps the SurfaceTexture in a new Surface; null after release().
		if(surfaceTexture!=null){
		  return new Surface(surfaceTexture);
		}else{
			return null;
		}
	}

	/**
	 * 使用OpenGL ES来 绘制本类里的视频贴图纹理
	 */
	@Override
	public void draw() {
	    if(willRelease) {
	        return;
	    }
		if (skipDraw) {
			return;
		}
		if(visibility==VISIBLE){
			transform.draw(shader,mvpMatrix, texMatrix, filter);
		}
	}

	/******** 以下涉及wait和告警*********/

	private boolean frameAvailable;  
	private Object frameWaitLock = new Object();

	/**
	 * 等待新的一帧, 最多等待500毫秒.
	 * @return
	 */
	@Override
	public boolean awaitFrameAvailable()
	{   if(willRelease) {
	           return true;
	       }
         // A frame already waiting, a pending release or a finished decoder return true without
         // waiting.
         if(frameAvailable){
             return true;
         }
         if(decoder!=null&&decoder.isEndOfStream()){
        	 return true;
         }
		synchronized(frameWaitLock){
		    
		    while(!frameAvailable)
		    {
		        try
		        {
		            // Waits once for at most 500 ms; a timeout or interrupt returns false instead
		            // of looping, and notifyAll in onFrameAvailable ends the wait early.
		            frameWaitLock.wait(500); //wait 0.5s
		            if(!frameAvailable)
		            {
		                Log.w("VideoSprite",logId+" awaitFrameAvailable--->wait timed out,return false ");
		                return false;
		            }
		        }
		        catch (InterruptedException e)
		        {
		        	Log.w("VideoSprite",logId+" awaitFrameAvailable--->InterruptedException,return false ");
		            return false;
		        }
		    }
		}
		return true;
	}
	
	private long timestampNs=0;
	/**
	 * Timestamp of the last frame, in nanoseconds as reported by SurfaceTexture.getTimestamp.
	 */
	public long getCurrentTimestampNS(){
		long timeNs=0;
		synchronized(this){
			timeNs=timestampNs;
		}
		return timeNs;
	}
	
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {// 因为可能是在不同线程中，所以要给个同步.
			// Callbacks from a SurfaceTexture other than the current one are ignored, e.g. after
			// release() has set the field to null.
			if (surfaceTexture == this.surfaceTexture) {
				timestampNs=surfaceTexture.getTimestamp();
				
				skipDraw = false;
				
				frameUpdatePending = true;
	            if (listener != null) {
	                listener.onFrameAvailable(this);
	            }
			}
		}
		
		 synchronized(frameWaitLock)
			    {
			        // Set on every callback, apart from frameUpdatePending; notifyAll wakes every
			        // thread in awaitFrameAvailable.
			        frameAvailable = true;
			        frameWaitLock.notifyAll();
			    }
		 skipDraw = false;
		
	}
	
	@Override
	public void setVisibility(int visibility) {
		 // Any other value falls back to VISIBLE.
		 if( visibility==VISIBLE || visibility==INVISIBLE)
	        {
	        	this.visibility=visibility;
	        	
	        }else{
	        	this.visibility=VISIBLE;
	        }
	}

	@Override
	public int getVisibility() {
		return this.visibility;
	}
	/**
	 * The colour percent setters have no effect in this class.
	 */
	@Override
	public void setRedPercent(int percent) {
		
	}
	@Override
	public void setGreenPercent(int percent) {
		
	}
	@Override
	public void setBluePercent(int percent) {
		
	}
	@Override
	public void setAlphaPercent(int percent) {
		
	}

	@Override
	public void setWillRelease() {//本对象将被释放了.
        synchronized(this){
            willRelease = true;
        }
    }
	
	 @Override
	 public boolean isWillRelease(){
	     return willRelease;
	 }
}
