/*
 * Keeps the one open camera in a static field and guards each open, start and release with one
 * lock, so only one camera instance is held at a time. openCamera first releases any camera still
 * held. The previewing flag stops startPreview and releaseCamera from starting or stopping the
 * preview twice.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraHelper {

	private static Camera camera = null;
	private static AtomicBoolean previewing = new AtomicBoolean(false);
	private static Object lock = new Object();

	/**
	 * open a camera by type
	 * 
	 * @param facing
	 *            0 means open the back facing camera, 1 means open the front
	 *            facing camera
	 * @return a opened Camera, or null is error occur.
	 */
	public static Camera openCamera(int facing) {
		synchronized (lock) {

			if (camera != null) {
				if (previewing.get()) {
					camera.stopPreview();
					previewing.set(false);
				}

				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			// The facing value is used directly as the camera id; Camera.open throws when that
			// camera cannot be opened.
			camera = Camera.open(facing);

			if (camera == null) {
				LSOLog.e("camera  open error return null");
			}
			return camera;
		}
	}

	/**
	 * 启动摄像头的预览; 首先得确保摄像头处于打开状态.
	 */
	public static void startPreview() {
		synchronized (lock) {
			if (camera != null && !previewing.get()) {
				camera.startPreview();
				LSOLog.d("camera startPreview preview...");
				previewing.set(true);
			}
		}
	}

	public static void releaseCamera() {

		synchronized (lock) {
			if (camera == null) {
				return;
			}

			if (previewing.get()) {
				camera.stopPreview();
				LSOLog.d("camera stop preview...");
				previewing.set(false);
			}
			camera.setPreviewCallback(null);
			camera.release();

			previewing.set(false);
			camera = null;
			LSOLog.d("camera releaseOnTask. camera=null...");
		}
	}

	/**
	 * 获取旋转的角度;
	 * @param context
	 * @param cameraId  0 为后置摄像头;    1为前置摄像头.
	 * @return
	 */
	public static int getDisplayOrientation(Context context, int cameraId) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int orientation = info.orientation;
		
		// Unlike CameraController.setPreviewSize, the front result is not negated for mirroring;
		// e.g. a front sensor at 270 with the display at 90 gives 0, and a back sensor at 90 with
		// the display at 90 gives 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (orientation + degrees) % 360;
		} else { // back-facing
			result = (orientation - degrees + 360) % 360;
		}

		return result;
	}
}
