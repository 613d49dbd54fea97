package com.lansosdk.box;

/**
 * Play state of a player.
 */
public enum LSOStateType {
    /**
     * A player is either PLAYING or PAUSE; there is no stopped state.
     */
    PLAYING,
    PAUSE
}
