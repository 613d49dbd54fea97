/*
 * Keeps a frame number inside a composition's start and end frames and pushes each change to
 * listeners through the ValueAnimator listener interface, with no clock behind it. Listeners are
 * recorded in its own list as well as in the superclass. setComposition loads the range and
 * re-clamps the current frame. clearComposition drops the range, so later frames pass unclamped
 * and the fraction reads 0.
 */
package com.lansosdk.LanSongAe.animation;

import android.animation.ValueAnimator;

import com.lansosdk.LanSongAe.AeComposition;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current frame of a composition. It is not run by time: setFrame moves it and tells
 * the update listeners, whose getAnimatedFraction is the frame's share of the range.
 */
public class AeAnimator extends ValueAnimator {
    private AeComposition composition;
    private float frame;
    private float minFrame;
    private float maxFrame;
    /**
     * This copy of the listener list lets setFrame call every listener directly and in order of
     * addition, on the caller's thread.
     */
    private final List<AnimatorUpdateListener> updateListeners = new ArrayList<>();

    @Override
    public void addUpdateListener(AnimatorUpdateListener listener) {
        super.addUpdateListener(listener);
        updateListeners.add(listener);
    }

    @Override
    public void removeUpdateListener(AnimatorUpdateListener listener) {
        super.removeUpdateListener(listener);
        updateListeners.remove(listener);
    }

    @Override
    public void removeAllUpdateListeners() {
        super.removeAllUpdateListeners();
        updateListeners.clear();
    }

    public void setComposition(AeComposition composition) {
        this.composition = composition;
        minFrame = composition.getStartFrame();
        maxFrame = composition.getEndFrame();
        // The current frame is truncated to int and re-clamped into the new range, which also
        // notifies listeners. For example, frame 150 with a range of 0..120 becomes 120.
        setFrame((int) frame);
    }

    public void clearComposition() {
        composition = null;
        minFrame = 0;
        maxFrame = 0;
    }

    public float getMinFrame() {
        return minFrame;
    }

    public float getMaxFrame() {
        return maxFrame;
    }

    public float getFrame() {
        return frame;
    }

    /**
     * Clamped to [min, max] once a composition is set.
     */
    public void setFrame(int frameIndex) {
        float f = frameIndex;
        if (composition != null) {
            f = Math.max(minFrame, Math.min(maxFrame, f));
        }
        frame = f;
        for (int i = 0; i < updateListeners.size(); i++) {
            updateListeners.get(i).onAnimationUpdate(this);
        }
    }

    @Override
    public float getAnimatedFraction() {
        if (composition == null || maxFrame <= minFrame) {
            return 0f;
        }
        // For example, min 0, max 100 and frame 25 give 0.25. An empty or reversed range returns 0
        // instead of dividing by zero or by a negative span.
        return (frame - minFrame) / (maxFrame - minFrame);
    }

    /**
     * In milliseconds, from the composition.
     */
    @Override
    public long getDuration() {
        return composition != null ? composition.getDuration() : 0;
    }
}
