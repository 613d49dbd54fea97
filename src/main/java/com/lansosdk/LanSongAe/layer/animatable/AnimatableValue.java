/*
 * Wraps the parsed keyframes of one property and creates a KeyframeAnimation over that same list
 * for playback.
 */
package com.lansosdk.LanSongAe.layer.animatable;

import com.lansosdk.LanSongAe.animation.keyframe.Keyframe;
import com.lansosdk.LanSongAe.animation.keyframe.KeyframeAnimation;

import java.util.Collections;
import java.util.List;

/**
 * A property as parsed from the json: one static value or a list of keyframes.
 */
public class AnimatableValue<T> {
    private final List<Keyframe<T>> keyframes;

    public AnimatableValue(T value) {
        // A single value becomes one hold keyframe starting at -Float.MAX_VALUE, so it covers
        // every frame; singletonList cannot be changed.
        this(Collections.singletonList(new Keyframe<T>(value)));
    }

    public AnimatableValue(List<Keyframe<T>> keyframes) {
        this.keyframes = keyframes;
    }

    public List<Keyframe<T>> getKeyframes() {
        return keyframes;
    }

    public Keyframe<T> getFirstKeyframe() {
        return keyframes.isEmpty() ? null : keyframes.get(0);
    }

    public boolean isStatic() {
        // The value is static when it has no keyframes, or one keyframe that holds. One keyframe
        // that eases to an end value counts as animated.
        return keyframes.size() <= 1 && (keyframes.isEmpty() || keyframes.get(0).isHold());
    }

    public KeyframeAnimation<T> createAnimation() {
        // The animation is given this list itself, not a copy.
        return new KeyframeAnimation<T>(keyframes);
    }
}
