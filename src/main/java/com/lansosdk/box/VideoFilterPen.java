/*
 * A VideoPen that draws its decoded frames through a GPUImageFilter's fragment shader. init builds
 * a FilterProgram from the filter, binds its texture as an external texture fed by a
 * SurfaceTexture, then sets frameReady under frameLock and notifies one waiter. draw renders
 * through glUtil.drawFrame with the filter, and switchFilter swaps the shader on the same program.
 * The colour-percent setters do nothing.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 单视频滤镜方式的实现.
 */
public class VideoFilterPen extends VideoPen {

  private GPUImageFilter filter;

  public VideoFilterPen(PenOwner owner, String videoPath, int videoW, int videoH, int padWidth, int padHeight, GPUImageFilter filter, DrawPadUpdateMode updateMode) {
      super(owner, videoPath, videoW, videoH, padWidth, padHeight,updateMode);
      this.filter=filter;
  }

  @Override
  public int init() {

      mvpMatrix = new float[16];

      // A null filter falls back to a plain GPUImageFilter so the program always has a shader.
      if(this.filter==null){
          this.filter=new GPUImageFilter();
      }
      program = new FilterProgram(filter.getFragmentShader());
      filter.init(program.getProgramHandle());
      textureIds[0] = program.getTextureId();
      glUtil.bindExternalTexture(textureIds[0]);

      surfaceTexture = new SurfaceTexture(textureIds[0]);
      // Decoded frames arrive through this pen's onFrameAvailable listener.
      surfaceTexture.setOnFrameAvailableListener(this);
      if(eglCore!=null){
          previewSurface = new EglPreviewSurface(new Surface(surfaceTexture), eglCore);
          previewSurface.initialize();
          previewSurface.makeCurrent();
      }
      if(videoWidth>0 && videoHeight>0){
          setPadSize(videoWidth,videoHeight);
      }

      synchronized (frameLock) {
          frameReady = true;
          frameLock.notify();
      }
      return 0;
  }

  @Override
  public void draw() {
      // Nothing is drawn once released, while frameInvalid is set, or when drawState is not 0.
      if(released){
          return;
      }
     if (frameInvalid){
          return;
     }
      if (drawState == 0) {
          glUtil.drawFrame(program, textureMatrix, mvpMatrix, filter);
      }
  }
  public boolean switchFilter( GPUImageFilter filter) {
      // A null filter returns false and keeps the current one; otherwise the old filter is
      // destroyed before the new one inits on the same program handle.
      if (filter != null) {

          if(this.filter!=null){
              this.filter.onDestroy();
          }
          this.filter=filter;
          program.setFragmentShader(this.filter.getFragmentShader());
          this.filter.init(program.getProgramHandle());
          return true;
      }else{
          return false;
      }
  }

    @Override
    public void setRedPercent(final int percent) {
    }

    @Override
    public void setGreenPercent(final int percent) {
    }

    @Override
    public void setBluePercent(final int percent) {
    }
    @Override
    public void setAlphaPercent(final int percent) {
    }
}
