/*
 * Callback handed an AudioLine through onStarted; package-private, so only this package implements
 * it.
 */
package com.lansosdk.box;

interface onAudioLineStartedListener {
    void onStarted(AudioLine line);
}
