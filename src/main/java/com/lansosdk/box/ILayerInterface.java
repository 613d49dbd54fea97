package com.lansosdk.box;

/**
 * A layer that a touch can pick: LSOLayer or LSOCamLayer.
 */
public interface ILayerInterface {
}
