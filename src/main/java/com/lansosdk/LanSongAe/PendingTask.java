package com.lansosdk.LanSongAe;

/**
 * A call held back until the drawable has its composition.
 */
public interface PendingTask {
    /**
     * Runs once, after the composition has been set; nothing is returned.
     */
    void run();
}
