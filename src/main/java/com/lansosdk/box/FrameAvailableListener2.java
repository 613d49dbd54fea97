/*
 * Forwards SurfaceTexture frame notices to a camera instance: first wakes its listener to render,
 * then flags frameAvailable so updateTexture latches the image.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class FrameAvailableListener2 implements SurfaceTexture.OnFrameAvailableListener {

	private CameraInstance3 owner;

	FrameAvailableListener2(CameraInstance3 instance) {
		owner = instance;
	}

	@Override
	public final void onFrameAvailable(final SurfaceTexture texture) {
         if(owner.listener !=null)  //触发Egl线程去渲染画面.
        	 owner.listener.onLayerUpdate(null, 0);
         
		owner.frameAvailable.set(true);
	}
}
