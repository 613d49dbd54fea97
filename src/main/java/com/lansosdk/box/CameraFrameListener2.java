/*
 * Raises the camera layer's frameAvailable flag whenever a new preview frame reaches its
 * SurfaceTexture; drawLayer clears the flag again.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;

final class CameraFrameListener2 implements OnFrameAvailableListener {
	private CameraLayer2 camera;

	CameraFrameListener2(CameraLayer2 layer) {
		this.camera = layer;
	}

	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		this.camera.frameAvailable.set(true);
	}
}
