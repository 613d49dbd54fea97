/*
 * Callback with one method that takes no arguments, run on creation.
 */
package com.lansosdk.box;

public interface OnCreateListener {
    void onCreate();
}
