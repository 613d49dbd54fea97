package com.lansosdk.box;

/**
 * Decodes the source of an audio pen or sprite to 44100 Hz stereo PCM at its pcmPath.
 */
final class PcmExtractTask implements Runnable {

    private AudioPen pen;
    private AudioSprite sprite;

    PcmExtractTask(AudioPen pen) {
        this.pen = pen;
    }

    PcmExtractTask(AudioSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public void run() {
        // Exactly one of pen and sprite is set, by the constructor used; both paths come from that
        // one.
        String source = pen != null ? pen.sourcePath : sprite.sourcePath;
        String pcm = pen != null ? pen.pcmPath : sprite.pcmPath;
        // A non-zero result is only logged.
        if (new BoxVideoEditor().executeDeleteVideo(source, pcm) != 0) {
            LSOLog.e("extract pcm error. source is " + source);
        }
    }
}
