/*
 * Single-method callback receiving the MediaPool that onCompleted reports on.
 */
package com.lansosdk.box;

public interface onMediaPoolCompletedListener {
    void onCompleted(MediaPool mediaPool);
}
