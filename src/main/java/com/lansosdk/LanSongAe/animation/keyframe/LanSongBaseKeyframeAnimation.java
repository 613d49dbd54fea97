package com.lansosdk.LanSongAe.animation.keyframe;

import com.lansosdk.LanSongAe.shape.keyframe.AnimationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of all keyframe animations. setProgress takes the frame on the owning layer's time
 * line; getValue returns the value interpolated at that frame.
 */
public abstract class LanSongBaseKeyframeAnimation<K, A> {
    protected final List<? extends Keyframe<K>> keyframes;
    private final List<AnimationListener> listeners = new ArrayList<>();
    /**
     * NaN means no frame has been set yet. NaN equals nothing, so the first setProgress always
     * notifies.
     */
    private float frame = Float.NaN;

    public LanSongBaseKeyframeAnimation(List<? extends Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }

    public void addUpdateListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void setProgress(float frame) {
        // The same frame twice does not notify again.
        if (frame == this.frame) {
            return;
        }
        this.frame = frame;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).invalidate();
        }
    }

    public float getProgress() {
        return frame;
    }

    public List<? extends Keyframe<K>> getKeyframes() {
        return keyframes;
    }

    /**
     * The keyframe that covers the current frame: before the first keyframe the first one, after
     * the last one the last.
     */
    protected Keyframe<K> getCurrentKeyframe() {
        if (keyframes == null || keyframes.isEmpty()) {
            return null;
        }
        // Before any setProgress, frames are read as 0.
        float f = Float.isNaN(frame) ? 0f : frame;
        for (int i = 0; i < keyframes.size(); i++) {
            if (keyframes.get(i).containsFrame(f)) {
                return keyframes.get(i);
            }
        }
        // When no keyframe contains the frame, one before the first start gets the first keyframe
        // and any other gets the last.
        return f < keyframes.get(0).startFrame ? keyframes.get(0) : keyframes.get(keyframes.size() - 1);
    }

    public A getValue() {
        Keyframe<K> keyframe = getCurrentKeyframe();
        if (keyframe == null) {
            return null;
        }
        float f = Float.isNaN(frame) ? 0f : frame;
        float fraction = keyframe.getInterpolatedFraction(f);
        // Past this keyframe's end, the full end value is used whenever there is one.
        if (f >= keyframe.endFrame && keyframe.endValue != null) {
            fraction = 1f;
        }
        return getValue(keyframe, fraction);
    }

    protected abstract A getValue(Keyframe<K> keyframe, float fraction);
}
