package com.lansosdk.box;

/**
 * Set on LSOLayers by LSOConcatCompositionRender; nothing calls it yet.
 */
public interface LayerLoadListener {
}
