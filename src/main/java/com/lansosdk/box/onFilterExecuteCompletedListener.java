package com.lansosdk.box;

/**
 * Called once a FilterExecute has written its whole output.
 */
public interface onFilterExecuteCompletedListener {

    /**
     * v is the FilterExecute whose output is complete.
     */
    void onCompleted(FilterExecute v);
}
