package com.lansosdk.box;

/**
 * 音频链表中接收数据的一端: 每次收到一块4096字节的PCM(44100Hz, 双声道, 16位).
 */
public interface IAudioLayerInput {
    /**
     * 4096 bytes is 1024 frames of 4 bytes each, about 23.2 ms at 44100 Hz.
     */
    void samplesInput(byte[] samples, long ptsUs);
}
