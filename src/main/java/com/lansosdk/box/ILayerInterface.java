package com.lansosdk.box;

/**
 * A layer that a touch can pick: LSOLayer or LSOCamLayer.
 */
public interface ILayerInterface {

    /**
     * Positions and rects are in view coordinates, as used when a touch picks a layer.
     */
    LSOPoint getCenterPositionInView();

    void setCenterPositionInView(float x, float y);

    LSORect getCurrentRectInView();

    void setScaledValue(float w, float h);

    float getScaleWidth();

    float getScaleHeight();

    float getRotation();

    void setRotation(float rotation);
}
