/*
 * Shows a still bitmap asset as a shader layer, passing a fixed duration of 3000000 to the base.
 * On the first frame the bitmap is uploaded to a texture and the asset's bitmap is released. From
 * then on, that texture is set as the filter input every frame.
 */
package com.lansosdk.box;

import android.content.Context;

public final class VideoSourceLayer extends ShaderLayer {
  public BitmapAsset source;
  private int textureId = -1, width, height;

  private final Object lock = new Object();
  private volatile boolean initialized = false;

  public VideoSourceLayer(Context context, BitmapAsset bitmap) {
    super(context, 3);
    source = bitmap;
    width = source.getWidth();
    height = source.getHeight();
    super.setSource(null, width, height, 3000000);
    init();
  }

  @Override
  protected final int draw() {
    super.draw();
    setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
    return 0;
  }

  @Override
  protected final void prepareFrame() {
    if (textureId == -1) {
      textureId = GlHelper.loadTexture(source.getBitmap(), -1, false);
      source.releaseBitmap();
    }
    setFilterId(textureId);
    super.prepareFrame();
  }

  @Override
  protected final void release() {
    super.release();
  }
}
