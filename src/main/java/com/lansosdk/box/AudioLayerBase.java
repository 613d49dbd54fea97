/*
 * Base for audio layers: holds a volume and a list of downstream inputs, and hands each sample
 * block with its timestamp to every input in registration order.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for audio sources that pass sample blocks on to registered inputs.
 */
public abstract class AudioLayerBase {
    private byte[] silenceBuffer = new byte[4096];
    protected float volume = 1.0F;
    private boolean unusedFlag = false;
    protected Object volumeLock = new Object();
    /**
     * Block counter that subclasses use to derive timestamps; reset sets it back to zero.
     */
    int frameCounter = 0;
    private List<IAudioLayerInput> inputs;
    private Object inputsLock = new Object();
    protected boolean looping = false;

    public AudioLayerBase() {
        this.inputs = new ArrayList();
        this.frameCounter = 0;

        for(int index = 0; index < this.silenceBuffer.length; ++index) {
            this.silenceBuffer[index] = 0;
        }

    }

    public void setVolume(float volume) {
        // Negative or unchanged volumes are ignored; the write happens under volumeLock, which
        // subclasses hold while mixing.
        if (volume != this.volume && volume >= 0.0F) {
            synchronized(this.volumeLock) {
                this.volume = volume;
            }
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    protected final synchronized void addInput(IAudioLayerInput input) {
        synchronized(this.inputsLock) {
            this.inputs.add(input);
        }
    }

    protected final synchronized void dispatchSamples(byte[] samples, long ptsUs) {
        // Both the object monitor and inputsLock are held, so addInput cannot change the list
        // during a dispatch and dispatches do not overlap.
        synchronized(this.inputsLock) {
            Iterator iterator = this.inputs.iterator();

            while(iterator.hasNext()) {
                IAudioLayerInput input = (IAudioLayerInput)iterator.next();
                input.samplesInput(samples, ptsUs);
            }

        }
    }

    protected void reset() {
        this.frameCounter = 0;
    }
}
