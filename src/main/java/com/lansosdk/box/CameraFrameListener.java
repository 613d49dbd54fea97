/*
 * Forwards each new camera frame from the SurfaceTexture to the layer's frameListener as a render
 * request, and does nothing when no listener is set.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

//当camera有更新时,通知外部.
final class CameraFrameListener implements SurfaceTexture.OnFrameAvailableListener{
	private CameraTextureLayer layer;

    CameraFrameListener(CameraTextureLayer mlayer){
		this.layer=mlayer;
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            
		if(this.layer.frameListener!=null){
			this.layer.frameListener.requestRender();
		}
        	
	}
}
