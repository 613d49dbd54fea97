package com.lansosdk.box;

/**
 * AudioPad链表的尾端: 把每块PCM数据写入wav文件.
 */
final class AudioPadInput implements IAudioLayerInput {

    private AudioPad pad;

    AudioPadInput(AudioPad pad) {
        this.pad = pad;
    }

    @Override
    public void samplesInput(byte[] samples, long ptsUs) {
        pad.wavWriter.write(samples);
    }
}
