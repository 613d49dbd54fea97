/*
 * Captures camera preview frames as YUV bytes and turns them into a texture drawn in an off-screen
 * frame buffer. startPreview opens the camera through CameraHelper, which holds the single open
 * camera. configureParameters picks focus, frame rate and preview size and builds a
 * YuvTextureRenderer, and applyParameters starts the preview with this object as the preview
 * callback. onPreviewFrame copies each frame into frameData under frameLock. updateAndGetTexture
 * then moves the latest frame into separate Y and chroma planes, uploads them and draws them into
 * the frame buffer.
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

public final class CameraCapture implements Camera.PreviewCallback {
	private static float[] VERTEX_COORDS = new float[] { -1.0f, -1.0f, // 0
																		// bottom
																		// left
			1.0f, -1.0f, // 1 bottom right
			-1.0f, 1.0f, // 2 top left
			1.0f, 1.0f, // 3 top right
	};
	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;

	private final Object bufferLock = new Object();

	protected int previewWidth;

	protected int previewHeight;

	private Camera camera;

	private int orientation;
	private int textureId = -1;
	private SurfaceTexture surfaceTexture = null;
	/**
	 * 用户设定的要输出的Camera宽度
	 */
	private int desiredWidth;
	/**
	 * 用户设定的要输出的Camera的高度;
	 */
	private int desiredHeight;
	/**
	 * 是否是前置摄像头, 1 表示是前置摄像头
	 */
	private int facing = 0;
	private int previewFps = 25;

	private Context context;
	private boolean previewing = false;

	private YuvTextureRenderer frameProcessor;
	private Camera.Size frameProcessorSize = null;

	private FrameBuffer3 frameBuffer = null;

	/**
	 * 当前系统的级别, 用于对预览的分辨率做判断; 这个值是从HardwareInfo中获取的;
	 */
	private int renderState = 0;

	private Thread thread = null;
	/**
	 * Set by restartCamera and cleared by the first onPreviewFrame from the new camera; while set,
	 * updateAndGetTexture neither uploads nor draws and returns the last texture.
	 */
	private boolean restarting = false;

	private byte[] yBuffer;
	private byte[] uvBuffer;

	/**
	 * Frames since the preview last started, clamped at 50; isWarmedUp and isStable compare it
	 * with 5 and 10.
	 */
	private int frameCount = 0;
	private AtomicBoolean frameReady = new AtomicBoolean(false);
	private Object frameLock = new Object();

	/**
	 * Latest frame: width*height luma bytes followed by width*height/2 chroma bytes, e.g. 921600 +
	 * 460800 = 1382400 for 1280x720.
	 */
	private byte[] frameData = null;

	public CameraCapture(Context context, boolean front) {
		this.context = context;

		ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(VERTEX_COORDS).position(0);

		bb = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
		bb.order(ByteOrder.nativeOrder());
		textureBuffer = bb.asFloatBuffer();

		if (front && CameraLayer.isSupportFrontCamera()) {
			this.facing = 1;
		} else {
			this.facing = 0;
		}

		orientation = CameraHelper.getDisplayOrientation(this.context, this.facing);

		int[] textures = new int[1];
		GlUtils.genTextures(1, textures, 0);

		// applyParameters sets this SurfaceTexture as the camera's preview target; its frame
		// notifications go to PreviewFrameListener.
		surfaceTexture = new SurfaceTexture(textures[0]);
		surfaceTexture.setOnFrameAvailableListener(new PreviewFrameListener(this));

	}

	protected final void startPreview(int w, int h, int fps) {

		this.desiredWidth = w;
		this.desiredHeight = h;
		this.renderState = HardwareInfo.getCodecLevel();
		this.previewFps = fps;

		camera = CameraHelper.openCamera(this.facing);

		try {
			Camera.Parameters params = configureParameters(this.previewFps, this.facing);

			// Must come after configureParameters, which sets previewWidth and previewHeight;
			// exceptions are only printed, so the camera can stay open with no preview running.
			frameBuffer = new FrameBuffer3(previewWidth, previewHeight);
			LSOLog.d("fbo set size is :" + previewWidth + " x " + previewHeight);

			applyParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return true means the camera is front camera and false means the camera
	 *         is back camera
	 */
	protected final boolean isFrontCamera() {
		return this.facing != 0;
	}

	/**
	 * is the camera previewing?
	 * 
	 * @return true means camera opened and preview started, false
	 *         otherwise
	 */
	public final boolean isPreviewing() {
		return previewing;
	}

	protected final boolean isStable() {
		return this.frameCount > 10;
	}

	protected final boolean isWarmedUp() {
		return this.frameCount > 5;
	}

	/**
	 * True when a preview frame arrived that updateAndGetTexture has not uploaded yet.
	 */
	final boolean hasNewFrame() {
		return this.frameReady.get();
	}

	protected final int updateAndGetTexture() {
		if (!restarting) {
			// update y/uv data to GPU
			synchronized (this.frameLock) {
				if (this.frameReady.get()) {
					if (this.frameProcessor != null) {
						// The chroma plane starts right after width*height luma bytes, e.g. at
						// offset 921600 for 1280x720.
						System.arraycopy(this.frameData, 0, yBuffer, 0, yBuffer.length);
						System.arraycopy(this.frameData, previewWidth * previewHeight, uvBuffer, 0, uvBuffer.length);
						this.frameProcessor.uploadUvPlane(uvBuffer);
						this.frameProcessor.uploadYPlane(yBuffer);
					}

					this.frameReady.set(false);
				}
			}

			// render Y/UV data to fbo texture by gpu
			frameBuffer.bind();
			frameProcessor.draw();
			GlUtils.bindFramebuffer(0);
		}

		return frameBuffer.getTextureId();
	}

	final void switchCamera() {
		// Toggles between back (0) and front (1), resetting frameCount so isWarmedUp and isStable
		// are false until the new camera delivers frames.
		if (this.facing == 0) {
			if (CameraLayer.isSupportFrontCamera()) {
				frameCount = 0;
				this.facing = 1;
				restartCamera();
			} else {
				LSOLog.w("not support front camera. no work");
			}
		} else {
			frameCount = 0;
			this.facing = 0;
			restartCamera();
		}
	}

	private void restartCamera() {

		// Because releaseCamera sets camera to null, configureParameters opens the newly selected
		// camera; the frame buffer created in startPreview is kept.
		restarting = true;
		releaseCamera();
		textureId = -1;
		this.orientation = CameraHelper.getDisplayOrientation(this.context, this.facing);

		try {
			Camera.Parameters params = configureParameters(this.previewFps, this.facing);
			applyParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stop preview and then release camera.
	 */
	private void releaseCamera() {
		if (camera != null) {
			CameraHelper.releaseCamera();
			camera = null;
			LSOLog.d("CameraInstance  released...");
		}
		previewing = false;
	}

	/**
	 * 获取preview帧数据的回调.
	 */
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		frameCount++;
		if (frameCount > 50) { // safeguard
			frameCount = 50;
		}

		restarting = false;
		int w = 0, h = 0;
		try {
			// Reading the size per frame keeps the buffer length in step with the camera actually
			// delivering, e.g. after switchCamera; on failure the last chosen size is used.
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = params.getPreviewSize();
			w = size.width;
			h = size.height;
		} catch (Exception e) {
			e.printStackTrace();
			w = this.previewWidth;
			h = this.previewHeight;
		}

		int len = w * h * 3 / 2;
		synchronized (this.frameLock) {
			// update camera picture data
			if (this.frameData == null || this.frameData.length != len) {
				// frameData, yBuffer and uvBuffer are created from the first frame, and again when
				// a later camera uses a different size.
				this.frameData = new byte[len];
				TimeUtil.fillChromaGray(this.frameData, w, h);
			}

			TimeUtil.safeArrayCopy(data, 0, this.frameData, 0, len);
			if (yBuffer == null || uvBuffer == null || yBuffer.length != w * h) {
				yBuffer = new byte[w * h];
				uvBuffer = new byte[w * h / 2];
			}
			this.frameReady.set(true);
		}
	}

	protected final Camera getCamera() {
		return camera;
	}

	// //////////////////////////////////////////////////////////////////////////////
	private static boolean supportsFrameRate(Camera.Parameters params, int fps) {
		List<Integer> supportedFrameRates = params.getSupportedPreviewFrameRates();
		return supportedFrameRates.contains(fps);
	}

	/**
	 * Opens a camera only when none is held, as after restartCamera's release; updates
	 * previewWidth and previewHeight and creates or re-rotates the renderer, but leaves applying
	 * the parameters to the caller.
	 */
	private Camera.Parameters configureParameters(int previewFps, int facing) throws Exception {
		if (camera == null) {
			camera = CameraHelper.openCamera(facing);
		}

		Camera.Parameters params = camera.getParameters();

		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// Example: a request for 30 on a camera listing only 15 and 24 sets 25, whether or not 25
		// is listed.
		if (previewFps > 0 && supportsFrameRate(params, previewFps)) {
			params.setPreviewFrameRate(previewFps);
		} else {
			params.setPreviewFrameRate(25);
		}

		// 返回近似的可用的分辨率;
		Camera.Size size = chooseSize(params);
		if (size != null && size.width > 0 && size.height > 0) {
			previewWidth = size.width;
			previewHeight = size.height;
			params.setPreviewSize(size.width, size.height);

			// The back camera uses 90 degrees unmirrored and the front camera uses 270 degrees
			// mirrored; an existing renderer of the same size only has its rotation updated, and
			// one of another size is built again.
			if (frameProcessor == null || !size.equals(frameProcessorSize)) {
				frameProcessorSize = size;
				if (facing == 0) {
					frameProcessor = new YuvTextureRenderer(context, size.width, size.height, 90, false);
				} else {
					frameProcessor = new YuvTextureRenderer(context, size.width, size.height, 270, true);
				}
			} else {
				if (facing == 0) {
					frameProcessor.setRotation(90, false);
				} else {
					frameProcessor.setRotation(270, true);
				}
			}
		}
		return params;
	}

	/**
	 * Parameters and preview target are set before CameraHelper.startPreview, which starts the
	 * camera CameraHelper opened, the same instance held in camera.
	 */
	private void applyParameters(Camera.Parameters params) throws Exception {
		camera.setParameters(params);
		camera.setPreviewTexture(surfaceTexture);
		camera.setPreviewCallback(CameraCapture.this);
		CameraHelper.startPreview();
		previewing = true;
		frameCount = 0;

		// Existing planes are reset to luma 0 and chroma -128, i.e. 0x80, the middle of the
		// unsigned chroma range, which together encode black; they are not resized here.
		if (yBuffer != null && yBuffer.length > 0) {
			for (int i = 0; i < yBuffer.length; i++) {
				yBuffer[i] = 0;
			}
		}

		if (uvBuffer != null && uvBuffer.length > 0) {
			for (int i = 0; i < uvBuffer.length; i++) {
				uvBuffer[i] = -128;
			}
		}
	}

	/**
	 * Tries in order: 1280x720 when the target has at least 921600 pixels; then 1920x1088 if the
	 * codec level is non-negative and the long side is at least 1080. Next comes the last listed
	 * size with exactly the target ratio and no wider than the target, and then the first size
	 * fitting inside the target. Any result of at most 921600 pixels, or none, becomes 1280x720
	 * when offered.
	 */
	private Camera.Size chooseSize(Camera.Parameters params) {
		int targetWidth = this.desiredWidth;
		int targetHeight = this.desiredHeight;
		// 宽度取较大的一边
		if (desiredHeight > desiredWidth) {
			int temp = targetHeight;
			targetHeight = targetWidth;
			targetWidth = temp;
		}

		float targetRatio = (float) targetHeight / targetWidth;
		// 返回近似的可用的分辨率;
		Camera.Size optimalSize = null;

		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes != null && !sizes.isEmpty()) {

			if (targetWidth * targetHeight >= 921600) { // 1280*720 = 921600;
				for (Camera.Size size : sizes) {
					if (size.width == 1280 && size.height == 720) {
						optimalSize = size;
						break;
					}
				}

				if (optimalSize == null) {
					if (renderState >= 0 && targetWidth >= 1080) {
						for (Camera.Size size : sizes) {
							if (size.width == 1920 && size.height == 1088) {
								optimalSize = size;
								break;
							}
						}
					}
				}
			}

			if (optimalSize == null) {
				for (Camera.Size size : sizes) {
					float ratio = (float) size.height / size.width;
					// No break, so the last match in list order wins; the ratio must be equal as a
					// float, so 1920x1080 matches a 1280x720 target (0.5625) but 1920x1088 does
					// not.
					if (ratio == targetRatio && targetWidth >= size.width) {
						optimalSize = size;
					}
				}
			}

			if (optimalSize == null) {
				for (Camera.Size size : sizes) {
					if (size.width > targetWidth || size.height > targetHeight) {
						continue;
					}
					optimalSize = size;
					break;
				}
			}
		}

		// Example: desired 640x480 may first select 640x480, but with 307200 pixels it is replaced
		// by 1280x720 if the camera lists it.
		if (optimalSize == null || optimalSize.width * optimalSize.height <= 921600) {
			for (Camera.Size size : sizes) {
				if (size.width == 1280 && size.height == 720) {
					optimalSize = size;
					LSOLog.d("force camera size is 720P.");
					break;
				}
			}
		}

		if (optimalSize != null) {
			LSOLog.d("get camera use size:" + optimalSize.width + " x " + optimalSize.height + " desiredHeight "
					+ targetHeight + " desiredWidth" + targetWidth + " model:" + Build.MODEL);
		} else {
			LSOLog.d("find camera  size is error. return null");
		}
		return optimalSize;
	}

	protected final void releaseResources() {

		releaseCamera();

		if (frameBuffer != null) {
			frameBuffer.release();
			frameBuffer = null;
		}

		if (textureId != -1) {
			GlUtils.deleteTextures(1,new int[]{textureId});
		}
		textureId = -1;
		frameCount = 0;
	}

}
