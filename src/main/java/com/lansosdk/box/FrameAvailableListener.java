/*
 * Frame-available listener for the preview SurfaceTexture that ignores every event and never uses
 * the CameraInstance2 it keeps.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener{

	private CameraInstance2 owner;

	FrameAvailableListener(CameraInstance2 cameraInstance) {
		owner = cameraInstance;
	}

	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
	
	}
	
}
