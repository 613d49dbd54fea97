/*
 * Sets the owning CameraPreviewLayer2's frameAvailable flag to true whenever its SurfaceTexture
 * receives a new frame.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

/**
 * SurfaceTexture有了一帧数据时的回调, 设置新帧标志;
 *
 */
final class FrameAvailableForwarder implements SurfaceTexture.OnFrameAvailableListener {
    private CameraPreviewLayer2 owner;
    
    FrameAvailableForwarder(CameraPreviewLayer2 o) {
      owner = o;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
      owner.frameAvailable.set(true);
    }
  }
