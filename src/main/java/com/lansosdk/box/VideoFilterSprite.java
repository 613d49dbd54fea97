/*
 * Draws a video sprite through a GPUImage filter. init builds a shader program from the filter's
 * fragment shader, creates the SurfaceTexture that receives frames, and wakes a waiter on
 * frameLock once setup is done. draw hands the program, texture, matrix and filter to the
 * renderer. switchFilter swaps in a new filter on the same program.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 对视频使用滤镜.
 */
public class VideoFilterSprite extends VideoSprite {

    private GPUImageFilter filter;

    public VideoFilterSprite(VideoRenderer v, String p, int x, int y, int w, int h, GPUImageFilter filterin) {
        super(v, p, x, y, w, h);
        filter = filterin;
    }

    @Override
    public int init() {
        matrix = new float[16];
        // A null filter falls back to a plain GPUImageFilter, so draw and switchFilter have a
        // filter after init.
        if (filter == null) {
            filter = new GPUImageFilter();
        }

        program = new ShaderProgram(filter.getFragmentShader());
        filter.init(program.a());

        textureIds[0] = program.c();
        renderer.registerTexture(textureIds[0]);

        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        if (eglContext != null) {
            eglSurface = new EglSurface(new Surface(surfaceTexture), eglContext);
            eglSurface.a();
            eglSurface.c();
        }

        if (viewPortWidth > 0 && viewPortHeight > 0) {
            setViewPort(viewPortWidth, viewPortHeight);
        }
        // ready is set last, under frameLock, so the waiting thread wakes only after the texture
        // and surfaces exist.
        synchronized (frameLock) {
            ready = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    public void draw() {
        if (released) {
            return;
        }
        if (stopped) {
            return;
        }

        // Only mode 0 draws anything.
        if (mode == 0) {
            renderer.draw(program, textureId, matrix, filter);
        }

    }

    public boolean switchFilter(GPUImageFilter filterin){
      // A null argument keeps the current filter and returns false.
      if(filterin!=null){
          if(filter!=null){
            filter.onDestroy();
          }
          filter=filterin;
          program.a(filter.getFragmentShader());
          filter.init(program.a());
          return true;
      }else{
          return false;
      }
    }

    // Per-channel color adjustments are ignored for filtered video.

    @Override
    public void setRedPercent(int redPercent) {

    }

    @Override
    public void setGreenPercent(int greenPercent) {

    }

    @Override
    public void setBluePercent(int bluePercent) {

    }

    @Override
    public void setAlphaPercent(int alphaPercent) {

    }
}
