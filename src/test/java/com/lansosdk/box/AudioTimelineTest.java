package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioTimelineTest {

    @Test
    public void positionsWrapInsideTheRangeOnlyWhenLooping() {
        AudioTimeline timeline = new AudioTimeline(10_000_000L);
        timeline.setRange(1_000_000L, 3_000_000L);

        assertEquals(-1, timeline.wrapPosition(2_000_000L));
        timeline.setLoopEnabled(true);
        assertEquals(2_000_000L, timeline.wrapPosition(5_000_000L));
        assertTrue(timeline.seekDetected.get());
        assertEquals(2_100_000L, timeline.wrapPosition(5_100_000L));
        assertFalse(timeline.seekDetected.get());
    }
}
