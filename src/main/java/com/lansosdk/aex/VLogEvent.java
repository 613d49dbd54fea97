package com.lansosdk.aex;

/**
 * An event of a VLog template load: what happened and its payload.
 */
public class VLogEvent {
    /**
     * The template was parsed; obj is the VLogComposition.
     */
    public static final int LOADED = 1;
    /**
     * The template could not be read; obj is the message.
     */
    public static final int ERROR = 2;

    public final int what;
    /**
     * Its type follows from what, so check what before casting.
     */
    public final Object obj;

    public VLogEvent(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "VLogEvent what:" + what + " obj:" + obj;
    }
}
