package com.lansosdk.aex;

/**
 * Receives the events of a VLog template load.
 */
public interface VLogEventListener {
    /**
     * This gets both LOADED and ERROR events; check event.what.
     */
    void onVLogEvent(VLogEvent event);
}
