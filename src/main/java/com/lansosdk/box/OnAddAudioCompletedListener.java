/*
 * Callback handed an LSOAudio together with a flag for success.
 */
package com.lansosdk.box;

public interface OnAddAudioCompletedListener {
    void onSuccess(LSOAudio audio, boolean success);
}
