/*
 * A shader layer that blurs its content with a filter whose strength is set through setBlurFactor.
 * Each draw crops to fill the composition and enlarges the layer 1.4 times before adding the
 * filter, so 1000x800 becomes 1400x1120.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;

final class BlurLayer extends ShaderLayer {
  private LanSongBlurFilter filter = null;
  private float blurFactor = 0;

  public BlurLayer(Context context) {
    super(context, 9);
    filter = new LanSongBlurFilter();
  }

  @Override
  protected final int draw() {
    setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
    setLayerSize(getScaledWidth() * 1.4f, getScaledHeight() * 1.4f); // Enlarge the layer by 1.4x
    addFilter(filter);
    return super.draw();
  }

  public final void setBlurFactor(float factor) {
    blurFactor = factor;
    filter.setBlurFactor(blurFactor);
  }

  public final float getBlurFactor() {
    return blurFactor;
  }
}
