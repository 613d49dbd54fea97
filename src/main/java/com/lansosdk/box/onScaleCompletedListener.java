/*
 * Single-method callback receiving the ScaleExecute that onCompleted reports on.
 */
package com.lansosdk.box;

public interface onScaleCompletedListener {
    void onCompleted(ScaleExecute scale);
}
