/*
 * Runs one encode for an AudioEncodePad on its own thread. It links the pad input to the end of
 * the layer chain and starts every layer and the encoder. It then pulls frames from the main layer
 * until the chain runs dry or the pad stops running. Afterwards it releases the layers and
 * encoder, discards the output if it was cancelled, and wakes any thread waiting in getOutputPath.
 */
package com.lansosdk.box;

import java.util.Iterator;

final class AudioEncodeTask implements Runnable{

    private AudioEncodePad pad;

    AudioEncodeTask(AudioEncodePad pad){
        this.pad=pad;
    }
    @Override
    public void run() {
        pad.running.set(true);

        if(pad.input!=null){

            if(pad.lastLayer!=null) {
                // The input goes after the last PCM layer, or after the main layer when there are
                // none, so frames that pass through the whole chain reach the encoder.
                pad.lastLayer.addInput(pad.input);    //连接为链表.
            }else if(pad.currentLayer!=null){
                pad.currentLayer.addInput(pad.input);
            }
        }

        for(AudioLayer layer: pad.layers){
            layer.start();
        }

        // The loop stops when readNextFrame returns false or when release clears running.
        // currentLayer must be non-null here, and start checks this.
        pad.encoder.start(pad.outputPath, 2, 44100, 128000);
        while (pad.running.get() && pad.currentLayer.readNextFrame());

        // Every layer in the list is released and the list is emptied, so the pad cannot be
        // started again with the same layers.
        Iterator<AudioLayer> it=pad.layers.iterator();
        while(it.hasNext()){
            AudioLayer layer=it.next();
            layer.release();
        }
        pad.layers.clear();

        if (pad.currentLayer != null) {
            pad.currentLayer.release();
            pad.currentLayer = null;
        }
        if(pad.encoder!=null){
            pad.encoder.stop();
            pad.encoder=null;
        }

        // If running is already false here, release cancelled the encode, so the partial file is
        // deleted and outputPath becomes null.
        if (pad.running.get() != true) {
            FileUtils.deleteFile(pad.outputPath);
            pad.outputPath=null;
        }
        pad.running.set(false);
        pad.thread = null;
        // finished is set under the lock and notify is called, which wakes waitUntilFinished
        // without waiting out its 1 s timeout.
        synchronized (pad.lock) {
            pad.finished = true;
            pad.lock.notify();
        }
        pad.finished = true;


    }
}
