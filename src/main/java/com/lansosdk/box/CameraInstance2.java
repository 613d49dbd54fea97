/*
 * Turns legacy camera preview callbacks into a GL texture for a camera layer. The constructor
 * opens the camera and picks a preview size. openSurface, run with a GL context current, builds
 * the renderer, a preview SurfaceTexture and the output framebuffer, then starts preview. From
 * then on onPreviewFrame copies each frame into frameData under frameLock and raises hasNewFrame,
 * and updateFrame consumes it on the GL thread and redraws. pause, resume and switchCamera release
 * and reopen the camera, and release frees the camera and the framebuffer.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives NV21-style preview bytes from the legacy Camera API on the camera callback thread and
 * hands them to the GL thread, which uploads the Y and interleaved chroma planes through a
 * YuvTextureRenderer into an offscreen FrameBuffer3.
 */
public final class CameraInstance2 implements Camera.PreviewCallback {

	/**
	 * Offscreen target that updateFrame draws into; created at preview size in openSurface and
	 * freed in release.
	 */
	private FrameBuffer3 textureOutput = null;
	private Camera camera;
	private Context context;
	private final Object lock = new Object(); 
	private boolean paused;
	/**
	 * True from a successful startPreviewCallback until releaseCamera.
	 */
	private AtomicBoolean previewing = new AtomicBoolean(false);
	/**
	 * Set from the chosen size in configureParameters and overwritten by onPreviewFrame when
	 * delivered frames change size; the chroma offset in updateFrame depends on them.
	 */
	private int previewWidth;
	private int previewHeight;
	private int orientation;

	private int oesTextureId = 0;

	private FrameListener pendingFilter;
	private SurfaceTexture surfaceTexture = null;


	private Thread thread = null;
	private Camera.Size previewSize = null;

	/**
	 * Set by restart and cleared by the next preview frame; while true, updateFrame returns the
	 * last output texture without uploading or drawing.
	 */
	private boolean frameDirty = false;
	private byte[] yPlane;
	private byte[] uvPlane;
	/**
	 * Frames seen since the last preview start, capped at 50 in onPreviewFrame.
	 */
	private int stableFrameCount =0;
	private YuvTextureRenderer yuvConverter;
	private Camera.Size yuvConverterSize = null;


	/**
	 * 0 selects the back camera and 1 the front; isFrontCamera tests for non-zero.
	 */
	private int facing=0;
	/**
	 * Latest whole frame, Y plane then chroma; written on the camera thread and read on the GL
	 * thread, in both cases under frameLock.
	 */
	private byte[] frameData = null;
	private int wantWidth;
	private int wantHeight;
	
	/**
	 * Opening and configuring the camera here means the preview size is already known when a layer
	 * reads getPreviewWidth and getPreviewHeight right after construction.
	 */
	public CameraInstance2( Context _context, boolean flag, int wantW, int wantH) {
		context = _context;
		// 32 bytes hold 8 floats, the four x,y corners in vertexCoords.
		vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexCoords).position(0);
		textureBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Front camera only when asked for and reported available, otherwise the back one.
		if (flag&&CameraLayer.isSupportFrontCamera()) {
			facing = 1;
		} else {
			facing = 0;
		}
		pendingFilter = null;
		orientation = CameraHelper.getDisplayOrientation(context, facing);
		  
		camera = CameraHelper.openCamera(facing);
		wantWidth=wantW;
		wantHeight=wantH;
		configureParameters(preferredFrameRate);
	}

	public final int getPreviewWidth() {
		return previewWidth;
	}
	public final int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * Reads the camera parameters, sets focus and frame rate, chooses a preview size by the mode
	 * in RearCameraLayer.sizeType and applies it; previewSize keeps its earlier value unless a
	 * branch below assigns it.
	 */
	private void configureParameters(int fps) {
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		// An fps of 0 or one not in the supported list becomes 25, e.g. 30 on a camera that lists
		// only 15 and 25.
		if (fps > 0 && parameters.getSupportedPreviewFrameRates().contains(fps))
			parameters.setPreviewFrameRate(fps);
		else
			parameters.setPreviewFrameRate(25);

			// minW holds the longer wanted side, minH the shorter one
			int minW = wantWidth;
			int  minH= wantHeight;

			// E.g. a wanted 720x1280 gives minW 1280, minH 720 and a wanted ratio of 0.5625.
			if(wantHeight>wantWidth){
				minW=wantHeight;
				minH=wantWidth;
			}
		
			// Candidates come from the supported preview sizes, as the result is applied with
			// setPreviewSize.
			List<Camera.Size> sizes=parameters.getSupportedPreviewSizes();
			try {
				// The mode is a static field of RearCameraLayer, so it governs every instance of
				// this class.
				if (RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_1080P) {
					{
						Camera.Size best = null;
						if (sizes != null && !sizes.isEmpty()) {

							// Height over width, compared below with exact float equality, so only
							// sizes whose ratio gives the same float match.
							float wantRatio = (float) minH / (float) minW; 
				
							// 1.最优分辨率先找到 1920x1080
							for (Camera.Size size : sizes) {
								if (size.width == 1920 && size.height == 1080) {
									best = size;
									break;
								}
							}

							// 2.如果2找不到,也可以接受1280x720
							if (best == null) {
								for (Camera.Size size : sizes) {
									if (size.width == 1280 && size.height == 720) {
										best = size;
										break;
									}
								}
							}

							// 3.如果找不到；找一次最接近比率的宽度最大的;
							if (best == null) {
								// There is no break, so the last matching size in list order wins.
								for (Camera.Size size : sizes) {

									float ratioSize = (float) size.height
											/ (float) size.width;

									if (ratioSize == wantRatio
											&& minW >= size.width) {
										best = size;
									}
								}
							}

							// 4.如果还找不到，比率不对，宽度不够,那只能下调分辨率了.
							if (best == null) {
								// First size in list order that fits inside minW x minH.
								for (Camera.Size size : sizes) {
									// 4.1 ： 先找到比率对,宽度 widht小于等于 width.
									if (size.width <= minW
											&& size.height <= minH) {
										best = size;
										break;
									}
								}
							}
						}
						previewSize=best;
					}
				}else if (RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_720P) {	
							previewSize = pickPreviewSize(minW, minH, sizes);
						}else if (RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_640P){
				
							Camera.Size best = null;
							if (sizes != null && !sizes.isEmpty()) {

								float wantRatio = (float) minH / (float) minW; 
					
								//这里先找找看有没有640x480
								for (Camera.Size size : sizes) {
									if (size.width == 640 && size.height == 480) {
										best = size;
										break;
									}
								}

								// 2.如果2找不到; 再用比率来判断；
								if (best == null) {
									for (Camera.Size size : sizes) {

										float ratioSize = (float) size.height
												/ (float) size.width;

										// Same ratio rule as the 1080P branch, with width also
										// capped at 640.
										if (ratioSize == wantRatio
												&& minW >= size.width&& size.width<=640) {
											best = size;
										}
									}
								}

								// 4.如果还找不到，比率不对，宽度不够,那只能下调分辨率了.
								if (best == null) {
									for (Camera.Size size : sizes) {
										// 4.1 ： 先找到比率对,宽度 widht小于等于 width.
										if (size.width <= minW
												&& size.height <= minH&&size.width<=640) {
											best = size;
											break;
										}
									}
								}
							}	
							previewSize=best;
						}
							//如果这儿选择不成功的话; 那就强制依然设置成1280x720吧.可能还是能成功. 
							//但如果还不成功,那预览将为空.不成功.
							if (previewSize==null) {
								// A null sizes list throws here, which lands in the catch block
								// below.
								for (Camera.Size size : sizes) {
									if (size.width == 1280 && size.height == 720) {
										previewSize=size;
										LSOLog.d("force camera size is 720P.");
										break;
									}
								}
							}
								if (previewSize!= null) {
									LSOLog.d("get camera use size:"+ previewSize.width + " x " + previewSize.height+ " wantWidth"+minW+" wantHeight "+minH+" model:"+Build.MODEL);
								} else {
									LSOLog.d("find camera  size is error. return null");
								}
								
						
							// With no usable size the camera keeps its own default size, and
							// previewWidth and previewHeight keep their earlier values, 0 on the
							// first call.
							if (previewSize!=null && previewSize.width>0&& previewSize.height>0) {
								previewWidth = previewSize.width;
								previewHeight = previewSize.height;
								parameters.setPreviewSize(previewSize.width,previewSize.height);
								camera.setParameters(parameters);
							}
							
			}catch(Exception e){
				// fall back to the 720P selection
				LSOLog.d("switch to select camera 720P size....");
				// pickPreviewSize returns null for a null or empty list, and then nothing is
				// applied.
				previewSize = pickPreviewSize(minW, minH, sizes);
				if (previewSize!=null && previewSize.width>0&& previewSize.height>0) {
					previewWidth = previewSize.width;
					previewHeight = previewSize.height;
					parameters.setPreviewSize(previewSize.width,previewSize.height);
					camera.setParameters(parameters);
				}
			}
	}

	
	/**
	 * Must run with a GL context current, as it creates a texture and a framebuffer.
	 */
	protected final void openSurface() {
		try {
			setupRenderer(facing);  
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// The camera needs a preview target before startPreview; pixels reach GL through
		// onPreviewFrame, because the frame-available listener does nothing.
		GlUtils.genTextures(1, textureIds, 0);
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(this));
		
		oesTextureId =HardwareInfo.getCodecLevel();
		try {
			// Uses previewWidth and previewHeight from configureParameters; a failure here or in
			// starting preview is printed and leaves preview stopped.
			textureOutput = new FrameBuffer3(previewWidth, previewHeight);
			startPreviewCallback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final boolean isFrontCamera() {
		return facing !=0;
	}

	public final boolean isPreviewing() {
		return previewing.get();
	}

	/**
	 * True once more than 15 frames have arrived since the last preview start.
	 */
	protected final boolean hasStableFrames() {
		return stableFrameCount > 15;
	}
	
	
	/**
	 * Runs on the GL thread and returns the output texture id; uploads happen only when the camera
	 * thread has flagged a new frame.
	 */
	protected final int updateFrame() {
		if (!frameDirty) {
			synchronized (frameLock) {
				if (hasNewFrame.get()) {
					if (yuvConverter != null && frameData != null) {
						
						// For 1280x720 the Y plane is the first 921600 bytes and chroma the next
						// 460800, starting at offset 921600.
						System.arraycopy(frameData, 0, yPlane, 0,yPlane.length);
						System.arraycopy(frameData, previewWidth * previewHeight, uvPlane, 0,uvPlane.length);
						
						yuvConverter.uploadUvPlane(uvPlane);
						yuvConverter.uploadYPlane(yPlane);
					}
					// Cleared even when nothing was uploaded, so a frame that arrives before the
					// renderer exists is dropped.
					hasNewFrame.set( false);
				}
			}
			// Draws even without a new frame, redrawing the last uploaded planes; binding
			// framebuffer 0 afterwards restores the default target.
			textureOutput.bind();
			yuvConverter.draw();
			GlUtils.bindFramebuffer(0);
		}
		return textureOutput.getTextureId();
	}

	/** Switches between front / back cameras */
	protected final void switchCamera() {
		// Going to the front camera needs it to be available; otherwise a warning is logged and
		// the back camera stays.
		if (facing == 0) {
			if(CameraLayer.isSupportFrontCamera()){
				stableFrameCount = 0;
				facing = 1;
				restart();
			}else{
				LSOLog.w("not support front camera. no work");
			}
		} else {
			stableFrameCount = 0;
			facing = 0;
			restart();
		}
	}

	public final void pause() {
		//这里如果已经暂停了.需要再次暂停或者没有运行; 不处理. 
		if(paused|| !previewing.get()){
			return ;
		}
		// The camera is closed here, so resume has to open it again.
		releaseCamera();
		previewing.set(false);
		paused = true;
		oldTextureId = -1;
	}
	
	/**
	 * Returns false only when the camera cannot be opened; setup exceptions are printed and still
	 * give true. paused is cleared first, so after a false result a further call returns true at
	 * once.
	 */
	public final boolean resume() {
		if(!paused){
			return true;
		}
		paused=false;
		if (!previewing.get()) {
			orientation = CameraHelper.getDisplayOrientation(context, facing);
			if (camera == null)
				camera = CameraHelper.openCamera(facing);
			if (camera != null) {
				try {
					configureParameters(preferredFrameRate);
					setupRenderer(facing);
					startPreviewCallback();
				} catch (Exception e) {
				e.printStackTrace();
				} 
				return true;
			}
			return false;
		}
		return true;
	}

	public final boolean isPaused(){
		return paused;
	}
	
	
	private void restart() {
		// Keeps updateFrame showing the last output until the new camera delivers a frame.
		frameDirty = true;
		releaseCamera();
		paused = false;
		oldTextureId = -1;

		orientation = CameraHelper.getDisplayOrientation(context, facing);
		// releaseCamera has just set camera to null, so the camera is always opened again.
		if (camera == null)
			camera = CameraHelper.openCamera(facing);
		
		try {
		// The size is chosen again, and setupRenderer rebuilds the renderer only when that size
		// differs.
		configureParameters(preferredFrameRate);
		setupRenderer(facing);
		startPreviewCallback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			CameraHelper.releaseCamera();
			camera = null;
			LSOLog.d("CameraInstance  released...");
		}
		previewing.set(false);
	}

	/**
	 * Runs on the camera callback thread; the size is read from the camera for each frame, falling
	 * back to the stored size if that fails.
	 */
	public final void onPreviewFrame(final byte[] data, final Camera cam) {
			stableFrameCount++;
			if (stableFrameCount > 50) {
				stableFrameCount = 50;
			}
			frameDirty = false;
			int w =0,h=0;
			try {
				Camera.Parameters parameters = cam.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				w =size.width;
				h=size.height;
			} catch (Exception e) {
				e.printStackTrace();
				w=previewWidth;
				h=previewHeight;
			}
			
			// Y plus chroma is 1.5 bytes per pixel, e.g. 1920x1080 gives 3110400 bytes.
			int size_my  =w*h*3/2;
			
			synchronized (frameLock) {
				// Buffers are sized by the first frame, and sized again when a camera of another
				// size starts sending frames.
				if (frameData == null || frameData.length != size_my) {
					frameData = new byte[size_my];
					TimeUtil.fillChromaGray(frameData, w, h);
					yPlane = new byte[w * h];
					uvPlane = new byte[w * h / 2];
					
					previewWidth = w;
					previewHeight = h;
				}
				// Copy and flag happen under the lock updateFrame takes, so the GL thread never
				// sees the flag with a half-written frame.
				TimeUtil.safeArrayCopy(data, 0, frameData, 0,size_my);
				hasNewFrame.set( true);
		  }
	}
	
	protected final Camera getCamera() {
		return camera;
	}
	private void setupRenderer(int facing) throws Exception {
		
		// The renderer is built from previewSize, and built again when a camera of another size
		// starts; otherwise later calls only change rotation, with the back camera at 180 and the
		// front at 0 with mirroring.
		if (previewSize!=null&&(yuvConverter==null||!previewSize.equals(yuvConverterSize))) {
			yuvConverterSize=previewSize;
			if (facing == 0) {
				yuvConverter = new YuvTextureRenderer(context, previewSize.width, previewSize.height,  180, false);
			} else {
				yuvConverter = new YuvTextureRenderer(context, previewSize.width, previewSize.height,  0, true);
			}
		}else {
			if (facing == 0) {
				yuvConverter.setRotation(180, false);
			} else {
				yuvConverter.setRotation(0, true);
			}
		}
	}

	/**
	 * The texture and callback are attached before startPreview; previewing is set only after it
	 * returns, so a throwing start leaves it false.
	 */
	private void startPreviewCallback() throws Exception {
		camera.setPreviewTexture(surfaceTexture);
		camera.setPreviewCallback(this);
		CameraHelper.startPreview();
		previewing.set(true);
		stableFrameCount = 0;
	}

	/**
	 * Passed to configureParameters on every open.
	 */
	private static int preferredFrameRate = 25;

	private int[] textureIds = new int[1];
	private static float[] vertexCoords = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;
	/**
	 * -1 means no texture to delete; pause, restart and release reset it.
	 */
	private int oldTextureId = -1;
	private AtomicBoolean hasNewFrame = new AtomicBoolean(false);
	private Object frameLock = new Object();
	

	/**
	 * Prefers 1280x720, then the last size with the target ratio and width up to min(targetW,
	 * 1280), then the first size fitting the target with width up to 640; null on a null or empty
	 * list. E.g. target 1280x720 with no exact 1280x720 listed picks a 960x540 entry by ratio.
	 */
	private static Camera.Size pickPreviewSize(int targetW, int targetH, List<Camera.Size> sizes) {
		
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}

		Camera.Size best = null;
		float ratio = (float) targetH / (float) targetW;	
		//1.最优分辨率先找到 1280x720
		for (Camera.Size size : sizes) {
			if(size.width==1280&& size.height==720 ){ 
				best = size;
				break;
			}
		}

		//2.如果2找不到;再用比率来判断；
		if (best == null) {
			for (Camera.Size size : sizes) {
				if ((float) size.height / (float) size.width == ratio && targetW >= size.width&& size.width<=1280) {
					best = size;
				}
			}
		}
		// 4.如果还找不到，比率不对，宽度不够,那只能下调分辨率了.
		if (best == null) {
			for (Camera.Size size : sizes) {
				if (size.width <= targetW && size.height <= targetH&&size.width<=640) { 
					best = size;
					break;
				}
			}
		}
	 
		return best;
	}

	  
	/**
	 * Frees the camera and output framebuffer, deletes the tracked texture if set, and resets
	 * pause and frame-count state.
	 */
	protected final void release() {

		releaseCamera();

		if (textureOutput != null) {
			textureOutput.release();
			textureOutput = null;
		}
		if (oldTextureId != -1) {
			GlUtils.deleteTextures(1, new int[] { oldTextureId });
		}
		oldTextureId = -1;
		paused = false;
		stableFrameCount = 0; 
	}

	
}
