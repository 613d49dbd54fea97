/*
 * Base class for audio producers that push sample buffers to registered sinks. A subclass
 * implements produce and calls dispatchSamples, and addSink registers the receivers. The volume
 * and the sink list each have their own lock.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AudioSuource {
    private List sinks;
    private Object sinksLock;
    protected float volume;
    protected Object volumeLock;

    public AudioSuource() {
        this.sinksLock = new Object();
        // Volume starts at 1.0 until setVolume changes it.
        this.volume = 1.0f;
        this.volumeLock = new Object();
        this.sinks = new ArrayList();
    }

    public void setVolume(final float volume) {
        synchronized (this.volumeLock) {
            this.volume = volume;
        }
    }

    abstract void produce();

    /**
     * No duplicate check is made, so a sink added twice gets each buffer twice.
     */
    protected final synchronized void addSink(final IAudioLayerInput audioSink) {
        synchronized (this.sinksLock) {
            this.sinks.add(audioSink);
        }
    }

    // Passes the given samples to every registered sink.
    protected final synchronized void dispatchSamples(final byte[] array, final long n) {
        synchronized (this.sinksLock) {
            // The loop holds sinksLock, so addSink waits until every sink has received this
            // buffer.
            final Iterator<Object> iterator = this.sinks.iterator();
            while (iterator.hasNext()) {
                ((IAudioLayerInput) iterator.next()).samplesInput(array, n);
            }
        }
    }

    protected void release() {
    }
}
