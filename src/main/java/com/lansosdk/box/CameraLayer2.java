/*
 * Streams a camera preview into the layer pipeline as a GPU texture. The camera writes into a
 * SurfaceTexture bound to an external OES texture, and CameraFrameListener2 raises frameAvailable.
 * drawLayer latches each frame, draws it through a YuvFilterDrawer into a frame buffer, lets an
 * optional listener and shader effect replace the texture, and then hands it to the base layer.
 * Opening, switching and resuming the camera all run configureCamera and then startPreview. The
 * torch, focus and zoom calls share a lock with switching and pausing. initLayer must run before
 * drawLayer, because it creates the texture and the SurfaceTexture.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;


import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraLayer2 extends LSOCamLayer implements AutoFocusCallback {
	private int cameraId;
	private Camera camera;
	private int textureId;
	private SurfaceTexture surfaceTexture;
	private final float[] transformMatrix = new float[16];
	public int previewWidth;
	public int previewHeight;
	private FrameBuffer3 frameBuffer = null;
	private CameraController2 previewFilter = null;
	private Object lock = new Object();
	private Context context;
	/**
	 * The frame callback writes this flag and the render path reads it, hence an AtomicBoolean.
	 */
	AtomicBoolean frameAvailable = new AtomicBoolean(false);
	private FrameListener cameraHelper;
	private AtomicBoolean switchingCamera = new AtomicBoolean(false);
	private AtomicBoolean previewing = new AtomicBoolean(false);

	private YuvFilterDrawer frameRecorder;
	/**
	 * Values up to 15 suppress drawing after a switch; once drawing resumes, it is pinned at 20.
	 */
	private int frameCounter = 0;

	private OnCameraChangedListener cameraChangedListener;
	private boolean cameraChanged = false;

	private ShaderEffectController effectProcessor = null;

	private boolean paused = false;

	public CameraLayer2(Context ctx,int compWidth,int compHeight,boolean front) {
		super(11);
		context = ctx;
		cameraId = front ? 1 : 0;
		camera = Camera.open(cameraId);
		this.compWidth=compWidth;
		this.compHeight=compHeight;
		
		this.cameraHelper=null;
		TenLineManager.init();
		configureCamera();
		// configureCamera fills previewWidth and previewHeight before this call. They are passed
		// swapped, so a 1280×720 preview gives a 720×1280 layer.
		super.setOriginalSource(null,previewHeight,previewWidth,Long.MAX_VALUE);
		
		setAfterDoGreenMatting(true);
	}

	@Override
	public final int initLayer() {
		super.initLayer();
		if (this.previewFilter != null) {
			this.previewFilter.release();
			this.previewFilter = null;
		}

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GlUtils.checkGlError("glGenTextures");
		this.textureId = textures[0];

		// SurfaceTexture needs an external OES texture to receive camera frames.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.checkGlError("glTexParameter");

		this.surfaceTexture = new SurfaceTexture(this.textureId);

		// startPreview hands surfaceTexture to the camera, so it must already exist.
		startPreview();

		this.previewFilter = new CameraController2(this.context, this.camera,
				isFrontCamera());
		this.previewFilter.configureDisplay(this.compWidth,
				this.compHeight);
		
		this.frameBuffer = new FrameBuffer3(this.originalWidth,
				this.originalHeight);
		this.surfaceTexture
				.setOnFrameAvailableListener(new CameraFrameListener2(this));
		this.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		// Starting above 15 means the first frame after initLayer is drawn without the post-switch
		// skip.
		this.frameCounter = 20;
		
		TenLineManager.init();
		return 0;
	}

	/**
	 * Swaps between the front and back camera under lock, so zoom, focus and torch calls never
	 * reach a released controller.
	 */
	public final void ensureColorFilter() {
		synchronized (lock) {
			frameAvailable.set(false);
			releaseCamera();
			if (previewFilter != null) {
				previewFilter.release();
				previewFilter = null;

			}
			cameraId = cameraId == 1 ? 0 : 1;
			// frameAvailable is cleared both before the release and after the new preview starts,
			// so a frame signalled mid-swap is ignored. switchingCamera makes the next drawLayer
			// discard a frame and reset the skip count. cameraChanged fires the listener once
			// drawing resumes.
			switchingCamera.set(true);
			camera = Camera.open(cameraId);
			configureCamera();
			startPreview();
			cameraChanged = true;
			previewFilter = new CameraController2(context, camera, isFrontCamera());
			previewFilter.configureDisplay(compWidth, compHeight);
			frameAvailable.set(false);
		}
	}
	
	private void startPreview() {
		// A failure to attach the texture is only printed; the preview still starts, fixed at 90
		// degrees, and is marked as running.
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		camera.setDisplayOrientation(90);
		previewing.set(true);
	}

	private void releaseCamera() {
		// With no camera open, only the previewing flag is cleared.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			LSOLog.d("camera release ...");
			camera = null;
		}
		previewing.set(false);
	}

	public final void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			// Cancels focusing on the layer's own camera, not on the callback argument.
			this.camera.cancelAutoFocus();
		}
	}
	
	
	private void configureCamera() {
		List<String> focusModes;
		Parameters params;
		focusModes = (params = this.camera.getParameters()).getSupportedFocusModes();
		if (focusModes.contains("continuous-picture")) {
			params.setFocusMode("continuous-picture");
		}

		params.setPreviewFrameRate(25);
		int wantWidth=compWidth;
		int wantHeight=compHeight;
		// The wanted size puts the longer side first; for example, a 720×1280 composition asks for
		// 1280×720.
		if(compHeight>compWidth){
			wantWidth=compHeight;
			wantHeight=compWidth;
		}
		
		List<Camera.Size> sizes=params.getSupportedPreviewSizes();
		try {
			Camera.Size pickSize=null;
			// The configured size class chooses the helper. If it finds nothing, an exact 1280×720
			// entry is taken when the camera lists one.
			if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_1080P)
				{
				pickSize=TimeUtil.pickPreviewSize(wantWidth, wantHeight,sizes );
				}
			else if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_720P)
				{
				pickSize=TimeUtil.pickSmallPreviewSize(wantWidth,wantHeight,sizes);
				}
			else if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_640P)
				{
				pickSize=TimeUtil.pickTinyPreviewSize(wantWidth, wantHeight, sizes);
				}
			if(pickSize==null)
			{
				for(Camera.Size size:sizes)
				{
					if(size.width==1280 && size.height==720)
					{
						pickSize=size;//如果是720P 则强行选择.
						LSOLog.d("force camera size is 720P.");
						break;
					}
				}
			}
			
			if(pickSize!=null)
			{
				LSOLog.d("get camera use size:"+pickSize.width+" x "+pickSize.height+" wantWidth"+wantWidth+" wantHeight "+wantHeight+" model:"+Build.MODEL);
			}else{
				LSOLog.d("find camera  size is error. return null");
			}
			
			// Only a size with positive dimensions is applied. Otherwise setParameters is not
			// called, so the focus mode and frame rate are not applied either, and the preview
			// fields keep their earlier values (0 on the first open).
			if( (pickSize!=null) && (pickSize.width>0) && (pickSize.height>0) ) //有些手机,会返回0
			{
				previewHeight = pickSize.height;
				previewWidth  = pickSize.width;
				params.setPreviewSize(pickSize.width,pickSize.height);
				this.camera.setParameters(params);
			}
		} catch (Exception e) {
			LSOLog.d("switch to select camera 720P size....");
			Camera.Size pickSize=TimeUtil.pickSmallPreviewSize(wantWidth, wantHeight, sizes);
			if( (pickSize!=null) && (pickSize.width>0) && (pickSize.height>0) ) //有些手机,会返回0
			{
				previewHeight = pickSize.height;
				previewWidth  = pickSize.width;
				params.setPreviewSize(pickSize.width,pickSize.height);
				params.setRecordingHint(true);
				this.camera.setParameters(params);
			}
		}
		return;
	}

	public final boolean isFrameAvailable() {
		return this.frameAvailable.get();
	}

	@Override
	public final void drawLayer(){
		// Cleared before updateTexImage, so a frame that arrives during this draw raises the flag
		// again for the next pass.
		this.frameAvailable.set(false);
		this.surfaceTexture.updateTexImage();
		
		this.surfaceTexture.getTransformMatrix(this.transformMatrix);
		
		// On the first frame after a switch, only the texture is consumed and nothing is drawn to
		// frameBuffer.
		if (this.switchingCamera.get()) {
			this.switchingCamera.set(false);
			// The drawer was built with the previous camera's front flag, so it is dropped and
			// rebuilt on the next drawn pass.
			if (frameRecorder != null) {
				frameRecorder.invalidate();
				this.frameRecorder = null;
			}
			this.frameCounter =0;
		}else{
			processTexture();
			CameraLayer2 self = this;
			if (self.frameRecorder == null) {
				self.frameRecorder = new YuvFilterDrawer(self.textureId, self.isFrontCamera(), self.compWidth, self.compHeight);
				self.frameRecorder.initProgram();
			}

			self.frameCounter++;
			// The first 15 frames after a switch are skipped, because frameCounter restarts at 0;
			// after that it stays at 20, so every frame is drawn.
			if (self.frameCounter > 15) {
				self.frameCounter = 20;
				if (self.cameraChangedListener != null && self.cameraChanged) {
					self.cameraChanged = false;
					self.cameraChangedListener.onChanged();
				}
				
				self.frameBuffer.bind();
				self.frameRecorder.draw();
				GlUtils.bindFramebuffer(0);
			}
		}
		// On skipped frames the buffer is not redrawn, so this texture still holds the last drawn
		// picture.
		int frameTextureId=this.frameBuffer.getTextureId();
		
		if(onLayerTextureOutListener!=null)
		{
			// A listener result of -1, or an exception (which is logged), keeps the frame buffer's
			// texture.
			try {
				int texId=onLayerTextureOutListener.textureProcessOnGPU(frameTextureId, this.originalWidth, this.originalHeight);
				if(texId!=-1)
					frameTextureId=texId;
			} catch (Exception e) {
				LSOLog.e("LSOCamLayer onLayerTextureOutListener  error. exception is ",e);
			}
		}
		
		if(effectProcessor!=null)
			frameTextureId=effectProcessor.processFrame(frameTextureId,this.originalWidth, this.originalHeight);
		
		prepareFrameBuffers(frameTextureId);
		
		super.drawLayer();
	}

	public final void setOnCameraChangedListener(OnCameraChangedListener listener) {
		this.cameraChangedListener = listener;
	}

	protected final void setEffectEnabled(boolean enable) {
		if (effectProcessor == null) {
			effectProcessor = new ShaderEffectController();
		}
		effectProcessor.setEnabled(enable);
	}

	protected final void setEffectActive(boolean enable) {
		if (this.effectProcessor != null) {
			this.effectProcessor.enable(enable);
		}
	}

	/**
	 * Runs the effect pass with the preview's height and width swapped to match the layer size.
	 * Exceptions are printed, so one failed pass does not abort drawLayer.
	 */
	private int processTexture() {
		try {

			if (this.effectProcessor != null) {
				this.effectProcessor.drawFrame(this.textureId, this.transformMatrix,
						this.previewHeight, this.previewWidth);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.frameBuffer.getTextureId();
	}

	public final boolean isFrontCamera() {
		if (this.cameraId == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Toggles the torch. Like the focus and zoom calls below, it holds the lock so the controller
	 * cannot be replaced mid-call by a switch or pause.
	 */
	public final void pauseFilter() {
		synchronized (this.lock) {
			if (this.previewFilter != null) {
				this.previewFilter.toggleTorch();
			}
		}
	}

	public final void setFilterSize(int x, int y) {
		synchronized (this.lock) {
			if (this.previewFilter != null) {
				this.previewFilter.focusAt(x, y);
			}
		}
	}

	public final int getFilterState() {
		synchronized (this.lock) {
			if (this.previewFilter != null) {
				return this.previewFilter.getZoom();
			}
			// Zoom reads 0 while no controller exists, for example while paused.
			return 0;
		}
	}

	public final void applyFilters(int zoom) {
		synchronized (this.lock) {
			if (this.previewFilter != null) {
				this.previewFilter.setZoom(zoom);
			}
		}
	}

	public final void pauseCamera() {
		// Only a running, unpaused preview is stopped. The SurfaceTexture and GL objects are kept,
		// so resumeCamera reattaches the reopened camera to them.
		if (!this.paused && this.previewing.get()) {
			synchronized (this.lock) {
				releaseCamera();
				if (this.previewFilter != null) {
					this.previewFilter.release();
					this.previewFilter = null;
				}
			}
			this.paused = true;
		}
	}

	public final boolean resumeCamera() {
		// Always returns true. When paused, it reopens the same camera id and rebuilds the
		// controller.
		if (!this.paused) {
			return true;
		}
		this.paused = false;
		synchronized (this.lock) {
			this.camera = Camera.open(this.cameraId);
			configureCamera();
			startPreview();
			this.previewFilter = new CameraController2(this.context, this.camera, isFrontCamera());
			this.previewFilter.configureDisplay(this.compWidth, this.compHeight);
		}
		return true;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	@Override
	public final void releaseResources() {
		// The camera is stopped before the SurfaceTexture it renders into is released.
		releaseCamera();
		GLES20.glDeleteTextures(1, new int[]{ this.textureId }, 0);
		if (this.frameBuffer != null) {
			this.frameBuffer.release();
			this.frameBuffer = null;
		}
		if (this.effectProcessor != null) {
			this.effectProcessor.release();
			this.effectProcessor = null;
		}
		if (this.surfaceTexture != null) {
			this.surfaceTexture.release();
			this.surfaceTexture = null;
		}
	}
}
