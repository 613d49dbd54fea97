/*
 * Receives CameraCapture's SurfaceTexture frame notifications and ignores them; frame data arrives
 * through onPreviewFrame instead.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class PreviewFrameListener implements SurfaceTexture.OnFrameAvailableListener {
	
	private CameraCapture owner;

	PreviewFrameListener(CameraCapture _owner) {
		owner = _owner;
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture texture) {
	}
}
