package com.lansosdk.box;

import android.content.Context;

/**
 * Camera layer of LSOCameraLiveRunnable. The preview runs through CameraInstance3, which wakes the
 * runnable's CameraHandler on every frame; zoom, focus and torch go through CameraController2.
 */
public final class CameraPreviewLayer3 extends LSOCamLayer {
	private CameraInstance3 camera;
	private CameraController2 controller = null;
	private Context appContext;
	private Object controllerLock = new Object();

	CameraPreviewLayer3(Context context, CameraHandler frameListener, boolean front, int compW, int compH) {
		super(8);
		appContext = context;
		camera = new CameraInstance3(context, frameListener, front, compW, compH);
		// Height and width are passed swapped, so the layer is portrait for a landscape preview.
		super.setOriginalSource(null, camera.getPreviewHeight(), camera.getPreviewWidth(), Long.MAX_VALUE);
	}

	/**
	 * Builds the GL objects and starts the preview; call on the GL thread after setCompAndViewSize.
	 */
	final void setupLayer() {
		super.initLayer();
		camera.setup();
		synchronized (controllerLock) {
			controller = new CameraController2(appContext, camera.getCamera(), camera.isFrontCamera());
			controller.configureDisplay(compWidth, compHeight);
		}
	}

	final boolean isPrepared() {
		return camera != null && camera.isPreviewing();
	}

	/**
	 * setupLayer starts the preview; this starts it again after a pause.
	 */
	final void startPreview() {
		if (camera != null && camera.isPaused()) {
			camera.resume();
		}
	}

	@Override
	protected final void drawLayer() {
		camera.updateTexture();
		int tex = camera.renderFrame();
		super.prepareFrameBuffers(tex);
		super.drawLayer();
	}

	public final int getCameraWidth() {
		return originalWidth;
	}

	public final int getCameraHeight() {
		return originalHeight;
	}

	public final boolean isFrontCamera() {
		return camera != null && camera.isFrontCamera();
	}

	/**
	 * Rebuilds the controller around the Camera object that exists after the switch.
	 */
	public final void switchCamera() {
		synchronized (controllerLock) {
			if (controller != null) {
				controller.release();
				controller = null;
			}
			if (camera != null) {
				camera.switchCamera();
				controller = new CameraController2(appContext, camera.getCamera(), camera.isFrontCamera());
				controller.configureDisplay(compWidth, compHeight);
			}
		}
	}

	public final void switchFlash() {
		synchronized (controllerLock) {
			if (controller != null) {
				controller.toggleTorch();
			}
		}
	}

	public final void focusAt(int x, int y) {
		synchronized (controllerLock) {
			if (controller != null) {
				controller.focusAt(x, y);
			}
		}
	}

	/**
	 * Returns the zoom, or 0 when there is no controller.
	 */
	public final int getZoomLevel() {
		synchronized (controllerLock) {
			return controller != null ? controller.getZoom() : 0;
		}
	}

	public final void setZoomLevel(int level) {
		synchronized (controllerLock) {
			if (controller != null) {
				controller.setZoom(level);
			}
		}
	}

	public final void pauseCamera() {
		if (camera != null) {
			camera.pause();
		}
	}

	/**
	 * @return false when the camera could not be reopened.
	 */
	public final boolean resumeCamera() {
		return camera == null || camera.resume();
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		synchronized (controllerLock) {
			if (camera != null) {
				camera.destroy();
				camera = null;
			}
			if (controller != null) {
				controller.release();
				controller = null;
			}
		}
		LSOLog.d("CameraPreviewLayer3 released...");
	}
}
