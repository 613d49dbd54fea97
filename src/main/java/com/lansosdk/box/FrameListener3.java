/*
 * Listener attached by CameraInstance.start to the camera's SurfaceTexture, holding the
 * CameraInstance that created it.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

final class FrameListener3
  implements SurfaceTexture.OnFrameAvailableListener
{
  private CameraInstance owner;

  FrameListener3(CameraInstance cameraInstance)
  {
    this.owner = cameraInstance;
  }

  public final void onFrameAvailable(SurfaceTexture surfaceTexture) 
  {
  }
}
