package com.lansosdk.box;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.layer.image.BaseLayer;
import com.lansosdk.LanSongAe.shape.content.ShapeContent;

/**
 * A model of the animation's shape tree that builds its runtime content for a layer.
 */
public interface ProcessorFactory {
    ShapeContent createProcessor(AeDrawable drawable, BaseLayer layer);
}
