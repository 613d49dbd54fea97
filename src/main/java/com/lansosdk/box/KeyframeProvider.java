package com.lansosdk.box;

import com.lansosdk.LanSongAe.animation.keyframe.LanSongBaseKeyframeAnimation;

/**
 * An interface for objects that can provide a keyframe animation.
 *
 * @param <K> The type of data being keyframed.
 * @param <A> The type of animatable data.
 */
public interface KeyframeProvider<K, A> {

	/**
	 * Returns a {@link LanSongBaseKeyframeAnimation} which represents an animation of type A.
	 */
	LanSongBaseKeyframeAnimation<K, A> getKeyframes();
}
