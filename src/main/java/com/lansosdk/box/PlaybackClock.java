package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wall-clock timeline for previews. A new clock runs from 0 from its first reading, and from 0
 * again after reset(); setPaused(true) holds it, start() or setPaused(false) runs it on.
 * Without looping, reaching the duration holds the time there and sets completed.
 */
final class PlaybackClock {

    public final AtomicBoolean completed = new AtomicBoolean(false);

    /**
     * Long.MAX_VALUE means no duration: the time never wraps or stops.
     */
    private long durationUs = Long.MAX_VALUE;
    private boolean looping = false;
    private boolean paused = false;
    /**
     * Timeline position when the clock last started running or was moved.
     */
    private long baseUs = 0;
    /**
     * -1 until first set; a reading then starts the clock at that moment.
     */
    private long startNs = -1;

    public synchronized void start() {
        completed.set(false);
        startNs = System.nanoTime();
        paused = false;
    }

    public synchronized void setPaused(boolean pause) {
        // The elapsed time is folded into baseUs, so the held time is the pause position.
        if (pause && !paused) {
            baseUs = getCurrentTimeUs();
            paused = true;
        } else if (!pause && paused) {
            // The paused span is not counted.
            startNs = System.nanoTime();
            paused = false;
        }
    }

    public synchronized void seekTo(long timeUs) {
        // A time past the duration is handled on the next reading.
        baseUs = Math.max(0, timeUs);
        startNs = System.nanoTime();
        completed.set(false);
    }

    /**
     * Back to 0; a running clock counts on from there.
     */
    public synchronized void reset() {
        baseUs = 0;
        startNs = System.nanoTime();
        completed.set(false);
    }

    public synchronized void setLooping(boolean loop) {
        looping = loop;
    }

    public synchronized void setDurationUs(long duration) {
        durationUs = duration > 0 ? duration : Long.MAX_VALUE;
    }

    public synchronized long getDurationUs() {
        return durationUs;
    }

    public synchronized long getCurrentTimeUs() {
        if (startNs < 0) {
            startNs = System.nanoTime();
        }
        long timeUs = baseUs;
        if (!paused) {
            timeUs += (System.nanoTime() - startNs) / 1000;
        }
        if (durationUs != Long.MAX_VALUE && timeUs >= durationUs) {
            if (looping) {
                // Wraps into the timeline and starts counting from there.
                timeUs = timeUs % durationUs;
                // Example: duration 10 s and time 23 s give 3 s, and the clock counts on from 3 s.
                baseUs = timeUs;
                startNs = System.nanoTime();
            } else {
                // completed stays set until start(), seekTo() or reset().
                timeUs = durationUs;
                completed.set(true);
            }
        }
        return timeUs;
    }
}
