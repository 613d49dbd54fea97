package com.lansosdk.box;

import android.app.Activity;

import com.lansosdk.aex.AexComposition;

/**
 * Camera layer of LSOSegYTCameraRunnable and LSOModuleCameraRunnable: the preview comes from a
 * CameraCapture, torch and switching go through a CameraController. All calls except the flash
 * and switch ones run on the GL thread.
 */
public final class CameraSource {
	private int width;
	private int height;
	private int displayWidth;
	private int displayHeight;

	private Activity activity;
	private CameraCapture capture = null;
	private CameraController controller = null;
	private final Object lock = new Object();

	private TransformRenderer frameRenderer = null;
	private ViewportRenderer displayRenderer = null;
	private ViewportRenderer recordRenderer = null;

	private OnYTDrawFrameListener frameListener = null;
	private long currentTimeUs = 0;
	private boolean newFrame = false;
	private int cameraTexture = -1;
	private int outputTexture = -1;
	private boolean mirror = false;
	private boolean flashOn = false;

	public CameraSource(int w, int h) {
		width = w;
		height = h;
		displayWidth = w;
		displayHeight = h;
	}

	/**
	 * Sets the recorded size (w, h) and the size drawn on the display.
	 */
	public void setDrawSize(int w, int h, int dispWidth, int dispHeight) {
		width = w;
		height = h;
		displayWidth = dispWidth;
		displayHeight = dispHeight;
	}

	/**
	 * Builds the renderers; call on the GL thread after setDrawSize.
	 */
	public void prepare() {
		frameRenderer = new TransformRenderer(width, height, width, height);
		frameRenderer.setMirror(mirror, false);
		displayRenderer = new ViewportRenderer();
		displayRenderer.setSize(displayWidth, displayHeight);
		recordRenderer = new ViewportRenderer();
		recordRenderer.setSize(width, height);
	}

	/**
	 * Opens the camera and starts its preview; call on the GL thread.
	 *
	 * @param back true for the back camera
	 */
	public void setCamera(Activity act, boolean back) {
		synchronized (lock) {
			activity = act;
			capture = new CameraCapture(act, !back);
			capture.startPreview(width, height, 25);
			controller = new CameraController(act, capture.getCamera(), capture.isFrontCamera());
			controller.setPreviewSize(width, height);
		}
	}

	public void setFrameListener(OnYTDrawFrameListener listener) {
		frameListener = listener;
	}

	/**
	 * The segmentation of the composition is not run on the camera frames here.
	 */
	public void setComposition(AexComposition composition) {
	}

	public boolean isFrameAvailable() {
		return capture != null && capture.hasNewFrame();
	}

	/**
	 * Uploads the newest preview frame to its texture.
	 */
	public void updateFrame() {
		if (capture != null) {
			cameraTexture = capture.updateAndGetTexture();
			newFrame = true;
		}
	}

	public void setCurrentTime(long timeUs) {
		currentTimeUs = timeUs;
	}

	/**
	 * True once the camera has delivered its first frames.
	 */
	public boolean isCameraReady() {
		return capture != null && capture.isStable();
	}

	/**
	 * Renders the frame from updateFrame, mirrored if set, and lets the frame listener replace it.
	 * Until a frame has been rendered, textureId is what draw and drawForRecord show.
	 *
	 * @return false when there is no new frame since the last call
	 */
	public boolean drawToTexture(int textureId) {
		if (outputTexture == -1) {
			outputTexture = textureId;
		}
		if (!newFrame || cameraTexture == -1) {
			return false;
		}
		newFrame = false;
		int tex = frameRenderer.drawFrame(cameraTexture);
		if (frameListener != null) {
			int custom = frameListener.onDrawFrame(tex, width, height, currentTimeUs);
			if (custom != -1) {
				tex = custom;
			}
		}
		outputTexture = tex;
		return true;
	}

	/**
	 * Draws the current frame on the display surface.
	 */
	public void draw() {
		if (displayRenderer != null && outputTexture != -1) {
			displayRenderer.drawTexture(outputTexture);
		}
	}

	/**
	 * Draws the current frame on the recorder surface.
	 */
	public void drawForRecord() {
		if (recordRenderer != null && outputTexture != -1) {
			recordRenderer.drawTexture(outputTexture);
		}
	}

	public void setMirror(boolean enable) {
		mirror = enable;
		if (frameRenderer != null) {
			frameRenderer.setMirror(enable, false);
		}
	}

	public void turnOnFlash() {
		synchronized (lock) {
			if (controller != null && !flashOn && controller.hasFlash()) {
				controller.toggleTorch();
				flashOn = true;
			}
		}
	}

	public void turnOffFlash() {
		synchronized (lock) {
			if (controller != null && flashOn) {
				controller.toggleTorch();
				flashOn = false;
			}
		}
	}

	public boolean isFlashOn() {
		return flashOn;
	}

	/**
	 * Switches between front and back camera; the torch is off afterwards.
	 */
	public void changeCamera() {
		synchronized (lock) {
			if (capture != null) {
				controller = null;
				capture.switchCamera();
				controller = new CameraController(activity, capture.getCamera(), capture.isFrontCamera());
				controller.setPreviewSize(width, height);
				flashOn = false;
			}
		}
	}

	public boolean isFrontCamera() {
		return capture != null && capture.isFrontCamera();
	}

	public void release() {
		synchronized (lock) {
			controller = null;
			if (capture != null) {
				capture.releaseResources();
				capture = null;
			}
		}
		if (frameRenderer != null) {
			frameRenderer.release();
			frameRenderer = null;
		}
		if (displayRenderer != null) {
			displayRenderer.release();
			displayRenderer = null;
		}
		if (recordRenderer != null) {
			recordRenderer.release();
			recordRenderer = null;
		}
	}
}
