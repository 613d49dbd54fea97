package com.lansosdk.box;

/**
 * Set on a VideoLayer whose audio plays as background music; nothing calls it yet.
 */
public interface VideoListener {
}
