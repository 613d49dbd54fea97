/*
 * Turns an AnimatableTransform into five keyframe animations (anchor point, position, scale,
 * rotation, opacity) and composes their current values into a Matrix. Callers register the
 * animations with a layer and a listener, move all five to one frame with setProgress, then read
 * getMatrix or the opacity and position animations.
 */
package com.lansosdk.LanSongAe.shape.keyframe;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.lansosdk.LanSongAe.animation.keyframe.KeyframeAnimation;
import com.lansosdk.LanSongAe.animation.keyframe.LanSongBaseKeyframeAnimation;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableTransform;
import com.lansosdk.LanSongAe.layer.image.BaseLayer;

/**
 * Evaluates a transform at the current frame.
 */
public class TransformKeyframeAnimation {
    /**
     * Reused by every getMatrix call, so a caller holding the returned object sees it overwritten
     * by the next call.
     */
    private final Matrix matrix = new Matrix();
    private final KeyframeAnimation<PointF> anchorPoint;
    private final KeyframeAnimation<PointF> position;
    private final KeyframeAnimation<PointF> scale;
    private final KeyframeAnimation<Float> rotation;
    private final KeyframeAnimation<Integer> opacity;

    public TransformKeyframeAnimation(AnimatableTransform transform) {
        anchorPoint = transform.getAnchorPoint().createAnimation();
        position = transform.getPosition().createAnimation();
        scale = transform.getScale().createAnimation();
        rotation = transform.getRotation().createAnimation();
        opacity = transform.getOpacity().createAnimation();
    }

    public void addAnimationsToLayer(BaseLayer layer) {
        layer.addAnimation(anchorPoint);
        layer.addAnimation(position);
        layer.addAnimation(scale);
        layer.addAnimation(rotation);
        layer.addAnimation(opacity);
    }

    public void addListener(AnimationListener listener) {
        anchorPoint.addUpdateListener(listener);
        position.addUpdateListener(listener);
        scale.addUpdateListener(listener);
        rotation.addUpdateListener(listener);
        opacity.addUpdateListener(listener);
    }

    /**
     * All five animations get the same frame, so the values read afterwards belong together.
     */
    public void setProgress(float frame) {
        anchorPoint.setProgress(frame);
        position.setProgress(frame);
        scale.setProgress(frame);
        rotation.setProgress(frame);
        opacity.setProgress(frame);
    }

    public LanSongBaseKeyframeAnimation<?, Integer> getOpacity() {
        return opacity;
    }

    public LanSongBaseKeyframeAnimation<?, PointF> getPosition() {
        return position;
    }

    /**
     * position, then rotation, then scale, about the anchor point.
     */
    public Matrix getMatrix() {
        matrix.reset();
        PointF p = position.getValue();
        // Each pre-call multiplies on the right, so points are first shifted by the anchor, then
        // scaled, rotated and finally moved to the position; a null value leaves its step out.
        if (p != null && (p.x != 0 || p.y != 0)) {
            matrix.preTranslate(p.x, p.y);
        }
        Float r = rotation.getValue();
        if (r != null && r != 0f) {
            matrix.preRotate(r);
        }
        PointF s = scale.getValue();
        // Scale is in percent: (200, 50) becomes preScale(2, 0.5), and (100, 100) is the identity
        // and is skipped.
        if (s != null && (s.x != 100f || s.y != 100f)) {
            matrix.preScale(s.x / 100f, s.y / 100f);
        }
        PointF a = anchorPoint.getValue();
        if (a != null && (a.x != 0 || a.y != 0)) {
            // Moves the anchor point to the origin so scale and rotation pivot around it; an
            // anchor of (10, 20) lands on (0, 0).
            matrix.preTranslate(-a.x, -a.y);
        }
        return matrix;
    }
}
