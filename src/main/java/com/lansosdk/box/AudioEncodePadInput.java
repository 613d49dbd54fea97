package com.lansosdk.box;

/**
 * 音频链表的尾端: 把每块PCM数据送入所属pad的编码器.
 */
final class AudioEncodePadInput implements IAudioLayerInput {

    private AudioEncodePad pad;
    private AudioMixEncodePad mixPad;

    AudioEncodePadInput(AudioEncodePad pad) {
        this.pad = pad;
    }

    AudioEncodePadInput(AudioMixEncodePad pad) {
        this.mixPad = pad;
    }

    @Override
    public void samplesInput(byte[] samples, long ptsUs) {
        // The encode task sets the encoder to null once it has stopped it.
        AacEncoder encoder = pad != null ? pad.encoder : mixPad.encoder;
        if (encoder != null) {
            try {
                encoder.feedInput(samples);
            } catch (Exception e) {
                LSOLog.e("audio encode error.", e);
            }
        }
    }
}
