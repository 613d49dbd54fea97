/*
 * Owns one CameraCapture that start() builds from the context, the facing flag, the requested size
 * and the frame rate, and then starts previewing. Every query method forwards to that capture and
 * falls back to a fixed default (false, true, 0, -1 or null) while no capture exists, that is
 * before start() or after release(). getCameraId() and stopPreview() run under one shared lock, so
 * the per-frame texture update and the capture's switchCamera call never overlap.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;

/**
 * open the camera and start preview.
 */
public final class CameraHolder {

	private final Context context;
	private boolean frontFacing = false;
	private int width;
	private int height;
	/**
	 * Only start() reads this, so a rate set afterwards has no effect until the next start().
	 */
	private int fps = 25;
	private CameraCapture cameraImpl;

	public CameraHolder(Context context, boolean frontCamera, int _w, int _h) {

		this.width = _w;
		this.height = _h;

		this.context = context;
		this.frontFacing = frontCamera;
	}

	/**
	 * 
	 * @param fps
	 *            设置帧率
	 */
	public final void setFrameRate(int fps) {
		this.fps = fps;
	}

	public final int start() {
		// Each call builds a fresh capture and replaces the reference; only release() frees the
		// current one.
		cameraImpl = new CameraCapture(context, frontFacing);
		cameraImpl.startPreview(width, height, fps);
		return 0;
	}

	/**
	 * 相机是否数据到来了.
	 */
	public final boolean isPreviewing() {
		if (cameraImpl != null) {
			return cameraImpl.isStable();
		} else {
			return false;
		}
	}

	public final boolean isStopped() {
		if (cameraImpl != null) {
			// Forwards the capture's isWarmedUp result; with no capture the holder reports true.
			return cameraImpl.isWarmedUp();
		} else {
			return true;
		}
	}

	protected final int getWidth() {
		if (null != cameraImpl) {
			return cameraImpl.previewWidth;
		} else {
			return 0;
		}
	}

	protected final int getHeight() {
		if (null != cameraImpl) {
			return cameraImpl.previewHeight;
		} else
			return 0;
	}

	private Object lock = new Object();

	/**
	 * 得到相机id,
	 */
	public final int getCameraId() {
		synchronized (lock) {
			if (cameraImpl != null) {
				// The listener is called once per call of this method, with the texture id it
				// returns and the preview size at that moment.
				int textureId = cameraImpl.updateAndGetTexture();
				if (outDrawListener != null) {
					outDrawListener.onCameraOutDraw(textureId, getWidth(), getHeight());
				}
				return textureId;
			} else {
				return -1;
			}
		}
	}

	private OnEXTCameraOutDrawListener outDrawListener = null;

	/**
	 * The listener gets every camera frame texture that getCameraId hands out, on the GL thread.
	 */
	public final void setOutDrawListener(OnEXTCameraOutDrawListener listener) {
		outDrawListener = listener;
	}

	public final boolean isFlashOn() {
		if (cameraImpl != null) {
			return cameraImpl.isPreviewing();
		} else {
			return false;
		}
	}

	public final boolean isOpened() {
		if (cameraImpl != null) {
			return cameraImpl.isFrontCamera();
		} else {
			return false;
		}
	}

	public final Camera getCamera() {
		if (cameraImpl != null) {
			return cameraImpl.getCamera();
		} else {
			return null;
		}
	}

	public final void stopPreview() {
		synchronized (lock) {
			if (cameraImpl != null) {
				cameraImpl.switchCamera();
			}
		}
	}

	public final void release() {
		if (cameraImpl != null) {
			cameraImpl.releaseResources();
			// Cleared so later queries fall back to their no-capture defaults and start() can
			// build a new capture.
			cameraImpl = null;
		}
	}
}
