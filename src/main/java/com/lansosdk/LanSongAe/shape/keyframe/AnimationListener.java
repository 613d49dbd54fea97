package com.lansosdk.LanSongAe.shape.keyframe;

/**
 * Told when an animated value changes.
 */
public interface AnimationListener {
    void invalidate();
}
