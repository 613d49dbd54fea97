package com.lansosdk.box;

/**
 * Progress of a FilterExecute, called on the thread that created it.
 */
public interface onFilterExecuteProssListener {

    /**
     * @param v     the execute
     * @param ptsUs time of the frame just written, in microseconds
     */
    void onProgress(FilterExecute v, long ptsUs);
}
