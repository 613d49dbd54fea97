/*
 * Runs one mix encode for an AudioMixEncodePad on its own thread. It attaches the pad input after
 * the last segment, pulls chunks from the head tone layer into the encoder, and resets the
 * segments. It deletes the output if the pad was released during the run, then sets finished under
 * the pad lock.
 */
package com.lansosdk.box;

import java.util.Iterator;

final class AudioMixEncodeTask implements Runnable{

    private AudioMixEncodePad pad;

    AudioMixEncodeTask(AudioMixEncodePad pad){
        this.pad=pad;
    }
    @Override
    public void run() {
        pad.running.set(true);

        // The pad input is linked here, at run time, so segments added before start are all ahead
        // of it.
        pad.tail.addInput(pad.input);
        pad.encoder.start(pad.outputPath, 2, 44100, 128000);
        while (pad.running.get() && pad.head.fillNextChunk());


        Iterator<AudioFileLayer> it=pad.segments.iterator();
        while(it.hasNext()){
            AudioLayerBase layer=it.next();
            layer.reset();
        }
        pad.segments.clear();

         if(pad.encoder!=null){
            pad.encoder.stop();
            pad.encoder=null;
        }

        // If running is false when the loop ends, release cancelled the run. The file is deleted
        // and outputPath is nulled, so waitForPath returns null.
        if (pad.running.get() != true) {
            FileUtils.deleteFile(pad.outputPath);
            pad.outputPath=null;
        }
        pad.running.set(false);
        pad.thread = null;
        // finished is set under the lock and notify is called to wake waitUntilFinished.
        synchronized (pad.lock) {
            pad.finished = true;
            pad.lock.notify();
        }


    }
}
