/*
 * Runs the mix on its own thread, calling readNextFrame until it returns false, then closes
 * resultSave when one is set.
 */
package com.lansosdk.box;

/**
 * SampleManager的混合线程: 主音频逐帧读出, 经链表混合后写入结果.
 */
final class SampleWorker implements Runnable {

    private SampleManager manager;

    SampleWorker(SampleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.mainAudio.readNextFrame()) ;
        if (manager.resultSave != null) {
            manager.resultSave.close();
        }
    }
}
