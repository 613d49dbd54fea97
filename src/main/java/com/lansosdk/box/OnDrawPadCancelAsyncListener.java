/*
 * Callback with one method that takes no arguments, for an asynchronous cancel.
 */
package com.lansosdk.box;

public interface OnDrawPadCancelAsyncListener {
    void onCanceled();
}
