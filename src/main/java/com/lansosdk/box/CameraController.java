/*
 * Adjusts an already opened camera: torch, touch focus and metering, zoom and exposure
 * compensation. Most operations read the camera's current Parameters, change one setting and write
 * them back. They catch any exception, so a missing camera or a rejected setting only prints a
 * stack trace or logs. setPreviewSize must run before focusAt, because it builds the
 * FocusAreaCalculator that maps view coordinates to camera areas. The exposure range is read once
 * in the constructor, and torchOn and zoom reflect only changes made through this class.
 */
package com.lansosdk.box;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Some convenient camera operations:
 * <ul>
 * <li>toggle torch</li>
 * <li>set size</li>
 * <li>focus / focus area</li>
 * <li>zoom</li>
 * <li>exposure correction</li>
 * </ul>
 * 
 **/
public final class CameraController {

	/**
	 * the opened camera
	 */
	private Camera camera;

	/**
	 * width of PreviewTexture
	 */
	private int previewWidth;
	/**
	 * height of PreviewTexture
	 */
	private int previewHeight;
	/**
	 * calculate mapping from actual touch event to camera focus and metering area
	 */
	private FocusAreaCalculator previewConfig;
	/**
	 * is focusing now
	 */
	private boolean focusing = false;
	/**
	 * currently using front camera
	 */
	private boolean front = false;
	/**
	 * current zoom
	 */
	private int zoom;

	private Context context;

	/**
	 * min and max exposure
	 */
	private int minExposure, maxExposure;

	/**
	 * flash on/off status
	 */
	private boolean torchOn = false;


	/**
	 * create a new CameraController with _camera
	 * 
	 * @param _camera
	 *            a opened camera
	 * @param _front
	 *            _camera is front camera if true
	 */
	public CameraController(Context context, Camera _camera, boolean _front) {

		camera = _camera;
		front = _front;
		this.context = context;

		// When the camera is null or its parameters fail, both limits stay 0, and setExposure then
		// rejects every value.
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				minExposure = params.getMinExposureCompensation();
				maxExposure = params.getMaxExposureCompensation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * call setPreviewSize() after the camera is opened
	 * 
	 * @param w
	 *            width of PreviewTexture
	 * @param h
	 *            height of PreviewTexture
	 */
	public final void setPreviewSize(int w, int h) {

		// Uses id 1 for the front camera and 0 for the back, the same convention CameraHelper
		// uses.
		int cameraId = 0;
		if (front) {
			cameraId = 1;
		}

		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		int rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();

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

		// Combines sensor orientation and display rotation, with the front result negated to undo
		// mirroring; e.g. a back sensor at 90 with the display at 90 gives 0, and a front sensor
		// at 270 with the display at 0 gives 270, then (360-270)%360 = 90.
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		// Until this runs, previewConfig is null and focusAt fails inside its try block, logging
		// only its focus error.
		previewWidth = w;
		previewHeight = h;

		previewConfig = new FocusAreaCalculator(previewWidth, previewHeight,
				front,
				result);
	}

	/**
	 * @return true means can toggleTorch()
	 */
	public final boolean hasFlash() {
		PackageManager pm = context.getPackageManager();
		// A front camera reports no flash even when the device has one.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && !front) {
			return true;
		}
		return false;
	}

	/**
	 * turn flash on/off
	 */
	protected final void toggleTorch() {
		List<String> flashModes = null;
		// The torchOn flag, not the camera's current mode, picks the direction; it flips only
		// after the new mode is accepted, so an unsupported mode or an exception leaves it
		// unchanged.
		if (torchOn) {
			if (camera != null) {
				try {
					Camera.Parameters params = camera.getParameters();
					if (params == null) {
						return;
					}

					flashModes = params.getSupportedFlashModes();
					String flashMode = params.getFlashMode();
					if (flashModes == null) {
						return;
					}
					if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
						// Turn off the flash
						if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

							camera.setParameters(params);
							torchOn = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LSOLog.e(
							"camera  turn light off error", e);
				}

			}

		} else {

			if (camera != null) {
				try {
					Camera.Parameters params = camera.getParameters();
					flashModes = params.getSupportedFlashModes();
					if (flashModes == null) {
						return;
					}
					String flashMode = params.getFlashMode();
					if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
						// Turn on the flash
						if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(params);
							torchOn = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	// /////////////////////////////////////////
	// Focus
	// /////////////////////////////////////////

	public final boolean supportsFocusArea() {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				return params.getMaxNumFocusAreas() > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	public final void focusAt(int x, int y) {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				// Focus and metering use the same touch point, and exposure compensation returns
				// to 0 with the new areas.
				params.setFocusAreas(previewConfig.getFocusAreas(x, y));
				params.setMeteringAreas(previewConfig.getMeteringAreas(x, y));

				// reset zero EV
				params.setExposureCompensation(0);
				camera.setParameters(params);
				focusing = false;

			} catch (Exception e) {
				LSOLog.e(
						"doFocus  error!!!");
			}
		} else {
			LSOLog.i(
					"camera do focus...ERROR..."
							+ camera + "  ===>isFocusing:" + focusing);
		}
	}

	// /////////////////////////////////////////
	// Zoom and exposure
	// /////////////////////////////////////////

	public final boolean isZoomSupported2() {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				return params.isZoomSupported();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public final int getZoom() {
		return zoom;
	}

	public final void setZoom(int _zoom) {
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				if (params != null) {
					// reset zoom
					if (params.isZoomSupported()) {
						int maxZoom = params.getMaxZoom();
						if (_zoom > maxZoom) {
							_zoom = maxZoom;
						}
						if (_zoom < 0) {
							_zoom = 0;
						}
						// reset zero EV before setting zoom
						params.setExposureCompensation(0);
						params.setZoom(_zoom);
						camera.setParameters(params);
						zoom = _zoom;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public final void resetExposure() {
		try {
			Camera.Parameters params = camera.getParameters();
			params.setExposureCompensation(0);
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getMinExposure() {
		return minExposure;
	}

	public final int getMaxExposure() {
		return maxExposure;
	}

	public final void increaseExposure() {
		try {
			Camera.Parameters params = camera.getParameters();
			int exposure = params.getExposureCompensation();
			// Strict comparison: with maxExposure 12, stepping stops at 11, so the maximum itself
			// is not reached this way.
			if (exposure + 1 < maxExposure) {
				// increase exposure
				++exposure;
				params.setExposureCompensation(exposure);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void decreaseExposure() {
		try {
			Camera.Parameters params = camera.getParameters();
			int exposure = params.getExposureCompensation();
			// Like increaseExposure, with minExposure -12 stepping stops at -11.
			if (exposure - 1 > minExposure) {
				// decrease exposure
				--exposure;
				params.setExposureCompensation(exposure);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void increaseExposureLimited() {
		try {
			Camera.Parameters params = camera.getParameters();
			int exposure = params.getExposureCompensation();
			// Caps stepping at +2 without looking at maxExposure.
			if (exposure + 1 < 3) {
				// increase exposure
				++exposure;
				params.setExposureCompensation(exposure);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void decreaseExposureLimited() {
		try {
			Camera.Parameters params = camera.getParameters();
			int exposure = params.getExposureCompensation();
			// Stepping stops at whichever is higher: -2 or one above minExposure.
			if (exposure - 1 > minExposure && exposure - 1 > -3) {
				// decrease exposure
				--exposure;
				params.setExposureCompensation(exposure);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setExposure(int exposure) {
		try {
			Camera.Parameters params = camera.getParameters();
			// Values outside the open range between the limits are silently ignored, so neither
			// limit itself can be set.
			if (exposure > minExposure && exposure < maxExposure) {
				params.setExposureCompensation(exposure);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
