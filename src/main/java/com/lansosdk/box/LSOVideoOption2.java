package com.lansosdk.box;

/**
 * Options of one segment of a concatenation: the cut, the overlap with the previous segment
 * and the volume of its sound.
 */
public class LSOVideoOption2 {

    public long cutStartUS = 0;
    /** Long.MAX_VALUE: to the end of the video. */
    public long cutEndUS = Long.MAX_VALUE;
    public long overLapTimeUS = 0;
    public float audioVolume = 1.0f;

    public LSOVideoOption2() {
    }

    /**
     * Sound counts only with a volume above 0; at 0 or below, the segment is silent.
     */
    public boolean isAudioAvaiable() {
        return audioVolume > 0.0f;
    }
}
