/*
 * Receives microphone bytes, the count of bytes to use, and a time in microseconds.
 */
package com.lansosdk.box;

public interface onMicDataListener {
    void onMicData(byte[] data, int length, long ptsUs);
}
