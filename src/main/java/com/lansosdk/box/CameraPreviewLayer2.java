/*
 * Shows a live camera preview as a composition layer. The camera streams into a SurfaceTexture
 * bound to an external GL texture, and each drawLayer latches the frame and renders it into
 * frameProcessor's framebuffer, whose texture goes to the base layer for compositing. While
 * recording is enabled, the frame instead passes through TenLineManager.segment and a mask-driven
 * filter chain; otherwise YuvFilterDrawer copies it. The open, close, pause, resume, switch and
 * rebuild methods share camera, cameraRenderer and cameraFacing, and each opened camera gets a
 * fresh CameraController2. initLayer must run before any draw, and releaseResources closes the
 * camera before it frees the GL objects the camera feeds.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;

import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;
import com.lansosdk.box.gles.GlRenderMode;
import com.lansosdk.box.gles.ProgramType;
import com.lansosdk.box.gles.TextureProgram;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraPreviewLayer2 extends LSOCamLayer implements Camera.AutoFocusCallback 
{
	private FrameBuffer3 frameProcessor=null;
	private CameraController2 cameraRenderer=null;
	
	/**
	 * Guards switchCamera and the CameraController2 forwarding methods; closeCamera locks on this
	 * instead.
	 */
	private Object lock=new Object();
	
	/**
	 * cameraFacing holds the id passed to Camera.open: 1 means front, as isFrontFacing reads it,
	 * and 0 means back.
	 */
	private int width, height,cameraFacing;
	private boolean paused=false;
	private Context context;
	private AtomicBoolean cameraOpen =new AtomicBoolean(false);
	/**
	 * Set by switchCamera and consumed by drawLayer, which then discards sceneRenderer so that it
	 * is rebuilt for the new facing.
	 */
	private AtomicBoolean switchPending =new AtomicBoolean(false);
	/**
	 * Size chosen by configureCamera; renderFilters passes it to the segment call with height
	 * first.
	 */
	private int previewWidth, previewHeight;

	private Camera camera;

	private YuvFilterDrawer sceneRenderer;
	private SurfaceTexture surfaceTexture;
	/**
	 * Refilled from surfaceTexture on every draw and handed to the filter passes.
	 */
	private final float[] texMatrix =new float[16];
	AtomicBoolean frameAvailable=new AtomicBoolean(false);
	private int textureId;
	/**
	 * Counts draws since start or the last switch; it is capped at 20 so it cannot overflow.
	 */
	private int frameCount=0;
	private AtomicBoolean recordingEnabled=new AtomicBoolean(false);
	private GlFilterChain externalTexture;
	private GlFilterChain filterTexture;
	/**
	 * Set after a recording-path frame so that the next normal frame releases filterTexture.
	 */
	private boolean needsReset=false;
	private AtomicBoolean beautyEnabled=new AtomicBoolean(false);
	private AtomicBoolean beautyChanged=new AtomicBoolean(false);
	/**
	 * Stores the requested size as the original source size; isFront maps to camera id 1,
	 * otherwise 0.
	 */
	public CameraPreviewLayer2(Context ctx,int w,int h,boolean isFront) 
	{
		super(8);
		this.context=ctx;
		this.width=w;
		this.height=h;
		super.setOriginalSource(null, w, h, Long.MAX_VALUE);
		if(isFront){
			cameraFacing=1;
		}else{
			cameraFacing=0;
		}
	}
	/**
	 * The external texture and its SurfaceTexture are created before openCamera, because
	 * openCamera attaches the preview to surfaceTexture and does not start the preview while it is
	 * null. The controller is then sized to the composition, frameProcessor is sized to the
	 * original size, and the frame listener is registered last.
	 */
	@Override
	public int initLayer() 
	{
		super.initLayer();
		
		TenLineManager.useClassicMode();
		
		externalTexture=new GlFilterChain(new TextureProgram(ProgramType.TEXTURE_EXT));
	    textureId=externalTexture.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        openCamera(originalWidth, originalHeight, cameraFacing);
        cameraRenderer = new CameraController2(context,camera, isFrontFacing());
        
        cameraRenderer.configureDisplay(compWidth, compHeight);
        frameProcessor=new FrameBuffer3(originalWidth, originalHeight);
        surfaceTexture.setOnFrameAvailableListener(new FrameAvailableForwarder(this));
        
        setScaleType(LSOScaleType.FILL_COMPOSITION);
        return 0;
	}
	
	// 暂时关闭Camera, 并标记为暂停状态.
	public void ensureColorFilter()
	{
		// Does nothing if the layer is already paused or the camera is not open, so paused only
		// becomes true when a live camera was closed.
		if(!paused) 
		{
			if(cameraOpen.get()) 
			{
				closeCamera();
				paused=true;
			}
		}
	}
	
	/**
	 * Reopens the camera, with a new controller, only when the layer is paused and the camera is
	 * closed; it returns true on every path.
	 */
	public boolean resumeCamera()
	{
		if(paused) 
		{
			paused=false;
			if (!cameraOpen.get()) 
			{
				openCamera(originalWidth, originalHeight, cameraFacing);
				cameraRenderer = new CameraController2(context,camera, isFrontFacing());
				cameraRenderer.configureDisplay(compWidth, compHeight);
			}
		}else{
			return true;
		}
		return true;
	}
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * 切换前后摄像头
	 */
	public void switchCamera()
	{
        // Holding lock keeps the forwarding methods from reaching a released cameraRenderer in the
        // middle of the switch.
        synchronized (lock) 
        {
            frameAvailable.set(false);//切换相机时, 将标志位设置为false;
            // Restarting the count repeats the 20-frame wait in drawLayer before frames from the
            // new camera are drawn.
            frameCount=0;
            
            if (cameraRenderer != null) {
                cameraRenderer.release();
                cameraRenderer = null;
            }
            
            if (cameraFacing == 1) {
                cameraFacing = 0;
            } else {
                cameraFacing = 1;
            }
            
            // drawLayer reads this flag to rebuild sceneRenderer, whose constructor takes the
            // facing.
            switchPending.set(true);
            openCamera(originalWidth, originalHeight, cameraFacing);
            cameraRenderer = new CameraController2(context,camera, isFrontFacing());
            cameraRenderer.configureDisplay(compWidth, compHeight);
        }
    }

	/**
	 * Always closes any camera this layer holds first. If surfaceTexture is still null, the
	 * parameters are set but the preview is not started and cameraOpen stays false.
	 */
	private void openCamera(int desiredWidth, int desiredHeight, int cameraId) 
	{
		closeCamera();
		if (cameraId == 0) {
			LSOLog.d("open camera id is Camera.CameraInfo.CAMERA_FACING_BACK");
		} else {
			LSOLog.d("open camera id is Camera.CameraInfo.CAMERA_FACING_FRONT");
		}
		camera = Camera.open(cameraId);
		configureCamera(desiredWidth, desiredHeight);
		if(surfaceTexture==null) return;
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		camera.setDisplayOrientation(90);
		cameraOpen.set(true);
	}

	public void closeCamera() 
	{
		// Locks on this, not on lock, so this path does not exclude switchCamera.
		synchronized (this) {
			if (cameraRenderer != null) {
				cameraRenderer.release();
				cameraRenderer = null;
			}
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				LSOLog.d("segment camera release ...");
				camera = null;
			}
			cameraOpen.set(false);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera callbackCamera) {
		if(success) {
			camera.cancelAutoFocus();
		}
	}

	/**
	 * Prefers continuous-picture focus, then auto focus; if neither is supported, the focus mode
	 * is left unchanged. The frame rate is 30 when the camera lists it, else 25. The chosen size
	 * is stored in previewWidth and previewHeight before setParameters runs, and a setParameters
	 * failure is only logged.
	 */
	private void configureCamera(int width, int height) 
	{
		Camera.Parameters parms = camera.getParameters();
		if ((parms.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) 
		{
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			LSOLog.d("camera FOCUS_MODE_CONTINUOUS_PICTURE");
		}else if((parms.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))){
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			LSOLog.d("camera FOCUS_MODE_AUTO");
		}
		
		int[] fpsRange = new int[2];
		Camera.Size mPreviewSize = null;
		parms.getPreviewFpsRange(fpsRange);
		
		if(supports30Fps(parms)){
			parms.setPreviewFrameRate(30);
		}else{
			parms.setPreviewFrameRate(25);
		}
		
		mPreviewSize=chooseSize(parms.getSupportedPreviewSizes(), width, height);
		if(mPreviewSize.width > 0 && mPreviewSize.height > 0) 
		{
			previewHeight = mPreviewSize.height;
			previewWidth = mPreviewSize.width;
			parms.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			parms.setRecordingHint(true);
		}
		try {
			camera.setParameters(parms);
		} catch (Exception e) {
			e.printStackTrace();
			LSOLog.d("camera set Parameters error");
		}
	}

	/**
	 * Picks a size in up to four passes, each keeping the size whose height is closest to h. The
	 * first pass considers sizes of at most 1920x1088 pixels whose height/width is within 0.1 of
	 * w/h and at least 1280 wide. The later passes drop those limits and require widths of at
	 * least 1280, then at least 720, then no limit. For w=720 and h=1280 the target is 0.5625, so
	 * a 1920x1080 size qualifies with ratio 0.5625 and a difference of 200.
	 */
	private static Camera.Size chooseSize(List<Camera.Size> sizes, int w, int h) 
	{
		double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		double minDiff = Double.MAX_VALUE;

		Camera.Size optimalSize = null;

		for (Camera.Size size : sizes) {
			LSOLog.d("camera support size is : " + size.width + " x " + size.height);
		}

		for (Camera.Size size : sizes) {
			if (size.width * size.height > 1920 * 1088) continue;
			double ratio = (double) size.height / size.width;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - h) < minDiff) {
				// The width test comes after the distance test, so a closer but narrower size is
				// skipped without lowering minDiff.
				if (size.width < 1280) continue;
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size: sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					if (size.width < 1280) continue;
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size: sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					if (size.width < 720) continue;
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size: sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		LSOLog.d("use Camera size is :"+optimalSize.width+ " x " + optimalSize.height);
		return optimalSize;
	}

	private static boolean supports30Fps(Camera.Parameters parms) {
		List<Integer> fpsRange = parms.getSupportedPreviewFrameRates();
		return fpsRange.contains(30);
	}
	
	public boolean isFrameAvailable(){
		return frameAvailable.get();
	}
	
	/**
	 * Every call latches the camera texture and refreshes texMatrix. Only from the 21st call after
	 * start or a switch is frameProcessor redrawn; before that it keeps its previous contents.
	 */
	@Override
	public void drawLayer() 
	{
		frameAvailable.set(false);
		
		surfaceTexture.updateTexImage();
		surfaceTexture.updateTexImage();
		
		surfaceTexture.getTransformMatrix(texMatrix);
		
		frameCount++;
		// Clamping to 20 makes every later call pass this test again.
		if(frameCount>20) 
		{
			frameCount=20;
			if(this.recordingEnabled.get()) 
			{
				renderFilters();
				needsReset=true;
			}else
			{
				// Leaving the recording path releases filterTexture once, so the next recording
				// pass builds a new FilterOptions chain.
				if(needsReset) 
				{
					if(this.filterTexture!=null) {
						filterTexture.release();
						filterTexture=null;
					}
					needsReset=false;
				}
				
				if(switchPending.get()) 
				{
					switchPending.set(false);
					if (sceneRenderer != null) {
						sceneRenderer.invalidate();
						sceneRenderer = null;
					}
				}
				
				if(sceneRenderer==null) 
				{
					sceneRenderer = new YuvFilterDrawer(textureId, isFrontFacing(), compWidth, compHeight);
					sceneRenderer.initProgram();
				}
				
				frameProcessor.bind();
				sceneRenderer.draw();
				GlUtils.bindFramebuffer(0);
				
				resetRenderer();
			}
		}
		// Runs on every frame, including the first 20, so the base layer always receives
		// frameProcessor's texture.
		prepareFrameBuffers(frameProcessor.getTextureId());
		super.drawLayer();
	}
	 /**
	  * Applies any pending beauty change by switching the TenLineManager mode. It then gets a mask
	  * texture from TenLineManager.segment and draws the camera texture through the FilterOptions
	  * chain, with that mask, into frameProcessor. Exceptions are printed, and frameProcessor's
	  * texture is returned either way.
	  */
	 private int renderFilters() 
	 {
		 try 
		 {
			 if (beautyChanged.get()) 
			 {
				 beautyChanged.set(false);
				 if(beautyEnabled.get()) {
					 TenLineManager.useFineMode();
				 }else{
					 TenLineManager.useClassicMode();
				 }
			 }
			 
			 if(this.filterTexture==null) {
				 filterTexture=new GlFilterChain(new FilterOptions());
			 }
			 
			 // This local textureId shadows the field: it holds the mask, while this.textureId
			 // remains the camera texture. Preview height is passed before width.
			 int textureId=TenLineManager.segment(true, this.textureId, this.texMatrix, previewHeight, previewWidth);
			 
			 ((FilterOptions) filterTexture.getFilter()).setMaskTexture(textureId);
			 
			 frameProcessor.bind();
			 if(filterTexture!=null) {
				 filterTexture.drawFrame(GlRenderMode.DEFAULT, this.textureId, this.texMatrix);
			 }
			 GlUtils.bindFramebuffer(0);
			 if(this.renderer!=null) {
				 this.renderer.startDraw();
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return frameProcessor.getTextureId();
	 }
	
	 public void setRecordingEnabled(boolean recordingEnabled) {
		 this.recordingEnabled.set(recordingEnabled);
	 }

	public boolean isRecordingEnabled() {
		return recordingEnabled.get();
	}

	/**
	 * beautyChanged records whether this call changes the value; renderFilters consumes it on the
	 * next recording frame.
	 */
	public void setBeautyEnabled(boolean beautyEnabled) 
	{
		if(this.beautyEnabled.get()!=beautyEnabled) {
			beautyChanged.set(true);
		}else{
			beautyChanged.set(false);
		}
		this.beautyEnabled.set(beautyEnabled);
	 }

	 public boolean isBeautyEnabled() {
		return beautyEnabled.get();
	}
	private boolean isFrontFacing() {
		return cameraFacing == 1 ?true:false;
	}
	
	/**
	 * Forwards to cameraRenderer.toggleTorch under lock; it does nothing while no controller
	 * exists, such as after closeCamera.
	 */
	public void onPause() {
		synchronized (lock) {
			if (cameraRenderer != null) {
				cameraRenderer.toggleTorch();
			}
		}
	}
	/**
	 * Forwards the point to cameraRenderer.focusAt under lock, and only while a controller exists.
	 */
	public void setRendererSize(int x, int y) {
		synchronized (lock) {
			if (cameraRenderer != null) {
				cameraRenderer.focusAt(x, y);
			}
		}
	}
	/**
	 * Returns the controller's zoom, or 0 when no controller exists.
	 */
	public int getOutputTexture() {
		synchronized (lock) {
			return cameraRenderer != null ? cameraRenderer.getZoom() : 0;
		}
	}
	
	/**
	 * Forwards the value to cameraRenderer.setZoom under lock, and only while a controller exists.
	 */
	public void applyFilters(int filter) {
		synchronized (lock) {
			if (cameraRenderer != null) {
				cameraRenderer.setZoom(filter);
			}
		}
	}
	/**
	 * Reopens the current camera and pairs it with a new CameraController2 sized to the
	 * composition.
	 */
	public void rebuildRenderer(){
		openCamera(originalWidth, originalHeight, cameraFacing);
		if(cameraRenderer!=null) {
			cameraRenderer.release();
			cameraRenderer=null;
		}
		cameraRenderer = new CameraController2(context,camera, isFrontFacing());
		cameraRenderer.configureDisplay(compWidth, compHeight);
	}
	@Override
	public void releaseResources() {
		closeCamera();
		GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
		
		TenLineManager.release();
		
		if(filterTexture!=null) {
			filterTexture.release();
			filterTexture=null;
		}
		if(frameProcessor!=null){
			frameProcessor.release();
			frameProcessor=null;
		}
		if(externalTexture!=null) {
			externalTexture.release();
			externalTexture=null;
		}
		if(surfaceTexture!=null){
			surfaceTexture.release();
			surfaceTexture=null;
		}
	}

}
