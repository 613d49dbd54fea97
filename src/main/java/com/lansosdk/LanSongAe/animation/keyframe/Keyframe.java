package com.lansosdk.LanSongAe.animation.keyframe;

/**
 * One keyframe of an animated property: the value at startFrame, the value it moves to by
 * endFrame, and the cubic-bezier easing between them (null is linear).
 */
public class Keyframe<T> {
    public final T startValue;
    public T endValue;
    public final float startFrame;
    /**
     * Float.MAX_VALUE until set, so the keyframe covers every later frame.
     */
    public float endFrame = Float.MAX_VALUE;
    private final float[] easing;
    private final boolean hold;

    /**
     * A static value that holds for the whole time line.
     */
    public Keyframe(T value) {
        // Starts at -Float.MAX_VALUE, so containsFrame holds for every frame.
        this(value, value, -Float.MAX_VALUE, null, true);
    }

    public Keyframe(T startValue, T endValue, float startFrame, float[] easing, boolean hold) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.startFrame = startFrame;
        this.easing = easing;
        this.hold = hold;
    }

    public float[] easing() {
        return easing;
    }

    public T getValue() {
        return startValue;
    }

    public boolean isHold() {
        // A keyframe with no end value counts as a hold.
        return hold || endValue == null;
    }

    public boolean containsFrame(float frame) {
        // Half open: the frame at endFrame belongs to the next keyframe.
        return frame >= startFrame && frame < endFrame;
    }

    /**
     * The eased share of the way from startValue to endValue at the given frame, in [0,1].
     */
    public float getInterpolatedFraction(float frame) {
        // A hold, an open end or an empty span stays at the start value.
        if (isHold() || endFrame == Float.MAX_VALUE || endFrame <= startFrame) {
            return 0f;
        }
        // For 10 to 20 at frame 15, x is 0.5.
        float x = (frame - startFrame) / (endFrame - startFrame);
        if (x <= 0f) {
            return 0f;
        }
        if (x >= 1f) {
            return 1f;
        }
        if (easing == null) {
            return x;
        }
        // Solve bezierX(t) = x by bisection, then return bezierY(t).
        float lo = 0f, hi = 1f, t = x;
        // Thirty halvings narrow t to 2^-30, finer than a float can show near 1.
        for (int i = 0; i < 30; i++) {
            t = (lo + hi) / 2f;
            // easing holds x1, y1, x2, y2; the x controls are at 0 and 2. Bisection needs bezierX
            // to rise with t, which holds while x1 and x2 are within [0, 1].
            if (bezier(t, easing[0], easing[2]) < x) {
                lo = t;
            } else {
                hi = t;
            }
        }
        return bezier(t, easing[1], easing[3]);
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        // A cubic Bezier from 0 to 1 with the two control values p1 and p2.
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }
}
