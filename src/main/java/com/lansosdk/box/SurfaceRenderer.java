/*
 * Provides an Android Surface backed by an external OES GL texture, so that Canvas drawing can be
 * used as an OpenGL texture and drawn through LayerRenderer. setup runs once on the GL thread and
 * creates the texture, the SurfaceTexture, the Surface and a pixel-unit projection. Each frame is
 * produced by lockCanvas, drawing, unlockCanvas, then updateTexture to latch it, then drawTexture
 * or drawFrame. release frees the Surface, the SurfaceTexture and the texture.
 */
package com.lansosdk.box;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

public final class SurfaceRenderer
  implements SurfaceTexture.OnFrameAvailableListener
{
  private final VertexBuffer shape = new VertexBuffer(GlConstants.MATRIX_BOX);
  private Canvas canvas;
  private GlRenderState filter = null;
  private int[] textureIds = new int[1];
  private int height;
  private float[] projectionMatrix = new float[16];
  private LayerRenderer renderer;
  private SurfaceTexture surfaceTexture;
  private Surface texSurface;
  private float[] transformMatrix;
  /**
   * Makes setup run only once. release does not clear it, so a released instance is not set up
   * again.
   */
  private volatile boolean initialized = false;
  private int width;

  public SurfaceRenderer(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final void onFrameAvailable(SurfaceTexture texture) 
  {
	  
  }

  /**
   * The texture is an external OES texture with linear filtering and edge clamping. The
   * SurfaceTexture buffer is sized width by height, so the canvas matches the target. The Surface
   * is created only for a positive texture id.
   */
  protected final int setup()
  {
    if (this.initialized)
      return 0;
    this.initialized = true;
    this.renderer = new LayerRenderer(this.shape);
    this.renderer.setScale(1.0F, 1.0F);
    this.filter = new GlRenderState();
    this.transformMatrix = new float[16];

    GlUtils.activeTexture(GLES20.GL_TEXTURE0);
    int[] ids = new int[1];
    GlUtils.genTextures(1, ids, 0);
    int textureId = ids[0];
    GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    this.textureIds[0] = textureId;
    
    
    if (this.textureIds[0] > 0)
    {
      this.surfaceTexture = new SurfaceTexture(this.textureIds[0]);
      this.surfaceTexture.setDefaultBufferSize(this.width, this.height);
      this.texSurface = new Surface(this.surfaceTexture);
    }
    
    // The projection is in pixel units. For 720x1280, the layer gets position (360, 640) and size
    // (360, 640).
    MatrixUtils.setOrthographic(this.projectionMatrix, 0.0F, this.width, 0.0F, this.height);
    
    
    this.renderer.setPosition(this.width / 2.0F, this.height / 2.0F);
    this.renderer.setSize(this.width / 2.0F, this.height / 2.0F);
    
    return 0;
  }

  protected final void release()
  {
    if (this.texSurface != null)
      this.texSurface.release();
    if (this.surfaceTexture != null)
      this.surfaceTexture.release();
    this.texSurface = null;
    this.surfaceTexture = null;
    if (this.textureIds[0] > 0)
    {
      GlUtils.deleteTextures(1, this.textureIds);
      this.textureIds[0] = 0;
    }
  }

  /**
   * Clears the whole canvas to transparent with CLEAR mode so that earlier content does not show
   * through. Returns null when there is no Surface or locking fails. A non-null result must be
   * passed back through unlockCanvas.
   */
  protected final Canvas lockCanvas()
  {
    this.canvas = null;
    if (this.texSurface != null)
      try
      {
        this.canvas = this.texSurface.lockCanvas(null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.canvas.drawPaint(paint);
        return this.canvas;
      }
      catch (Exception e)
      {
        LSOLog.e("error while rendering view to gl: ", e);
        return this.canvas;
      }
    return this.canvas;
  }
    
  /**
   * Posting queues the drawn frame to the SurfaceTexture; it reaches the GL texture only on the
   * next updateTexture.
   */
  protected final void unlockCanvas()
  {
    if ((this.canvas != null) && (this.texSurface != null))
      this.texSurface.unlockCanvasAndPost(this.canvas);
    this.canvas = null;
  }

  /**
   * Must run on the GL thread after setup. Latches the newest posted frame and refreshes the
   * matrix used to sample it.
   */
  protected final void updateTexture()
  {
    synchronized (this.surfaceTexture)
    {
      this.surfaceTexture.updateTexImage();
      this.surfaceTexture.getTransformMatrix(this.transformMatrix);
      return;
    }
  }

  protected final void drawTexture()
  {
    this.renderer.draw(this.filter, this.textureIds[0], this.projectionMatrix, this.transformMatrix);
  }

  /**
   * Same draw as drawTexture, wrapped in the renderer's beginDraw and endDraw.
   */
  protected final void drawFrame()
  {
    this.renderer.beginDraw();
    this.renderer.draw(this.filter, this.textureIds[0], this.projectionMatrix, this.transformMatrix);
    this.renderer.endDraw();
  }
}
