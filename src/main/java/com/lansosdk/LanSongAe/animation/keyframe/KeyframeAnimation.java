/*
 * Turns one keyframe and an eased fraction into a concrete value for the base class's getValue.
 */
package com.lansosdk.LanSongAe.animation.keyframe;

import android.graphics.PointF;

import java.util.List;

/**
 * Interpolates Float, Integer and PointF values linearly along the eased fraction; any other
 * type (text documents) holds its start value.
 */
public class KeyframeAnimation<T> extends LanSongBaseKeyframeAnimation<T, T> {

    public KeyframeAnimation(List<? extends Keyframe<T>> keyframes) {
        super(keyframes);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T getValue(Keyframe<T> keyframe, float fraction) {
        T start = keyframe.startValue;
        T end = keyframe.endValue;
        // A hold keyframe or a fraction at or below zero returns start without reading end, which
        // may be null on a hold keyframe.
        if (keyframe.isHold() || fraction <= 0f) {
            return start;
        }
        // At a fraction of 1 or above, end is returned as is, with no arithmetic.
        if (fraction >= 1f) {
            return end;
        }
        if (start instanceof Float) {
            float s = (Float) start;
            return (T) Float.valueOf(s + ((Float) end - s) * fraction);
        } else if (start instanceof Integer) {
            int s = (Integer) start;
            // Math.round on the float result: start 0, end 3 and fraction 0.5 give 1.5, which
            // rounds to 2.
            return (T) Integer.valueOf(Math.round(s + ((Integer) end - s) * fraction));
        } else if (start instanceof PointF) {
            PointF s = (PointF) start;
            PointF e = (PointF) end;
            // A new PointF is built on each call, so the keyframe's own points are never changed.
            return (T) new PointF(s.x + (e.x - s.x) * fraction, s.y + (e.y - s.y) * fraction);
        }
        return start;
    }
}
