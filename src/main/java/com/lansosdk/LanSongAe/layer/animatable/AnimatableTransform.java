/*
 * Groups the five parsed transform properties of a layer. createAnimation turns them into a
 * TransformKeyframeAnimation, which BaseLayer builds in its constructor and registers with the
 * layer through addAnimationsToLayer. As a ProcessorFactory it yields no drawing content of its
 * own.
 */
package com.lansosdk.LanSongAe.layer.animatable;

import android.graphics.PointF;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.layer.image.BaseLayer;
import com.lansosdk.LanSongAe.shape.content.ShapeContent;
import com.lansosdk.LanSongAe.shape.keyframe.TransformKeyframeAnimation;
import com.lansosdk.box.ProcessorFactory;

/**
 * A layer's transform as parsed: anchor point, position and scale (percent) as points, rotation
 * in degrees and opacity 0..100.
 */
public class AnimatableTransform implements ProcessorFactory {
    private final AnimatableValue<PointF> anchorPoint;
    private final AnimatableValue<PointF> position;
    private final AnimatableValue<PointF> scale;
    private final AnimatableValue<Float> rotation;
    private final AnimatableValue<Integer> opacity;

    /**
     * The identity transform, fully opaque.
     */
    public AnimatableTransform() {
        // The defaults are anchor and position at the origin, scale 100 on both axes, rotation 0
        // and opacity 100. Each default is a single static keyframe made by AnimatableValue's
        // one-value constructor.
        this(new AnimatableValue<PointF>(new PointF()), new AnimatableValue<PointF>(new PointF()),
                new AnimatableValue<PointF>(new PointF(100f, 100f)), new AnimatableValue<Float>(0f),
                new AnimatableValue<Integer>(100));
    }

    public AnimatableTransform(AnimatableValue<PointF> anchorPoint, AnimatableValue<PointF> position,
                               AnimatableValue<PointF> scale, AnimatableValue<Float> rotation,
                               AnimatableValue<Integer> opacity) {
        // The five values are stored as given; nothing here checks them for null.
        this.anchorPoint = anchorPoint;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
    }

    public AnimatableValue<PointF> getAnchorPoint() {
        return anchorPoint;
    }

    public AnimatableValue<PointF> getPosition() {
        return position;
    }

    public AnimatableValue<PointF> getScale() {
        return scale;
    }

    public AnimatableValue<Float> getRotation() {
        return rotation;
    }

    public AnimatableValue<Integer> getOpacity() {
        return opacity;
    }

    public TransformKeyframeAnimation createAnimation() {
        // Each call returns a new TransformKeyframeAnimation built from this transform.
        return new TransformKeyframeAnimation(this);
    }

    /**
     * A transform is applied by the group that holds it and draws nothing itself.
     */
    @Override
    public ShapeContent createProcessor(AeDrawable drawable, BaseLayer layer) {
        return null;
    }
}
