package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * Speed-scaled timestamps for recording: each output time advances by the input's step divided
 * by the speed, which is the set speed or that of a range added for the input time.
 */
final class SpeedController {

    private static final class SpeedRange {
        final float speed;
        final long startUs;
        final long endUs;

        SpeedRange(float speed, long startUs, long endUs) {
            this.speed = speed;
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    /**
     * Searched in adding order, so where ranges overlap the first added wins.
     */
    private final List<SpeedRange> ranges = new ArrayList<SpeedRange>();
    private float speed = 1.0f;
    /**
     * -1 until the first timestamp after construction or reset().
     */
    private long lastInNs = -1;
    private long outNs = 0;

    public synchronized void setSpeed(float value) {
        if (value > 0) {
            speed = value;
        }
    }

    /**
     * Uses speed for input times from startUs to endUs.
     */
    public synchronized void addSpeedRange(float value, long startUs, long endUs) {
        if (value > 0 && endUs > startUs) {
            ranges.add(new SpeedRange(value, startUs, endUs));
        }
    }

    public synchronized void reset() {
        lastInNs = -1;
        outNs = 0;
    }

    public synchronized void release() {
        ranges.clear();
        reset();
    }

    /**
     * The first time passes unchanged; later ones advance by the step divided by the speed. For
     * example, at speed 2 inputs 0, 40 and 80 ms give 0, 20 and 40 ms.
     */
    public synchronized long adjustTimestamp(long timeNs) {
        if (lastInNs < 0) {
            lastInNs = timeNs;
            outNs = timeNs;
            return outNs;
        }
        // A backward input step moves the output back too.
        long delta = timeNs - lastInNs;
        lastInNs = timeNs;
        // The speed is that of the new input time, in microseconds. Example: a 40 ms step at speed
        // 0.5 adds 80 ms.
        outNs += (long) (delta / speedAt(timeNs / 1000));
        return outNs;
    }

    private float speedAt(long timeUs) {
        for (SpeedRange range : ranges) {
            // startUs is included, endUs is not.
            if (timeUs >= range.startUs && timeUs < range.endUs) {
                return range.speed;
            }
        }
        return speed;
    }
}
