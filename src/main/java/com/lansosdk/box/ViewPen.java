/*
 * ViewPen turns Android view drawing into a GL texture. init, run on a thread with a current GL
 * context, creates an external OES texture and wraps it in a SurfaceTexture and a Surface sized to
 * the pen. It also builds an offscreen FrameBuffer3 of the same size. A view paints through
 * onDrawViewBegin/onDrawViewEnd, which lock the Surface's canvas, clear it and post it. On the GL
 * side, awaitFrameAvailable or updateTexImage latch the posted frame and its transform; drawFBO
 * renders the OES texture into the framebuffer, and draw renders that framebuffer texture with the
 * orthographic projection.
 */
package com.lansosdk.box;

import com.lansosdk.box.gles.ProgramType;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.opengles.GL10;

/**
 * Pen whose frames come from an Android view drawn through a Canvas into a Surface backed by an
 * external OES texture, then rendered through an offscreen FrameBuffer3.
 */
public class ViewPen extends Pen implements OnFrameAvailableListener {

	/**
	 * GL name of the external OES texture; zero means none was created, or release has deleted it.
	 */
	private int[] textureIds = new int[1];	
	private GlRenderState textureProgram;	
	/**
	 * Maps pen pixel coordinates to clip space; it is filled once by setViewPort.
	 */
	private float[] projectionMatrix = new float[16]; 
	/**
	 * Transform reported for the latched frame, refreshed on each latch and passed to draw.
	 */
	private float[] textureMatrix;
	private SurfaceTexture surfaceTexture;
	private Surface surface; 
	private boolean viewPortSet=false;
	private float scaleX = 1f;
    private float scaleY = 1f; 	
	private float scale = 1.0f;	
	private float positionX, positionY;
	private Canvas viewCanvas; 
	
	/**
	 * init sets initialized while holding this lock and then notifies; waitInit blocks on it until
	 * the flag is set.
	 */
	private final Object initLock = new Object(); 
	private volatile boolean initialized = false;
	
	private FrameBuffer3 offscreenBuffer = null;	
 	
	private final VertexBuffer fullRectangle  = new VertexBuffer(GlConstants.FULL_SCREEN_BOX);	
	/**
	 * 构造函数
	 * @param width  view制作成bitmap以后的宽度.
	 * @param height view制作成bitmap以后的高度.
	 * @param updateMode
	 */
	public ViewPen(int width, int height, DrawPadUpdateMode updateMode) {
		super(width,height, updateMode);
		renderer=new LayerRenderer(fullRectangle); 
	}
	/*
	 * 初始化
	 */
	@Override
	public  int init() {
		textureMatrix = new float[16];		
		textureProgram = new GlRenderState(ProgramType.TEXTURE_EXT);
		createVideoTexture();	
		
	 	// A zero name means glGenTextures produced nothing, so no SurfaceTexture or Surface is
	 	// made.
	 	if (textureIds[0] > 0) {
    		surfaceTexture = new SurfaceTexture(textureIds[0]);
    		// Sets the buffer size that lockCanvas hands out, so the view is rasterized at pen
    		// resolution.
    		surfaceTexture.setDefaultBufferSize(penWidth, penHeight);			   	
            surface = new Surface(surfaceTexture);             
			renderer.setTextureId(textureIds[0]);
	 	}  	 	  	
	 	if (penWidth > 0 && penHeight > 0) {
	 		setViewPort(penWidth, penHeight);
	        // The framebuffer matches the pen size, so drawFBO renders the frame 1:1.
	        offscreenBuffer = new FrameBuffer3(penWidth,penHeight);    
	        viewWidth = penWidth;
			viewHeight = penHeight;
	     }    
	 	synchronized (initLock) {
			initialized = true;
			// notify wakes only one waiting thread.
			initLock.notify();// 通知waitInit初始化完毕
		}
		return 0;
	}
	/*
	 * 等待init执行完毕.
	 */
	@Override
	public void waitInit(){
		synchronized (initLock) {
			// The loop re-checks the flag after spurious wakeups; an interrupt is swallowed and
			// the wait resumes.
			while (!initialized) {
				try {
					initLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/**
	 *  比如镜像.可以获取到这个纹理
	 * @return
	 */
	public SurfaceTexture getTexture() {
		return surfaceTexture;
	}
	
	private void createVideoTexture(){
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0); 	
	    int[] textures = new int[1];
	    GLES20.glGenTextures(1, textures, 0);
	    checkGlError("Texture generate");	 
	    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
	    checkGlError("Texture bind");	 
	    // External OES textures allow only linear/nearest filtering and clamp-to-edge wrapping,
	    // with no mipmaps.
	    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);	 
	    textureIds[0]=textures[0];
	}
	public  void checkGlError(String op) {
        int error;
        // glGetError returns one flag per call, so the loop drains and logs every queued error.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("ViewPen",op + ": glError " +GLUtils.getEGLErrorString(error) );
        }
    }
	public void runTask() {		
	}

	public void setRotate0() {
        if (isScaleValid()) {
            renderer.setRotation(0);
			renderer.setScale(scaleX, scaleY);
    	}
	}

	private boolean isScaleValid(){
		// Both magnitudes must lie in (0, 1]. For example, 1.0 and 0.5 pass, while 1.2 or 0 fails
		// and leaves the renderer unchanged.
		if((Math.abs(scaleX)>1.0f) || (Math.abs(scaleX)<=0f) || (Math.abs(scaleY)>1.0f) || (Math.abs(scaleY)<=0f)){
				return false;
		}else{
			return true;
		}
	}
	
	public void setRotate90() {
		if (isScaleValid()) {
			renderer.setRotation(90);
			// For 90 and 270 degrees the axes swap, so scaleY goes to the X slot and scaleX to the
			// Y slot, both negated.
			renderer.setScale(-scaleY, -scaleX);
		}
	}
	public void setRotate180() {
		if (isScaleValid()) {
			// 180 degrees is expressed as rotation 0 with both axes negated.
			renderer.setRotation(0);
			renderer.setScale(-scaleX, -scaleY);
		}
	}
	public void setRotate270() {
		if (isScaleValid()) {
			renderer.setRotation(270);
			renderer.setScale(-scaleY, -scaleX);
		}
	}
	@Override
	public void setScale(float currentRatio){
		scale=currentRatio;		
		updateMatrix();
	}
	
	@Override
	public void setRotate(float f) {
		this.renderer.setRotation(f);
	}

	@Override
	public void setPosition(float x, float y) {
		positionX = x;
		// Flips y from top-down to bottom-up. With penHeight 720, y=100 becomes 620.
		positionY = penHeight - y;
		renderer.setPosition(positionX, positionY);
	}

	private void updateMatrix() {
		int v_width = penWidth;
		int v_height = penHeight;
		int min = Math.min(v_width, v_height);

		float scaleX = min * scale * 0.5f;
		float scaleY = scaleX;

		// For a 720x1280 pen with scale 1: min is 720, both values start at 360, and ratio 0.5625
		// gives scaleX = 640. setSize then gets (360, 640), half the pen size times scale. A
		// 1280x720 pen gives (640, 360).
		float ratio = (float) v_width / v_height;
		if (ratio < 1) {
			scaleX = Math.round(scaleY / ratio);
		} else {
			scaleY = Math.round(scaleX * ratio);
		}
		renderer.setSize(Math.round(scaleY), Math.round(scaleX));
		renderer.setPosition(positionX, positionY);
	}
	/**
	 * 设置初始化得ViewPort, 只在第一次调用时生效, 使用当前pen的宽高.
	 */
	public void setViewPort(int width,int height){
		// Only the first call has effect, and the arguments are ignored in favour of penWidth and
		// penHeight.
		if (!viewPortSet) {
			viewPortSet = true;
			// Origin is at the bottom-left with y pointing up, matching the flip in setPosition.
			Matrix.orthoM(projectionMatrix, 0, 0, penWidth, 0, penHeight, -1, 1);
            // 移动到画布的中间.
		    positionX = penWidth / 2.0f;
			positionY = penHeight / 2.0f;
			
			// 更新最终有效计算
			updateMatrix();			 	
		}
	}
	@Override
	public void release() {
		if(surface!=null){
			surface.release();
		}
		if(surfaceTexture!=null){
			surfaceTexture.release();
		}	
		surface=null;
		surfaceTexture=null;
		if (textureIds[0] > 0) {
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureIds[0] = 0;
		}
		if (textureProgram != null) {
			textureProgram.release();
			textureProgram = null;
		}
		if (offscreenBuffer!=null) {
			offscreenBuffer.release();
			offscreenBuffer = null;
		}		
	}
	
	@Override
	public boolean awaitFrameAvailable(){
		// After release is requested, returns true without touching the SurfaceTexture.
		if(willRelease)  return true;
			    
		// Called unconditionally when not marked for release, so init must have created surfaceTexture
		// first.
		surfaceTexture.updateTexImage(); 
		surfaceTexture.getTransformMatrix(textureMatrix);			
			
		return true;
	}	 

	public void resetFrameInvalid() {
		if(willRelease) return ;
		
		surfaceTexture.updateTexImage();		
		surfaceTexture.getTransformMatrix(textureMatrix);		 
	}
	
	@Override
	public void updateTexImage(){
		// Calls that lock on the SurfaceTexture object are serialized, so the latch and the matrix
		// read stay paired.
		synchronized (surfaceTexture) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(textureMatrix);
		}
	}
	 
	public void onFrameAvailable(SurfaceTexture surfaceTexture) { 
	}
	
	public  Canvas onDrawViewBegin(){
		// Reset so that onDrawViewEnd posts only a canvas locked by this call.
		viewCanvas=null;
		if(surface!=null){ 
			try {
				viewCanvas = surface.lockCanvas(null);
				Paint paint = new Paint();
				// CLEAR sets every pixel to transparent, so the previous frame does not show where
				// the view draws nothing.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));  
				viewCanvas.drawPaint(paint);
			} catch (Exception e) {
				// On failure the error is logged and the method returns null, or a canvas that
				// failed mid-clear.
				Log.e("ViewPen", "error while rendering view to gl: " + e);
			}
		}
		return viewCanvas;
	}
	
	public  void onDrawViewEnd(){ 
		if (viewCanvas != null) {
			if(surface!=null){
				// Posts the buffer to the SurfaceTexture; GL sees it after the next
				// updateTexImage.
				surface.unlockCanvasAndPost(viewCanvas);
			}
		}
		viewCanvas=null; 
	}
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean getFrameAvailable() {
		return true;
	}

	@Override
	public SurfaceTexture getVideoTexture() {
		return surfaceTexture;
	}

	public Surface getSurface() {
		return null;
	}  
	@Override
	public void drawFBO() {
		if(willRelease)  return ;
		// Renders only while the inherited state is 0.
		if(state==0)
		{
			// Must run before draw, because draw reads offscreenBuffer's texture.
			renderer.drawToFrameBuffer(offscreenBuffer,textureIds[0]);	
		}
	}
	@Override
	public void draw() {
		if(willRelease)  return ;
		if(state==0){
			// Uses the latest transform matrix from the most recent latch.
			renderer.draw(textureProgram,offscreenBuffer.getTextureId(),projectionMatrix,textureMatrix, null );
		}
	}
	 
}
