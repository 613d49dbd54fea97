package com.lansosdk.box;

/**
 * AudioPad的写入线程: 主层逐帧读出, 经链表混合后写入wav文件.
 */
final class AudioPadTask implements Runnable {

    private AudioPad pad;

    AudioPadTask(AudioPad pad) {
        this.pad = pad;
    }

    @Override
    public void run() {
        pad.startLayers();
        while (pad.running.get() && pad.currentLayer.readNextFrame()) ;

        for (AudioLayer layer : pad.layers) {
            layer.release();
        }
        pad.layers.clear();
        pad.wavWriter.close();
        pad.running.set(false);
        pad.thread = null;
    }
}
