package com.lansosdk.box;

/**
 * Builds the inserted audio track of a video execute on its own thread.
 */
final class AudioInsertTask implements Runnable {

    private DrawPadVideoExecute owner;

    AudioInsertTask(DrawPadVideoExecute owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.audioPending = true;
        owner.audioPath = owner.audioInsertManager.start();
    }
}
